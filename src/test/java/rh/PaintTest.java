/*
 * Checks that Intra.onPaint draws each of its layers. The static parts are built as run() builds
 * them and fed forty ticks of an enemy moving north at 6 per tick, 200 east of us; then onPaint
 * draws into an 800 by 600 image whose pixels are sampled.
 */
package rh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class PaintTest {

	/**
	 * True if any pixel in [x0, x1) by [y0, y1) has colour c, or, with c null, is not black; the
	 * mask drops the alpha byte that getRGB returns.
	 */
	private static boolean painted(BufferedImage img, int x0, int x1, int y0, int y1, Color c) {
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (c == null ? (img.getRGB(x, y) & 0xFFFFFF) != 0 : img.getRGB(x, y) == c.getRGB())
					return true;
		return false;
	}

	@Test
	void onPaintDrawsFieldGunMovementAndEnemy() throws Exception {
		// The parts as run() makes them, then a few ticks of an enemy passing us.
		Fixture.field(800, 600);
		Intra.enemy = new VolatileMass(Intra.self);
		Intra.weapon = new Transducer(Intra.self, Intra.enemy);
		Intra.movement = new Tracks(Intra.self, Intra.enemy);
		for (long t = 1; t <= 40; t++) {
			Intra.self.update(Fixture.status(400, 300, 0, 0, t));
			Intra.enemy.update(0, Fixture.scan(Intra.self, 600, 150 + 6 * t, 0, 6, 100));
			Intra.weapon.update(Intra.movement.isDodgeFree());
			Intra.movement.update(Intra._shaders, 0);
			Intra.enemy.dump();
		}

		BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		new Intra().onPaint(g);
		g.dispose();

		// At mid-height the play field's rounded rectangle is straight, so its outline runs
		// through x 30.
		assertEquals(Color.BLUE.darker().getRGB(), img.getRGB(30, 300), "play field");
		assertTrue(painted(img, 20, 250, 0, 80, null), "gun's frequency display");
		assertTrue(painted(img, 585, 800, 0, 80, Color.YELLOW), "movement's danger display");
		// After tick 40 the enemy stands at (600, 390), so its 36-wide box's left edge runs
		// through x 582.
		assertEquals(Color.RED.getRGB(), img.getRGB(582, 390), "enemy");
	}
}
