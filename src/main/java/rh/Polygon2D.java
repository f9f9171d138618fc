package rh;

import java.awt.geom.Path2D;

/**
 * The closed polygon through the first n of the given points, usable wherever a Shape is.
 */
class Polygon2D extends Path2D.Double {

	Polygon2D(double[] xs, double[] ys, int n) {
		// Reads xs[0] and ys[0] even when n is 0, so both arrays must hold at least one point.
		moveTo(xs[0], ys[0]);
		for (int i = 1; i < n; i++)
			lineTo(xs[i], ys[i]);
		closePath();
	}
}
