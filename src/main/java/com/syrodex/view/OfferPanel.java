/*
 * Draws one promotional card and opens the card's link when it is tapped. The card holds a scaled
 * icon, a title, a description and a price line. The constructor sizes everything from the screen
 * density and fills mBanners with a single entry, and onDraw always draws entry 0 inside the
 * margins. The price line depends on the current day of the month, so its text can change between
 * draws. hitTest checks only the card's vertical span, and onTouchEvent starts an ACTION_VIEW
 * intent for the hit banner's uri when the finger lifts.
 */
package com.syrodex.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.math.UMath;
import com.syrodex.newton.R;
import com.syrodex.ui.Setting;
import com.syrodex.ui.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class OfferPanel extends View {
	int marginX = 20;
	int marginY = 18;
	int paddingX = 16;
	int paddingY = 18;
	int itemHeight = 60;
	int bottom = 4;
	float textSize = 12;
	int mTotalHeight = marginY+paddingY+itemHeight+paddingY+2+bottom;

	Paint mPaint = new Paint();		
	
	/**
	 * Display data for one card; a price of zero or less shows "Free", and offer is the reduced
	 * price shown during the discount period.
	 */
	static final class Banner {
		public Bitmap icon;
		public String title;
		public String desc;
		public String uri;
		public double price;
		public double offer;
		public String currency;
		
		public Banner(Bitmap icon, String title, String desc, String uri, double price, double offer, String currency) {
			this.icon = icon;
			this.title = title;
			this.desc = desc;
			this.uri = uri;
			this.price = price;
			this.offer = offer;
			this.currency = currency;
		}
	}
	
	private ArrayList<Banner> mBanners = new ArrayList<Banner>();
	
	public OfferPanel(Context context) {
		super(context);

		float dpi = context.getResources().getDisplayMetrics().densityDpi;
		float pixPerMM = dpi / 25.4f;		
		textSize = pixPerMM * 2.6f;
		marginY = marginX = (int)(1*pixPerMM);
		paddingY = paddingX = (int)(0.6f*pixPerMM);
		itemHeight = (int)(9*pixPerMM);
		// At 160 dpi the margins are 6, the padding 3 and itemHeight 56, so the view is
		// 6+3+56+3+2+4 = 74 pixels tall.
		mTotalHeight = marginY+paddingY+itemHeight+paddingY+2+bottom;
		
		mPaint.setTypeface(Setting.getNormalFont());    		
		mPaint.setTextSize(textSize);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Style.FILL);
		mPaint.setAntiAlias(true);				
		
		Random random = new Random(System.currentTimeMillis());
		int rand = random.nextInt(100);
		{  
			mBanners.add(new Banner(Util.loadBitmap(context, R.drawable.newton_math_pro), "Newton Pro", "Plot 3D graph, step-by-step answer and more", "market://details?id=com.syrodex.newton.pro", 14.8, 9.8, "$")); 
		}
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
		int w = getWidth();
		int h = getHeight();
		int iw = w-2*mx;
		// Card height leaves 2 pixels for the shadow lines drawn below it, plus the bottom gap.
		int ih = h-my-2-bottom;		
		int x = mx;
		int y = my ;
				
		drawBanner(canvas, paint, mBanners.get(0), x, y, iw, ih);		
	}
	
	private void drawBanner(Canvas canvas, Paint paint, Banner banner, int x, int y, int w, int h) {
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRect(x, y, x+w, y+h, paint);
		
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(x, y, x, y+h, paint);
		canvas.drawLine(x+w, y, x+w, y+h, paint);
		
		float bh = itemHeight;
		float th = textSize;
		float px = paddingX * 2;
		float py = paddingY * 2;
		// Scale fits the icon into the item height minus the doubled padding. Because the canvas
		// itself is scaled, the draw position is divided by s so the icon still lands at (x+px,
		// y+py). Example: itemHeight 56, py 6 and an icon 100 high give s 0.5, so the icon is
		// drawn at twice the view coordinates.
		float s = (bh-py)/banner.icon.getHeight();
		float is = 1/s;
		// Text starts one item height to the right of the icon, leaving a square slot for it.
		float tx = x + px + bh;
		float ty = y + py + 0.9f*th;
		// save and restore keep the scale from affecting the text that follows.
		canvas.save();
		canvas.scale(s,s);
		canvas.drawBitmap(banner.icon, (x+px)*is, (y+py)*is, paint);
		canvas.restore();		
		
		paint.setStyle(Style.FILL);
		paint.setColor(0xFF333333);		
		paint.setTextSize(th);
		canvas.drawText(banner.title, tx, ty, paint);
		paint.setTextSize(th*0.75f);		
		paint.setColor(0xFFAAAAAA);
		canvas.drawText(banner.desc, tx, ty+th, paint);
		
		ty += th;
		if (banner.price>0) {
			Calendar c = Calendar.getInstance(); 
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			// Discount text shows only while UMath.between accepts the day of the month against 1
			// and 15.
			boolean discountPeriod = UMath.between(day, 1, 15);
			if (discountPeriod) {
				// Calendar.MONTH is zero-based, so month 0 picks the first entry here.
				String[] months = new String[]{"Jan","Feb","Mar","Apr","May","June","July","Aug","Sept","Oct","Nov","Dec"};
				// Old price in small gray with an arrow, then the offer in full-size accent
				// colour, then the saving and end day in small gray; tx advances past each
				// measured piece.
				String s1 = banner.currency + banner.price + " → ";
				String s2 = banner.currency + banner.offer;
				String s3 = " until " + months[month] + " 15";
				String s4 = " (save " + banner.currency + (banner.price - banner.offer) + ")";
				
				paint.setColor(0xFFAAAAAA);
				canvas.drawText(s1, tx, ty+th, paint);
				tx += paint.measureText(s1);
				paint.setTextSize(th);
				paint.setColor(Setting.getColor());
				canvas.drawText(s2, tx, ty+th, paint);
				tx += paint.measureText(s2);
				paint.setTextSize(th*0.75f);		
				paint.setColor(0xFFAAAAAA);
				canvas.drawText(s4 + s3, tx, ty+th, paint);
				tx += paint.measureText(s3);
			} else {
				String s1 = banner.currency + banner.price;
				paint.setTextSize(th);
				paint.setColor(Setting.getColor());
				canvas.drawText(s1, tx, ty+th, paint);
			}
		} else {
			paint.setTextSize(th);
			paint.setColor(Setting.getColor());
			canvas.drawText("Free", tx, ty+th, paint);
		}
		
		// The two lines under the card form a shadow.
		y+=h;

		paint.setStyle(Style.STROKE);
		paint.setColor(0xFFAAAAAA);     	
		canvas.drawLine(x, y, x+w, y, paint);
		paint.setColor(0xFFBBBBBB);
		canvas.drawLine(x+2, y+1, x+w-2, y+1, paint);
	}
	
	/**
	 * Returns 0, the only banner, for any point whose Y lies within the card; X is not checked.
	 */
	int hitTest(float X, float Y){
		int mx = marginX;
		int my = marginY;		
		int w = getWidth();
		int h = getHeight();
		int i = (w-2*mx)/2;
		int ih = h-my-2-bottom;		
			
		if (!UMath.between(Y, my, my+ih)) return -1;
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e){		
		float x, y;
		// DOWN falls through to return true, so the view keeps the gesture and receives the
		// matching UP.
		if (e.getAction()==MotionEvent.ACTION_DOWN) {			
		} else if (e.getAction()==MotionEvent.ACTION_UP) {
			x = e.getX();
			y = e.getY();
			int i = hitTest(x, y);
			if (i>=0) {	
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mBanners.get(i).uri));
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// no app on this device opens the link
				}
			} else 
				return false;
		} else 
			return false;
		return true;
	}	
}
