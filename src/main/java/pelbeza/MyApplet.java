package pelbeza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Applet that plots the velocity field (Vx, Vy) parsed from two expressions and draws stream, path
 * or streak lines, or a contour, at mouse clicks. The mode is chosen by lineType.
 */
public class MyApplet extends JApplet {

	Parser parser;

	Integration integration;

	Integration firstContour;

	private String expressionF = "cos(x-t)";

	private String expressionG = "sin(x-t)";

	private int numberOfPoints = 20;

	double x0 = -5;

	double xN = 5;

	double y0 = -5;

	double yN = 5;

	double t = 0;

	private boolean normalize = true;

	double integrStep = 2.0;

	/**
	 * Equals the selected index of cbLinesType: 0 stream, 1 path, 2 streak, 3 contour. The addItem
	 * order in createGUI must stay in step with every lineType check.
	 */
	byte lineType = 0;

	int mKoeffStreakLines = 10;

	double tInitStreakLines = 0.0;

	// holds components of contour polyline
	ArrayList xContour = new ArrayList();

	/**
	 * Kept index-aligned with xContour. Both hold raw panel pixel positions as Integer, not grid
	 * values.
	 */
	ArrayList yContour = new ArrayList();

	// indicates whether contour is closed
	boolean contourClosed = false;

	// hold actual coordinates of contour
	ArrayList xContourValues = new ArrayList();

	/**
	 * Grid-unit Double values. They are rebuilt from the pixel lists, or replaced by the lists
	 * returned from Integration.
	 */
	ArrayList yContourValues = new ArrayList();

	private double[][] Vx;

	private double[][] Vy;

	// holds coordinates of stream lines clicks
	ArrayList xStreamLinesClicks = new ArrayList();

	/**
	 * Index-aligned with xStreamLinesClicks. Entries are grid coordinates, so they can be replayed
	 * after the field changes.
	 */
	ArrayList yStreamLinesClicks = new ArrayList();

	// GUI fields
	Box vBox = Box.createVerticalBox();

	Box hBox = Box.createHorizontalBox();

	private JTextField tfInputF;

	private JTextField tfInputG;

	private JTextField tfx0;

	private JTextField tfxN;

	private JTextField tfy0;

	private JTextField tfyN;

	private JTextField tfNumberOfPoints;

	private JTextField tfTime;

	private JButton buttonDraw = new JButton("draw");

	private JCheckBox chkBoxNormalize = new JCheckBox("Normalize", true);

	JCheckBox chkBoxStreamLinesTrack = new JCheckBox(
			"Change stream lines in time", false);

	// selects the type of lines to draw
	private JComboBox cbLinesType = new JComboBox();

	// used to display warnings
	JLabel labWarning = new JLabel("              ");

	JTextField tfPathStreakLinesRedrawTime = new JTextField("0.1");

	// GUI Integration fields
	// add contour unit to the whole GUI, but don't show until necessary
	private Box hContIntegrBox = Box.createHorizontalBox();

	// buttons to handle contour
	private JButton btnClearContour = new JButton("clear");

	private JButton btnCloseContour = new JButton("close");

	JButton btnCirculation = new JButton("circulation:");

	JButton btnInterpolate = new JButton("use interpolated");

	JLabel labCirculation = new JLabel();

	private JTextField tfContNDiv = new JTextField("0", 2);

	private Box hContNDivBox = Box.createHorizontalBox();
	
    DrawPanel panel;
	
	private Container cont;

