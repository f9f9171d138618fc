package rh;

import java.awt.geom.Point2D;

/**
 * A point that also carries a fixed direction, stored in radians or degrees as the caller supplies
 * it.
 */
class Future extends Point2D.Double  
{
    private final double dir;
    
    Future(double x, double y, double direction)
    {
        super(x, y);
        dir = direction;
    }
    
    double dir()
    {
        return dir;
    }
}
