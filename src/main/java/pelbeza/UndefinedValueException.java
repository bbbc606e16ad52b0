package pelbeza;

// thrown at the first grid point where a field function is NaN or infinite
public class UndefinedValueException extends Exception {
	private double xCoord;
	private double yCoord;

	public UndefinedValueException(double x, double y) {
		// MyAppletTest compares this text exactly, e.g. "Undefined Value at: 0.0 -5.0".
		super("Undefined Value at: " + x + " " + y);
		xCoord = x;
		yCoord = y;
	}

	public double getXCoord() {
		return xCoord;
	}

	public double getYCoord() {
		return yCoord;
	}
}
