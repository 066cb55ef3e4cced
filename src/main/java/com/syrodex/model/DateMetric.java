package com.syrodex.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * The time axis of a candle series: one date a candle, the range code that was loaded ("1d",
 * "3m", ...) and the time zone it is quoted in.
 */
public class DateMetric extends Metric {
	/**
	 * Hides Metric.values: here the dates, while super.values holds the same instants as
	 * milliseconds since the epoch.
	 */
	public Date[] values;
	public String range;
	public String timeZone;

	public DateMetric(String name, String unit, ArrayList<Date> dates, String range, String timeZone) {
		super(name, unit, dates.size());
		this.values = dates.toArray(new Date[0]);
		// Each date's epoch milliseconds, so the axis can be scaled like any metric.
		for (int i = 0; i < values.length; i++)
			super.values[i] = values[i].getTime();
		this.range = range;
		this.timeZone = timeZone;
	}
}
