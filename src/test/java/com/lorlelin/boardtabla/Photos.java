/*
 * Builds test pictures. board fills a 1024x768 bitmap with the wall colour and paints the board as
 * a filled outline through the four given corners, and jpeg encodes such a bitmap at quality 90
 * into a byte array.
 */
package com.lorlelin.boardtabla;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;

/** Photos made for the tests: a light board on a darker wall. */
final class Photos {
	static final int WIDTH = 1024, HEIGHT = 768;
	/**
	 * The board is far lighter than the wall in every channel (red 215 against 70), so its outline
	 * is a sharp step in brightness.
	 */
	static final int WALL = Color.rgb(70, 60, 50);
	static final int BOARD = Color.rgb(215, 220, 210);

	/** Board corners square to the frame: top-left, top-right, bottom-left, bottom-right. */
	static final Point[] SQUARE = { new Point(200, 150), new Point(824, 150), new Point(200, 618), new Point(824, 618) };
	/** A board turned by a few degrees and seen a little from the side. */
	static final Point[] TILTED = { new Point(180, 190), new Point(800, 120), new Point(220, 640), new Point(850, 600) };

	private Photos() {
	}

	static Bitmap board(Point[] corners) {
		Bitmap bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(WALL);
		Paint paint = new Paint();
		paint.setColor(BOARD);
		Path path = new Path();
		// The corners come as top-left, top-right, bottom-left, bottom-right, so the outline
		// visits indexes 0, 1, 3, 2 to go round the board; drawing them in array order would give
		// a crossed bow-tie.
		path.moveTo(corners[0].x, corners[0].y);
		path.lineTo(corners[1].x, corners[1].y);
		path.lineTo(corners[3].x, corners[3].y);
		path.lineTo(corners[2].x, corners[2].y);
		path.close();
		canvas.drawPath(path, paint);
		return bmp;
	}

	static byte[] jpeg(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole JPEG file ends up in memory and is returned as one array.
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
