/*
 * Traces particles through the velocity field given by two JEP evaluators, f for the x component
 * and g for the y component, using an adaptive six-stage embedded Runge-Kutta step. xList and
 * yList are scratch lists: the public methods clear them, directly or through calculatePathLines,
 * an iterateRungeKutta version appends positions, and the result is taken from them. Stream lines
 * integrate with time fixed, while the path, streak and contour methods integrate in time and are
 * built on calculatePathLines. Drawing needs the constructor that takes a Parser and a DrawPanel,
 * and that Parser must already hold a computed Vx grid.
 */
package pelbeza;

import java.util.ArrayList;

import org.nfunk.jep.JEP;

public class RungeKutta {
	/**
	 * Positions appended by the current integration; calculatePathLines returns these list objects
	 * themselves.
	 */
	private ArrayList xList = new ArrayList();
	private ArrayList yList = new ArrayList();

	private double xInit;
	private double yInit;
	private double x0;
	private double xN;
	private double y0;
	private double yN;
	/**
	 * Extents given to the public methods; calculateContourPoints passes them on as this instance
	 * holds them.
	 */
	private double xScale;
	private double yScale;
	private JEP parserF;
	private JEP parserG;
	private Parser parser;
	private DrawPanel panel;
	/**
	 * Simulated time between panel redraws in the drawing integrations.
	 */
	private double redrawDeltaT;

	public RungeKutta(double X0, double XN, double Y0, double YN, JEP f, JEP g) {
		x0 = X0;
		xN = XN;
		y0 = Y0;
		yN = YN;
		parserF = f;
		parserG = g;
	}

	public RungeKutta(double X0, double XN, double Y0, double YN, JEP f, JEP g, Parser parser, DrawPanel panel,
			double deltaT) {
		x0 = X0;
		xN = XN;
		y0 = Y0;
		yN = YN;
		parserF = f;
		parserG = g;
		this.panel = panel;
		this.parser = parser;
		this.redrawDeltaT = deltaT;
	}

	/**
	 * Speed at whatever x, y and t the evaluators currently hold, so callers set the position
	 * first.
	 */
	private double getLocalVector() {
		double u = parserF.getValue();
		double v = parserG.getValue();
		return Math.sqrt(u * u + v * v);
	}

	/**
	 * Uses the speed at the evaluators' current values, which after calculatePathLines are the
	 * last ones that integration set. Fast flow shrinks the step: h=0.5 with speed 5 gives 0.002.
	 * Below speed 1 it returns speed/50 with the sign of h, so speed 0.5 gives 0.01 or -0.01.
	 */
	private double selectIntegrStep(double h) {
		double integrStep;
		double vector = this.getLocalVector();
		if (vector > 1) {
			integrStep = h / vector / 50;
		} else {
			if (h > 0) {
				integrStep = vector / 50;
			} else {
				integrStep = -vector / 50;
			}
		}
		return integrStep;
	}

	/**
	 * False once the point leaves the box or the step or speed falls below 1e-8.
	 */
	private boolean checkLoopValues(double x, double y, double h, int counter, double vector) {
		boolean loopResult = true;
		if ((x < this.x0) || (x > this.xN) || (y < this.y0) || (y > this.yN)) {
			loopResult = false;

		}
		if ((Math.abs(h) < 1e-8) || (vector < 1e-8)) {
			loopResult = false;
		}
		return loopResult;
	}

	/**
	 * An infinite endT uses the box, stall and 10000-point tests; a finite one stops only on time,
	 * once t reaches endT.
	 */
	private boolean checkLoopValues(double x, double y, double h, int counter, double t, double endT, double vector) {
		boolean loopResult = true;
		if (Double.isInfinite(endT)) {
			if ((x < this.x0) || (x > this.xN) || (y < this.y0) || (y > this.yN)) {
				loopResult = false;

			}
			// or when the particle goes round a closed path for ever
			if ((Math.abs(h) < 1e-8) || (vector < 1e-8) || (counter > 10000)) {
				loopResult = false;
			}
		} else {
			if (t >= endT) {
				loopResult = false;
			}
		}
		return loopResult;
	}

	private void setParserValues(double x, double y, double t) {
		parserF.addVariable("x", x);
		parserF.addVariable("y", y);
		parserF.addVariable("t", t);
		parserG.addVariable("x", x);
		parserG.addVariable("y", y);
		parserG.addVariable("t", t);
	}

