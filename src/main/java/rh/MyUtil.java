/*
 * Geometry and data helpers for the bot. They project points with Robocode's compass angles, clamp
 * values, measure distances between float keys for a brute-force nearest-neighbour search, sort by
 * score and mute weights. Several routines bend a heading until a probe point lies inside Intra's
 * field rectangles. getMaxPosAndCrimps ties these together: it moves an opponent forward tick by
 * tick with wallSmoothSquare and fills a caller-supplied list with Future points.
 */
package rh;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;

import robocode.Rules;
import robocode.util.Utils;

/**
 * Static helper methods used by the bot's projection, aiming and KNN logic.
 */
class MyUtil {

	/**
	 * Sine gives x and cosine gives y, so angle 0 points toward +y and π/2 toward +x; for example
	 * (100,100), dist 10, angle π/2 gives about (110,100).
	 */
	static final Point2D project( Point2D baseP, double dist, double angle ) {
		return new Point2D.Double( baseP.getX( ) + Math.sin(angle) *dist,
				baseP.getY( ) + Math.cos(angle) *dist );
		
	}

	static final double[] project(double baseX, double baseY, double dist, double angle) {
		return new double[] { baseX + Math.sin(angle) * dist,
				baseY + dist * Math.cos(angle) };
	}

	/**
	 * If minVal exceeds maxVal, minVal wins because max is applied last; limit(18, 5, 782) is 18.
	 */
	static final double limit(double minVal, double val, double maxVal) {
		return Math.max(minVal, Math.min(val, maxVal));
	}

	/**
	 * Moves p in place to at least 18 units inside each edge and returns that same object.
	 */
	static final Point2D limitToArena(Point2D p) {
		p.setLocation(limit(18, p.getX(), Intra.battleWidth - 18),
				limit(18, p.getY(), Intra.battleHeight - 18));
		return p;
	}
	
	/**
	 * Manhattan distance over components 2 through 16; components 0 and 1 do not count.
	 */
	static final float distBetweenKeys(float[] key1, float[] key2) {
		return (Math.abs(key1[2] - key2[2])
				+ Math.abs(key1[3] - key2[3]) + Math.abs(key1[4] - key2[4])
				+ Math.abs(key1[5] - key2[5]) + Math.abs(key1[6] - key2[6])
				+ Math.abs(key1[7] - key2[7]) + Math.abs(key1[8] - key2[8])
				+ Math.abs(key1[9] - key2[9]) + Math.abs(key1[10] - key2[10]) 
				+ Math.abs( key1[11] - key2[11] ) + Math.abs( key1[12] - key2[12] )
				+ Math.abs( key1[13] - key2[13] ) + Math.abs( key1[14] - key2[14] )
				+ Math.abs( key1[15] - key2[15] ) + Math.abs( key1[16] - key2[16] ) 
				);

	}

	/**
	 * Squared distance without a square root, which ranks neighbours in the same order as true
	 * Euclidean distance.
	 */
	static final float euchKeyDist(boolean isPointMass, float[] key1, float[] key2) {
		float result = 0;
		// squared Euclidean distance over key components 2..17
		result += ( key1[2] - key2[2] ) * ( key1[2] - key2[2] );
		result += ( key1[3] - key2[3] ) * ( key1[3] - key2[3] );
		result +=( key1[4] - key2[4] ) *( key1[4] - key2[4] );
		result += ( key1[5]  - key2[5] ) *( key1[5] - key2[5] );
		result += ( key1[6] - key2[6] ) *( key1[6] - key2[6] );
		result += ( key1[7] - key2[7] ) *( key1[7] - key2[7] );
		result += ( key1[8]  - key2[8] ) *( key1[8] - key2[8] );
		result += ( key1[9] - key2[9] ) *( key1[9] - key2[9] );
		result += ( key1[10] - key2[10] ) *( key1[10] - key2[10] );
		result += (key1[11]  - key2[11]) *(key1[11]  - key2[11]) ;
		result += (key1[12]  - key2[12]) *(key1[12]  - key2[12]) ;
		result += (key1[13]  - key2[13]) * (key1[13]  - key2[13]);
		result += (key1[14]  - key2[14]) *(key1[14]  - key2[14]) ;
		result += (key1[15]  - key2[15]) *(key1[15]  - key2[15]) ;
		result += (key1[16]  - key2[16]) *(key1[16]  - key2[16]) ;
		result += (key1[17]  - key2[17]) *(key1[17]  - key2[17]) ;
		return result;
	}

