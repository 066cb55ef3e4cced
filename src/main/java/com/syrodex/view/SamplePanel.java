/*
 * Shows a collapsible panel of sample thumbnails cut from one horizontal bitmap strip, under a
 * header with a title, an expand arrow and a close cross. The constructor sizes everything in
 * millimetres of the screen and sets the height for one row. calcHeight, onDraw and hitTest each
 * recompute the same grid from the view width, so they must stay in step. onTouchEvent turns a tap
 * into a hitTest code, then hides the panel, toggles mExpand and recomputes the height, or passes
 * the chosen sample text to the value listener and starts a highlight that onDraw fades while
 * mAnimator runs.
 */
package com.syrodex.view;

import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.math.UMath;
import com.syrodex.newton.R;
import com.syrodex.ui.Animator;
import com.syrodex.ui.ILoadable;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.IView;
import com.syrodex.ui.Setting;

public class SamplePanel extends View implements IView
{
	/**
	 * Number of equal-width slices in the sample bitmap; hitTest never reports an index at or
	 * above it.
	 */
	static final int SAMPLE_COUNT = 10;

	int marginX = 20;
	int marginY = 22;
	int paddingX = 16;
	int paddingY = 18;
	int headerHeight = 60;
	int buttonWidth = 180;
	int buttonHeight = 150;
	int iconSize = 20;
	int lineWidth = 2;
	int mTotalHeight = 0;
	/**
	 * Index of the last tapped sample, which onDraw uses to pick the cell that gets the highlight;
	 * -1 until a sample is tapped.
	 */
	int mHitItem = -1;
	boolean mExpand = false;
	IValueListener mHelpListener;
	IValueListener mValueListener;
	Animator mAnimator = new Animator();
	Paint mPaint = new Paint();
	Path path = null;
	Bitmap mImage;

	public SamplePanel(Context context)
	{
		super(context);

		InputStream is = context.getResources().openRawResource( R.drawable.sample);
		mImage = BitmapFactory.decodeStream(is);
		// The strip is one row of SAMPLE_COUNT cells, so a 1000-pixel-wide strip gives 100-pixel
		// cells, each as tall as the image.
		buttonHeight = mImage.getHeight();
		buttonWidth = mImage.getWidth() / SAMPLE_COUNT;
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Pixels per millimetre: at 320 dpi this is about 12.6, giving margins of 12, padding of
		// 18, a 62-pixel header and 31.5-pixel text.
		float dpiX = metrics.densityDpi / 25.4f;
		float th = dpiX * 2.5f;
		marginX = marginY = (int) (1.0f * dpiX);
		paddingX = paddingY = (int) (1.5f * dpiX);
		iconSize = (int) (1.8f * dpiX);
		headerHeight = (int) (5.0f * dpiX);
		lineWidth = (int) (0.2f * dpiX);

		mTotalHeight = marginY + headerHeight + buttonHeight + paddingY + 2;

		mPaint.setTypeface( Setting.getHeaderFont());
		mPaint.setTextSize(th);
		mPaint.setColor( Color.BLACK);
		mPaint.setStyle( Paint.Style.FILL );
		mPaint.setAntiAlias( true );
	}

	public void setOnValueListener( IValueListener listener )
	{
		mValueListener = listener;
	}
	
	public void setOnHelpListener( IValueListener listener )
	{
		mHelpListener = listener;
	}

	@Override
	public void onInput(String expression, boolean force)
	{
	}

	@Override
	public void onCamera(String expression, Bitmap image,
			Bitmap thumbnail, float[] vertex, int face, float alpha,
			boolean refresh)
	{
	}

	@Override
	public void setCamera(float[] camera)
	{
	}

	@Override
	public void setModelColor(int color)
	{
	}

