package com.syrodex.newton;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.math.Node;
import com.syrodex.ui.Canvas3D;
import com.syrodex.ui.IDrawable;
import com.syrodex.view.CalcView;
import com.syrodex.view.ChatView;
import com.syrodex.view.InputBox;
import com.syrodex.view.ToolBar;
import com.syrodex.view.KeyBoard;
import com.syrodex.view.Question;

import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * Uses MainActivity as a person would, by touches in the window, and plays the GL host's part
 * when the graph editor opens: its GL10 draws nothing, and reading pixels gives the white that
 * the renderer clears to.
 */
public class ChatDriver {
	/**
	 * Null when the driver plays CalcActivity, as chat is, so the chat helpers serve only
	 * MainActivity.
	 */
	final MainActivity activity;
	final ChatView chat;
	final View root;
	final View scroll;
	final KeyBoard keyBoard;
	final Canvas3D canvas3;
	/** The calculator, when the driver plays CalcActivity. */
	final CalcView calc;

	ChatDriver(MainActivity activity) {
		this.activity = activity;
		this.chat = activity.chatView;
		this.calc = null;
		this.root = activity.getWindow().getDecorView();
		this.scroll = (View) chat.getParent();
		this.keyBoard = activity.textEditor.getKeyboard();
		this.canvas3 = activity.graphEditor.getCanvas3D();
		idle();
	}

	ChatDriver(CalcActivity calcActivity) {
		this.activity = null;
		this.chat = null;
		this.calc = calcActivity.calcView;
		this.root = calcActivity.getWindow().getDecorView();
		this.scroll = ReflectionHelpers.getField(calc, "scrollView");
		this.keyBoard = ReflectionHelpers.getField(calc, "keyboard");
		this.canvas3 = ReflectionHelpers.getField(calc, "canvas3");
		idle();
	}

	/**
	 * The last scroll position told to the listeners. It starts at 0, so a view already scrolled
	 * at the first idle reports too.
	 */
	int lastScroll;

	/**
	 * Lets 200 ms pass in frames of 20 ms; as the display does, a frame after a scroll tells the
	 * scroll listeners. The GL thread, which waits for no frame, first runs what is queued to it.
	 */
	void idle() {
		// A marker queued behind everything already sent to the GL thread. Once it runs, all that
		// came before it has run.
		CountDownLatch done = new CountDownLatch(1);
		canvas3.queueEvent(done::countDown);
		try {
			// Returns after at most 20 s whether or not the marker ran.
			done.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Ten frames of 20 ms give the 200 ms.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (scroll.getScrollY() != lastScroll) {
				lastScroll = scroll.getScrollY();
				// Robolectric does not send this on its own, and the method is not public API, so
				// it is called by reflection.
				ReflectionHelpers.callInstanceMethod(root.getViewTreeObserver(), "dispatchOnScrollChanged");
			}
		}
	}

