package com.syrodex.math;

/**
 * One marching-squares cell. Bits 1, 2, 4 and 8 stand for the bottom-left, bottom-right,
 * top-right and top-left corners that lie at or below the level (NaN counts as below).
 */
class Cell {
	/**
	 * Bit set is 1, 2, 4 or 8 as in the class comment; 0 and 15 mean the level misses the cell, 5
	 * and 10 are the two saddles.
	 */
	private int index;
	private final boolean flipped;
	private final double left, right, bottom, top;

	Cell(double bl, double br, double tr, double tl, double level) {
		index = (below(bl, level) ? 1 : 0) | (below(br, level) ? 2 : 0)
		      | (below(tr, level) ? 4 : 0) | (below(tl, level) ? 8 : 0);
		// left and right run from bottom to top, bottom and top from left to right, as getXY
		// reports them.
		left   = fraction(bl, tl, level);
		right  = fraction(br, tr, level);
		bottom = fraction(bl, br, level);
		top    = fraction(tl, tr, level);
		// A saddle joins its set corners when the centre lies on their side of the level.
		flipped = below((bl + br + tr + tl) / 4, level);
	}

	private static boolean below(double v, double level) {
		return Double.isNaN(v) || v <= level;
	}

	/**
	 * Where the level falls between a and b, as 0..1 from a. For a=1, b=3 and level 2 it is 0.5;
	 * for level 4 it is 1.5, clamped to 1. Equal ends or a NaN end give the middle, 0.5.
	 */
	private static double fraction(double a, double b, double level) {
		double t = (level - a) / (b - a);
		return Double.isNaN(t) || Double.isInfinite(t) ? 0.5 : Math.max(0, Math.min(1, t));
	}

	int getIndex()      { return index; }
	boolean isTrivial() { return index == 0 || index == 15; }
	boolean isSaddle()  { return index == 5 || index == 10; }
	boolean isFlipped() { return flipped; }

	/** The crossing on a side, as x from the left edge and y from the bottom edge. */
	void getXY(Side side, double[] p) {
		switch (side) {
		case LEFT:   p[0] = 0;      p[1] = left;  break;
		case RIGHT:  p[0] = 1;      p[1] = right; break;
		case BOTTOM: p[0] = bottom; p[1] = 0;     break;
		case TOP:    p[0] = top;    p[1] = 1;     break;
		default:     throw new IllegalArgumentException("getXY: no side " + side + " in " + this);
		}
	}

	/** Marks a visited cell as trivial; a saddle is passed twice and stays. */
	void clear() {
		// Only a saddle's index survives, so its second path can still find it.
		if (!isSaddle())
			index = 0;
	}

	@Override
	public String toString() {
		return "Cell[" + index + (flipped ? ", flipped" : "") + "]";
	}
}
