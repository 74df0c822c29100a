/*
 * Opens the settings screen as a user would, from Main's settings button, then drives preferences
 * through the list and its dialogs and checks what lands in the default shared preferences. click
 * and choose idle the main looper after each tap, so dialogs and change listeners have run before
 * the asserts. setPictureSizes is called before open, so the camera already reports those sizes
 * when the screen opens.
 */
package com.lorlelin.boardtabla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {

	/**
	 * Set by open; prefs and click read it, so every test calls open first.
	 */
	private SettingsView settings;

	private SettingsView open() {
		// setup() takes the activity through create, start and resume, so its buttons exist and
		// can be clicked.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.SettingsButton).performClick();
		// Robolectric records the intent Main started instead of launching it, so the settings
		// activity is built here from that intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		settings = Robolectric.buildActivity(SettingsView.class, intent).setup().get();
		return settings;
	}

	private SharedPreferences prefs() {
		// SettingsView is the context, so this is the default preferences file of the app.
		return PreferenceManager.getDefaultSharedPreferences(settings);
	}

	private void click(Preference pref) {
		ListView list = settings.getListView();
		// The preference is found by identity among the adapter's items; its position is passed as
		// both position and id, with no item view.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, i);
				// Idling runs the dialog showing and listeners queued by the click before the
				// caller looks at the result.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A preference that is not in the list fails the test instead of silently clicking
		// nothing.
		throw new AssertionError("not on the screen: " + pref.getKey());
	}

	private void choose(String key, String value) {
		ListPreference list = (ListPreference) settings.findPreference(key);
		click(list);
		// The list click shows an AlertDialog; clickOnItem takes the index of the entry with that
		// value, e.g. 1280x960 is index 2 among Default, 400x400, 1280x960, 1584x1056.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(list.findIndexOfValue(value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setPictureSizes(String sizes) {
		// The test relies on the shadow camera carrying these parameters to the screen's own
		// Camera.open; release frees the camera for that call.
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		params.set("picture-size-values", sizes);
		camera.setParameters(params);
		camera.release();
	}

	@Test
	public void autoCropTogglesTheSeekBarAtOnce() {
		open();
		Preference seekBar = settings.findPreference(settings.getString(R.string.SeekBarKey));
		assertTrue(seekBar.isEnabled());
		// One click turns bAutoCrop from true to false and disables the seek bar at once, without
		// leaving the screen; a second click enables it again.
		click(settings.findPreference("bAutoCrop"));
		assertFalse(prefs().getBoolean("bAutoCrop", true));
		assertFalse(seekBar.isEnabled());
		click(settings.findPreference("bAutoCrop"));
		assertTrue(seekBar.isEnabled());
	}

	@Test
	public void seekBarStoresAsItMovesAndCancelPutsTheOldValueBack() {
		open();
		SeekBarPreference pref = (SeekBarPreference) settings.findPreference("valSetEdgeSens");
		click(pref);
		AlertDialog dialog = (AlertDialog) pref.getDialog();
		SeekBar bar = Views.find(dialog.getWindow().getDecorView(), SeekBar.class);
		// the message is the first line of the dialog's view, over the value and the bar
		TextView message = (TextView) ((ViewGroup) bar.getParent()).getChildAt(0);
		assertEquals("Higher values keep only the strongest edges", message.getText().toString());
		assertEquals(SeekBarPreference.DEFAULT_VALUE, bar.getProgress());
		// No button has been pressed yet, so the stored 4 shows the value is saved while the bar
		// moves.
		bar.setProgress(4);
		assertEquals(4, prefs().getInt("valSetEdgeSens", -1));
		// Cancel must put back DEFAULT_VALUE, the value the dialog opened with.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SeekBarPreference.DEFAULT_VALUE, prefs().getInt("valSetEdgeSens", -1));

		click(pref);
		dialog = (AlertDialog) pref.getDialog();
		Views.find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(5);
		// OK keeps 5 both in the preferences and in the preference's own progress.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, prefs().getInt("valSetEdgeSens", -1));
		assertEquals(5, pref.getProgress());

		// Back, or a touch outside the dialog, cancels as Cancel does
		click(pref);
		dialog = (AlertDialog) pref.getDialog();
		Views.find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(1);
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, prefs().getInt("valSetEdgeSens", -1));
	}

	@Test
	public void resolutionsAreDefaultAndTheCameraSizesWithinBounds() {
		// 399x400 is one pixel row under 400*400; 1584x1056 is the upper bound itself
		setPictureSizes("320x240,399x400,400x400,1280x960,1584x1056,1600x1200");
		open();
		ListPreference res = (ListPreference) settings.findPreference("strResolutionsKey");
		// Of the six sizes, 320x240 and 399x400 fall under the lower bound and 1600x1200 over the
		// upper one, leaving three, in the camera's order, after Default.
		assertArrayEquals(new CharSequence[] { "Default", "400x400", "1280x960", "1584x1056" }, res.getEntries());
		// Entries and values are the same strings, so the stored value is the text shown.
		assertArrayEquals(res.getEntries(), res.getEntryValues());
		choose("strResolutionsKey", "1280x960");
		assertEquals("1280x960", prefs().getString("strResolutionsKey", null));
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void aCameraHeldByAnotherAppLeavesOnlyTheDefaultResolution() {
		open();
		ListPreference res = (ListPreference) settings.findPreference("strResolutionsKey");
		// Even without a usable camera the list still offers Default rather than being empty.
		assertArrayEquals(new CharSequence[] { "Default" }, res.getEntries());
	}

	@Test
	public void choicesAreStoredAsTheirReadersReadThem() throws Exception {
		open();
		choose("strFlashMode", "Off");
		// Compared in lower case, so the choice passes whether it is stored as the entry value Off
		// or as off.
		assertEquals("off", prefs().getString("strFlashMode", "auto").toLowerCase());
		// Each click flips a box from its default: bSetBal and bGreyscale start false, bAutoFocus
		// true.
		click(settings.findPreference("bSetBal"));
		click(settings.findPreference("bGreyscale"));
		click(settings.findPreference("bAutoFocus"));
		assertTrue(prefs().getBoolean("bSetBal", false));
		assertTrue(prefs().getBoolean("bGreyscale", false));
		assertFalse(prefs().getBoolean("bAutoFocus", true));

		choose("strFileType", "jpg");
		// The save is expected to follow the file type just chosen and write chosen.jpg in a
		// BoardTabla folder.
		String path = ImageProcessor.saveImageExternal(
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), settings, "chosen");
		assertTrue(path, path.endsWith("/BoardTabla/chosen.jpg"));
		try (FileInputStream in = new FileInputStream(path)) {
			// 0xFF 0xD8 starts every JPEG file, so this checks the content is JPEG and not only
			// the name.
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
	}
}
