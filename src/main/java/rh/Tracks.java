/*
 * Picks a movement order on each tick from the enemy waves it tracks. update adds a wave when the
 * enemy fires and folds each passed wave into the visit-count table vcs. It then picks the nearest
 * real wave to surf and refreshes the shadows cast by our own bullets. With no wave it orbits the
 * enemy through updateNewG; otherwise it simulates positions in both directions, scores them with
 * vcs plus nearby logged hits from datMap, and drives to the lowest. storeBullet logs a hit and
 * retires its wave, and clear marks the round's end. The wave lists, table and hit map are static,
 * so they outlive any one instance.
 */
package rh;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

class Tracks {
    /**
     * Maps a wave key to the offset at which one of its bullets hit us. Keys are float arrays, so
     * lookups match by array identity, not by contents.
     */
    static final HashMap<float[], Double> datMap = new HashMap<>();

    /**
     * Waves still in flight, added in update and removed once they break; static, so update clears
     * it on the first tick of a new round.
     */
    static final List<IncomingProblem> _plights = new ArrayList<>();
    /**
     * Candidate positions for the current tick: cleared at the top of every update and filled only
     * when a surf wave exists.
     */
    static final List<Point2D> _potentials = new ArrayList<>();
    static final List<Shadow> _shadows = new ArrayList<>();
    /**
     * Last point chosen by chooseSafest; paint draws a box around it.
     */
    static final Point2D safest = new Point2D.Double(0, 0);

    /**
     * Rules gives 10 - 0.75 * 8 = 4 degrees of turn at full speed, so this is 2 degrees, about
     * 0.0349 radians.
     */
    static final double ENCROACHMENT = 0.5 * Rules.getTurnRateRadians(Rules.MAX_VELOCITY);
    /**
     * Smallest half-width of the square that stands for the robot in chooseSafest; the half-width
     * grows with bullet speed.
     */
    static final double HALF_SHADOW = 2.19;
    static final double HALF_SHADOW_MAX = 11;
    static final double SHADOW_DANGER = 0;

    static final int DIST_SEGS = 5;
    static final int BINS = 57;
    /**
     * Visit counts indexed by acceleration segment (3), velocity segment, distance segment and one
     * of 57 bins; bin 28 is the center offset.
     */
    static final float[][][][] vcs = new float[3][DIST_SEGS][DIST_SEGS][BINS];

    {
        // This is an instance initializer, so each new Tracks resets the shared static table to a
        // flat 0.175 in every bin.
        for (int i = 0; i < vcs.length; i++) {
            for (int j = 0; j < vcs[i].length; j++) {
                for (int k = 0; k < vcs[i][j].length; k++) {
                    Arrays.fill(vcs[i][j][k], 0.175f);
                }
            }
        }
    }

    final Self self;
    final VolatileMass enemy;

    final int DISP_WIDTH = 215;
    final int DISP_HEIGHT = 80;

    /**
     * secondWave is set by getSurfWave but not read anywhere in this class.
     */
    private IncomingProblem surfWave, secondWave;
    private boolean startSearch = true, updateColors, isHiding;
    /**
     * Hash code of the current surf wave, or 0 when that wave is missing or inactive; shadows are
     * matched to it by this value.
     */
    private int activeSurfID;
    /**
     * Nearest stored keys for the surf wave, recomputed only when the surf wave changes; null
     * until datMap has data.
     */
    private float[][] neighbors;

    /**
     * Passed into the key of the next wave the enemy fires: the offset of the last hit on us and
     * the offset at which the last wave passed us.
     */
    private double lastHitOffset, passingOffset;
    private long timeToImpact;
    private int goldenShadesFound, roundEnded;

    Tracks(Self me, VolatileMass em) {
        self = me;
        enemy = em;
    }

