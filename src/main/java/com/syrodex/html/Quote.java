/*
 * Holds one market index reading: place is the country, symbol the index name, then price, change
 * and percent. The text forms are built once in the constructor, and the tag value is the percent.
 */
package com.syrodex.html;

import java.text.NumberFormat;

public class Quote implements ITag {
	
	/**
	 * Formats with the default locale's grouping, so 24512.3 reads "24,512.3" in an English
	 * locale.
	 */
	private static NumberFormat format = NumberFormat.getInstance();
	
	public int level = 0;
	public String place;
	public String symbol;
	public float price;
	public float change;
	public float percent;
	public String priceText;
	public String changeText;
	public String percentText;
    
	public Quote(String place, String symbol, float price, float change, float percent, int level) {
		this.place = place;
		this.symbol = symbol;
		this.price = price;
		this.change = change;
		this.percent = percent;
		this.level = level;
		priceText = format.format(price);
		// The sign of change sets the sign prefix for both texts: change -12.5 with percent -0.4
		// gives "-12.5" and "-0.4%", and change 0 gives "+0.0".
		changeText = (change < 0 ? "" : "+") + change;
		percentText = (change < 0 ? "" : "+") + percent + "%";
	}

	@Override
	public float getTagValue() {
		return percent;
	}

	@Override
	public String getTagText() {
		return percentText;
	}
	
}
