/*
 * Aims a Robocode gun with two predictors and picks between them on every tick. One predictor
 * looks up stored situation keys by nearest neighbour, and the other extrapolates a discrete
 * Fourier spectrum of recent offsets. update fires or records waves, stores the offset of any wave
 * that has reached the enemy, picks bullet power, builds the new key, computes both angles and
 * returns the one whose rolling accuracy, scaled against its per-segment error factor, is higher.
 * storeEvent is the only writer of offsetMap, offsetHistory, the spectrum and the accuracy
 * figures, and clear must run between rounds so that knownKey is null again and the map can be
 * pruned. The last element of each key marks a real shot with 1 and a virtual wave with
 * UNREAL_FACTOR, and the neighbour weighting uses that mark.
 */
package rh;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

class Transducer 
{
	/**
	 * Starting bullet power on each tick, before update lowers it for low energy and raises it at
	 * close range.
	 */
	final static double BP_BASE = 1.7d;
	final static float UNREAL_FACTOR = 0.91618f;// A symbol impossible to obtain, save for unreal datums
	/**
	 * getBin maps a factor in [-1, 1] onto bins 0..126, with bin 63 standing for offset zero.
	 */
	final static int BINS = 127;
	final static int DISP_WIDTH = 250;
	final static int DISP_HEIGHT = 80;
	/**
	 * Not final: storeEvent resets it to the bullet flight time in ticks, clamped to 3..249. The
	 * arrays stay at their first length, and only the slots FREQ_MEM-samplesTaken .. FREQ_MEM-1
	 * are read.
	 */
	static int FREQ_MEM = 250;
	/**
	 * Indexes the first dimension of boundingFactors, the neighbour gun at 0 and the frequency gun
	 * at 1.
	 */
	final static int KNN_DEX = 0;
	final static int FREQ_DEX = 1;
	/**
	 * Waves in flight, real and virtual. storeEvent reads them as they reach the enemy, and
	 * getCause matches them against our bullets.
	 */
	final List<Seismic> _monitors;
	final List<Future> _futures;
	/**
	 * Keys in the order they were stored, so removeOldestEntries can drop the oldest first.
	 */
	final Queue<float[]> _memories;
	/**
	 * Keyed by float[], which hashes by identity, so each wave's key is its own entry even when
	 * two keys hold equal values.
	 */
	final HashMap<float[], Double> offsetMap;
	final Self self;
	final VolatileMass enemy;
	/**
	 * Twiddle tables: ek holds e^(-2πikj/N) for the forward transform and ekInv holds e^(+2πikj/N)
	 * for the inverse, with N = FREQ_MEM.
	 */
	final CNum[][] ekInv, ek;
	final CNum[] frequencies;
	/**
	 * Gun index, then six binary key segments. Each cell holds a rolling average of that gun's
	 * aiming error in that segment.
	 */
	final double[][][][][][][] boundingFactors;
	final double[] freqAmplitudes, freqPhaseAngles, aimAngles;
	
	final double 
	GUN_COOLING_RATE = 0.1d, 
	SAMPLING_TIME_DELTA = 1d; 
	
	final static int 
	BOUNDING_SEGMENTS = 6, 
	SEGMENT_DEPTH = 2, 
	ROLLING_AVG = 15;
	/**
	 * Observed offsets, shifted left on each store so the newest sits at FREQ_MEM-1.
	 */
	final double[] offsetHistory;
	
	/**
	 * Key for the current tick. It is null before the first update and after clear, and that
	 * blocks firing and wave creation.
	 */
	float[] knownKey;
	double 
	bPower = BP_BASE,
	lastHitOffset,
	passingOffset,
	knnAngle,
	freqAngle,
	maxOffset, 
	minOffset,
	maxCrimp, 
	minCrimp,
	samplingFreq,
	knnAcc,
	freqAcc, 
	runningFreqOffset;
	long 
	fireTime,
	timeTillNextShot, 
	timeBetweenShots, 
	timeOfShot, 
	timeSinceShot, 
	freqUses, kNNUses;
	int 
	samplesTaken, 
	shots,
	knnHits,
	freqHits,
	freqMeasurements;
	boolean
	hasFired, usedKNN;
	
