package com.syrodex.model;

import java.util.Date;

/** A year axis: one date (the first of January) a column. */
public class YearMetric extends Metric {
	/**
	 * Hides Metric.values, which stays n zeros.
	 */
	public Date[] values;

	public YearMetric(String name, String unit, int n) {
		super(name, unit, n);
		values = new Date[n];
	}
}
