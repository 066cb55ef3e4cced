package com.syrodex.model;

import java.util.ArrayList;

/** Open, high, low and close of each candle; values holds the closes. */
public class CandleMetric extends Metric {
	/**
	 * One entry a candle, parallel to values.
	 */
	public double[] opens, highs, lows;

	public CandleMetric(String name, String unit, ArrayList<Double> closes, ArrayList<Double> opens, ArrayList<Double> highs, ArrayList<Double> lows) {
		super(name, unit, closes);
		this.opens = array(opens);
		this.highs = array(highs);
		this.lows = array(lows);
	}
}
