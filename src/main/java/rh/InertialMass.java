/*
 * Simulates a bot orbiting a source point one turn at a time. It keeps its own center, heading and
 * velocity between calls, and reset reuses the instance for a new start state. step is called
 * repeatedly, and t scales turning, acceleration and travel for fractional turns.
 */
package rh;

import java.awt.geom.Point2D;

import robocode.Rules;
import robocode.util.Utils;

class InertialMass 
{
    private Point2D center;
    private double heading;
    private double velocity;
    
    InertialMass(Point2D p, double h, double v)
    {
        center = new Point2D.Double(0,0);
        center.setLocation(p);
        heading = h;
        velocity = v;
    }
    
    void reset(Point2D p, double h, double v)
    {
        center.setLocation(p);
        heading = h;
        velocity = v;
    }
    
    // advances one turn, scaled by t
    void step(int d, Point2D src, float t)
    {
        double turnRate = Rules.getTurnRateRadians(Math.abs(velocity));
        int vSign = velocity == 0 ? d : Intra.sign(velocity);
        double angleFromSrc = Math.atan2(center.getX() - src.getX(), center.getY() - src.getY());
        int fromPerpSign = Intra.sign(Utils.normalRelativeAngle(heading - angleFromSrc));
        // With Robocode's 10-degree maximum turn rate, the target heading is about 71.5 degrees
        // off the bearing from the source when moving forward and 108.5 degrees when moving
        // backward. It is signed toward the side the heading already faces.
        double targetHeading = Utils.normalAbsoluteAngle(angleFromSrc + (Math.PI - vSign * 3.7 * Rules.MAX_TURN_RATE_RADIANS) / 2 * fromPerpSign);
        double diff = MyUtil.wallSmooth(center, src, targetHeading, fromPerpSign, velocity == 0 ? d : vSign);
        double rectHeading = Utils.normalRelativeAngle(diff - heading);
        // A heading change over 90 degrees is done by driving the other way and turning toward the
        // reversed heading instead.
        if (Math.abs(rectHeading) > Math.PI/2)
        {
            d *= -1;
            rectHeading = Utils.normalRelativeAngle(rectHeading + Math.PI);
        }
        heading += MyUtil.limit(-1 * turnRate, rectHeading * t, turnRate);
        // Braking changes velocity by 2 per turn and accelerating by 1. When braking carries
        // velocity past zero, the result is halved.
        boolean deccelerate = d * velocity < 0;
        velocity += (deccelerate ? 2 : 1) * t * d;
        if (deccelerate && d * velocity > 0) velocity /= 2;
        velocity = MyUtil.limit(-Rules.MAX_VELOCITY, velocity, Rules.MAX_VELOCITY);
        center.setLocation(MyUtil.project(center, t * velocity, heading));
    }
    
    // gives up the reference - don't change this thing directly!
    Point2D exposeCenter()
    {
        // The returned point is live, so reset and step move it.
        return center;
    }
    
    // returns a copy of the center
    Point2D copyCenter()
    {
        return new Point2D.Double(center.getX(), center.getY());
    }
}
