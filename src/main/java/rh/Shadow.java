/*
 * Polygon2D built from vertex arrays, tagged with a parent number and a mutable golden flag.
 */
package rh;

class Shadow extends Polygon2D {
	final int parent;
	boolean golden;

	Shadow(int p, double[] arrX, double[] arrY) {
		super(arrX, arrY, arrX.length);
		parent = p;
	}
}