	@Override
	public void redraw(boolean force)
	{
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, mTotalHeight);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mTotalHeight);
	}

	void calcHeight()
	{
		int mx = marginX;
		int my = marginY;
		int px = paddingX;
		int py = paddingY;
		int hh = headerHeight;
		int bw = buttonWidth;
		int bh = buttonHeight;
		int w = getWidth();
		int iw = w - mx * 2;
		int sampleCount = mImage.getWidth() / bw;
		// Columns that fit inside the inner width minus padding on both sides, at least one. With
		// a 720-pixel view, 12-pixel margins, 18-pixel padding and 100-pixel cells, (696 - 36) /
		// 100 gives 6 columns, and when expanded the 10 samples need ceil(10 / 6) = 2 rows.
		int nx = Math.max(1, (int) Math.floor((iw - px * 2) / bw));
		int ny = mExpand ? (int) Math.ceil(1.0 * sampleCount / nx) : 1;

		int sy = py;

		// Rows are separated by paddingY; with two 150-pixel rows and the example values this is
		// 12 + 62 + 300 + 18 + 18 + 2 = 412.
		mTotalHeight = my + hh + bh * ny + sy * (ny - 1) + py + 2;
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Paint paint = mPaint;

		int mx = marginX;
		int my = marginY;
		int px = paddingX;
		int py = paddingY;
		int hh = headerHeight;
		int hh2 = hh / 2;
		int bw = buttonWidth;
		int bh = buttonHeight;
		int w = getWidth();
		int iw = w - mx * 2;
		int sampleCount = mImage.getWidth() / bw;
		int nx = Math.max(1, (int) Math.floor((iw - px * 2) / bw));
		int ny = mExpand ? (int) Math.ceil(1.0 * sampleCount / nx) : 1;
		// Leftover width is spread evenly between columns; a single column gets no gap, which also
		// avoids dividing by zero. In the example (660 - 600) / 5 = 12.
		int sx = nx -1 == 0 ? 0 : ( iw - px * 2 - bw * nx) / (nx - 1);
		int sy = py;
		int ih = py * 2 + bh * ny + sy * (ny - 1);

		int x = mx, y = my;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRect(x, y, x + iw, y + hh + 1, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(x, y, x, y + hh, paint);
		canvas.drawLine(x + iw, y, x + iw, y + hh, paint);

		String title = getContext().getString(R.string.panel_sample);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF333333);
		canvas.drawText(title, x + px * 2, y + hh - (hh - paint.getTextSize()) / 2 - 3, paint);
		drawExpandIcon(canvas, paint, x + px * 2 + paint.measureText(title) + px, y + hh2 + py / 4,mExpand);
		drawCloseIcon(canvas, paint, x + iw - hh, y, hh, px * 1.0f);
		y += hh;

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y + 1, x + iw, y + ih + 1, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(x, y, x, y + ih, paint);
		canvas.drawLine(x + iw, y, x + iw, y + ih, paint);

		paint.setColor(Setting.getColor());
		paint.setStrokeWidth(5);
		int index = 0;
		for (int j = 0; j < ny; j++)
		{
			int cx = mx + px;
			for (int i = 0; i < nx; i++)
			{
				canvas.save();
				// Clip to the cell and shift the strip left by index cells so only that slice
				// shows: for index 3 at cx = 40 with 100-pixel cells the strip starts at -260,
				// putting its pixels 300 to 399 in the cell.
				canvas.clipRect(cx, y, cx + bw, y + bh);
				canvas.drawBitmap(mImage,cx - bw * index,y,paint);

				if( mHitItem == index && mAnimator.isAnimating())
				{
					// The highlight is the theme colour at an opacity of one minus the animator's
					// alpha, so it changes as the animation advances.
					float alpha = 1 - mAnimator.getAlpha( 0 );
					paint.setAlpha((int) (255 * alpha)); 
					canvas.drawRect(cx, y, cx + bw, y + bh,paint);
				}
				canvas.restore();
				// Restore full opacity so the fade does not carry into later cells or the closing
				// lines.
				paint.setAlpha(255);
				cx += sx + bw;
				index++;
			}
			y += sy + bh;
		}
		paint.setAlpha(255);
		paint.setStrokeWidth(1);
		// After the loop y already includes one trailing row gap; swapping it for paddingY places
		// the two shadow lines at the body's bottom padding.
		y += py- sy;
		x = mx;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFAAAAAA);
		canvas.drawLine(x, y, x + iw, y, paint);
		paint.setColor(0xFFBBBBBB);
		canvas.drawLine(x + 2, y + 1, x + iw - 2, y + 1, paint);

		if( mAnimator.isAnimating())
			mAnimator.next();
	}

	void drawExpandIcon(Canvas canvas, Paint paint, float x, float y, boolean expand )
	{
		if (path == null)
		{ 
			// Triangle half-width is half the icon size and its half-height 80% of that; centred
			// on the origin, it turns around its own centre when rotated.
			int iw = (int) (iconSize / 2.0f);
			int ih = (int) (iw * 0.8f);
			
			path = new Path();
			path.moveTo(0, -ih);
			path.lineTo(iw, ih);
			path.lineTo(-iw, ih);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFCCCCCC);
		canvas.save();
		canvas.translate(x, y);
		if( !expand )
			canvas.rotate(180);
		canvas.drawPath(path, paint);
		canvas.restore();
	}
	
	void drawCloseIcon(Canvas canvas, Paint paint, float x, float y, float h, float px )
	{
		paint.setColor(0xFFCCCCCC);
		paint.setStrokeWidth(lineWidth);
		canvas.drawLine(x+px, y+px, x + h-px, y + h-px, paint);
		canvas.drawLine(x+px, y + h-px, x + h-px, y+px, paint);
		paint.setStrokeWidth(1);
	}

	void drawHelpIcon(Canvas canvas, Paint paint, int x, int y, int w)
	{
		float th = paint.getTextSize();
		float cx = x + w / 2, cy = y + w / 2;
		float r = w / 3;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		paint.setTextAlign(Align.CENTER);
		canvas.drawText("?", cx, y + th + paddingY/2 , paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setTextAlign(Align.LEFT);
		paint.setStrokeWidth(1);
	}

	boolean inRect( float X, float Y, float x1, float x2, float y1, float y2 )
	{
		return UMath.between( X, x1 , x2 ) && UMath.between( Y, y1 , y2  );
	}

	int hitTest(float X, float Y)
	{
		int mx = marginX;
		int my = marginY;
		int px = paddingX;
		int py = paddingY;
		int hh = headerHeight;
		int bw = buttonWidth;
		int bh = buttonHeight;
		int w = getWidth(), h = getHeight();
		int iw = w - mx * 2;
		int sampleCount = mImage.getWidth() / bw;
		int nx = Math.max(1, (int) Math.floor((iw - px * 2) / bw));
		int ny = (int) Math.ceil(1.0 * sampleCount / nx);
		int sx = (nx -1 == 0 ) ? 0 : ( iw - px * 2 - bw * nx ) / (nx - 1);
		int sy = py;

		int x = mx, y = my;
		int index = 0;
		// The close area is tested before the rest of the header so taps on the cross do not also
		// toggle expansion.
		if( inRect( X, Y, x + iw - px - hh, x + iw, y, y + hh ) )
			return -9;
		if( inRect( X, Y, x, x + iw, y, y + hh ) )
			return -2;
		y += hh + py;
		for (int j = 0; j < ny; j++)
		{
			x = mx + px;
			for (int i = 0; i < nx; i++)
			{
				// only rows that fit inside the current view height can be hit
				if( y + bh  <= h )
				{
					if( inRect( X, Y, x, x + bw, y, y + bh ) )
						return index < SAMPLE_COUNT ? index : -1;
				}
				x += sx + bw;
				index++;
			}
			y += sy + bh;
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// Accepting the down event lets this view receive the matching up event, where the tap
			// is handled.
			return true;

		case MotionEvent.ACTION_UP:
			float x = event.getX();
			float y = event.getY();
			int hit = hitTest(x, y);
			if (hit == -9)
			{
				setVisibility(GONE);
				getParent().requestLayout();
			}
			else if( hit == -3 )
			{
				if( mHelpListener != null )
					mHelpListener.onValue( null );				
			}
			else if( hit == -2 )
			{
				mExpand = !mExpand;
				calcHeight();
			}
			else
			{
				String[] samples = Setting.getSampleInputs();
				// Only hits that have a sample input string trigger the listener and the
				// highlight; other taps are not consumed.
				if( hit >= 0 && hit < samples.length )
				{
					mHitItem = hit;
					mValueListener.onValue( samples[hit] );
					// The animation callback only invalidates, so each step triggers onDraw, which
					// renders the fade.
					mAnimator.start(60, 1500, new ILoadable()
					{
						@Override
						public void onLoad(int max, int value )
						{
							invalidate();
						}
					} );
				}
				else
					return false;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			break;
		}
		return false;
	}
}