	Transducer(final Self s, final VolatileMass e)
	{
		self = s;
		enemy = e;
		_monitors = new ArrayList<Seismic>();
		offsetMap = new HashMap<float[], Double>();
		_futures = new ArrayList<Future>();
		_memories = new ArrayDeque<float[]>();
		frequencies = new CNum[FREQ_MEM];
		Arrays.fill(frequencies, new CNum(0d, 0d));
		freqAmplitudes = new double[FREQ_MEM];
		freqPhaseAngles = new double[FREQ_MEM];
		offsetHistory = new double[FREQ_MEM];
		ekInv = new CNum[FREQ_MEM][FREQ_MEM];
		ek = new CNum[FREQ_MEM][FREQ_MEM];
		for(int k=0; k<FREQ_MEM; k++)
		{
			for(int j=0; j<FREQ_MEM; j++)
			{
				ekInv[k][j] = new CNum(Math.cos(2*Math.PI*k*j/FREQ_MEM), Math.sin(2*Math.PI*k*j/FREQ_MEM));
				ek[k][j] = new CNum(Math.cos(-2*Math.PI*k*j/FREQ_MEM), Math.sin(-2*Math.PI*k*j/FREQ_MEM));
			}
		}
		aimAngles = new double[2];
		boundingFactors = new double[2][2][2][2][2][2][2];
		// The six binary digits of k name every cell: this seeds every bounding factor of both
		// guns with 1, so the first ratio in update never divides by zero.
		for(int t=0; t<2; t++)
			for(int k=0; k<1<<BOUNDING_SEGMENTS; k++)
				boundingFactors[t][k&1][k>>1&1][k>>2&1][k>>3&1][k>>4&1][k>>5&1] = 1d;
	}
	
