/*
 * Draws a separator two pixels tall across its full width: a darker grey line above a lighter one,
 * the same pair SamplePanel draws below its grid.
 */
package com.syrodex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class Shadow extends View
{
	Paint paint = new Paint();
	
	public Shadow(Context context )
	{
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height = 2;
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}
	
	protected void onDraw( Canvas canvas )
	{
		int w = getWidth();
		paint.setColor(0xFFAAAAAA);
		canvas.drawLine(0, 0, w, 0, paint);
		paint.setColor(0xFFBBBBBB);
		canvas.drawLine(0, 1, w, 1, paint);
	}
}
