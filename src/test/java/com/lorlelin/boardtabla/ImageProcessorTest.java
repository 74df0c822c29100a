/*
 * Tests the image steps on small synthetic inputs: the Hough accumulator on a drawn edge map,
 * ImageProcessor's corner search from edges, PerspectiveCorrection's check of corner order and
 * shape, and the per-pixel colour correction. Edge maps are W by H int arrays, black with white
 * lines drawn by line; houghTransform takes one with a photo four times larger and returns corners
 * in the photo's pixels.
 */
package com.lorlelin.boardtabla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {

	private static final int W = 256, H = 192;

	/**
	 * Walks the longer axis one pixel per step, with integer division placing the other
	 * coordinate; pixels off the map are skipped. The two ends must differ, since equal ends make
	 * steps zero and the division fails.
	 */
	private static void line(int[] edges, int x0, int y0, int x1, int y1) {
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
		for (int i = 0; i <= steps; i++) {
			int x = x0 + (x1 - x0) * i / steps;
			int y = y0 + (y1 - y0) * i / steps;
			if (x >= 0 && x < W && y >= 0 && y < H) edges[y * W + x] = Color.WHITE;
		}
	}

	private static int[] blankEdges() {
		int[] edges = new int[W * H];
		Arrays.fill(edges, Color.BLACK);
		return edges;
	}

	@Test
	public void houghGivesOnePeakLinePerEdgeAboveTheThreshold() {
		Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
		int[] edges = blankEdges();
		// a three pixel thick line across the image, and a short stroke under the threshold
		for (int y = 59; y <= 61; y++) line(edges, 0, y, W - 1, y);
		line(edges, 120, 100, 120, 120);
		bmp.setPixels(edges, 0, W, 0, 0, W, H);
		Hough hough = new Hough();
		hough.Initialize(W, H);
		hough.addPointsFromBitmap(bmp);
		// 40 is the vote threshold: the 21-pixel stroke stays under it, and the three rows of the
		// thick line must merge into one peak, not three neighbouring lines.
		Vector<HoughLine> lines = hough.getLines(40);
		assertEquals(1, lines.size());
		HoughLine found = lines.get(0);
		// r is stored shifted by half the diagonal, here 181, so subtracting it gives the distance
		// from the centre; a horizontal line at y 60 in a map 192 high lies 60 - 96 = -36 from it,
		// at theta 90 degrees.
		int diagDist = (int) (Math.sqrt(2) * Math.max(W, H)) / 2;
		assertEquals(90, Math.toDegrees(found.getTheta()), 0.5);
		assertEquals(60 - H / 2, found.r - diagDist, 1.5);
	}

	@Test
	public void cornersComeFromLinesInTheBandsNearestEachImageCorner() {
		int[] edges = blankEdges();
		// the board's edges, one more line inside it each way, and a diagonal that is in no band
		line(edges, 50, 0, 50, H - 1);
		line(edges, 70, 0, 70, H - 1);
		line(edges, 206, 0, 206, H - 1);
		line(edges, 0, 40, W - 1, 40);
		line(edges, 0, 60, W - 1, 60);
		line(edges, 0, 150, W - 1, 150);
		line(edges, 0, 10, H - 11, H - 1);
		// The photo is four times the edge map, so the corner at edge pixel 50,40 scales to
		// 200,160 and 206,150 to 824,600.
		Bitmap photo = Bitmap.createBitmap(4 * W, 4 * H, Bitmap.Config.ARGB_8888);
		Point[] corners = ImageProcessor.houghTransform(RuntimeEnvironment.getApplication(), null, photo, edges);
		Point[] expected = { new Point(200, 160), new Point(824, 160), new Point(200, 600), new Point(824, 600) };
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[i].x, corners[i].x, 8);
			assertEquals(expected[i].y, corners[i].y, 8);
		}
	}

	/**
	 * Passes four x,y pairs from c to a blank 40 by 40 photo, so only the corner check decides
	 * whether a bitmap or null comes back.
	 */
	private static Bitmap correct(int[] c) {
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		return new PerspectiveCorrection(RuntimeEnvironment.getApplication(), photo, c[0], c[1], c[2], c[3],
				c[4], c[5], c[6], c[7]).doTransform();
	}

	@Test
	public void perspectiveCorrectionTakesOnlyCornersInOrder() {
		// bottom-left, bottom-right, top-left, top-right, as CropImageView passes them
		assertNotNull(correct(new int[] { 2, 30, 35, 38, 5, 4, 30, 2 }));
		assertNull(correct(new int[] { 2, 30, 35, 38, 30, 2, 5, 4 }));   // top corners swapped
		assertNull(correct(new int[] { 2, 30, 30, 2, 5, 4, 35, 38 }));   // right corners swapped
		assertNull(correct(new int[] { 35, 38, 2, 30, 30, 2, 5, 4 }));   // mirrored
		assertNull(correct(new int[] { 2, 30, 35, 38, 20, 20, 30, 2 })); // not convex
	}

	@Test
	public void pixelCorrectionFollowsLuminance() {
		int green = Color.argb(128, 100, 200, 50); // luminance 21 + 142 + 3.5 = 166
		int dark = Color.rgb(100, 110, 120);       // luminance 21 + 78.1 + 8.4 = 107
		int edge = Color.rgb(115, 115, 115);       // luminance 113.85 + 0.99 = 113
		int justOver = Color.rgb(118, 118, 118);   // luminance 116
		// With neither option the pixel comes back unchanged, alpha included; greyscale alone sets
		// each channel to the luminance rounded down, 166.5 to 166, with full alpha.
		assertEquals(green, (int) ImageProcessor.pixelColourCorrection(green, false, false));
		assertEquals(Color.rgb(166, 166, 166), (int) ImageProcessor.pixelColourCorrection(green, false, true));
		// With balance on, the pixel at the edge luminance stays as it is while one just above
		// turns white, so the white threshold lies between the two.
		assertEquals(Color.WHITE, (int) ImageProcessor.pixelColourCorrection(justOver, true, false));
		assertEquals(edge, (int) ImageProcessor.pixelColourCorrection(edge, true, false));
		assertEquals(Color.WHITE, (int) ImageProcessor.pixelColourCorrection(green, true, true));
		// Below the threshold, balance and greyscale together leave the pixel grey at its
		// luminance.
		assertEquals(Color.rgb(107, 107, 107), (int) ImageProcessor.pixelColourCorrection(dark, true, true));
	}
}
