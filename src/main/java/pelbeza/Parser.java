/*
 * Evaluates two user-entered expressions in x, y and t, one per velocity component, over a square
 * grid, and hands the same two JEP evaluators to RungeKutta for stream, path, streak and contour
 * tracing. setParameters has to run before the grid or tracing calls, because it fixes the box and
 * the grid steps they use. The evaluators are shared, and each RungeKutta sets x, y and t in them,
 * so the variable values left after any call are whatever the last integration wrote. Vx and Vy
 * keep the latest grids, and RungeKutta reads them to size its redraws.
 */
package pelbeza;

import java.util.ArrayList;

import org.nfunk.jep.JEP;

public class Parser {
	private String expressionF = "";
	private String expressionG = "";

	/**
	 * Latest grid from calculateF, indexed [x index][y index]; package-visible so RungeKutta can
	 * take its size when redrawing.
	 */
	double[][] Vx;
	double[][] Vy;

	private int numberOfPoints;
	private double x0;
	private double y0;
	private double xN;
	private double yN;
	/**
	 * Set by setParameters and setTime; it reaches the evaluators only when a grid or stream line
	 * call copies it in.
	 */
	private double t = 0;

	private double xStep;
	private double yStep;

	private JEP parserF = new JEP();
	private JEP parserG = new JEP();
	
	RungeKutta rk;

	/**
	 * The variables are declared before parsing so the expressions may use x, y and t; their zero
	 * values are overwritten before any evaluation.
	 */
	public Parser(String f, String g) {
		this.expressionF = f;
		this.expressionG = g;
		parserF.addStandardFunctions();
		parserG.addStandardFunctions();
		parserF.addStandardConstants();
		parserG.addStandardConstants();
		parserF.addVariable("x", 0);
		parserF.addVariable("y", 0);
		parserF.addVariable("t", 0);
		parserG.addVariable("x", 0);
		parserG.addVariable("y", 0);
		parserG.addVariable("t", 0);
		parserF.parseExpression(f);
		parserG.parseExpression(g);
	}

	/**
	 * Only stores the strings. The evaluators reparse them at the next calculateF or calculateG,
	 * so until then getFValue and getGValue keep using the previously parsed expressions.
	 */
	public void setExpressions(String f, String g) {
		expressionF = f;
		expressionG = g;
	}

	public void setParameters(int points, double x0, double xN, double y0, double yN, double t) {
		numberOfPoints = points;
		this.x0 = x0;
		this.xN = xN;
		this.y0 = y0;
		this.yN = yN;
		this.t = t;

		// Both grid steps come from the box and the point count, so the grid is numberOfPoints by
		// numberOfPoints.
		xStep = Utils.getStep(this.x0, this.xN, numberOfPoints);
		yStep = Utils.getStep(this.y0, this.yN, numberOfPoints);
	}
	
	public void setTime (double newT){
		t = newT;
	}

	private void setParserFValues(double x, double y) {
		parserF.addVariable("x", x);
		parserF.addVariable("y", y);
	}

	private void setParserGValues(double x, double y) {
		parserG.addVariable("x", x);
		parserG.addVariable("y", y);
	}
	
	/**
	 * t is left as whatever was last set in parserF, which may be a time written by an
	 * integration.
	 */
	public double getFValue (double x, double y){
		setParserFValues (x, y);
		return parserF.getValue();
	}
	
	public double getGValue (double x, double y){
		setParserGValues (x, y);
		return parserG.getValue();
	}

	/**
	 * Reparses so that setExpressions takes effect, then fills Vx with f at (x0 + i*xStep, y0 +
	 * j*yStep); for example x0=0, xStep=0.5, i=2, y0=-1, yStep=0.5, j=1 gives the point (1, -0.5).
	 * At the first NaN or infinite value it throws with that point, and Vx is left as a partly
	 * filled new array.
	 */
	public double[][] calculateF() throws UndefinedValueException {
		Vx = new double[numberOfPoints][numberOfPoints];
		parserF.parseExpression(expressionF);
		parserF.addVariable("x", x0);
		parserF.addVariable("y", y0);
		parserF.addVariable("t", t);
		for (int i = 0; i < numberOfPoints; i++) {
			parserF.addVariable("x", x0 + i * xStep);
			for (int j = 0; j < numberOfPoints; j++) {
				parserF.addVariable("y", y0 + j * yStep);
				Vx[i][j] = parserF.getValue();
				if (valueIsUndefined(Vx[i][j])) {
					throw new UndefinedValueException(x0 + i * xStep, y0 + j * yStep);
				}
			}
		}
		return Vx;
	}

	/**
	 * Same walk as calculateF, for g into Vy.
	 */
	public double[][] calculateG() throws UndefinedValueException {
		Vy = new double[numberOfPoints][numberOfPoints];
		parserG.parseExpression(expressionG);
		parserG.addVariable("x", x0);
		parserG.addVariable("y", y0);
		parserG.addVariable("t", t);
		for (int i = 0; i < numberOfPoints; i++) {
			parserG.addVariable("x", x0 + i * xStep);
			for (int j = 0; j < numberOfPoints; j++) {
				parserG.addVariable("y", y0 + j * yStep);
				Vy[i][j] = parserG.getValue();
				if (valueIsUndefined(Vy[i][j])) {
					throw new UndefinedValueException(x0 + i * xStep, y0 + j * yStep);
				}
			}
		}
		return Vy;
	}

	private boolean valueIsUndefined(double f) {
		if ((Double.isNaN(f) || Double.isInfinite(f))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Stream lines freeze the field at the stored t, so t is copied into both evaluators first;
	 * the stream integration then moves only x and y.
	 */
	public ArrayList[] calculateStreamLines (double x, double y, double step, double extX, double extY) {
		parserF.addVariable("t", t);
		parserG.addVariable("t", t);
		rk = new RungeKutta (x0, xN, y0, yN, parserF, parserG);
		ArrayList[] result = rk.calculateStreamLines(x, y, step, extX, extY);
		return result;
	}
	
	/**
	 * endT is infinite, so the path runs until it leaves the box, stalls or passes 10000 points,
	 * and the panel is redrawn every redrawDeltaT of simulated time.
	 */
	public ArrayList[] calculatePathLines (double x, double y, double t0, double step, double extX, double extY, double redrawDeltaT, DrawPanel panel) {
		rk = new RungeKutta (x0, xN, y0, yN, parserF, parserG, this, panel, redrawDeltaT);
		ArrayList[] result = rk.calculatePathLines (x, y, t0, Double.POSITIVE_INFINITY, step, extX, extY, true);
		return result;
	}
	
	public ArrayList[] calculateStreakLines (double x, double y, double t, double t0, double step, int n, double extX, double extY, DrawPanel panel, double redrawDeltaT) {
		rk = new RungeKutta (x0, xN, y0, yN, parserF, parserG, this, panel, redrawDeltaT);
		ArrayList[] result = rk.calculateStreakLines(x, y, t, t0, step, n, extX, extY);
		return result;
	}
	
	/**
	 * The lists hold the contour's points at startT, and the result holds their positions at endT.
	 */
	public ArrayList[] calculateContourPoints (ArrayList x0, ArrayList y0, double startT, double endT, double step) {
		rk = new RungeKutta (this.x0, this.xN, this.y0, this.yN, parserF, parserG);
		ArrayList[] result = rk.calculateContourPoints (x0, y0, startT, endT, step);
		// the circulation on the new contour is taken at its time
		parserF.addVariable("t", endT);
		parserG.addVariable("t", endT);
		return result;
	}
}
