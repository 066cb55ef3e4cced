/*
 * Progress callback that receives a completion percentage and an error count.
 */
package com.syrodex.ui;

public interface ILoadable {
  void onLoad(int percent, int errors);
}
