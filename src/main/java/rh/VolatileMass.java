package rh;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * The enemy as this robot sees it, the counterpart of Self: its state from the latest scan, a shot
 * read from the drop in its energy, and the gun's key for its situation.
 */
class VolatileMass {

	private final Self self;
	private final Point2D center = new Point2D.Double(0, 0),
			lastCenter = new Point2D.Double(0, 0);
	private double absBearing, bearing, velocity, lastVelocity, heading,
			headingChange, energy, latVelocity, advVelocity, healthDelta,
			bPower;
	private long timeSinceDirChange;
	private int dir = 1, latDir = 1, accel, scanRound = -1;
	private boolean shot;

	VolatileMass(Self self) {
		this.self = self;
	}

	/**
	 * Reads a scan; our Self was updated earlier in the same tick.
	 *
	 * @return the absolute bearing from us to the enemy
	 */
	double update(double myHeading, ScannedRobotEvent e) {
		// Copy before moving center: shotCenter returns this previous position, where a shot read
		// from this scan's energy drop was fired.
		lastCenter.setLocation(center);
		bearing = e.getBearingRadians();
		absBearing = Utils.normalAbsoluteAngle(myHeading + bearing);
		center.setLocation(MyUtil.project(self.exposePos(), e.getDistance(),
				absBearing));
		lastVelocity = velocity;
		velocity = e.getVelocity();
		// Must come before heading is overwritten. On the first scan heading is still 0, so the
		// change is the whole new heading.
		headingChange = Utils.normalRelativeAngle(e.getHeadingRadians()
				- heading);
		heading = e.getHeadingRadians();
		int lastDir = dir;
		// A stopped enemy keeps its last direction, as Self does.
		dir = velocity == 0 ? dir : Intra.sign(velocity);
		// -1 slowing, 0 steady, 1 speeding up, by absolute speed; genKey maps these to 0, 0.5 and
		// 1.
		accel = Double.compare(Math.abs(velocity), Math.abs(lastVelocity));
		// Counted up first and then reset, so it reads 0 on the tick the direction flips.
		++timeSinceDirChange;
		if (lastDir * dir < 0)
			timeSinceDirChange = 0;
		// Lateral component across our line of sight; advVelocity is positive when the enemy
		// closes on us.
		latVelocity = velocity * Math.sin(heading - absBearing);
		advVelocity = -velocity * Math.cos(heading - absBearing);
		latDir = latVelocity == 0 ? latDir : Intra.sign(latVelocity);

		// The energy it lost beyond the damage we announced is the power it fired on the tick
		// before, if a bullet can have that power. A scan from a new round has no drop.
		double drop = energy - e.getEnergy() + healthDelta;
		// Used up by every scan, shot or not, so an announcement cancels one drop only.
		healthDelta = 0;
		// scanRound starts at -1, so the first scan of any round reads no shot. The 1e-9 margins
		// absorb rounding; for example, 100 to 97.5 gives 2.5.
		if (scanRound == self.getRoundNum() && drop >= Rules.MIN_BULLET_POWER - 1e-9
				&& drop <= Rules.MAX_BULLET_POWER + 1e-9) {
			shot = true;
			bPower = MyUtil.limit(Rules.MIN_BULLET_POWER, drop,
					Rules.MAX_BULLET_POWER);
		}
		energy = e.getEnergy();
		scanRound = self.getRoundNum();
		return absBearing;
	}

	/**
	 * Announces a change of the enemy's energy that is not a shot, such as our bullet's damage.
	 */
	void expectHealthDelta(double delta) {
		// Damage is announced as a negative delta. A hit of 4 with energy 100 to 96 leaves a drop
		// of 0.
		healthDelta += delta;
	}

	/**
	 * Ends the shot once it has been read, so one energy drop makes one wave.
	 */
	void dump() {
		// update only ever sets shot, so without this call one drop would still read as a shot on
		// later ticks.
		shot = false;
	}

	/**
	 * The gun's key, laid out as Self.spawnDelayedKey with each feature taken for the enemy.
	 */
	float[] genKey(int round, long time, boolean energyDrop,
			long timeSinceShot, double bPower, double lastHitOffset,
			double passingOffset) {
		// bPower here is the parameter, not the enemy's last shot power. Slots 8, 10, 13 and 14
		// are held at 0.
		double dist = distance(self.exposePos());
		// At distance 550 this is 100, so slot 7 reaches 1 once 100 ticks pass without a turn.
		float maxAT = (float) dist / 5.5f;
		return new float[] { round, // 0
				time, // 1
				Self.SPACER_CONST * (float) (dist / Intra.maxDist), // 2
				Self.SPACER_CONST * (float) (Math.abs(Utils.normalRelativeAngle(absBearing + Math.PI - heading)) / Math.PI), // 3
				Self.SPACER_CONST * (float) Math.abs(velocity / Rules.MAX_VELOCITY), // 4
				Self.SPACER_CONST * wallSpace(heading), // 5
				Self.SPACER_CONST * wallSpace(heading + Math.PI), // 6
				Self.SPACER_CONST * (float) (Math.min(1, timeSinceDirChange / maxAT)), // 7
				0, // 8
				Self.SPACER_CONST * (accel + 1f) / 2, // 9
				0, // 10
				Self.SPACER_CONST * (float) bPower / 3f, // 11
				Self.SPACER_CONST * (float) Math.min(1, Math.abs(headingChange * 7.161972448)), // 12
				0, // 13
				0, // 14
				Self.SPACER_CONST * (float) Math.abs(latVelocity / Rules.MAX_VELOCITY), // 15
				Self.SPACER_CONST * (float) Math.abs(advVelocity / (Rules.MAX_VELOCITY * 2)), // 16
				energyDrop ? Self.UNREAL_FACTOR : 1 }; // last
	}

	/**
	 * Distance to the wall along the given heading, as a fraction of the field's diagonal.
	 */
	private float wallSpace(double head) {
		double sin = Math.sin(head), cos = Math.cos(head);
		// A heading with a positive sine points to higher x, one with a positive cosine to higher
		// y. A zero sine or cosine divides to infinity and min takes the other wall. Example: at
		// (400, 300) on 800x600 heading 0 gives 300 / 1000 = 0.3.
		return (float) MyUtil.limit(0, Math.min(
				(sin > 0 ? Intra.battleWidth - center.getX() : center.getX()) / Math.abs(sin),
				(cos > 0 ? Intra.battleHeight - center.getY() : center.getY()) / Math.abs(cos))
				/ Intra.maxDist, 1);
	}

	void paint(Graphics2D g) {
		g.setColor(Color.RED);
		// A 36 by 36 box centred on the enemy.
		g.draw(new Rectangle2D.Double(center.getX() - 18, center.getY() - 18, 36, 36));
	}

	boolean shot() {
		return shot;
	}

	double bPower() {
		return bPower;
	}

	Point2D shotCenter() {
		return lastCenter;
	}

	Point2D exposePos() {
		return center;
	}

	double getX() {
		return center.getX();
	}

	double getY() {
		return center.getY();
	}

	double distance(Point2D p) {
		return p.distance(center);
	}

	double absBearingTo() {
		return absBearing;
	}

	double bearingTo() {
		return bearing;
	}

	double velocity() {
		return velocity;
	}

	double heading() {
		return heading;
	}

	double energy() {
		return energy;
	}

	int dir() {
		return dir;
	}

	double latVelocity() {
		return latVelocity;
	}

	double advVelocity() {
		return advVelocity;
	}

	int latDir() {
		return latDir;
	}
}
