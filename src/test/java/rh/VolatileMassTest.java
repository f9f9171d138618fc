/*
 * Tests how the enemy's state reads a shot from the drop in energy between two scans, each built
 * by Fixture.scan from a fresh Self.
 */
package rh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

import robocode.ScannedRobotEvent;

class VolatileMassTest {

	private static ScannedRobotEvent scan(double energy, double distance) {
		return Fixture.scan(new Self(), 0, distance, 0, 0, energy);
	}

	@Test
	void energyDropOfABulletIsAShotFromThePreviousPosition() {
		VolatileMass enemy = new VolatileMass(new Self());
		enemy.update(0, scan(100, 300));
		Point2D before = new Point2D.Double(enemy.getX(), enemy.getY());
		enemy.update(0, scan(97.5, 320));

		assertTrue(enemy.shot());
		// 100 - 97.5 = 2.5, within the range of bullet powers, so it is taken as a shot of power
		// 2.5.
		assertEquals(2.5, enemy.bPower(), 1e-9);
		assertEquals(before, enemy.shotCenter());
		assertEquals(320, enemy.getY(), 1e-9);
		enemy.dump();
		assertFalse(enemy.shot());
	}

	@Test
	void announcedHitIsNoShotAndCountsOnce() {
		VolatileMass enemy = new VolatileMass(new Self());
		enemy.update(0, scan(100, 300));
		enemy.expectHealthDelta(-4);
		// The drop is 100 - 96 - 4 = 0, below the least bullet power.
		enemy.update(0, scan(96, 300));
		assertFalse(enemy.shot());

		// Our hit and its shot in the same tick: only the shot is left.
		enemy.expectHealthDelta(-4);
		// 96 - 91 - 4 = 1 is left beyond our announced damage, a shot of power 1.
		enemy.update(0, scan(91, 300));
		assertTrue(enemy.shot());
		assertEquals(1, enemy.bPower(), 1e-9);
		enemy.dump();

		// The announcement was used up, so a drop of 4 now is no bullet.
		enemy.update(0, scan(87, 300));
		assertFalse(enemy.shot());
	}
}
