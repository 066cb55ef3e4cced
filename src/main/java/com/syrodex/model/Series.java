/*
 * Holds a name, a YearMetric axis and the metrics list exactly as passed in, so later changes to
 * that list show here.
 */
package com.syrodex.model;

import java.util.ArrayList;

/** Metrics over a year axis. */
public class Series {
	public String name;
	public YearMetric axis;
	public ArrayList<Metric> metrics;

	public Series(String name, YearMetric axis, ArrayList<Metric> metrics) {
		this.name = name;
		this.axis = axis;
		this.metrics = metrics;
	}
}
