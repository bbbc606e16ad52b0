package pelbeza;

import java.util.ArrayList;

/**
 * Circulation of the field (F, G) along a closed spline through the given points, using cumulative
 * chord length as the parameter.
 */
public class Integration {
    private double[] x, y, S;
    private Spline xSpline, ySpline;
    private Parser parser;
    private double sTrapzd;
    private double EPS = 0.0001;

    /**
     * Konstruktor
     * @param x arraylist
     * @param y arraylist
     * @param parser parser of the field functions
     */
    public Integration(ArrayList x, ArrayList y, Parser parser) {
        this.parser = parser;
        int size = x.size();
        this.x = new double[size];
        this.y = new double[size];
        for (int i = 0; i < size; i++) {
            this.x[i] = ((Double) x.get(i)).doubleValue();
            this.y[i] = ((Double) y.get(i)).doubleValue();
        }
        // S has to exist before the splines are built, since both splines take it as their knots.
        calculateSKoeffs();
        xSpline = new Spline(S, this.x);
        ySpline = new Spline(S, this.y);
    }

    /**
     * @return circulation value
     */
    public double getCirculationValue() {
        double sum = 0;
        // Interval i spans S[i-1]..S[i]. With fewer than two points the loop does not run and the
        // sum is 0.
        for (int i = 1; i < x.length; i++) {
            sum += getIntervalIntegralQSimp(i);
        }
        return sum;
    }

    /**
     * @param s parameter
     * @param i interval number
     * @return F(x(s), y(s)) * x'(s) + G(x(s), y(s)) * y'(s)
     */
    private double F(double s, int i) {
        double xs = xSpline.getInterpolatedValue(s, i);
        double ys = ySpline.getInterpolatedValue(s, i);
        return parser.getFValue(xs, ys) * xSpline.getDerivative(s, i) +
                parser.getGValue(xs, ys) * ySpline.getDerivative(s, i);
    }

    /**
     * Trapezoidal rule refinement step
     * @param num interval index
     * @param n iteration number
     * @return integral on interval with step checked up
     */
    private double trapzd(int num, int n) {
        double x, tnm, sum, del;
        int it, j;

        // Successive calls must use n = 1, 2, 3, and so on, because sTrapzd carries the previous
        // estimate. Call n adds 2^(n-2) midpoints, e.g. n = 3 adds 2.
        if (n == 1) {
            sTrapzd = 0.5 * (S[num] - S[num - 1]) * (F(S[num - 1], num) + F(S[num], num));
        } else {
            it = 1;
            for (j = 1; j < n - 1; j++) {
                it <<= 1;
            }
            tnm = it;
            del = (S[num] - S[num - 1]) / tnm;
            x = S[num - 1] + 0.5 * del;
            for (sum = 0.0, j = 1; j <= it; j++, x += del) {
                sum += F(x, num);
            }
            sTrapzd = 0.5 * (sTrapzd + (S[num] - S[num - 1]) * sum / tnm);
        }
        return sTrapzd;
    }

    /**
     * Returns integral on given interval value
     * @param numOfInterval
     */
    private double getIntervalIntegralQSimp(int numOfInterval) {
        int j;
        double s, st, ost = 0.0, os = 0.0;
        final int JMAX = 20;
        int go = 1;
        s = 0.0;
        for (j = 1; j <= JMAX; j++) {
            if (go == 0) {

                break;
            }
            st = trapzd(numOfInterval, j);
            // Simpson estimate built from two trapezoid estimates: (4 * T_2n - T_n) / 3.
            s = (4.0 * st - ost) / 3.0;
            // Convergence is checked only after six refinements. If it never converges, the
            // estimate from JMAX = 20 is returned.
            if (j > 5)
                if (Math.abs(s - os) < EPS || (s == 0.0 && os == 0.0))
                    go = 0;
            os = s;
            ost = st;
            if (j == JMAX) {
                go = 1;
            }
        }
        return s;
    }

    /**
     * Calculates the cumulative chord lengths S that correspond to x and y
     */
    public void calculateSKoeffs() {
        int i;
        int n = x.length;
        S = new double[n];
        S[0] = 0;
        for (i = 1; i < n; i++) {
            // Example: points (0,0) and (3,4) give S = [0, 5].
            S[i] = S[i - 1] + Math.sqrt((x[i] - x[i - 1]) * (x[i] - x[i - 1]) + (y[i] - y[i - 1]) * (y[i] - y[i - 1]));
        }
    }

    /**
     *
     * @param numOfPoints on each interval
     * @return interpolated x and y coordinates, closed with the first point
     */
    public ArrayList[] getInterpolatedPoints(int numOfPoints) {
        ArrayList xValues = new ArrayList();
        ArrayList yValues = new ArrayList();
        int i, j;
        double xs, ys;
        // Each interval gives numOfPoints samples without its end point. The curve is then closed
        // by re-evaluating s = 0, so the total is (n - 1) * numOfPoints + 1 points.
        for (i = 1; i < S.length; i++) {
            double dS = (S[i] - S[i - 1]) / numOfPoints;
            for (j = 0; j < numOfPoints; j++) {
                double s = S[i - 1] + j * dS;
                xs = xSpline.getInterpolatedValue(s, i);
                ys = ySpline.getInterpolatedValue(s, i);
                xValues.add(new Double(xs));
                yValues.add(new Double(ys));
            }
        }
        xs = xSpline.getInterpolatedValue(0.0, 1);
        ys = ySpline.getInterpolatedValue(0.0, 1);
        xValues.add(new Double(xs));
        yValues.add(new Double(ys));
        return new ArrayList[]{xValues, yValues};
    }

    /**
     * Changes interpolation type
     * @param status interpolation type
     */
    public void setInterpolationType(boolean status) {
        xSpline.setInterpolationType(status);
        ySpline.setInterpolationType(status);
    }

    /**
     *
     * @return interpolation type
     * @see #setInterpolationType(boolean)
     */
    public boolean getInterpolationType() {
        return xSpline.getInterpolationType();
    }
}
