/*
 * A horizontal slider view that holds an opacity value from 0 to 1 and reports it to a listener
 * when the finger lifts. The constructor turns millimetre sizes into pixels using the screen
 * density, and onMeasure fixes the view height to that pixel height. onDraw paints a background, a
 * track line and a two-rectangle handle at mX. setValue, onDraw and onTouchEvent share mX as the
 * handle's cached pixel position, where -1 means it has not been computed yet.
 */
package com.syrodex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.math.Log;
import com.syrodex.ui.IValueListener;

public class AlphaPicker extends View {

    Paint mPaint = new Paint();
    Bitmap mBitmap;

    int marginX = 20;
    int marginY = 18;
    int paddingX = 16;
    int paddingY = 18;
    int height = 60;
    int lineWidth = 5;
    float mAlpha = 1.0f;
    int mX = -1;


    public AlphaPicker(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().densityDpi;
        // Pixels per millimetre is densityDpi over 25.4 mm per inch; at 320 dpi that is about
        // 12.6, so a height of 3.4 mm becomes 42 px after truncation.
        float mm = density / 25.4f;
        marginX = marginY = (int) (0 * mm);
        paddingX = (int) (1.6f * mm);
        paddingY = (int) (1.5f * mm);
        height = (int) (3.4f * mm);
        lineWidth = (int) (0.2f * mm);
    }

    IValueListener mValueListener;

    public void setOnValueListener(IValueListener listener) {
        mValueListener = listener;
    }
    
    public float getValue() {
        return mAlpha;
    }
    
    public void setValue(float alpha) {
        mAlpha = alpha;
        // Before layout getWidth() is 0, so mX is left negative for onDraw, which recomputes it
        // only then.
        mX = getWidth() > 0 ? getSliderX(alpha) : -1;
        invalidate();
    }
    
    /**
     * Maps alpha linearly across the inner width between the paddings; with width 300 and paddingX
     * 20, alpha 0.5 gives 20 + 260 * 0.5 = 150. Alpha is not clamped here.
     */
    int getSliderX(float alpha) {
        int w = getWidth();
        int iw = w - 2 * paddingX;
        return (int) (paddingX + iw * alpha);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // The height spec is replaced by the raw pixel height, not a MeasureSpec, and the width
        // spec's size is reported as the measured width.
        int h = height;
        super.onMeasure(wSpec, h);
        setMeasuredDimension(MeasureSpec.getSize(wSpec), h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int x = paddingX;
        int y = paddingY;
        int iw = w - 2 * x;
        int ih = h - 2 * y;

        Paint paint = mPaint;
        paint.setColor(0x99DDDDDD);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(0xFF888888);
        paint.setStrokeWidth(lineWidth);
        canvas.drawLine(x, y + ih / 2, x + iw, y + ih / 2, paint);
        // draw slider
        if (mX < 0) {
            mX = getSliderX(mAlpha);
        }
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(mX - 4, y - 2, mX + 4, y + ih + 2, paint);
        paint.setColor(0xFF666666);
        canvas.drawRect(mX - 6, y - 4, mX + 6, y + ih + 4, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        // Returning true on ACTION_DOWN claims the gesture, so the later MOVE and UP events reach
        // this view.
        case MotionEvent.ACTION_DOWN:
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
        {
            float x = event.getX();
            int w = getWidth();
            int iw = w - 2 * paddingX;
            // The handle is clamped to the track ends on every move, but mAlpha and the listener
            // change only on ACTION_UP.
            mX = (int) Math.max(paddingX, Math.min(x, paddingX + iw));
            if (event.getAction() == MotionEvent.ACTION_UP) {
                x = event.getX();
                // With paddingX 20 and iw 260, a lift at x = 150 gives 130 / 260 = 0.5; a lift
                // outside the track clamps to 0 or 1.
                mAlpha = Math.max(0f, Math.min(1f, (x - paddingX) / iw));
                Log.i("Slider  alpha %f", mAlpha);
                if (mValueListener != null) {
                    mValueListener.onValue(mAlpha);
                }
            }
            invalidate();
            return true;
        }

        default:
            return false;
        }
    }
}
