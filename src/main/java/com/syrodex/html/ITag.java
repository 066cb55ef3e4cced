/*
 * Gives a tag its display text and a numeric value; Quote supplies its percent for both.
 */
package com.syrodex.html;

public interface ITag {
	
	public String getTagText();
	
	public float getTagValue();
	
}