	/**
	 * k nearest neighbour neighbourhood computation
	 * uses a brute-force method
	 */
	static final float[][] findKNN(boolean isPointMass, int kVal, float[] key, float[][] refKeys) {
		// Requires a non-empty refKeys and kVal of at least 1, since slot 0 is filled from
		// refKeys[0] unconditionally; a kVal above the key count returns every key.
		int k = Math.min(kVal, refKeys.length);
		float[][] kNN = new float[k][];
		float[] kNNDist = new float[k];

		// farthestNeighIndex and distanceMax track the worst current candidate, so each later key
		// needs one comparison.
		int farthestNeighIndex = 0;
		float distanceMax = euchKeyDist(isPointMass, key, refKeys[0]);
		kNN[0] = refKeys[0];
		kNNDist[0] = distanceMax;

		// initialize neighbourhood to be first k instances
		for (int i = 1; i < k; i++) {
			kNN[i] = refKeys[i];
			final float distance = euchKeyDist(isPointMass, key, refKeys[i]);
			kNNDist[i] = distance;

			if (distance > distanceMax) {
				distanceMax = distance;
				farthestNeighIndex = i;
			}
		}

		// find k nearest neighbours
		for (int i = k; i < refKeys.length; i++) {
			final float distance = euchKeyDist(isPointMass, key, refKeys[i]);
			// if a key is closer to key then the farthest neighbour replace the farthest neighbour by it
			if (distance < distanceMax) {
				// Strict less-than means a key tied with the farthest does not displace it, so
				// earlier keys win ties.
				kNN[farthestNeighIndex] = refKeys[i];
				kNNDist[farthestNeighIndex] = distance;
				// re-compute maxDistance
				distanceMax = Float.NEGATIVE_INFINITY;
				for (int j = 0; j < k; j++) {
					if (kNNDist[j] > distanceMax) {
						distanceMax = kNNDist[j];
						farthestNeighIndex = j;
					}
				}
			}
		}

		// Neighbours come back unordered, as the same array references held in refKeys.
		return kNN;
	}

	/**
	 * Performs insertion sort, from highest to lowest scores in our key-->score map
	 */
	public static float[][] insertionSortRepeat(float[][] list, HashMap<float[], Double> scoresToNorm) {
		// Sorts in place, highest score first; equal scores keep their order, so scores 1, 3, 2
		// become 3, 2, 1.
		for (int i = 1; i < list.length; i++) {
			int j = i - 1;
			float[] key = list[i];
			// float[] keys match by identity; an array missing from the map makes unboxing the
			// null lookup throw.
			while (j >= 0 && scoresToNorm.get(list[j]) < scoresToNorm.get(key)) {

				list[j + 1] = list[j];
				j--;
			}
			list[j + 1] = key;
		}
		return list;
	}

	/**
	 * Zeroes out weights on game plays with below threshold hits
	 * Distancing these from contributing to anything in our future surfing routines
	 */
	public static final void mute(double[] hitsPerPlay, double minHitsToWeight) {
		for ( int n = 0; n< hitsPerPlay.length; n++ ) {
			if ( hitsPerPlay[n] < minHitsToWeight ) {
				hitsPerPlay[n] = 0.;
			}
		}
	}
	/**
	 * Zeroes out Complex-valued weights on game plays frequencies whose
	 * real part is below minReal
	 */
	public static final void mute(CNum[] freqCoefs, double minReal) {
		for ( int n = 0; n< freqCoefs.length; n++ ) {
			// Null slots stay null; a muted slot gets a new zero CNum.
			if ( freqCoefs[n] != null && freqCoefs[n].real() < minReal ) {
				freqCoefs[n] = new CNum( 0., 0. );
			}
		}
	}

	/**
	 * Turns angle 0.1 radian per step, clockwise when orientation times moveDirection is +1, until
	 * the point 140 units ahead (behind when moveDirection is -1) is inside playField; 63 steps is
	 * about one full turn.
	 */
	public static final double wallSmooth(Point2D botLocation, Point2D enemyLocation, double angle, int orientation, int moveDirection) {
		int turnFactor = orientation * moveDirection;		
		int i;
		for (i = 0; !Intra.playField.contains(project( botLocation, 
				140.0d * moveDirection, angle)) && i < 63; i++) {
			angle += .1d * turnFactor;
		}
		return angle;
	}

