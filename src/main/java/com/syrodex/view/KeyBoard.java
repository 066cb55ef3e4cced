/*
 * An on-screen keyboard view that paints a grid of keys and edits the text of an attached
 * ITextEditor when a key is touched. Each onDraw pass clears and refills mButtons with the
 * rectangle of every key it paints, and hitTestButton reads them back, so touches only hit keys
 * once a frame has been drawn. A touch-down goes through hitTestButton to onKey, which switches
 * layouts, moves the cursor, deletes, cycles function variants through onLoop or inserts text
 * through onChar. Timer threads drive the press animation and auto-repeat of held keys, handing
 * work back through the Handler or postInvalidate. setInputBox must be called before the first key
 * press, because onKey reads the editor without a null check.
 */
package com.syrodex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.math.Knowledge;
import com.syrodex.math.UMath;
import com.syrodex.newton.R;
import com.syrodex.ui.ITextEditor;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.Setting;
import com.syrodex.ui.Util;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class KeyBoard extends View {
	
	public static final int KEY_MATH = 0;
	public static final int KEY_ROMAN = 1;
	public static final int KEY_GREEK = 2;
	
	final static String[][] mathKeys = new String[][] {
		"1 2 3 4 5 6 7 8 9 0".split(" "),
		"x y z t u v r \u03B8 e \u03C0".split(" "),
		"sin cos tan cot log exp \u221A i \u00B0".split(" "),
		"+ - * / ^ = ( )".split(" "),
	};
	
	final static String[][] romanKeys = new String[][] {
		"1 2 3 4 5 6 7 8 9 0".split(" "),
		"q w e r t y u i o p".split(" "),
		"a s d f g h j k l".split(" "),
		"z x c v b n m".split(" "),
	};
	final static String[][] romanCapKeys = new String[][] {
		"1 2 3 4 5 6 7 8 9 0".split(" "),
		"Q W E R T Y U I O P".split(" "),
		"A S D F G H J K L".split(" "),
		"Z X C V B N M".split(" "),
	};
	
	/**
	 * String.split drops trailing empty strings, so the trailing space in the last row adds no
	 * blank key and that row keeps 7 keys.
	 */
	final static String[][] greekKeys = new String[][] {
		"1 2 3 4 5 6 7 8 9 0".split(" "),
		"\u03B1 \u03B2 \u03B3 \u03B4 \u03B5 \u03B6 \u03B7 \u03B8 \u03B9".split(" "),
		"\u03BA \u03BB \u03BC \u03BD \u03BE \u03BF \u03C0 \u03C1".split(" "),
		"\u03C3 \u03C4 \u03C5 \u03C6 \u03C7 \u03C8 \u03C9 ".split(" "),
	};
	
	final static String[][] greekCapKeys = new String[][] {
		"1 2 3 4 5 6 7 8 9 0".split(" "),
		"\u0391 \u0392 \u0393 \u0394 \u0395 \u0396 \u0397 \u0398 \u0399".split(" "),
		"\u039A \u039B \u039C \u039D \u039E \u039F \u03A0 \u03A1".split(" "),
		"\u03a3 \u03A4 \u03A5 \u03A6 \u03A7 \u03A8 \u03A9 ".split(" "),
	};
	/**
	 * Variant cycles for onLoop, where a quick repeat replaces the matched entry with the next one
	 * and wraps. sin goes to asin, then sinh, then back to sin. The order matters: "asin" ends
	 * with "sin", so it must be checked before "sin", or a second press would turn "asin" into
	 * "aasin".
	 */
	final static String[] sinKeys = new String[]{ "asin", "sinh", "sin" };
	final static String[] cosKeys = new String[]{ "acos", "cosh", "cos" };
	final static String[] tanKeys = new String[]{ "atan", "tanh", "tan" };
	final static String[] cotKeys = new String[]{ "acot", "coth", "cot" };
	final static String[] logKeys = new String[]{ "log", "ln" };
	final static String[] expKeys = new String[]{ "exp", "abs" };
	final static String[] rootKeys = new String[]{ "\u221A", "cbrt", "root4" };
	final static String[] leftKeys = new String[]{ "(", "[", "{" };
	final static String[] rightKeys = new String[]{ ")", "]", "}" };
	
	final static String[] dotKeys = new String[]{ ".", "," };
	
	int marginX = 0;
	int marginY = 0;
	
	int paddingX = 16;
	int paddingY = 18;
	
	int buttonHeight = 50;
	int spaceX = 4;
	int spaceY = 9;
	float textSize = 12;
	
	boolean mExpand = false;
	
	Paint mPaint = new Paint();
	/**
	 * Keyed by label, so a label painted twice keeps only its last rectangle.
	 */
	HashMap<String, RectF> mButtons = new HashMap<String, RectF>();
	
	/**
	 * Indexes the layout table in onDraw and, through getKeyboardHeight, the row count.
	 */
	int mKeyMode = KEY_MATH; // 0: MathKeys, 1: RomanKeys, 2: GreekKeys
	
	/**
	 * In math mode both table rows point at mathKeys, so shift has no visible effect there.
	 */
	boolean mCapital = false;
	
	int mScrollX = 0;
	
	boolean mDownInsideInput = false;
	boolean mDragCursor = false;
	boolean mDragging = false;
	
	ITextEditor mInputBox;
	float mDownX;
	
	IValueListener mValueListener;
	
	Timer onchangeTimer;
	/**
	 * Auto-repeat timer for held arrow and backspace keys. It is replaced when another repeat key
	 * is pressed and cancelled on touch up or cancel.
	 */
	Timer holdKeyTimer;
	/**
	 * Created on the constructing thread, so the Runnables posted from timer threads run there.
	 */
	Handler handler = new Handler();
	
	/**
	 * Time of the last onLoop press, used for its 600 ms repeat window.
	 */
	long mLastKeyTime = 0;

	Bitmap mKeySpace;
	Bitmap mKeyLeft;
	Bitmap mKeyRight;
	Bitmap mKeyBack;
	Bitmap mKeyDone;
	Bitmap mKeyShift;
	
	public KeyBoard(Context context) {
		super(context);
		
		// Pixels per millimetre, for example 160 dpi / 25.4 ≈ 6.3, giving a key height of (int)(6
		// × 6.3) = 37 px and a text size of about 18.3 px. Margin, padding and spacing all end up
		// zero, so keys tile edge to edge.
		float mm = getResources().getDisplayMetrics().densityDpi / 25.4f;
		marginX = marginY = (int) (0 * mm);
		
		textSize = 2.9f * mm;
		
		paddingX = 0;
		paddingY = 0;
		
		spaceX = 0;
		spaceY = 0;
		
		buttonHeight = (int) (6.0f * mm);
		
		mPaint.setTypeface(Setting.getBoldFont());
		mPaint.setTextSize(textSize);
		mPaint.setColor(0xFF000000);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		
		// Icons are decoded once here, and drawKey centres them inside their keys.
		mKeyBack = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.key_back));
		mKeyDone = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.key_done));
		mKeyLeft = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.key_left));
		mKeyRight = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.key_right));
		mKeyShift = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.key_shift));
		mKeySpace = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.key_space));
	}
	
	public void setOnValueListener(IValueListener listener) {
		mValueListener = listener;
	}
	
	public void setInputBox(ITextEditor inputEditText) { 
		mInputBox = inputEditText;
	}
	
	public void setExpand(boolean onOff) {
		mExpand = onOff;
		// Asks for a new layout so onMeasure picks up the new height.
		requestLayout();
	}
	
	public boolean isExpand() {
		return mExpand;
	}
	
	public int getKeyboardHeight() {
		// The math and roman layouts both have four rows, and greek also uses romanKeys.length.
		// The +1 adds the bottom control row. With zero padding and spacing this is 5 × 37 = 185
		// px.
		int mode = mKeyMode == KEY_MATH ? mathKeys.length : romanKeys.length;
		return paddingY + ((buttonHeight + spaceY) * (mode + 1)) - spaceY + paddingY;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The reported height is zero when collapsed, so the view takes no space, and the width is
		// the full spec size.
		int mx = mExpand ? getKeyboardHeight() : 0;
		
		super.onMeasure(widthMeasureSpec, mx);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mx);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		Paint p = mPaint;
		
		int x, y;
		int mx = marginX;
		int my = marginY;
		
		int px = paddingX;
		int py = paddingY;
		
		int sx = spaceX;
		int sy = spaceY;
		
		int w = getWidth();
		int h = getHeight();
		
		// Ten columns share the width, so 1080 px with zero margins gives 108 px keys.
		int mKeySize = (w - mx * 2 - px * 2 - sx * 9) / 10;
		int bh = buttonHeight;
		
		x = mx + px;
		y = my + py;
		
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xFF505050);
		canvas.drawRect(0, 0, w, h, mPaint);
	
		p.setStrokeWidth(1);
		p.setColor(0xFF666666);
		canvas.drawLine(0, 1, w, 1, p);
		
		p.setStyle(Paint.Style.FILL);
		
		mButtons.clear();
		
		// Indexed as [capital][mode].
		String keys[][][][] = new String[][][][] {
				{ mathKeys, romanKeys, greekKeys },
				{ mathKeys, romanCapKeys, greekCapKeys },
		};

		String[][] vKeys = mCapital ? keys[1][mKeyMode] : keys[0][mKeyMode];
		int Y = y;
		for (int i = 0; i < vKeys.length; i++) {
			String [] keyRow = vKeys[i]; 
			int n = keyRow.length;
			
			int X = 0;
			// In math mode, rows shorter than 9 keys are offset as if they had 9. The 8-key
			// operator row therefore starts half a key in, aligned with the 9-key row. Other modes
			// centre each row on its own length, so a 7-key row starts 1.5 keys in.
			if (mKeyMode == KEY_MATH)
				X = x + (10 - Math.max(n, 9)) * (mKeySize + sx) / 2;
			else
				X = x + (10 - n) * (mKeySize + sx) / 2;
			
			
			for (int j = 0; j < n; j++) {
				String text = keyRow[j];
				
				drawKey(canvas, text, X, Y, mKeySize, bh, 0xFF606060);
				
				X += mKeySize + sx;
			}
			
			// draw shift and back
			if (i == 3) {
				// On the last row, shift (non-math modes only) fills the 1.5-key gap at the left,
				// and backspace starts where the keys end. For 7 keys it starts at 1.5 + 7 = 8.5
				// keys and spans 1.5, so it reaches exactly 10.
				int mbw = mKeySize / 2 + mKeySize + sx;
				if (mKeyMode != KEY_MATH)
					drawKey(canvas, "_S", x, Y, mbw - sx, bh, 0xFF3A3A3A);
				
				drawKey(canvas, "_B", X, Y, mbw, bh, 0xFF3A3A3A);
			}
			Y += bh + sy;
		}
		
		// The bottom row adds up to ten columns: three mode keys, a 3-wide space, the two arrows,
		// the dot and done.
		int sbw = mKeySize * 3 + sx * 2;
		int bw = mKeySize;
		
		drawKey(canvas, "Fn", x, Y, bw, bh,  0xFF3A3A3A);
		
		x += bw + sx;
		drawKey(canvas, "Aa", x, Y, bw, bh,  0xFF3A3A3A);
		
		x += bw + sx;
		drawKey(canvas, "\u03A9\u03C9", x, Y, bw, bh,  0xFF3A3A3A);
		
		x += bw + sx;
		drawKey(canvas, " ", x, Y, sbw, bh,  0xFF606060);
		
		x += sbw + sx;
		drawKey(canvas, "_L", x, Y, bw, bh,  0xFF606060);
		
		x += bw + sx;
		drawKey(canvas, "_R", x, Y, bw, bh,  0xFF606060);
		
		x += bw + sx;
		drawKey(canvas, ".", x, Y, bw, bh,  0xFF606060);
		
		x += bw + sx;
		drawKey(canvas, "_E", x, Y, bw, bh,  0xFF3A3A3A);
		
	}

	/**
	 * Press animation state: the pressed label, plus a frame counter from 0 to 24 advanced every
	 * 12 ms (about 288 ms).
	 */
	private String animateKey;
	private Timer animateKeyTimer;
	private int animateKeyFrame = 0;
	
	void drawKey(Canvas canvas, String mKey, float x, float y, float mKeySize,
			float bh, int bkgColor) {
		
		float X = x;
		float Y = y;
		
		String text = mKey;
		
		RectF button = new RectF(X, Y, X + mKeySize, Y + bh);
		// Stored here so the hit area is exactly the painted area.
		mButtons.put(text, button);
		
		mPaint.setStrokeWidth(1);
		float ty = (bh - mPaint.getTextSize()) / 1.5f;
		
		if (text.equals(animateKey) && animateKeyTimer != null) {
			// Fraction from 0 to 1 over the frames. The circle fades out while its radius follows
			// UMath.getAlpha.
			float alpha = 1f * animateKeyFrame / 24f;
			
			mPaint.setColor(bkgColor);
			mPaint.setAlpha((int) (255 * (1 - alpha)));
			canvas.drawCircle(button.centerX(), button.centerY(), (float) (bh * 0.6f * UMath.getAlpha(alpha)), mPaint);
		}
		
		mPaint.setAlpha(255);
		mPaint.setColor(0xFFE2E2E2);
		
		// The underscore labels and the space are icon keys, so their label text is never painted.
		if (text.equals("_S")) {
			float tx1 = (mKeySize - mKeyShift.getWidth()) / 2f;
			float ty1 = (bh - mKeyShift.getHeight()) / 2f;
			
			canvas.drawBitmap(mKeyShift, X + tx1, Y + ty1, mPaint);
		} else if (text.equals("_B")) {
			float tx1 = (mKeySize - mKeyBack.getWidth()) / 2f;
			float ty1 = (bh - mKeyBack.getHeight()) / 2f;
			
			canvas.drawBitmap(mKeyBack, X + tx1, Y + ty1, mPaint);
		} else if (text.equals("_E")) {
			float tx1 = (mKeySize - mKeyDone.getWidth()) / 2f;
			float ty1 = (bh - mKeyDone.getHeight()) / 2f;
			
			canvas.drawBitmap(mKeyDone, X + tx1, Y + ty1, mPaint);
		}  else if (text.equals("_L")) {
			float tx1 = (mKeySize - mKeyLeft.getWidth()) / 2f;
			float ty1 = (bh - mKeyLeft.getHeight()) / 2f;
			
			canvas.drawBitmap(mKeyLeft, X + tx1, Y + ty1, mPaint);
		}  else if (text.equals("_R")) {
			float tx1 = (mKeySize - mKeyRight.getWidth()) / 2f;
			float ty1 = (bh - mKeyRight.getHeight()) / 2f;
			
			canvas.drawBitmap(mKeyRight, X + tx1, Y + ty1, mPaint);
		} else if (text.equals(" ")) {
			float tx1 = (mKeySize - mKeySpace.getWidth()) / 2f;
			float ty1 = (bh - mKeySpace.getHeight()) / 2f;
			
			canvas.drawBitmap(mKeySpace, X + tx1, Y + ty1, mPaint);
		} else {
			if (text.equals(animateKey) && animateKeyTimer != null) {
				float alpha = 1f * animateKeyFrame / 24f;
				
				// Text starts 30% larger at frame 0 and shrinks back to normal by the last frame.
				float newSize = textSize + (textSize * 0.3f) * (1 - alpha);
				mPaint.setTextSize(newSize);
			} else {
				mPaint.setTextSize(textSize);
			}
			
			float tx = X + (mKeySize - mPaint.measureText(text)) / 2;
			
			mPaint.setColor(0xFF3A3A3A);
			// Shadow copy drawn 2 px up-left in a dark colour, then the light text on top.
			canvas.drawText(text, tx - 2, Y + bh - ty - 2, mPaint);
			
			mPaint.setColor(0xFFE2E2E2);
			canvas.drawText(text, tx, Y + bh - ty, mPaint);
			
			// Restores the base size so the next key is not affected by the animation.
			mPaint.setTextSize(textSize);
		}
	}

	String hitTestButton(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		
		// RectF.contains excludes the right and bottom edges, so keys that share an edge never
		// both match. This returns null outside every key, or before the first draw.
		for (String text : mButtons.keySet()) {
			RectF button = mButtons.get(text);
			if (button.contains(x, y))
				return text;
		}
		
		return null;
	}
	
	/**
	 * Deletes before the cursor, removing a whole function name when the text before the cursor
	 * ends with an entry of Knowledge.functions (the first match in array order wins), else one
	 * character. The edit is posted to the Handler because the hold timer also calls this from its
	 * own thread. The cursor must be above zero, which both callers check, or substring throws.
	 */
	void onBackSpace(boolean notify) {
		final String mx = mInputBox.getText();
		final boolean wantNotify = notify;
		final int cursor = mInputBox.getCursor();
		
		boolean function = false;
		
		for (int i = 0; i < Knowledge.functions.length; i++) {
			String mKey = Knowledge.functions[i];
			// A cursor beyond the text would make substring throw, so that case skips name
			// matching.
			if (cursor <= mx.length() && mx.substring(0, cursor).endsWith(mKey)) {
				final int n = mKey.length();
				final String value = mx.substring(0, cursor - n) + mx.substring(cursor);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						mInputBox.setText(value);
						mInputBox.setCursor(cursor - n);
						
						if(wantNotify) {
							fireOnChange();
						}
					}
				});
				function = true;
				break;
			}
			
		}
		
		if (!function) {
			// Single-character delete: text "12|3" with cursor 2 becomes "1|3" with cursor 1.
			final String value = mx.substring(0, cursor - 1) + mx.substring(cursor);
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					mInputBox.setText(value);
					mInputBox.setCursor(cursor - 1);
					
					if(wantNotify) {
						fireOnChange();
					}
				}
			});
		}
	}
	

	void onKey(String key) {
		   final String cx = key;
		   final int cursor = mInputBox.getCursor();

		   // Done collapses the keyboard and raises the editor's value event.
		   if (cx.equals("_E")) {
		      Util.vibrate(getContext(), 20);
		      mExpand = false;
		      requestLayout();
		      mInputBox.invalidate();
		      mInputBox.fireOnValueEvent();
		   } else if (cx.equals("Fn")) {
		      Util.vibrate(getContext(), 20);
		      mKeyMode = KEY_MATH;
		      invalidate();
		   } else if (cx.equals("Aa")) {
		      Util.vibrate(getContext(), 20);
		      mKeyMode = KEY_ROMAN;
		      invalidate();
		   } else if (cx.equals("\u03A9\u03C9")) {
		      Util.vibrate(getContext(), 20);
		      mKeyMode = KEY_GREEK;
		      invalidate();
		   } else if (cx.equals("_S")) { 
		      Util.vibrate(getContext(), 20);
		      mCapital = !mCapital;
		      invalidate();
		   } else if (cx.equals("_L")) {
		      // Moves one step now, then after 400 ms repeats every 80 ms until the touch ends or
		      // the cursor reaches 0.
		      if (cursor <= 0) return;
		      mInputBox.setCursor(cursor - 1);
		      // hold key
		      if (holdKeyTimer != null) {
		         holdKeyTimer.cancel();
		         holdKeyTimer = null;
		      }
		      holdKeyTimer = new Timer();
		      holdKeyTimer.schedule(new TimerTask() {
		         @Override
		         public void run() {
		            final int currentCursor = mInputBox.getCursor();
		            // The null check stops a tick that is already running after the timer was
		            // cancelled.
		            if (currentCursor <= 0 || holdKeyTimer == null)
		               return;
		            
		            handler.post(new Runnable() {
		               @Override
		               public void run() {
		                  mInputBox.setCursor(currentCursor - 1);
		               }
		            });
		         }
		      }, 400, 80);

		   } else if (cx.equals("_R")) { 
		        String mx = mInputBox.getText();
		        // The text length is captured at press time, so repeats stop at that length.
		        final int n = mx.length();
		        if (cursor >= n) 
		          return;
		        
		      mInputBox.setCursor(cursor + 1);
		      // hold key
		      if (holdKeyTimer != null) {
		         holdKeyTimer.cancel();
		         holdKeyTimer = null;
		      }
		      holdKeyTimer = new Timer();
		      holdKeyTimer.schedule(new TimerTask() {
		         @Override
		         public void run() {
		            final int currentCursor = mInputBox.getCursor();
		            if (currentCursor >= n || holdKeyTimer == null)
		               return;
		            
		            handler.post(new Runnable() {
		               @Override
		               public void run() {
		                  mInputBox.setCursor(currentCursor + 1);
		               }
		            });
		         }
		      }, 400, 80);
		   } else if (cx.equals("_B")) {
		      Util.vibrate(getContext(), 20);
		      // Vibrates even when there is nothing to delete.
		      if (cursor <= 0) return;
		      onBackSpace(true);

		      // hold key
		      if (holdKeyTimer != null) {
		         holdKeyTimer.cancel();
		         holdKeyTimer = null;
		      }
		      holdKeyTimer = new Timer();
		      holdKeyTimer.schedule(new TimerTask() {
		         @Override
		         public void run() {
		            final int currentCursor = mInputBox.getCursor();
		            if (currentCursor <= 0 || holdKeyTimer == null) return;
		            // Repeated deletions pass false, so only the first deletion of a hold raises a
		            // change event.
		            onBackSpace(false);
		         }
		       }, 400, 80);
		   } else if (cx.equals("sin")) {
		      onLoop("sin", sinKeys);
		   } else if (cx.equals("cos")) {
		      onLoop("cos", cosKeys);
		   } else if (cx.equals("tan")) {
		      onLoop("tan", tanKeys);
		   } else if (cx.equals("cot")) {
		      onLoop("cot", cotKeys);
		   } else if (cx.equals("log")) {
		      onLoop("log", logKeys);
		   } else if (cx.equals("exp")) {
		      onLoop("exp", expKeys);
		   } else if (cx.equals("\u221A")) {
		      onLoop("\u221A", rootKeys);
		   } else { 
		      // Any other label, including digits, letters, operators and space, is inserted
		      // literally.
		      onChar(cx);
		   }
		}
	
	void onChar(String key) {
		   int cursor = mInputBox.getCursor();
		   
		   String c = mInputBox.getText();
		   
		   // Inserts at the cursor and advances it by the key length, so "cos" typed at 2 in "ab"
		   // gives "abcos" with the cursor at 5.
		   String value = c.substring(0, cursor) + key + c.substring(cursor);
		   mInputBox.setText(value);
		   mInputBox.setCursor(cursor + key.length());
		        
		   // change event
		   if (!key.equals(".")) {
		      // A dot alone raises no change event.
		      fireOnChange();
		   }
		}
	
	  void fireOnChange() {
	     mInputBox.fireOnChangeEvent();
	  }
	
	  /**
	   * Within 600 ms of the previous function key press, if the text before the cursor ends with
	   * one of the variants, that variant is swapped for the next one in place. Otherwise the key
	   * is inserted. The timestamp is shared by all function keys, so sin then a quick cos inserts
	   * "cos", because "sin" is not in cosKeys.
	   */
	  void onLoop(String key, String[] keys) {
		   int cursor = mInputBox.getCursor();
		   
		   String c = mInputBox.getText();
		   int n = keys.length;
		   boolean repeat = false;
		   long currentTime = System.currentTimeMillis();
		   // a quick repeated press cycles through the key's variants
		   if (currentTime - mLastKeyTime < 600) {
		      for (int i = 0; i < n; i++) {
		         String cx = keys[i];
		         String cy = keys[(i + 1) % n];
		         
		         int l = cx.length();
		         
		         if ((cursor - l >= 0) && c.substring(cursor - l, cursor).equals(cx)) {
		            mInputBox.setText(c.substring(0, cursor - cx.length()) + cy + c.substring(cursor));
		            mInputBox.setCursor(cursor - cx.length() + cy.length());
		            
		            // change event
		            fireOnChange();
		            repeat = true;
		            break;
		         }
		      }
		   }
		   
		   if (!repeat) {
		      onChar(key);
		   }
		   
		   // Updated on every press, so a run of quick presses keeps cycling.
		   mLastKeyTime = System.currentTimeMillis();
		}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean isConsumed = false; 
		
		// Only touch-down triggers keys. Moves are left unconsumed.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			isConsumed = true;
			
			String text = hitTestButton(e);
			if (text != null) {
				// The key acts before the animation restarts, so a key that collapses the keyboard
				// still starts its animation timer.
				onKey(text);
				
				animateKey = text;
				animateKeyFrame = 0;
				
				if (animateKeyTimer != null) {
					animateKeyTimer.cancel();
					animateKeyTimer = null;
				}
				
				animateKeyTimer = new Timer();
				// Ticks start immediately every 12 ms. postInvalidate is used because the ticks
				// run on the timer thread. At frame 24 the timer stops and the highlight is
				// cleared.
				animateKeyTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						animateKeyFrame++;
						
						if (animateKeyFrame < 24) {
							postInvalidate();
						} else {
							if (animateKeyTimer != null) {
								animateKeyTimer.cancel();
								animateKeyTimer = null;
							}
							
							animateKey = null;
							animateKeyFrame = 0;
							postInvalidate();
						}
					}
				}, 0, 12);
			}
		} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
			isConsumed = true;
			
			// Releasing or cancelling the touch ends any auto-repeat.
			if (holdKeyTimer != null) {
				holdKeyTimer.cancel();
				holdKeyTimer = null;
			}
		}
		
		return isConsumed;
	}
	
}
