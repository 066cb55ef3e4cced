/*
 * Implements a single-line text field drawn by the view itself, worked with a KeyBoard and a
 * ClipBar instead of the system input method. setText measures the whole string into mFullWidth,
 * and mScroll shifts the text left when it is wider than the inner area. Both onDraw and
 * hitTestCursor subtract mScroll, so drawing and hit testing stay aligned. On a touch the first
 * move picks a mode for the whole gesture: near the cursor the drag moves the cursor, and at the
 * edges a Timer steps it; elsewhere the drag scrolls. A tap shows the keyboard and places the
 * cursor. setKeyBoard and setClipBar must be called before a tap reaches ACTION_UP, because that
 * branch uses both without a null check.
 */
package com.syrodex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.math.UMath;
import com.syrodex.ui.ITextEditor;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.Setting;

import java.util.Timer;
import java.util.TimerTask;

public class InputBox extends View implements ITextEditor {
    int marginX = 0;
    int marginY = 0;
    int paddingX = 16;
    int paddingY = 18;
    int headerHeight = 60;
    int lineWidth = 5;

    String mText = "";
    /**
     * Index between characters, from 0 to mText.length().
     */
    int mCursor = 0;
    int[] mSelection = new int[2];
    float mScroll = 0;
    Paint mPaint = new Paint();
    IValueListener mValueListener;
    IValueListener mChangeListener;
    KeyBoard mKeyBoard;
    ClipBar mClipBar;

    /**
     * Lazily built left edge of each character for hit testing; setText clears it so it is rebuilt
     * for the new text.
     */
    float [] mCharXs = null;
    float mFullWidth = 0;

    /**
     * mDragging is true from the first move until the finger lifts; mDragCursor records which mode
     * that first move chose.
     */
    boolean mDragging = false;
    boolean mDragCursor = false;
    float mDownX = 0;
    float mDragFrom = 0;
    Handler handler = new Handler();
    Timer holdKeyTimer;

    public InputBox(Context context) {
        super(context);
        init();
    }

    public InputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // densityDpi divided by 25.4 is pixels per millimetre, so the sizes below are millimetres;
        // at 420 dpi headerHeight is 107 px and the text size about 48 px.
        float density = dm.densityDpi / 25.4f;
        float headerSize = 2.9f * density;

        marginX = marginY = (int)(0*density);
        paddingX = (int)(0.5f*density);
        paddingY = (int)(1.3f*density);
        headerHeight = (int)(6.5 * density);
        lineWidth = (int)(0.25f*density);

        mPaint.setTypeface(Setting.getNormalFont());
        mPaint.setTextSize(headerSize);

        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    public void setOnValueListener(IValueListener listener) {
        mValueListener = listener;
    }

    public void fireOnValueEvent() {
        if (mValueListener != null) {
            mValueListener.onValue(mText);
        }
    }

    public void setOnChangeListener(IValueListener listener) {
        mChangeListener = listener;
    }

    public void fireOnChangeEvent() {
        if (mChangeListener != null) {
            mChangeListener.onValue(mText);
        }
    }

    @Override
    public void setLayout(int left, int top, int width, int height) {
    }

    public void setKeyBoard(KeyBoard keyboard) {
        mKeyBoard = keyboard;
        // The keyboard keeps a reference back to this box so its keys can edit the text.
        keyboard.setInputBox(this);
    }

    public void setClipBar(ClipBar clipbar) {
        mClipBar = clipbar;
    }

    @Override
    public void setCursor(int cursor) {
        // Only the upper end is clamped here; callers are expected to pass a value of zero or
        // more.
        mCursor = Math.min(cursor, mText.length());

        int mx = marginX;
        int px = paddingX;
        int ww = getWidth();
        int iw = ww - (mx + px)*2;

        // When the text fits, mScroll is left as it is and the cursor is simply redrawn.
        if (mFullWidth > iw) { // text is wider than the inner width
            Paint paint = mPaint;

            int baseX = mx + px;
            int len = Math.min(mCursor, mText.length());
            String subText = mText.substring(0, len);

            float cursorX = baseX+ paint.measureText(subText) - mScroll;

            if (cursorX < baseX) {
                // A cursor left of the visible start scrolls the text so the cursor sits at the
                // left edge.
                mScroll = paint.measureText(subText);
            }
            if (cursorX > iw) {
                // A cursor past iw scrolls by the overshoot: with baseX 8, text width 300 before
                // the cursor, mScroll 0 and iw 250, cursorX is 308 and mScroll becomes 58, which
                // places the cursor at 250.
                mScroll += cursorX - iw;
            }
        }

        invalidate();
    }

