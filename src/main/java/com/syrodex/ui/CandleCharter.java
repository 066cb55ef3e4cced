/*
 * Draws a candle chart with Charter's frame, scaling, axis and legend helpers, reading its x axis
 * from a date axis instead of years. setData must come first: it fills the metric list through
 * Charter.setData with no years, then stores the axis, options and tracked index. drawChart lays
 * out mChart, which hitTestChart and the tracking guide read afterwards. drawRange records one
 * rectangle per range label, which hitTestRange reads, so a range hit test only finds labels after
 * a range row has been drawn.
 */
package com.syrodex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syrodex.model.CandleMetric;
import com.syrodex.model.DateMetric;
import com.syrodex.model.Metric;
import com.syrodex.model.RangeMetric;
import com.syrodex.view.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The stock chart: a row of range labels, candles with overlay lines, right-axis metrics (volume
 * as bars along the bottom), the price range, and a legend. A touch in the chart tracks the
 * nearest candle.
 */
public class CandleCharter extends Charter {

	/**
	 * Flags passed with setData; until then every flag is false, so the range row is skipped and
	 * the chart has no value labels or tracking.
	 */
	public static class Option {
		public boolean wantCandle, wantRangeSelector, wantValueTracking, wantTechnicalSelector, wantYRange;
	}

	/**
	 * Index i of this array and of mRangeRects refer to the same label.
	 */
	static final String[] RANGES = { "1d", "3m", "6m", "1y", "2y", "5y" };

	private final RectF[] mRangeRects = new RectF[RANGES.length];
	private String mRange;
	private DateMetric mAxis;
	private Option mOption = new Option();

	public void setRange(String range) {
		mRange = range;
	}

	/**
	 * The base call resets mTrack to -1, so the track must be set after it to survive.
	 */
	public void setData(DateMetric axis, Metric[] metrics, int track, Option option) {
		setData(null, metrics);
		mAxis = axis;
		mOption = option;
		mTrack = track;
	}

