/*
 * Draws a horizontal hue strip at fixed saturation and brightness with a rectangular slider over
 * it, and reports the picked ARGB colour through IValueListener when a touch lifts. The strip is
 * rendered once into mBitmap and reused until onMeasure clears it. mX caches the slider position,
 * which getSliderX derives from the hue of mColor once the view has a width. Dragging only moves
 * the slider; the colour is computed and the listener called on ACTION_UP.
 */
package com.syrodex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.ui.IValueListener;

public class ColorPicker extends View {
    Bitmap mBitmap;

    int marginX = 20;
    int marginY = 18;
    int paddingX = 16;
    int paddingY = 18;
    int height = 60;
    Paint mPaint = new Paint();
    IValueListener mValueListener;
    int mColor = 0xFFCCCC66;
    int mX = -1;

    public ColorPicker(Context context) {
        super(context);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // densityDpi divided by 25.4 gives pixels per millimetre, so the sizes below are in
        // millimetres: at 420 dpi it is about 16.5, giving paddingX 26, paddingY 24 and height 56.
        float density = dm.densityDpi / 25.4f;

        marginX = marginY = (int)(0*density);
        paddingX = (int)(1.6f*density);
        paddingY = (int)(1.5f*density);
        height = (int)(3.4f*density);
    }

    public void setOnValueListener(IValueListener listener) {
        mValueListener = listener;
    }

    public int getValue() {
        return mColor;
    }

    public void setValue(int color) {
        mColor = color;
        // Before the first layout getWidth() is 0, so mX is left negative for onDraw, which
        // recomputes it only then.
        mX = getWidth() > 0 ? getSliderX(color) : -1;
        invalidate();
    }

    /**
     * Maps only the hue of color to an x inside the strip and ignores saturation and brightness;
     * with paddingX 26, width 1052 (inner 1000) and hue 180, the result is 26 + 500 = 526.
     */
    int getSliderX(int color) {
        int px = paddingX;
        int ww = getWidth();
        int iw = ww - px*2;

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        float[] hsv = new float[] {0,0,0};
        Color.RGBToHSV(r, g, b, hsv);

        return (int)(px + (hsv[0]/360f*iw));
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, height);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        // Dropping the bitmap makes the next onDraw rebuild the strip at the newly measured inner
        // size.
        mBitmap = null;
    }

    /**
     * Shared by the strip and by ACTION_UP, so the colour that is fired matches the column under
     * the finger.
     */
    static final float BRIGHTNESS = 0.8f;
    static final float SATURATION = 0.5f;

    @Override
    protected void onDraw(Canvas canvas) {
        int px = paddingX;
        int py = paddingY;

        int ww = getWidth();
        int hh = getHeight();

        int iw = ww - px*2;
        int ih = hh - py*2;

        Paint paint = mPaint;
        {
            if (mBitmap == null) {
                mBitmap = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
                Canvas g = new Canvas(mBitmap);

                for (int x = 0; x < iw; x++) {
                    float[] hsb = new float[3];
                    // Computed in integer arithmetic, so each column gets a whole-degree hue from
                    // 0 up to just under 360.
                    hsb[0] = (360 * x / iw) ;
                    hsb[1] = SATURATION;
                    hsb[2] = BRIGHTNESS;

                    int color = Color.HSVToColor(hsb);

                    paint.setColor(color);
                    g.drawLine(x, 0, x, ih, paint);
                }
            }
        }

        // A translucent grey fill covers the whole view; alpha is set back to 255 below so the
        // strip itself is drawn opaque.
        paint.setColor(0x99DDDDDD);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, ww, hh, paint);

        paint.setAlpha(255);
        // draw the color bar
        canvas.drawBitmap(mBitmap, px, py, paint);

        // draw the slider
        if (mX < 0) {
            mX = getSliderX(mColor);
        }

        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // Two outlines centred on mX, white at 4 px and grey at 6 px either side, each a little
        // taller than the strip.
        canvas.drawRect(mX-4,py-2,mX+4, py+ih+2, paint);
        paint.setColor(0xFF666666);
        canvas.drawRect(mX-6,py-4,mX+6, py+ih+4, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Consuming ACTION_DOWN is what lets the view receive the MOVE and UP events that
            // follow.
            case MotionEvent.ACTION_DOWN: {
            } return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();

                int px = paddingX;

                int ww = getWidth();
                int iw = ww - px*2;

                mX = (int)Math.max(px, Math.min(x, px+iw));

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The hue is the touch x as a fraction of the inner width, so x 526 with
                    // paddingX 26 and inner width 1000 gives 180 degrees.
                    float[] hsb = new float[] {
                        360.0f * (x - px) / iw,
                        SATURATION,
                        BRIGHTNESS};

                    mColor = Color.HSVToColor(hsb);
                    Log.w("ColorPicker", "fire event " + mColor);
                    if (mValueListener != null) {
                        mValueListener.onValue(mColor);
                    }
                }
                invalidate();
                return true;
            }
        }
        return false;
    }
}
