/*
 * Robocode robot that wires together the movement (Tracks), the gun (Transducer) and the enemy
 * model (VolatileMass) through static fields. These and the Self state survive between rounds,
 * while per-round data is cleared in onRoundEnded. Each loop turn asks movement for a plan,
 * applies it, flushes the enemy model and executes. Each scan updates the enemy and Self, locks
 * the radar, prunes our bullet list, and lets the gun aim and maybe fire. Hit events feed bullets
 * back to movement, the gun and the enemy model.
 */
package rh;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.RoundEndedEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.StatusEvent;
import robocode.util.Utils;

public class Intra extends AdvancedRobot
{
    static final int WEAPON_NEIGHBORS = 9;
    static final int SURF_NEIGHBORS = 37;
    // map size limits and pruning targets
    static final int MAX_WEAPON_MAP_SIZE = 9500;
    static final int MAP_SHRINK_TARGET = 9400;
    static final int MAX_SURF_MAP_SIZE = 255;
    static final int SURF_SHRINK_TARGET = 254;
    // shared origin point
    static final Point2D ORIGIN = new Point2D.Double(0,0);
    // state held for the whole match
    static final Self self = new Self();
    /**
     * Holds the bullets we fired, kept for painting and pruned of finished ones on each scan.
     */
    static final List<Bullet> _shaders = new ArrayList<>();
    static final boolean IS_TC = false;
    static final boolean IS_MC = false;
    /**
     * Inset by 30 from the walls, with corner arcs of 216.5 by 150.
     */
    static RoundRectangle2D playField; // inner rounded field
    /**
     * Inset by 18, half a bot's width, so it bounds where a bot's center can be.
     */
    static RoundRectangle2D realField; // field bounded by the walls
    static Tracks movement;
    static Transducer weapon;
    static VolatileMass enemy;
    static double battleWidth;
    static double battleHeight;
    static double maxDist;
    private static long colorUpdateTime;
    // counts of fired bullets and bullets shot down
    private static int shots;
    private static int bhbs;
    
    @Override
    public void run() 
    {
        battleWidth = super.getBattleFieldWidth();
        battleHeight = super.getBattleFieldHeight();
        maxDist = Math.sqrt(battleWidth * battleWidth + battleHeight * battleHeight);
        playField = new RoundRectangle2D.Double(30, 30, battleWidth - 60,
                                           battleHeight - 60, 2 * 108.25, 2 * 75);
        realField = new RoundRectangle2D.Double(18, 18, battleWidth - 36,
                                                battleHeight - 36, 0, 0);
        // Static fields persist across rounds, so the models are built only in the first round.
        if (enemy == null)
        {
            enemy = new VolatileMass(self);
                                     
            weapon =  new Transducer(self, enemy);
            movement = new Tracks(self, enemy);
        }
        super.setAdjustRadarForGunTurn(true);
        super.setAdjustRadarForRobotTurn(true);
        super.setAdjustGunForRobotTurn(true);
        super.setBulletColor(Color.MAGENTA.darker());
        if (super.getRoundNum() == 0)
            setColors(Color.BLACK.brighter().brighter(), Color.YELLOW.brighter(), Color.BLACK);
        for(;;)
        {
            doMovement(movement.update(_shaders, super.getRoundNum()));
            enemy.dump();
            execute();
            setColors();
        }
    }
    
    // applies a movement plan: distance, turn angle and a speed divisor
    public void doMovement(double[] plan)
    {
        // Double.compare gives 0 when the planned distance is 0 and 1 otherwise, so the bot never
        // turns in place.
        super.setTurnLeftRadians(plan[1] * Double.compare(Math.abs(plan[0]), 0D));
        super.setAhead(plan[0]);
        // Speed cap: a factor f = clamp((enemy distance - maxDist / 8) * 1.846 / maxDist, 0, 1)
        // blends the cap from full speed 8 toward |plan[0]| / plan[2]. Example: maxDist 1000,
        // distance 400, plan[0] 100 and plan[2] 25 give f = 0.508 and a cap of 8 - 0.508 * 4,
        // about 5.97.
        super.setMaxVelocity(Math.max(0, Rules.MAX_VELOCITY - Math.min(1, Math.max(0, enemy.distance(self.exposePos()) - maxDist * 0.125) * 1.846 / maxDist) 
                                                        * (Rules.MAX_VELOCITY - Math.abs(plan[0]) / plan[2])));
    }
    
    @Override
    public void onStatus(StatusEvent e)
    {
    	// Spins the radar every turn. When a scan arrives, its radar turn replaces this one.
    	setTurnRadarRightRadians(Double.POSITIVE_INFINITY);
        self.update(e.getStatus());
    }
    
