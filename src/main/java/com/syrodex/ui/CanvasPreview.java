/*
 * Paints the formula bitmap last passed to setFormula, or plain white when it is null.
 */
package com.syrodex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Shows a typeset formula on white, centred and scaled down to fit when it is larger than the view.
 */
public class CanvasPreview extends View {

	private Bitmap mFormula;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public CanvasPreview(Context context) {
		super(context);
	}

	public void setFormula(Bitmap formula) {
		mFormula = formula;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if (mFormula == null)
			return;
		// The scale is capped at 1, so a formula is never enlarged; e.g. 400x100 in a 200x200 view
		// gives 0.5, drawn 200x50 at top 75.
		float scale = Math.min(1, Math.min(getWidth() / (float) mFormula.getWidth(), getHeight() / (float) mFormula.getHeight()));
		float w = mFormula.getWidth() * scale, h = mFormula.getHeight() * scale;
		float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
		canvas.drawBitmap(mFormula, null, new RectF(left, top, left + w, top + h), mPaint);
	}
}
