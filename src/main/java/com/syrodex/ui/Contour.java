/*
 * Builds GPU line buffers for a contour plot and draws them with a single shader program. create
 * hands the parser, nodes and contour arrays to an Elevation, copies each piece's vertices and
 * indices into a Buffer pair with a per-piece RGBA color, then discards the Elevation data and
 * compiles the shaders on first use. draw binds that program and renders every piece as a line
 * strip in its own color. release frees the buffers but keeps the program, so create can run
 * again.
 */
package com.syrodex.ui;

import android.content.Context;

import com.syrodex.math.Elevation;
import com.syrodex.math.Log;
import com.syrodex.math.Node;
import com.syrodex.math.Parser;
import com.syrodex.newton.R;

import java.util.ArrayList;

public class Contour {

  private Elevation mCurve = new Elevation();
  private float[] mBoxParams;
  private Program program;
  /**
   * Two entries per piece: vertices at even index k, line indices at k+1. Null before create and
   * after release, which draw treats as nothing to show.
   */
  private Buffer[] mBuffers = null;
  private String[] mLabels;

  // light color as default
  private int mModelColor = 0xFFCCCC66;
  private float[][] mColors;

  public void setAlpha(float alpha) {
  }

  public float getAlpha() {
    return 1.f;
  }

  public int getColor() {
    return mModelColor;
  }

  public float[] getBox() {
    return mBoxParams;
  }

  public float[] getCross() {
    return mCurve.getCross();
  }

  public String[] getLabels() {
    return mLabels;
  }

  public float getScale() {
    return mCurve.getScale();
  }

  public int getType() {
    return mCurve.getType();
  }

  public void addCross(float[] xy) {
    mCurve.addCross(xy);
  }

  public void create(Context context, Parser parser, ArrayList<Node> nodes,
      int want, double[] contourX, int[] contourY, double[] contourZ) {
    // Starts negative so that adding the end time below leaves the elapsed milliseconds.
    long tts = -System.currentTimeMillis();
    mCurve.create(parser, nodes, want, contourX, contourY, contourZ);
    mBoxParams = mCurve.getBox();
    mLabels = mCurve.getLabels();
    int pieces = mCurve.getPieceCount();
    mBuffers = new Buffer[pieces * 2];
    mColors = new float[pieces][3];
    final int interleave = 2;
    for (int i = 0, k = 0; i < pieces; i++, k += interleave) {
      mBuffers[k + 0] = new Buffer(mCurve.getVertices(i));
      mBuffers[k + 1] = new Buffer(mCurve.getIndices(i));
      float[] c = mCurve.getColors(i);
      // Only the first three components of the piece color are read; alpha is fixed at 1 so uColor
      // always receives four values.
      mColors[i] = new float[] { c[0], c[1], c[2], 1.f };
    }
    // Runs only after the loop, because every getter above reads piece data from the Elevation.
    mCurve.destroy();
    tts += System.currentTimeMillis();
    Log.i("took %s ms", tts);
    // The program outlives release and later create calls, so the shaders are loaded and compiled
    // only on the first create.
    if (program == null) {
      String vshader = Util.loadFile(context, R.raw.contour_vertex);
      String pshader = Util.loadFile(context, R.raw.contour_fragment);
      String[] u = { "uMVP", "uColor" };
      String[] a = { "aVertex" };
      program = new Program();
      program.create(vshader, pshader, u, a);
    }
  }

  public void release() {
    if (mBuffers != null) {
      for (Buffer b : mBuffers) {
        b.release();
      }
      mBuffers = null;
    }
  }

  public void draw(float[] modelView, float[] MVP, int want) {
    if (mBuffers == null || program == null) {
      return;
    }
    try {
      program.begin();
      program.setUniformMatrix("uMVP", MVP);
      // The piece count comes from the buffer layout at two buffers per piece, and the pair index
      // a walks 0, 2, 4 and so on.
      int n = mBuffers.length / 2, a = 0;
      for (int i = 0; i < n; i++, a += 2) {
        program.setUniformVector("uColor", mColors[i]);
        program.setAttribute("aVertex", mBuffers[a + 0]);
        program.drawLineStrip(mBuffers[a + 1]);
      }
      program.end();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
