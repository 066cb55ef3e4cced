/*
 * Defines graph kinds and drawing modes as int codes, plus the accessors every graph exposes:
 * type, color, alpha, box, crossing points and axis labels.
 */
package com.syrodex.math;

public interface IGraph {
	public static final int TYPE_EXPLICIT = 0;
	public static final int TYPE_IMPLICIT = 1;
	public static final int TYPE_PARAMETRIC = 2;
	public static final int TYPE_POLAR = 3;
	
	public static final int SOLID = 0;
	public static final int WIRE = 1;
	public static final int SOLID_WIRE = 2;

	int getType();
	int getColor();
	float getAlpha();
	void setAlpha(float alpha);
	float[] getBox();
	float[] getCross();
	void addCross(float[] cross);
	String[] getLabels();
}