    /**
     * Returns {distance, turn angle, third value}: ticks until impact when surfing, 0.125 in the
     * orbit mode.
     */
    double[] update(final List<Bullet> bulletBus, int round) {
        // clear stored the ended round, so the first update of the next round empties the wave
        // list; -9 keeps the check from firing again.
        if (roundEnded == round - 1) {
            _plights.clear();
            roundEnded = -9;
        }

        if (enemy.shot()) {
            // The wave is dated one tick back, so its fire time is the previous tick.
            _plights.add(
                    new IncomingProblem(
                            enemy.shotCenter(),
                            self,
                            enemy.bPower(),
                            self.getTime() - 1,
                            self.spawnDelayedKey(enemy.shotCenter(), true, enemy.bPower(), lastHitOffset, passingOffset),
                            true,
                            self.exposePos()));
        }
        _potentials.clear();

        for (Iterator<IncomingProblem> i = _plights.iterator(); i.hasNext(); ) {
            IncomingProblem ip = i.next();
            // Breaking is tested two ticks back. Only waves still active feed vcs, because
            // storeBullet deactivates a wave that has already hit us.
            if (ip.breaks(self.exposePos(), self.getTime() - 2)) {
                i.remove();
                if (ip.isActive()) storeWave(ip);
            }
        }
        // The surf wave is chosen before shadows are rebuilt. Culling runs before creation, so
        // every surviving shadow belongs to a wave still in the list.
        surfWave = getSurfWave();
        cullShadows();
        calcShadows(bulletBus);
        checkColorUpdate();

        if (surfWave == null) return updateNewG();
        else {
            _potentials.addAll(secureOptions());
            Point2D best = chooseSafest();
            safest.setLocation(best);
            return pseudoDrive(best);
        }
    }

    /**
     * Orbits the surf wave's source, or the enemy when no wave exists, at about 99.4 degrees from
     * the enemy bearing, since 10 degrees * 0.3 * pi adds about 0.1645 radians.
     */
    double[] updateOG() {
        Point2D target = enemy.exposePos();
        if (surfWave != null) target = surfWave.exposeSource();
        double goAngle = MyUtil.wallSmooth(
                self.exposePos(),
                target,
                Utils.normalAbsoluteAngle(
                        enemy.absBearingTo() - (Math.PI / 2 + Rules.MAX_TURN_RATE_RADIANS * 0.3 * Math.PI) * self.eSide()),
                self.eSide(),
                self.dir()
        );
        double finalDist = 1;
        double turnAngle = Utils.normalRelativeAngle(self.getHeading() - goAngle);
        if (Math.abs(turnAngle) > Math.PI / 2) {
            turnAngle = Utils.normalRelativeAngle(turnAngle + Math.PI);
            finalDist *= -1;
        }
        double dist = self.distRemaining();
        // Keeps the current run until it is nearly done, or on a 5% chance per tick, then starts a
        // new run against the present direction of 390.6 to 824.6 pixels (434 * 0.9 to 434 * 1.9).
        if (Math.abs(self.distRemaining()) <= 2 || Math.random() < 0.05) {
            dist = -(0.9 + Math.random()) * 2 * 217 * self.dir();
        }
        return new double[]{dist, turnAngle, 0.125};
    }

    /**
     * Orbits the enemy without a wave, probing 170 pixels ahead and behind along the heading to
     * decide whether to reverse.
     */
    double[] updateNewG() {
        Point2D frontCenter =
                MyUtil.project(
                        self.exposePos(),
                        170 * self.dir(),
                        self.getHeading()
                );
        Point2D rearCenter =
                MyUtil.project(
                        self.exposePos(),
                        -170 * self.dir(),
                        self.getHeading()
                );
        double direction = self.dir();
        double frontDist, rearDist;
        // Because && binds before ||, it reverses when the front probe is nearer the enemy and off
        // the field, or when the front is over 120 nearer. With front 300 and rear 450 the gap is
        // 150, so it reverses.
        if ((frontDist = enemy.distance(frontCenter))
                < (rearDist = enemy.distance(rearCenter))
                && !Intra.playField.contains(frontCenter)
                || -(frontDist - rearDist) > 120) direction *= -1;
        double goAngle = MyUtil.wallSmoothABS(
                self.exposePos(),
                enemy.exposePos(),
                Utils.normalAbsoluteAngle(
                        enemy.absBearingTo() - (Math.PI / 2 + Rules.MAX_TURN_RATE_RADIANS * direction * 0.3 * Math.PI) * self.eSide()),
                self.eSide(),
                (int) direction
        );
        double turnAngle = Utils.normalRelativeAngle(self.getHeading() - goAngle);
        double finalSpeed = direction;
        if (Math.abs(turnAngle) > Math.PI / 2) {
            turnAngle = Utils.normalRelativeAngle(turnAngle + Math.PI);
            finalSpeed *= -1;
        }
        // Scaling by the cosine shortens the move during sharp turns: at 60 degrees the distance
        // is 50.
        return new double[]{100 * finalSpeed * Math.cos(turnAngle), turnAngle, 0.125};
    }

