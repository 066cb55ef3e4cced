package com.syrodex.math;

/**
 * An axis tick label at a screen position (pixels, y down); text is null for a minor tick.
 */
public class Label {
	public String text;
	public float  x;
	public float  y;

	public Label(String text, float x, float y) {
		this.text = text;
		this.x = x;
		this.y = y;
	}

	/** Two labels are equal when they stand at the same point. */
	@Override
	public boolean equals(Object o) {
		// Text is not compared, so a minor and a major tick at one point are equal; hashCode also
		// uses only x and y.
		return (o instanceof Label) && ((Label) o).x == x && ((Label) o).y == y;
	}

	@Override
	public int hashCode() {
		return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
	}
}
