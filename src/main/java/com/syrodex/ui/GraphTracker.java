/*
 * Touch tool that follows a 2D graph. As the finger moves, its world x is bounded by the plot box,
 * snapped, and fed into the first model's expression. The resulting point and its projections onto
 * the axes are handed to the label canvas for display. The constructor decides from the x-axis
 * labels whether π snapping applies, and release ends the tracking that touch-down began.
 */
package com.syrodex.ui;

import android.view.MotionEvent;

import com.syrodex.math.Evaluator;
import com.syrodex.math.Label;
import com.syrodex.math.Log;
import com.syrodex.math.UMath;

import java.util.ArrayList;

public class GraphTracker implements ITool {
  
  Canvas3D mCanvas3; 
  Canvas2D mCanvasLabel;
  
  /**
   * True when any x-axis label contains π. It is passed to both the snapping and the tracking
   * display.
   */
  boolean mWantPi = false;
  
  float[] mWorld = {0,0,0,0};
  float[] mDevice = {0,0,0,0};
  float[] mDeviceX = {0,0,0,0};
  float[] mDeviceY = {0,0,0,0};
  
  final float EPS = 0.05f;  
  
  public GraphTracker(Canvas3D canvas3, Canvas2D canvasLabel) {
    mCanvas3 = canvas3;
    mCanvasLabel = canvasLabel;
    mWantPi = false;
    ArrayList<Label> labels = mCanvasLabel.getLabelX();
    if(labels != null) {
      for(Label l : labels) {
        if(l.text!=null && l.text.contains("\u03c0")) {
          mWantPi = true;
          break;
        }
      }
    }
  }

  @Override
  public void release() {
    mCanvasLabel.endTrack();
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    switch(e.getAction()) {
    case MotionEvent.ACTION_DOWN:
      Log.i("GraphTracker  beginTrack \n");
      mCanvasLabel.beginTrack();
    // ACTION_DOWN falls through deliberately, so the touch-down point is tracked right after
    // beginTrack.
    case MotionEvent.ACTION_MOVE:
      String[] texts = mCanvasLabel.getLabelTexts();
      // Only a 2D Graph as the first model is tracked. Any other case leaves the event unhandled,
      // yet it is still reported as consumed.
      if(texts != null && mCanvas3.mModels.size() > 0 && mCanvas3.mModels.get(0) instanceof Graph) {
        IModel model = mCanvas3.mModels.get(0);
        float[] xyz = model.getBox();
        float x0 = xyz[0];
        float x1 = xyz[1];
        float y0 = xyz[2] / model.getScale();

        mCanvas3.deviceToWorld(e.getX(), e.getY(), mWorld);
        double wx = mWorld[0];

        wx = UMath.clip(wx, x0, x1);
        // Uses a coarser tolerance on touch-down and a finer one while moving. This local variable
        // shadows the 0.05 field.
        float EPS = e.getAction() == MotionEvent.ACTION_DOWN ? 0.1f : GraphTracker.this.EPS;
        Evaluator evl = mCanvas3.mParser.getEvaluator();
        
        float[] cross = model.getCross();        
        wx = UMath.snap(wx, EPS, mWantPi,cross);
        
        String[] n = model.getLabels();
        // The labels hold the variable name first and the expression second: the variable is bound
        // to wx, then the expression is evaluated to get wy.
        evl.putFloat(n[0], wx);
        evl.beginEval(); 
        double wy = evl.evalf(n[1]);
        if(!UMath.nan(wy)) {
          evl.endEval();

          mCanvas3.worldToDevice((float) wx, (float) wy, 0, mDevice);
          // Foot of the point on the x axis, placed at y = 0 unless the plot's lower y bound is
          // above 0. The next line does the same on the y axis using x0.
          mCanvas3.worldToDevice((float) wx, Math.max(0,y0), 0, mDeviceX);
          mCanvas3.worldToDevice(Math.max(0,x0), (float) wy, 0, mDeviceY);
          
          // Layout passed to track: the curve point, the x-axis foot and the y-axis foot in device
          // coordinates, followed by the world x and y.
          float[] trackings = {mDevice[0],mDevice[1],mDeviceX[0],mDeviceX[1],mDeviceY[0],mDeviceY[1],(float)wx,(float)wy};          
          mCanvasLabel.track(trackings, mWantPi);
        }
      }
      break;
    }
    return true;
  }//onTouchEvent

  
}
