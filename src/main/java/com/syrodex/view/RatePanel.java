/*
 * Card asking for a rating, with two lines of body text above two text buttons side by side. When
 * a tap lifts on a button it reports index 0 for the left one and 1 for the right one to the
 * listener set by setOnValueListener. Sizes come from the screen density, and onDraw and hitTest
 * walk the same vertical steps, so both must change together.
 */
package com.syrodex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.math.UMath;
import com.syrodex.newton.R;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.Setting;

public class RatePanel extends View {
	int marginX = 20;
	int marginY = 18;
	int paddingX = 16;
	int paddingY = 18;
	int itemHeight = 60;
	int bottom = 4;
	float textSize = 12;
	int mTotalHeight = 0;

	Paint mPaint = new Paint();		
	
	IValueListener mValueListener;
	
	public RatePanel(Context context) {
		super(context);

		float dpi = context.getResources().getDisplayMetrics().densityDpi;
		float pixPerMM = dpi / 25.4f;		
		textSize = pixPerMM * 2.6f;
		marginY = marginX = (int)(1*pixPerMM);
		paddingY = paddingX = (int)(1.7f*pixPerMM);
		// Room for three text lines plus one padding; at 160 dpi textSize is about 16.4, the
		// paddings 10 and the margins 6, so itemHeight is 59 and the total 6+10+59+10+2+4 = 91.
		itemHeight = (int)(2*textSize+paddingY+textSize);
		mTotalHeight = marginY+paddingY+itemHeight+paddingY+2+bottom;
		
		mPaint.setTypeface(Setting.getNormalFont());    		
		mPaint.setTextSize(textSize);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Style.FILL);
		mPaint.setAntiAlias(true);
	}
	
    public void setOnValueListener(IValueListener listener) {
    	mValueListener = listener;
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, mTotalHeight);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mTotalHeight);
	}

	@Override protected void onDraw(Canvas canvas){

		Paint paint = mPaint; 
		int mx = marginX;
		int my = marginY;		
		int px = paddingX;
		int py = paddingY;		
		int w = getWidth();
		int h = getHeight();
		int iw = w-2*mx;
		int ih = h-my-2-bottom;		
		int x = mx;
		int y = my;
		float th = textSize;
		
		// background
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRect(x, y, x+iw, y+ih, paint);
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(x, y, x, y+ih, paint);
		canvas.drawLine(x+iw, y, x+iw, y+ih, paint);
		
		// layout left & right
		x += px;
		y += py + th;	

		// text
		Context context = getContext();		
		String[] paragraphs;
		// rate_body must hold at least two newline-separated lines, since both paragraphs[0] and
		// paragraphs[1] are drawn.
		paragraphs = context.getString(R.string.rate_body).split("\n");
		paint.setColor(0xFFAAAAAA);
		paint.setTextSize(0.85f * th);
		paint.setTextAlign(Align.LEFT);
		canvas.drawText(paragraphs[0], x, y, paint);
		y += th;
		canvas.drawText(paragraphs[1], x, y, paint);
		y += th;

		// button layout
		y += py;

		int iw2 = (int)(iw * 0.5f);
		// rate_button must likewise split into two labels: the left one in accent colour, the
		// right one in dark gray. Each is centred a quarter of the card width past its half's
		// start plus the left padding.
		String[] l = context.getString(R.string.rate_button).split("\n");
		
		paint.setTextSize(th);
		paint.setTextAlign(Align.CENTER);
		paint.setColor(Setting.getColor());
		canvas.drawText(l[0], x + iw * 0.25f, y, paint);
		x += iw2;
		paint.setColor(0xFF333333);
		canvas.drawText(l[1], x + iw * 0.25f, y, paint);
		
		// draw gray line looks like button
		paint.setColor(0xFFCCCCCC);		
		// A vertical divider between the halves runs from the top of the labels down to the card
		// bottom.
		canvas.drawLine(mx + iw2, y-th, mx + iw2, my+ih, paint);

		// shadow
		x = mx;
		y = my+ih;
		paint.setColor(0xFFAAAAAA);     	
		canvas.drawLine(x, y, x+iw, y, paint);
		paint.setColor(0xFFCCCCCC);
		canvas.drawLine(x+2, y+1, x+iw-2, y+1, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e){		
		float x, y;
		// Claiming DOWN is what lets the matching UP arrive here.
		if (e.getAction()==MotionEvent.ACTION_DOWN) {
			return true;
		} else if (e.getAction()==MotionEvent.ACTION_UP) {
			x = e.getX();
			y = e.getY();
			int i = hitTest(x, y);
			if (i>=0) {
				if (mValueListener != null) mValueListener.onValue(i);
				return true;
			}		
		}
		return false;
	}
	
	private int hitTest(float X, float Y) {
		int mx = marginX;
		int my = marginY;		
		int px = paddingX;
		int py = paddingY;		
		int w = getWidth();
		int h = getHeight();
		int iw = w-2*mx;
		int ih = h-my-2-bottom;
		int y = my;
		float th = textSize;
		
		// Replays onDraw's steps (py+th, th, th, py) to reach the button baseline, then accepts Y
		// from one text height above it down to the card bottom.
		y += py + th;
		y += th;
		y += th;
		
		// button layout
		y += py;
		if (!UMath.between(Y, y-th, my+ih)) return -1;
		
		int iw2 = (int)(iw * 0.5f);
		// The left half is tested first, so a point on the shared border that both ranges accept
		// returns 0.
		if (UMath.between(X, mx, mx + iw2)) return 0;
		if (UMath.between(X, mx + iw2, mx + iw)) return 1;					
		
		return -1;
	}
}
