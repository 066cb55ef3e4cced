/*
 * Draws a touchable strip of square icon buttons, each as wide as the bar is tall, and keeps an
 * on/off flag per button. Expand, full-screen and share sit at the right edge, in that order from
 * the right. The left side shows grid, track, contour or quality icons according to the tool set
 * given to showToolSet. A touch-down toggles the hit button's flag, reports its index to the
 * listener and redraws. Every draw restarts a five-second timer that then hides the bar until
 * setHideAll(false) is called.
 */
package com.syrodex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.math.UMath;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.Setting;

import java.util.Timer;
import java.util.TimerTask;

public class ToolBar extends View
{
	IValueListener mValueListener;
	int paddingX = 18;
	int height = 70;
	int lineWidth = 5;
	/**
	 * Visibility per button, indexed by the TOOL_ constants; only the grid and track entries are
	 * ever read, and track starts hidden.
	 */
	boolean[] mVisibles = new boolean[] { true, true, true, true, false, };
	/**
	 * On/off flags indexed by the TOOL_ constants and toggled by touches; the icons change their
	 * look with them.
	 */
	boolean[] mTools = new boolean[5];
	int mToolSet = TOOLSET_NONE;
	public static final int TOOLSET_NONE = 0;
	public static final int TOOLSET_2D = 1;
	public static final int TOOLSET_3D = 2;
	public static final int TOOLSET_3D_IMPLICIT = 3;
	Paint paint = new Paint();
	Path path = new Path();
	public static final int TOOL_EXPAND = 0;
	public static final int TOOL_FULL_SCREEN = 1;
	public static final int TOOL_SHARE = 2;
	public static final int TOOL_GRID = 3;
	public static final int TOOL_TRACK = 4;

	boolean mHideAll = false;
	/**
	 * Replaced on each draw, because a cancelled Timer cannot schedule again.
	 */
	Timer timer = new Timer();
	Handler mHandler = new Handler();

	public void setOnValueListener(IValueListener listener)
	{
		mValueListener = listener;
	}

	public void showToolSet(int toolSet)
	{
		mToolSet = toolSet;
		invalidate();
	}

	public void setTool(int tool, boolean value)
	{
		mTools[tool] = value;
		invalidate();
	}

	public boolean getTool(int tool)
	{
		return mTools[tool];
	}

	/**
	 * Returns the live array, so changes made through it show on the next draw.
	 */
	public boolean[] getTools()
	{
		return mTools;
	}

	public void setVisible(int tool, boolean value)
	{
		mVisibles[tool] = value;
	}

	public void setHideAll(boolean onOff)
	{
		mHideAll = onOff;
		invalidate();
	}

	/**
	 * Clears only the expand and full-screen flags; share, grid and track keep their state.
	 */
	public void resetTool()
	{
		for (int i = 0; i < 2; ++i)
			mTools[i] = false;
		invalidate();
	}

