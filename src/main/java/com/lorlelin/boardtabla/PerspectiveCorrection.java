/*
 * Straightens a photographed board. The constructor takes the corners in bottom-left,
 * bottom-right, top-left, top-right order and stores each with z set to 1. doTransform checks
 * their winding, sizes the output from the corner distances, solves for the projective map and
 * samples the source once per output pixel. The colour settings are read from the default shared
 * preferences on every call, so a change takes effect on the next transform.
 */
package com.lorlelin.boardtabla;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

/**
 * Maps the quadrilateral of the four board corners onto an upright rectangle. The corners are
 * homogeneous points (x, y, 1); the projective map from the unit square onto them is built from
 * triple products, and each output pixel takes the source pixel that the map gives, through the
 * colour correction that the settings ask for.
 */
public class PerspectiveCorrection {
	private Context m_ctxContext;
	private Bitmap m_bmpSource;
	private Vector m_vTopLeft, m_vTopRight, m_vBottomLeft, m_vBottomRight;

	public PerspectiveCorrection(Context ctxContext, Bitmap bmpSource, int blX, int blY, int brX,
			int brY, int tlX, int tlY, int trX, int trY) {
		m_ctxContext = ctxContext;
		m_bmpSource = bmpSource;
		m_vBottomLeft = new Vector(blX, blY, 1);
		m_vBottomRight = new Vector(brX, brY, 1);
		m_vTopLeft = new Vector(tlX, tlY, 1);
		m_vTopRight = new Vector(trX, trY, 1);
	}

	/**
	 * Returns the corrected bitmap, or null when the corners do not go round clockwise from top-left
	 * through top-right, bottom-right and bottom-left as a convex shape.
	 */
	public Bitmap doTransform() {
		Vector[] vRound = { m_vTopLeft, m_vTopRight, m_vBottomRight, m_vBottomLeft };
		// Each corner's turn is the z of the cross product of its incoming and outgoing edges,
		// whose own z is 0. With y pointing down, TL (0,0), TR (10,0), BR (10,10) give 100. A
		// positive turn at TL also keeps dDet below from being zero.
		for (int i = 0; i < 4; i++) {
			Vector vIn = vRound[(i + 1) % 4].minus(vRound[i]);
			Vector vOut = vRound[(i + 2) % 4].minus(vRound[(i + 1) % 4]);
			if (Vector.crossProduct(vIn, vOut).z <= 0) {
				return null;
			}
		}

		// The rectangle takes the longer of each pair of opposite sides.
		int iWidth = (int) Math.round(Math.max(length(m_vTopRight.minus(m_vTopLeft)),
				length(m_vBottomRight.minus(m_vBottomLeft))));
		// A top edge of 100 and a bottom edge of 120 give a width of 120, so the narrower side is
		// stretched and the wider one is not shrunk.
		int iHeight = (int) Math.round(Math.max(length(m_vBottomLeft.minus(m_vTopLeft)),
				length(m_vBottomRight.minus(m_vTopRight))));

		// Solve lTR·TR + lBL·BL - lTL·TL = BR, so that the square's corners go to the four points.
		double dDet = det(m_vTopRight, m_vBottomLeft, m_vTopLeft);
		// Cramer's rule with det as the 3x3 determinant: each coefficient replaces one column by
		// BR. The TL coefficient comes out for -lTL, hence the sign on lTL.
		double lTR = det(m_vBottomRight, m_vBottomLeft, m_vTopLeft) / dDet;
		double lBL = det(m_vTopRight, m_vBottomRight, m_vTopLeft) / dDet;
		double lTL = -det(m_vTopRight, m_vBottomLeft, m_vBottomRight) / dDet;
		// At (u, v) the point is lTL·TL + u(lTR·TR - lTL·TL) + v(lBL·BL - lTL·TL), which reaches
		// TL, TR, BL and, by the equation above, BR at the square's corners; dividing by z then
		// gives a pixel.
		Vector vOrigin = m_vTopLeft.scalarProduct(lTL);
		Vector vAlongU = m_vTopRight.scalarProduct(lTR).minus(vOrigin);
		Vector vAlongV = m_vBottomLeft.scalarProduct(lBL).minus(vOrigin);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_ctxContext);
		boolean bWhiteBal = prefs.getBoolean("bSetBal", false);
		boolean bGreyscale = prefs.getBoolean("bGreyscale", false);

		int iSrcWidth = m_bmpSource.getWidth();
		int iSrcHeight = m_bmpSource.getHeight();
		int[] iSource = new int[iSrcWidth * iSrcHeight];
		m_bmpSource.getPixels(iSource, 0, iSrcWidth, 0, 0, iSrcWidth, iSrcHeight);
		int[] iResult = new int[iWidth * iHeight];
		for (int y = 0; y < iHeight; y++) {
			for (int x = 0; x < iWidth; x++) {
				Vector vPoint = Vector.add(Vector.add(vOrigin,
						vAlongU.scalarProduct((x + 0.5) / iWidth)),
						vAlongV.scalarProduct((y + 0.5) / iHeight));
				int iSrcX = clamp((int) (vPoint.x / vPoint.z), iSrcWidth);
				int iSrcY = clamp((int) (vPoint.y / vPoint.z), iSrcHeight);
				iResult[y * iWidth + x] = ImageProcessor.pixelColourCorrection(
						iSource[iSrcY * iSrcWidth + iSrcX], bWhiteBal, bGreyscale);
			}
		}
		return Bitmap.createBitmap(iResult, iWidth, iHeight, Bitmap.Config.ARGB_8888);
	}

	private static double length(Vector v) {
		return Math.sqrt(Vector.dotProduct(v, v));
	}

	/** The determinant of the matrix whose columns are a, b and c. */
	private static double det(Vector a, Vector b, Vector c) {
		return Vector.dotProduct(a, Vector.crossProduct(b, c));
	}

	private static int clamp(int i, int iSize) {
		return Math.max(0, Math.min(iSize - 1, i));
	}
}
