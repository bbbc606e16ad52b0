/*
 * Plots a 2D vector field inside a fixed pixel box (x from 100 to 500, y from 0 to 400), with
 * overlays drawn on top. The box contents are a white background, a labelled grey grid and one red
 * segment per grid node built from Vx and Vy. Public methods such as drawLines,
 * drawAnimationLines, drawWarning and drawContour only store data and raise flags; paintComponent
 * reads those flags and does all drawing. setParameters must run before painting because it builds
 * the grid arrays and scales. World points map to pixels as (x - x0) * xScale + xFirstPoint and
 * yLastPoint - (y - y0) * yScale, so world y grows upward on screen.
 */
package pelbeza;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.JPanel;

public class DrawPanel extends JPanel {

    private int numberOfPoints;
    private boolean normalize;
    /**
     * xScale and yScale are multiplied by world offsets to give pixel offsets, so they act as
     * pixels per world unit along each axis.
     */
    private double x0, xN, y0, yN, xScale, yScale;
    int xGrid[], yGrid[];
    double xGridValue[], yGridValue[];
    private double xStep;
    private double yStep;
    /**
     * Vx[i][k] pairs x column i with a row index k counted from the bottom; drawVectorField reads
     * row numberOfPoints - j - 1 for screen row j.
     */
    private double Vx[][], Vy[][];

    private int xFirstPoint = 100;
    private int yFirstPoint = 0;
    private int xLastPoint = 500;
    private int yLastPoint = 400;
    private int cellSize;

    private boolean clicked = false;
    private boolean warning = false;
    /**
     * Each entry is an ArrayList[2] of Double x and y values; colorIndex holds a parallel Integer
     * index into colorArray for the entry at the same position.
     */
    private ArrayList linesCoords = new ArrayList();
    private int xClick;
    private int yClick;

    private int[] xContour, yContour;
    private boolean contour;

    private ArrayList[] animationLineCoords;
    private boolean animationInProgress;

    private Color[] colorArray = new Color[5];
    private ArrayList colorIndex = new ArrayList();
    private int activeColor = 0;

    public DrawPanel(int numberOfPoints, double x0, double xN, double y0, double yN,
                     double Vx[][], double Vy[][], boolean normalize) {
        setParameters(numberOfPoints, x0, xN, y0, yN, Vx, Vy, normalize);
        colorArray[0] = Color.blue;
        colorArray[1] = new Color(0, 64, 0);
        colorArray[2] = new Color(128, 0, 128);
        colorArray[3] = new Color(128, 64, 0);
        colorArray[4] = new Color(0, 64, 64);

    }

    public void setParameters(int numberOfPoints, double x0, double xN, double y0, double yN,
                              double Vx[][], double Vy[][], boolean normalize) {
        this.numberOfPoints = numberOfPoints;
        this.normalize = normalize;
        this.Vx = Vx;
        this.Vy = Vy;
        // Integer division: 400 / 20 gives 20 pixels; more than 400 points gives 0, and zero
        // points throws ArithmeticException.
        cellSize = (yLastPoint - yFirstPoint) / this.numberOfPoints;
        this.x0 = x0;
        this.xN = xN;
        this.y0 = y0;
        this.yN = yN;
        xScale = Utils.getScale(xN - x0, xLastPoint - xFirstPoint);
        yScale = Utils.getScale(yN - y0, yLastPoint - yFirstPoint);
        // The int division happens before widening to double, so 400 / 30 yields 13.0, not 13.33,
        // and the last grid line stops short of xLastPoint.
        xStep = (xLastPoint - xFirstPoint) / numberOfPoints;
        yStep = (yLastPoint - yFirstPoint) / numberOfPoints;
        // setGridValues reads xGrid and yGrid, so the pixel grid must be built first.
        setGrid();
        setGridValues();
    }

    /**
     * Only the arrays are replaced; both dimensions must still be at least numberOfPoints, since
     * the grid is not rebuilt here.
     */
    public void setV(double[][] Vx, double[][] Vy) {
        this.Vx = Vx;
        this.Vy = Vy;
    }

