package rh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TransducerTest {

	private Transducer gun;

	@BeforeEach
	void parts() {
		Fixture.field(800, 600);
		Self self = new Self();
		gun = new Transducer(self, new VolatileMass(self));
	}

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