    /**
     * Picks the real wave with the fewest ticks left, provided more than one remains. A wave goes
     * to secondWave only if it did not become the new nearest when visited.
     */
    IncomingProblem getSurfWave() {
        long whenFound = Long.MAX_VALUE, whenChecked = Long.MAX_VALUE;
        IncomingProblem produced = null;
        secondWave = null;
        for (IncomingProblem ip : _plights) {
            long t = ip.timeTillBreak(self.exposePos(), self.getTime());
            if (ip.isReal() && t < whenFound && t > 1) {
                whenFound = t;
                produced = ip;
            } else if (ip.isReal() && t < whenChecked && t > 2) {
                whenChecked = t;
                secondWave = ip;
            }
        }
        // Long.MAX_VALUE when no wave qualifies, which pseudoDrive would pass on as its tick
        // count.
        timeToImpact = whenFound;
        int newSK = 0;
        if (produced != null && produced.isActive()) {
            // The neighbor search reruns only on a change of surf wave, so stored data added while
            // surfing the same wave is not seen until the ID changes.
            if ((newSK = produced.hashCode()) != activeSurfID && !datMap.isEmpty()) {
                neighbors = MyUtil.findKNN(
                        true,
                        Intra.SURF_NEIGHBORS,
                        produced.key(),
                        datMap.keySet().toArray(new float[0][])
                );
            }
        }
        activeSurfID = newSK;
        return produced;
    }

    /**
     * The list starts with the current position, followed by the positions for direction -1, then
     * +1, in half-tick steps.
     */
    final List<Point2D> secureOptions() {
        List<Point2D> collector = new ArrayList<>();

        collector.add(new Point2D.Double(self.getX(), self.getY()));
        InertialMass simulator = new InertialMass(self.exposePos(), self.getHeading(), self.getVelocity());

        // simulate driving in both directions until the wave reaches us
        for (int direction = -1; direction < 2; direction += 2) {
            float time = 0;
            do {
                simulator.step(direction, enemy.exposePos(), 0.5f);
                time += 0.5f;
                collector.add(simulator.copyCenter());
            } while (!surfWave.contacts(simulator.exposeCenter(), self.getTime() + (long) Math.floor(time)) && time < 50);
            // Resetting restores the real starting state so the second direction does not begin
            // where the first ended.
            simulator.reset(self.exposePos(), self.getHeading(), self.getVelocity());
        }
        return collector;
    }

