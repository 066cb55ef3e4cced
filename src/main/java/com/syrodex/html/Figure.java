/*
 * Pairs an image source with its alternate text; either may be empty.
 */
package com.syrodex.html;

public class Figure {
	
	public String source;
	public String alternate;
	
	public Figure(String source, String alternate) {
		this.source = source;
		this.alternate = alternate;
	}
}