	PlanOfAttack update(final boolean isShortAvail)
	{
		timeSinceShot++;
		timeTillNextShot = (long)Math.ceil(self.getGunHeat()/GUN_COOLING_RATE);
		final Point2D fire;

		//Check if waves should be added
		if(fireTime == self.getTime() && self.getGunTurnRemaining() == 0d && timeTillNextShot == 0 && bPower < self.getEnergy() && knownKey != null)
		{
			fire = self.bulletVelocity(bPower);
			hasFired = true;
			timeSinceShot = 0l;
			// With power 1.7 the gun heat is 1 + 1.7/5 = 1.34, and at 0.1 per tick that gives
			// ceil(13.4) = 14 ticks.
			timeTillNextShot = (long)Math.ceil(Rules.getGunHeat(bPower)/GUN_COOLING_RATE);
			timeBetweenShots = timeTillNextShot;
			timeOfShot = self.getTime();
			knownKey[knownKey.length-1] = 1f;
			_monitors.add(new Seismic(
					self.exposePos(), 
					enemy.absBearingTo(), 
					enemy.latDir(), 
					bPower, 
					self.getTime(), 
					knownKey, 
					true, 
					maxCrimp, 
					minCrimp, 
					maxOffset, 
					minOffset, 
					knnAngle, 
					freqAngle));
			// usedKNN still holds the choice made on the previous tick, which set the angle this
			// shot uses.
			if(usedKNN)
				kNNUses++;
			else
				freqUses++;
			freqMeasurements = 0;
		}
		else
		{
			fire = null;
			// SAMPLING_TIME_DELTA is 1, so the modulo test always passes and a virtual wave is
			// added on each tick once a real shot has gone out this round.
			if(self.getTime()%SAMPLING_TIME_DELTA == 0 && hasFired && bPower < self.getEnergy() && knownKey != null)
			{
				knownKey[knownKey.length-1] = UNREAL_FACTOR;
				_monitors.add(new Seismic(
						self.exposePos(), 
						enemy.absBearingTo(), 
						enemy.latDir(), 
						bPower, 
						self.getTime(), 
						knownKey, 
						false, 
						maxCrimp, 
						minCrimp, 
						maxOffset, 
						minOffset, 
						knnAngle, 
						freqAngle));
			}
		}
		
		// An active wave that reaches the enemy is stored once and then marked inactive. It stays
		// in the list for getCause until it breaks at the enemy's distance plus 18.
		for(final Iterator<Seismic> it = _monitors.iterator(); it.hasNext();)
		{
			final Seismic w = it.next();
			if(w.isActive() && w.breaks(enemy.exposePos(), self.getTime()))
			{
				w.setInactive();
				storeEvent(w);
			}
			else if(w.breaks(w.distance(enemy.exposePos()) + 18d, self.getTime()))
				it.remove();
		}
		// Check for max excursions and crimps
		setMaxPosAndCrimps();
		// Sets the tick the firing test in the next update expects.
		fireTime = self.getTime() + 1;

		//Determine amount of firepower
		bPower = BP_BASE;
		// Energy below 16 gives 0.9, below 12 gives 0.5, below 7 gives 0.3 and below 3 gives 0.1.
		if(self.getEnergy() < 16)
		{
			bPower -= 0.8d;
			if(self.getEnergy() < 12)
			{
				bPower -= 0.4d;
				if(self.getEnergy() < 7)
				{
					bPower -= 0.2d;
					if(self.getEnergy() < 3)
						bPower = 0.1d;
				}
			}
		}
		final double distance;
		if((distance = enemy.distance(self.exposePos())) < 368d)
			bPower += (3d-bPower)*(1 - (distance - 36d)/450d);//Gradually adds in power as the enemy moves closer
		if(enemy.energy() <= 1.2d*Rules.getBulletDamage(bPower) && enemy.energy() < 16)
		{
			// Enemy at 10 energy: (10+2)/6 + 0.1 = 2.1. At 4 energy: max(0.1, 1) + 0.1 = 1.1.
			bPower = (enemy.energy() + 2d)/6d + 0.1d;
			if(enemy.energy() <= 4d)
				bPower = Math.max(0.1d, enemy.energy()/4d) + 0.1d;//Avoids killing, lethal bullets
		}
		// Keeps the power between 0.11 and our energy minus 0.1.
		bPower = Math.max(0.11d, Math.min(self.getEnergy() - 0.1f, bPower));

		// Create Key, find neighbors and see if they are known
		knownKey = enemy.genKey(self.getRoundNum(), self.getTime(), false, timeSinceShot, bPower, lastHitOffset, passingOffset);
		knnAngle = enemy.absBearingTo();
		if(knownKey != null)
			knnAngle = determineKNNAngle();
		freqAngle = determineFreqAngle();
		
		// Both aim angles are turned into points 1.099 times the enemy distance away and measured
		// again from our next position, which allows for our own move before the bullet leaves.
		final double[] knnPoint = MyUtil.project(self.getX(), self.getY(), enemy.distance(self.exposePos())*1.099d, knnAngle);
		final double[] freqPoint = MyUtil.project(self.getX(), self.getY(), enemy.distance(self.exposePos())*1.099d, freqAngle);
		final double[] nextPos = MyUtil.project(self.getX(), self.getY(), self.getVelocity(), self.getHeading());
		knnAngle = Math.atan2( (knnPoint[0] - nextPos[0]), (knnPoint[1] - nextPos[1]));
		freqAngle = Math.atan2( (freqPoint[0] - nextPos[0]), (freqPoint[1] - nextPos[1]));
		freqMeasurements++;
		// The first six key bins pick the boundingFactors cell, and each must be 0 or 1.
		final int[] keyBins = MyUtil.keyAsInt(knownKey);
		double finalAngle = this.freqAngle;
		// Determine the best course
		final double knnBound = boundingFactors[KNN_DEX][keyBins[0]][keyBins[1]][keyBins[2]][keyBins[3]][keyBins[4]][keyBins[5]];
		final double freqBound = boundingFactors[FREQ_DEX][keyBins[0]][keyBins[1]][keyBins[2]][keyBins[3]][keyBins[4]][keyBins[5]];
		usedKNN = false;
		
		// The neighbour accuracy gets a 6.618 weight, and a tie goes to it. Example: knnAcc 0.1
		// with bound 1 gives 0.662, against freqAcc 0.2 with bound 0.5 giving 0.4, so the
		// neighbour angle wins. At the start both sides are 0, so the neighbour gun is chosen.
		if(knnAcc*6.618d/knnBound >= freqAcc/freqBound)
		{
			finalAngle = knnAngle;
			usedKNN = true;
		}
		return new PlanOfAttack(fire, finalAngle);
	}
	