	public static final double wallSmoothABS(Point2D botLocation, Point2D enemyLocation, double angle, int orientation, int moveDirection) {
		int turnFactor = orientation * moveDirection;		
		int i;
		for (i = 0; !Intra.realField.contains(project( botLocation, 
				140.0d * moveDirection, angle)) && i < 63; i++) {
			angle += .1d * turnFactor;
		}
		return angle;
	}	
	/**
	 * Maps components 2 through 7 to 0 or 1 by floor(key/SPACER_CONST*1.99): 0.6 of SPACER_CONST
	 * gives floor(1.194) = 1, 0.4 gives floor(0.796) = 0.
	 */
	public static int[] keyAsInt( float[] key ) {
		int[] results = new int[6];
		for ( int c=2; c < 8; c++ ) {
			results[c-2] = (int) limit(0, (int) Math.floor(  (key[c] / Self.SPACER_CONST)*1.99 ), 1 );
		}
		return 	results;
	}

	public static final double wallSmoothSquare(Point2D botLocation, Point2D enemyLocation, double angle, int orientation, int moveDirection) {
		int turnFactor = orientation * moveDirection;		
		int i;
		for (i = 0; !Intra.realField.contains(project( botLocation, 
				20 * moveDirection, angle)) && i < 63; i++) {
			angle += .1d * turnFactor;
		}
		return angle;
	}

	/**
	 * Returns a fixed compass heading when the point 130 units along angle leaves playField,
	 * otherwise a heading perpendicular to the enemy-to-bot line.
	 */
	public static final double wallSmoothTurn(Point2D botLocation, 
			Point2D enemyLocation, double angle, 
			int orientation, int moveDirection) {

		int turnFactor = orientation * moveDirection;				
		Point2D dest = project( botLocation, 
				130d * moveDirection, angle);
		double backoffFactor = -2; // currently has no effect, it is multiplied by zero below
				
		if ( !Intra.playField.contains( dest ) ) {
			int topAxis = 0;
			int bottomAxis = 0;
			int leftAxis = 0;
			int rightAxis = 0;
			if ( dest.getX() <= Intra.playField.getX() ) {
				leftAxis = 1;
			}
			if ( dest.getX() >= Intra.playField.getWidth() + Intra.playField.getX() ) {
				rightAxis = 1;
			}
			if ( dest.getY() >= Intra.playField.getHeight() + Intra.playField.getY() ) {
				topAxis = 1;
			}
			if ( dest.getY() <= Intra.playField.getY() ) {
				bottomAxis = 1;
			}

			// In a corner one flag is dropped by turn direction, so the bot follows one wall:
			// turnFactor 1 past the left and top edges returns π/2.
			if ( turnFactor == 1 ) {
				if ( leftAxis == 1 && topAxis == 1 ) {
					leftAxis = 0;
				}
				if ( bottomAxis == 1 && leftAxis == 1 ) {
					bottomAxis = 0;
				}
				if ( rightAxis == 1 && bottomAxis == 1 ) {
					rightAxis = 0;
				}
				if ( topAxis == 1 && rightAxis == 1 ) {
					topAxis = 0;
				}
				
				if ( leftAxis == 1 ) {
					return Math.PI * 2d;
				} else if ( bottomAxis == 1 ) {
					return ( Math.PI * 3d ) / 2d;
				} else if ( rightAxis == 1 ) {
					return Math.PI;
				} else if ( topAxis == 1 ) {
					return Math.PI / 2d;
				}

			} else {
				// Mirror case: the corner keeps the other wall and each wall maps to the opposite
				// heading.
				if ( leftAxis == 1 && topAxis == 1 ) {
					topAxis = 0;
				}
				if ( bottomAxis == 1 && leftAxis == 1 ) {
					leftAxis = 0;
				}
				if ( rightAxis == 1 && bottomAxis == 1 ) {
					bottomAxis = 0;
				}
				if ( topAxis == 1 && rightAxis == 1 ) {
					rightAxis = 0;
				}
				
				if ( leftAxis == 1 ) {
					return Math.PI;
				} else if ( bottomAxis == 1 ) {
					return Math.PI / 2d;
				} else if ( rightAxis == 1 ) {
					return Math.PI * 2d;
				} else if ( topAxis == 1 ) {
					return ( Math.PI * 3d ) / 2d;
				}
			}
		} 

			// atan2 of bot minus enemy is the bearing from enemy to bot, turned a quarter circle
			// toward orientation.
			return Math.atan2( ( botLocation.getX() ) - enemyLocation.getX(), 
					( botLocation.getY() ) - enemyLocation.getY())
					+ ( Math.PI / 2d + 0*(backoffFactor) ) * orientation ;

	}

