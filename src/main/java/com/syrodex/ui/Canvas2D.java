/*
 * Repaints, through the Labeler, the axis and legend layout last handed to draw, then the tracked
 * point on top. setLabeler, setToolBar and setParser must all be called before a layout is drawn,
 * since onDraw uses each of them. clear drops the layout so only the tracker can remain. Tracking
 * runs as beginTrack, any number of track calls, then endTrack. The input, track and endTrack
 * paths use postInvalidate and work off the UI thread, while draw and clear use invalidate.
 */
package com.syrodex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.math.Classifier;
import com.syrodex.math.Label;
import com.syrodex.math.Parser;
import com.syrodex.math.UMath;
import com.syrodex.view.ToolBar;

import java.util.ArrayList;

/**
 * The transparent overlay above the GL view: axes, labels and legend that Canvas3D lays out after
 * each capture, drawn by the shared Labeler as the capture draws them, and the tracker's point.
 * It takes no touches, so they reach the Canvas3D below.
 */
public class Canvas2D extends View {

	private Labeler mLabeler;
	private ToolBar mToolBar;
	private Classifier mClassifier;
	private String mInput = "";

	private ArrayList<Label> mLabelX, mLabelY, mLabelZ;
	private String[] mAxisLabels, mFunctions;
	private int[] mColors;

	private boolean mTracking;
	private float[] mTrack;
	private boolean mWantPi;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Canvas2D(Context context) {
		super(context);
		// densityDpi / 25.4 is pixels per millimetre, so text is 2 mm tall (about 33 px at 420
		// dpi) and strokes a quarter millimetre, at least 1 px.
		mPaint.setTextSize(2.0f * getResources().getDisplayMetrics().densityDpi / 25.4f);
		mPaint.setStrokeWidth(Math.max(1, 0.25f * getResources().getDisplayMetrics().densityDpi / 25.4f));
	}

	public void setLabeler(Labeler labeler) { mLabeler = labeler; }
	public void setToolBar(ToolBar toolBar) { mToolBar = toolBar; }
	public void setParser(Parser parser)    { mClassifier = new Classifier(parser); }

	public ArrayList<Label> getLabelX() { return mLabelX; }
	public String[] getLabelTexts()     { return mAxisLabels; }

	/** May come from another thread than the UI one. */
	public void onInput(String input, boolean newInput) {
		mInput = input;
		// A new input drops the point tracked on the previous graph.
		if (newInput)
			mTrack = null;
		postInvalidate();
	}

	public void clear() {
		mLabelX = mLabelY = mLabelZ = null;
		mAxisLabels = mFunctions = null;
		mColors = null;
		invalidate();
	}

	public void draw(ArrayList<Label> labelX, ArrayList<Label> labelY, ArrayList<Label> labelZ,
			String[] axisLabels, String[] functions, int[] colors) {
		mLabelX = labelX;
		mLabelY = labelY;
		mLabelZ = labelZ;
		mAxisLabels = axisLabels;
		mFunctions = functions;
		mColors = colors;
		invalidate();
	}

	public void beginTrack() {
		mTracking = true;
	}

	public void endTrack() {
		mTracking = false;
		mTrack = null;
		postInvalidate();
	}

	/**
	 * t holds the point in t[0..1], the ends of its two guide lines in t[2..5], and the x and y
	 * values shown in t[6] and t[7].
	 */
	public void track(float[] t, boolean wantPi) {
		mTrack = t;
		mWantPi = wantPi;
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mLabelX != null && mLabeler != null) {
			// Demo only when demo mode is on, the input is not a sample, and it is a 3D function.
			boolean demo = Setting.isDemo(getContext()) && !Setting.isSample(mInput)
					&& mClassifier.is3DFunction(mInput);
			mLabeler.draw(mLabelX, mLabelY, mLabelZ, mAxisLabels, mFunctions, mColors,
					getWidth(), getHeight(), canvas, demo, mToolBar.getTool(ToolBar.TOOL_GRID));
		}
		if (mTracking && mTrack != null) {
			float[] t = mTrack;
			mPaint.setColor(Setting.getColor());
			canvas.drawLine(t[0], t[1], t[2], t[3], mPaint);
			canvas.drawLine(t[0], t[1], t[4], t[5], mPaint);
			canvas.drawCircle(t[0], t[1], mPaint.getTextSize() / 3, mPaint);
			mPaint.setColor(0xff333333);
			// x may be shown as a multiple of pi; y always as a decimal with 3 digits.
			String text = "(" + UMath.format3(t[6], mWantPi) + ", " + UMath.format(t[7], 3, false) + ")";
			canvas.drawText(text, t[0] + mPaint.getTextSize() / 2, t[1] - mPaint.getTextSize() / 2, mPaint);
		}
	}
}
