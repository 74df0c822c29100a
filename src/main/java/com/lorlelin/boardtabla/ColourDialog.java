/*
 * A colour picker dialog: three seek bars set the red, green and blue channels, each with a text
 * readout, a gradient background and a shared preview swatch. onStart seeds the bars from the
 * starting colour. After that, each progress change recomputes the colour, repaints the preview
 * and rebuilds the other two bars' gradients. Either button dismisses the dialog, and only Save
 * passes the colour to the listener with the COLOUR mode.
 */
package com.lorlelin.boardtabla;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An AlertDialog with the capability of sliding colour pickers and a 
 * realtime preview.
 *
 */
public class ColourDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener {
	
	/**
	 * Opaque colour being edited: the constructor's value until updatePreview first runs, and the
	 * value reported on Save.
	 */
	private int m_iColour;
	private Resources m_rResources;
	
	private TextView m_txtRed;
	private TextView m_txtGreen;
	private TextView m_txtBlue;
	private SeekBar m_sbRed;
	private SeekBar m_sbGreen;
	private SeekBar m_sbBlue;
	private View m_vPreview;
	/**
	 * Taken from the red bar in onStart and applied to every gradient built later (bFirst false);
	 * it is null before onStart.
	 */
	private Rect m_rctBounds;
	
	private ColourDialog.OnClickListener m_oclListener;
	
	public ColourDialog(Context ctxContext, int iColour, ColourDialog.OnClickListener oclListener) {
		super(ctxContext);
		
		// Store important variables
		m_oclListener = oclListener;
		m_iColour = iColour;
		m_rResources = ctxContext.getResources();

		// Create the dialog
		setTitle(m_rResources.getString(R.string.CustomColourTitle));
		setButton(BUTTON_POSITIVE, m_rResources.getString(R.string.Save), this);
		setButton(BUTTON_NEGATIVE, m_rResources.getString(R.string.Cancel), this);
		
		// Inflate the view
		View vBase = LayoutInflater.from(ctxContext).inflate(R.layout.colourdialog, null);
		setView(vBase);
		
		m_txtRed = (TextView)vBase.findViewById(R.id.redValue);
		m_txtGreen = (TextView)vBase.findViewById(R.id.greenValue);
		m_txtBlue = (TextView)vBase.findViewById(R.id.blueValue);
		
		m_sbRed = (SeekBar)vBase.findViewById(R.id.redSeekBar);
		m_sbGreen = (SeekBar)vBase.findViewById(R.id.greenSeekBar);
		m_sbBlue = (SeekBar)vBase.findViewById(R.id.blueSeekBar);
		
		m_vPreview = vBase.findViewById(R.id.preview);
	}
	
	/**
	 * Progress is set before the listener is attached, so seeding a bar does not run
	 * onProgressChanged. bFirst is true because m_rctBounds does not exist yet.
	 */
	private void setupSeekBar(SeekBar sbSeekBar, int iID, int iColour) {
		sbSeekBar.setProgress(iColour);

		if (sbSeekBar == m_sbRed) {
			updateRedSeekbar(true);
			m_txtRed.setText(String.valueOf(iColour));
		} else if (sbSeekBar == m_sbGreen) {
			updateGreenSeekbar(true);
			m_txtGreen.setText(String.valueOf(iColour));
		} else if (sbSeekBar == m_sbBlue) {
			updateBlueSeekbar(true);
			m_txtBlue.setText(String.valueOf(iColour));
		}
			
		sbSeekBar.setOnSeekBarChangeListener(this);
		// The flag is true when the value is below half the bar's maximum; for a maximum of 255
		// the threshold is 127.
		sbSeekBar.setProgressDrawable(new SeekBarScrollingText.TextSeekBarDrawable(m_rResources, iID, iColour < (sbSeekBar.getMax() / 2)));
	}