	private void setParserValues(double x, double y) {
		parserF.addVariable("x", x);
		parserF.addVariable("y", y);
		parserG.addVariable("x", x);
		parserG.addVariable("y", y);
	}

	/**
	 * Builds six slopes, k for x and l for y, each scaled by h; stage i is evaluated at the start
	 * point plus the a[i][j]-weighted earlier slopes. Weights b and bh give two estimates of the
	 * end point. The result holds the b estimate and the absolute x and y gaps to the bh estimate,
	 * used as local error. The stage loop leaves i at 6, so the weight sums cover all six stages.
	 */
	private double[] takeStep(double x, double y, double h) {
		double result[] = new double[4];
		double b[] = new double[6];
		b[0] = 0.09788359788359788;
		b[1] = 0;
		b[2] = 0.4025764895330113;
		b[3] = 0.21043771043771045;
		b[4] = 0;
		b[5] = 0.2891022021456804;
		double bh[] = new double[6];
		bh[0] = 0.10217737268518519;
		bh[1] = 0;
		bh[2] = 0.38390790343915343;
		bh[3] = 0.24459273726851852;
		bh[4] = 0.019321986607142856;
		bh[5] = 0.25;
		double a[][] = new double[6][6];
		a[1][0] = 0.2;
		a[2][0] = 0.075;
		a[2][1] = 0.225;
		a[3][0] = 0.3;
		a[3][1] = -0.9;
		a[3][2] = 1.2;
		a[4][0] = -0.2037037037037037;
		a[4][1] = 2.5;
		a[4][2] = -2.5925925925925926;
		a[4][3] = 1.2962962962962963;
		a[5][0] = 0.029495804398148147;
		a[5][1] = 0.341796875;
		a[5][2] = 0.041594328703703706;
		a[5][3] = 0.40034541377314814;
		a[5][4] = 0.061767578125;
		int i, j;
		double[] k = new double[6];
		double[] l = new double[6];
		double X, Y;
		this.setParserValues(x, y);
		k[0] = h * parserF.getValue();
		l[0] = h * parserG.getValue();
		for (i = 1; i < 6; i++) {
			X = x;
			Y = y;
			for (j = 0; j < i; j++) {
				X = X + a[i][j] * k[j];
				Y = Y + a[i][j] * l[j];
			}
			this.setParserValues(X, Y);
			k[i] = h * parserF.getValue();
			l[i] = h * parserG.getValue();
		}
		X = x;
		for (j = 0; j < i; j++) {
			X = X + b[j] * k[j];
		}
		Y = y;
		for (j = 0; j < i; j++) {
			Y = Y + b[j] * l[j];
		}
		double X1 = x;
		for (j = 0; j < i; j++) {
			X1 = X1 + bh[j] * k[j];
		}
		double Y1 = y;
		for (j = 0; j < i; j++) {
			Y1 = Y1 + bh[j] * l[j];
		}
		result[0] = X;
		result[1] = Y;
		result[2] = Math.abs(X - X1);
		result[3] = Math.abs(Y - Y1);
		return result;
	}

	// step function
	private double[] takeStep(double x, double y, double t, double h) {
		double result[] = new double[4];
		double[][] a = { {}, { 0.2 }, { 0.075, 0.225 }, { 0.3, -0.9, 1.2 }, { -11d / 54d, 2.5, -70d / 27d, 35d / 27d },
				{ 1631d / 55296d, 175d / 512d, 575d / 13824d, 44275d / 110592d, 253d / 4096d } };
		double[] c = { 0, .2, .3, .6, 1d, .875 };
		double[] b = { 37d / 378d, 0, 250d / 621d, 125d / 594d, 0, 512d / 1771d };
		double[] bh = { 2825d / 27648d, 0, 18575d / 48384d, 13525d / 55296d, 277d / 14336d, 1d / 4d };
		double[] k = new double[6];
		double[] l = new double[6];
		this.setParserValues(x, y, t);
		k[0] = h * parserF.getValue();
		l[0] = h * parserG.getValue();
		for (int i = 1; i < 6; i++) {
			double X = x;
			double Y = y;
			double T = t + c[i] * h;
			for (int j = 0; j < i; j++) {
				X = X + a[i][j] * k[j];
				Y = Y + a[i][j] * l[j];
			}
			this.setParserValues(X, Y, T);
			k[i] = h * parserF.getValue();
			l[i] = h * parserG.getValue();
		}
		double X = x;
		for (int j = 0; j < 6; j++) {
			X = X + b[j] * k[j];
		}
		double Y = y;
		for (int j = 0; j < 6; j++) {
			Y = Y + b[j] * l[j];
		}
		double X1 = x;
		for (int j = 0; j < 6; j++) {
			X1 = X1 + bh[j] * k[j];
		}
		double Y1 = y;
		for (int j = 0; j < 6; j++) {
			Y1 = Y1 + bh[j] * l[j];
		}
		result[0] = X;
		result[1] = Y;
		result[2] = Math.abs(X - X1);
		result[3] = Math.abs(Y - Y1);
		return result;
	}