    private void setGrid() {
        xGrid = new int[numberOfPoints];
        yGrid = new int[numberOfPoints];
        for (int i = 0; i < numberOfPoints; i++) {
            xGrid[i] = xFirstPoint + (int) (xStep * i);
            yGrid[i] = yFirstPoint + (int) (yStep * i);
        }
    }

    private void setGridValues() {
        xGridValue = new double[numberOfPoints];
        yGridValue = new double[numberOfPoints];
        for (int i = 0; i < numberOfPoints; i++) {
            // Inverts the world-to-pixel mapping; y is measured up from yLastPoint, so yGrid 0
            // maps to (400 / yScale) + y0.
            xGridValue[i] = (xGrid[i] - xFirstPoint) / xScale + x0;
            yGridValue[i] = (yLastPoint - yGrid[i]) / yScale + y0;
        }
    }

    private void drawGrid(Graphics g) {
        for (int i = 0; i < numberOfPoints; i++) {
            g.setColor(Color.gray);
            g.drawLine(xGrid[i], yFirstPoint, xGrid[i], yLastPoint);
            g.drawLine(xFirstPoint, yGrid[i], xLastPoint, yGrid[i]);
            String xGridElement = Float.toString((float) xGridValue[i]);
            String yGridElement = Float.toString((float) yGridValue[i]);
            // Only even-indexed lines get labels. x labels sit one step below the box, and y
            // labels sit two steps left of it.
            if (i%2 == 0) {
                g.drawString(xGridElement, xGrid[i] - (int) (xStep / 2), yLastPoint + (int) yStep);
                g.drawString(yGridElement, xFirstPoint - (int) (2 * xStep), yGrid[i]);
            }
        }
    }

    private void setClipStatus(Graphics g, boolean status) {
        if (status) {
            // Clipping to the plot box keeps long segments out of the label area; passing null
            // removes the clip again.
            g.setClip(xFirstPoint, yFirstPoint, xLastPoint - xFirstPoint, yLastPoint - yFirstPoint);
        } else {
            g.setClip(null);
        }
    }

    private void drawVectorField(Graphics g) {
        setClipStatus(g, true);
        int x1, y1;
        for (int i = 0; i < numberOfPoints; i++) {
            for (int j = 0; j < numberOfPoints; j++) {
                if (normalize) {
                    // Each segment starts one yStep below grid line j. Normalized vectors scale by
                    // cellSize, others by the axis scale, and Vy is subtracted because screen y
                    // grows downward. For example, cellSize 20 with Vx 0.5 and Vy 1 ends 10 px
                    // right and 20 px up.
                    x1 = (int) (xGrid[i] + Vx[i][numberOfPoints - j - 1] * cellSize);
                    y1 = (int) (yGrid[j] + yStep - Vy[i][numberOfPoints - j - 1] * cellSize);
                } else {
                    x1 = (int) (xGrid[i] + Vx[i][numberOfPoints - j - 1] * xScale);
                    y1 = (int) (yGrid[j] + yStep - Vy[i][numberOfPoints - j - 1] * yScale);
                }
                g.setColor(Color.red);
                g.drawLine(xGrid[i], yGrid[j] + (int) yStep, x1, y1);
            }
        }
        setClipStatus(g, false);
    }

    public void normalizeVectorField() {
        if (normalize) {
            Utils.normalizeVectorField(Vx, Vy);
        }
    }

    public double getXScale() {
        return xScale;
    }

    public double getYScale() {
        return yScale;
    }

    public int getXFirstPoint() {
        return xFirstPoint;
    }

    public int getYLastPoint() {
        return yLastPoint;
    }

    /**
     * Both lists are copied, so later changes to the caller's lists do not alter the stored line.
     * Adding the active color and the copy together keeps colorIndex and linesCoords aligned by
     * index.
     */
    public void drawLines(ArrayList[] coords) {
        clicked = true;
        ArrayList[] coordsCopy = {
                new ArrayList(coords[0]), new ArrayList(coords[1])
        };
        colorIndex.add(new Integer(activeColor));
        linesCoords.add(coordsCopy);
        warning = false;
    }

