/*
 * Listener that receives a single untyped value.
 */
package com.syrodex.ui;

public interface IValueListener {  
  void onValue(Object value);
}
