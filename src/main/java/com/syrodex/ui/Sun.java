/*
 * Draws a textured sphere at a given location. The constructor builds the sphere mesh once and
 * puts its vertices, normals, texture coordinates and indices into Buffers, then destroys the
 * mesh. It also loads the texture and compiles the shader program. Texture makes GLES20 calls, so
 * construction needs a current GL context. draw sets the three matrices, binds the buffers and
 * texture unit 0, and issues one indexed triangle strip. release frees the buffers, texture and
 * program. Most IModel methods return fixed values or do nothing, and create is empty because all
 * the setup happens in the constructor.
 */
package com.syrodex.ui;

import android.content.Context;

import com.syrodex.math.Node;
import com.syrodex.math.Parser;
import com.syrodex.math.Sphere;
import com.syrodex.newton.R;

import java.util.ArrayList;

/**
 * A built-in textured sphere model
 */
public class Sun implements IModel {

	private Program          mProgram;

	private Buffer           mVertexBuffer;
	private Buffer           mNormalBuffer;
	private Buffer           mTextureBuffer;
	private Buffer           mIndexBuffer;

	/**
	 * The constructor replaces this with the caller's array reference, so setLocation writes into
	 * the array the caller passed in.
	 */
	private float  []         mLocation     = { 0, 0, 0 };
	/**
	 * Stored as the angle followed by the x, y, z axis; the default is angle 0 about the z axis.
	 */
	private float  []         mRotation     = { 0, 0, 0, 1 };
	private int                mModelColor   = 0xffcccc66;
	private float[]            mBoxParams;
	private Texture            mTexture;
	
	@Override
	public float[] getBox() { return mBoxParams; }
	
	public Sun( Context context, String textureFile, double size, float [] posttion ) {
		mLocation = posttion;
		
		Sphere surface = new Sphere();
		surface.create( size, 60 );

		// The box is taken before surface.destroy(), because the surface is not used after that
		// call.
		mBoxParams = surface.getBox();
		mTexture = new Texture( Util.loadBitmap( context, textureFile ) );
		mVertexBuffer  = new Buffer( surface.getVertices(), 3 );
		mNormalBuffer  = new Buffer( surface.getNormals() );
		mTextureBuffer = new Buffer( surface.getTextures(), 2 );
		mIndexBuffer   = new Buffer( surface.getIndices() );

		surface.destroy();

		if (mProgram == null) {
			String vertexShader   = Util.loadFile( context, R.raw.sun_vertex );
			String fragmentShader = Util.loadFile( context, R.raw.sun_fragment );
			// These names must match the ones set in draw; Program.create receives them together
			// with the shader sources.
			String[] uniforms   = { "uMVP", "uMV", "uM", "uSampler" };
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
		// All five GPU objects are assigned together in the constructor, so checking the vertex
		// buffer covers the others.
		if (mVertexBuffer != null) {
			mVertexBuffer.release();
			mNormalBuffer.release();
			mTextureBuffer.release();
			mIndexBuffer.release();

			mTexture.release();
		}
		// the program is this sun's own
		if (mProgram != null) {
			mProgram.release();
			mProgram = null;
		}
	}

	@Override
	public void draw(float[] M, float[] MV, float[] MVP, int side, float lineWidth ) {
		// After release, mProgram is null, so drawing a released sun does nothing instead of using
		// freed GL objects.
		if (mVertexBuffer != null && mProgram != null) {
			try {
				mProgram.begin();
				mProgram.setUniformMatrix("uMVP", MVP);
				mProgram.setUniformMatrix("uMV", MV);
				mProgram.setUniformMatrix("uM", M);
				// Sampler value 0 matches texture unit 0, which setTexture(0, ...) binds below.
				mProgram.setUniformInt("uSampler", 0);
				mProgram.setAttribute("aVertex", mVertexBuffer);
				mProgram.setAttribute("aNormal", mNormalBuffer);
				mProgram.setAttribute("aTexture", mTextureBuffer);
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
