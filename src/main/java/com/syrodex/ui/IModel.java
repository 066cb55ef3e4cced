/*
 * Renderable model built on IGraph. create builds it from parsed nodes with a want value and an
 * int argument, and draw renders it from model, view and projection matrices at a line width. A
 * model also holds a color, a location and a rotation.
 */
package com.syrodex.ui;

import android.content.Context;

import com.syrodex.math.IGraph;
import com.syrodex.math.Node;
import com.syrodex.math.Parser;

import java.util.ArrayList;

public interface IModel extends IGraph {
  void setColor(int color);
  @Override
  int getColor();
  float getScale();
  void create(Context context,Parser parser, ArrayList<Node> nodes, int want,int top);
  void draw(float[] model, float[] modelView, float[] modelViewProjection, int want, float lineWidth);
  float[] getLocation();
  void setLocation(float x,float y,float z);  
  float[] getRotation();
  void setRotation(float angle,float x,float y, float z);
}