	/**
	 * Splits w into equal cells, e.g. w=300 gives six cells of 50 px; the label equal to the
	 * current range uses the theme colour, the others grey, and the cells are rebuilt on every
	 * draw.
	 */
	public void drawRange(Canvas canvas, Paint paint, int x, int y, int w, int h) {
		if (!mOption.wantRangeSelector)
			return;
		int color = paint.getColor();
		float cw = w / (float) RANGES.length;
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < RANGES.length; i++) {
			mRangeRects[i] = new RectF(x + i * cw, y, x + (i + 1) * cw, y + h);
			boolean current = RANGES[i].equals(mRange);
			paint.setColor(current ? Setting.getColor() : 0xff999999);
			canvas.drawText(RANGES[i], mRangeRects[i].centerX(), y + h * 0.75f, paint);
		}
		restore(paint, color);
	}

	public void drawChart(Canvas canvas, Paint paint, int x, int y, int w, int h) {
		float th = paint.getTextSize();
		ArrayList<Metric> left = new ArrayList<>();
		for (Metric m : mMetrics)
			if (!m.rightAxis)
				left.add(m);
		// The left-axis range comes from the values, then widens to every candle's lows and highs
		// so wicks stay inside the frame.
		double[] range = range(left, false);
		double min = range[0], max = range[1];
		for (Metric m : left)
			if (m instanceof CandleMetric)
				for (int i = 0; i < m.values.length; i++) {
					min = Math.min(min, ((CandleMetric) m).lows[i]);
					max = Math.max(max, ((CandleMetric) m).highs[i]);
				}
		String top = format(max, ""), bottom = format(min, "");
		// With the y range turned off the label width is 0, so the chart starts at x.
		float labelWidth = mOption.wantYRange ? Math.max(paint.measureText(top), paint.measureText(bottom)) + th / 2 : 0;
		mChart.set(x + labelWidth, y + th / 2, x + w, y + h - 1.5f * th);
		int color = paint.getColor();
		drawFrame(canvas, paint, min, max, mOption.wantYRange ? top : "", mOption.wantYRange ? bottom : "");

		int n = mAxis.size();
		// Half the width of a body or bar: 35% of one point's share of the width, at least 0.5 px;
		// e.g. 700 px over 100 points gives 2.45 px.
		float half = Math.max(0.5f, mChart.width() / Math.max(1, n) * 0.35f);
		for (int k = 0; k < mMetrics.size(); k++) {
			Metric m = mMetrics.get(k);
			paint.setColor(getColor(k));
			if (m.rightAxis) {
				// A right-axis metric is scaled to its own range, not to the candles'.
				double[] r = range(Collections.singletonList(m), true);
				// A bar's height is its value over the metric's maximum times a quarter of the
				// chart height, so the largest volume reaches a quarter of the way up.
				if (m.name.startsWith("Volume")) {
					// bars on the bottom quarter of the chart
					paint.setAlpha(96);
					for (int i = 0; i < Math.min(n, m.values.length); i++)
						canvas.drawRect(xAt(i, n) - half, (float) (mChart.bottom - m.values[i] / r[1] * mChart.height() / 4), xAt(i, n) + half, mChart.bottom, paint);
					paint.setAlpha(255);
				} else {
					drawValues(canvas, paint, m.values, n, r[0], r[1]);
				}
			} else if (m instanceof CandleMetric && mOption.wantCandle) {
				CandleMetric c = (CandleMetric) m;
				for (int i = 0; i < Math.min(n, c.values.length); i++) {
					float cx = xAt(i, n);
					// A close at or above the open uses the up colour, otherwise the down colour.
					paint.setColor(c.values[i] >= c.opens[i] ? Settings.getUpColor() : Settings.getDownColor());
					canvas.drawLine(cx, yAt(c.highs[i], min, max), cx, yAt(c.lows[i], min, max), paint);
					float a = yAt(c.opens[i], min, max), b = yAt(c.values[i], min, max);
					// The body runs from open to close and is at least 1 px tall, so a candle with
					// equal open and close still shows.
					canvas.drawRect(cx - half, Math.min(a, b), cx + half, Math.max(Math.max(a, b), Math.min(a, b) + 1), paint);
				}
			} else if (m instanceof RangeMetric) {
				// The upper line comes from values and the lower line from lower, both on the
				// candle scale.
				drawValues(canvas, paint, m.values, n, min, max);
				drawValues(canvas, paint, ((RangeMetric) m).lower, n, min, max);
			} else {
				drawValues(canvas, paint, m.values, n, min, max);
			}
		}
		drawAxis(canvas, paint, y + h, n, mOption.wantValueTracking, this::date);
		restore(paint, color);
	}

	private String date(int i) {
		// The pattern follows the axis range, not mRange: time of day for 1d, month and day for
		// ranges ending in m and for 1y, month and two-digit year otherwise; Locale.US keeps month
		// names in English.
		String pattern = "1d".equals(mAxis.range) ? "HH:mm" : mAxis.range.endsWith("m") || "1y".equals(mAxis.range) ? "MMM d" : "MMM yy";
		return new SimpleDateFormat(pattern, Locale.US).format(mAxis.values[i]);
	}

	/** The legend shows the tracked candle's close, or the last one. */
	@Override
	protected String legendValue(Metric m) {
		if (m instanceof CandleMetric && mTrack >= 0 && mTrack < m.values.length) {
			CandleMetric c = (CandleMetric) m;
			return "O" + format(c.opens[mTrack], "") + " H" + format(c.highs[mTrack], "")
					+ " L" + format(c.lows[mTrack], "") + " C" + format(c.values[mTrack], "");
		}
		return super.legendValue(m);
	}

	/** The range label under a touch, or null. */
	public String hitTestRange(Paint paint, float x, float y) {
		// Only x is tested, so any height over a label's column hits it; rectangles still null are
		// skipped.
		for (int i = 0; i < RANGES.length; i++)
			if (mRangeRects[i] != null && x >= mRangeRects[i].left && x < mRangeRects[i].right)
				return RANGES[i];
		return null;
	}

	public boolean hitTestChart(Paint paint, float x, float y) {
		// With tracking off the track is cleared and the touch reports no hit.
		mTrack = mOption.wantValueTracking ? nearest(x, y, mAxis.size()) : -1;
		return mTrack >= 0;
	}
}