	public ToolBar(Context context)
	{
		super(context);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// densityDpi / 25.4 is pixels per millimetre, so the sizes below are physical: at 254 dpi
		// (10 px/mm) paddingX is 7, height 50 and lineWidth 2.
		float ppi = metrics.densityDpi / (float) 25.4;

		paddingX = (int) (ppi * 0.7f);
		height = (int) (ppi * 5);
		lineWidth = (int) (ppi * 0.2f);

		paint.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The bar height is fixed at height pixels whatever the parent allows; the measured width
		// is the width spec's size.
		super.onMeasure(widthMeasureSpec, height);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int w = getWidth();
		int h = getHeight();
		int bw = h;//button width
		int bh = h;//button height
		int x = 0;
		int y = 0;

		int px = paddingX;
		// Icon size inside a square button padded on both sides, e.g. 50 - 2*7 = 36.
		int sw = bw - px * 2;
		int sh = bh - px * 2;

		// x advances only past visible left-side buttons, so hidden ones leave no gap.
		if (!mHideAll)
		{
			if (mToolSet == TOOLSET_3D)
			{
				if (mVisibles[TOOL_GRID])
				{
					drawContour(canvas, x + px, y + px, sw, sh);
					x += bw;
				}
			}
			if (mToolSet == TOOLSET_3D_IMPLICIT)
			{
				if (mVisibles[TOOL_GRID])
				{
					drawQuality(canvas, x + px, y + px, sw, sh);
					x += bw;
				}
			}
			if (mToolSet == TOOLSET_2D)
			{
				if (mVisibles[TOOL_GRID])
				{
					drawGrid(canvas, x + px, y + px, sw, sh);
					x += bw;
				}
				if (mVisibles[TOOL_TRACK])
				{
					drawTrack(canvas, x + px, y + px, sw, sh);
					x += bw;
				}
			}

			// Right-hand buttons count back from the right edge: width 500, height 50 and padding
			// 7 put expand at 457, full screen at 407 and share at 357. drawExpand runs first
			// because it sets the stroke style that drawFullScreen draws with.
			paint.setColor(0xFFAAAAAA);
			drawExpand(canvas, w - bw + px, y + px, sw, sh);
			drawFullScreen(canvas, w - bw - bw + px, y + px, sw, sh);
			drawShare(canvas, w - bw - bw - bw + px, y + px, sw, sh);
		}

		// hide the toolbar after five seconds without redraw
		timer.cancel();
		// The timer thread only sets the flag and posts invalidate to mHandler instead of calling
		// it directly; the redraw this causes starts another timer while the bar stays hidden.
		timer = new Timer();
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				mHideAll = true;
				mHandler.post(new Runnable()
				{

					@Override
					public void run()
					{
						invalidate();

					}
				});
			}
		}, 5000);
	}

	void drawGrid(Canvas canvas, int x, int y, int w, int h)
	{
		// Draws a plain cross when off; when on, quarter lines in a lighter grey plus a border
		// make a 4 by 4 grid.
		int X = x + w / 2;
		int Y = y + h / 2;
		paint.setStrokeWidth(1);
		if (mTools[TOOL_GRID])
		{
			paint.setColor(0xFFCCCCCC);

			canvas.drawLine(x, y + h / 4, x + w, y + h / 4, paint);
			canvas.drawLine(x, y + h * 3 / 4, x + w, y + h * 3 / 4, paint);
			canvas.drawLine(x + w / 4, y, x + w / 4, y + h, paint);
			canvas.drawLine(x + w * 3 / 4, y, x + w * 3 / 4, y + h, paint);

			paint.setColor(0xFF666666);
			canvas.drawLine(x, Y, x + w, Y, paint);
			canvas.drawLine(X, y, X, y + h, paint);
			canvas.drawRect(x, y, x + w, y + h, paint);

		}
		else
		{
			paint.setColor(0xFF666666);
			canvas.drawLine(x, Y, x + w, Y, paint);
			canvas.drawLine(X, y, X, y + h, paint);
		}

	}

	void drawTrack(Canvas canvas, int x, int y, int w, int h)
	{
		int X = x + w / 2;
		// The ring and dot sit a fixed 9 px below the top, then smaller dots repeat every
		// 3*lineWidth down to the bottom. Y is an int, so += truncates: with lineWidth 2 the first
		// step adds 10.5, moving Y from y+9 to y+19.
		int Y = y + 9;
		float r = lineWidth * 0.75f;
		float dy = 3 * lineWidth;
		paint.setStrokeWidth(r * 0.75f);
		paint.setColor(mTools[TOOL_TRACK] ? Setting.getColor() : 0xFFCCCCCC);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(X, Y, 3 * lineWidth, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(X, Y, 2 * lineWidth, paint);

		Y += 3 * lineWidth + dy * 0.75f;
		while (Y < y + h)
		{
			canvas.drawCircle(X, Y, r, paint);
			Y += dy;
		}
	}

	void drawContour(Canvas canvas, int x, int y, int w, int h)
	{
		// Three nested ovals, each inset another half padding per side and drawn darker; a thicker
		// stroke shows the grid tool on.
		int px = paddingX;
		int py = paddingX;
		int dx = (int) (px * 0.5f);
		int dy = (int) (py * 0.5f);

		if (mTools[TOOL_GRID])
			paint.setStrokeWidth(lineWidth * 0.9f);
		else
			paint.setStrokeWidth(lineWidth * 0.5f);

		paint.setColor(0xFFAAAAAA);
		canvas.drawOval(new RectF(px, py, w - px, h - py), paint);

		px += dx;
		py += dy;
		paint.setColor(0xFF888888);
		canvas.drawOval(new RectF(px, py, w - px, h - py), paint);

		px += dx;
		py += dy;
		paint.setColor(0xFF666666);
		canvas.drawOval(new RectF(px, py, w - px, h - py), paint);

		px += dx;
		py += dy;
	}

	void drawQuality(Canvas canvas, int x, int y, int w, int h)
	{
		// A lattice of 4 by 4 cells when the grid tool is on, else 2 by 2. Integer division can
		// shrink it: w 38 with 4 cells gives dX 9 and a width of 36.
		int cells = mTools[TOOL_GRID] ? 4 : 2;
		int dX = w / cells;
		int dY = h / cells;
		paint.setStrokeWidth(lineWidth * 0.5f);
		int n = 0;
		for (int X = x; n <= cells; n++, X += dX)
			canvas.drawLine(X, y, X, y + cells * dY, paint);
		n = 0;
		for (int Y = y; n <= cells; n++, Y += dY)
			canvas.drawLine(x, Y, x + cells * dX, Y, paint);
	}

	void drawExpand(Canvas canvas, int x, int y, int w, int h)
	{
		// Insets the icon by paddingX and draws a chevron 2*paddingX tall, pointing up when expand
		// is on and down when off.
		int px = paddingX;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth * 1.5f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);

		x += px;
		y += px;
		w -= px * 2;

		path.reset();
		if (mTools[TOOL_EXPAND])
		{
			path.moveTo(x, y + px + px);
			path.lineTo(x + w / 2, y);
			path.lineTo(x + w, y + px + px);
			canvas.drawPath(path, paint);
		}
		else
		{
			path.moveTo(x, y);
			path.lineTo(x + w / 2, y + px + px);
			path.lineTo(x + w, y);
			canvas.drawPath(path, paint);
		}
	}

	void drawFullScreen(Canvas canvas, int x, int y, int w, int h)
	{
		// A 1.7:1 rectangle as wide as the icon and centred vertically, e.g. 36 by about 21.
		float iw = w;
		float ih = iw / 1.7f;
		canvas.drawRect(x, y + (h - ih) / 2, x + iw, y + (h - ih) / 2 + ih, paint);
	}

	void drawShare(Canvas canvas, int x, int y, int w, int h)
	{
		// Three dots of radius w/8 linked by lines, with the right two 2.5 radii off centre; w 36
		// gives r 4 and an offset of 10. The style goes back to stroke at the end.
		int cy = y + h / 2;
		int cx = x + w / 2;
		int r = w / 8;
		int r2 = (int) (2.5f * r);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(lineWidth);
		canvas.drawLine(cx - r, cy, cx + r2, cy + r2, paint);
		canvas.drawLine(cx - r, cy, cx + r2, cy - r2, paint);
		paint.setStrokeWidth(1);
		canvas.drawCircle(cx - r, cy, r, paint);
		canvas.drawCircle(cx + r2, cy + r2, r, paint);
		canvas.drawCircle(cx + r2, cy - r2, r, paint);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event)
	{
		// A touch-down on a button toggles it, notifies the listener and consumes the event; a
		// miss falls through to default, as every other action does.
		boolean result = true;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				float x = event.getX();
				float y = event.getY();
				int pick = hitTest(x, y);
				if (pick >= 0)
				{
					mTools[pick] = !mTools[pick];
					if (mValueListener != null)
						mValueListener.onValue(pick);
					invalidate();
					break;
				}
			}
			default:
				result = super.onTouchEvent(event);
		}
		return result;
	}

	int hitTest(float X, float Y)
	{
		int w = getWidth();
		int h = getHeight();
		int bw = h;
		// Right-edge buttons are tested first with inclusive edges, so a point on a shared
		// boundary goes to the right-hand one. Left slots are bw wide from x = 0: grid and track
		// in 2D, only grid in the 3D sets. Y is never checked, and a miss returns -1.
		if (w - bw <= X && X <= w)
			return TOOL_EXPAND;
		else if (w - bw - bw <= X && X <= w - bw)
			return TOOL_FULL_SCREEN;
		else if (w - bw - bw - bw <= X && X <= w - bw - bw)
			return TOOL_SHARE;
		else if (mToolSet == TOOLSET_2D)
		{
			int x = 0;
			for (int i = TOOL_GRID; i < mTools.length; ++i)
			{
				if (mVisibles[i] && UMath.between(X, x, x + bw))
					return i;
				x += bw;
			}
		}
		if (mToolSet == TOOLSET_3D || mToolSet == TOOLSET_3D_IMPLICIT)
		{
			int x = 0;
			for (int i = TOOL_GRID; i < mTools.length - 1; ++i)
			{
				if (mVisibles[i] && UMath.between(X, x, x + bw))
					return i;
				x += bw;
			}
		}
		return -1;
	}
}
