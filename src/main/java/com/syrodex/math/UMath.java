package com.syrodex.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Static numeric helpers shared by the engine and the views. Decimal text never depends on the
 * device locale, since the math Parser reads it back.
 */
public class UMath {

	/**
	 * Tolerance of equal, zero and one.
	 */
	private static final double EPS = 1e-6;

	/** Denominators tried when a value is read as a fraction of π. */
	private static final int[] PI_DENOMINATORS = { 1, 2, 3, 4, 6, 8, 12 };

	public static boolean equal(double a, double b) { return Math.abs(a - b) <= EPS; }
	public static boolean zero(double x)            { return Math.abs(x) <= EPS; }
	public static boolean one(double x)             { return Math.abs(x - 1) <= EPS; }
	public static boolean nan(double x)             { return Double.isNaN(x); }
	/**
	 * Positive infinity only; infNeg tests the other.
	 */
	public static boolean inf(double x)             { return x == Double.POSITIVE_INFINITY; }
	public static boolean infNeg(double x)          { return x == Double.NEGATIVE_INFINITY; }
	public static boolean number(double x)          { return !Double.isNaN(x) && !Double.isInfinite(x); }
	public static double  abs(double x)             { return Math.abs(x); }
	public static int     sign(double x)            { return x > 0 ? 1 : x < 0 ? -1 : 0; }
	public static double  toRad(double deg)         { return deg * Math.PI / 180; }
	public static double  max(double a, double b, double c) { return Math.max(a, Math.max(b, c)); }

	/** Inclusive at both ends. */
	public static boolean between(double x, double lo, double hi) { return lo <= x && x <= hi; }
	/**
	 * Same as between, inclusive at both ends.
	 */
	public static boolean inside(double x, double lo, double hi)  { return between(x, lo, hi); }

	public static boolean inRect(double x, double y, double x0, double x1, double y0, double y1) {
		return between(x, x0, x1) && between(y, y0, y1);
	}

	/**
	 * Expects lo <= hi; a NaN v comes back NaN.
	 */
	public static double clip(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

	/**
	 * Rounds to two decimals to remove sampling noise; NaN, infinities and huge values are kept.
	 */
	public static double near(double x) {
		if (!number(x) || Math.abs(x) > 1e12)
			return x;
		// Above 1e12 the value is kept, which also keeps x * 100 well inside a long. For example
		// 1.239 gives 1.24.
		return Math.round(x * 100) / 100.0;
	}

	/**
	 * Plain decimal text rounded half-up to the given decimal places, trailing zeros and a
	 * trailing point stripped; "∞", "-∞" and "undefined" for the special values.
	 */
	public static String format(double value, int digits, boolean exact) {
		if (Double.isNaN(value))
			return "undefined";
		if (Double.isInfinite(value))
			return value > 0 ? "\u221E" : "-\u221E";
		// valueOf goes through the shortest decimal text of the double, so 0.125 at two places
		// gives 0.13. HALF_UP rounds away from zero: -2.5 at no places gives -3.
		BigDecimal d = BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP);
		// Any value that rounds to zero prints "0", whatever its sign or scale.
		if (d.signum() == 0)
			return "0";
		return d.stripTrailingZeros().toPlainString();
	}

	/**
	 * Axis tick text: a multiple of π when wanted and exact, else at most three decimals.
	 */
	public static String format3(double v, boolean wantPi) {
		// Ticks within 1e-4 of zero show "0".
		if (Math.abs(v) < 1e-4)
			return "0";
		if (wantPi) {
			double c = v / Math.PI;
			for (int d : PI_DENOMINATORS) {
				long n = Math.round(c * d);
				// |c*d - n| < 1e-4*d means c lies within 1e-4 of n/d for every d. The smallest
				// fitting denominator wins: for 3π/4, d = 1, 2 and 3 fail and d = 4 gives "3π/4".
				if (Math.abs(c * d - n) < 1e-4 * d) {
					// A coefficient of 1 or -1 shows as "π" or "-π".
					String num = (n == 1) ? "" : (n == -1) ? "-" : Long.toString(n);
					return num + "\u03C0" + (d == 1 ? "" : "/" + d);
				}
			}
		}
		return format(v, 3, false);
	}

	/**
	 * v/π snapped to a simple fraction, or NaN when v is not such a multiple of π.
	 */
	public static double getPiCoeff(double v) {
		double c = v / Math.PI;
		// Same test as format3, so a tick shown as a π fraction yields the same coefficient, e.g.
		// π/6 gives 1/6.
		for (int d : PI_DENOMINATORS) {
			long n = Math.round(c * d);
			if (Math.abs(c * d - n) < 1e-4 * d)
				return (double) n / d;
		}
		return Double.NaN;
	}

	/**
	 * Moves x to the nearest crossing (even entries of cross), else to the nearest multiple of
	 * π/12 or whole number, when that lies within eps; x otherwise.
	 */
	public static double snap(double x, double eps, boolean wantPi, float[] cross) {
		double best = x;
		double dist = eps;
		if (cross != null)
			for (int i = 0; i < cross.length; i += 2)
				if (Math.abs(cross[i] - x) <= dist) {
					dist = Math.abs(cross[i] - x);
					best = cross[i];
				}
		if (best != x)
			return best;
		// With wantPi, 0.5236 snaps to π/6 when eps is at least about 1e-5.
		double unit = wantPi ? Math.PI / 12 : 1;
		double round = Math.round(x / unit) * unit;
		return Math.abs(round - x) <= eps ? round : x;
	}

	/** Rounds a finite value to the six decimals that answers show. */
	public static double eval(double x) {
		// The value goes through its six-decimal text, so it equals what is shown: 0.1 + 0.2
		// becomes 0.3.
		return number(x) ? Double.parseDouble(format(x, 6, true)) : x;
	}

	/** Ease-out curve from 0 to 1 over 0..1. */
	public static double getAlpha(double t) {
		// t = 0.5 gives 0.75; the slope is 2 at the start and 0 at the end. t is not clamped.
		return 1 - (1 - t) * (1 - t);
	}

	/** Red, green and blue of an ARGB colour in 0..1. */
	public static float[] getRgb(int argb) {
		float[] rgb = new float[3];
		getRgb(argb, rgb);
		return rgb;
	}

	/** Fills red, green, blue and, when there is room, alpha in 0..1. */
	public static void getRgb(int argb, float[] out) {
		out[0] = ((argb >> 16) & 0xff) / 255f;
		out[1] = ((argb >> 8) & 0xff) / 255f;
		out[2] = (argb & 0xff) / 255f;
		if (out.length > 3)
			out[3] = ((argb >>> 24) & 0xff) / 255f;
	}

	public static void vectorNorm(float[] v) {
		float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		// A zero vector is left as it is.
		if (len > 0) {
			v[0] /= len;
			v[1] /= len;
			v[2] /= len;
		}
	}

	/** out = P(i1) - P(i0), with P(i) the i-th xyz triple of vertices. */
	public static void vectorNew(float[] out, float[] vertices, int i0, int i1) {
		for (int k = 0; k < 3; k++)
			out[k] = vertices[3 * i1 + k] - vertices[3 * i0 + k];
	}

	public static void vectorCross(float[] out, float[] a, float[] b) {
		// Computed into locals first, so out may be the same array as a or b.
		float x = a[1] * b[2] - a[2] * b[1];
		float y = a[2] * b[0] - a[0] * b[2];
		float z = a[0] * b[1] - a[1] * b[0];
		out[0] = x;
		out[1] = y;
		out[2] = z;
	}

	public static float vectorDot(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}
}
