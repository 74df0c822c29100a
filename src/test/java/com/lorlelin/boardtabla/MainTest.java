/*
 * Checks Main, the home screen: each test gets a fresh Main taken through create, start and resume
 * in the field initialisers, clicks its buttons and inspects started intents, shown dialogs and
 * the stored session name. The camera button opens a mode dialog; single clears the session name,
 * while session mode opens a second dialog whose name field and continue box decide sessionNameKey
 * before CameraView starts for a result with request code 1. The last test recreates the activity
 * to check that open dialogs are shown again.
 */
package com.lorlelin.boardtabla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * JUnit makes a new instance for each test, so every test has its own activity; recreate in
	 * the rotation test changes what controller.get returns while main keeps the old one.
	 */
	private final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
	private final Main main = controller.get();

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(main);
	}

	private ViewGroup root(Main activity) {
		// The first child of the content frame is the root of the inflated layout, which tells the
		// portrait layout from the landscape one.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Session mode is a button inside the mode dialog, so the latest dialog after its click is the
	 * session dialog.
	 */
	private Dialog openSessionDialog() {
		main.findViewById(R.id.cameraButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sessionModeBtn).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void portraitShowsMainWithSixButtons() {
		assertTrue(root(main) instanceof LinearLayout);
		for (int id : new int[] { R.id.cameraButton, R.id.EditButton, R.id.SettingsButton,
				R.id.HelpButton, R.id.AboutButton, R.id.exitButton }) {
			assertNotNull(main.findViewById(id));
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsMainLandscape() {
		assertTrue(root(main) instanceof GridLayout);
		assertNotNull(main.findViewById(R.id.exitButton));
	}

	@Test
	public void exitFinishes() {
		main.findViewById(R.id.exitButton).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aboutShowsVersionAndTextAndCloses() {
		main.findViewById(R.id.AboutButton).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(about).getMessage().toString();
		assertTrue(message.contains("1.0"));
		assertTrue(message.contains(main.getString(R.string.AboutContent)));
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dismiss go through before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(about.isShowing());
	}

	@Test
	public void helpStartsViewIntent() {
		main.findViewById(R.id.HelpButton).performClick();
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://www.app-help.example", help.getDataString());
	}

	@Test
	public void editAndSettingsOpenTheirScreens() {
		main.findViewById(R.id.EditButton).performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(EditView.class.getName(), edit.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(EditView.class, edit).setup().get().getListView());

		main.findViewById(R.id.SettingsButton).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsView.class.getName(), settings.getComponent().getClassName());
		SettingsView view = Robolectric.buildActivity(SettingsView.class, settings).setup().get();
		// strFileType is only found once the settings screen has loaded its preferences.
		assertNotNull(view.findPreference("strFileType"));
	}

	@Test
	public void singleClearsSessionAndStartsCamera() {
		prefs().edit().putString("sessionNameKey", "old").commit();
		main.findViewById(R.id.cameraButton).performClick();
		Dialog mode = ShadowDialog.getLatestDialog();
		mode.findViewById(R.id.singleModeBtn).performClick();
		// Single mode stores an empty name instead of removing the key.
		assertEquals("", prefs().getString("sessionNameKey", null));
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CameraView.class.getName(), camera.intent.getComponent().getClassName());
		// Request code 1 is what the camera result comes back under.
		assertEquals(1, camera.requestCode);
		assertFalse(mode.isShowing());
	}

	@Test
	public void sessionDoneStoresTypedNameAndStartsCamera() {
		Dialog session = openSessionDialog();
		EditText name = (EditText) session.findViewById(R.id.sessionName);
		// The name field starts as the current time in yyyy-MM-dd-HHmm form; with no name stored,
		// continue is disabled.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd-HHmm").format(new Date()), name.getText().toString());
		assertFalse(session.findViewById(R.id.continueCheck).isEnabled());
		name.setText("lecture");
		session.findViewById(R.id.sessionNameDoneBtn).performClick();
		assertEquals("lecture", prefs().getString("sessionNameKey", null));
		assertEquals(CameraView.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void sessionContinueKeepsStoredName() {
		prefs().edit().putString("sessionNameKey", "stored").commit();
		Dialog session = openSessionDialog();
		CheckBox cont = (CheckBox) session.findViewById(R.id.continueCheck);
		assertTrue(cont.isEnabled());
		// Checking continue disables the name field, so text typed there afterwards is ignored and
		// the stored name kept.
		cont.setChecked(true);
		assertFalse(session.findViewById(R.id.sessionName).isEnabled());
		((EditText) session.findViewById(R.id.sessionName)).setText("typed");
		session.findViewById(R.id.sessionNameDoneBtn).performClick();
		assertEquals("stored", prefs().getString("sessionNameKey", null));
		assertNotNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void sessionCancelStartsNothing() {
		Dialog session = openSessionDialog();
		// Cancel closes the dialog and starts no activity.
		session.findViewById(R.id.sessionNameCancelBtn).performClick();
		assertFalse(session.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void openDialogsComeBackAfterRotation() {
		main.findViewById(R.id.cameraButton).performClick();
		main.findViewById(R.id.AboutButton).performClick();
		// Dialogs shown before recreate are counted, so only the ones shown again afterwards are
		// searched.
		int shownBefore = ShadowDialog.getShownDialogs().size();
		controller.recreate();
		Main rotated = controller.get();
		assertTrue(rotated != main);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(rotated.getString(R.string.AboutTitle), shadowOf(about).getTitle().toString());
		boolean modeShown = false;
		for (Dialog d : ShadowDialog.getShownDialogs().subList(shownBefore, ShadowDialog.getShownDialogs().size())) {
			// The mode dialog is recognised by its single mode button being present.
			modeShown |= d.isShowing() && d.findViewById(R.id.singleModeBtn) != null;
		}
		assertTrue(modeShown);
	}
}
