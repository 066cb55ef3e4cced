/*
 * Draws a soft keyboard on a canvas that edits the text of an ITextEditor, with math, Roman and
 * Greek layouts. onDraw lays the keys out on a ten-column grid and records each key's rectangle by
 * label in mButtons. onTouchEvent hit-tests a finger-down against those rectangles and hands the
 * label to onKey, which changes mode or shift, moves the cursor, deletes, cycles function names
 * through onLoop, or inserts text through onChar. Keys respond only after a draw has filled
 * mButtons, and setInputBox must be called before any press. Held arrow and backspace keys repeat
 * from a Timer whose edits are posted through the view's Handler.
 */
package com.syrodex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.math.Knowledge;
import com.syrodex.newton.R;
import com.syrodex.ui.ITextEditor;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.Setting;
import com.syrodex.ui.Util;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class KeyBoardClassic extends View {
    /**
     * Indexes into the per-mode layout arrays built in onDraw, so the values must stay 0, 1 and 2
     * in the order math, Roman, Greek.
     */
    public static final int KEY_MATH = 0;
    public static final int KEY_ROMAN = 1;
    public static final int KEY_GREEK = 2;

    /**
     * Pixel sizes of the layout; the constructor replaces these defaults with sizes derived from
     * screen density.
     */
    int marginX = 0;
    int marginY = 0;
    int paddingX = 16;
    int paddingY = 18;
    int buttonHeight = 50;
    int spaceX = 4;
    int spaceY = 9;
    /**
     * While false, onMeasure reports a height of zero, which hides the keyboard; the Done key
     * clears it.
     */
    boolean mExpand = false;
    Paint mPaint = new Paint();

    ITextEditor mInputBox;
    IValueListener mValueListener;
    /**
     * Maps each drawn key label to its on-screen rectangle and is rebuilt on every draw; because
     * the map is keyed by label, each label must appear only once per layout for every key to be
     * hittable.
     */
    HashMap<String, RectF> mButtons = new HashMap<String, RectF>();
    /**
     * Current layout, one of the KEY_ constants; shift state lives separately in mCapital and
     * survives mode changes.
     */
    int mKeyMode = KEY_MATH;
    boolean mCapital = false;
    int mScrollX = 0;
    float mDownX;
    Timer onchangeTimer;
    boolean mDownInsideInput = false;
    boolean mDragCursor = false;
    boolean mDragging = false;

    // key definition
    static final String mathKeys[][] = { //
    "1 2 3 4 5 6 7 8 9 0".split(" "), //
            "x y z t u v r θ e π".split(" "), //
            "sin cos tan cot log exp √ i °".split(" "), //
            "+ - * / ^ = ( )".split(" "), //
    };

    /**
     * Every layout has four rows with the digits first; onDraw puts shift and backspace beside the
     * row at index 3.
     */
    static final String romanKeys[][] = { //
    "1 2 3 4 5 6 7 8 9 0".split(" "), //
            "q w e r t y u i o p".split(" "), //
            "a s d f g h j k l".split(" "), //
            "z x c v b n m".split(" "), //
    };

    static final String romanCapKeys[][] = { //
    "1 2 3 4 5 6 7 8 9 0".split(" "), //
            "Q W E R T Y U I O P".split(" "), //
            "A S D F G H J K L".split(" "), //
            "Z X C V B N M".split(" "), //
    };

    /**
     * The trailing space leaves an empty last token, which String.split drops, so the bottom row
     * has seven keys like the Roman one.
     */
    static final String greekKeys[][] = { //
    "1 2 3 4 5 6 7 8 9 0".split(" "), //
            "\u03b1 \u03b2 \u03b3 \u03b4 \u03b5 \u03b6 \u03b7 \u03b8 \u03b9".split(" "), //
            "\u03ba \u03bb \u03bc \u03bd \u03be \u03bf \u03c0 \u03c1".split(" "), //
            "\u03c3 \u03c4 \u03c5 \u03c6 \u03c7 \u03c8 \u03c9 ".split(" "), //
    };

    static final String greekCapKeys[][] = { //
    "1 2 3 4 5 6 7 8 9 0".split(" "), //
            "\u0391 \u0392 \u0393 \u0394 \u0395 \u0396 \u0397 \u0398 \u0399".split(" "), //
            "\u039a \u039b \u039c \u039d \u039e \u039f \u03a0 \u03a1".split(" "), //
            "\u03a3 \u03a4 \u03a5 \u03a6 \u03a7 \u03a8 \u03a9 ".split(" "), //
    };

    /**
     * Cycle lists for onLoop: a quick repeated press replaces the entry found before the cursor
     * with the next one, wrapping to the first. A longer name that ends in a shorter one, such as
     * asin ending in sin, must come earlier, because the first entry that matches wins.
     */
    static final String sinKeys[] = { "asin", "sinh", "sin" };
    static final String cosKeys[] = { "acos", "cosh", "cos" };
    static final String tanKeys[] = { "atan", "tanh", "tan" };
    static final String cotKeys[] = { "acot", "coth", "cot" };
    static final String logKeys[] = { "log", "ln" };
    static final String expKeys[] = { "exp", "abs" };
    static final String rootKeys[] = { "√", "cbrt", "root4" };
    static final String leftKeys[] = { "(", "[", "{" };
    static final String rightKeys[] = { ")", "]", "}" };
    static final String dotKeys[] = {".", ","};

    // key icons
    Bitmap mKeyBack;
    Bitmap mKeyDone;
    Bitmap mKeyLeft;
    Bitmap mKeyRight;
    Bitmap mKeyShift;
    Bitmap mKeySpace;
    // key repeat
    Timer holdKeyTimer;

    public KeyBoardClassic(Context context) {
        super(context);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts millimetres to pixels using dots per millimetre; at 320 dpi that is about 12.6,
        // so the 6 mm button height becomes 75 px and the text size about 36.5 px.
        float dpmm = dm.densityDpi / 25.4f;
        float fontSize = 2.9f * dpmm;

        marginX = marginY = (int) (0.0f * dpmm);
        paddingX = (int) (1.2f * dpmm);
        paddingY = (int) (1.6f * dpmm);
        spaceX = (int) (0.6f * dpmm);
        spaceY = (int) (0.9f * dpmm);
        buttonHeight = (int) (6.0f * dpmm);

        mPaint.setTypeface(Setting.getBoldFont());
        mPaint.setTextSize(fontSize);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Style.FILL);
        mPaint.setAntiAlias(true);

        // drawKey centres these bitmaps at their decoded size without scaling them to the key.
        mKeyBack = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.key_back));
        mKeyDone = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.key_done));
        mKeyLeft = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.key_left));
        mKeyRight = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.key_right));
        mKeyShift = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.key_shift));
        mKeySpace = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.key_space));
    }

    public void setOnValueListener(IValueListener listener) {
        this.mValueListener = listener;
    }

    public void setInputBox(ITextEditor inputBox) {
        mInputBox = inputBox;
    }

    public void setExpand(boolean onOff) {
        mExpand = onOff;
        this.requestLayout();
    }

    public boolean isExpand() {
        return mExpand;
    }

    public int getKeyboardHeight() {
        // it depends on keyboard type
        // KEY_MATH or KEY_ROMAN
        int rows = mKeyMode == KEY_MATH ? mathKeys.length : romanKeys.length;
        // Adds one row for the control row drawn beneath the key rows and subtracts one spaceY
        // because no gap follows the last row. With paddingY 20, buttonHeight 75 and spaceY 11: 20
        // + 86 × 5 − 11 + 20 = 459 px. Every layout has four rows, so Greek mode gets the same
        // height through romanKeys.
        return paddingY + (buttonHeight + spaceY) * (rows + 1) - spaceY + paddingY;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Collapsed, the view is zero pixels high but keeps the full width offered; setExpand
        // calls requestLayout so this runs again after a toggle.
        int height = mExpand ? getKeyboardHeight() : 0;
        super.onMeasure(widthMeasureSpec, height);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint pen = mPaint;
        int mx = marginX;
        int my = marginY;
        int px = paddingX;
        int py = paddingY;
        int sx = spaceX;
        int sy = spaceY;

        int parentWidth = getWidth();
        int parentHeight = getHeight();
        // Ten equal columns share the width left after margins, paddings and the nine gaps. At
        // 1080 px with paddingX 15 and spaceX 7, bw is (1080 − 30 − 63) / 10 = 98 px by integer
        // division.
        int bw = (parentWidth - mx * 2 - px * 2 - sx * 9) / 10;
        int bh = buttonHeight;

        int x = mx + px;
        int y = my + py;
        // draw background
        pen.setStyle(Style.FILL);
        pen.setColor(0xff222222);
        canvas.drawRect(0, 0, parentWidth, parentHeight, mPaint);

        // draw top shadow
        pen.setStrokeWidth(1);
        pen.setColor(0xff666666);
        canvas.drawLine(0, 1, parentWidth, 1, pen);
        pen.setStyle(Style.FILL);

        // Cleared first so rectangles from the previous layout cannot be hit after a mode or shift
        // change.
        mButtons.clear();
        // Both arrays are indexed by mKeyMode; the math layout has no capital form, so shift
        // leaves it unchanged.
        String lower[][][] = { mathKeys, romanKeys, greekKeys };
        String upper[][][] = { mathKeys, romanCapKeys, greekCapKeys };
        String keys[][] = mCapital ? upper[mKeyMode] : lower[mKeyMode];
        int X, Y = y;
        for (int row = 0; row < keys.length; row++) {
            // Each row is shifted by half its unused columns, so a Roman row of 7 keys starts 1.5
            // columns in. Math rows count as at least 9 keys, so the 8-key operator row starts
            // half a column in, like the 9-key function row.
            int n = keys[row].length;
            // centering
            if (mKeyMode == KEY_MATH)
                X = x + ((10 - Math.max(n, 9)) * (bw + sx)) / 2;
            else
                X = x + ((10 - n) * (bw + sx)) / 2;
            for (int col = 0; col < n; col++) {
                String key = keys[row][col];
                drawKey(canvas, key, X, Y, bw, bh, 0xff606060);
                // After the loop X sits one gap past the last key, which is where backspace goes
                // on row 3.
                X += bw + sx;
            }

            // Backspace is 1.5 columns wide and starts about 8.5 columns in, both for the 7-key
            // Roman and Greek rows (1.5 + 7) and the 8-key math row (0.5 + 8), so it reaches the
            // right edge; shift fills the 1.5 columns before the letters and is left out in math
            // mode.
            if (row == 3) {
                // last row
                {
                    int w = bw + bw / 2 + sx;
                    if (mKeyMode != KEY_MATH) {
                        drawKey(canvas, "_S", x, Y, w - sx, bh, 0xff3a3a3a);
                    }
                    drawKey(canvas, "_B", X, Y, w, bh, 0xff3a3a3a);
                }

            }
            // After the last row Y is the top of the control row.
            Y += bh + sy;
        }

        // last row
        {
            int w;
            X = x;
            // The control row totals ten columns: three mode keys, a three-column space bar, then
            // left, right, dot and Done at one column each.
            w = bw * 3 + sx * 2;
            drawKey(canvas, "Fn", X, Y, bw, bh, 0xff3a3a3a);
            X += bw + sx;
            drawKey(canvas, "Aa", X, Y, bw, bh, 0xff3a3a3a);
            X += bw + sx;
            drawKey(canvas, "Ωω", X, Y, bw, bh, 0xff3a3a3a);
            X += bw + sx;

            // The label " " makes drawKey show the space icon and makes onKey insert a single
            // space through onChar.
            drawKey(canvas, " ", X, Y, w, bh, 0xff606060);
            X += w + sx;
            drawKey(canvas, "_L", X, Y, bw, bh, 0xff606060);
            X += bw + sx;
            drawKey(canvas, "_R", X, Y, bw, bh, 0xff606060);
            X += bw + sx;
            drawKey(canvas, ".", X, Y, bw, bh, 0xff606060);

            X += bw + sx;
            drawKey(canvas, "_E", X, Y, bw, bh, 0xff3a3a3a);

        }
    }

    void drawKey(Canvas canvas, String key, float X, float Y, float bw, float bh, int color) {
        Paint pen = mPaint;
        RectF marginBtn = new RectF(X, Y, X + bw, Y + bh);
        // Registering the rectangle while drawing makes the touch area exactly the painted key.
        mButtons.put(key, marginBtn);
        pen.setStrokeWidth(1);

        // paddingX / 3 is integer division, so with paddingX 15 the corner radius is 5 and the
        // edge lines are inset by 2.5 px.
        float r = paddingX / 3;
        float pr = r / 2;
        // Offset from the key bottom to the text baseline; with bh 75 and text size 36.5 it is
        // about 25.7, so the baseline sits about 49.3 px below the key top.
        float draw_y = (bh - pen.getTextSize()) / 1.5f;

        pen.setColor(color);
        RectF boundary = marginBtn;
        canvas.drawRoundRect(boundary, r, r, pen);
        // Adding 0xff222222 raises each colour channel by 0x22; for 0xff606060 the 32-bit sum
        // wraps to 0xfe828282, a lighter grey for the top edge.
        pen.setColor(0xff222222 + color);
        canvas.drawLine(X + pr, Y + 1, X + bw - pr, Y + 1, pen);
        pen.setColor(color - 0xff222222);
        canvas.drawLine(X + pr, Y + bh + 1, X + bw - pr, Y + bh + 1, pen);
        pen.setColor(0xffe2e2e2);
        // Labels starting with an underscore, and the single space, are icon keys; each icon is
        // centred by splitting the spare width and height evenly, so an icon larger than the key
        // gets a negative offset and spills past it.
        if (key.equals("_S")) {
            Bitmap buf = mKeyShift;
            float bx = (bw - buf.getWidth()) / 2f;
            float by = (bh - buf.getHeight()) / 2f;
            canvas.drawBitmap(buf, X + bx, Y + by, pen);
        } else if (key.equals("_B")) {
            Bitmap buf = mKeyBack;
            float bx = (bw - buf.getWidth()) / 2f;
            float by = (bh - buf.getHeight()) / 2f;
            canvas.drawBitmap(buf, X + bx, Y + by, pen);
        } else if (key.equals("_E")) {
            Bitmap buf = mKeyDone;
            float bx = (bw - buf.getWidth()) / 2f;
            float by = (bh - buf.getHeight()) / 2f;
            canvas.drawBitmap(buf, X + bx, Y + by, pen);
        } else if (key.equals("_L")) {
            Bitmap buf = mKeyLeft;
            float bx = (bw - buf.getWidth()) / 2f;
            float by = (bh - buf.getHeight()) / 2f;
            canvas.drawBitmap(buf, X + bx, Y + by, pen);
        } else if (key.equals("_R")) {
            Bitmap buf = mKeyRight;
            float bx = (bw - buf.getWidth()) / 2f;
            float by = (bh - buf.getHeight()) / 2f;
            canvas.drawBitmap(buf, X + bx, Y + by, pen);
        } else if (key.equals(" ")) {
            Bitmap buf = mKeySpace;
            float bx = (bw - buf.getWidth()) / 2f;
            float by = (bh - buf.getHeight()) / 2f;
            canvas.drawBitmap(buf, X + bx, Y + by, pen);
        } else {
            // The label is centred horizontally and painted twice: first in dark grey 2 px up and
            // left as a shadow, then in light grey on top.
            float draw_x = X + (bw - pen.measureText(key)) / 2;
            pen.setColor(0xff3a3a3a);
            canvas.drawText(key, draw_x - 2, Y + bh - draw_y - 2, pen);
            pen.setColor(0xffe2e2e2);
            canvas.drawText(key, draw_x, Y + bh - draw_y, pen);
        }
    }

    /**
     * HashMap order is not fixed, but one layout's rectangles sit side by side with gaps, so the
     * order does not change which key is found; a touch on padding or a gap returns null.
     */
    String hitTestButton(MotionEvent evt) {
        float x = evt.getX();
        float y = evt.getY();

        for (String key : mButtons.keySet()) {
            RectF marginBtn = mButtons.get(key);
            if (marginBtn.contains(x, y))
                return key;
        }
        return null;
    }

    // fire on change event
    void fireOnChange() {
        // onChar, onLoop and onBackSpace call this after edits, except for a typed dot and
        // repeated backspaces.
        mInputBox.fireOnChangeEvent();
    }

    /**
     * Created without a Looper argument, so it posts to the thread that built the view; edits
     * computed on timer threads are applied there.
     */
    Handler handler = new Handler();

    // on backspace
    void onBackSpace(final boolean wantNotify) {
        String text = mInputBox.getText();
        final int cursor = mInputBox.getCursor();
        boolean found = false;
        // If the text before the cursor ends with a name from Knowledge.functions, the whole name
        // goes in one step, and the first name in list order that matches wins: "2+sin" with the
        // cursor at 5 becomes "2+" with the cursor at 2. Otherwise one character is removed, which
        // needs a cursor above zero, as onKey and the repeat timer check.
        for (final String f : Knowledge.functions) {
            // A cursor past the end of the text ends the search and leaves the single-character
            // path.
            if (cursor > text.length()) {
                break;
            }

            String before = text.substring(0, cursor);
            if (before.endsWith(f)) {
                final int n = f.length();
                final String value = text.substring(0, cursor - n) + text.substring(cursor);
                // The new text is computed now but set later on the handler's thread, so calls
                // from the repeat timer's thread still change the editor on that thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        mInputBox.setText(value);
                        mInputBox.setCursor(cursor - n);
                        if (wantNotify)
                            fireOnChange();
                    }
                });
                found = true;
                break;
            }
        }
        if (!found) {
            final String value = text.substring(0, cursor - 1) + text.substring(cursor);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    mInputBox.setText(value);
                    mInputBox.setCursor(cursor - 1);
                    if (wantNotify)
                        fireOnChange();
                }
            });

        }
    }

    // on key pressed
    void onKey(String key) {
        // Control labels are handled here, the seven function labels go to onLoop with their cycle
        // lists, and every other label, such as digits, letters, operators, space and dot, is
        // inserted verbatim by onChar.
        int cursor = mInputBox.getCursor();
        // control key
        if (key.equals("_E")) {
            // Done
            Util.vibrate(getContext(), 20);
            // The next measure gives height zero; the editor is then redrawn and fires its value
            // event.
            mExpand = false;
            requestLayout();
            mInputBox.invalidate();
            mInputBox.fireOnValueEvent();
        } else if (key.equals("Fn")) {
            // Function key
            Util.vibrate(getContext(), 20);
            // Mode keys leave mCapital as it is, so shift carries over between the Roman and Greek
            // layouts.
            mKeyMode = KEY_MATH;
            invalidate();
        } else if (key.equals("Aa")) {
            // Roman key
            Util.vibrate(getContext(), 20);
            mKeyMode = KEY_ROMAN;
            invalidate();
        } else if (key.equals("Ωω")) {
            // GREEK key
            Util.vibrate(getContext(), 20);
            mKeyMode = KEY_GREEK;
            invalidate();
        } else if (key.equals("_S")) {
            // Shift key
            Util.vibrate(getContext(), 20);
            // Shift stays on until pressed again; typing a letter does not clear it.
            mCapital = !mCapital;
            invalidate();
        } else if (key.equals("_L")) {
            // <--- left
            if (cursor > 0) {
                mInputBox.setCursor(cursor - 1);

                // Cancelling any earlier timer first keeps only one repeat running.
                if (holdKeyTimer != null) {
                    holdKeyTimer.cancel();
                    holdKeyTimer = null;
                }
                // After the immediate first step, repeats start at 400 ms and then come every 80
                // ms, one step per tick, until a lifted finger makes onTouchEvent cancel the
                // timer; each tick reads the cursor on the timer thread and posts the move.
                holdKeyTimer = new Timer();
                holdKeyTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        final int currentCursor = mInputBox.getCursor();
                        // The null check skips a tick that runs after the timer was cancelled and
                        // cleared; at position 0 the ticks keep running but do nothing.
                        if (currentCursor > 0 && holdKeyTimer != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    mInputBox.setCursor(currentCursor - 1);
                                }
                            });
                        }
                    }
                }, 400, 80);
            }
        } else if (key.equals("_R")) {
            // The length is captured at the press, so the right-arrow repeat stops at that length.
            final int n = mInputBox.getText().length();
            if (cursor < n) {
                mInputBox.setCursor(cursor + 1);

                if (holdKeyTimer != null) {
                    holdKeyTimer.cancel();
                    holdKeyTimer = null;
                }
                holdKeyTimer = new Timer();
                holdKeyTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        final int currentCursor = mInputBox.getCursor();
                        if (currentCursor < n && holdKeyTimer != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    mInputBox.setCursor(currentCursor + 1);
                                }
                            });
                        }
                    }
                }, 400, 80);
            }
        } else if (key.equals("_B")) {
            // backspace
            Util.vibrate(getContext(), 20);
            // At cursor 0 nothing is deleted and no repeat starts.
            if (cursor > 0) {
                onBackSpace(true);

                if (holdKeyTimer != null) {
                    holdKeyTimer.cancel();
                    holdKeyTimer = null;
                }
                holdKeyTimer = new Timer();
                holdKeyTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        int currentCursor = mInputBox.getCursor();

                        if (currentCursor > 0 && holdKeyTimer != null) {
                            // Repeats pass false, so only the first deletion of a hold fires a
                            // change event.
                            onBackSpace(false);
                        }
                    }
                }, 400, 80);
            }
        } else if (key.equals("sin"))
            onLoop("sin", sinKeys);
        else if (key.equals("cos"))
            onLoop("cos", cosKeys);
        else if (key.equals("tan"))
            onLoop("tan", tanKeys);
        else if (key.equals("cot"))
            onLoop("cot", cotKeys);
        else if (key.equals("log"))
            onLoop("log", logKeys);
        else if (key.equals("exp"))
            onLoop("exp", expKeys);
        else if (key.equals("√"))
            onLoop("√", rootKeys);
        else
            onChar(key);
    }

    // on char
    void onChar(String key) {
        // Inserts the label at the cursor and moves the cursor past it: "2+" with cursor 1 and key
        // "sin" becomes "2sin+" with cursor 4.
        int cursor = mInputBox.getCursor();
        String text = mInputBox.getText();
        String value = text.substring(0, cursor) + key + text.substring(cursor);
        mInputBox.setText(value);
        mInputBox.setCursor(cursor + key.length());
        // A typed dot changes the text without a change event; every other inserted label fires
        // one.
        if (!key.equals("."))
            fireOnChange();
    }

    /**
     * Set only by onLoop; other keys never update it.
     */
    long mLastKeyTime = 0;

    // on loop: repeated presses within a short time cycle through the key variants
    void onLoop(String key, String keys[]) {
        int cursor = mInputBox.getCursor();
        String text = mInputBox.getText();
        boolean found = false;
        int n = keys.length;

        // Pressing sin four times, each within 600 ms of the last, gives sin, asin, sinh, then sin
        // again; after a longer pause a press inserts another sin.
        if (System.currentTimeMillis() - mLastKeyTime < 600) {
            for (int i = 0; i < n; i++) {
                String k = keys[i];
                String nextKey = keys[(i + 1) % n];
                int sz = k.length();
                // Skips variants longer than the text before the cursor, keeping substring in
                // range.
                if (cursor - sz >= 0) {
                    String last = text.substring(cursor - sz, cursor);
                    if (last.equals(k)) {
                        String value = text.substring(0, cursor - k.length()) + nextKey
                                + text.substring(cursor);
                        mInputBox.setText(value);
                        mInputBox.setCursor(cursor - k.length() + nextKey.length());
                        fireOnChange();
                        found = true;
                        break;
                    }
                }
            }
        }

        // With no match, or outside the window, the base label is inserted through onChar, which
        // fires the change event.
        if (!found) {
            onChar(key);
        }

        mLastKeyTime = System.currentTimeMillis();
    }

    // override touch event
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        boolean consume = false;
        // getAction equals ACTION_DOWN only for the first pointer, so a second finger's press is
        // never hit-tested.
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            // click event
            String key = hitTestButton(evt);
            // A press on a gap or padding still consumes the event but triggers no key.
            if (key != null) {
                onKey(key);
            }
            consume = true;
        } else if (evt.getActionMasked() == MotionEvent.ACTION_UP || evt.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                || evt.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Lifting any finger, or a cancelled gesture, stops an arrow or backspace repeat.
            if (holdKeyTimer != null) {
                holdKeyTimer.cancel();
                holdKeyTimer = null;
            }
            consume = true;
        }
        return consume;
    }
}
