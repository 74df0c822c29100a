/*
 * Three-component double vector whose arithmetic methods each return a new Vector and leave their
 * operands unchanged; add, dotProduct and crossProduct are static.
 */
package com.lorlelin.boardtabla;

public class Vector {
	double x;
	double y;
	double z;

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static Vector add(Vector x, Vector y) {
		return new Vector(x.x + y.x, x.y + y.y, x.z + y.z);
	}

	public Vector scalarProduct(double d) {
		return new Vector(x * d, y * d, z * d);
	}

	public Vector minus(Vector m) {
		return new Vector(x - m.x, y - m.y, z - m.z);
	}

	public static double dotProduct(Vector x, Vector y) {
		return x.x * y.x + x.y * y.y + x.z * y.z;

	}

	public static Vector crossProduct(Vector x, Vector y) {
		// Right-handed order, e.g. (1,0,0) crossed with (0,1,0) gives (0,0,1).
		return new Vector(x.y * y.z - x.z * y.y, x.z * y.x - x.x * y.z, x.x * y.y - x.y * y.x);
	}
}
