package com.syrodex.model;

import java.util.HashMap;

/** One loaded stock chart: its axis, range, metrics by name and the URL it came from. */
public class CandleSeries {
	public String symbol;
	public String axisRange;
	public DateMetric axis;
	public Metric[] metrics;
	public HashMap<String, Metric> map;
	public String dataUrl;

	/**
	 * Only the symbol is set here; the other fields stay null until filled in.
	 */
	public CandleSeries(String symbol) {
		this.symbol = symbol;
	}
}
