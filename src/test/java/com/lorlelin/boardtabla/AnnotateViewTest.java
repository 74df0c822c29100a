/*
 * Robolectric tests for the annotation screen. Each test reaches AnnotateView through open, which
 * builds a grey paper picture and lets CropImageView start AnnotateView with the intent it would
 * send. Touches are given in picture coordinates and mapped through the view's image matrix. Mode
 * choices go through the real option menu and dialogs, and private state is read by reflection.
 * Dialog clicks are followed by idle, so queued main-looper work finishes before pixels are
 * checked.
 */
package com.lorlelin.boardtabla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AnnotateViewTest {

	private static final int W = 640, H = 480;
	private static final int PAPER = Color.rgb(200, 200, 200);
	private AnnotateView annotate;

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static Bitmap paper() {
		Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(PAPER);
		return bmp;
	}

	/** Starts AnnotateView as CropImageView does when it has nothing to crop or correct. */
	private AnnotateView open() {
		// The setting is committed before the crop screen is built, so it is already in place when
		// that screen sets up.
		prefs().edit().putBoolean("bAutoCrop", false).commit();
		CropImageView crop = Robolectric.buildActivity(CropImageView.class,
				new Intent().putExtra("capturedImageArray", Photos.jpeg(paper()))).setup().get();
		// The intent that CropImageView asked to start for a result becomes AnnotateView's own, so
		// the extras arrive exactly as the crop screen sends them.
		Intent intent = shadowOf(crop).getNextStartedActivityForResult().intent;
		annotate = Robolectric.buildActivity(AnnotateView.class, intent).setup().get();
		return annotate;
	}

	private ImageView view() {
		return (ImageView) annotate.findViewById(R.id.myImage);
	}

	private Bitmap picture() {
		return ((BitmapDrawable) view().getDrawable()).getBitmap();
	}

	private Object mode() {
		return ReflectionHelpers.getField(annotate, "m_Status");
	}

	private void idle() {
		// Runs the main looper's queued tasks, so work posted by dialog clicks has finished before
		// anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A touch at a point of the picture, turned into view coordinates by the view's matrix. */
	private void touch(int action, float x, float y) {
		Matrix m = view().getImageMatrix();
		float[] v = new float[9];
		m.getValues(v);
		// Outside the MATRIX scale type, the matrix scale is replaced by the measured view size
		// over the picture size, and the matrix translation is kept: with a measured width of 320,
		// picture x 100 becomes 50 plus v[2].
		if (view().getScaleType() != ImageView.ScaleType.MATRIX) {
			v[0] = view().getMeasuredWidth() / (float) W;
			v[4] = view().getMeasuredHeight() / (float) H;
		}
		long now = SystemClock.uptimeMillis();
		// Entries 0 and 4 of the value array are the x and y scale, and entries 2 and 5 the
		// translation, so the point is scaled and then shifted.
		MotionEvent e = MotionEvent.obtain(now, now, action, x * v[0] + v[2], y * v[4] + v[5], 0);
		annotate.onTouch(view(), e);
	}

	/**
	 * Takes coordinates in pairs, one pointer per pair with ids counting from 0, and sends them in
	 * view coordinates without the image matrix, since the zoom checks read the matrix themselves.
	 */
	private void fingers(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		annotate.onTouch(view(), MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void chooseMode(String label) {
		shadowOf(annotate).clickMenuItem(R.id.annotatemode);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items are matched by their shown label, so a mode that the current list leaves out
			// fails the test with the AssertionError below.
			if (items.getAdapter().getItem(i).equals(label)) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(label + " is not offered");
	}

	private String[] offered() {
		shadowOf(annotate).clickMenuItem(R.id.annotatemode);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		String[] labels = new String[menu.getListView().getAdapter().getCount()];
		for (int i = 0; i < labels.length; i++) labels[i] = (String) menu.getListView().getAdapter().getItem(i);
		// The menu is dismissed without a choice, so reading the list leaves the mode as it was.
		menu.dismiss();
		return labels;
	}

	private static boolean isRed(int p) {
		return Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60;
	}

	private int redIn(int x0, int y0, int x1, int y1) {
		// Counts over the half-open box from (x0, y0) up to, but not including, (x1, y1).
		int count = 0;
		Bitmap bmp = picture();
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (isRed(bmp.getPixel(x, y))) count++;
		return count;
	}

	private void typeText(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Views.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void stroke() {
		// A straight drag along y 100 from x 100 to x 300 in picture coordinates, made in two
		// moves and closed by UP at the last point.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 200, 100);
		touch(MotionEvent.ACTION_MOVE, 300, 100);
		touch(MotionEvent.ACTION_UP, 300, 100);
	}

	@Test
	public void freehandDragDrawsAStrokeInThePenColour() {
		open();
		// Alpha is forced opaque, and the three ints go to JUnit's double overload, so the
		// tolerance applies to the packed colour value as one number.
		assertEquals(PAPER, picture().getPixel(150, 100) | 0xFF000000, 0x0A0A0A);
		stroke();
		assertTrue(isRed(picture().getPixel(150, 100)));
		assertTrue(isRed(picture().getPixel(250, 100)));
		// The row 30 pixels below the line stays unpainted, so the default stroke is narrower than
		// that.
		assertFalse(isRed(picture().getPixel(150, 130)));
	}

	@Test
	public void textBoxDrawsTwoLinesAtTheDownPointAndALongDragTurnsIt() {
		open();
		// Pen size 20 is set directly through onClick, and the text boxes below are measured at
		// twice that size.
		annotate.onClick(20, AnnotateView.DIALOGMODE.THICKNESS);
		chooseMode(annotate.getString(R.string.TextBox));
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_UP, 110, 105);
		typeText("xxxx\nxxxx");
		// text size 40, baselines at y 120 and 140, starting at x 100
		assertTrue(redIn(100, 100, 180, 120) > 100);
		assertTrue(redIn(100, 125, 180, 140) > 100);
		// Nothing red left of x 98 shows that the box does not reach left of the down point.
		assertEquals(0, redIn(0, 0, 98, 480));

		touch(MotionEvent.ACTION_DOWN, 400, 200);
		touch(MotionEvent.ACTION_UP, 400, 400);
		typeText("xxxx");
		// a drag of 200 straight down turns the line by 90 degrees about the down point
		assertTrue(redIn(378, 200, 402, 280) > 100);
		// The area right of x 405, where an unturned line would run, stays empty.
		assertEquals(0, redIn(405, 190, 480, 240));

		// two turned lines, and no turned copy of the picture: the first box would land at x 460-500
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		touch(MotionEvent.ACTION_UP, 300, 470);
		typeText("xxxx\nxxxx");
		// More than 200 red pixels between x 250 and x 312 below y 300 show that both turned lines
		// were drawn.
		assertTrue(redIn(250, 300, 312, 380) > 200);
		assertEquals(0, redIn(455, 95, 505, 185));
	}

	@Test
	public void eraseRestoresTheOriginalUnderASquareOfTwiceThePenSize() {
		open();
		stroke();
		chooseMode(annotate.getString(R.string.Erase));
		touch(MotionEvent.ACTION_DOWN, 200, 100);
		// pen size 5: the square runs from 195 to 204
		assertFalse(isRed(picture().getPixel(196, 100)));
		assertFalse(isRed(picture().getPixel(203, 100)));
		// Pixels just outside the square, at 193 and 206, keep their red, and the DOWN alone was
		// enough to erase.
		assertTrue(isRed(picture().getPixel(193, 100)));
		assertTrue(isRed(picture().getPixel(206, 100)));
	}

	@Test
	public void pinchZoomsInButNotOutPastTheFitAndOneFingerPansWithinTheView() {
		open();
		chooseMode(annotate.getString(R.string.Zoom));
		float[] v = new float[9];
		view().getImageMatrix().getValues(v);
		float fit = v[0];
		// The starting scale fits the picture's width into the view's measured width.
		assertEquals(view().getMeasuredWidth() / (float) W, fit, 1e-4);

		fingers(MotionEvent.ACTION_DOWN, 100, 100);
		// Pointer index 1 goes in the action's index bits, so this is the second finger coming
		// down.
		fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 150);
		fingers(MotionEvent.ACTION_MOVE, 100, 100, 150, 150);
		// Bringing the fingers from about 70.7 apart to 50 would shrink the picture below the fit,
		// so the scale stays at the fit.
		fingers(MotionEvent.ACTION_MOVE, 100, 100, 100, 150);
		view().getImageMatrix().getValues(v);
		assertEquals(fit, v[0], 1e-4);
		fingers(MotionEvent.ACTION_MOVE, 100, 100, 200, 200);
		view().getImageMatrix().getValues(v);
		// Spreading the fingers to about 141.4 apart is expected to give exactly 1.1 times the
		// fit, not the double that the distance ratio alone would give.
		assertEquals(fit * 1.1f, v[0], 1e-4);
		fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200);
		fingers(MotionEvent.ACTION_UP, 100, 100);

		// a pan in two moves goes as far as the finger, not as far as the sum of its moves
		float x0 = v[2];
		fingers(MotionEvent.ACTION_DOWN, 100, 100);
		fingers(MotionEvent.ACTION_MOVE, 95, 100);
		fingers(MotionEvent.ACTION_MOVE, 90, 100);
		fingers(MotionEvent.ACTION_UP, 90, 100);
		view().getImageMatrix().getValues(v);
		// Measured from the down point, the two moves are 5 and 10; the matrix must move by 10,
		// not 15.
		assertEquals(x0 - 10, v[2], 0.5);

		// the zoomed picture overhangs the view; a long pan stops where its edge meets the view's
		fingers(MotionEvent.ACTION_DOWN, 100, 100);
		fingers(MotionEvent.ACTION_MOVE, 100 - 1000, 100 - 1000);
		view().getImageMatrix().getValues(v);
		// After the long pan, the right and bottom edges of the scaled picture, the translation
		// plus W or H times the scale, meet the view's edges.
		assertEquals(view().getWidth(), v[2] + W * v[0], 0.5);
		assertEquals(view().getHeight(), v[5] + H * v[4], 0.5);
	}

	@Test
	public void modeMenuOffersItsListsByModeAndEachItemReachesItsMode() {
		open();
		String erase = annotate.getString(R.string.Erase), text = annotate.getString(R.string.TextBox),
				zoom = annotate.getString(R.string.Zoom), scribble = annotate.getString(R.string.Scribble),
				annotateItem = annotate.getString(R.string.Annotate);
		// Each list leaves out the current mode; the screen starts in FREEHAND, so Scribble is
		// missing here.
		org.junit.Assert.assertArrayEquals(new String[] { erase, text, zoom }, offered());
		chooseMode(text);
		assertEquals(AnnotateView.eStatus.TEXTBOX, mode());
		org.junit.Assert.assertArrayEquals(new String[] { erase, scribble, zoom }, offered());
		chooseMode(scribble);
		assertEquals(AnnotateView.eStatus.FREEHAND, mode());
		chooseMode(zoom);
		assertEquals(AnnotateView.eStatus.ZOOM, mode());
		// In ZOOM, Scribble and Text box give way to the single Annotate item.
		org.junit.Assert.assertArrayEquals(new String[] { erase, annotateItem }, offered());
		chooseMode(erase);
		assertEquals(AnnotateView.eStatus.ERASE, mode());
		org.junit.Assert.assertArrayEquals(new String[] { annotateItem, zoom }, offered());
		chooseMode(zoom);
		assertEquals(AnnotateView.eStatus.ZOOM, mode());
		// Annotate opens a second list in which item 1 leads to TEXTBOX and item 0 to FREEHAND; it
		// opens from ERASE as well as from ZOOM.
		chooseMode(annotateItem);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(AnnotateView.eStatus.TEXTBOX, mode());
		chooseMode(erase);
		chooseMode(annotateItem);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(AnnotateView.eStatus.FREEHAND, mode());
	}

	@Test
	public void colourDialogBarsSetThePreviewSaveSetsThePenAndCancelKeepsIt() {
		open();
		shadowOf(annotate).clickMenuItem(R.id.colour);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.redSeekBar)).setProgress(0);
		((SeekBar) dialog.findViewById(R.id.blueSeekBar)).setProgress(255);
		// With red at 0 and blue at 255, the preview is pure blue, and the value label follows the
		// blue bar.
		int blue = Color.rgb(0, 0, 255);
		assertEquals(blue, ((android.graphics.drawable.ColorDrawable) dialog.findViewById(R.id.preview).getBackground()).getColor());
		assertEquals("255", ((TextView) dialog.findViewById(R.id.blueValue)).getText().toString());
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		stroke();
		assertEquals(blue, picture().getPixel(150, 100));

		shadowOf(annotate).clickMenuItem(R.id.colour);
		dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.greenSeekBar)).setProgress(255);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel after moving green leaves the pen colour at the blue saved before.
		assertEquals(blue, (int) ReflectionHelpers.getField(annotate, "m_iColour"));
	}

	@Test
	public void sizeDialogBarRedrawsThePreviewAndSaveSetsThePenSize() {
		open();
		shadowOf(annotate).clickMenuItem(R.id.size);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(30);
		assertEquals("30", ((TextView) dialog.findViewById(R.id.textview)).getText().toString());
		Bitmap preview = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.brushImg)).getDrawable()).getBitmap();
		assertTrue(isRed(preview.getPixel(50, 50)));
		// For size 30, the preview dot reaches 13 pixels from its centre at (50, 50) but not 17,
		// as a dot about 30 across would.
		assertTrue(isRed(preview.getPixel(50 + 13, 50)));
		assertFalse(isRed(preview.getPixel(50 + 17, 50)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(30, (int) ReflectionHelpers.getField(annotate, "m_iSize"));

		chooseMode(annotate.getString(R.string.TextBox));
		shadowOf(annotate).clickMenuItem(R.id.size);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		preview = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.brushImg)).getDrawable()).getBitmap();
		// "A" of size 60 stands on the baseline at y 50, right of x 50: nothing below or left of it
		int red = 0;
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 100; y++)
				if (isRed(preview.getPixel(x, y))) {
					red++;
					assertTrue(x >= 50 && y <= 51);
				}
		assertTrue(red > 50);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(30, (int) ReflectionHelpers.getField(annotate, "m_iSize"));
	}

	@Test
	public void resetRemovesTheAnnotationsAndKeepsColourSizeAndMode() {
		open();
		annotate.onClick(Color.BLUE, AnnotateView.DIALOGMODE.COLOUR);
		annotate.onClick(9, AnnotateView.DIALOGMODE.THICKNESS);
		stroke();
		shadowOf(annotate).clickMenuItem(R.id.reset);
		stroke();
		chooseMode(annotate.getString(R.string.Erase));
		// The mode asserted after the last reset is FREEHAND, and the drag below draws in it.
		touch(MotionEvent.ACTION_DOWN, 250, 100);
		shadowOf(annotate).clickMenuItem(R.id.reset);
		assertEquals(AnnotateView.eStatus.FREEHAND, mode());
		assertEquals(9, (int) ReflectionHelpers.getField(annotate, "m_iSize"));
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		touch(MotionEvent.ACTION_MOVE, 200, 300);
		touch(MotionEvent.ACTION_UP, 200, 300);
		assertEquals(Color.BLUE, picture().getPixel(150, 300));
		// the stroke is 9 wide: a size of 5 would not reach y 303
		assertEquals(Color.BLUE, picture().getPixel(150, 303));
		// Paper at (150, 100) shows that the stroke drawn between the resets went too, not only
		// the first one.
		assertEquals(PAPER, picture().getPixel(150, 100) | 0xFF000000, 0x0A0A0A);
	}

	private void saveAs(String name) {
		shadowOf(annotate).clickMenuItem(R.id.share);
		// The negative button of the share dialog saves instead of sharing and leads to the file
		// name prompt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		typeSaveName(name);
	}

	private void typeSaveName(String name) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(annotate.getString(R.string.EnterFileName), shadowOf(ask).getTitle().toString());
		Views.find(ask.getWindow().getDecorView(), EditText.class).setText(name);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void saveWritesTheNamedOrDefaultFileInTheSessionFolderWithoutOverwriting() {
		File root = new File(Environment.getExternalStorageDirectory(), "BoardTabla");
		open();
		stroke();
		// Two saves with an empty name give the default name and then that name with 1 added, so
		// the first file is kept.
		saveAs("");
		saveAs("");
		assertTrue(new File(root, "BoardTablaImg.PNG").isFile());
		assertTrue(new File(root, "BoardTablaImg1.PNG").isFile());
		Bitmap saved = BitmapFactory.decodeFile(new File(root, "BoardTablaImg.PNG").getPath());
		assertTrue(isRed(saved.getPixel(150, 100)));

		prefs().edit().putString("sessionNameKey", "lecture").putString("strFileType", "jpg").commit();
		// With a session name, the file goes into a folder of that name, and the file type setting
		// gives the extension.
		saveAs("wall");
		assertTrue(new File(root, "lecture/wall.jpg").isFile());
	}

	@Test
	public void shareSavesAndSendsTheFileThroughAChooser() {
		open();
		shadowOf(annotate).clickMenuItem(R.id.share);
		// The positive button shares: the default file is written and sent as a PNG stream inside
		// a chooser.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent chooser = shadowOf(annotate).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		File sent = new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "BoardTabla/BoardTablaImg.PNG"), sent);
		assertTrue(sent.isFile());
	}

	@Test
	public void backWithUnsavedWorkAsksContinueOrSaveAndReturnsBySession() {
		open();
		stroke();
		annotate.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(annotate.getString(R.string.YouHaventSaved), shadowOf(ask).getMessage().toString());
		// The NoSession result code is already set while the question is showing.
		assertEquals(ActivityResult.NoSession.getCode(), shadowOf(annotate).getResultCode());
		// The negative button saves: a name is asked for, and the screen stays open.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		typeSaveName("kept");
		assertFalse(annotate.isFinishing());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "BoardTabla/kept.PNG").isFile());

		prefs().edit().putString("sessionNameKey", "lecture").commit();
		stroke();
		annotate.onBackPressed();
		// The positive button continues without saving; with a session name set, the screen ends
		// with the Session code.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(annotate.isFinishing());
		assertEquals(ActivityResult.Session.getCode(), shadowOf(annotate).getResultCode());
		// the view lets go of the recycled picture, so a last redraw does not fail
		view().draw(new Canvas(paper()));
	}

	@Test
	public void backOnASavedPictureLeavesAtOnceAndAnUnreadablePictureEndsWithMinusTwo() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			paper().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		annotate = Robolectric.buildActivity(AnnotateView.class, new Intent()
				.putExtra("imagePath", file.getPath()).putExtra("imagesaved", true)).setup().get();
		// A picture opened from a file and marked as saved ends at once on back, with no question.
		annotate.onBackPressed();
		assertTrue(annotate.isFinishing());
		assertEquals(ActivityResult.NoSession.getCode(), shadowOf(annotate).getResultCode());

		annotate = Robolectric.buildActivity(AnnotateView.class,
				new Intent().putExtra("processedImageArray", new byte[] { 1, 2, 3 })).setup().get();
		// Three bytes that do not decode end the screen during setup with result code -2.
		assertTrue(annotate.isFinishing());
		assertEquals(-2, shadowOf(annotate).getResultCode());
		assertNotNull(annotate);
	}
}
