package com.syrodex.html;

public class Figure {
	
	public String source;
	public String altenate;
	
	public Figure(String source, String alternate) {
		this.source = source;
		this.altenate = alternate;
	}
}
