/*
 * Models the wave of a bullet fired from source toward the position of e, fixed at firing time and
 * growing at the bullet's speed. Every geometric query finds the wave radius as (t - time) *
 * velocity, so callers must pass round times on the same clock as timeFired. Angles use Robocode's
 * compass convention, atan2(dx, dy). getOffset turns a bearing into a fraction of the signed
 * maximum escape angle. The key and the segment numbers record the situation at firing.
 */
package rh;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

class IncomingProblem 
{   
    /**
     * contacts reuses this one ellipse and reframes it on each call instead of allocating a new
     * one.
     */
    private final Ellipse2D.Double bodyPast;
    private final Point2D source;
    private final Point2D vector;
    private final float[] key;
    private final double baseBearing; // absolute angle from source to target at time of firing
    private final double velocity; 
    private final double mEA; // signed maximum escape angle
    private final long time; // round time when fired
    private final int dir; // lateral direction of the target when fired
    private final int ACCEL_SEG;
    private final int VEL_SEG;
    private final int DIST_SEG;
    private final boolean isReal;
    private boolean isActive;

    IncomingProblem(Point2D src, Self e, double power, long timeFired, float[] key, boolean real,
                    Point2D targetVector) 
    {
        source = new Point2D.Double();
        source.setLocation(src);
        vector = new Point2D.Double();
        vector.setLocation(targetVector);
        baseBearing = Math.atan2(e.getX() - src.getX(), e.getY() - src.getY());
        velocity = Rules.getBulletSpeed(power);
        time = timeFired;
        dir = e.latDir();
        // The escape angle is asin(8 / bullet speed), signed by the target's lateral direction.
        // For a power 2 bullet at speed 14 it is about 0.608 rad.
        mEA = Math.asin(Rules.MAX_VELOCITY / velocity) * dir;
        this.key = Arrays.copyOf(key, key.length);
        isReal = real;
        bodyPast = new Ellipse2D.Double(0,0,0,0);
        isActive = true;
        ACCEL_SEG = e.accel() + 1;
        // The absolute speed is rounded, then paired up by integer division: speed 0 gives 0,
        // speed 3 gives 2 and speed 8 gives 4.
        VEL_SEG = (int)(Math.round(Math.abs(e.getVelocity())) + 1) / 2;
        // Distance bucket in fifths of the field's diagonal, as Tracks.paint buckets it.
        DIST_SEG = (int)(e.distance(src) / Intra.maxDist * Tracks.DIST_SEGS);
    }
    
    boolean breaks(Point2D victim, long t)
    {
        // Returns true once the radius has passed the victim's distance by 16 units, which is most
        // of the way across a bot whose half-width is 18.
        return victim.distance(source) + 16 <= (t - time) * velocity;
    }
    
    boolean contacts(Point2D pVictim, long t)
    {
        double travelled = (t - time) * velocity;
        bodyPast.setFrame(source.getX() - travelled, source.getY() - travelled, 
                          2 * travelled, 2 * travelled);
        // intersects tests the filled disk, not a ring. So this stays true for any box the wave
        // has already swept past, not only the one at its edge.
        return bodyPast.intersects(new Rectangle2D.Double(pVictim.getX() - 18, 
                                                          pVictim.getY() - 18,
                                                          36, 36));
    }
    
    double getOffset(Point2D victim)
    {
        // Example: with mEA 0.608 and dir 1, a victim 0.304 rad clockwise of baseBearing gives an
        // offset of 0.5. With dir -1 the sign flips, so a positive offset always lies in the
        // target's direction of travel.
        return Utils.normalRelativeAngle(
               Math.atan2(victim.getX() - source.getX(), victim.getY() - source.getY()) - baseBearing) / mEA;
    }
    
    double getOffset(double angle)
    {
        return Utils.normalRelativeAngle(angle - baseBearing) / mEA;
    }
    
    // abs angle from source to position
    double getAngleTo(Point2D victim)
    {
        return Math.atan2(victim.getX() - source.getX(), victim.getY() - source.getY());
    }
    
    long timeTillBreak(Point2D victim, long t)
    {
        // Counts the ticks until the wave reaches the victim's near edge, 18 units short of its
        // center, rounded up. Example: distance 400, radius 300 and speed 14 give ceil(82 / 14) =
        // 6. The result is zero or negative once the wave has touched.
        return (long)Math.ceil((victim.distance(source) - 18 - (t - time) * velocity) / velocity);
    }
    
    boolean matchesAt(Bullet b, long now)
    {
        Point2D bPt = new Point2D.Double(b.getX(), b.getY());
        // ensure velocities match, then check that the distance from the source matches
        return isReal && Math.abs(velocity - b.getVelocity()) < 0.1
               && Math.abs(((now - 1 - time) * velocity) - bPt.distance(source)) < b.getVelocity() * 1.5;
    }
    
    double distTravelled(long now)
    {
        return velocity * (now - time);
    }
    
    double distance(Point2D loc)
    {
        return loc.distance(source);
    }
    
    double botWidthAt(Point2D loc)
    {
        // Angular width of a 36-wide bot seen from the source, 2 atan(18 / d). At distance 180
        // this is about 0.2 rad.
        return 2 * Math.atan(18 / loc.distance(source));
    }
    
    Ellipse2D shape(long now)
    {
        double dist = (now - time) * velocity;
        return new Ellipse2D.Double(source.getX() - dist, source.getY() - dist, 2 * dist, 2 * dist);
    }
    
    Ellipse2D[] vectorRing(double dist)
    {
        return new Ellipse2D[]{ 
               new Ellipse2D.Double(source.getX() - dist + 0D * velocity, 
                                    source.getY() - dist + 0D * velocity, 
                                    2 * (dist - 0D * velocity), 2 * (dist - 0D * velocity)),
               new Ellipse2D.Double(source.getX() - dist - 1.049D * velocity, 
                                    source.getY() - dist - 1.049D * velocity,
                                    2 * (dist + 1.049D * velocity), 2 * (dist + 1.049D * velocity))
               };
    }
    
    @Override
    public int hashCode()
    {
        // The key's float hashes are combined by XOR, so the order of the values does not matter
        // and two equal values cancel out.
        int hash = 0;
        for (float f : key)
            hash ^= Float.hashCode(f);
        return hash;
    }
    
    float[] key()
    {
        // Returns the constructor's internal copy of the key, not a fresh one.
        return key;
    }
    
    boolean isReal()
    {
        return isReal;
    }
    
    double sourceX()
    {
        return source.getX();
    }
    
    double sourceY()
    {
        return source.getY();
    }
    
    Point2D exposeSource()
    {
        return source;
    }
    
    Point2D initTarget()
    {
        return vector;
    }
    
    double mEA()
    {
        return mEA;
    }
    
    int dir()
    {
        return dir;
    }
    
    void setInactive()
    {
        this.isActive = false;
    }
    
    boolean isActive()
    {
        return isActive;
    }
    
    double getX()
    {
        return source.getX();
    }
    
    double getY()
    {
        return source.getY();
    }
    
    double bPower()
    {
        // Inverts Robocode's bullet speed rule, speed = 20 - 3 * power. Speed 14 gives power 2.
        return (velocity - 20) / -3D;
    }
    
    double velocity()
    {
        return velocity;
    }
    
    double baseBearing()
    {
        return baseBearing;
    }
    
    int velSeg()
    {
        return VEL_SEG;
    }
    
    int accelSeg()
    {
        return ACCEL_SEG;
    }
    
    int distSeg()
    {
        return DIST_SEG;
    }
}
