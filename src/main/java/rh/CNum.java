/*
 * Mutable complex number with chainable arithmetic. scale, add, sub, mul and div change this
 * instance and return it, while scaleCopy and mulCopy leave it unchanged and return a new one.
 */
package rh;

class CNum
{
    private double real;
    private double i;
    
    CNum(double r, double imaginary)
    {
        real = r;
        i = imaginary;
    }
    
    CNum scaleCopy(double c)
    {
        return new CNum(real * c, i * c);
    }
    
    CNum scale(double c)
    {
        real *= c;
        i *= c;
        return this;
    }
    
    CNum add(CNum num)
    {
        real += num.real;
        i += num.i;
        return this;
    }
    
    CNum sub(CNum num)
    {
        real -= num.real;
        i -= num.i;
        return this;
    }
    
    CNum mul(CNum num)
    {
        // The new real part is held in a local because the new imaginary part on the next line
        // still needs the old real value. Example: (1+2i)(3+4i) gives -5+10i.
        double newReal = real * num.real - i * num.i;
        i = real * num.i + i * num.real;
        real = newReal;
        return this;
    }

    CNum mulCopy(CNum num)
    {
        return new CNum(real, i).mul(num);
    }
    
    CNum div(CNum num)
    {
        // Division multiplies by the conjugate and divides by the squared magnitude. A zero
        // divisor makes denom 0, so both parts become NaN or infinite.
        double denom = num.real * num.real + num.i * num.i;
        double newReal = (real * num.real + i * num.i) / denom;
        i = (i * num.real - real * num.i) / denom;
        real = newReal;
        return this;
    }
    
    double magnitude()
    {
        return Math.sqrt(real * real + i * i);
    }
    
    double theta()
    {
        // This is the math angle from the positive real axis, unlike the compass-style atan2(dx,
        // dy) bearings in IncomingProblem.
        return Math.atan2(i, real);
    }

    double real()
    {
        return real;
    }
    
    double imag()
    {
        return i;
    }
    
    @Override
    public String toString()
    {
        return "(" + real + "+" + i + "i)";
    }
}
