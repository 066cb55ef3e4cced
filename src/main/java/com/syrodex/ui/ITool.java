/*
 * Touch handler that takes motion events and has an explicit release step.
 */
package com.syrodex.ui;

import android.view.MotionEvent;

public interface ITool {
  void release();
  boolean onTouchEvent(MotionEvent event);
}