	/**
	 * Runs the same firing and wave logic without the fireTime check, placing the wave at our
	 * projected next position. Returns the bullet velocity vector, or null when no shot is taken.
	 */
	Point2D checkShot()
	{
		final Point2D myPos = MyUtil.project(self.exposePos(), self.getVelocity(), self.getHeading());
		final Point2D fire;
		
		if(self.getGunTurnRemaining() == 0d && timeTillNextShot == 0 && bPower < self.getEnergy() && knownKey != null)
		{
			fire = self.bulletVelocity(bPower);
			hasFired = true;
			timeSinceShot = 0l;
			timeTillNextShot = (long)Math.ceil(Rules.getGunHeat(bPower)/GUN_COOLING_RATE);
			timeBetweenShots = timeTillNextShot;
			timeOfShot = self.getTime();
			knownKey[knownKey.length-1] = 1f;
			_monitors.add(new Seismic(
					myPos, 
					Math.atan2(enemy.getX() - myPos.getX(), enemy.getY() - myPos.getY()), 
					enemy.latDir(), 
					bPower, 
					self.getTime(), 
					knownKey, 
					true, 
					maxCrimp, 
					minCrimp, 
					maxOffset, 
					minOffset, 
					knnAngle, 
					freqAngle));
			if(usedKNN)
				kNNUses++;
			else
				freqUses++;
			freqMeasurements = 0;
		}
		else
		{
			fire = null;
			if(self.getTime()%SAMPLING_TIME_DELTA == 0 && hasFired && bPower < self.getEnergy() && knownKey != null)
			{
				knownKey[knownKey.length-1] = UNREAL_FACTOR;
				_monitors.add(new Seismic(
						myPos, 
						Math.atan2(enemy.getX() - myPos.getX(), enemy.getY() - myPos.getY()), 
						enemy.latDir(), 
						bPower, 
						self.getTime(), 
						knownKey, 
						false, 
						maxCrimp, 
						minCrimp, 
						maxOffset, 
						minOffset, 
						knnAngle, 
						freqAngle));
			}
		}
		return fire;
	}
	
	/**
	 * Offsets of the four points from MyUtil.getMaxPosAndCrimps, on the -1..1 escape scale. Points
	 * 0 and 1 bound the excursion and points 2 and 3 bound the crimps.
	 */
	void setMaxPosAndCrimps()
	{
		final Point2D[] maxPosAndCrimps = MyUtil.getMaxPosAndCrimps(self, enemy, bPower, _futures);
		final double offset0 = calcOffset(maxPosAndCrimps[0], enemy.absBearingTo());
		final double offset1 = calcOffset(maxPosAndCrimps[1], enemy.absBearingTo());
		final double offset2 = calcOffset(maxPosAndCrimps[2], enemy.absBearingTo());
		final double offset3 = calcOffset(maxPosAndCrimps[3], enemy.absBearingTo());
		maxOffset = Math.max(offset0, offset1);
		minOffset = Math.min(offset0, offset1);
		maxCrimp = Math.max(offset2, offset3);
		minCrimp = Math.min(offset2, offset3);
	}
	
