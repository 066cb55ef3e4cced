/*
 * Builds a flat circle outline in the z = 0 plane as vertex and index arrays, with create filling
 * the arrays and destroy releasing them; the getters hand out the stored arrays directly.
 */
package com.syrodex.math;

public class Circle {
	float[] mVertices;
	float[] mTextures;
	short[] mIndices;
	float[] mBox;

	public Circle() {
	}

	public float[] getVertices() {
		return mVertices;
	}

	public float[] getNormals() {
		return mVertices;
	}

	public float[] getTextures() {
		return mTextures;
	}

	public short[] getIndices() {
		return mIndices;
	}

	public float[] getBox() {
		return mBox;
	}

	/**
	 * Places segment + 1 points at angles 0, du, 2du, … up to PI_FULL, so segment 4 gives 5
	 * vertices and indices 0..4. The box stays ±1.1 whatever the radius, mTextures is left unset,
	 * and indices wrap once they pass the short range.
	 */
	public void create(double radius, int segment) {
		int uSegments = segment;
		int uSlices = uSegments + 1;
		int vCount = uSlices;
		int iCount = uSlices;
		double u = 0;
		double du = Evaluator.PI_FULL / uSegments;

		mVertices = new float[vCount * 3];

		for (int i = 0, pos = 0; i < uSlices; i++, u += du, pos += 3) {

			double x = radius * Math.cos(u);
			double y = radius * Math.sin(u);
			double z = 0;

			mVertices[pos + 0] = (float) x;
			mVertices[pos + 1] = (float) y;
			mVertices[pos + 2] = (float) z;
		}

		mBox = new float[] { -1.1F, 1.1F, -1.1F, 1.1F, -1.1F, 1.1F };

		mIndices = new short[iCount];

		for (int i = 0, pos = 0; i < uSlices; i++)
			mIndices[pos++] = (short) i;
	}

	public void destroy() {
		mVertices = null;
		mTextures = null;
		mIndices = null;
		mBox = null;
	}
}
