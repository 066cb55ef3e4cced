package com.syrodex.model;

import java.util.ArrayList;

/**
 * A named series of values with its unit ("$", "%" or ""); rightAxis series are scaled against a
 * chart's right axis.
 */
public class Metric {
	public String name;
	public String unit;
	public double[] values;
	public boolean rightAxis;

	public Metric(String name, String unit, int n) {
		this.name = name;
		this.unit = unit;
		this.values = new double[n];
	}

	public Metric(String name, String unit, ArrayList<Double> values) {
		this(name, unit, values, false);
	}

	public Metric(String name, String unit, ArrayList<Double> values, boolean rightAxis) {
		// Starts empty, then takes the list's values.
		this(name, unit, 0);
		this.values = array(values);
		this.rightAxis = rightAxis;
	}

	/**
	 * A null element in the list throws NullPointerException on unboxing.
	 */
	static double[] array(ArrayList<Double> list) {
		double[] a = new double[list.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = list.get(i);
		return a;
	}

	public int size() {
		return values.length;
	}
}