	/**
	 * Ten rounds of fixed-point iteration: each flight time moves the aim along the enemy's
	 * heading at its speed, clamped to the arena, and the next flight time is measured to that
	 * point.
	 */
	double aimLinearAngle()
	{
		Point2D aim = new Point2D.Double(0d, 0d);
		aim.setLocation(enemy.exposePos());
		for(int k=0; k<10; k++)
		{
			double
			dist = self.distance(aim),
			time = dist / Rules.getBulletSpeed(bPower);
			aim = MyUtil.limitToArena(MyUtil.project(enemy.exposePos(), time * enemy.velocity(), enemy.heading()));
		}
		return Math.atan2(aim.getX() - self.getX(), aim.getY() - self.getY());
	}
	
	/**
	 * Power 1.7 gives a bullet speed of 14.9 and an escape angle of asin(8/14.9) ≈ 0.567 rad, so a
	 * point 0.28 rad ahead in the direction of latDir maps to about 0.5.
	 */
	double calcOffset(final Point2D pos, final double bearing)// where the point was in the ultimate seismic arc
	{
		final double unitEscapeAngle = Math.asin(Rules.MAX_VELOCITY/Rules.getBulletSpeed(bPower));
		return MyUtil.limit(-1d, Utils.normalRelativeAngle(Math.atan2(pos.getX() - self.getX(), pos.getY() - self.getY()) - bearing)/unitEscapeAngle*enemy.latDir(), 1d);
	}

	/**
	 * Factor 0.5 gives round(31.5) = 32, plus 63, which is 95. Factors of -1 and 1 give 0 and 126.
	 */
	int getBin(final double factor)// Translates a given factor to a unique bin in the range 0-126 
	{
		return (int)MyUtil.limit(0d, Math.round(factor*(BINS-1)/2) + (BINS-1)/2L, BINS-1);
	}
	
	/**
	 * Bin 95 gives 32/63 ≈ 0.508, not exactly 0.5, because of the rounding in getBin.
	 */
	double calcBinOffset(final int bin)// Literally, reverses the calculation of getBin...
	{
		return (bin-(BINS-1)/2)/(double)((BINS-1)/2);
	}
	
