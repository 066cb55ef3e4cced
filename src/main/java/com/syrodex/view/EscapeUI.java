/*
 * Shows the escape drawable as a square button and, as soon as a finger touches it, starts
 * MainActivity. The bitmap is loaded once in the constructor and its height sets both measured
 * dimensions, so it must be loaded before the first measure. Only ACTION_DOWN is handled.
 */
package com.syrodex.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.newton.MainActivity;
import com.syrodex.newton.R;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.Setting;
import com.syrodex.ui.Util;

public class EscapeUI extends View {
    int marginX = 20;
    int marginY = 18;
    int paddingX = 16;
    int paddingY = 18;
    int height = 60;

    int lineWidth = 5;

    Paint mPaint = new Paint();
    IValueListener mValueListener;

    Bitmap bitmap;

    public EscapeUI(Context context) {
        super(context);

        bitmap = Util.loadBitmap(context, R.drawable.escape);
        height = bitmap.getHeight();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.densityDpi / 25.4f;
        float titleSize = 2.2f * density;

        marginX = marginY = (int)(0*density);
        paddingX = (int)(1.6f*density);
        paddingY = (int)(1.5f*density);
        lineWidth = (int)(0.2f*density);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(titleSize);
        mPaint.setTypeface(Setting.getHeaderFont());
        mPaint.setAntiAlias(true);
    }

    public void setOnValueListener(IValueListener listener) {
        mValueListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are the bitmap height whatever the parent offers, so the view is square
        // and a bitmap wider than tall is cut off at the right.
        super.onMeasure(height, height);
        setMeasuredDimension(height, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = mPaint;

        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            // The activity starts on the first touch rather than on release; returning true
            // consumes the event.
            case MotionEvent.ACTION_DOWN: {
                Context c = getContext();
                c.startActivity(new Intent(c, MainActivity.class));
            } return true;
        }
        return false;
    }

}
