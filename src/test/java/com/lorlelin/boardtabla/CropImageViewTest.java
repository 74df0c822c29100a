package com.lorlelin.boardtabla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {

	/** Background work waits here until the screen is laid out, as it would on a phone. */
	private final List<Runnable> background = new ArrayList<Runnable>();
	private CropImageView crop;

	@Before
	public void holdBackgroundWork() {
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void runBackgroundWork() {
		while (!background.isEmpty()) {
			background.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts CropImageView as CameraView does with the photo, and lets its background work run. */
	private CropImageView open(Bitmap photo) {
		CameraView camera = Robolectric.buildActivity(CameraView.class).setup().get();
		camera.startImageView(Photos.jpeg(photo));
		Intent intent = shadowOf(camera).getNextStartedActivityForResult().intent;
		crop = Robolectric.buildActivity(CropImageView.class, intent).setup().get();
		runBackgroundWork();
		return crop;
	}

	private Point[] corners() {
		return ReflectionHelpers.getField(crop, "m_pCornerPoints");
	}

	private Bitmap shown() {
		return ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.myImage)).getDrawable()).getBitmap();
	}

	private static void assertNear(Point expected, Point actual, int tolerance) {
		assertTrue(expected + " found as " + actual, Math.abs(expected.x - actual.x) <= tolerance
				&& Math.abs(expected.y - actual.y) <= tolerance);
	}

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
		for (Point[] board : new Point[][] { Photos.SQUARE, Photos.TILTED }) {
			open(Photos.board(board));
			for (int i = 0; i < 4; i++) {
				assertNear(board[i], corners()[i], 12);
				int drawn = shown().getPixel(corners()[i].x, corners()[i].y);
				assertTrue(Color.red(drawn) > 200 && Color.green(drawn) < 60);
			}
		}
	}

	@Test
	public void aTouchNearACornerDragsIt() {
		open(Photos.board(Photos.SQUARE));
		Point topRight = new Point(corners()[1]);
		touch(MotionEvent.ACTION_DOWN, new Point(topRight.x - 40, topRight.y + 40));
		touch(MotionEvent.ACTION_MOVE, new Point(900, 100));
		assertNear(new Point(900, 100), corners()[1], 3);
		touch(MotionEvent.ACTION_UP, new Point(900, 100));
		assertNear(Photos.SQUARE[0], corners()[0], 12);
		assertEquals(-1, (int) ReflectionHelpers.getField(crop, "m_iSelectedCorner"));
	}

	@Test
	public void findingNothingFallsBackToTheWholeImage() {
		Bitmap blank = Bitmap.createBitmap(Photos.WIDTH, Photos.HEIGHT, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Photos.WALL);
		open(blank);
		Point[] whole = { new Point(0, 0), new Point(Photos.WIDTH, 0), new Point(0, Photos.HEIGHT),
				new Point(Photos.WIDTH, Photos.HEIGHT) };
		for (int i = 0; i < 4; i++) {
			assertEquals(whole[i], corners()[i]);
		}
	}
}
