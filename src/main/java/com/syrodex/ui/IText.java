/*
 * Read and write access to a single text value.
 */
package com.syrodex.ui;

public interface IText {
  String getText();
  void setText(String text);
}
