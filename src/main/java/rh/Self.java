/*
 * Holds this robot's state from the latest RobotStatus together with a copy of the previous tick's
 * values. update must run once per tick: it first shifts the current fields into their last*
 * counterparts and then reads the new status. Lateral direction, enemy side, lateral and advancing
 * velocity, and bearing come in through setters between updates. spawnDelayedKey builds a
 * normalised float key from the previous tick's values.
 */
package rh;

import java.awt.geom.Point2D;

import robocode.RobotStatus;
import robocode.Rules;
import robocode.util.Utils;

class Self {

	/**
	 * SPACER_CONST scales every nonzero feature in the key except the final slot.
	 */
	static final float UNREAL_FACTOR = 1, SPACER_CONST = 0.618f;

	private final Point2D center = new Point2D.Double(0, 0),
			lastCenter = new Point2D.Double(0, 0);
	private double velocity, heading, gunHeading, gunHeat, gunTurnRemaining,
			turnRemaining, distRemaining, lastVelocity, energy, lastHeading,
			wallSpace, revWallSpace, lastWallSpace, lastRevWallSpace,
			headingChange, latVelocity, advVelocity, lastHeadChange,
			lastAdvVel, lastLatVel, lastBearing, bearing, distFromEnemy;
	private long currTime, timeSinceDirChange, timeSinceHeadingFlip,
			lastTimeSinceDirChange, lastTimeSinceHeadFlip;
	private int dir = -1, accel, latDir, roundNum, eSide, lastDir,
			lastAccel, lastLatDir, lastESide, currASeg, currVSeg;

	void update(RobotStatus me) {
		lastTimeSinceDirChange = timeSinceDirChange;
		lastTimeSinceHeadFlip = timeSinceHeadingFlip;
		lastHeading = heading;
		lastAccel = accel;
		lastDir = dir;
		lastLatDir = latDir;
		lastVelocity = velocity;
		lastAdvVel = advVelocity;
		lastLatVel = latVelocity;
		lastWallSpace = wallSpace;
		lastRevWallSpace = revWallSpace;
		lastCenter.setLocation(center);
		lastESide = eSide;
		lastHeadChange = headingChange;
		velocity = me.getVelocity();
		heading = me.getHeadingRadians();
		gunHeading = me.getGunHeadingRadians();
		gunHeat = me.getGunHeat();
		currTime = me.getTime();
		gunTurnRemaining = me.getGunTurnRemainingRadians();
		turnRemaining = me.getTurnRemainingRadians();
		distRemaining = me.getDistanceRemaining();
		// A stopped robot keeps its previous direction, so dir stays at -1 or +1 and is never 0.
		dir = velocity == 0 ? dir : Intra.sign(velocity);
		// accel is -1, 0 or 1 for slowing, steady or speeding up in absolute speed.
		accel = Double.compare(Math.abs(velocity), Math.abs(lastVelocity));
		headingChange = Utils.normalRelativeAngle(heading - lastHeading);
		energy = me.getEnergy();
		roundNum = me.getRoundNum();
		center.setLocation(me.getX(), me.getY());
		++timeSinceDirChange;
		// The counter resets only on a true sign flip; since dir is never 0, standing still does
		// not reset it.
		if (lastDir * dir < 0)
			timeSinceDirChange = 0;
		// eSide is set externally through setESide, so this compares the value copied at the start
		// of this update with whatever was set since the previous one.
		++timeSinceHeadingFlip;
		if (lastESide * eSide < 0)
			timeSinceHeadingFlip = 0;

		// compute wall spaces
		wallSpace = Math.max(
				0,
				Math.min(
						1,
						(float) (Math.min(
								Utils.normalAbsoluteAngle(heading) < Math.PI ? (Intra.battleWidth - center
										.getX()) / Math.cos(Math.PI / 2
										- heading)
										: (center.getX()) / Math.cos(3 * Math.PI
												/ 2 - heading),
								Math.abs(Utils.normalRelativeAngle(heading)) < Math.PI / 2 ? (Intra.battleHeight - center
										.getY()) / Math.cos(heading)
										: (center.getY()) / Math.cos(Math.PI
												- heading)) / Intra.maxDist)));
		// The same wall distance, measured along the reverse of the heading.
		double revHead = Utils.normalRelativeAngle(heading + Math.PI);
		revWallSpace = Math
				.max(0,
						Math.min(
								1,
								(float) (Math.min(
										Utils.normalAbsoluteAngle(revHead) < Math.PI ? (Intra.battleWidth - center
												.getX()) / Math.cos(Math.PI / 2
												- revHead)
												: (center.getX()) / Math.cos(3
														* Math.PI / 2 - revHead),
										Math.abs(Utils
												.normalRelativeAngle(revHead)) < Math.PI / 2 ? (Intra.battleHeight - center
												.getY()) / Math.cos(revHead)
												: (center.getY())
														/ Math.cos(Math.PI
																- Utils.normalAbsoluteAngle(revHead)))
										/ Intra.maxDist)));

		// Acceleration segment is 0, 1 or 2.
		currASeg = accel + 1;
		// Speed segment uses integer division: speed 0 gives 0, 1 gives 1, 3 gives 2 and 8 gives
		// 4.
		currVSeg = ((int) Math.ceil(Math.abs(velocity)) + 1) / 2;
	}