	/**
	 * Picks the neighbour offset lying in the densest cluster of neighbour offsets and returns it
	 * as an absolute bearing. When densities tie, the first one found is kept.
	 */
	double determineKNNAngle()
	{
		if(offsetMap.isEmpty()) return enemy.absBearingTo();
		// Considers at most WEAPON_NEIGHBORS nearest neighbours, fewer while the map is small.
		final float[][] optimalChoices = MyUtil.findKNN(false, Math.min(offsetMap.size(), Intra.WEAPON_NEIGHBORS), knownKey, offsetMap.keySet().toArray(new float[0][]));
		double 
		best = 0d, 
		unitAngle = Math.asin(Rules.MAX_VELOCITY/Rules.getBulletSpeed(bPower))*enemy.latDir(), 
		botWidth = 2*Math.atan(18/enemy.distance(self.exposePos())),
		bestWeight = Double.NEGATIVE_INFINITY;
		for(final float[] choice : optimalChoices)
		{
			double weight = 0d;
			final double ownOffsetAngle = offsetMap.get(choice)*unitAngle;
			for(final float[] candidate : optimalChoices)
			{
				final double diff = Utils.normalRelativeAngle(ownOffsetAngle - offsetMap.get(candidate)*unitAngle)/botWidth;
				// Kernel density over neighbour offsets, scaled by the angular width of an 18-unit
				// half-robot, weighted by real/virtual marker and by inverse key distance.
				weight += Math.exp(-0.5d*diff*diff)*candidate[candidate.length-1]/MyUtil.distBetweenKeys(candidate, knownKey);
			}
			if(weight > bestWeight)
			{
				bestWeight = weight;
				best = Utils.normalRelativeAngle(ownOffsetAngle + enemy.absBearingTo());
			}
		}
		return best;
	}
	double determineFreqAngle()
	{
		double offset = 0d;
		// With fewer than three samples the offset stays 0, so the gun aims straight at the
		// enemy's current bearing.
		if(samplesTaken >= 3)// no point taking the long way if you aren't saving processing
		{
			double
			sum = 0d, 
			mean;
			for(int i=1; i<=samplesTaken; i++)
				sum += frequencies[FREQ_MEM-i].real();
			mean = sum/samplesTaken;
			// The mean of the stored spectrum's real parts is passed to MyUtil.mute before the
			// inverse transform.
			MyUtil.mute(frequencies, mean);
			final double[] amps = new double[samplesTaken];
			// Inverse DFT over the last samplesTaken spectrum slots, rebuilding a time series in
			// amps with its entries in reverse slot order.
			for(int i=FREQ_MEM-1; i>=FREQ_MEM-samplesTaken; i--)
			{
				sum = 0d;
				for(int j=FREQ_MEM-1; j>=FREQ_MEM-samplesTaken; j--)
					sum += frequencies[j].mulCopy(ekInv[FREQ_MEM-1-j][FREQ_MEM-1-i]).real();
				amps[FREQ_MEM-1-i] = sum/samplesTaken;
			}
			offset = amps[amps.length-1];
			// Steps from the last rebuilt value back through each successive difference divided by
			// 1.17, clamping to [minOffset, maxOffset] at every step.
			for(int i=1; i<amps.length; i++)
				offset = MyUtil.limit(minOffset, offset - (amps[i]-amps[i-1])/1.17d, maxOffset);
		}
		// Scales the factor, clamped to [-1, 1], by the escape angle and by the enemy's lateral
		// direction around the current bearing.
		return MyUtil.limit(-1d, offset, 1d)*Math.asin(Rules.MAX_VELOCITY/Rules.getBulletSpeed(bPower))*enemy.latDir() + enemy.absBearingTo();
	}
	