	/**
	 * Scales h by 0.9*(tol/err)^power per axis and keeps the smaller magnitude. Growth is capped
	 * at 5h and shrinking at 0.1h, for either sign of h. Example: h=0.1, tolX/err=32 and power 0.2
	 * give 0.18, tolY/err=1 gives 0.09, so 0.09 is returned. A zero error makes the log infinite,
	 * and the cap then returns 5h.
	 */
	private double getNewStepSize(double errors[], double tolX, double tolY, double h, double power) {
		double hX, hY, result;
		hX = 0.9 * h * Math.exp(Math.log(tolX / errors[2]) * power);
		hY = 0.9 * h * Math.exp(Math.log(tolY / errors[3]) * power);
		if (Math.abs(hX) < Math.abs(hY)) {
			hY = hX;
		}
		if (h > 0) {
			if (hY > h) {
				result = Math.min(hY, 5 * h);
			} else {
				result = Math.max(hY, 0.1 * h);
			}
		} else {
			if (hY < h) {
				result = Math.max(hY, 5 * h);
			} else {
				result = Math.min(hY, 0.1 * h);
			}
		}
		return result;
	}

	/**
	 * Walks from (xInit, yInit) with time fixed, appending each position before its step, and
	 * stops when checkLoopValues fails or 10000 points are reached.
	 */
	private void iterateRungeKutta(double w) {
		double tolX, tolY;
		double x, y, u, v, vector, h;
		double tol = 1e-8;
		double eps = 1e-30;
		double power = 0.2;
		double tolCorrect = 0.25;
		int pointsCount = xList.size();
		double err[] = new double[4];
		double vs[] = new double[4];
		x = xInit;
		y = yInit;
		this.setParserValues(x, y);
		vector = this.getLocalVector();
		// Dividing by speed makes the first step cover about w in distance: w=0.1 at speed 2 gives
		// h=0.05.
		h = w / vector;
		do {
			xList.add(new Double(x));
			yList.add(new Double(y));
			pointsCount++;
			err = this.takeStep(x, y, h);
			this.setParserValues(x, y);
			u = parserF.getValue();
			v = parserG.getValue();
			// The tolerance is relative to position and step size: x=2, h=0.01, u=3 gives
			// 1e-8*(2+0.03)=2.03e-8.
			tolX = tol * (Math.abs(x) + Math.abs(h * u) + eps);
			tolY = tol * (Math.abs(y) + Math.abs(h * v) + eps);
			if ((err[2] < tolX) && (err[3] < tolY)) {
				x = err[0];
				y = err[1];
				h = this.getNewStepSize(err, tolX, tolY, h, power);
			} else {
				// A rejected step is shrunk with exponent 0.25, and the smaller step is taken
				// without a new error check.
				h = this.getNewStepSize(err, tolX, tolY, h, tolCorrect);
				vs = this.takeStep(x, y, h);
				x = vs[0];
				y = vs[1];
			}
			// Speed at the start of the step, used by the stall test.
			vector = Math.sqrt(u * u + v * v);
			// a stream line that closes on itself inside the grid would go round for ever
		} while (this.checkLoopValues(x, y, h, pointsCount, vector) && (pointsCount < 10000));
		// The final position is appended even when it lies outside the box.
		xList.add(new Double(x));
		yList.add(new Double(y));
	}

