package com.syrodex.ui;

import android.opengl.Matrix;
import android.view.MotionEvent;

/**
 * The view camera of Canvas3D. In 2D it looks straight down on the z=0 plane (orthographic; a
 * drag pans, a pinch zooms); in 3D it orbits the target with z up (a drag turns, a pinch zooms).
 * The view is asked to redraw without capture while a finger moves and with capture on release.
 * Touches come on the UI thread and frames on the GL thread, so the state is synchronized.
 */
public class Camera {

	private static final float VIEW_RADIUS = 5;

	private final IView mView;
	private float mAzimuth = -60;
	private float mElevation = 25;
	private float mScale = 1;
	private float mTx, mTy, mTz;
	private boolean m2D;
	private int mWidth = 1, mHeight = 1;

	private float mLastX, mLastY, mLastDistance;

	public Camera(IView view) {
		mView = view;
	}

	public float getViewRadius() {
		return VIEW_RADIUS;
	}

	public synchronized void setScale(float scale) { mScale = scale; }
	public synchronized float getScale()           { return mScale; }
	public synchronized void set2D(boolean is2D)   { m2D = is2D; }
	public synchronized boolean is2D()             { return m2D; }
	public synchronized boolean isOrtho()          { return m2D; }

	public synchronized void setTarget(float x, float y, float z) {
		mTx = x;
		mTy = y;
		mTz = z;
	}

	public synchronized void setBounds(int width, int height) {
		// Kept at least 1 because the touch and fit code divide by both.
		mWidth = Math.max(1, width);
		mHeight = Math.max(1, height);
	}

	/** No fling turns the view on its own, so the camera is never animating. */
	public boolean isAnimating() {
		return false;
	}

	public synchronized boolean isViewingFromBottom() {
		return !m2D && mElevation < 0;
	}

	/** A new array each call: azimuth, elevation, scale and target. */
	public synchronized float[] getParams() {
		return new float[] { mAzimuth, mElevation, mScale, mTx, mTy, mTz };
	}

	public synchronized void setParams(float[] p) {
		// A shorter array is ignored and the view is left as it was.
		if (p.length < 6)
			return;
		mAzimuth = p[0];
		mElevation = p[1];
		mScale = p[2];
		setTarget(p[3], p[4], p[5]);
	}

	/** Overwrites all of view with the look-at matrix. */
	public synchronized void applyViewMatrix(float[] view) {
		if (m2D) {
			// In 2D the eye sits 10 above the target and looks straight down, with y up on screen.
			Matrix.setLookAtM(view, 0, mTx, mTy, mTz + 10, mTx, mTy, mTz, 0, 1, 0);
			return;
		}
		// the distance at which the view radius times the scale fills the 45 degree view
		float fit = (float) Math.tan(Math.toRadians(22.5)) * Math.min(1, mWidth / (float) mHeight);
		float d = VIEW_RADIUS * mScale / fit;
		double az = Math.toRadians(mAzimuth), el = Math.toRadians(mElevation);
		float ex = mTx + (float) (d * Math.cos(el) * Math.cos(az));
		float ey = mTy + (float) (d * Math.cos(el) * Math.sin(az));
		float ez = mTz + (float) (d * Math.sin(el));
		// z is up. The elevation clamp keeps the eye off the pole, where this up vector would lie
		// along the view direction.
		Matrix.setLookAtM(view, 0, ex, ey, ez, mTx, mTy, mTz, 0, 0, 1);
	}

	private static float distance(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	public boolean onTouchEvent(MotionEvent e) {
		synchronized (this) {
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = e.getX();
				mLastY = e.getY();
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				mLastDistance = distance(e);
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				// the finger that stays goes on from where it is
				int stay = e.getActionIndex() == 0 ? 1 : 0;
				mLastX = e.getX(stay);
				mLastY = e.getY(stay);
				// A zero distance makes the next two-finger move only record the distance, so the
				// zoom does not jump.
				mLastDistance = 0;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (e.getPointerCount() > 1) {
					float d = distance(e);
					if (mLastDistance > 0 && d > 0)
						mScale *= mLastDistance / d;
					mLastDistance = d;
				}
				else {
					float dx = e.getX() - mLastX, dy = e.getY() - mLastY;
					if (m2D) {
						// World units a pixel. The shorter side spans 2 * radius * scale, so 10
						// units across 1000 px gives 0.01 a pixel.
						float unit = 2 * VIEW_RADIUS * mScale / Math.min(mWidth, mHeight);
						mTx -= dx * unit;
						// Screen y grows downward and world y upward, hence the opposite sign.
						mTy += dy * unit;
					}
					else {
						// A drag across the full width turns the view 180 degrees. The elevation
						// stays within ±89.
						mAzimuth -= 180 * dx / mWidth;
						mElevation = Math.max(-89, Math.min(89, mElevation + 180 * dy / mHeight));
					}
					mLastX = e.getX();
					mLastY = e.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				return true;
			}
		}
		// Called outside the lock. Only a finger lift asks for a capture. Other actions returned
		// early and do not redraw.
		mView.redraw(e.getActionMasked() == MotionEvent.ACTION_UP);
		return true;
	}
}
