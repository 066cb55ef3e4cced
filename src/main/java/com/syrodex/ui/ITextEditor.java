/*
 * Text editor contract covering text, selection, cursor, layout bounds and redraw, plus firing
 * change and value events.
 */
package com.syrodex.ui;

public interface ITextEditor {
  String getText();
  void setText(String text);
  int[] getSelection();
  void setSelection(int start, int end);
  int getCursor();
  void setCursor(int offset);
  void setLayout(int left, int top, int right, int bottom); 
  void invalidate();
  void fireOnChangeEvent();
  void fireOnValueEvent();
}