	/** A touch at a point of the window, moved to a second point before it ends. */
	void swipe(float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Eight moves 10 ms apart, in even steps. From x1=100 to x2=244, each move goes 18 px
		// further. The up comes at 100 ms on the end point.
		for (int i = 1; i <= 8; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
		idle();
	}

	/** A tap on what the display shows. */
	void tap(float x, float y) {
		// Laid-out positions match what is on screen only after a drawn frame.
		draw();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up 50 ms after down, well inside the platform's long-press delay.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Where a point of a view is in the window. */
	static float[] inWindow(View v, float x, float y) {
		int[] at = new int[2];
		// The location takes in ancestors' scrolling, so a view's own coordinates still map to the
		// window after a scroll.
		v.getLocationInWindow(at);
		return new float[] { at[0] + x, at[1] + y };
	}

	/** Scrolls a chat item into view, as a person would before touching it, and taps it. */
	void tapItem(IDrawable d) {
		tapRect(d.getRect());
	}

	/** Scrolls a part of the chat into view, as a person would, and gives its middle in the window. */
	float[] show(RectF r) {
		// Scrolls only when part of the rect is off screen, and then centres it, clamped at 0.
		if (r.bottom > scroll.getScrollY() + scroll.getHeight() || r.top < scroll.getScrollY())
			scroll.scrollTo(0, (int) Math.max(0, r.centerY() - scroll.getHeight() / 2));
		// Idles even without a scroll, so earlier work has settled before the point is used.
		idle();
		return inWindow(chat, r.centerX(), r.centerY());
	}

	void tapRect(RectF r) {
		float[] p = show(r);
		tap(p[0], p[1]);
	}

	/** How many items the chat's sheet holds. */
	int size() {
		// Counts by reading items until getMessage throws IndexOutOfBoundsException past the end.
		int n = 0;
		try {
			while (true) {
				chat.getMessage(n);
				n++;
			}
		} catch (IndexOutOfBoundsException e) {
			return n;
		}
	}

	/**
	 * Taps the empty question at the end, enters the line in the editor that opens and presses
	 * the keyboard's Done key; returns the index of the first new item.
	 */
	int ask(String line) throws Exception {
		int before = size();
		// The last item is the empty question that takes new input.
		tapItem(chat.getMessage(before - 1));
		activity.textEditor.setText(line);
		activity.textEditor.setCursor(line.length());
		pressKey("_E");
		// A graph answer opens the editor, whose first frame the GL host would draw.
		showGraph();
		return before;
	}

	/** Draws the graph editor's view when it is open, as the GL host would. */
	void showGraph() throws Exception {
		// CalcActivity's graph view is the myFrame field. MainActivity's is graphEditor.
		if ((calc == null ? activity.graphEditor : (View) ReflectionHelpers.getField(calc, "myFrame")).getVisibility() == View.VISIBLE)
			renderGraph();
	}

	/** Taps the calculator's input box, enters the line and presses Done. */
	void enter(String line) throws Exception {
		View box = ReflectionHelpers.getField(calc, "inputBox");
		float[] p = inWindow(box, box.getWidth() / 2f, box.getHeight() / 2f);
		tap(p[0], p[1]);
		((InputBox) box).setText(line);
		((InputBox) box).setCursor(line.length());
		pressKey("_E");
		showGraph();
	}

	/** Touches a key of the keyboard by its label. */
	@SuppressWarnings("unchecked")
	void pressKey(String label) throws Exception {
		// the keys are placed as they are drawn
		draw();
		Field f = KeyBoard.class.getDeclaredField("mButtons");
		f.setAccessible(true);
		RectF r = ((Map<String, RectF>) f.get(keyBoard)).get(label);
		float[] p = inWindow(keyBoard, r.centerX(), r.centerY());
		tap(p[0], p[1]);
	}

	/** The GL host's calls for the graph editor's view, once its models are built. */
	void renderGraph() throws Exception {
		// the models are built
		idle();
		// Every GL call does nothing and returns null. glReadPixels' seventh argument, the pixel
		// buffer, is filled from its position to its limit with opaque white.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			if (method.getName().equals("glReadPixels")) {
				IntBuffer pixels = (IntBuffer) args[6];
				while (pixels.hasRemaining())
					pixels.put(0xffffffff);
			}
			return null;
		});
		// The host's order: surface created, sized to the view, then one frame.
		canvas3.onSurfaceCreated(gl, null);
		canvas3.onSurfaceChanged(gl, canvas3.getWidth(), canvas3.getHeight());
		canvas3.onDrawFrame(gl);
		// Handles what the frame posts back to the main thread.
		idle();
	}

	/** Touches a tool of the graph editor's tool bar, one of ToolBar's TOOL_ numbers. */
	void tapTool(int tool) {
		View bar = ReflectionHelpers.getField(activity.graphEditor, "toolBar");
		int h = bar.getHeight();
		// Tools below TOOL_GRID are counted from the right edge, one bar height each; the rest
		// from the left, offset by 2.5 heights. With h=100 and a width of 1000, tool 0 is at x=950
		// and tool 1 at 850.
		float x = tool < ToolBar.TOOL_GRID ? bar.getWidth() - (tool + 0.5f) * h : (tool - 2.5f) * h;
		float[] p = inWindow(bar, x, h / 2f);
		tap(p[0], p[1]);
	}

	/** What a person reads in a bubble: its title and its formula or steps. */
	static String text(IDrawable d) {
		Node model = (d instanceof Question) ? ((Question) d).getModel() : null;
		if (model == null)
			return d.getText();
		// a list of steps or formulas is shown one under another
		String steps = model.nodes != null && model.name.equals("=>") ? Arrays.toString(model.nodes) : model.toString();
		return d.getText() + ": " + steps;
	}

	/** One frame of the window, as the display shows it. */
	Bitmap draw() {
		// A fresh bitmap the size of the window for each frame.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}

	void screenshot(String path) throws Exception {
		Bitmap b = draw();
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality argument changes nothing.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
