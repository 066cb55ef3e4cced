/*
 * View callbacks for text input with undo control, for camera results with input and output
 * bitmaps, for redraws, and for camera and color updates.
 */
package com.syrodex.ui;

import android.graphics.Bitmap;

public interface IView {
  void onInput(String text, boolean undoable);
  void onCamera(String text, Bitmap input, Bitmap output, float[] uvl,
      int q, float scale, boolean label);
  void redraw(boolean async);
  void setCamera(float[] params);
  void setModelColor(int color);
}