	/**
	 * Order matters: the text fields exist only after createGUI, the parser must exist before
	 * calculateVectorField, and the panel needs the computed Vx/Vy before its listener is added. A
	 * missing applet parameter makes parseDouble or parseInt throw, which stops init.
	 */
	public void init() {
		cont = getContentPane();
		// read parameters from .html
		x0 = Double.parseDouble(getParameter("x0"));
		xN = Double.parseDouble(getParameter("xN"));
		y0 = Double.parseDouble(getParameter("y0"));
		yN = Double.parseDouble(getParameter("yN"));
		t = Double.parseDouble(getParameter("t"));
		numberOfPoints = Integer.parseInt(getParameter("numberOfPoints"));
		expressionF = getParameter("Vx");
		expressionG = getParameter("Vy");
		normalize = chkBoxNormalize.isSelected();

		createGUI();

		setInputFieldsValues();
		parser = new Parser(expressionF, expressionG);
		calculateVectorField();

		panel = new DrawPanel(numberOfPoints, x0, xN, y0, yN, Vx, Vy, normalize);
		addPanelListener();

		cont.add(panel);
		cont.add(hBox, BorderLayout.NORTH);

	}

	// get values from GUI fields
	private void getInputFieldsValues() {
		expressionF = tfInputF.getText();
		expressionG = tfInputG.getText();
		x0 = Double.parseDouble(tfx0.getText());
		xN = Double.parseDouble(tfxN.getText());
		y0 = Double.parseDouble(tfy0.getText());
		yN = Double.parseDouble(tfyN.getText());
		t = Double.parseDouble(tfTime.getText());
		numberOfPoints = Integer.parseInt(tfNumberOfPoints.getText());

		normalize = chkBoxNormalize.isSelected();
	}

	// show current values in GUI fields
	private void setInputFieldsValues() {
		tfInputF.setText(expressionF);
		tfInputG.setText(expressionG);
		tfx0.setText(Double.toString(x0));
		tfxN.setText(Double.toString(xN));
		tfy0.setText(Double.toString(y0));
		tfyN.setText(Double.toString(yN));
		tfNumberOfPoints.setText(Integer.toString(numberOfPoints));
		tfTime.setText(Double.toString(t));
	}

