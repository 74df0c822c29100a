/*
 * Drives CropImageView under Robolectric the way the app reaches it: open builds a CameraView,
 * gives it a JPEG of a synthetic board photo, and builds the crop activity from the intent
 * CameraView started for a result. Background tasks are only recorded in a list, and
 * runBackgroundWork drains them after setup so the corner search runs at a point where the views
 * already have sizes. The tests read the corners by reflection, touch the image in photo pixels
 * scaled to the view, press the menu items and decode the picture handed on to AnnotateView.
 * Preferences stored before open choose white balance, greyscale, auto-crop and the session name.
 */
package com.lorlelin.boardtabla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {

	/** Background work waits here until the screen is laid out, as it would on a phone. */
	private final List<Runnable> background = new ArrayList<Runnable>();
	/**
	 * The activity from the latest open; corners, shown, touch, done and annotated all read it, so
	 * a test that opens twice checks only the second activity afterwards.
	 */
	private CropImageView crop;

	@Before
	public void holdBackgroundWork() {
		// Swaps the paused AsyncTask executor for the list's add, so execute only records the task
		// and nothing runs until runBackgroundWork takes it.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Runs queued tasks in order and idles the main looper after each, so a task's results posted
	 * to the main thread land before the next task starts; work queued by a task is picked up
	 * because the loop checks the list again.
	 */
	private void runBackgroundWork() {
		while (!background.isEmpty()) {
			background.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts CropImageView as CameraView does with the photo, and lets its background work run. */
	private CropImageView open(Bitmap photo) {
		// setup() takes CameraView through create, start and resume, so it is ready to start the
		// next activity.
		CameraView camera = Robolectric.buildActivity(CameraView.class).setup().get();
		camera.startImageView(Photos.jpeg(photo));
		// Reusing the intent CameraView started means the crop activity gets the photo exactly as
		// the app passes it.
		Intent intent = shadowOf(camera).getNextStartedActivityForResult().intent;
		crop = Robolectric.buildActivity(CropImageView.class, intent).setup().get();
		runBackgroundWork();
		return crop;
	}

	private Point[] corners() {
		// The array's order, as the whole-image fallback shows, is 0 top-left, 1 top-right, 2
		// bottom-left, 3 bottom-right.
		return ReflectionHelpers.getField(crop, "m_pCornerPoints");
	}

	private Bitmap shown() {
		return ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.myImage)).getDrawable()).getBitmap();
	}

	private static void assertNear(Point expected, Point actual, int tolerance) {
		assertTrue(expected + " found as " + actual, Math.abs(expected.x - actual.x) <= tolerance
				&& Math.abs(expected.y - actual.y) <= tolerance);
	}

	/**
	 * Scales a photo point to view pixels by measured size over Photos.WIDTH and HEIGHT, so a
	 * corner read from m_pCornerPoints can be touched as it is; for a view half the photo's width,
	 * x 900 becomes 450. The event goes straight to the view's touch listener, not through view
	 * dispatch.
	 */
	private void touch(int action, Point bitmapPoint) {
		ImageView view = (ImageView) crop.findViewById(R.id.myImage);
		float x = bitmapPoint.x * view.getMeasuredWidth() / (float) Photos.WIDTH;
		float y = bitmapPoint.y * view.getMeasuredHeight() / (float) Photos.HEIGHT;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		shadowOf(view).getOnTouchListener().onTouch(view, event);
	}

	@Test
	public void autoCropFindsAndDrawsTheBoardsCorners() {
		// One pass for an upright board and one for a tilted one; each pass reopens, so corners()
		// and shown() read the new activity.
		for (Point[] board : new Point[][] { Photos.SQUARE, Photos.TILTED }) {
			open(Photos.board(board));
			for (int i = 0; i < 4; i++) {
				// The search may miss each corner by up to 12 photo pixels on either axis.
				assertNear(board[i], corners()[i], 12);
				// The pixel under each found corner in the displayed bitmap must be strongly red
				// with little green, so the corner markers are drawn into the shown picture
				// itself.
				int drawn = shown().getPixel(corners()[i].x, corners()[i].y);
				assertTrue(Color.red(drawn) > 200 && Color.green(drawn) < 60);
			}
		}
	}

	@Test
	public void aTouchNearACornerDragsIt() {
		open(Photos.board(Photos.SQUARE));
		Point topRight = new Point(corners()[1]);
		// The press lands 40 pixels left of and below the top-right corner, so a corner is grabbed
		// from nearby, not only by an exact hit.
		touch(MotionEvent.ACTION_DOWN, new Point(topRight.x - 40, topRight.y + 40));
		touch(MotionEvent.ACTION_MOVE, new Point(900, 100));
		// While the finger is down, the grabbed corner follows it to within 3 pixels.
		assertNear(new Point(900, 100), corners()[1], 3);
		touch(MotionEvent.ACTION_UP, new Point(900, 100));
		// The other corners stay where the search put them.
		assertNear(Photos.SQUARE[0], corners()[0], 12);
		// Lifting the finger resets the selection to -1, so later moves drag no corner.
		assertEquals(-1, (int) ReflectionHelpers.getField(crop, "m_iSelectedCorner"));
	}

	@Test
	public void findingNothingFallsBackToTheWholeImage() {
		Bitmap blank = Bitmap.createBitmap(Photos.WIDTH, Photos.HEIGHT, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Photos.WALL);
		// A photo of one flat colour gives no board edges to find.
		open(blank);
		Point[] whole = { new Point(0, 0), new Point(Photos.WIDTH, 0), new Point(0, Photos.HEIGHT),
				new Point(Photos.WIDTH, Photos.HEIGHT) };
		for (int i = 0; i < 4; i++) {
			// The fallback corners are exact and sit at the full width and height, not at width
			// minus one.
			assertEquals(whole[i], corners()[i]);
		}
	}

	private void drag(Point from, Point to) {
		touch(MotionEvent.ACTION_DOWN, from);
		touch(MotionEvent.ACTION_MOVE, to);
		touch(MotionEvent.ACTION_UP, to);
	}

	/** The picture that AnnotateView is started with, or null when it is not started. */
	private Bitmap annotated() {
		ShadowActivity.IntentForResult started = shadowOf(crop).getNextStartedActivityForResult();
		if (started == null) return null;
		assertEquals(AnnotateView.class.getName(), started.intent.getComponent().getClassName());
		// The picture travels as compressed bytes under processedImageArray and is decoded here
		// for pixel checks.
		byte[] png = started.intent.getByteArrayExtra("processedImageArray");
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	/**
	 * Presses done, lets the queued correction run, and returns what AnnotateView was started
	 * with, or null when it was not started.
	 */
	private Bitmap done() {
		shadowOf(crop).clickMenuItem(R.id.done);
		runBackgroundWork();
		return annotated();
	}

	@Test
	public void doneStraightensTheTiltedBoardIntoAnUprightPictureOfItAlone() {
		open(Photos.board(Photos.TILTED));
		Bitmap board = done();
		// the longer of each pair of opposite sides: top 624, bottom 630; left 451, right 481
		assertEquals(630, board.getWidth(), 14);
		assertEquals(481, board.getHeight(), 14);
		// Samples a 3 by 3 grid kept 12 pixels inside each border; every sample must be light wall
		// colour, so nothing from outside the board remains after straightening.
		int[] inner = { 12, board.getWidth() / 2, board.getWidth() - 13 };
		for (int x : inner) {
			for (int y : new int[] { 12, board.getHeight() / 2, board.getHeight() - 13 }) {
				int p = board.getPixel(x, y);
				assertTrue("wall at " + x + "," + y, Color.red(p) > 180 && Color.green(p) > 180);
			}
		}
	}

	@Test
	public void doneAppliesWhiteBalanceAndGreyscaleFromSettings() {
		// bSetBal turns on white balance, which must make the board's middle pure white.
		prefs().edit().putBoolean("bSetBal", true).commit();
		open(Photos.board(Photos.TILTED));
		Bitmap balanced = done();
		assertEquals(Color.WHITE, balanced.getPixel(balanced.getWidth() / 2, balanced.getHeight() / 2));

		// The second run has balance off and greyscale on, so equal red, green and blue at one
		// pixel shows the greyscale step alone.
		prefs().edit().putBoolean("bSetBal", false).putBoolean("bGreyscale", true).commit();
		open(Photos.board(Photos.TILTED));
		int grey = done().getPixel(100, 100);
		assertEquals(Color.red(grey), Color.green(grey));
		assertEquals(Color.green(grey), Color.blue(grey));
	}

	@Test
	public void doneWithSwappedCornersShowsCornersAlertAndStays() {
		open(Photos.board(Photos.SQUARE));
		Point topRight = new Point(corners()[1]);
		Point bottomRight = new Point(corners()[3]);
		// Three drags swap the two right-hand corners through a spare spot at 1000,740, so two
		// corners never share a position when the next press picks one.
		drag(topRight, new Point(1000, 740));
		drag(bottomRight, topRight);
		drag(new Point(1000, 740), bottomRight);
		assertNear(bottomRight, corners()[1], 3);
		assertNear(topRight, corners()[3], 3);
		// With corners out of order, done starts no AnnotateView, shows the CornersAlert message
		// and keeps the activity open for the user to move the corners.
		assertNull(done());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(crop.getString(R.string.CornersAlert), shadowOf(alert).getMessage().toString());
		assertFalse(crop.isFinishing());
	}

	@Test
	public void skipCorrectsColoursWhenSettingsAskAndPassesThePictureOnOtherwise() {
		open(Photos.board(Photos.SQUARE));
		shadowOf(crop).clickMenuItem(R.id.skip);
		runBackgroundWork();
		Bitmap unchanged = annotated();
		byte[] jpeg = Photos.jpeg(Photos.board(Photos.SQUARE));
		Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// With default settings skip passes the photo on untouched, so it is compared with the
		// same JPEG decoded, not with the raw bitmap.
		assertTrue(photo.sameAs(unchanged));

		prefs().edit().putBoolean("bSetBal", true).commit();
		open(Photos.board(Photos.SQUARE));
		shadowOf(crop).clickMenuItem(R.id.skip);
		runBackgroundWork();
		Bitmap balanced = annotated();
		// With balance on, skip whitens the board centre while the pixel at 0,0 keeps its colour.
		assertEquals(Color.WHITE, balanced.getPixel(Photos.WIDTH / 2, Photos.HEIGHT / 2));
		assertEquals(photo.getPixel(0, 0), balanced.getPixel(0, 0));
	}

	@Test
	public void withAutoCropOffColoursAreCorrectedAtOnceFromTheFirstPixel() {
		// With bAutoCrop off, open alone must start AnnotateView without done; greyscale at the
		// photo's corner, edges and centre shows the colours are corrected across the whole
		// picture.
		prefs().edit().putBoolean("bAutoCrop", false).putBoolean("bGreyscale", true).commit();
		open(Photos.board(Photos.SQUARE));
		Bitmap grey = annotated();
		for (int[] xy : new int[][] { { 0, 0 }, { 0, 300 }, { 300, 0 }, { 512, 384 } }) {
			int p = grey.getPixel(xy[0], xy[1]);
			assertEquals(Color.red(p), Color.green(p));
			assertEquals(Color.green(p), Color.blue(p));
		}
	}

	@Test
	public void backReturnsNoSessionOrSessionByTheStoredName() {
		open(Photos.board(Photos.SQUARE));
		crop.onBackPressed();
		assertTrue(crop.isFinishing());
		// With no session name stored, back finishes with the NoSession code.
		assertEquals(ActivityResult.NoSession.getCode(), shadowOf(crop).getResultCode());
		// the view lets go of the recycled picture, so a last redraw does not fail
		crop.findViewById(R.id.myImage).draw(new Canvas(Photos.board(Photos.SQUARE)));

		// A stored session name switches the back result to the Session code.
		prefs().edit().putString("sessionNameKey", "lecture").commit();
		open(Photos.board(Photos.SQUARE));
		crop.onBackPressed();
		assertEquals(ActivityResult.Session.getCode(), shadowOf(crop).getResultCode());
	}
}