	void storeEvent(final Seismic w)
	{
		// The enemy's angle in the wave relative to its base bearing, divided by the wave's escape
		// angle and signed by its lateral direction.
		final double offset = Utils.normalRelativeAngle(w.getAngleTo(enemy.exposePos()) - w.baseBearing())/w.mEA()*w.latDir();
		if(w.isReal())
		{
			shots++;
			final int[] keyBins = MyUtil.keyAsInt(w.key());
			final double freqBound = boundingFactors[FREQ_DEX][keyBins[0]][keyBins[1]][keyBins[2]][keyBins[3]][keyBins[4]][keyBins[5]];
			// The error term exp(|offset - prediction|) - 1 is 0 for an exact prediction and about
			// 1.72 at a full-width miss. Once shots reaches 15 the old value keeps a weight of
			// 15/16.
			boundingFactors[FREQ_DEX][keyBins[0]][keyBins[1]][keyBins[2]][keyBins[3]][keyBins[4]][keyBins[5]] = (freqBound*Math.min(shots, ROLLING_AVG) + (Math.exp(Math.abs(offset - w.freqFactor()))-1))/Math.min(shots+1, ROLLING_AVG+1);//Rolling average
			final double knnBound = boundingFactors[KNN_DEX][keyBins[0]][keyBins[1]][keyBins[2]][keyBins[3]][keyBins[4]][keyBins[5]];
			boundingFactors[KNN_DEX][keyBins[0]][keyBins[1]][keyBins[2]][keyBins[3]][keyBins[4]][keyBins[5]] = (knnBound*Math.min(shots, ROLLING_AVG) + (Math.exp(Math.abs(offset - w.kNNFactor()))-1))/Math.min(shots+1, ROLLING_AVG+1);
			final int[] hits = w.hits(enemy.exposePos());
			knnHits += hits[0];
			knnAcc = (knnAcc*Math.min(shots, ROLLING_AVG) + hits[0]*1d)/Math.min(shots+1, ROLLING_AVG+1);
			freqHits += hits[1];
			freqAcc = (freqAcc*Math.min(shots, ROLLING_AVG) + hits[1]*1d)/Math.min(shots+1, ROLLING_AVG+1);
			passingOffset = offset;
		}
		//Aging memories
		final int prevFreqMem = FREQ_MEM;
		// Distance 400 at bullet speed 14.9 gives ceil(26.8) = 27 ticks.
		final int freqMem = Math.min(249, (int)Math.max(3d, Math.ceil(enemy.distance(self.exposePos())/Rules.getBulletSpeed(bPower))));
		if(freqMem != FREQ_MEM)
		{
			FREQ_MEM = freqMem;
			samplesTaken++;// forces it to recalculate everything, with one from the newest datum...
			samplesTaken = Math.min(samplesTaken, FREQ_MEM);
			recalcConstants();
			// Moves the newest samplesTaken offsets from the old tail to the new one, copying from
			// a snapshot so the ranges can overlap.
			System.arraycopy(Arrays.copyOf(offsetHistory, offsetHistory.length), Math.max(0, prevFreqMem-samplesTaken), offsetHistory, Math.max(0, freqMem-samplesTaken), samplesTaken);
		}
		else
		{
			samplesTaken++;
			samplesTaken = Math.min(samplesTaken, FREQ_MEM);
		}
		
		for(int i=0; i<Math.min(FREQ_MEM-1, offsetHistory.length-1); i++)
			offsetHistory[i] = offsetHistory[i+1];
		offsetHistory[FREQ_MEM-1] = offset;
		
		//Frequency Data storing
		CNum sum;
		// Forward DFT of the last samplesTaken offsets, costing O(n²) per stored wave, with
		// magnitude and phase kept for paint.
		for(int i=FREQ_MEM-1; i>=FREQ_MEM-samplesTaken; i--)
		{
			sum = new CNum(0d, 0d);
			for(int j=FREQ_MEM-1; j>=FREQ_MEM-samplesTaken; j--)
				sum.add(ek[FREQ_MEM-1-i][FREQ_MEM-1-j].scaleCopy(offsetHistory[j]));
	
			frequencies[i] = sum;
			freqAmplitudes[i] = sum.magnitude();
			freqPhaseAngles[i] = sum.theta();
		}
		offsetMap.put(w.key(), offset);
		_memories.offer(w.key());
	}
	
	/**
	 * Stores the factor of our hitting bullet's heading within its wave as lastHitOffset, which
	 * goes into later keys.
	 */
	void chalkOneUp(final Bullet b)
	{
		final Seismic cause = getCause(b);
		if(cause != null)
			lastHitOffset = cause.getFactor(b.getHeadingRadians());
		else
			System.out.println("We hit who? what?");
	}
	
	/**
	 * Returns the first wave in list order that matches the bullet at the current tick.
	 */
	Seismic getCause(final Bullet b)
	{
		for(final Seismic w : _monitors)
			if(w.matches(b, self.getTime()))
				return w;
		return null;
	}
	
	/**
	 * Runs between rounds: it drops every wave, and clearing knownKey and hasFired stops firing
	 * until update builds a new key.
	 */
	void clear()
	{
		_monitors.clear();
		// Pruning happens only between rounds, and only once the map exceeds MAX_WEAPON_MAP_SIZE entries.
		if(offsetMap.size() > Intra.MAX_WEAPON_MAP_SIZE)
			removeOldestEntries();
		knownKey = null;
		hasFired = false;
		System.out.println("Frequency Gun Scoreish: "+freqAcc);
		System.out.println("KNN Gun Scoreish      : "+knnAcc);
		System.out.println("Freq Uses : "+freqUses);
		System.out.println("KNN Uses  : "+kNNUses);
	}
	
