/*
 * A hand-drawn single-line text field bound to a KeyBoard; setKeyBoard must be called before
 * beginEdit, touch handling or a focus change, because those dereference it. beginEdit binds an
 * IText model, positions the view, loads the model's text and puts the cursor under the touch
 * point; fireOnValueEvent writes non-empty text back, drops the model and notifies the value
 * listener. mScroll shifts the text left when it is wider than the inner width. Hit testing uses
 * per-character x positions cached in mCharXs, which setText discards. A touch gesture can move
 * the cursor by tapping, drag it with timed stepping near the edges, or scroll the text.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.syrodex.math.UMath;
import com.syrodex.ui.IText;
import com.syrodex.ui.ITextEditor;
import com.syrodex.ui.IValueListener;
import com.syrodex.view.KeyBoard;

import java.util.Timer;
import java.util.TimerTask;

public class TextEditor extends View implements ITextEditor {
	int marginX = 0, marginY = 0;
	int paddingX = 16, paddingY = 18, headerHeight = 60, lineWidth = 5;
	String mText = "", mSuffix = "";
	int mCursor = 0;
	int[] mSelection = new int[2];
	float mScroll = 0;
	Paint mPaint = new Paint();
	KeyBoard mKeyBoard;
	IText mModel;
	float[] mCharXs = null;
	float mFullWidth = 0;
	boolean mFocus = false;
	private int backColor = 0xFFFFFFFF;
	private int textColor = 0xFF000000;
	IValueListener mValueListener, mChangeListener;
	
	public TextEditor(Context context) {
		super(context);
		init();
	}

	public TextEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TextEditor(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	void init() {
		// Pixels per millimetre; at 160 dpi about 6.3, so the text size 2.3 mm is about 14.5 px.
		float dpmm = getResources().getDisplayMetrics().densityDpi / 25.4f;
		float tsize = dpmm * 2.3f;
		marginX = 0;
		marginY = 0;
		paddingX = (int) (dpmm * 0.1f);
		paddingY = (int) (dpmm * 0.1f);
		headerHeight = (int) (dpmm * 2.5);
		lineWidth = (int) (dpmm * 0.25f);
		
        mPaint.setTypeface(Typeface.create("Dialog", Typeface.NORMAL));
        mPaint.setTextSize(tsize);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
	}
	
	public void beginEdit(IText model, float x, float y, float w, float h, float mouseX)
	{
		mModel = model;
		setLayout((int)x, (int)y, (int)w, (int)h);
		// The height becomes 1.3 times the text size, and onMeasure uses it as the fixed view
		// height.
		setHeight(mPaint.getTextSize() * 1.3f);
		setText(model.getText());
		mScroll = 0;
		
		// mouseX arrives in the same coordinates as x, so subtracting x makes it view-local; on a
		// -1 miss the cursor stays at 0 from setText.
		int cursor = hitTestCursor(mouseX - x);
		if (cursor >= 0) mCursor = cursor;
		mFocus = true;
		invalidate();
		setVisibility(View.VISIBLE);
		mKeyBoard.setExpand(true);
		mKeyBoard.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void setLayout(int x, int y, int w, int h)
	{
		// The cast requires the parent to be a FrameLayout; no height is set here because
		// onMeasure fixes it at headerHeight.
		android.widget.FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
		params.leftMargin = x;
		params.width = w;
		params.topMargin = y;
		params.bottomMargin = y + h;
		this.setLayoutParams(params);
		this.invalidate();		
	}
	
	public void endEdit()
	{
		setVisibility(View.GONE);
		mKeyBoard.setExpand(false);
		mKeyBoard.setVisibility(View.GONE);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Any focus change, gained or lost, clears mFocus and hides the keyboard.
		mFocus = false;
		invalidate();
		
		mKeyBoard.setVisibility(View.GONE);
	}
	
	public float getValue()
	{
		float value = 0;
		
		try {
			// A trailing suffix is stripped before parsing, so with suffix "%" the text "12.5%"
			// gives 12.5; text that does not parse gives 0.
			if (mText.endsWith(mSuffix))
					value = Float.parseFloat(mText.substring(0, mText.length()-mSuffix.length()));
			else
				value = Float.parseFloat(mText);
		} catch (Exception e) {
		}
		
		return value;
	}
	
	public void setOnValueListener(IValueListener listener)
	{
		mValueListener = listener;
	}
	
	@Override
	public void fireOnValueEvent() {
		// Empty text leaves the model's text unchanged and sends no value event, but the model is
		// still released.
		setVisibility(View.GONE);
		
		if (mModel != null)
		{
			if (mText.length() > 0) mModel.setText(mText);
			mModel = null;
			mScroll = 0;
		}
		
		if (mValueListener != null && mText.length() > 0)
			mValueListener.onValue(mText);
	}
	public void setOnChangeListener(IValueListener listener)
	{
		mChangeListener = listener;
	}
	
	@Override
	public void fireOnChangeEvent() {
		// The change listener is told even for empty text, while the model is only updated with
		// non-empty text.
		if (mModel != null && mText.length() > 0) mModel.setText(mText);
		if (mChangeListener != null) mChangeListener.onValue(mText);
	}
	
	public void setFocus(boolean onOff)
	{
		mFocus = onOff;
		invalidate();
	}
	
	public void setSuffix(String s)
	{
		mSuffix = s;
		// The suffix is appended to the current text, and each call appends it again.
		mText += s;
		invalidate();
	}
	
	public void setKeyBoard(KeyBoard keyboard)
	{
		mKeyBoard = keyboard;
		keyboard.setInputBox(this);
	}
	
	@Override
	public void setCursor(int cursor)
	{
		// Clamped only from above to the text length.
		mCursor = Math.min(cursor, mText.length());
		// if cursor out of current scroll frame, then scroll to new cursor
		int mx = marginX, px = paddingX;
		int iw = getWidth() - (mx + px)*2;
		// Scrolling applies only when the text is wider than the inner width iw; cx is the
		// cursor's on-screen x. With padding 1 and width 102, iw is 100, and a prefix width of 150
		// at scroll 0 gives cx 151, so mScroll grows by 51.
		if (mFullWidth > iw && iw > 0)
		{
			float cx = mx + px + mPaint.measureText(mText.substring(0, Math.min(mCursor, mText.length()))) - mScroll;
			// A cursor left of the frame scrolls so that the cursor sits at the left edge.
			if (cx < (mx + px))
				mScroll = mPaint.measureText(mText.substring(0, Math.min(mCursor, mText.length())));
			
			if (cx > iw)
				mScroll += cx - iw;
		}
		
		invalidate();
	}
	
	@Override
	public int getCursor()
	{
		return mCursor;
	}
	
	@Override
	public void setSelection(int start, int end) {
		mSelection[0] = start;
		mSelection[1] = end;
	}

	@Override
	public int[] getSelection() {
		return mSelection;
	}

	@Override
	public String getText() {
		return mText;
	}
	
	@Override
	public void setText(String s){
		mText = s;
		mCursor = 0;
		mCharXs = null;
		mFullWidth = mPaint.measureText(mText);
		// Scroll is kept when the new text is still wider than the view.
		if (mFullWidth < getWidth()) mScroll = 0;
		invalidate();
	}
	
	public void setHeight(float h)
	{
		headerHeight = (int) h;
	}
	
	public KeyBoard getKeyboard()
	{
		return mKeyBoard;
	}
	
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
        // The height is always headerHeight, whatever the parent asks; only the width follows the
        // spec.
        super.onMeasure(widthMeasureSpec, headerHeight); 
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), headerHeight); 
    }

	public void setBackColor(int color)
	{
		backColor = color;
	}
	
	public void setTextColor(int color)
	{
		textColor = color;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = mPaint;
		int mx = marginX, my = marginY;
		int px = paddingX, py = paddingY, hh = headerHeight;
		int w = getWidth(), h = getHeight();
		int x = mx + px, y = my;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(backColor);
		canvas.drawRect(0, 0, w, h, paint);
		
		// The baseline sits one text size below the top margin, and the underline lies lineWidth*2
		// below it.
		float ty = y + paint.getTextSize();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);

		canvas.drawText(mText, x - mScroll, ty, paint);
		paint.setStrokeWidth(lineWidth/2);
		canvas.drawLine(x, ty + lineWidth*2, x + w - mx - px, ty + lineWidth*2, paint);
		
		// draw cursor
		if (mKeyBoard != null && mKeyBoard.isExpand())
		{
			float cx = x + paint.measureText(mText.substring(0, Math.min(mCursor, mText.length()))) - mScroll;
			paint.setStrokeWidth(lineWidth);
			paint.setColor(textColor);
			canvas.drawLine(cx, py, cx, y + hh - py, paint);
		}
	}
	
	int hitTestCursor(float mouseX)
	{
		int mx = marginX, px = paddingX, x = mx + px;
								
		// Taps left of the padding give 0, and taps at or past the visible end of the text give
		// the text length.
		if (mouseX <= x)
			return 0;
		
		if (mouseX >= (x + mFullWidth - mScroll))
			return mText.length();
		
		int count = mText.length();
				
		// Built lazily and reused until setText drops it; for "ab" with widths 10 and 8 and x 1 it
		// holds {1,11,19}, so mouseX 12 at scroll 0 falls between 11 and 19 and returns 1.
		if (mCharXs == null)
		{
			mCharXs = new float[count+1];
			for (int i=0; i<count; i++)
				mCharXs[i] = x + mPaint.measureText(mText.substring(0, i));
			mCharXs[count] = x + mFullWidth;
		}
		
		for (int i=0, j=1; j<count+1; i++, j++)
			if (mCharXs[i] - mScroll <= mouseX && mouseX < mCharXs[j] - mScroll)
				return i;
			
		// Only reached when no slot contains mouseX; callers treat a negative result as no move.
		return -1;
	}
	
	Handler handler = new Handler();
	Timer holdKeyTimer;
	float mDownX = 0, mDragFrom = 0;
	boolean mDragging = false, mDragCursor = false;
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean stopEvent = true;
		
		if (e.getAction() == MotionEvent.ACTION_DOWN)
		{
			requestFocusFromTouch();
			// Re-registers this view as the keyboard's input box on every press.
			setKeyBoard(mKeyBoard);
			mKeyBoard.setVisibility(View.VISIBLE);
			mDownX = e.getX();
			mFocus = true;
			invalidate();
		}
		else if (e.getAction() == MotionEvent.ACTION_MOVE)
		{
			// The first move picks the mode for the whole gesture: cursor drag when the text fits
			// or the touch lands within mCursor-3 to mCursor+3 by UMath.between, otherwise
			// scrolling.
			if (!mDragging) 
			{
				mDragging = true;
				int cursor = hitTestCursor(e.getX());
				mDragCursor = mFullWidth < getWidth() || (cursor >= 0 && UMath.between(cursor, mCursor-3, mCursor+3));
				mDragFrom = e.getX();
			} else if (mDragCursor)
			{
				int mx = marginX, px = paddingX;
				int iw = getWidth() - (mx + px)*2;
				boolean sliding = mFullWidth > iw;
				// Within three paddings of the left edge, a timer steps the cursor left every 80
				// ms after a 10 ms delay; each step is posted through handler because TimerTask
				// runs on the timer's own thread, and each new move here restarts the timer.
				if (e.getX() < px*3 && sliding && mCursor > 0)
				{
					if (holdKeyTimer != null) { holdKeyTimer.cancel(); holdKeyTimer = null; }
					
					holdKeyTimer = new Timer();
					holdKeyTimer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							final int currentCursor = getCursor();
							if (currentCursor <= 0 || holdKeyTimer == null) return;
							handler.post(new Runnable() {
								@Override
								public void run() {
									setCursor(currentCursor-1);
								}
							});
						}
					}, 10, 80);
				}
				else if (e.getX() > iw - px*6 && sliding)
				{
					if (holdKeyTimer != null) { holdKeyTimer.cancel(); holdKeyTimer = null; }
					
					holdKeyTimer = new Timer();
					holdKeyTimer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							final int currentCursor = getCursor();
							if (currentCursor >= getText().length() || holdKeyTimer == null) return;
							handler.post(new Runnable() {
								@Override
								public void run() {
									setCursor(currentCursor+1);
								}
							});
						}
					}, 10, 80);
				}
				else 
				{
					// back from an edge: its stepping stops
					if (holdKeyTimer != null) { holdKeyTimer.cancel(); holdKeyTimer = null; }
					int cursor = hitTestCursor(e.getX());
					if (cursor >= 0 && cursor != mCursor)
					{
						mCursor = cursor;
						invalidate();
					}
				}
			} else {
				int mx = marginX, px = paddingX;
				int iw = getWidth() - (mx + px)*2;
				// The scroll follows the finger and is clamped to fullWidth minus iw.
				mScroll += mDragFrom - e.getX();
				if (mScroll < 0) mScroll = 0;
				if (mScroll + iw > mFullWidth) mScroll = mFullWidth - iw;
				mDragFrom = e.getX();
				invalidate();
			}
		} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
		{
			// A release within paddingX of the press counts as a tap and moves the cursor; a
			// cancelled gesture only ends the drag.
			if (e.getAction() == MotionEvent.ACTION_UP && UMath.abs(e.getX() - mDownX) < paddingX)
			{
				if (!mKeyBoard.isExpand()) mKeyBoard.setExpand(true);
				
				int cursor = hitTestCursor(e.getX());
				if (cursor >= 0)
				{
					mCursor = cursor;
					invalidate();
				}
			}
			if (holdKeyTimer != null) { holdKeyTimer.cancel(); holdKeyTimer = null; }
			// Every release or cancel stops edge stepping and clears both drag flags, so the next
			// move chooses a mode afresh.
			mDragging = false;
			mDragCursor = false;
		}
		else
			stopEvent = false;
		
		return stopEvent;
	}
}