	/**
	 * Builds a key from the state recorded on the previous tick.
	 *
	 * @return float[] key
	 */
	float[] spawnDelayedKey(Point2D enemyPos, boolean energyDrop, double bPower,
			double lastHitOffset, double passingOffset) {
		// maxAT is the distance divided by 5.5. At 440 units it is 80, so 40 ticks since a
		// direction change gives slot 7 a value of 0.5 * 0.618.
		float maxAT = (float) enemyPos.distance(lastCenter) / 5.5f;
		// Uses last* fields and currTime - 1, so the key describes the tick before the latest
		// update.
		return new float[] { roundNum, // 0
				currTime - 1f, // 1
				SPACER_CONST * (float) (enemyPos.distance(lastCenter) / Intra.maxDist), // 2
				SPACER_CONST * (float) (Math.abs(lastBearing) / Math.PI), // 3
				SPACER_CONST * (float) Math.abs(lastVelocity / Rules.MAX_VELOCITY), // 4
				SPACER_CONST * (float) (lastWallSpace), // 5
				SPACER_CONST * (float) (lastRevWallSpace), // 6
				SPACER_CONST * (float) (Math.min(1, lastTimeSinceDirChange
						/ maxAT)), // 7
				0, // 8
				SPACER_CONST * (lastAccel + 1f) / 2, // 9
				0, // 10
				SPACER_CONST * (float) bPower / 3f, // 11
				SPACER_CONST
						* (float) Math.min(1,
								Math.abs(lastHeadChange * 7.161972448)), // 12
				0, // 13
				0, // 14
				SPACER_CONST * (float) Math.abs(lastLatVel / Rules.MAX_VELOCITY), // 15
				SPACER_CONST * (float) Math.abs(lastAdvVel / (Rules.MAX_VELOCITY * 2)), // 16
				energyDrop ? UNREAL_FACTOR : 1 }; // last
	}

	double getVelocity() {
		return velocity;
	}

	double getHeading() {
		return heading;
	}

	double getGunHeading() {
		return gunHeading;
	}

	double getGunHeat() {
		return gunHeat;
	}

	double getGunTurnRemaining() {
		return gunTurnRemaining;
	}

	void setGunTurnRemaining(double remaining) {
		gunTurnRemaining = remaining;
	}

	double distance(Point2D enemy) {
		return enemy.distance(center);
	}

	double turnRemaining() {
		return turnRemaining;
	}

	double distRemaining() {
		return distRemaining;
	}

	double getEnergy() {
		return energy;
	}

	double getX() {
		return center.getX();
	}

	double getY() {
		return center.getY();
	}

	long getTime() {
		return currTime;
	}

	int dir() {
		return dir;
	}

	int accel() {
		return accel;
	}

	int getRoundNum() {
		return roundNum;
	}

	int latDir() {
		return latDir;
	}

	int eSide() {
		return eSide;
	}

	int aSeg() {
		return currASeg;
	}

	int vSeg() {
		return currVSeg;
	}

	/**
	 * Vector of bullet speed along the current gun heading, projected from Intra.ORIGIN.
	 */
	Point2D bulletVelocity(double power) {
		return MyUtil.project(Intra.ORIGIN,
				Rules.getBulletSpeed(power), gunHeading);
	}

	/**
	 * Returns the live center object, which update overwrites in place each tick.
	 */
	Point2D exposePos() {
		return center;
	}

	void setLatDir(int dir) {
		this.latDir = dir;
	}

	void setESide(int side) {
		eSide = side;
	}

	void setLatVelocity(double vel) {
		latVelocity = vel;
	}

	void setAdvVelocity(double vel) {
		advVelocity = vel;
	}

	/**
	 * Shifts the previous bearing into lastBearing, which slot 3 of spawnDelayedKey reads.
	 */
	void setBearing(double angle) {
		lastBearing = bearing;
		bearing = angle;
	}
}
