/*
 * Holds one line as the normal angle and offset radius that Hough read from its accumulator; the
 * constructor sets both, and getTheta reads the angle.
 */
package com.lorlelin.boardtabla;

/**
 * A line found by Hough: (x - w/2)·cos(theta) + (y - h/2)·sin(theta) = r - D, where D is half
 * the diagonal that Hough and ImageProcessor.houghTransform both use.
 */
public class HoughLine {
	/** angle of the line's normal in radians, 0 to π */
	protected double theta;
	/** distance of the line from the centre, offset by D so that it is never negative */
	protected double r;

	public HoughLine(double theta, double r) {
		this.theta = theta;
		this.r = r;
	}

	public double getTheta() {
		return theta;
	}
}
