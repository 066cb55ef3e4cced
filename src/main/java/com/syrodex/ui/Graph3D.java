/*
 * Turns a parsed expression into a colored 3D curve on the GPU and draws it with the same curve
 * shaders as the 2D graph. create feeds the parser, nodes, want and the last argument to a
 * Curve3D, copies each piece into vertex, color and index Buffers, and then discards the Curve3D
 * data. The shader program is built only when none exists yet. draw renders every piece as a line
 * strip at the requested width, then resets the width to 1.
 */
package com.syrodex.ui;

import android.content.Context;
import android.opengl.GLES20;

import com.syrodex.math.Curve3D;
import com.syrodex.math.Log;
import com.syrodex.math.Node;
import com.syrodex.math.Parser;
import com.syrodex.newton.R;

import java.util.ArrayList;

public class Graph3D implements IModel {  
  
  private Curve3D mCurve = new Curve3D();
  private float[] mBoxParams;
  private Program program;
  /**
   * Laid out in triples per piece: vertices, per-vertex colors, then indices. Null before create
   * and after release, and draw returns early while it is null.
   */
  private Buffer[] mBuffers;
  private String[] mLabels;
  
  private int mModelColor = 0xFFCCCC66;
  
  private float[] mLocation = {0,0,0};
  /**
   * Holds an angle followed by an axis. The default is angle 0 about the z axis.
   */
  private float[] mRotation = {0,0,0,1};
  
  @Override
  public void setAlpha(float alpha) {

  }
  @Override
  public float getAlpha() {
    return 1.f;
  }  
  @Override
  public void setColor(int color) {
    mModelColor = color;
  }
  @Override
  public int getColor() {
    return mModelColor;
  }  
  @Override
  public float[] getBox() {
    return mBoxParams;
  }
  @Override
  public float[] getCross() {
    return mCurve.getCross();
  }
  @Override
  public String[] getLabels() {
    return mLabels;
  }  
  @Override
  public float getScale() {
    return mCurve.getScale();
  }
  @Override
  public int getType() {
    return mCurve.getType();
  }  
  @Override
  public void addCross(float[] xyz) {
    // Takes a three-component point, unlike the 2D graph's xy.
    mCurve.addCross(xyz);
  }
  @Override
  public float[] getLocation() {
    // Returns the stored array, not a copy, so callers that change it move the model.
    return mLocation;
  }
  @Override
  public void setLocation(float x, float y, float z) {
    mLocation[0] = x;
    mLocation[1] = y;
    mLocation[2] = z;    
  }  
  @Override
  public float[] getRotation() {
    return mRotation;
  }
  @Override
  public void setRotation(float angle, float x, float y, float z) {
    mRotation[0] = angle;
    mRotation[1] = x;
    mRotation[2] = y;
    mRotation[3] = z;   
  }  
 
  @Override
  public void create(Context context, Parser parser, ArrayList<Node> nodes, int want, int limits) {
    long tts = System.currentTimeMillis();
    // The same int is stored as the model color and also passed on to Curve3D.create.
    mModelColor = limits;
    mCurve.create(parser, nodes, want, limits);
    mBoxParams = mCurve.getBox();
    mLabels = mCurve.getLabels();
    int pieces = mCurve.getPieceCount();
    mBuffers = new Buffer[pieces * 3];
    Log.d("Graph  pieces %d \n", pieces);    
    final int interleave = 3; 
    for(int i=0,a=0;i<pieces;i++,a+=interleave) {
      mBuffers[a+0] = new Buffer(mCurve.getVertices(i));
      mBuffers[a+1] = new Buffer(mCurve.getColors(i));
      mBuffers[a+2] = new Buffer(mCurve.getIndices(i));
    }
    // Must follow the copy loop, since the getters read piece data from the Curve3D.
    mCurve.destroy();
    
    Log.i("Graph3D.createCurve  took %d ms \n",(System.currentTimeMillis()-tts));
    // The program survives release and later create calls, so it is compiled on the first create
    // only.
    if(program == null) {
      String vshader = Util.loadFile(context, R.raw.curve_vertex);
      String pshader = Util.loadFile(context, R.raw.curve_fragment);
      String[] u = {"uMVP"};
      String[] a = {"aVertex","aColor"};
      program = new Program();
      program.create(vshader, pshader, u, a);
    }  
  }
  
  public void release() {
    if(mBuffers != null) {
      for(Buffer b : mBuffers) b.release();
      mBuffers = null;
    }
  }  
  
  @Override
  public void draw(float[] model, float[] modelView, float[] modelViewProjection, int want, float lineWidth) { 
    
    if(mBuffers == null || program == null) {
      return;
    }
    try {
      GLES20.glLineWidth(lineWidth);
      program.begin();
      program.setUniformMatrix("uMVP", modelViewProjection);
      // Each piece owns three consecutive buffers, so 9 buffers give 3 pieces, read at a = 0, 3
      // and 6.
      int n = mBuffers.length / 3, a = 0;
      for(int i=0;i < n;i++,a+=3) {
        program.setAttribute("aVertex", mBuffers[a + 0]);
        program.setAttribute("aColor", mBuffers[a + 1]);
        program.drawLineStrip(mBuffers[a+2]);
      }
      program.end();
      // Resets the width so that the next model drawn does not inherit this one's line width.
      GLES20.glLineWidth(1); 
    }catch(Exception ex) {
      ex.printStackTrace();
    }
  }
}