    final Point2D chooseSafest() {
        // Fallback when no neighbors exist. With 100 points per direction (201 in all), the index
        // is 147, which falls in the +1 run.
        Point2D judgement = _potentials.get((int) (_potentials.size() / 1.3618));
        if (neighbors == null) return judgement;

        double leastDanger = Double.POSITIVE_INFINITY;
        for (Point2D point : _potentials) {
            double fracW = 1;
            double fracG = 1;

            // This reduces to 2.19 + 8.81 * (v - 11) / 9. A speed of 11 gives 2.19, 19.7 gives
            // about 10.71, and 20 would reach HALF_SHADOW_MAX.
            double botScale = HALF_SHADOW +
                    8.81 *
                            (3 - (surfWave.velocity() - 20) / -3) / 3;
            for (Shadow s : _shadows) {
                if (s.parent != activeSurfID) continue;
                Rectangle2D bot = new Rectangle2D.Double(point.getX() - botScale, point.getY() - botScale, 2 * botScale, 2 * botScale);
                if (s.contains(bot)) {
                    // The counter rises only the first time a shadow is found to contain a
                    // candidate.
                    if (!s.golden) goldenShadesFound++;
                    s.golden = true;
                    // A point fully inside a shadow skips the neighbor kernel sum below, and its
                    // danger is 0.
                    fracG = 0;
                    break;
                }
            }

            // The kernel width shrinks with distance: at 400 pixels atan(0.045) * 2.1618 is about
            // 0.097 radians.
            double tolerance = 2.1618 * Math.atan(18.0 / surfWave.distance(point));
            double angle = surfWave.getAngleTo(point);

            // The candidate's angle from the wave's base bearing, divided by mEA, maps to a bin.
            // Half of mEA gives 28 + 14 = 42, and the result is clamped to 0..56.
            double danger = vcs[surfWave.accelSeg()][surfWave.velSeg()][surfWave.distSeg()]
                    [(int) MyUtil.limit(
                    0,
                    (BINS / 2) + (BINS / 2) * Utils.normalRelativeAngle(angle - surfWave.baseBearing()) / surfWave.mEA(),
                    BINS - 1
            )
                    ];
            if (fracG != 0) {
                // Each neighboring hit adds a Gaussian on the angular gap between the candidate
                // and the stored offset, divided by how far that key lies from the surf wave's
                // key.
                for (float[] coord : neighbors) {
                    if (datMap.containsKey(coord)) {
                        double deviation = Utils.normalRelativeAngle(angle -
                                (datMap.get(coord) * surfWave.mEA() + surfWave.baseBearing())
                        ) / tolerance;
                        danger += fracW * (Math.exp(-0.5 * deviation * deviation) / MyUtil.distBetweenKeys(coord, surfWave.key()));
                    }
                }
            }
            danger *= fracG;
            // Strictly less, so on ties the earlier candidate in the list wins.
            if (danger < leastDanger) {
                leastDanger = danger;
                judgement = point;
            }
        }
        return judgement;
    }

    double[] pseudoDrive(Point2D goal) {
        int direction = 1;

        // atan2 of (dx, dy) gives the Robocode angle, with 0 pointing north and angles growing
        // clockwise.
        double angle = Math.atan2(goal.getX() - self.getX(), goal.getY() - self.getY());
        double angleTo = Utils.normalRelativeAngle(self.getHeading() - angle);

        if (Math.abs(angleTo) > Math.PI / 2) {
            direction = -1;
            angleTo = Utils.normalRelativeAngle(angleTo + Math.PI);
        }
        // The distance is projected onto the heading, so a goal 100 away at 0.5 radians off gives
        // about 87.8.
        double distanceRemaining = direction * self.distance(goal) * Math.cos(angleTo);
        double ticksLeft = Math.max(1, timeToImpact - 1);
        return new double[]{distanceRemaining, angleTo, ticksLeft};
    }

    /**
     * Circles the surf wave's source, moving toward the side where surfCenter's offset lies
     * compared with our own.
     */
    double[] pseudoSurf(Point2D surfCenter) {
        double sufDir = Intra.sign(surfWave.getOffset(surfCenter) - surfWave.getOffset(self.exposePos())) * self.eSide();

        double turnGoal = MyUtil.wallSmooth(
                self.exposePos(),
                new Point2D.Double(surfWave.getX(), surfWave.getY()),
                Utils.normalAbsoluteAngle(
                        Math.atan2(self.getX() - surfWave.getX(), self.getY() - surfWave.getY()) +
                                (Math.PI / 2 - 0.09424777960769379 * Math.abs(self.getVelocity())) * self.eSide()
                ),
                self.eSide(),
                (int) sufDir);
        double angleTo = Utils.normalRelativeAngle(self.getHeading() - turnGoal);
        System.out.println("DD: " + sufDir);
        if (Math.abs(angleTo) > Math.PI / 2) {
            sufDir *= -1;
            angleTo = Utils.normalRelativeAngle(angleTo + Math.PI);
        }
        return new double[]{200 * sufDir, angleTo, 0.125};
    }

