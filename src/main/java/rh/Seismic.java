/*
 * Models a circle that grows from a fixed source at the speed of a bullet of the given power,
 * starting from the tick it was created. Each geometric query takes elapsed ticks times that speed
 * as the current radius. Bearings use atan2(dx, dy), which is Robocode's clockwise-from-north
 * convention. getFactor turns an offset from baseBearing into a fraction of the maximum escape
 * angle mEA. Two candidate angles, knnAngle and freqAngle, are tested against a target by hits and
 * turned into factors. Only setInactive clears the active flag that the constructor sets.
 */
package rh;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

/**
 * Seismic bundles all the information necessary to represent a perception of
 * an enemy bullet.
 */
class Seismic {
	/**
	 * Scratch rectangle reused by every contacts call, so concurrent calls would overwrite each
	 * other's frame.
	 */
	private final Rectangle2D bodyPast;
	private final Point2D source = new Point2D.Double();
	private final float[] key;
	private final double baseBearing, velocity, mEA, minCrimp, maxCrimp,
			minOffset, maxOffset, knnAngle, freqAngle;
	private final long time;
	private final int dir;
	private boolean isActive;
	private final boolean isReal;

	Seismic(Point2D source, double bearing, int lDir, double power, long time,
			float[] key, boolean real, double maxCrimp, double minCrimp,
			double maxOffset, double minOffset, double knnAngle,
			double freqAngle) {
		this.source.setLocation(source);
		baseBearing = bearing;
		velocity = Rules.getBulletSpeed(power);
		this.time = time;
		dir = lDir;
		// Maximum escape angle, from a target moving at 8 against this bullet speed. For power 2
		// the speed is 20 - 3*2 = 14, giving asin(8/14) ≈ 0.608 rad.
		mEA = Math.asin(Rules.MAX_VELOCITY / velocity);
		// The key is copied here, so later changes to the caller's array do not reach this object.
		this.key = Arrays.copyOf(key, key.length);
		isReal = real;
		this.maxCrimp = maxCrimp;
		this.minCrimp = minCrimp;
		this.maxOffset = maxOffset;
		this.minOffset = minOffset;
		this.knnAngle = knnAngle;
		this.freqAngle = freqAngle;
		bodyPast = new Rectangle2D.Double(0, 0, 0, 0);
		isActive = true;
	}

	/**
	 * Determines whether the seismic has reached the given point. Returns:
	 * <ul>
	 * <li><code>true</code> if this object has reached the given point;</li>
	 * <li><code>false</code> otherwise.</li>
	 * </ul>
	 */
	boolean breaks(Point2D target, long time) {
		// The target is reached once its distance from the source is at most the radius travelled
		// so far.
		return target.distance(source) <= (time - this.time) * velocity;
	}

	/**
	 * Same test as above, for a distance the caller has already computed.
	 */
	boolean breaks(double dist, long time) {
		return dist <= (time - this.time) * velocity;
	}

	boolean contacts(Point2D target, long time) {
		// The circle's bounding square is tested against a 36x36 box centred on the target, which
		// is coarser than a true circle test.
		double rad = (time - this.time) * velocity;
		bodyPast.setFrame(source.getX() - rad,
				source.getY() - rad, 2 * rad, 2 * rad);
		return bodyPast.intersects(new Rectangle2D.Double(
				target.getX() - 18, target.getY() - 18, 36, 36));
	}

	int[] hits(Point2D target) {
		// radAngle is half the angle a body 18 units wide subtends at this distance; at 400 units
		// it is atan(0.045) ≈ 0.045 rad.
		double radAngle = Math.atan(18
				/ source.distance(target)), angle = Math.atan2(target.getX()
				- source.getX(), target.getY() - source.getY()), delta = Utils
				.normalRelativeAngle(angle - knnAngle), altDelta = Utils
				.normalRelativeAngle(angle - freqAngle);
		// Returns {knn hit, freq hit}, each 1 when that angle lies within the target's angular
		// half-width.
		return new int[] { Math.abs(delta) <= radAngle ? 1 : 0,
				Math.abs(altDelta) <= radAngle ? 1 : 0 };
	}

	/**
	 * Maps the bearing offset from baseBearing into escape-angle units, signed by lateral direction
	 * and clamped to [-1, 1].
	 */
	double getFactor(Point2D tar) {
		return MyUtil.limit(
				-1,
				Utils.normalRelativeAngle(Math.atan2(tar.getX() - source.getX(),
						tar.getY() - source.getY())
						- baseBearing) / mEA * dir, 1);
	}

	/**
	 * Takes an absolute bearing directly. With offset 0.3, mEA 0.608 and dir -1, it gives -0.493.
	 */
	double getFactor(double loc) {
		return MyUtil.limit(-1, Utils.normalRelativeAngle(loc - baseBearing) / mEA
				* dir, 1);
	}

	double getDelta(Point2D tar) {
		return Utils.normalRelativeAngle(Math.atan2(
				tar.getX() - source.getX(),
				tar.getY() - source.getY()) - baseBearing);
	}

	double getAngleTo(Point2D tar) {
		return Math.atan2(
				tar.getX() - source.getX(),
				tar.getY() - source.getY());
	}

	double distance(Point2D tar) {
		return source.distance(tar);
	}

	/**
	 * A real bullet matches when its speed is within 0.25 of this one's and its distance from the
	 * source is within 1.5 ticks of travel of the expected radius.
	 */
	boolean matches(Bullet bullet, long time) {
		Point2D pos = new Point2D.Double(bullet.getX(), bullet.getY());
		return Math.abs(velocity - bullet.getVelocity()) < 0.25
				&& Math.abs((time - this.time) * velocity
						- pos.distance(source)) < velocity * 1.5;
	}

	Ellipse2D shape(long time) {
		double rad = (time - this.time) * velocity;
		return new Ellipse2D.Double(source.getX() - rad, source.getY() - rad,
				2 * rad, 2 * rad);
	}

	Point2D projectKNN(long time) {
		return MyUtil
				.project(source, (time - this.time) * velocity, knnAngle);
	}

	Point2D projectFreq(long time) {
		return MyUtil
				.project(source, (time - this.time) * velocity, freqAngle);
	}

	Point2D project(long time) {
		return MyUtil.project(source, (time - this.time) * velocity, baseBearing);
	}

	void setInactive() {
		isActive = false;
	}

	boolean isActive() {
		return isActive;
	}

	float[] key() {
		return key;
	}

	boolean isReal() {
		return isReal;
	}

	double maxOffset() {
		return maxOffset;
	}

	double minOffset() {
		return minOffset;
	}

	double maxCrimp() {
		return maxCrimp;
	}

	double minCrimp() {
		return minCrimp;
	}

	double mEA() {
		return mEA;
	}

	double baseBearing() {
		return baseBearing;
	}

	int latDir() {
		return dir;
	}

	/**
	 * Factor of the knnAngle candidate, clamped by getFactor.
	 */
	double kNNFactor() {
		return getFactor(knnAngle);
	}

	double freqFactor() {
		double f = getFactor(freqAngle);
		// Beyond the crimp bounds the excess is divided by the offset. With f 0.9, maxCrimp 0.8
		// and maxOffset 0.5, this gives 0.1/0.5 + 0.8 = 1.0.
		return f > maxCrimp ? (f - maxCrimp) / maxOffset + maxCrimp
				: f < minCrimp ? (f - minCrimp) / minOffset + minCrimp : f;
	}
}