    private void drawLines(Graphics g) {
        setClipStatus(g, true);
        for (int i = 0; i < linesCoords.size(); i++) {
            int color = ((Integer) colorIndex.get(i)).intValue();
            g.setColor(colorArray[color]);
            ArrayList[] coords = (ArrayList[]) linesCoords.get(i);
            int size = coords[0].size();
            double arrX[] = new double[size];
            double arrY[] = new double[size];
            for (int j = 0; j < size; j++) {
                arrX[j] = ((Double) coords[0].get(j)).doubleValue();
                arrY[j] = ((Double) coords[1].get(j)).doubleValue();
            }
            // A line of n points yields n - 1 segments; one or zero points draws nothing.
            for (int j = 0; j < arrX.length - 1; j++) {
                g.drawLine((int) ((arrX[j] - x0) * xScale + xFirstPoint),
                        (int) (yLastPoint - (arrY[j] - y0) * yScale),
                        (int) ((arrX[j + 1] - x0) * xScale + xFirstPoint),
                        (int) (yLastPoint - (arrY[j + 1] - y0) * yScale));
            }
        }
        setClipStatus(g, false);
        g.setColor(Color.blue);
    }

    /**
     * Cycles through indices 0 to 4 and only affects lines added after the change.
     */
    void changeColor() {
        activeColor++;
        if (activeColor == colorArray.length) {
            activeColor = 0;
        }
    }

    /**
     * Unlike drawLines, the caller's array is kept without copying, so edits to it show on the
     * next repaint.
     */
    public void drawAnimationLines(ArrayList[] coords) {
        animationInProgress = true;
        animationLineCoords = coords;
        warning = false;
    }

    private void drawAnimationLines(Graphics g) {
        setClipStatus(g, true);
        int size = animationLineCoords[0].size();
        double arrX[] = new double[size];
        double arrY[] = new double[size];
        for (int j = 0; j < size; j++) {
            arrX[j] = ((Double) animationLineCoords[0].get(j)).doubleValue();
            arrY[j] = ((Double) animationLineCoords[1].get(j)).doubleValue();
        }
        g.setColor(Color.blue);
        for (int j = 0; j < arrX.length - 1; j++) {
            g.drawLine((int) ((arrX[j] - x0) * xScale + xFirstPoint),
                    (int) (yLastPoint - (arrY[j] - y0) * yScale),
                    (int) ((arrX[j + 1] - x0) * xScale + xFirstPoint),
                    (int) (yLastPoint - (arrY[j + 1] - y0) * yScale));
        }
        setClipStatus(g, false);
    }

    /**
     * The warning flag and the stored animation coordinates are left as they are; only the overlay
     * flags, lines and color state reset.
     */
    public void clearLines() {
        linesCoords.clear();
        clicked = false;
        contour = false;
        animationInProgress = false;
        colorIndex.clear();
        activeColor = 0;
    }

    public void drawWarning(int xClick, int yClick) {
        this.warning = true;
        this.xClick = xClick;
        this.yClick = yClick;
    }

    /**
     * Values are read as Integer pixel coordinates and are drawn later without any world-to-pixel
     * scaling; both lists must have at least xCont.size() entries.
     */
    public void drawContour(ArrayList xCont, ArrayList yCont) {
        contour = true;
        int size = xCont.size();
        xContour = new int[size];
        yContour = new int[size];
        for (int i = 0; i < size; i++) {
            xContour[i] = ((Integer) xCont.get(i)).intValue();
            yContour[i] = ((Integer) yCont.get(i)).intValue();
        }

    }

    private void drawContour(Graphics g) {
        setClipStatus(g, true);
        g.setColor(Color.black);
        for (int i = 0; i < xContour.length - 1; i++) {
            g.drawLine(xContour[i], yContour[i], xContour[i + 1], yContour[i + 1]);
        }
        setClipStatus(g, false);
    }

    /**
     * Later steps draw over earlier ones: background, grid, field, stored lines, warning text,
     * contour, then the animation line on top.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(Color.white);
        g.fillRect(xFirstPoint, yFirstPoint, xLastPoint - xFirstPoint, yLastPoint - yFirstPoint);
        drawGrid(g);
        drawVectorField(g);
        if (clicked) {
            drawLines(g);
        }
        if (warning) {
            g.drawString("click on panel", xClick, yClick);
        }
        if (contour) {
            drawContour(g);
        }
        if (animationInProgress) {
            drawAnimationLines(g);
        }

    }
}
