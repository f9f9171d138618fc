package rh;

import java.awt.geom.Point2D;

/**
 * A predicted enemy position with the direction of travel that led there: -1 or 1, or 0 when the
 * enemy was nearly stopped.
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
