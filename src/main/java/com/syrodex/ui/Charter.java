package com.syrodex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syrodex.math.UMath;
import com.syrodex.model.Metric;
import com.syrodex.model.YearMetric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.IntFunction;

/**
 * The economic line chart: one line a metric over a year axis, and a legend of four entries a
 * row. A touch in the chart tracks the nearest year, whose values the legend then shows. Null
 * metrics are skipped, and the shared Paint is left as it was found.
 */
public class Charter {

	static final int[] COLORS = { 0xff1e88e5, 0xffe53935, 0xff43a047, 0xfffb8c00, 0xff8e24aa,
			0xff00897b, 0xff6d4c41, 0xff3949ab, 0xffd81b60, 0xff7cb342, 0xff546e7a };

	protected final ArrayList<Metric> mMetrics = new ArrayList<>();
	protected int mTrack = -1;
	protected final RectF mChart = new RectF();
	private YearMetric mYears;

	public void setData(YearMetric years, Metric[] metrics) {
		mYears = years;
		mMetrics.clear();
		for (Metric m : metrics)
			if (m != null)
				mMetrics.add(m);
		mTrack = -1;
	}

	public int getMetricCount() {
		return mMetrics.size();
	}

	protected int getColor(int index) {
		// The colours repeat after eleven metrics.
		return COLORS[index % COLORS.length];
	}

	public void drawLine(Canvas canvas, Paint paint, int x, int y, int w, int h) {
		float th = paint.getTextSize();
		double[] range = range(mMetrics, false);
		String top = format(range[1], unit()), bottom = format(range[0], unit());
		float labelWidth = Math.max(paint.measureText(top), paint.measureText(bottom)) + th / 2;
		// Leaves labelWidth on the left for the value labels, half a text height above, and 1.5
		// text heights below for the axis labels.
		mChart.set(x + labelWidth, y + th / 2, x + w, y + h - 1.5f * th);

		int color = paint.getColor();
		drawFrame(canvas, paint, range[0], range[1], top, bottom);
		int n = mYears.size();
		for (int i = 0; i < mMetrics.size(); i++) {
			paint.setColor(getColor(i));
			drawValues(canvas, paint, mMetrics.get(i).values, n, range[0], range[1]);
		}
		drawAxis(canvas, paint, y + h, n, true, this::year);
		restore(paint, color);
	}

	/**
	 * The first and last labels under the chart, and when wanted the guide at the tracked point
	 * with its label.
	 */
	protected void drawAxis(Canvas canvas, Paint paint, float bottom, int n, boolean wantTrack, IntFunction<String> label) {
		// The baseline sits a third of a text height above the bottom.
		float ty = bottom - paint.getTextSize() / 3;
		paint.setColor(0xff999999);
		if (n > 0) {
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(label.apply(0), mChart.left, ty, paint);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(label.apply(n - 1), mChart.right, ty, paint);
		}
		if (wantTrack && mTrack >= 0) {
			float tx = xAt(mTrack, n);
			canvas.drawLine(tx, mChart.top, tx, mChart.bottom, paint);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(label.apply(mTrack), tx, ty, paint);
		}
	}

	private String unit() {
		return mMetrics.isEmpty() ? "" : mMetrics.get(0).unit;
	}

	private String year(int i) {
		Calendar c = Calendar.getInstance();
		c.setTime(mYears.values[i]);
		return Integer.toString(c.get(Calendar.YEAR));
	}

	/** The lowest and highest number in the metrics on one axis; 0..1 when there is none. */
	protected static double[] range(List<Metric> metrics, boolean rightAxis) {
		// If no number is found, min stays above max, and the 0..1 range is returned.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (Metric m : metrics)
			if (m.rightAxis == rightAxis)
				for (double v : m.values)
					if (UMath.number(v)) {
						min = Math.min(min, v);
						max = Math.max(max, v);
					}
		if (min > max)
			return new double[] { 0, 1 };
		if (UMath.equal(min, max))
			return new double[] { min - 1, max + 1 };
		return new double[] { min, max };
	}

