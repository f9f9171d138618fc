package rh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The movement as the robot runs it: each tick our status, the enemy's scan, then Tracks.update.
 */
class TracksTest {

	private final Self self = new Self();
	private VolatileMass enemy;
	private Tracks tracks;
	private long time;
	private int latDir = 1;

	@BeforeEach
	void parts() {
		Fixture.field(800, 600);
		// Statics shared by all tests, cleared so none carries over.
		Tracks._plights.clear();
		Tracks._shadows.clear();
		Tracks.datMap.clear();
		// One stored hit, from a situation far from any here, so its kernel adds next to nothing.
		float[] far = new float[18];
		// Every feature 10, far from any key built here.
		Arrays.fill(far, 10);
		Tracks.datMap.put(far, 0d);
		enemy = new VolatileMass(self);
		tracks = new Tracks(self, enemy);
	}

	private void tick(double x, double y, double ex, double ey, double energy) throws Exception {
		self.update(Fixture.status(x, y, 0, 0, ++time));
		enemy.update(0, Fixture.scan(self, ex, ey, 0, 0, energy));
		// Set after the status update so this test's lateral direction is the one Tracks reads.
		self.setLatDir(latDir);
		tracks.update(new ArrayList<>(), 0);
		enemy.dump();
	}

	/** We stand at (400, 300); the enemy, 200 north, fires a bullet of power 3 at us. */
	private IncomingProblem enemyFires() throws Exception {
		tick(400, 300, 400, 500, 100);
		// Energy 100 to 97 on the second tick is a power-3 shot.
		tick(400, 300, 400, 500, 97);
		return Tracks._plights.get(0);
	}

	private static Shadow boxAround(IncomingProblem w, double x, double y) {
		return new Shadow(w.hashCode(), new double[] { x - 30, x + 30, x + 30, x - 30 },
				new double[] { y - 30, y - 30, y + 30, y + 30 });
	}

	@Test
	void waveFromFarOnALargeFieldIsRatedAndStored() throws Exception {
		Fixture.field(1200, 1200);
		// Corners about 1414 apart put the wave in the last distance segment.
		tick(100, 100, 1100, 1100, 100);
		tick(100, 100, 1100, 1100, 97);
		IncomingProblem w = Tracks._plights.get(0);
		assertEquals(Tracks.DIST_SEGS - 1, w.distSeg());
		tracks.storeWave(w);
		// We never moved, so the hit lands in the middle bin.
		assertTrue(Tracks.vcs[w.accelSeg()][w.velSeg()][w.distSeg()][Tracks.BINS / 2] > 1);
	}

	@Test
	void pointInsideTheSurfedWavesShadowIsSafe() throws Exception {
		IncomingProblem w = enemyFires();
		// Hit where we stand: its bins peak here, but a bullet shadow covers us.
		tracks.storeWave(w);
		Tracks._shadows.add(boxAround(w, 400, 300));
		tick(400, 300, 400, 500, 97);
		assertEquals(new Point2D.Double(400, 300), Tracks.safest);
	}

	@Test
	void binsAreReadOnTheSideTheyWereStored() throws Exception {
		latDir = -1;
		IncomingProblem w = enemyFires();
		// Hit all along the east side of where we stand.
		for (int dx = 0; dx <= 200; dx += 5) {
			// Each hit is built at our current spot and stored from 400 + dx, then our status is
			// put back at the same time.
			IncomingProblem hit = new IncomingProblem(w.exposeSource(), self, 3, time, w.key(), true, self.exposePos());
			self.update(Fixture.status(400 + dx, 300, 0, 0, time));
			tracks.storeWave(hit);
			self.update(Fixture.status(400, 300, 0, 0, time));
		}
		tick(400, 300, 400, 500, 97);
		assertTrue(Tracks.safest.getX() < 400, "safest " + Tracks.safest);
	}

	@Test
	void hidingInAGoldenShadowChangesColours() throws Exception {
		IncomingProblem w = enemyFires();
		Shadow s = boxAround(w, 400, 300);
		s.golden = true;
		Tracks._shadows.add(s);
		tick(400, 300, 400, 500, 97);
		assertTrue(tracks.updateColors());
		// 100 west lies outside the 60-wide box.
		tick(300, 300, 400, 500, 97);
		assertFalse(tracks.updateColors());
	}
}
