/*
 * Pairs a bullet point with an aim angle, fixed at construction and read back through getters.
 */
package rh;

import java.awt.geom.Point2D;

class PlanOfAttack {
	private final Point2D bullet;
	private final double aimAngle;

	PlanOfAttack( Point2D bullet, double aimAngle ) {
		this.bullet = bullet;
		this.aimAngle = aimAngle;
	}

	Point2D bullet() {
		return this.bullet;
	}

	double aimAngle() {
		return this.aimAngle;
	}

}
