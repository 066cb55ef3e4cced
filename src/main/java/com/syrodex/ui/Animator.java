package com.syrodex.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A small animation driver. startTimer calls the listener for frames 1..n on the UI thread, one
 * every duration/n ms; start is driven by next() from the host's onDraw and reports the frame
 * that the elapsed time has reached. getAlpha(0) and getPercent() rise from 0 to 1 and keep their
 * last value after the run.
 */
public class Animator {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ILoadable mListener;
	private int mFrames, mFrame;
	private long mDuration, mStart;
	private boolean mAnimating;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			step(mFrame + 1);
			if (mAnimating)
				mHandler.postDelayed(this, mDuration / mFrames);
		}
	};

	private void begin(int frames, int durationMs, ILoadable listener) {
		// A pending tick of an earlier run is cancelled, so two runs never overlap.
		end();
		// At least one frame, so dividing by mFrames is always defined.
		mFrames = Math.max(1, frames);
		mDuration = durationMs;
		mListener = listener;
		mFrame = 0;
		mStart = SystemClock.uptimeMillis();
		mAnimating = true;
	}

	/** Reports frame n; the last frame ends the run after its call. */
	private void step(int n) {
		// A late next() reports the last frame, never one past it.
		mFrame = Math.min(n, mFrames);
		mListener.onLoad(mFrame, mFrames);
		if (mFrame == mFrames)
			mAnimating = false;
	}

	public void startTimer(int frames, int durationMs, ILoadable listener) {
		begin(frames, durationMs, listener);
		mHandler.postDelayed(mTick, mDuration / mFrames);
	}

	public void start(int frames, int durationMs, ILoadable listener) {
		begin(frames, durationMs, listener);
		// the first call makes the host draw, and its onDraw calls next()
		listener.onLoad(0, mFrames);
	}

	public void next() {
		if (mAnimating)
			step(mDuration <= 0 ? mFrames : (int) ((SystemClock.uptimeMillis() - mStart) * mFrames / mDuration));
	}

	public void end() {
		mHandler.removeCallbacks(mTick);
		mAnimating = false;
	}

	public boolean isAnimating() {
		return mAnimating;
	}

	public float getPercent() {
		// 0 before any run.
		return mFrames == 0 ? 0 : mFrame / (float) mFrames;
	}

	/**
	 * index is not used.
	 */
	public float getAlpha(int index) {
		return getPercent();
	}
}