    public int getCursor() {
        return mCursor;
    }

    @Override
    public void setSelection(int from, int to) {
        mSelection[0] = from;
        mSelection[1] = to;
    }

    @Override
    public int[] getSelection() {
        return mSelection;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
        // A new text puts the cursor at the start; mScroll is reset only when the whole text fits
        // within the view width.
        mCursor = 0;

        mCharXs = null;
        mFullWidth = mPaint.measureText(mText);
        if (mFullWidth < this.getWidth()) {
            mScroll = 0;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always headerHeight; only the width follows the parent.
        super.onMeasure(widthMeasureSpec, headerHeight);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), headerHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = mPaint;
        int mx = marginX;
        int my = marginY;
        int px = paddingX;
        int py = paddingY;
        int hh = headerHeight;

        int ww = getWidth();
        int h = getHeight();

        int x = mx + px;
        int y = my;

        // background
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF222222);
        canvas.drawRect(0, 0, ww, h, mPaint);

        if (true)  { // draw underline
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lineWidth);
            paint.setColor(Setting.getColor());

            Path path = new Path();
            // A bracket-shaped underline in the theme colour, open at the top, running across the
            // inner width near the bottom edge.
            path.moveTo(mx+px, h - 3 - py/2);
            path.lineTo(mx+px, h - 3);
            path.lineTo(ww-mx-px, h - 3);
            path.lineTo(ww-mx-px, h - 3 - py/2);
            canvas.drawPath(path, paint);
        }

        // Centres the text size in the header height: with hh 107 and text size 48 the baseline is
        // 107 − 29.5 − 3 = 74.5.
        float baseline = y + hh - (hh - paint.getTextSize())/2 - 3;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFEEEEEE);

        canvas.save();
        // Clipping to the padded inner area hides the scrolled-off parts of the text and the
        // cursor.
        canvas.clipRect(x-2, py, ww-px+2, y+hh-py);
        canvas.drawText(mText, x - mScroll, baseline, paint);

        // The cursor is drawn only while the keyboard is expanded, so a collapsed keyboard also
        // hides the caret.
        if (mKeyBoard != null && mKeyBoard.isExpand()) {
            // draw the cursor
            int len = Math.min(mCursor, mText.length());
            String subText = mText.substring(0, len);
            float cursorX = x+ paint.measureText(subText) - mScroll;
            paint.setStrokeWidth(lineWidth);
            paint.setColor(Setting.getColor());
            canvas.drawLine(cursorX, py, cursorX, y+hh-py, paint);
        }
        canvas.restore();
    }

    /**
     * Returns 0 left of the text start and the text length at or past x + mFullWidth; in between
     * it finds the character whose scrolled span contains the touch x, or -1, which callers
     * ignore.
     */
    int hitTestCursor(MotionEvent e) {
        int cursor = 0;
        {
            float X = e.getX();
            int mx = marginX;
            int px = paddingX;
            int x = mx + px;

            if (X <= x) {
                cursor = 0;
            } else if (X >= x+mFullWidth) {
                cursor = mText.length();
            } else {
                Paint paint = mPaint;
                int N = mText.length();
                if (mCharXs == null) {
                    mCharXs = new float[N+1];
                    for (int i = 0; i < N; i++) {
                        mCharXs[i] = x + paint.measureText(mText.substring(0, i));
                    }
                    mCharXs[N]=mCharXs[N-1]+mCharXs[N-1];
                }
                // -1 when no character range is hit
                cursor = -1;
                // Checks the half-open span from the left edge of character i to that of character
                // i + 1, each shifted by mScroll.
                for (int i = 0, to = 1;to <= N; i++, to++) {
                    if (mCharXs[i] - mScroll <= X &&  X < mCharXs[to] - mScroll) { // hitted
                        cursor = i;
                        break;
                    }
                }
            }
        }
        return cursor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only the down x is stored; whether the gesture is a tap is decided on ACTION_UP by how
        // far the finger moved from it.
        if (e.getAction() == MotionEvent.ACTION_DOWN) { // touch down
            mDownX = e.getX();
            return true;
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) { // move
            if (!mDragging) {
                mDragging = true;

                int cursor = hitTestCursor(e);
                // Cursor-drag mode is chosen when the text is narrower than the view or the first
                // move lands within about three characters of the cursor, as judged by
                // UMath.between; otherwise the gesture scrolls.
                mDragCursor = mFullWidth < getWidth() || cursor >= 0 && UMath.between(cursor, mCursor - 3, mCursor + 3);

                mDragFrom = e.getX();
            } else if (mDragCursor) {
                int mx = marginX;
                int px = paddingX;
                int ww = getWidth();
                int iw = ww - (mx + px)*2;

                boolean scrollable = mFullWidth > iw;

                // The left edge zone is three paddings wide; the right one begins six paddings
                // before iw.
                if (e.getX() < px*3 && scrollable && mCursor > 0) {
                    if (holdKeyTimer != null) {
                        holdKeyTimer.cancel();
                        holdKeyTimer = null;
                    }
                    // Any previous timer is cancelled first, so at most one is stepping. After 10
                    // ms it runs every 80 ms on a timer thread and posts each step through
                    // handler, so setCursor, which touches the view, runs on the thread that
                    // created the view.
                    holdKeyTimer = new Timer();
                    holdKeyTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            final int bkCursor = getCursor();
                            if (bkCursor > 0) {
                                // Reading holdKeyTimer again lets a step that is already running
                                // stop posting once the timer has been cleared.
                                if (holdKeyTimer != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setCursor(bkCursor - 1);
                                        }
                                    });
                                }
                            }
                        }
                    }, 10, 80);
                } else if (e.getX() > iw - px*6 && scrollable) {
                    if (holdKeyTimer != null) {
                        holdKeyTimer.cancel();
                        holdKeyTimer = null;
                    }
                    holdKeyTimer = new Timer();
                    holdKeyTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            final int bkCursor = getCursor();
                            if (bkCursor < mText.length()) {
                                if (holdKeyTimer != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setCursor(bkCursor + 1);
                                        }
                                    });
                                }
                            }
                        }
                    }, 10, 80);
                } else { // set cursor
                    // back from an edge: its stepping stops
                    if (holdKeyTimer != null) {
                        holdKeyTimer.cancel();
                        holdKeyTimer = null;
                    }
                    int cursor = hitTestCursor(e);
                    if (cursor >= 0) {
                        if (cursor != mCursor) {
                            mCursor = cursor;
                            invalidate();
                        }
                    }
                }
            } else { // scroll
                int mx = marginX;
                int px = paddingX;

                int ww = getWidth();
                int iw = ww - (mx + px)*2;

                // Dragging left raises mScroll, then it is clamped to 0 … mFullWidth − iw;
                // mDragFrom is moved on so each event adds only its own delta.
                mScroll += mDragFrom - e.getX();
                if (mScroll < 0) mScroll = 0;
                if (mScroll + iw > mFullWidth) mScroll = mFullWidth - iw;
                mDragFrom = e.getX();

                invalidate();
            }

            return true;
        } else if (e.getAction() == MotionEvent.ACTION_UP) { // up
            // A movement under one padding counts as a tap; it shows the clip bar, expands the
            // keyboard and puts the cursor at the tapped character.
            if (UMath.abs(e.getX() - mDownX) < paddingX) { // show keyboard
                mClipBar.setVisible(true);
                if (!mKeyBoard.isExpand()) {
                    mKeyBoard.setExpand(true);
                }
                int cursor = hitTestCursor(e);
                if (cursor >= 0) {
                    mCursor = cursor;
                    invalidate();
                }
            }

            // Every lift stops edge stepping and clears both drag flags, so the next gesture
            // chooses its mode again.
            if (holdKeyTimer != null) {
                holdKeyTimer.cancel();
                holdKeyTimer = null;
            }

            mDragging = false;
            mDragCursor = false;

            return true;
        }
        return false;
    }
}
