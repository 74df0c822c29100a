/*
 * A preference screen that loads the settings layout and enables the seek bar preference only
 * while bAutoCrop is on. It also fills the resolution list with the back camera's picture sizes
 * that fall within a fixed pixel range. onStart and onResume read the stored bAutoCrop value
 * directly. The bAutoCrop change listener runs before the new value is stored, so it inverts the
 * old value instead. onStart also begins an analytics session that onStop ends.
 */
package com.lorlelin.boardtabla;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class SettingsView extends PreferenceActivity {
	Boolean m_bAutoCrop, m_bAspectDesc, m_bGreyscale, m_bSetBal;
	Integer m_iEdgeSensitivity;
	Preference m_prefSbp;
	SharedPreferences m_shPrefs;
	/**
	 * Pixel-count bounds for the offered sizes: 160000 up to 1672704 pixels. For example, 640x480
	 * (307200) and 1280x960 (1228800) are listed, while 320x240 (76800) and 1600x1200 (1920000)
	 * are not.
	 */
	private final int m_szMinRes = 400 * 400;
	private final int m_szMaxRes = 1672704;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.layout.settings);
		final Preference cbpCur = findPreference("bAutoCrop");
		Log.d("SettingsView53", "Found cbpCur with value" + cbpCur.toString());
		cbpCur.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference cbpCur, Object newValue) {
				// m_prefSbp is assigned in onStart, which runs before the user can touch the
				// checkbox.
				getPrefs(false);
				return true;
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();

		m_prefSbp = findPreference(getString(R.string.SeekBarKey));
		getPrefs(true);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPrefs(true);
		configureDefaultResolution();
	}

	private void getPrefs(Boolean bDone) {
		m_shPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		updateSeekBarEnabled(bDone);

	}

	private void updateSeekBarEnabled(Boolean bDone) {
		m_bAutoCrop = m_shPrefs.getBoolean("bAutoCrop", true);
		// bDone false is the change-listener path, where the stored value is still the old one, so
		// the enabled state is set to its opposite.
		if (bDone) {
			m_prefSbp.setEnabled(m_bAutoCrop);
			Log.d("SettingsView.updateSeekBarEnabled139",
					"Setting the seekbar.enabled to " + m_bAutoCrop.toString());
		} else {
			m_prefSbp.setEnabled(!m_bAutoCrop);
			Log.d("SettingsView.updateSeekBarEnabled145",
					"Setting the seekbar.enabled to not" + m_bAutoCrop.toString());
		}
	}

	private void configureDefaultResolution() {
		ListPreference lsSettingsResolutions = (ListPreference) findPreference("strResolutionsKey");
		// Only the parameters are needed, so the camera is released right after they are read.
		// Without a back camera, or with one that another app holds, only "Default" is offered.
		Camera camCamera = null;
		try {
			camCamera = Camera.open();
		} catch (RuntimeException e) {
			Log.e("SettingsView", "Could not open the camera: " + e);
		}
		List<Camera.Size> lsSupportedSizes = new ArrayList<Camera.Size>();
		if (camCamera != null) {
			Camera.Parameters camParamsP = camCamera.getParameters();
			camCamera.release();
			lsSupportedSizes = camParamsP.getSupportedPictureSizes();
		}
		if (lsSettingsResolutions != null) {
			Log.d("SettingsView179", "Fetched supported image sizes");

			ArrayList<String> alSizes = new ArrayList<String>();
			alSizes.add("Default");
			for (Camera.Size szTemp : lsSupportedSizes) {
				int szSize = szTemp.width * szTemp.height;
				if (szSize >= m_szMinRes && szSize <= m_szMaxRes) {
					String strAdd = Integer.toString(szTemp.width) + "x"
							+ Integer.toString(szTemp.height);
					alSizes.add(strAdd);
					Log.d("SettingsView184", "Supports: " + strAdd);
				}
			}

			// Entries and entry values are the same strings, so the stored value is either the
			// "Default" label or text such as "640x480".
			CharSequence[] csSizes = alSizes.toArray(new CharSequence[alSizes.size()]);
			lsSettingsResolutions.setEntries(csSizes);
			lsSettingsResolutions.setEntryValues(csSizes);

		} else {
			Log.e("SettingsView192",
					"Fatal error: Could not fetch dependency for settings view. Using default resolution.");
		}
	}

}