	private void createGUI() {
		createContIntegrGUIPanel();
		setIntegrationGUIVisible(false);
		tfPathStreakLinesRedrawTime.setEnabled(false);

		// create fields
		tfInputF = new JTextField(expressionF);
		tfInputG = new JTextField(expressionG);

		tfx0 = new JTextField(Double.toString(x0));
		tfxN = new JTextField(Double.toString(xN));

		tfy0 = new JTextField(Double.toString(y0));
		tfyN = new JTextField(Double.toString(yN));

		tfNumberOfPoints = new JTextField(Integer.toString(numberOfPoints));

		tfTime = new JTextField(Double.toString(t));

		// insert lables
		Container hFBox = Box.createHorizontalBox();
		hFBox.add(new JLabel("Input Vx:"));
		hFBox.add(tfInputF);

		Container hGBox = Box.createHorizontalBox();
		hGBox.add(new JLabel("Input Vy:"));
		hGBox.add(tfInputG);

		Container hx0xNBox = Box.createHorizontalBox();
		hx0xNBox.add(new JLabel("Input x0:"));
		hx0xNBox.add(tfx0);
		hx0xNBox.add(new JLabel("Input xN:"));
		hx0xNBox.add(tfxN);

		Container hy0yNBox = Box.createHorizontalBox();
		hy0yNBox.add(new JLabel("Input y0:"));
		hy0yNBox.add(tfy0);
		hy0yNBox.add(new JLabel("Input yN:"));
		hy0yNBox.add(tfyN);

		Container hTimeNofPtBox = Box.createHorizontalBox();
		hTimeNofPtBox.add(new JLabel("Input t:"));
		hTimeNofPtBox.add(tfTime);
		hTimeNofPtBox.add(new JLabel("Input number of points:"));
		hTimeNofPtBox.add(tfNumberOfPoints);

		// These indices become lineType, so keep this order.
		cbLinesType.addItem("Draw Stream Lines");
		cbLinesType.addItem("Draw Path Lines");
		cbLinesType.addItem("Draw Streak Lines");

		// add Integration element
		cbLinesType.addItem("Draw Contour");

		Container hNormCSLBox = Box.createHorizontalBox();
		hNormCSLBox.add(chkBoxNormalize);
		hNormCSLBox.add(Box.createHorizontalStrut(10));
		hNormCSLBox.add(chkBoxStreamLinesTrack);
		hNormCSLBox.add(Box.createHorizontalStrut(10));
		hNormCSLBox.add(new JLabel("Input redraw time interval:"));
		hNormCSLBox.add(tfPathStreakLinesRedrawTime);
		hNormCSLBox.add(Box.createHorizontalStrut(10));
		hNormCSLBox.add(cbLinesType);

		vBox.add(hFBox);
		vBox.add(hGBox);
		vBox.add(Box.createVerticalStrut(20));
		vBox.add(hx0xNBox);
		vBox.add(hy0yNBox);
		vBox.add(hTimeNofPtBox);
		vBox.add(hNormCSLBox);
		vBox.add(labWarning);
		
		// add Integration element
		vBox.add(hContIntegrBox);
		vBox.add(hContNDivBox);
		// additional spacing
		vBox.add(Box.createVerticalStrut(20));

		buttonDraw.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// add Integration element.
				// draw interpolated contour in time
				// instead of draw Vector field

				if (lineType == 3 && contourClosed) {
					// clear previous stream lines
					xStreamLinesClicks.clear();
					yStreamLinesClicks.clear();

					double time = Double.parseDouble(tfTime.getText());

					boolean interpolationType = integration
							.getInterpolationType();

					// get # of div per side on the polygon
					int nDiv = Integer.parseInt(tfContNDiv.getText());

					// use first contour to create polygon
					// on each side
					ArrayList[] interpolatedPoints = firstContour
							.getInterpolatedPoints(nDiv + 1);
					xContourValues = interpolatedPoints[0];
					yContourValues = interpolatedPoints[1];

					// get interpolated contour at given time
					interpolatedPoints = parser.calculateContourPoints(
							xContourValues, yContourValues, t, time,
							integrStep);

					xContourValues = interpolatedPoints[0];
					yContourValues = interpolatedPoints[1];

					integration = new Integration(xContourValues,
							yContourValues, parser);
					// The new Integration keeps the original/interpolated toggle the user had
					// chosen.
					integration.setInterpolationType(interpolationType);

					drawInterpolatedPoints();
					labCirculation.setText("");

					panel.repaint();
				} else {
					clearContour();
					// for stream line in time need to keep
					// previous stream lines
					// on different update steps
					if (!(lineType == 0 && chkBoxStreamLinesTrack
							.isSelected())) {
						// reset all clicks coordinates
						xStreamLinesClicks.clear();
						yStreamLinesClicks.clear();

						// get input values
						getInputFieldsValues();
						setInputFieldsValues();

						// recalculate vector fields; set new parameters
						// to sketch panel
						calculateVectorField();
						clearContour();

						panel.setParameters(numberOfPoints, x0, xN, y0, yN,
								Vx, Vy, normalize);
						panel.clearLines();
						panel.repaint();
					} else {
						// in case we need stream lines that
						// change in time
						panel.changeColor();
						double xScale = panel.getXScale();
						double yScale = panel.getYScale();
						// Converts the pixel step into grid units, e.g. 2.0 px at xScale 40 px per
						// unit gives 0.05.
						double step = integrStep / xScale;
						ArrayList[] pointCoords = null;

						// set new parameters to sketch panel
						for (int i = 0; i < xStreamLinesClicks.size(); i++) {
							double xClick = ((Double) xStreamLinesClicks
									.get(i)).doubleValue();
							double yClick = ((Double) yStreamLinesClicks
									.get(i)).doubleValue();
							// recalculate vector fields
							// with new parameters
							getInputFieldsValues();
							setInputFieldsValues();
							calculateVectorField();
							panel.setParameters(numberOfPoints, x0, xN, y0, yN,
									Vx, Vy, normalize);
							pointCoords = parser.calculateStreamLines(xClick,
									yClick, step, xScale, yScale);
							panel.drawLines(pointCoords);
						}
						panel.repaint();
					}
				}
			}
		});

		// combo box to change the type of lines
		cbLinesType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				lineType = (byte) cbLinesType.getSelectedIndex();
				clearContour();
				panel.clearLines();
				// must also clear previous mouse clicks
				xStreamLinesClicks.clear();
				yStreamLinesClicks.clear();
				if (lineType == 0) {
					// stream line in time can be set
					tfTime.setEnabled(true);
					chkBoxStreamLinesTrack.setEnabled(true);
					chkBoxStreamLinesTrack.setVisible(true);
					tfPathStreakLinesRedrawTime.setEnabled(false);
				} else {
					// path/streak lines in time can be set
					tfPathStreakLinesRedrawTime.setEnabled(true);
					tfTime.setEnabled(false);
					// stream lines in time disabled
					chkBoxStreamLinesTrack.setEnabled(false);
					chkBoxStreamLinesTrack.setVisible(false);
				}
				// Runs after the branch above, so contour mode overrides it: it turns tfTime back
				// on and the redraw interval off.
				if (lineType == 3) {
					// in integration mode tfTime
					// is used together with the Integration
					// buttons
					tfPathStreakLinesRedrawTime.setEnabled(false);
					tfTime.setEnabled(true);
					setIntegrationGUIVisible(true);
				} else {
					// set Integration GUI dis/enable
					setIntegrationGUIVisible(false);
				}
			}
		});

		hBox.add(Box.createHorizontalStrut(100));
		hBox.add(vBox);
		hBox.add(buttonDraw);
	}

	private void calculateVectorField() {
		labWarning.setText("              ");

		// The parser must hold the new expressions and grid before either calculate call.
		parser.setExpressions(expressionF, expressionG);
		parser.setParameters(numberOfPoints, x0, xN, y0, yN, t);

		// Precalculate array of values - value at each point of grid used to
		// draw vectors

		Vx = new double[numberOfPoints][numberOfPoints];
		Vy = new double[numberOfPoints][numberOfPoints];

		try {
			Vx = parser.calculateF();
			Vy = parser.calculateG();
		} catch (UndefinedValueException em) {
			// provide coordinates of undefined point in warning
			double xCoord = em.getXCoord();
			double yCoord = em.getYCoord();
			labWarning.setForeground(Color.red);
			labWarning.setText("Undefined Value at: "
					+ new Double(xCoord).toString() + " "
					+ new Double(yCoord).toString());
		}

		if (normalize) {
			Utils.normalizeVectorField(Vx, Vy);
		}
	}

	/**
	 * Precondition: at least one recorded point, since get(0) throws on an empty list. A 1-pixel
	 * tolerance counts a click near the start as closing, and lastIndex > 1 requires at least
	 * three points.
	 */
	final boolean contourIsClosed() {
		int lastIndex = xContour.size() - 1;
		int firstX = ((Integer) xContour.get(0)).intValue();
		int firstY = ((Integer) yContour.get(0)).intValue();
		int lastX = ((Integer) xContour.get(lastIndex)).intValue();
		int lastY = ((Integer) yContour.get(lastIndex)).intValue();
		// at least three point must be used to described closed contour
		// (last coord differ by only 1 because of the round off)
		if (lastIndex > 1 && Math.abs(lastX - firstX) <= 1
				&& Math.abs(lastY - firstY) <= 1) {
			return true;
		} else
			return false;
	}

	// reset contour state to allow for the next input
	private void clearContour() {
		xContour.clear();
		yContour.clear();
		xContourValues.clear();
		yContourValues.clear();
		contourClosed = false;
		labCirculation.setText("");
	}

	// get values of contour points: convert coordinates from pixels to
	// current scale
	final void getContourPointsValues(double xScale, double yScale) {
		// add x0,y0 to set correct offset from (0,0)
		xContourValues.clear();
		yContourValues.clear();
		for (int i = 0; i < xContour.size(); i++) {
			int x = ((Integer) xContour.get(i)).intValue();
			int y = ((Integer) yContour.get(i)).intValue();
			// x - offset for pixels, which is the same
			// value as origin
			// x0 - real origin
			double xValue = (x - panel.getXFirstPoint()) / xScale + x0;
			// y pixels grow downwards, so measure from the last y point
			double yValue = (panel.getYLastPoint() - y) / yScale + y0;
			xContourValues.add(new Double(xValue));
			yContourValues.add(new Double(yValue));
		}
	}

	private void createContIntegrGUIPanel() {
		// add Integration coponents
		// close and clear contour buttons
		btnCloseContour.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {

				// Needs three clicks. Appending the first point makes the closed polyline one
				// point longer.
				if (xContour.size() > 2) {

					// close contour by repeating the start point
					xContour.add(xContour.get(0));
					yContour.add(yContour.get(0));

					contourClosed = true;
					panel.drawContour(xContour, yContour);

					double xScale = panel.getXScale();
					double yScale = panel.getYScale();

					// get points coordinates
					getContourPointsValues(xScale, yScale);

					// set options enabled
					btnCirculation.setVisible(true);
					btnCirculation.setEnabled(true);

					// btn interpolate must to be visible at this
					// point only
					btnInterpolate.setVisible(true);
					btnInterpolate.setEnabled(true);
					btnInterpolate.setText("use interpolated");

					// Kept as the baseline that the draw button advances in time.
					firstContour = new Integration(xContourValues,
							yContourValues, parser);
					integration = firstContour;

					panel.repaint();

				} else
					labCirculation.setText("unable to close contour with "
							+ xContour.size() + " points");
			}
		});

		btnClearContour.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				clearContour();
				panel.clearLines();
				btnCirculation.setVisible(false);
				btnCirculation.setEnabled(false);
				btnInterpolate.setVisible(false);
				btnInterpolate.setEnabled(false);
				panel.repaint();
			}
		});

		// circulation button to calculate
		// integral-circulation along the contour
		btnCirculation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				getCirculation();
				panel.repaint();
			}
		});

		// draw interpolated contour/use interpolated
		btnInterpolate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// reverse the state and then draw the values
				integration
						.setInterpolationType(!integration
								.getInterpolationType());
				drawInterpolatedPoints();
				// draw text according to state
				if (integration.getInterpolationType())
					btnInterpolate.setText("use original");
				else
					btnInterpolate.setText("use interpolated");
			}
		});

		// contour line must be separated from the # of pts
		// per side line
		hContIntegrBox.add(new JLabel("Contour:"));
		hContIntegrBox.add(Box.createHorizontalStrut(5));
		hContIntegrBox.add(btnCloseContour);
		hContIntegrBox.add(btnClearContour);
		hContIntegrBox.add(btnInterpolate);
		hContIntegrBox.add(Box.createHorizontalStrut(5));
		hContIntegrBox.add(btnCirculation);
		hContIntegrBox.add(labCirculation);
		// INTEGRATION: create the second line of contour components
		hContNDivBox.add(new JLabel("# of points added per side to advance in time"));
		hContNDivBox.add(Box.createHorizontalStrut(5));
		hContNDivBox.add(tfContNDiv);
	}

	// method to allow for overall GUI not to clutter
	private void setIntegrationGUIVisible(boolean value) {
		// line pane
		hContIntegrBox.setVisible(value);
		hContNDivBox.setVisible(value);
		// btns
		btnCloseContour.setVisible(value);
		btnCloseContour.setEnabled(value);
		btnClearContour.setVisible(value);
		btnClearContour.setEnabled(value);
		// buttons that sets circulation calculation up
		btnCirculation.setVisible(false);
		btnCirculation.setEnabled(false);
		// button for drawing interpolated contour
		// used to toggle text
		btnInterpolate.setVisible(false);
		btnInterpolate.setEnabled(false);
		labCirculation.setText("");
	}

	// get circulation integral
	private void getCirculation() {
		double circ = integration.getCirculationValue();
		// round to the 4th place after coma
		circ = (double) (int) (circ * 10000 + 0.5) / 10000;
		labCirculation.setText(Double.toString(circ));
	}

	// draw interpolated points
	private void drawInterpolatedPoints() {
		// call panel methond to draw interpolaed points
		ArrayList[] interpolatedPoints = integration
				.getInterpolatedPoints(10);
		xContourValues = interpolatedPoints[0];
		yContourValues = interpolatedPoints[1];
		// draw contour line using interpolated points
		panel.drawLines(interpolatedPoints);
		panel.repaint();
	}

	// END INTEGRATION GUI METHODS
	
	private void addPanelListener() {
		// ADD PANEL LISTENER
		panel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				int x = evt.getX();
				int y = evt.getY();

				double xScale = panel.getXScale();
				double yScale = panel.getYScale();
				// convert pixel position to grid coordinates
				double xPt = (x - panel.getXFirstPoint()) / xScale + x0;
				double yPt = (panel.getYLastPoint() - y) / yScale + y0;
				// don't draw lines beyond the grid
				if (!(xPt <= x0 || xPt >= xN || yPt <= y0 || yPt >= yN)) {
					double step = integrStep / xScale;
					ArrayList[] pointsCoordinates = null;

					// show a notice while the lines are calculated
					labWarning.setText("wait...");
					// The handler runs on the event thread, so setText alone would not show before
					// the long calculation. paintImmediately forces it.
					labWarning.paintImmediately(0, 0, labWarning.getWidth(),
							labWarning.getHeight());
					if (lineType == 0) {
						// for the stream lines we must
						// keep track of clicks
						// if it is disabled
						// clear coordinates array list
						if (chkBoxStreamLinesTrack.isSelected()) {
							xStreamLinesClicks.add(new Double(xPt));
							yStreamLinesClicks.add(new Double(yPt));
						} else {
							xStreamLinesClicks.clear();
							yStreamLinesClicks.clear();
						}
						pointsCoordinates = parser.calculateStreamLines(xPt,
								yPt, step, xScale, yScale);
						panel.drawLines(pointsCoordinates);
					}

					if (lineType == 1) {
						// get redraw time value
						double redrawTime = Double
								.parseDouble(tfPathStreakLinesRedrawTime
										.getText());
						pointsCoordinates = parser.calculatePathLines(xPt, yPt,
								t, step, xScale, yScale, redrawTime, panel);
						panel.drawLines(pointsCoordinates);
					}

					if (lineType == 2) {
						// get redraw time value
						double redrawTime = Double
								.parseDouble(tfPathStreakLinesRedrawTime
										.getText());
						pointsCoordinates = parser.calculateStreakLines(xPt,
								yPt, t, tInitStreakLines, step,
								mKoeffStreakLines, xScale, yScale, panel,
								redrawTime);
						panel.drawLines(pointsCoordinates);
					}

					// integration element
					// each click adds a point to the contour
					if (lineType == 3) {
						if (!contourClosed) {
							// record clicks
							xContour.add(new Integer(x));
							yContour.add(new Integer(y));
							// draw clicks
							panel.drawContour(xContour, yContour);
							// check to see if contour has been closed
							if (contourIsClosed()) {
								// indicate closing
								contourClosed = true;

								getContourPointsValues(xScale, yScale);

								// set options enabled
								btnCirculation.setVisible(true);
								btnCirculation.setEnabled(true);

								// btn interpolate must to be visible at this
								// point only
								btnInterpolate.setVisible(true);
								btnInterpolate.setEnabled(true);
								btnInterpolate.setText("use interpolated");

								firstContour = new Integration(xContourValues,
										yContourValues, parser);
								integration = firstContour;
							}
						} else
							labCirculation.setText("contour is closed");
					}
				}
				// point is outside the grid
				else
					panel.drawWarning(x, y);
					
				// reset the warning text
				labWarning.setText("             ");
				panel.repaint();
			}
			
		});
	}
}