	/**
	 * Time-dependent version of the walk above, starting at time t and advancing currentT by each
	 * step taken. When drawing is on, it also redraws the field and the path so far.
	 */
	private void iterateRungeKutta(double t, double w, double endT, boolean needToDraw) {
		double tolX, tolY;
		double x, y, u, v, vector, h;
		double currentT = t;
		int counter = 0;
		double tol = 1e-8;
		double eps = 1e-30;
		double power = 0.2;
		double tolCorrect = 0.25;
		int pointsCount = xList.size();
		double err[] = new double[4];
		double temp[] = new double[4];
		x = xInit;
		y = yInit;
		this.setParserValues(x, y, t);
		vector = this.getLocalVector();
		h = w / vector;
		do {
			xList.add(new Double(x));
			yList.add(new Double(y));
			// Redraws once per redrawDeltaT of elapsed time: with redrawDeltaT 0.5, t=0 and
			// currentT=1.2, the floor is 2 > counter 0, so it redraws and counter becomes 2.
			if ((needToDraw) && ((Math.floor((currentT - t) / this.redrawDeltaT) > counter))) {
				counter = (int) Math.floor((currentT - t) / this.redrawDeltaT);
				this.redrawVectorField(currentT);
				this.drawAnimation(xList, yList);
			}
			pointsCount++;
			// Clips the step so it lands on endT instead of jumping past it; an infinite endT
			// never clips.
			if (h > 0) {
				if (currentT + h > endT) {
					h = endT - currentT + eps;
				}
			} else {
				if (currentT + h < endT) {
					h = endT - currentT - eps;
				}
			}
			err = this.takeStep(x, y, currentT, h);
			this.setParserValues(x, y, currentT);
			u = parserF.getValue();
			v = parserG.getValue();
			tolX = tol * (Math.abs(x) + Math.abs(h * u) + eps);
			tolY = tol * (Math.abs(y) + Math.abs(h * v) + eps);
			if ((err[2] < tolX) && (err[3] < tolY)) {
				x = err[0];
				y = err[1];
				currentT += h;
				h = this.getNewStepSize(err, tolX, tolY, h, power);
			} else {
				h = this.getNewStepSize(err, tolX, tolY, h, tolCorrect);
				temp = this.takeStep(x, y, currentT, h);
				x = temp[0];
				y = temp[1];
				currentT += h;
			}
			vector = Math.sqrt(u * u + v * v);
			// For backward integration the two times are passed swapped, so the finite-end test
			// then stops once currentT has come down to endT.
			if (w > 0) {
				if (!this.checkLoopValues(x, y, h, pointsCount, currentT, endT, vector)) {
					break;
				}
			} else {
				if (!this.checkLoopValues(x, y, h, pointsCount, endT, currentT, vector)) {
					break;
				}
			}
		} while (true);
		xList.add(new Double(x));
		yList.add(new Double(y));
	}

	// find stream lines for 1 point
	public ArrayList[] calculateStreamLines(double x, double y, double h, double extX, double extY) {
		// Integrates forward with h, then backward with -h. The backward half is reversed and put
		// first, so the list runs upstream to downstream through the seed, which appears twice
		// where the halves meet.
		xScale = extX;
		yScale = extY;
		xInit = x;
		yInit = y;
		xList.clear();
		yList.clear();
		this.iterateRungeKutta(h);
		ArrayList xListTemp = new ArrayList(xList);
		ArrayList yListTemp = new ArrayList(yList);
		xList.clear();
		yList.clear();
		this.iterateRungeKutta(-h);
		xList = Utils.reverseArrayList(xList);
		yList = Utils.reverseArrayList(yList);
		xList.addAll(xListTemp);
		yList.addAll(yListTemp);
		ArrayList[] result = { xList, yList };
		return result;
	}

	public ArrayList[] calculatePathLines(double x, double y, double t, double endT, double h, double extX,
			double extY, boolean needToDrawAnimation) {
		xScale = extX;
		yScale = extY;
		xInit = x;
		yInit = y;
		xList.clear();
		yList.clear();
		this.iterateRungeKutta(t, h, endT, needToDrawAnimation);
		ArrayList[] result = { xList, yList };
		return result;
	}