    /**
     * A shadow is cast where one of our bullets crosses the wave front during this tick. The
     * quadrilateral runs from the bullet's step out to 1.85 times our distance from the source,
     * along the source bearings of its head and tail.
     */
    private void calcShadows(final List<Bullet> bulletBus) {
        long now = self.getTime();
        for (IncomingProblem ip : _plights) {
            if (!ip.isReal()) continue;

            Ellipse2D[] perimeters = ip.vectorRing(ip.distTravelled(now));
            double myDist = ip.distance(self.exposePos());

            for (Bullet bullet : bulletBus) {
                double[] xPoints = new double[4];
                double[] yPoints = new double[4];
                // Velocity times -0.0 leaves the tail at the bullet's current position; the head
                // is one tick ahead.
                double[] tail = MyUtil.project(
                        bullet.getX(), bullet.getY(),
                        bullet.getVelocity() * -0.0,
                        bullet.getHeadingRadians()
                );
                xPoints[0] = tail[0];
                yPoints[0] = tail[1];
                double[] head = MyUtil.project(
                        bullet.getX(), bullet.getY(),
                        bullet.getVelocity() * 1,
                        bullet.getHeadingRadians()
                );
                xPoints[1] = head[0];
                yPoints[1] = head[1];
                Rectangle2D stepBounds = new Line2D.Double(
                        xPoints[0], yPoints[0],
                        xPoints[1], yPoints[1]
                ).getBounds2D();
                // Needs the step's bounds to miss the first ring and touch the second, meaning the
                // bullet is crossing the front.
                if (!perimeters[0].intersects(stepBounds) && perimeters[1].intersects(stepBounds)) {
                    double[] cl = MyUtil.project(
                            ip.sourceX(), ip.sourceY(),
                            myDist * 1.85,
                            Math.atan2(xPoints[1] - ip.sourceX(), yPoints[1] - ip.sourceY())
                    );
                    xPoints[2] = cl[0];
                    yPoints[2] = cl[1];
                    double[] cr = MyUtil.project(
                            ip.sourceX(), ip.sourceY(),
                            myDist * 1.85,
                            Math.atan2(xPoints[0] - ip.sourceX(), yPoints[0] - ip.sourceY())
                    );
                    xPoints[3] = cr[0];
                    yPoints[3] = cr[1];
                    _shadows.add(
                            new Shadow(ip.hashCode(), xPoints, yPoints)
                    );
                }
            }
        }
    }

    /**
     * Drops shadows whose parent wave is no longer tracked, matching by hash code.
     */
    private void cullShadows() {
        for (Iterator<Shadow> ios = _shadows.iterator(); ios.hasNext(); ) {
            Shadow s = ios.next();
            if (_plights.stream()
                    .filter(ip -> ip.hashCode() == s.parent)
                    .findAny()
                    .isPresent()) continue;
            ios.remove();
        }
    }

    void storeBullet(final Bullet bullet, final boolean crippling) {
        IncomingProblem cause = getCause(bullet);

        if (cause == null) {
            System.out.println("Dropped a wave");
            return;
        }
        // The hit offset also becomes lastHitOffset, which goes into the key of the next wave
        // spawned.
        datMap.put(cause.key(), (lastHitOffset = cause.getOffset(bullet.getHeadingRadians())));

        cause.setInactive();
        // Zeroing the ID forces getSurfWave to rerun the neighbor search so the new datum is seen;
        // the now inactive cause is no longer surfed against.
        activeSurfID = 0;
        getSurfWave();
    }

    private IncomingProblem getCause(Bullet b) {
        for (IncomingProblem ip : _plights) {
            if (ip.matchesAt(b, self.getTime())) return ip;
        }
        return null;
    }

    /**
     * Adds a Gaussian bump around the bin where the wave passed us and decays every bin by 1%.
     * Starting from 0.175, the center bin becomes 0.173 + 0.05859 * 37, about 2.341.
     */
    void storeWave(IncomingProblem broken) {
        passingOffset = broken.getOffset(self.exposePos());
        int center = (int) MyUtil.limit(0, (BINS / 2) * passingOffset + (BINS / 2), BINS - 1);
        double spread = broken.botWidthAt(self.exposePos()) / BINS;
        for (int i = 0; i < BINS; i++) {
            // With spread below one bin, a width of 1 is used instead.
            double gain = (i - center) / Math.max(1, spread);
            vcs[broken.accelSeg()][broken.velSeg()][broken.distSeg()][i] =
                    0.99f * vcs[broken.accelSeg()][broken.velSeg()][broken.distSeg()][i] +
                            0.05859f * (float) Math.exp(-0.5 * gain * gain) * (BINS - 20);
        }
    }

