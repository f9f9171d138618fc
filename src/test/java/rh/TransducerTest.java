/*
 * Tests the gun on its own: the aim its frequency part reads back from stored waves, how spectrum
 * coefficients multiply, the bounding factors it starts with, and how the end of a round cuts its
 * memory. Each test gets a fresh field, enemy and gun.
 */
package rh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import robocode.Rules;

class TransducerTest {

	private final Self self = new Self();
	private VolatileMass enemy;
	private Transducer gun;

	@BeforeEach
	void parts() {
		Fixture.field(800, 600);
		enemy = new VolatileMass(self);
		gun = new Transducer(self, enemy);
	}

	/**
	 * A fresh gun's frequency offset, in escape angles, after virtual waves found the enemy at these
	 * offsets in turn, till they fill its window and end on the last.
	 */
	private double freqOffsetAfter(double... offsets) throws Exception {
		Fixture.field(800, 600);
		gun = new Transducer(self, enemy);
		self.update(Fixture.status(400, 300, 0, 0, 1));
		enemy.update(0, Fixture.scan(self, 400, 500, Math.PI / 2, 8, 100));
		// The enemy moves at 8 across our line of sight, so this escape angle at the gun's bullet
		// power turns offsets into radians and back.
		double escape = Math.asin(8 / Rules.getBulletSpeed(gun.bPower));
		// Goes on until the memory is full and a whole cycle of the offsets is stored, so the last
		// one stored is always the last given.
		for (int i = 0; gun.samplesTaken < Transducer.FREQ_MEM || i % offsets.length > 0; i++)
			gun.storeEvent(new Seismic(self.exposePos(), -offsets[i % offsets.length] * escape, 1, gun.bPower, 0,
					new float[18], false, 0, 0, 0, 0, 0, 0));
		gun.minOffset = -1;
		gun.maxOffset = 1;
		return (gun.determineFreqAngle() - enemy.absBearingTo()) / escape;
	}

	@Test
	void frequencyGunReadsTheOffsetsBackFromTheirSpectrum() throws Exception {
		assertEquals(0.5, freqOffsetAfter(0.5), 1e-9);
		// Swinging between 0 and 0.8, last at 0.8: the gun carries that last swing, damped by 1.17.
		assertEquals(0.8 / 1.17, freqOffsetAfter(0, 0.8), 1e-9);
	}

	@Test
	void spectrumCoefficientsMultiplyAsComplexNumbers() {
		// (1 + 2i)(3 + 4i) = 3 + 4i + 6i + 8i² = -5 + 10i.
		CNum product = new CNum(1, 2).mulCopy(new CNum(3, 4));
		assertEquals(-5, product.real(), 1e-12);
		assertEquals(10, product.imag(), 1e-12);
	}

	/**
	 * Recurses through nested arrays of any depth down to their double[] leaves.
	 */
	private static void allOnes(Object cells) {
		if (cells instanceof double[])
			for (double d : (double[]) cells)
				assertEquals(1d, d);
		else
			for (Object c : (Object[]) cells)
				allOnes(c);
	}

	@Test
	void everyBoundingFactorOfBothGunsStartsAtOne() {
		allOnes(gun.boundingFactors);
	}

	@Test
	void roundEndCutsTheGunsMemoryToItsTargetOldestFirst() {
		// Each key's only feature is its index and they are offered in order, so keys[0] is the
		// oldest; the asserts below hold only if the cut drops exactly the 200 oldest.
		float[][] keys = new float[9600][];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = new float[] { i };
			gun.offsetMap.put(keys[i], 0d);
			gun._memories.offer(keys[i]);
		}
		gun.clear();
		assertEquals(Intra.MAP_SHRINK_TARGET, gun.offsetMap.size());
		assertFalse(gun.offsetMap.containsKey(keys[199]));
		assertTrue(gun.offsetMap.containsKey(keys[200]));
	}
}