	public ArrayList[] calculateStreakLines(double x, double y, double t, double t0, double h, int nWritingPoints,
			double extX, double extY) {
		// Releases particles from (x, y) at ever earlier times and integrates each one up to t;
		// the endpoints, newest release last, form the streak.
		int counter0 = 0;
		ArrayList streakX = new ArrayList();
		ArrayList streakY = new ArrayList();
		ArrayList[] result = new ArrayList[2];
		this.setParserValues(x, y, 0);
		double currentT = t;
		double startX = x;
		double startY = y;
		double nextX, nextY;
		double dt;
		double dist;
		ArrayList[] pathLine;
		double counter = 0;
		do {
			dt = h;
			counter0++;
			// particles released from the same point at ever earlier times, integrated up to t
			pathLine = this.calculatePathLines(x, y, currentT, t, h, extX, extY, false);
			// The release time moves back by a step sized from the speed the evaluators hold after
			// that path line.
			dt = selectIntegrStep(dt);
			currentT = currentT - dt;
			int lastIndex = pathLine[0].size() - 1;
			nextX = ((Double) pathLine[0].get(lastIndex)).doubleValue();
			nextY = ((Double) pathLine[1].get(lastIndex)).doubleValue();
			streakX.add(new Double(nextX));
			streakY.add(new Double(nextY));
			if ((Math.floor(((t - currentT) / this.redrawDeltaT)) > counter)) {
				counter = (int) Math.floor((t - currentT) / this.redrawDeltaT);
				this.redrawVectorField(currentT);
				this.drawAnimation(streakX, streakY);
			}
			// A speed of 1 is passed, so only the box and step-size tests can end the streak here.
			if (!this
					.checkLoopValues(nextX, nextY, dt, counter0, 1)) {
				break;
			}
			dist = Math.sqrt((nextX - startX) * (nextX - startX) + (nextY - startY) * (nextY - startY));
			startX = nextX;
			startY = nextY;
		} while (!((dist < 1e-6) & (counter0 > 1)));
		result[0] = streakX;
		result[1] = streakY;
		return result;
	}

	/**
	 * Moves each contour point from t0 to endT, flipping the sign of h when going back in time,
	 * and keeps only the final positions in input order.
	 */
	public ArrayList[] calculateContourPoints(ArrayList x0, ArrayList y0, double t0, double endT, double h) {
		int ptsCount = x0.size();
		ArrayList[] pathLine;
		ArrayList[] result = new ArrayList[2];
		ArrayList pointsX = new ArrayList();
		ArrayList pointsY = new ArrayList();
		for (int i = 0; i < ptsCount; i++) {
			double x = ((Double) x0.get(i)).doubleValue();
			double y = ((Double) y0.get(i)).doubleValue();
			if (t0 < endT) {
				pathLine = this.calculatePathLines(x, y, t0, endT, h, xScale, yScale, false);
			} else {
				pathLine = this.calculatePathLines(x, y, t0, endT, -h, xScale, yScale, false);
			}
			int lastIndex = pathLine[0].size() - 1;
			double x1 = ((Double) pathLine[0].get(lastIndex)).doubleValue();
			double y1 = ((Double) pathLine[1].get(lastIndex)).doubleValue();
			pointsX.add(new Double(x1));
			pointsY.add(new Double(y1));
		}
		result[0] = pointsX;
		result[1] = pointsY;
		return result;
	}

	private void drawAnimation(ArrayList x, ArrayList y) {
		ArrayList[] points = { x, y };
		this.panel.drawAnimationLines(points);
	}

	/**
	 * Needs parser.Vx to exist already for its size. Recomputing the grids also moves the shared
	 * evaluators to currentT and a grid point; the next time step sets its own values before
	 * evaluating.
	 */
	private void redrawVectorField(double currentT) {
		// as in MyApplet, a part left undefined at this time is drawn as zero
		double[][] u = new double[parser.Vx.length][parser.Vx.length];
		double[][] v = new double[parser.Vx.length][parser.Vx.length];
		this.parser.setTime(currentT);
		try {
			u = this.parser.calculateF();
			v = this.parser.calculateG();
		} catch (UndefinedValueException err) {
			;
		}
		this.panel.setV(u, v);
		this.panel.normalizeVectorField();
		this.panel.paintImmediately(0, 0, this.panel.getWidth(), this.panel.getHeight());
	}
}