    /**
     * Only records the round; the wave list itself is emptied by the first update of the next
     * round.
     */
    void clear(int round) {
        roundEnded = round;
        if (datMap.size() > Intra.MAX_SURF_MAP_SIZE) {
            removeOldestEntries();
        }
        System.out.println(goldenShadesFound + " golden shades found");
        _potentials.clear();
    }

    /**
     * Removes the entries whose keys sort lowest by the first value, then the second, leaving
     * SURF_SHRINK_TARGET entries.
     */
    void removeOldestEntries() {
        List<float[]> oldest =
                datMap.keySet().stream()
                        .sorted((f1, f2) -> {
                            int comp = Float.compare(f1[0], f2[0]);
                            if (comp == 0) {
                                return Float.compare(f1[1], f2[1]);
                            } else return comp;
                        })
                        .limit(datMap.size() - Intra.SURF_SHRINK_TARGET)
                        .collect(Collectors.toList());
        System.out.println("Removing: " + oldest.size() + " surf datums");
        for (float[] key : oldest) {
            datMap.remove(key);
        }
    }

    void paint(Graphics2D g2) {
        g2.setColor(Color.ORANGE.darker());
        g2.draw(
                new Rectangle2D.Double(
                        safest.getX() - 18,
                        safest.getY() - 18,
                        36,
                        36
                ));
        for (Shadow s : _shadows) {
            if (s.parent != activeSurfID) {
                g2.setColor(Color.RED.darker().darker().darker().darker().darker());
            } else if (s.golden) {
                g2.setColor(Color.YELLOW.darker());
                g2.draw(s);
            } else {
                g2.setColor(Color.RED.darker().darker().darker());
                g2.draw(s);
            }
        }

        g2.setColor(Color.YELLOW);
        float maxSample = 0;
        boolean isEvenOrZero = true;
        // The distance segment is enemy distance as a fraction of Intra.maxDist times 5, floored.
        int dS = (int) Math.floor(enemy.distance(self.exposePos()) / Intra.maxDist * DIST_SEGS);
        // isEvenOrZero stays true only while no bin is smaller than the running maximum, as in the
        // flat starting table.
        for (int i = 0; i < BINS; i++) {
            maxSample = Math.max(vcs[self.aSeg()][self.vSeg()][dS][i], maxSample);
            isEvenOrZero &= maxSample == vcs[self.aSeg()][self.vSeg()][dS][i];
        }
        double paintFactor = DISP_HEIGHT;
        if (isEvenOrZero) paintFactor *= 0.50;
        // Draws the 57 bins as bars in the top-right corner, each about 3.77 pixels wide, with
        // heights scaled to the tallest bin.
        for (int i = 0; i < BINS; i++) {
            g2.draw(new Rectangle2D.Double(
                    Intra.battleWidth - DISP_WIDTH + i * (DISP_WIDTH / (double) BINS),
                    0,
                    DISP_WIDTH / (double) BINS,
                    paintFactor * (vcs[self.aSeg()][self.vSeg()][dS][i] / maxSample)));
        }
    }

    /**
     * Both flags are true when we stand inside any golden shadow, whatever wave it belongs to.
     */
    private void checkColorUpdate() {
        boolean safe = false;
        for (Shadow s : _shadows) {
            if (s.contains(self.exposePos())) {
                if (s.golden) {
                    safe = true;
                    break;
                }
            }
        }
        updateColors = safe;
        isHiding = safe;
    }

    boolean updateColors() {
        return updateColors;
    }

    /**
     * True when no waves are tracked.
     */
    boolean isDodgeFree() {
        return _plights.isEmpty();
    }
}