	/**
	 * Evicts size minus MAP_SHRINK_TARGET keys, taken oldest first from _memories.
	 */
	void removeOldestEntries()
	{
		System.out.println("Removing : " + (offsetMap.size() - Intra.MAP_SHRINK_TARGET) + " gun datumses");
		for(int k=0, n=offsetMap.size() - Intra.MAP_SHRINK_TARGET; k<n; k++)
			offsetMap.remove(_memories.poll());
	}
	
	double bPower()
	{
		return bPower;
	}
	
	double mapSize()
	{
		return offsetMap.size();
	}
	
	/**
	 * Draws each real wave's neighbour, frequency and own-position paths as one-tick segments,
	 * each future as a 4-pixel circle, and the spectrum as bars with heights scaled to the largest
	 * amplitude.
	 */
	void paint(final Graphics2D g)
	{
		for(final Seismic w : _monitors)
		{
			if(w.isReal())
			{
				g.setColor(Color.RED.brighter());
				final Point2D 
				knnNow = w.projectKNN(self.getTime()), 
				knnPrev = w.projectKNN(self.getTime()-1), 
				freqNow = w.projectFreq(self.getTime()), 
				freqPrev = w.projectFreq(self.getTime()-1),
				nowPos = w.project(self.getTime()), 
				nextPos = w.project(self.getTime()+1);
				g.draw(new Line2D.Double(knnNow.getX(), knnNow.getY(), knnPrev.getX(), knnPrev.getY()));
				g.setColor(Color.GREEN.brighter().brighter());
				g.draw(new Line2D.Double(freqNow.getX(), freqNow.getY(), freqPrev.getX(), freqPrev.getY()));
				g.setColor(Color.BLUE.brighter());
				g.draw(new Line2D.Double(nowPos.getX(), nowPos.getY(), nextPos.getX(), nextPos.getY()));
			}
		}
		g.setColor(Color.GRAY);
		for(final Future f : _futures)
			g.draw(new Ellipse2D.Double(f.getX()-2, f.getY()-2, 4d, 4d));
		if(samplesTaken > 0)
		{
			double
			spanR, maxAmp=0;
			for(int k=FREQ_MEM-1; k>=FREQ_MEM-samplesTaken; k--)
				maxAmp = Math.max(maxAmp, freqAmplitudes[k]);
			spanR = DISP_WIDTH/Math.max(1d, samplesTaken);
			for(int k=0; k<samplesTaken; k++)
			{
				// Maps the phase cosine from -1..1 onto a colour channel from 0 to 245.
				int colFactor = (int)(Math.cos(freqPhaseAngles[FREQ_MEM-1-k])*122.5 + 122.5);
				g.setColor(new Color(colFactor, 255-colFactor, (123+colFactor)%255));
				g.draw(new Rectangle2D.Double(k*spanR, 0d, spanR, freqAmplitudes[FREQ_MEM-1-k]/maxAmp*DISP_HEIGHT));
			}
		}
	}
	
	/**
	 * Rebuilds both twiddle tables for the current FREQ_MEM. Entries beyond FREQ_MEM keep their
	 * old values.
	 */
	void recalcConstants()
	{
		for(int k=0; k<FREQ_MEM; k++)
			for(int j=0; j<FREQ_MEM; j++)
			{
				ekInv[k][j] = new CNum(Math.cos(2*Math.PI*k*j/FREQ_MEM), Math.sin(2*Math.PI*k*j/FREQ_MEM));
				ek[k][j] = new CNum(Math.cos(-2*Math.PI*k*j/FREQ_MEM), Math.sin(-2*Math.PI*k*j/FREQ_MEM));
			}
	}
}
