/*
 * Keeps recent touch samples in a short sliding window and, when the gesture ends, turns them into
 * a duration, a displacement and per-axis speeds. begin marks the gesture as running, record
 * appends timestamped points, and end computes the results and clears the samples. The getters
 * return only what the last end stored.
 */
package com.syrodex.ui;

import java.util.LinkedList;

public class Gesture {
  class Trace {
    public float[] point = { 0, 0 };
    public long time;

    public Trace(float x, float y) {
      point[0] = x;
      point[1] = y;
      time = System.currentTimeMillis();
    }
  }

  public void begin() {
    mRunning = true;
  }

  public void record(float x, float y) {
    if (mTraces.size() > 0) {
      Trace first = mTraces.getFirst();
      Trace last = mTraces.getLast();
      // Drops the oldest sample once the window spans more than 100 ms. Only one sample goes per
      // call, so a longer window shrinks back gradually rather than at once.
      if ((last.time - first.time) > 100) {
        mTraces.removeFirst();
      }
    }

    mTraces.add(new Trace(x, y));
  }

  public void end() {
    if (mTraces.size() < 4) {
      mSpeedX = mSpeedY = 0;
      mDistanceX = mDistanceY = 0;
      mTime = 0;
    } else {
      Trace first = mTraces.getFirst();
      Trace last = mTraces.getLast();
      Trace prev = mTraces.get(mTraces.size() - 4);

      float dx = last.point[0] - prev.point[0];
      float dy = last.point[1] - prev.point[1];

      // Less than 2 units of movement across the last four samples counts as the finger having
      // stopped, so no fling is reported.
      if (Math.abs(dx) < 2 && Math.abs(dy) < 2) {
        mSpeedX = mSpeedY = 0;
        mDistanceX = mDistanceY = 0;
        mTime = 0;
      } else {
        mTime = (int) (last.time - first.time);
        mDistanceX = last.point[0] - first.point[0];
        mDistanceY = last.point[1] - first.point[1];
        // Speed is measured in units per 100 ms: 50 units over 25 ms gives 200.
        mSpeedX = Math.abs(mDistanceX * 100.f / mTime);
        mSpeedY = Math.abs(mDistanceY * 100.f / mTime);
      }
    }

    mTraces.clear();
    mRunning = false;
  }

  public float getTime() {
    return mTime;
  }

  public float getDistanceX() {
    return mDistanceX;
  }

  public float getDistanceY() {
    return mDistanceY;
  }

  public float getSpeedX() {
    return mSpeedX;
  }

  public float getSpeedY() {
    return mSpeedY;
  }

  public float getVelocityX() {
    return getSpeedX() * getDirectionX();
  }

  public float getVelocityY() {
    return getSpeedY() * getDirectionY();
  }

  public int getDirectionX() {
    return mDistanceX > 0 ? 1 : -1;
  }

  public int getDirectionY() {
    return mDistanceY > 0 ? 1 : -1;
  }

  public boolean isPageNavi() {
    // Accepts a mostly horizontal swipe: more than 10 units across and over twice the vertical
    // travel. For example, 30 by 10 passes and 30 by 20 does not.
    return Math.abs(mDistanceX) > 10 && (mDistanceY == 0 || Math.abs(mDistanceX / mDistanceY) > 2);
  }

  boolean mRunning;
  LinkedList<Trace> mTraces = new LinkedList<Trace>();
  float mTime;
  float mDistanceX;
  float mDistanceY;
  float mSpeedX = 0;
  float mSpeedY = 0;
}
