package com.syrodex.model;

import java.util.ArrayList;

/**
 * Two parallel series: a band between upper (values) and lower when secondName is null, else two
 * lines, the second named secondName.
 */
public class RangeMetric extends Metric {
	/**
	 * One entry a point, parallel to values.
	 */
	public double[] lower;
	public String secondName;

	public RangeMetric(String name, String unit, ArrayList<Double> upper, ArrayList<Double> lower, boolean rightAxis, String secondName) {
		super(name, unit, upper, rightAxis);
		this.lower = array(lower);
		this.secondName = secondName;
	}
}
