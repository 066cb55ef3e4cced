/*
 * A bar of four icon buttons, hidden at first and centred horizontally, that sends the index of
 * the tapped icon to a listener and then hides itself. Each draw records the button rects used by
 * hitTest and restarts a five-second timer. When that timer fires it hides the bar on the UI
 * thread through the handler, so the bar disappears five seconds after its last redraw.
 */
package com.syrodex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.newton.R;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.Setting;

import java.util.Timer;
import java.util.TimerTask;

public class ClipBar extends View
{
	int marginX    = 90;
	int marginY    = 22;
	int paddingX   = 16;
	int paddingY   = 18;
	int buttonHeight = 90;

	Paint mPaint = new Paint();
	Timer timer = new Timer();
	Handler mHandler = new Handler();

	IValueListener mValueListener;
	Bitmap mIcons[];
	RectF mRects[];

	public ClipBar(Context context)
	{
		super(context);
		setVisibility(View.GONE);
		DisplayMetrics metric = this.getResources().getDisplayMetrics();
		int dpi = metric.densityDpi;
		// mm*dpi/inch  cm*dpi/inch
		float fontSize = 2.6f * dpi / 25.4f;
		// Sizes are millimetres times dpi/25.4. At 320 dpi the buttons are 75 px square and
		// marginX is 120.
		marginX = (int)(9.6f*dpi/25.4f);
		marginY = (int)(0.0f*dpi/25.4f);
		paddingX = paddingY = (int)(1.0f*dpi/25.4f);
		totalHeight = buttonHeight = (int)(6.0f*dpi/25.4f);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xff000000);
		mPaint.setTextSize(fontSize);
		mPaint.setTypeface(Setting.getNormalFont());
		mPaint.setAntiAlias(true);

		mIcons = new Bitmap[]{
				BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.clip_erase)),
				BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.clip_cut)),
				BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.clip_copy)),
				BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.clip_paste))
		};
		// The rects stay empty until the first draw fills them.
		mRects = new RectF[mIcons.length];

	}

	public void setOnValueListener(IValueListener listener) { mValueListener = listener; }

	public void setVisible(boolean onOff)
	{
		setVisibility(onOff ? View.VISIBLE : View.GONE);
	}

	int totalHeight;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The bar is always exactly one button tall, whatever height the parent offers.
		super.onMeasure(widthMeasureSpec, buttonHeight);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), buttonHeight);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int n = mIcons.length;
		int bw = buttonHeight, bh = buttonHeight;
		// The row of buttons is centred: on a 1080 px view with 75 px buttons, it starts at x 390.
		int x0 = (getWidth() - n*bw)/2, x = x0;

		Paint paint = mPaint;
		paint.setColor(0xddeeeeee);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, 0, x+n*bw, 0+bh, paint);
		for (int i=0; i<n; i++)
		{
			Bitmap icon = mIcons[i];
			int sx = (bw - icon.getWidth())/2;
			int sy = (bh - icon.getHeight())/2;
			canvas.drawBitmap(icon, x+sx, 0+sy, paint);
			mRects[i] = new RectF(x, 0, x+bw, 0+bh);
			x += bw;
		}

		// hide the bar again after a few seconds
		timer.cancel();
		// A cancelled Timer cannot take new tasks, so a new one is created for each draw.
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run() { setVisible(false); }
				});
			}
		}, 5000);
	}

	/**
	 * A hit gives a 20 ms vibration and returns the index of that button within mIcons.
	 */
	int hitTest(float x, float y)
	{
		for (int i=0; i<mRects.length; i++)
		{
			RectF r = mRects[i];
			if (r.contains(x, y))
			{
				Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(20);
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		boolean ret = false;
		if (e.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Only the press is handled, and only when a listener is set. The bar hides as soon as
			// it has sent the index.
			int index = hitTest(e.getX(), e.getY());
			if (index >= 0 && mValueListener != null)
			{
				mValueListener.onValue(index);
				setVisible(false);
				ret = true;
			}
		}
		return ret;
	}
}
