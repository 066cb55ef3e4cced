/*
 * State that a graph item exposes for rendering: its styling, screen area, a cached bitmap, camera
 * settings, source input text and a boolean tool mode.
 */
package com.syrodex.ui;

import android.graphics.Bitmap;
import android.graphics.RectF;

public interface IGraphContent {
  int getColor();
  void setColor(int color);
  float getAlpha(); 
  void setAlpha(float alpha);  
  RectF getGraphRect();
  Bitmap getBitmap();
  void setBitmap(Bitmap bitmap); 
  void setCameraParams(float[] params); 
  float[] getCameraParams();
  String getInput();
  void setInput(String text);
  boolean getTool();
  void setTool(boolean camera);
}