	/** The chart's border and its top and bottom value labels left of it. */
	protected void drawFrame(Canvas canvas, Paint paint, double min, double max, String top, String bottom) {
		float th = paint.getTextSize();
		paint.setColor(0xffdddddd);
		paint.setStrokeWidth(Math.max(1, th / 12));
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(mChart, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xff999999);
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(top, mChart.left - th / 4, mChart.top + th / 2, paint);
		canvas.drawText(bottom, mChart.left - th / 4, mChart.bottom, paint);
	}

	protected float xAt(int i, int n) {
		// n - 1 gaps across the width: n = 5 over 400 px puts points 100 px apart. A single point
		// is centred.
		return n < 2 ? mChart.centerX() : mChart.left + i * mChart.width() / (n - 1);
	}

	protected float yAt(double v, double min, double max) {
		// Screen y grows downward, so higher values sit nearer the top.
		return (float) (mChart.bottom - (v - min) / (max - min) * mChart.height());
	}

	/** A polyline through the numbers of values, broken where a value is missing. */
	protected void drawValues(Canvas canvas, Paint paint, double[] values, int n, double min, double max) {
		paint.setStrokeWidth(Math.max(1, paint.getTextSize() / 8));
		// A segment needs numbers at both ends, and no more than n points are drawn.
		for (int i = 1; i < Math.min(n, values.length); i++)
			if (UMath.number(values[i - 1]) && UMath.number(values[i]))
				canvas.drawLine(xAt(i - 1, n), yAt(values[i - 1], min, max), xAt(i, n), yAt(values[i], min, max), paint);
	}

	protected void restore(Paint paint, int color) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		// A stroke width of 0 draws hairlines.
		paint.setStrokeWidth(0);
		paint.setAlpha(255);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	/** Short text of a value: "$" before and K, M, B or T scaling, "%" after. */
	protected static String format(double v, String unit) {
		if (!UMath.number(v))
			return "-";
		String scale = "";
		String[] names = { "K", "M", "B", "T" };
		// Tries the largest scale first: 2,500,000 passes the 1000^2 test and becomes 2.5M.
		for (int i = names.length - 1; i >= 0; i--)
			if (Math.abs(v) >= Math.pow(1000, i + 1)) {
				v /= Math.pow(1000, i + 1);
				scale = names[i];
				break;
			}
		String text = UMath.format(v, 2, false) + scale;
		return "$".equals(unit) ? "$" + text : "%".equals(unit) ? text + "%" : text;
	}

	/** The value shown under a legend entry: at the tracked point, else the last number. */
	protected String legendValue(Metric m) {
		// A track past this metric's length falls back to its last number.
		if (mTrack >= 0 && mTrack < m.values.length)
			return format(m.values[mTrack], m.unit);
		for (int i = m.values.length - 1; i >= 0; i--)
			if (UMath.number(m.values[i]))
				return format(m.values[i], m.unit);
		return "-";
	}

	/** Four entries a row, h high each: a swatch and the name, the value under them. */
	public void drawLegend(Canvas canvas, Paint paint, int x, int y, int w, int h) {
		float th = paint.getTextSize();
		int color = paint.getColor();
		for (int i = 0; i < mMetrics.size(); i++) {
			// Column i % 4, row i / 4: entry 5 goes in column 1 of row 1.
			float ex = x + (i % 4) * w / 4f, ey = y + (i / 4) * h;
			Metric m = mMetrics.get(i);
			paint.setColor(getColor(i));
			canvas.drawRect(ex, ey + th * 0.2f, ex + th * 0.8f, ey + th, paint);
			paint.setColor(0xff666666);
			// a name is cut to its column
			int fit = paint.breakText(m.name, true, w / 4f - 1.2f * th, null);
			canvas.drawText(m.name, 0, fit, ex + th, ey + th, paint);
			canvas.drawText(legendValue(m), ex + th, ey + 2.2f * th, paint);
		}
		restore(paint, color);
	}

	/** Tracks the point nearest a touch in the chart; a touch elsewhere clears it. */
	public boolean hitTest(Paint paint, float x, float y) {
		mTrack = nearest(x, y, mYears.size());
		return mTrack >= 0;
	}

	protected int nearest(float x, float y, int n) {
		if (n < 1 || !mChart.contains(x, y))
			return -1;
		// Rounds to the nearest slot. A touch 30% across with n = 11 tracks index 3.
		return n < 2 ? 0 : Math.round((x - mChart.left) / mChart.width() * (n - 1));
	}
}
