/*
 * Finds straight lines in an edge bitmap. Initialize sizes an accumulator of angle steps by radius
 * cells and fills sine and cosine tables, and must run before addPointsFromBitmap, which passes
 * every pure white pixel to addPoint. addPoint casts one vote per angle step; votes pile up across
 * calls because only Initialize makes a fresh accumulator. getLines then scans the cells in
 * angle-then-radius order and keeps those over the threshold that isPeak finds to be the single
 * highest in their neighbourhood.
 */
package com.lorlelin.boardtabla;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Vector;

/**
 * Hough transform for straight lines. Every white pixel of the thresholded edge bitmap votes for
 * each line through it, in one degree steps of the angle; the lines whose votes pass the threshold
 * and are a local peak are returned as HoughLines.
 */
public class Hough {
	/** angle steps over 180 degrees */
	private static final int THETA_STEPS = 180;
	/** half the size of the neighbourhood a peak must top, in angle steps and in r */
	private static final int PEAK_RADIUS = 4;

	private int m_iWidth, m_iHeight;
	/** half the diagonal of a square whose side is the larger dimension, as houghTransform has it */
	private int m_iDiagDist;
	/**
	 * Number of radius cells, 2D + 1, so that every offset from -D to D has an index.
	 */
	private int m_iRSteps;
	private int[][] m_iAccumulator;
	private double[] m_dSin, m_dCos;

	public void Initialize(int iWidth, int iHeight) {
		m_iWidth = iWidth;
		m_iHeight = iHeight;
		// The cast cuts the product before the integer halving: for 640 by 480, 905.09 becomes 905
		// and D is 452, giving 905 radius cells.
		m_iDiagDist = (int) (Math.sqrt(2) * Math.max(iWidth, iHeight)) / 2;
		m_iRSteps = 2 * m_iDiagDist + 1;
		m_iAccumulator = new int[THETA_STEPS][m_iRSteps];
		m_dSin = new double[THETA_STEPS];
		m_dCos = new double[THETA_STEPS];
		for (int t = 0; t < THETA_STEPS; t++) {
			double dTheta = t * Math.PI / THETA_STEPS;
			m_dSin[t] = Math.sin(dTheta);
			m_dCos[t] = Math.cos(dTheta);
		}
	}

	/**
	 * Adds a vote for every white pixel of the bitmap, which has the size given to Initialize.
	 */
	public void addPointsFromBitmap(Bitmap bmpEdges) {
		int[] iPixels = new int[m_iWidth * m_iHeight];
		bmpEdges.getPixels(iPixels, 0, m_iWidth, 0, 0, m_iWidth, m_iHeight);
		for (int y = 0; y < m_iHeight; y++) {
			for (int x = 0; x < m_iWidth; x++) {
				// Only an exact match with opaque white votes; any other colour, grey or partly
				// transparent, is skipped.
				if (iPixels[y * m_iWidth + x] == Color.WHITE) {
					addPoint(x, y);
				}
			}
		}
	}

	private void addPoint(int x, int y) {
		int iCentreX = m_iWidth / 2;
		int iCentreY = m_iHeight / 2;
		for (int t = 0; t < THETA_STEPS; t++) {
			// Coordinates are measured from the bitmap centre and D is added: for 640 by 480 the
			// pixel (420, 240) lands in cell 552 at step 0 and in cell 452 at step 90. Offsets
			// outside the cells are dropped.
			int r = (int) Math.round((x - iCentreX) * m_dCos[t] + (y - iCentreY) * m_dSin[t]) + m_iDiagDist;
			if (r >= 0 && r < m_iRSteps) {
				m_iAccumulator[t][r]++;
			}
		}
	}

	/**
	 * Returns the lines with more votes than iThreshold that no line near them, in angle and in r,
	 * tops. Angles wrap at 180 degrees, where r turns into 2D - r.
	 */
	public Vector<HoughLine> getLines(int iThreshold) {
		Vector<HoughLine> lines = new Vector<HoughLine>();
		for (int t = 0; t < THETA_STEPS; t++) {
			for (int r = 0; r < m_iRSteps; r++) {
				int iVotes = m_iAccumulator[t][r];
				if (iVotes > iThreshold && isPeak(t, r, iVotes)) {
					// r is stored as the accumulator index, still offset by D, and theta is the
					// angle step in radians.
					lines.add(new HoughLine(t * Math.PI / THETA_STEPS, r));
				}
			}
		}
		return lines;
	}

	/**
	 * A tie goes to the cell that comes first, so that a flat top gives one line.
	 */
	private boolean isPeak(int t, int r, int iVotes) {
		for (int dt = -PEAK_RADIUS; dt <= PEAK_RADIUS; dt++) {
			for (int dr = -PEAK_RADIUS; dr <= PEAK_RADIUS; dr++) {
				if (dt == 0 && dr == 0) continue;
				int tt = t + dt;
				int rr = r + dr;
				// Past either end of the angle range, the same line has the negated distance, so
				// index rr becomes 2D - rr: with D 452, t 2 and dt -4 look at step 178, and index
				// 460 becomes 444.
				if (tt < 0 || tt >= THETA_STEPS) {
					tt = (tt + THETA_STEPS) % THETA_STEPS;
					rr = 2 * m_iDiagDist - rr;
				}
				if (rr < 0 || rr >= m_iRSteps) continue;
				int iOther = m_iAccumulator[tt][rr];
				boolean bBefore = tt < t || (tt == t && rr < r);
				if (iOther > iVotes || (iOther == iVotes && bBefore)) {
					return false;
				}
			}
		}
		return true;
	}
}