    @Override
    public void onScannedRobot(ScannedRobotEvent e)
    {
        // update our knowledge of the enemy and get its absolute bearing
        double enemyBearing = enemy.update(super.getHeadingRadians(), e);
        // Turns the radar 1.7 times its angle to the enemy, so the beam overshoots and keeps the
        // enemy inside the sweep.
        super.setTurnRadarLeftRadians(1.7 * Utils.normalRelativeAngle(super.getRadarHeadingRadians() - enemyBearing));
        self.setESide(sign(enemy.bearingTo()));
        self.setLatDir(sign(enemy.bearingTo()) * self.dir());
        // The lateral and advancing speeds add our own velocity component along the scan bearing
        // to the enemy's.
        self.setLatVelocity((float)Math.abs(self.getVelocity() * Math.sin(self.getHeading() - enemyBearing) + enemy.latVelocity())); 
        self.setAdvVelocity((float)(self.getVelocity() * Math.cos(self.getHeading() - enemyBearing) + enemy.advVelocity())); 
        self.setBearing(enemy.bearingTo());

        // drop bullets that are no longer active
        for (Iterator<Bullet> iterator = _shaders.iterator(); iterator.hasNext();)
        {
            Bullet bullet = iterator.next();
            if (bullet == null || !bullet.isActive())
                iterator.remove();
        }

        // calculate ideal target for firing and aim gun there
        PlanOfAttack plan = weapon.update(movement.isDodgeFree());
        self.setGunTurnRemaining(super.getGunTurnRemainingRadians());
        
        // random aim offset when many of our bullets are shot down
        super.setTurnGunLeftRadians(Utils.normalRelativeAngle(self.getGunHeading() - plan.aimAngle() + adjustForShielding()));
        
        // fire bullet if needed
        if (plan.bullet() != null)
        {
            // setFireBullet returns null when the gun cannot fire. The pruning loop above drops
            // null entries, and painting skips them.
            _shaders.add(setFireBullet(weapon.bPower()));
            shots++;
        }
    }
    
    public void onHitByBullet(HitByBulletEvent e)
    {
        movement.storeBullet(e.getBullet(), true);
    }
    
    public void onHitWall(HitWallEvent e)
    {
    }
    
    public void onBulletHit(BulletHitEvent e)
    {
        // Records the hit with the gun and tells the enemy model to expect a health drop equal to
        // the bullet's damage.
        weapon.chalkOneUp(e.getBullet());
        enemy.expectHealthDelta(-Rules.getBulletDamage(e.getBullet().getPower()));
    }
    
    public void onBulletHitBullet(BulletHitBulletEvent e)
    {
        bhbs++;
        movement.storeBullet(e.getHitBullet(), false);
    }
    
    public void onRoundEnded(RoundEndedEvent e)
    {
        // Clears per-round state only; the models themselves carry over to the next round.
        weapon.clear();
        movement.clear(super.getRoundNum());
        _shaders.clear();
    }
    
    public void onSkippedTurn(SkippedTurnEvent e)
    {
        System.out.println("MapSize: " + weapon.mapSize());
    }
    
    public void onPaint(java.awt.Graphics2D g)
    {
        weapon.paint(g);
        enemy.paint(g);
        movement.paint(g);
        g.setColor(Color.BLUE.darker());
        g.draw(playField);
        g.setColor(Color.MAGENTA.brighter());
        for (Bullet bullet : _shaders)
            if (bullet != null)
                g.fill(new Ellipse2D.Double(bullet.getX() - 3.5, bullet.getY() - 3.5, 7, 7));
    }
    
    /**
     * Returns a random aim offset, scaled by enemy distance, when more than half
     * of our shots have been hit by enemy bullets; otherwise 0.
     */
    public double adjustForShielding()
    {
        double drag = 0;
        // Before the first shot, 0 / 0 is NaN and the test is false. The offset is at most 9 /
        // distance either way, for example 0.03 rad at distance 300.
        if ((float)bhbs / shots > 0.5F)
            drag = (Math.random() - 0.5) * 18 / enemy.distance(self.exposePos());
        return drag;
    }

    void setColors()
    {
        if (movement.updateColors())
        {
            // Each channel is 123 plus 122 times a sine, so it stays between 1 and 245. Different
            // sine rates and phases cycle the three colors. colorUpdateTime advances only when
            // movement asks for a color change.
            setColors(new Color(Math.max(0, 123 + (int)(Math.sin(colorUpdateTime * Math.PI * 0.1 + 0.25 * Math.PI) * 122D)), 
                                Math.max(0, 123 + (int)(Math.sin(colorUpdateTime * Math.PI * 0.03 + 0.5 * Math.PI) * 122D)),
                                Math.max(0, 123 + (int)(Math.sin(colorUpdateTime * Math.PI * 0.021 + 0.75 * Math.PI) * 122D))),
                      new Color(Math.max(0, 123 + (int)(Math.sin(colorUpdateTime * Math.PI * 0.021 + Math.PI) * 122D)), 
                                Math.max(0, 123 + (int)(Math.sin(colorUpdateTime * Math.PI * 0.1) * 122D)),
                                Math.max(0, 123 + (int)(Math.sin(colorUpdateTime * Math.PI * 0.03 + 0.25 * Math.PI) * 122D))),
                      new Color(Math.max(0, 123 + (int)(Math.sin(colorUpdateTime * Math.PI * 0.03 + 0.25 * Math.PI) * 122D)), 
                                Math.max(0, 123 + (int)(Math.sin(colorUpdateTime * Math.PI * 0.021 + 0.5 * Math.PI) * 122D)),
                                Math.max(0, 123 + (int)(Math.sin(colorUpdateTime * Math.PI * 0.1 + 0.25 * Math.PI) * 122D))));
            colorUpdateTime++;
        }
    }
    
    public static final int sign(double x) 
    {
        // Zero counts as positive.
        return x >= 0 ? 1 : -1;
    }
}
