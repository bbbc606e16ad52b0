/*
 * Builds a cubic spline through the points (x, y) by solving once, in the constructor, for the
 * second derivative at each point, then evaluates either that curve or straight-line pieces on an
 * interval the caller picks. The constructor leaves linear mode on, and setInterpolationType(true)
 * switches reads to the cubic curve. The point arrays are kept by reference, not copied.
 */
package pelbeza;

public class Spline {
    private double y[], x[], y2prime[];
    private int N;

    // 0 - cubic spline, 2 - linear interpolation
    private byte TypeOfSpline = 2;
	
    /**
     * Needs at least two points with x increasing. Both ends are clamped to the first segment's
     * slope, so res[0] works out to zero.
     */
    public Spline(double ax[], double ay[]) {
        double p, sig;
        double endSlope = 0, xn;
        int i, j, k;
        N = ax.length;
        y = ay;
        x = ax;
        y2prime = new double[N];
        double[] res = new double[N];
        // only the cubic spline reads the second derivatives: compute them for it
        TypeOfSpline = 0;
        if (TypeOfSpline == 0) {
            endSlope = (y[1] - y[0]) / (x[1] - x[0]);
            // The -0.5 here and the 0.5 in xn below are the coefficients that clamp the first
            // derivative at each end.
            y2prime[0] = -0.5;
            res[0] = (3.0 / (x[1] - x[0])) * ((y[1] - y[0]) / (x[1] - x[0]) - endSlope);
        } else {
            y2prime[0] = 0.0;
            res[0] = 0;
        }

        // forward sweep of the tridiagonal system for the second derivatives
        for (i = 1; i <= (N - 2); i++)
        {
            j = i - 1;
            k = i + 1;
            // p is where x[i] sits between its neighbours; x = 0, 1, 3 gives p = 1/3.
            p = (x[i] - x[j]) / (x[k] - x[j]);
            sig = (p * y2prime[j]) + 2.0;
            y2prime[i] = (p - 1.0) / sig;
            res[i] = (y[k] - y[i]) / (x[k] - x[i]) - (y[i] - y[j]) / (x[i] - x[j]);
            // res ends up holding the right-hand side divided by each pivot sig, ready for back
            // substitution.
            res[i] = (6.0 * res[i] / (x[k] - x[j]) - p * res[j]) / sig;
        }

        if (TypeOfSpline == 0) {
            xn = 0.5;
            res[N - 1] = (3.0 / (x[N - 1] - x[N - 2])) * (endSlope - (y[N - 1] - y[N - 2]) / (x[N - 1] - x[N - 2]));
        } else {
            xn = 0;
            res[N - 1] = 0;
        }

        // Solves the last equation with the clamped end slope. It needs the forward sweep's values
        // at N-2.
        y2prime[N - 1] = (res[N - 1] - xn * res[N - 2]) / (xn * y2prime[N - 2] + 1.0);

        // back substitution
        for (j = N - 2; j >= 0; j--) {
            y2prime[j] = y2prime[j] * y2prime[j + 1] + res[j];
        }
        // linear interpolation until setInterpolationType(true)
        TypeOfSpline = 2;
    }

    /**
     * i is the index of the right end of the interval holding xx, so it must be at least 1.
     * Finding it is the caller's job.
     */
    public double getInterpolatedValue(double xx, int i) {
        double u, v, result;
        double h;
        if (TypeOfSpline == 2) {
            return LinearInterpolation(xx, i);
        }
        h = x[i] - x[i - 1];
        // u and v weight the left and right points: x[i-1]=0, x[i]=2 and xx=0.5 give u=0.75 and
        // v=0.25.
        u = (x[i] - xx) / h;
        v = (xx - x[i - 1]) / h;
        if (h != 0)
        {
            // The cubic term vanishes at both ends, since u*u*u-u is zero when u is 0 or 1.
            result = (u * y[i - 1] + v * y[i] + ((u * u * u - u) * y2prime[i - 1] + ((v * v * v -
                    v)) * y2prime[i]) * (h * h) / 6.0);
        } else
        {
            result = y[i];
        }

        return (result);
    }

    private double LinearInterpolation(double xx, int i) {
        double result, h, u, v;
        h = x[i] - x[i - 1];
        u = (x[i] - xx) / h;
        v = (xx - x[i - 1]) / h;
        result = u * y[i - 1] + v * y[i];
        return result;
    }

    public double getDerivative(double xx, int i) {
        double result, h, u, v;
        h = x[i] - x[i - 1];
        if (TypeOfSpline == 2) {
            // A straight piece has one slope, so xx is ignored here.
            return (y[i] - y[i - 1]) / h;
        }
        u = (x[i] - xx) / h;
        v = (xx - x[i - 1]) / h;
        if (h != 0) {
            result = (y[i] - y[i - 1]) / h - (3 * u * u - 1) * h * y2prime[i - 1] / 6 + (3 * v * v - 1) * h * y2prime[i] / 6;
        } else {
            result = 0;
        }
        return result;
    }


    /**
     * Passing true selects the cubic spline computed in the constructor.
     */
    public void setInterpolationType(boolean clamped) {
        if (clamped) {
            TypeOfSpline = 0;
        } else {
            TypeOfSpline = 2;
        }
    }

    public boolean getInterpolationType()
    {
        if (TypeOfSpline == 0)
            return true;
        return false;
    }
}
