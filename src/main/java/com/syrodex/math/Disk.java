/*
 * Builds a flat ring in the z=0 plane. For each of segment+1 angles from 0 to 2π it stores one
 * vertex on radius1 and then one on radius2, all with normal (0,0,1). Texture u is 0 on the inner
 * radius and 1 on the outer, with v running 0..1 around the circle. The indices simply number the
 * vertices in order, and the last angle repeats the first so the ring closes.
 */
package com.syrodex.math;

/* 
 * Class for generating a flat ring between two radii.
 */
public class Disk {
	float[] mVertices;
	float[] mNormals;
	short[] mIndices;
	float[] mTextures;
	float[] mBox;
		
	public float[] getVertices() {
		return mVertices;
	}    
	public float[] getNormals() {
		return mNormals;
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
		
	public Disk() {	
	}
	public void create(double radius1, double radius2, int segment) {
		int segmentU = segment;
		int offsetU = segmentU + 1;
		// Two vertices per angle; for example, segment 4 gives 5 angles, 10 vertices and 30
		// position floats.
		int vertexCount = offsetU * 2;
		
		double du = 2 * Math.PI / segmentU;
		int vertexPos = 0;
		mVertices = new float[vertexCount * 3];
		mNormals = new float[vertexCount * 3];
		
		double x, y, z, cos, sin, u = 0;
		for (int i=0; i<offsetU; i++) {
			cos = Math.cos(u);
			sin = Math.sin(u);

			x = radius1 * cos; 
			y = radius1 * sin; 
			z = 0;  
			mVertices[vertexPos + 0] = (float) x;
			mVertices[vertexPos + 1] = (float) y;
			mVertices[vertexPos + 2] = (float) z;
			mNormals[vertexPos + 0] = 0;
			mNormals[vertexPos + 1] = 0;
			mNormals[vertexPos + 2] = 1;

			x = radius2 * cos; 
			y = radius2 * sin; 
			z = 0;  
			mVertices[vertexPos + 3] = (float) x;
			mVertices[vertexPos + 4] = (float) y;
			mVertices[vertexPos + 5] = (float) z;
			mNormals[vertexPos + 3] = 0;
			mNormals[vertexPos + 4] = 0;
			mNormals[vertexPos + 5] = 1;
			
			u += du;
			vertexPos += 6;
		}	

		// The box is fixed at ±1.1 on every axis and does not follow radius1 or radius2.
		mBox = new float[] { -1.1f,1.1f, -1.1f,1.1f, -1.1f,1.1f };
		
		mTextures = new float[vertexCount * 2];
		float dv = 1.0f / segmentU;
		int texturePos = 0;
		float v = 0;
		for (int i=0; i<offsetU; i++) {
			mTextures[texturePos + 0] = 0;
			mTextures[texturePos + 1] = v;
			mTextures[texturePos + 2] = 1;
			mTextures[texturePos + 3] = v;
			
			v += dv;
			texturePos += 4;
		}		

		// One index per vertex: a equals indexPos, so index k holds k. Indices are shorts, so this
		// holds while vertexCount stays within the short range.
		int indexCount = vertexCount;
		mIndices = new short[indexCount];
		int indexPos = 0;		
		for (int i=0; i<offsetU; i++) { 
			int a = indexPos;
			int c = a + 1;
			mIndices[indexPos + 0] = (short) (a); 
			mIndices[indexPos + 1] = (short) (c); 
			
			indexPos += 2;
		}

	}		
	/**
	 * Drops all arrays; create must run again before the getters return data.
	 */
	public void destroy() {
		mVertices = null;
		mNormals = null;
		mTextures = null;
		mIndices = null;
		mBox = null;
	}
}
