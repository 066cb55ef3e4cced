package com.syrodex.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syrodex.ui.Setting;

/**
 * Fills the chat bubbles behind their text: a question in the dark theme colour (its text is
 * white), an answer in white (its text is grey and black). The paint is left filling.
 */
public final class DrawUtil {

	public static void drawQuestionBalloon(Canvas canvas, Paint paint, RectF rect, float radius) {
		drawBalloon(canvas, paint, rect, radius, Setting.getThemeColor());
	}

	public static void drawAnswerBalloon(Canvas canvas, Paint paint, RectF rect, float radius) {
		drawBalloon(canvas, paint, rect, radius, 0xffffffff);
	}

	private static void drawBalloon(Canvas canvas, Paint paint, RectF rect, float radius, int color) {
		// Style and colour are both set, and the caller's colour is not put back.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawRoundRect(rect, radius, radius, paint);
	}
}
