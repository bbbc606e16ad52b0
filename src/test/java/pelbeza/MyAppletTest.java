package pelbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

// Drives MyApplet as a user does: parameters from a page, clicks on the panel, buttons.
// The grid is -5..5 on both axes, drawn at 100..500 x 400..0 px: 40 px a unit.
public class MyAppletTest {

	private JFrame frame;

	private MyApplet applet;

	@After
	public void closeFrame() {
		frame.dispose();
	}

	// the page's parameters, with the given name/value pairs in their place
	private void start(String... params) {
		final HashMap page = new HashMap();
		String[] defaults = { "x0", "-5", "xN", "5", "y0", "-5", "yN", "5", "t", "0",
				"numberOfPoints", "20", "Vx", "cos(x-t)", "Vy", "sin(x-t)" };
		for (int i = 0; i < defaults.length; i += 2)
			page.put(defaults[i], defaults[i + 1]);
		// Given pairs go in after the defaults, so a repeated name replaces its default; an odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			page.put(params[i], params[i + 1]);
		applet = new MyApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			// A name not on the page gives null, as HashMap.get does.
			public String getParameter(String name) { return (String) page.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		frame = new JFrame();
		applet.setPreferredSize(new Dimension(900, 700));
		frame.add(applet);
		// The frame is never shown; pack lays it out so the panel has a size for paint() and
		// labels have the x positions field() compares.
		frame.pack();
	}

	/**
	 * Depth-first, and the first match wins; a null text matches any component of the type,
	 * otherwise only a JLabel or JButton with exactly that text.
	 */
	private Component find(Container root, Class type, String text) {
		for (int i = 0; i < root.getComponentCount(); i++) {
			Component c = root.getComponent(i);
			if (type.isInstance(c) && (text == null
					|| (c instanceof JLabel && text.equals(((JLabel) c).getText()))
					|| (c instanceof JButton && text.equals(((JButton) c).getText()))))
				return c;
			if (c instanceof Container) {
				Component found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	// the text field that follows a label
	private JTextField field(String label) {
		// Throws NullPointerException when no label has this text.
		Component lab = find(applet, JLabel.class, label);
		Container box = lab.getParent();
		// Takes the first text field to the label's right in the same container, not the nearest
		// one.
		for (int i = 0; i < box.getComponentCount(); i++)
			if (box.getComponent(i) instanceof JTextField && box.getComponent(i).getX() > lab.getX())
				return (JTextField) box.getComponent(i);
		return null;
	}

	/**
	 * doClick(0) runs the action listeners on this thread before returning, so results can be read
	 * straight after.
	 */
	private void press(String button) {
		((JButton) find(applet, JButton.class, button)).doClick(0);
	}

	/**
	 * In these tests 1 gives path lines, 2 streak lines and 3 contour input.
	 */
	private void selectLines(int type) {
		((JComboBox) find(applet, JComboBox.class, null)).setSelectedIndex(type);
	}

	private void click(int x, int y) {
		// Pixels map to the grid as x = 300 + 40*u, y = 200 - 40*v for the point (u, v).
		applet.panel.dispatchEvent(new MouseEvent(applet.panel, MouseEvent.MOUSE_CLICKED,
				0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private BufferedImage paint() {
		BufferedImage image = new BufferedImage(applet.panel.getWidth(), applet.panel.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		// Painting into an off-screen image needs no visible window; TYPE_INT_RGB reads back with
		// alpha 0xff, so opaque colours equal Color.getRGB().
		applet.panel.paintComponent(image.getGraphics());
		return image;
	}

	// is a pixel of that colour drawn within 2 px of (x, y)
	private boolean drawn(int x, int y, Color color) {
		BufferedImage image = paint();
		// The 2 px slack absorbs rounding; x and y must be at least 2 px inside the image or
		// getRGB throws.
		for (int i = x - 2; i <= x + 2; i++)
			for (int j = y - 2; j <= y + 2; j++)
				if (image.getRGB(i, j) == color.getRGB())
					return true;
		return false;
	}

	// the highest and the lowest blue pixel drawn on the grid
	private int[] blueRows() {
		BufferedImage image = paint();
		// No blue pixel leaves the inverted pair {400, 0}; row 0 is the grid top, y = 5.
		int[] rows = { 400, 0 };
		for (int i = 100; i < 500; i++)
			for (int j = 0; j < 400; j++)
				if (image.getRGB(i, j) == Color.blue.getRGB()) {
					rows[0] = Math.min(rows[0], j);
					rows[1] = Math.max(rows[1], j);
				}
		return rows;
	}

	private void clickSquareContour() {
		// (-2.5,-2.5), (0,-2.5), (0,0), (-2.5,0), back to the first point
		selectLines(3);
		click(200, 300);
		click(300, 300);
		click(300, 200);
		click(200, 200);
		click(200, 300);
	}

	private double value(ArrayList list, int i) {
		return ((Double) list.get(i)).doubleValue();
	}

	@Test
	public void startTakesPageParametersAndNormalizesTheField() {
		start("Vx", "2*x", "Vy", "0", "numberOfPoints", "10");
		assertEquals("2*x", field("Input Vx:").getText());
		assertEquals(10, applet.parser.Vx.length);
		// x = -5 + i, divided by the longest vector, 10
		assertEquals(-1.0, applet.parser.Vx[0][3], 1e-12);
		// The first index steps x: Vx[9][7] is 2*4/10 whatever the second index.
		assertEquals(0.8, applet.parser.Vx[9][7], 1e-12);
		assertEquals(0.0, applet.parser.Vy[4][4], 1e-12);
	}

	@Test
	public void drawRecomputesTheFieldAndReportsUndefinedValues() {
		start();
		field("Input Vx:").setText("1/x");
		press("draw");
		// Every point with x = 0 is undefined; the one reported has the lowest y, -5.
		assertEquals("Undefined Value at: 0.0 -5.0", applet.labWarning.getText());

		field("Input Vx:").setText("y");
		field("Input Vy:").setText("0");
		press("draw");
		assertEquals("", applet.labWarning.getText().trim());
		// Vx[7][0] is y = -5 on the first row, over the longest vector, 5.
		assertEquals(-1.0, applet.parser.Vx[7][0], 1e-12);

		// a zero field is left as it is, not divided by zero
		field("Input Vx:").setText("0");
		press("draw");
		assertEquals(0.0, applet.parser.Vx[7][0], 0.0);
	}

	/**
	 * The timeout fails a line that never ends, such as the closed circle below, instead of
	 * hanging.
	 */
	@Test(timeout = 20000)
	public void clickDrawsStreamLineBothWays() {
		start();
		// through (0,-3) the stream line of cos(x), sin(x) is y = -3 - ln(cos(x))
		click(300, 320);
		// At x = -1, y = -3 - ln(cos 1) = -2.38, pixel row 295; the point at x = 1 needs the line
		// traced backwards too.
		assertTrue(drawn(260, 295, Color.blue));
		assertTrue(drawn(340, 295, Color.blue));

		// right of the grid: the warning is drawn at the click
		click(600, 200);
		BufferedImage image = paint();
		boolean written = false;
		for (int i = 600; i < 660; i++)
			written |= image.getRGB(i, 196) != image.getRGB(590, 100);
		assertTrue(written);

		// a stream line that closes on itself: the circle through (0,-3) for rotation
		field("Input Vx:").setText("-y");
		field("Input Vy:").setText("x");
		press("draw");
		click(300, 320);
		// (420, 200) and (300, 80) are (3, 0) and (0, 3), both at radius 3.
		assertTrue(drawn(420, 200, Color.blue));
		assertTrue(drawn(300, 80, Color.blue));
	}

	@Test
	public void streamLinesInTimeKeepClicksAndRedrawAtNewTime() {
		start("Vx", "1", "Vy", "t");
		applet.chkBoxStreamLinesTrack.setSelected(true);
		// through (0,0): horizontal at t = 0, slope 1 at t = 1, in the next colour
		click(300, 200);
		field("Input t:").setText("1");
		press("draw");
		// The redraw reuses the stored click instead of adding one.
		assertEquals(1, applet.xStreamLinesClicks.size());
		assertTrue(drawn(380, 200, Color.blue));
		// (380, 200) is (2, 0) on the kept t = 0 line; (340, 160) is (1, 1) on the new one.
		assertTrue(drawn(340, 160, new Color(0, 64, 0)));
	}

	@Test(timeout = 20000)
	public void pathLineFollowsTheParticleFromTimeT() {
		start("Vx", "1", "Vy", "t");
		selectLines(1);
		// from (-4,0) at t = 0: x = -4 + t, y = t*t/2, up to the top of the grid
		click(140, 200);
		int[] rows = blueRows();
		// y = t*t/2 reaches 5 at t = 3.16; rows[1] <= 201 means it never went below the start.
		assertTrue(rows[0] < 5);
		assertTrue(rows[1] <= 201);

		// defined along the path, but not at the grid's left column after t = 0:
		// from (-4,2) x = -4 + t, y = 2 + asin(-0.8)*t, through (0,-1.709) at t = 4
		field("Input Vy:").setText("asin((x-t)/5)");
		press("draw");
		click(140, 120);
		// Along the path x - t stays -4, so y = 2 - 0.927*t is -1.709 at t = 4, pixel row 268.
		assertTrue(drawn(300, 268, Color.blue));

		// a particle going round for ever in a steady rotation: its circle through (0,-3)
		field("Input Vx:").setText("-y");
		field("Input Vy:").setText("x");
		press("draw");
		click(300, 320);
		// (180, 200) is (-3, 0), half a turn from the start.
		assertTrue(drawn(180, 200, Color.blue));
	}

	@Test
	public void streakLineJoinsParticlesReleasedEarlier() {
		start("Vx", "1", "Vy", "t");
		selectLines(2);
		// released at (-4,0) at time -s, at t = 0 at (-4 + s, -s*s/2), down to the bottom
		click(140, 200);
		int[] rows = blueRows();
		// Never above the release row; it reaches the bottom, y = -5, at s = 3.16.
		assertTrue(rows[0] >= 199);
		assertTrue(rows[1] > 395);
	}

	@Test
	public void contourClosesOnFirstPointOrCloseButtonAndClears() {
		start();
		selectLines(3);
		click(200, 300);
		click(300, 300);
		press("close");
		assertEquals("unable to close contour with 2 points", applet.labCirculation.getText());
		click(300, 200);
		// One pixel off the first point, 0.025 units, is near enough to close.
		click(201, 301);
		assertTrue(applet.contourClosed);
		assertTrue(applet.btnCirculation.isVisible());
		// Three clicked points store four values, whether closed by a click or by the button.
		assertEquals(4, applet.xContourValues.size());
		click(250, 250);
		assertEquals("contour is closed", applet.labCirculation.getText());

		press("clear");
		assertFalse(applet.contourClosed);
		assertFalse(applet.btnCirculation.isVisible());
		click(200, 300);
		click(300, 300);
		click(300, 200);
		press("close");
		assertTrue(applet.contourClosed);
		assertEquals(4, applet.xContourValues.size());
	}

	@Test
	public void circulationIsTwiceTheAreaForRotation() {
		start("Vx", "-y", "Vy", "x");
		clickSquareContour();
		press("circulation:");
		// The curl of (-y, x) is 2 and the 2.5 by 2.5 square has area 6.25: 2 * 6.25 = 12.5.
		assertEquals("12.5", applet.labCirculation.getText());
	}

	@Test
	public void interpolatedContourUsesTheSpline() {
		start("Vx", "-y", "Vy", "x");
		clickSquareContour();
		press("use interpolated");
		assertEquals("use original", applet.btnInterpolate.getText());
		// 10 values a side plus the closing one, 4*10 + 1; index 10 is the corner (0, -2.5).
		assertEquals(41, applet.xContourValues.size());
		assertEquals(0.0, value(applet.xContourValues, 10), 1e-9);

		// the circulation is twice the area inside the spline
		ArrayList[] spline = applet.integration.getInterpolatedPoints(400);
		// clamped at both ends to the slope of the first side: it leaves and closes horizontally
		int last = spline[0].size() - 1;
		assertEquals(0.0, (value(spline[1], 1) - value(spline[1], 0))
				/ (value(spline[0], 1) - value(spline[0], 0)), 0.01);
		assertEquals(0.0, (value(spline[1], last) - value(spline[1], last - 1))
				/ (value(spline[0], last) - value(spline[0], last - 1)), 0.01);
		double area = 0;
		for (int i = 1; i < spline[0].size(); i++)
			area += (value(spline[0], i - 1) * value(spline[1], i) - value(spline[0], i) * value(spline[1], i - 1)) / 2;
		press("circulation:");
		double circulation = Double.parseDouble(applet.labCirculation.getText());
		// Differing from 12.5 shows the spline, not the clicked corners, was integrated.
		assertNotEquals(12.5, circulation, 0.01);
		assertEquals(2 * area, circulation, 1e-3);

		press("use original");
		press("circulation:");
		assertEquals("12.5", applet.labCirculation.getText());
	}

	@Test
	public void contourIsCarriedByTheFlowForwardAndBack() {
		start("Vx", "-y", "Vy", "x");
		clickSquareContour();
		field("# of points added per side to advance in time").setText("1");
		// a quarter turn: (x,y) goes to (-y,x)
		field("Input t:").setText(Double.toString(Math.PI / 2));
		press("draw");
		// 8 points on the square, 10 drawn per side
		assertEquals(81, applet.xContourValues.size());
		assertEquals(2.5, value(applet.xContourValues, 0), 1e-5);
		assertEquals(-2.5, value(applet.yContourValues, 0), 1e-5);
		assertEquals(2.5, value(applet.xContourValues, 10), 1e-5);
		assertEquals(-1.25, value(applet.yContourValues, 10), 1e-5);
		press("circulation:");
		// A rotation keeps the area, so the circulation stays 12.5.
		assertEquals("12.5", applet.labCirculation.getText());

		field("Input t:").setText(Double.toString(-Math.PI / 2));
		press("draw");
		assertEquals(-2.5, value(applet.xContourValues, 0), 1e-5);
		assertEquals(2.5, value(applet.yContourValues, 0), 1e-5);

		// a rotation that speeds up in time: at t = 1 the circulation is 2 * area * (1 + t)
		selectLines(0);
		field("Input Vx:").setText("-y*(1+t)");
		field("Input Vy:").setText("x*(1+t)");
		field("Input t:").setText("0");
		press("draw");
		clickSquareContour();
		field("Input t:").setText("1");
		press("draw");
		press("circulation:");
		// The curl 2*(1 + t) is 4 at t = 1, times the area 6.25.
		assertEquals("25.0", applet.labCirculation.getText());
	}
}