	/**
	 * For q = -1 then +1, moves the opponent at full acceleration until the circle of a bPower
	 * bullet reaches it or 1000 ticks pass. Returns both end positions, then for each direction
	 * the last position before smoothing bent the heading over 5 degrees.
	 */
	static Point2D[] getMaxPosAndCrimps(Self bot, VolatileMass vMass, double bPower, List<Future > futureList ) {
		
		Point2D.Double minPos = new Point2D.Double( vMass.getX() , vMass.getY() );
		Point2D.Double maxPos = new Point2D.Double( vMass.getX() ,  vMass.getY() );
		
		// Robocode bullet speed is 20 - 3 × power, e.g. 14 for power 2, the wave radius gained per
		// tick.
		double bulletSpeed = Rules.getBulletSpeed( bPower );
		
		final Point2D startBot = project( 
				bot.exposePos(),bot.getVelocity(),
				bot.getHeading());
		
		// maxCrimp and minCrimp store the locations for the furthest points a 
		// MEA bot could go, when ricocheting off a wall
		Point2D maxCrimp = new Point2D.Double( vMass.getX() , vMass.getY() );
		Point2D minCrimp = new Point2D.Double( vMass.getX() ,  vMass.getY() );
		
		// futureList is output only: earlier contents are discarded, then each simulated position
		// is added with its q tag.
		futureList.clear();
		// this preprocessing handles the case where the MEA is basically stopped
		if ( Math.abs( vMass.velocity() ) <= 2. ) {
			futureList.add( new Future( vMass.getX(), vMass.getY(), 0. ) );
		}
		
		for ( double q = -1.; q <= 1.; q +=2. ) {
			
			double quadVel = vMass.velocity();
			Point2D quadPos = new Point2D.Double( vMass.getX() , vMass.getY() );
			
			double quadAngle = Math.atan2( vMass.getX() - bot.getX(), 
					vMass.getY() - bot.getY());
			
			double quadDir = vMass.dir();
			
			double quadHeading = quadAngle + 
					Math.PI / 2. * vMass.latDir() + ( quadDir < 0. ? Math.PI : 0. );
			
			double relTime = -1.d;
			boolean hasCrimped = false;
			int quadBulletTicks;
			while ( (quadBulletTicks = (int) Math.floor( relTime )) < 1000
					&& !new Ellipse2D.Double( 
							startBot.getX() - bulletSpeed * relTime, 
							startBot.getY() - bulletSpeed * relTime, 
							2d * bulletSpeed * relTime, 2d * bulletSpeed * relTime ).
							intersects( new Rectangle2D.Double( quadPos.getX() - 
							5.d, quadPos.getY() - 5.d , 10d, 10d ) ) ) {
				// Speeds up by 1 from rest or when already moving in direction q, else brakes by 2,
				// capped at 8, matching Robocode movement rules.
				quadVel = limit( -Rules.MAX_VELOCITY, quadVel + ( q * quadVel >= 0. ? q : 2.*q ), Rules.MAX_VELOCITY );
				quadDir = quadVel == 0. ? quadDir : Intra.sign( quadVel );
				// Keeps the heading perpendicular to the new bearing on the side it already faced,
				// so the path orbits the bot.
				quadHeading = Utils.normalRelativeAngle( quadAngle + ( Math.PI / 2. * ( quadDir
								* Intra.sign( Utils.normalRelativeAngle( quadHeading - 
										quadAngle ) ) ) )) + ( quadDir < 0.d ? Math.PI : 0.d );
				double realHeading = wallSmoothSquare( quadPos, bot.exposePos(),  
						quadHeading, Intra.sign( Utils.normalRelativeAngle( 
								quadHeading - quadAngle ) ), (int) q );
				// while not crimped yet, and wall smoothing bends the heading by at most 5 degrees
				if ( hasCrimped == false && Math.abs( Utils.normalRelativeAngle( quadHeading - realHeading ) ) <= ( ( 5d * Math.PI ) / 180d ) ) {
					if ( q < 0. ) {
						minCrimp.setLocation( quadPos.getX(), quadPos.getY() );
					} 
					else {
						maxCrimp.setLocation( quadPos.getX(), quadPos.getY() );
					}
				}
				// the wall bends the heading by more than 5 degrees: crimped from now on
				else if ( hasCrimped == false ){
					// Once set, hasCrimped stays true, freezing this direction's crimp point.
					hasCrimped = true;
				}
				quadPos = project( quadPos, quadVel, realHeading );
				quadAngle = Math.atan2( quadPos.getX() - bot.getX(), quadPos.getY() - bot.getY() );

				futureList.add( new Future( quadPos.getX(), quadPos.getY(), q  ) );
				
				relTime++;
				
			}
			if ( q == -1 ) {
				
				minPos.setLocation( quadPos );
				
			} 
			else {
				maxPos.setLocation( quadPos );
			}
		}
		return new Point2D[] { minPos, maxPos, minCrimp, maxCrimp };

	}

}
