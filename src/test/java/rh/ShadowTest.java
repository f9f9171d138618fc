package rh;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class ShadowTest {

	@Test
	void shadowHoldsWhatLiesInsideItsQuad() {
		// A quad widening away from the wave's source, as Tracks builds one.
		Shadow s = new Shadow(7, new double[] { 100, 110, 220, 200 },
				new double[] { 100, 100, 300, 300 });

		assertTrue(s.contains(new Point2D.Double(185, 250)));
		// At y 110 the quad spans only about x 105 to 115.5.
		assertFalse(s.contains(new Point2D.Double(120, 110)));
		assertTrue(s.contains(new Rectangle2D.Double(200, 285, 8, 8)));
		// Partly out of the quad is not hidden by it.
		assertFalse(s.contains(new Rectangle2D.Double(180, 250, 20, 20)));
		// Wholly outside the quad.
		assertFalse(s.contains(new Rectangle2D.Double(0, 0, 36, 36)));
	}
}
