package rh;

import java.awt.geom.RoundRectangle2D;
import java.lang.reflect.Constructor;

import robocode.RobotStatus;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Feeds the robot's parts what Robocode would: the field that run() reads, our status, and scans.
 */
final class Fixture {

	private Fixture() {
	}

	/** The field as Intra.run() sets it up, and the gun's memory length of a freshly loaded robot. */
	static void field(double width, double height) {
		Intra.battleWidth = width;
		Intra.battleHeight = height;
		Intra.maxDist = Math.sqrt(width * width + height * height);
		// Play field is inset 30 from each wall, real field 18.
		Intra.playField = new RoundRectangle2D.Double(30, 30, width - 60, height - 60, 2 * 108.25, 2 * 75);
		Intra.realField = new RoundRectangle2D.Double(18, 18, width - 36, height - 36, 0, 0);
		// A static, so it is reset here for every test.
		Transducer.FREQ_MEM = 250;
	}

	/** Our status at rest, gun cool, as Robocode hands it to onStatus. */
	static RobotStatus status(double x, double y, double heading, double velocity, long time) throws Exception {
		// Picked by parameter count and opened by reflection; fails loudly if the library has none
		// with 17.
		for (Constructor<?> c : RobotStatus.class.getDeclaredConstructors())
			if (c.getParameterCount() == 17) {
				c.setAccessible(true);
				// Energy 100, body, gun and radar all at the same heading.
				return (RobotStatus) c.newInstance(100d, x, y, heading, heading, heading, velocity, 0d, 0d, 0d,
						0d, 0d, 1, 0, 0, 1, time);
			}
		throw new IllegalStateException("no RobotStatus constructor");
	}

	/** The scan of an enemy at (x, y) from where self stands. */
	static ScannedRobotEvent scan(Self self, double x, double y, double heading, double velocity, double energy) {
		// atan2(dx, dy) gives Robocode's angle: 0 north, growing clockwise. The bearing is taken
		// relative to our heading.
		double abs = Math.atan2(x - self.getX(), y - self.getY());
		return new ScannedRobotEvent("enemy", energy, Utils.normalRelativeAngle(abs - self.getHeading()),
				self.exposePos().distance(x, y), heading, velocity);
	}
}
