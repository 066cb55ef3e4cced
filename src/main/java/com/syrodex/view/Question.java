/*
 * One chat entry showing the user's question as a single line of white text, right-aligned within
 * the chat width; tapping it asks the parent ChatView to start editing it. setContent must run
 * before layout, draw or touch, since they use text and parent. layout fixes rect, draw paints the
 * text inside it, and touch passes rect to beginEdit.
 */
package com.syrodex.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import com.syrodex.math.Node;
import com.syrodex.newton.R;
import com.syrodex.ui.IDrawable;
import com.syrodex.ui.IText;
import com.syrodex.ui.Imager;
import com.syrodex.ui.Setting;

public class Question implements IDrawable {
	protected Bitmap avatar;
	protected RectF rect = new RectF();
	protected String text;
	protected Node model;
	protected Imager imager;
	public ChatView parent;
	
	@Override
	public void setText(String value) {
		text = value;
	}
	
	@Override
	public String getText() {
		return text;
	}
	
	@Override
	public RectF getRect() {
		return rect;
	}

	public Node getModel() {
		return model;
	}
	
	@Override
	public IText getEditable() {
		return this;
	}
	
	@Override
	public boolean canDelete() {
		return false;
	}
	
	@Override
	public boolean canBookMark() {	
		return false;
	}
	
	@Override
	public boolean isQuestion() {	
		return true;
	}
	
	public void setContent(ChatView parent, Bitmap avatar, String text, Imager imager, Node model){
		this.parent = parent;
		this.avatar = avatar;
		this.text = text;
		this.imager = imager;
		this.model = model;
	}

	@Override
	public void layout(Paint paint, float x, float y, float w, float h) {
		// An empty question shows the placeholder string; draw picks the same string, so the
		// measured width matches what is painted.
		String s = text.isEmpty() ? parent.getContext().getString(R.string.type_your_question) : text;
		float th = paint.getTextSize();
		float tw = paint.measureText(s);
		float px = th/2;
		float py = th/3;
		float iw = px + tw + px; 
		// The box is the text width plus half the text size on each side, and it ends px short of
		// the right edge; its height is th plus three py, which equals 2·th. Example: th 30 and tw
		// 200 give width 230, left at x+w-245 and height 60.
		rect.left = x + w - iw - px;
		rect.top = y;
		rect.right = rect.left + iw;
		rect.bottom = rect.top + py + th + py + py;		
	}

	@Override
	public void draw(Canvas canvas, Paint paint, boolean selected){
		
		String s = text.isEmpty() ? parent.getContext().getString(R.string.type_your_question) : text;
		float th = paint.getTextSize();		
		float px = th/2;
		float py = th/3;
		float x = rect.left;
		float y = rect.top;
		float w = rect.width();
		float h = rect.height();

		paint.setStyle(Style.FILL);
    	paint.setColor(0xFFFFFFFF);
    	
    	paint.setTypeface(Setting.getNormalFont());
    	canvas.drawText(s, x+px, y+py+th, paint);		
	}
		
	@Override
	public void touch(Paint paint, float x, float y){
		parent.beginEdit(this, rect, x);
	}
}
