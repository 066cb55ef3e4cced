/*
 * Text-bearing item that lays itself out in a rectangle, draws with a border paint, reacts to
 * touches, and reports whether it may be edited, deleted or bookmarked.
 */
package com.syrodex.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public interface IDrawable extends IText {
  void draw(Canvas canvas, Paint borderPaint, boolean selected);
  void layout(Paint textPaint, float x, float y, float w, float h);
  void touch(Paint textPaint, float x, float y);
  RectF getRect();
  IText getEditable();
  boolean isQuestion();
  boolean canDelete();
  boolean canBookMark();
}
