/*
 * Draws a white strip of text tabs read from a comma-separated string, with the selected tab
 * underlined in the theme colour and a help mark at the right end. onDraw lays the tabs out left
 * to right and records each tab's slot width in mWidths. hitTestTab walks those widths to turn a
 * tap into a tab index, so taps can only be mapped after a draw. Touch handling stores the new
 * index, redraws and reports it to the value listener.
 */
package com.syrodex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.math.Log;
import com.syrodex.math.UMath;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.Setting;

public class TabView extends View
{
	int marginX = 20;
	int marginY = 18;
	int paddingX = 16;
	int paddingY = 18;
	int height = 60;
    int lineWidth = 5;
	
	Paint mPaint = new Paint();
	float[] mWidths;
	String[] mTexts = new String[]{ "" };
	int mIndex = 0;
	IValueListener mValueListener;
	
	public void init()
	{
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Pixels per millimetre; at 320 dpi about 12.6, giving 20-pixel horizontal padding, a
		// 62-pixel bar and text about 27.7 pixels high.
		float dpiX = (float) metrics.densityDpi / 25.4f;
		float th = dpiX * 2.2f;
		marginX = marginY = (int) (0 * dpiX);
		paddingX = (int) (1.6f * dpiX);
		paddingY = (int) (1.5f * dpiX);
        height = (int) (5.0f * dpiX);
        lineWidth = (int) (0.25f * dpiX) ;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(th);
        mPaint.setTypeface( Setting.getHeaderFont());
        mPaint.setAntiAlias(true);
	}
	
	public TabView(Context context)
	{
		super(context);
		init();
	}
	
	public TabView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public TabView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public void setOnValueListener( IValueListener listener )
	{
		mValueListener = listener;
	}
	
	public int getValue()
	{
		return mIndex;
	}
	
	public void setValue( int value )
	{
		mIndex = value;
		invalidate();
	}

	public void setText(String string)
	{
		// Splitting on commas gives one tab per piece; the widths array is recreated as zeros and
		// is only filled in by the next onDraw.
		mTexts = string.split(",");
		mWidths = new float[mTexts.length];
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int mh = height;
		super.onMeasure(widthMeasureSpec, mh);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mh);
	}
	
    protected void onDraw(Canvas canvas)
    {
        Paint paint = mPaint;

        int mx = marginX;
        int my = marginY;
        int px = paddingX;
        int hh = height;
        int iw = getWidth() - mx * 2;
        float th = paint.getTextSize();
        int X = mx, Y = my;
        paint.setStyle( Paint.Style.FILL);
        paint.setColor( Color.WHITE );
        canvas.drawRect(X, Y, X + iw, Y + hh + 1, paint);
        drawHelpIcon(canvas, paint, X + iw - px - hh, Y, hh);

        // Tabs start two paddings in from the left margin. The baseline roughly centres text whose
        // height is the text size, e.g. 62 - (62 - 27.7) / 2 - 3 ≈ 41.9.
        float tx = marginX + paddingX + paddingX, ty = Y + hh - (hh - th) / 2 - 3;
        paint.setStyle( Paint.Style.FILL);
        paint.setTextAlign(Align.LEFT);
        paint.setColor(Color.GRAY);
        canvas.drawLine(X, Y + hh, X + iw, Y + hh, paint);

        for (int i = 0; i < mTexts.length; i++)
        {
            String string = mTexts[i];
            float tw = paint.measureText(string);
            if (i == mIndex) {
                th = th + paddingY * 0.30f;
                paint.setColor(Setting.getColor());
                paint.setStrokeWidth(lineWidth);
                canvas.drawText(string, paddingX + tx, ty, paint);
                // The underline spans the whole slot, text width plus padding on both sides, and
                // is raised by half its stroke so it sits inside the bar.
                canvas.drawLine(tx, Y + hh - lineWidth / 2, paddingX + (tx + tw) + paddingX, Y + hh - lineWidth / 2, paint);
                paint.setStrokeWidth(1);
                // Each slot is paddingX + text + paddingX, with the text drawn paddingX inside;
                // with 20-pixel padding and two 30-pixel labels the tabs cover 40 to 110 and 110
                // to 180.
                mWidths[i] = paddingX + tw + paddingX;
            }
            else
            {
                paint.setColor(0xFF999999);
                canvas.drawText(string, paddingX + tx, ty, paint);
                mWidths[i] = paddingX + tw + paddingX;
            }
            tx = tx + mWidths[i];
        }
        Y = Y + hh;
    }

	void drawHelpIcon( Canvas canvas, Paint paint, int x, int y, int w )
	{
		float th = paint.getTextSize();
		float cx = x + w / 2, cy = y + w / 2;
		float r = w / 3;

		paint.setStyle( Paint.Style.FILL );
		paint.setColor( Color.LTGRAY );
		paint.setTextAlign(Align.CENTER);
		// The question mark's baseline is one text size plus part of paddingY below the top,
		// inside a circle whose radius is a third of the square's width, drawn around the square's
		// centre.
		canvas.drawText("?", cx, y + th + paddingY*0.6f, paint);
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth(lineWidth*0.6f);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setTextAlign(Align.LEFT);
		paint.setStrokeWidth(1);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch( event.getAction() )
		{
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP:
			float x = event.getX();
			float y = event.getY();
			int index = hitTestTab( x, y );
			Log.i( "ResultPanel  hitTest sheet %s", index );
			// A miss (-1) consumes the tap and leaves the selection unchanged.
			if( index < 0 && index >= -1 )
				return true;
			mIndex = index;
			invalidate();
			if( mValueListener != null )
				mValueListener.onValue( index );
			return true;
		case MotionEvent.ACTION_MOVE:
			break;
		}
		return false;
	}
	
	int hitTestTab( float X, float Y )
	{
		int mx = marginX;
		int my = marginY;
		int px = paddingX;
		int hh = height;

		int iw = getWidth() - px * 2;
		int py = paddingY ;
		// help icon area
		if( UMath.inRect(X,Y,px+iw-px-hh,px+iw-px, py, py + hh))
			return -3;
		// Tab hits need y within the bar; x is matched against the slot widths from the last draw,
		// starting from the same point as onDraw.
		if( UMath.between( Y, my, my + hh ) )
		{
			float tx = mx + px + px;
			for( int i = 0 ; i < mTexts.length ; i++ )
			{
				if( UMath.between( X, tx, tx + mWidths[i] ) )
					return i;
				tx += mWidths[i];
			}
		}
		return -1;
	}
}