	@Override
	public void onProgressChanged(SeekBar sbSeekBar, int iValue, boolean bFromUser) {
		// Only the other two bars' gradients are rebuilt, since the moved channel sets their fixed
		// components but not its own gradient's.
		updatePreview();
		
		
		if (sbSeekBar == m_sbRed) {
			updateGreenSeekbar(false);
			updateBlueSeekbar(false);
			m_txtRed.setText(String.valueOf(sbSeekBar.getProgress()));
		} else if (sbSeekBar == m_sbGreen) {
			updateRedSeekbar(false);
			updateBlueSeekbar(false);
			m_txtGreen.setText(String.valueOf(sbSeekBar.getProgress()));
		} else if (sbSeekBar == m_sbBlue) {
			updateRedSeekbar(false);
			updateGreenSeekbar(false);
			m_txtBlue.setText(String.valueOf(sbSeekBar.getProgress()));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar sbSeekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar sbSeekBar) {}
	
	private void updatePreview() {
		// Packs the channels as 0xAARRGGBB, for example red 255, green 128, blue 0 gives
		// 0xff000000 + 0xff0000 + 0x8000 = 0xffff8000. Each progress must stay within 0..255, or
		// it carries into the next channel.
		m_iColour = 0xff000000 + (m_sbRed.getProgress() * 0x10000) + (m_sbGreen.getProgress() * 0x100) + m_sbBlue.getProgress();
		m_vPreview.setBackgroundColor(m_iColour);
	}
	
	private void updateRedSeekbar(boolean bFirst) {
		// The gradient runs from this channel at 0 to 255 with the other two fixed, showing what
		// moving this bar would produce.
		int[] iColours = new int[] { Color.rgb(0, m_sbGreen.getProgress(), m_sbBlue.getProgress()), Color.rgb(255, m_sbGreen.getProgress(), m_sbBlue.getProgress()) };
		GradientDrawable grdBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, iColours);
		grdBackground.setDither(true);
		
		// First builds skip the bounds because m_rctBounds is captured only at the end of onStart.
		if (!bFirst)
			grdBackground.setBounds(m_rctBounds);

		m_sbRed.setBackgroundDrawable(grdBackground);
	}

	private void updateGreenSeekbar(boolean bFirst) {
		int[] iColours = new int[] { Color.rgb(m_sbRed.getProgress(), 0, m_sbBlue.getProgress()), Color.rgb(m_sbRed.getProgress(), 255, m_sbBlue.getProgress()) };
		GradientDrawable grdBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, iColours);
		grdBackground.setDither(true);
		
		if (!bFirst)
			grdBackground.setBounds(m_rctBounds);

		m_sbGreen.setBackgroundDrawable(grdBackground);
	}
	
	private void updateBlueSeekbar(boolean bFirst) {
		int[] iColours = new int[] { Color.rgb(m_sbRed.getProgress(), m_sbGreen.getProgress(), 0), Color.rgb(m_sbRed.getProgress(), m_sbGreen.getProgress(), 255) };
		GradientDrawable grdBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, iColours);
		grdBackground.setDither(true);
		
		if (!bFirst)
			grdBackground.setBounds(m_rctBounds);

		m_sbBlue.setBackgroundDrawable(grdBackground);
	}
	
	@Override
	public void onClick(DialogInterface diDialog, int iTag) {
		// Cancel reports nothing and only dismisses.
		if (iTag == BUTTON_POSITIVE)
			m_oclListener.onClick(m_iColour, AnnotateView.DIALOGMODE.COLOUR);
		
		dismiss();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Red and green are set up before blue has its value, so their first gradients use stale
		// values for the later bars.
		setupSeekBar(m_sbRed, R.string.Red, Color.red(m_iColour));
		setupSeekBar(m_sbGreen, R.string.Green, Color.green(m_iColour));
		setupSeekBar(m_sbBlue, R.string.Blue, Color.blue(m_iColour));
		// Red's and green's gradients were built before the later bars had their values.
		updateRedSeekbar(true);
		updateGreenSeekbar(true);
		
		updatePreview();
		
		// Read after all three bars are laid out with drawables, then reused by every later
		// gradient rebuild.
		m_rctBounds = m_sbRed.getProgressDrawable().getBounds();
	}
	
	public interface OnClickListener {
		public void onClick(int iColour, AnnotateView.DIALOGMODE dmSetting);
	}
}
