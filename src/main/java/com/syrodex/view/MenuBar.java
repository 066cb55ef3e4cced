/*
 * Draws a bottom bar of three icon buttons over a vertical gradient and reports which one is
 * pressed. Each button is an icon inside an outlined oval, with a caption centred below it. The
 * constructor converts millimetre sizes to pixels from the screen density. onDraw and hitTest each
 * rebuild the same column geometry from those fields and the view size, so a tap is matched
 * against exactly the ovals that were drawn. onTouchEvent passes the pressed index to the listener
 * set by setOnValueListener.
 */
package com.syrodex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.newton.R;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.Setting;

public class MenuBar extends View {
	int marginX = 20;
	int marginY = 18;
	int paddingX = 16;
	int paddingY = 18;
	int headerHeight = 60;
	int bottom = 4;
	int lineWidth = 2;
	int mTotalHeight = marginY+paddingY+headerHeight+paddingY+2+bottom;

	Paint mPaint = new Paint();
	Bitmap mMenuRate;
	Bitmap mMenuShare;
	Bitmap mMenuHelp;
	
	IValueListener mValueListener;
	
	public MenuBar(Context context) {
		super(context);

		// Pixels per millimetre from the density; at 160 dpi this is about 6.3, giving paddingY 6,
		// headerHeight 75, lineWidth 1 and a total height of 6+75+6+2+4 = 93.
		float dpi = context.getResources().getDisplayMetrics().densityDpi;
		float pixPerMM = dpi / 25.4f;		
		float textSize = pixPerMM * 1.8f;
		marginY = (int)(0*pixPerMM);
		marginX = (int)(0*pixPerMM);
		paddingX = (int)(10*pixPerMM);
		paddingY = (int)(1*pixPerMM);
		headerHeight = (int)(12*pixPerMM);
		mTotalHeight = marginY+paddingY+headerHeight+paddingY+2+bottom;
		lineWidth = (int)(0.2f*pixPerMM);
				
		mPaint.setTypeface(Setting.getNormalFont());
		mPaint.setTextSize(textSize);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);			

		mMenuRate = BitmapFactory.decodeResource(context.getResources(), R.drawable.rate);
		mMenuShare = BitmapFactory.decodeResource(context.getResources(), R.drawable.share);
		mMenuHelp = BitmapFactory.decodeResource(context.getResources(), R.drawable.help);
	}

    public void setOnValueListener(IValueListener listener) {
    	mValueListener = listener;
    }
    	
	/**
	 * Height is always mTotalHeight; width takes the size from the parent's width spec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, mTotalHeight);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mTotalHeight);
	}

	@Override protected void onDraw(Canvas canvas){
		
		Bitmap[] icons = new Bitmap[]{mMenuRate, mMenuShare, mMenuHelp};
		String[] texts = new String[3];
		texts[0]=getContext().getString(R.string.action_rate);
		texts[1]=getContext().getString(R.string.action_share);
		texts[2]=getContext().getString(R.string.action_help);
		
		Paint paint = mPaint; 
		int px = paddingX;
		int py = paddingY;
		int w = getWidth();
		int h = getHeight();
		// The icon box is 10% taller than the rate bitmap, and that one height is used for all
		// three icons.
		int ih = (int)(mMenuRate.getHeight() * 1.1f);
		int th = (int)paint.getTextSize();
		int ih2 = ih/2;
		int ib = (int)(ih * 0.28f);
		// Places the icon row so the oval, padded by ib, ends above the caption band whose
		// baseline is at h - py.
		int y = (int) (h - py - (1.5 * th) - ih - ib);
		int nx = icons.length;
		// Each icon owns an equal column of the padded width, and x starts at the first column's
		// centre.
		int dx = (w-2*px)/nx;		
		
		// Fades from transparent white at the top to opaque gray at the bottom.
		paint.setShader(new LinearGradient(0, 0, 0, h, 0x00FFFFFF, 0xFF777777, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w, h, paint);
		// Clearing the shader makes the oval outlines and captions draw in plain white.
		paint.setShader(null);
		
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(lineWidth);
		int x = px + dx/2;
			
		for (int i=0; i<nx; i++){
			canvas.drawBitmap(icons[i], x-ih2, y, paint);
			
			paint.setStyle(Paint.Style.STROKE);			
			canvas.drawOval(new RectF(x-ih2-ib, y-ib, x+ih2+ib, y+ih+ib), paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(texts[i], x-paint.measureText(texts[i])/2, h-py, paint);
			x+=dx;
		}
	}
	
	/**
	 * Returns the index of the column whose padded oval contains the point, or -1; this geometry
	 * must stay identical to onDraw's.
	 */
	int hitTest(float X, float Y){
		Bitmap[] icons = new Bitmap[]{mMenuRate, mMenuShare, mMenuHelp};
		
		Paint paint = mPaint; 
		int px = paddingX;
		int py = paddingY;
		int w = getWidth();
		int h = getHeight();
		int ih = (int)(mMenuRate.getHeight() * 1.1f);
		int th = (int)paint.getTextSize();
		int ih2 = ih/2;
		int ib = (int)(ih * 0.28f);
		int y = (int) (h - py - (1.5 * th) - ih - ib);
		int nx = icons.length;
		int dx = (w-2*px)/nx;		
		int x = px + dx/2;
			
		for (int i=0; i<nx; i++){			
			RectF r = new RectF(x-ih2-ib, y-ib, x+ih2+ib, y+ih+ib);
			if (r.contains(X, Y)) return i;
			
			x+=dx;
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e){		
		float x, y;
		// Only an ACTION_DOWN on an icon is consumed; returning false otherwise leaves the gesture
		// to other views.
		if (e.getAction()==MotionEvent.ACTION_DOWN) {			
			x = e.getX();
			y = e.getY();
			// Indices follow the icons array: 0 rate, 1 share, 2 help.
			int i = hitTest(x, y);			
			if (i>=0) {
				if (mValueListener != null) mValueListener.onValue(i);
				return true;
			}		
		}
		return false;
	}
}
