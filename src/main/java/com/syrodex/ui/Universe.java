/*
 * Draws a textured background sphere, built the same way as Sun but from a SphericMap surface and
 * without a normal buffer. The constructor builds the mesh, moves its vertices, texture
 * coordinates and indices into Buffers, loads the texture and compiles a program from the same
 * shader resources Sun uses. draw binds the MVP and MV matrices and texture unit 0, then draws one
 * indexed triangle strip. release frees the buffers and the texture. The remaining IModel methods
 * return fixed values or do nothing.
 */
package com.syrodex.ui;

import android.content.Context;

import com.syrodex.math.Node;
import com.syrodex.math.Parser;
import com.syrodex.math.SphericMap;
import com.syrodex.newton.R;

import java.util.ArrayList;

/**
 * A built-in textured background sphere model
 */
public class Universe implements IModel {

	private Program          mProgram;

	private Buffer           mVertexBuffer;
	private Buffer           mTextureBuffer;
	private Buffer           mIndexBuffer;

	private float  []         mLocation     = { 0, 0, 0 };
	private float  []         mRotation     = { 0, 0, 0, 1 };
	private int                mModelColor   = 0xffcccc66;
	private float[]            mBoxParams;
	private Texture            mTexture;
	
	@Override
	public float[] getBox() { return mBoxParams; }
	
	public Universe( Context context, String textureFile, double size, float [] posttion ) {

		// Keeps the caller's array reference, so later setLocation calls change the caller's array
		// too.
		mLocation = posttion;

		SphericMap surface = new SphericMap();
		surface.create( size, 60 );

		mBoxParams = surface.getBox();
		
		mTexture = new Texture( Util.loadBitmap( context, textureFile ) );
		mVertexBuffer  = new Buffer( surface.getVertices(), 3 );
		mTextureBuffer = new Buffer( surface.getTextures(), 2 );
		mIndexBuffer   = new Buffer( surface.getIndices() );

		surface.destroy();

		if (mProgram == null) {
			String vertexShader   = Util.loadFile( context, R.raw.sun_vertex );
			String fragmentShader = Util.loadFile( context, R.raw.sun_fragment );
			// uM is not listed here and is not set in draw; only the MVP and MV matrices reach the
			// shader.
			String[] uniforms   = { "uMVP", "uMV", "uSampler" };
			String[] attributes = { "aVertex", "aNormal", "aTexture" };
			mProgram = new Program();
			mProgram.create( vertexShader, fragmentShader, uniforms, attributes );
		}

	}
	
	@Override
	public float[] getLocation() {
		return mLocation;
	}
	
	@Override
	public void setLocation( float x, float y, float z ) {
		mLocation[0] = x;
		mLocation[1] = y;
		mLocation[2] = z;
	}

	@Override
	public float[] getRotation() {
		return mRotation;
	}
	
	@Override
	public void setRotation( float angle, float x, float y, float z ) {
		mRotation[0] = angle;
		mRotation[1] = x;
		mRotation[2] = y;
		mRotation[3] = z;
	}

	@Override
	public void create(Context context, Parser parser, ArrayList<Node> nodes,
			int want, int top) {		
	}
	
	@Override
	public float getScale() {
		return 1.0f;
	}

	@Override
	public void setColor(int color) {
		this.mModelColor = color;
	}

	@Override
	public int getColor() {
		return mModelColor;
	}

	public void release() {
		// The buffers and texture are created together, so the vertex buffer being non-null means
		// all of them exist.
		if (mVertexBuffer != null) {
			mVertexBuffer.release();
			mTextureBuffer.release();
			mIndexBuffer.release();

			mTexture.release();
		}

	}

	@Override
	public void draw(float[] M, float[] MV, float[] MVP, int side, float lineWidth ) {
		if (mVertexBuffer != null && mProgram != null) {
			try {
				mProgram.begin();
				mProgram.setUniformMatrix("uMVP", MVP);
				mProgram.setUniformMatrix("uMV", MV);
				mProgram.setUniformInt("uSampler", 0);
				mProgram.setAttribute("aVertex", mVertexBuffer);
				// There is no normal buffer, so the shader's aNormal attribute reads the vertex
				// positions.
				mProgram.setAttribute("aNormal", mVertexBuffer);
				mProgram.setAttribute("aTexture", mTextureBuffer);
				// Binds to unit 0, the same unit the uSampler value of 0 refers to.
				mProgram.setTexture(0, mTexture);
				
				mProgram.drawTriangleStrip(mIndexBuffer);
				mProgram.end();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void setAlpha(float alpha) {
	}
	
	@Override
	public float getAlpha() {
		return 1.0f;
	}
	
	@Override
	public void addCross(float[] cross) {
	}
	
	@Override
	public float[] getCross() {
		return null;
	}
	
	@Override
	public int getType() {
		return 0;
	}
	
	@Override
	public String[] getLabels() {
		return null;
	}

}
