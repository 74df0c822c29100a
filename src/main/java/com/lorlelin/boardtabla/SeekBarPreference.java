/*
 * A dialog preference that edits an integer from 0 up to a maximum (5 unless setMax changes it)
 * with a seek bar and a large value label. onCreateDialogView builds the view, loads the persisted
 * value and remembers it as the opening value. From then on every bar move persists the new value
 * at once and notifies the change listener. OK copies the bar's progress into the held value,
 * while Cancel, Back or a touch outside writes the opening value back, so the stored value ends
 * where it began.
 */
package com.lorlelin.boardtabla;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private SeekBar m_sbSeekBar;
	private TextView m_tvSplashText, m_tvValueText;
	private Context m_ctxContext;

	private int m_iDefault, m_iMax;
	static final int DEFAULT_VALUE = 2;
	static final int MAX_VALUE = 5;

	private String m_strDialogMessage, m_strSuffix;
	/**
	 * m_iValue is the value the preference reports and restores the bar to; it changes only on OK,
	 * setProgress, initial setup or dialog creation. m_iCur is the value the dialog opened with,
	 * used to undo the live writes.
	 */
	private int m_iValue = 0, m_iCur = 0;

	private static final String androidns = "http://schemas.android.com/apk/res/android";

	/**
	 * Constructor.
	 */
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_ctxContext = context;

		// grab retrievable attributes from XML layout
		m_strDialogMessage = attrs.getAttributeValue(androidns, "dialogMessage");
		// The android:text attribute is appended to the shown number as a suffix; when it is
		// absent the number is shown alone.
		m_strSuffix = attrs.getAttributeValue(androidns, "text");

		// set custom defaults
		m_iDefault = DEFAULT_VALUE;
		m_iMax = MAX_VALUE;

	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(m_ctxContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		m_tvSplashText = new TextView(m_ctxContext);
		if (m_strDialogMessage != null)
			m_tvSplashText.setText(m_strDialogMessage);
		layout.addView(m_tvSplashText);

		m_tvValueText = new TextView(m_ctxContext);
		m_tvValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		m_tvValueText.setTextSize(32);
		LayoutParams params = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(m_tvValueText, params);

		m_sbSeekBar = new SeekBar(m_ctxContext);
		// The listener is attached before setProgress below, so restoring a non-zero value fires
		// onProgressChanged, which fills the value label and persists that same value again.
		m_sbSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(m_sbSeekBar, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		if (shouldPersist()) {
			m_iValue = getPersistedInt(m_iDefault);
		}

		m_sbSeekBar.setMax(m_iMax);
		m_sbSeekBar.setProgress(m_iValue);

		m_iCur = m_iValue;

		return layout;
	}

	@Override
	public void onClick(DialogInterface dlgInt, int iWhich) {
		super.onClick(dlgInt, iWhich);

		Log.d("SeekBarPref Clicked", Integer.toString(iWhich));

		// Because onProgressChanged writes every move at once, cancel writes the opening value back.
		if (iWhich == DialogInterface.BUTTON_NEGATIVE) {
			persistInt(m_iCur);
		}
	}

	/**
	 * OK keeps the bar's value. Back or a touch outside cancels as Cancel does, and the opening
	 * value is written back.
	 */
	@Override
	protected void onDialogClosed(boolean bPositiveResult) {
		super.onDialogClosed(bPositiveResult);
		if (bPositiveResult)
			m_iValue = m_sbSeekBar.getProgress();
		else
			persistInt(m_iCur);
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		m_sbSeekBar.setMax(m_iMax);
		m_sbSeekBar.setProgress(m_iValue);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		if (restore) {
			// Restore existing state
			m_iValue = shouldPersist() ? getPersistedInt(m_iDefault) : 0;
		} else {
			// Set default state from the XML attribute
			m_iValue = (Integer) defaultValue;
		}
	}

	/**
	 * Runs for user drags and for programmatic setProgress alike; for example, with suffix "px"
	 * and value 3 the label reads "3px".
	 */
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		String t = String.valueOf(value);
		m_tvValueText.setText(m_strSuffix == null ? t : t.concat(m_strSuffix));
		if (shouldPersist())
			persistInt(value);
		callChangeListener(value);
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}

	public void setMax(int max) {
		m_iMax = max;
	}

	public int getMax() {
		return m_iMax;
	}

	/**
	 * Before the dialog view exists the bar is null and only the held value changes;
	 * onCreateDialogView then replaces it with the persisted value when persisting is on.
	 */
	public void setProgress(int progress) {
		m_iValue = progress;
		if (m_sbSeekBar != null)
			m_sbSeekBar.setProgress(progress);
	}

	public int getProgress() {
		return m_iValue;
	}

}
