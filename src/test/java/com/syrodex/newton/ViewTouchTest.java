/*
 * Sends hand-built MotionEvents straight to the views of MainActivity and CalcActivity, then
 * checks their private timers, flags and scroll state by reflection. The shared
 * dragToTheEdgeAndBack helper accepts any View that is also an ITextEditor, so both the chat's
 * TextEditor and the calculator's InputBox go through the same edge-stepping check. The other
 * tests cover held-arrow repeats after a cancel, hit-testing in scrolled text, the graph editor's
 * pickers after an expand, and the offer link when no activity can take its intent.
 */
package com.syrodex.newton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.ui.ITextEditor;
import com.syrodex.view.InputBox;
import com.syrodex.view.ToolBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import widget.TextEditor;

/** The views as touched: held keys and edge drags, the pickers, the offer link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewTouchTest {

	/**
	 * down time and event time are both now, with no meta state, and the events are passed to
	 * onTouchEvent directly instead of being dispatched through the window.
	 */
	static MotionEvent touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	/** In text too wide to show, a cursor drag to the left edge steps the cursor, and stops when the finger comes back. */
	static <T extends View & ITextEditor> void dragToTheEdgeAndBack(ChatDriver driver, T box) {
		// 40 copies of 1+ make 80 characters, wider than the box, so the text scrolls; a cursor at
		// 40 sits in the middle.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 40; i++)
			text.append("1+");
		box.setText(text.toString());
		box.setCursor(40);
		// the draw lays out the box and measures its text before any touch.
		driver.draw();
		// the two flags put the box in the middle of a cursor drag without first hitting the
		// cursor handle.
		ReflectionHelpers.setField(box, "mDragging", true);
		ReflectionHelpers.setField(box, "mDragCursor", true);
		// x = 1 is at the left edge, which starts holdKeyTimer; moving back to the middle must
		// clear it again.
		box.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 5));
		assertNotNull(ReflectionHelpers.getField(box, "holdKeyTimer"));
		box.onTouchEvent(touch(MotionEvent.ACTION_MOVE, box.getWidth() / 2f, 5));
		assertNull(ReflectionHelpers.getField(box, "holdKeyTimer"));
	}

	@Test
	public void heldKeysAndEdgeDragsStopWhenTheGestureEnds() throws Exception {
		ChatDriver driver = new ChatDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
		driver.tapItem(driver.chat.getMessage(driver.size() - 1));
		TextEditor editor = driver.activity.textEditor;
		editor.setText("12345");
		editor.setCursor(5);
		// a held arrow whose gesture a parent takes over steps no more
		driver.draw();
		// mButtons maps key names to rectangles that the draw fills in.
		RectF left = ReflectionHelpers.<Map<String, RectF>>getField(driver.keyBoard, "mButtons").get("_L");
		driver.keyBoard.onTouchEvent(touch(MotionEvent.ACTION_DOWN, left.centerX(), left.centerY()));
		driver.keyBoard.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, left.centerX(), left.centerY()));
		// 700 ms is enough for a repeat timer to fire; the cursor went from 5 to 4 only, the
		// single step of the down, so the cancel stopped any repeat.
		Thread.sleep(700);
		driver.idle();
		assertEquals(4, editor.getCursor());

		// the editor's edge stepping stops when the finger comes back, and when the gesture is cancelled
		dragToTheEdgeAndBack(driver, editor);
		// a new move to the edge starts stepping again, and a cancel must then clear both the
		// timer and the drag flag.
		editor.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 5));
		editor.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 5));
		assertNull(ReflectionHelpers.getField(editor, "holdKeyTimer"));
		assertFalse(ReflectionHelpers.getField(editor, "mDragging"));

		// a tap right of the last character of scrolled text puts the cursor at the end
		float end = ReflectionHelpers.<Float>getField(editor, "mFullWidth");
		ReflectionHelpers.setField(editor, "mScroll", end / 2);
		float x = (int) ReflectionHelpers.getField(editor, "marginX") + (int) ReflectionHelpers.getField(editor, "paddingX");
		int at = ReflectionHelpers.callInstanceMethod(editor, "hitTestCursor", ReflectionHelpers.ClassParameter.from(float.class, x + end / 2 + 2));
		assertEquals(80, at);
	}

	@Test
	public void theCalculatorsInputStopsStepping() throws Exception {
		ChatDriver calc = new ChatDriver(Robolectric.buildActivity(CalcActivity.class).setup().get());
		InputBox box = ReflectionHelpers.getField(calc.calc, "inputBox");
		dragToTheEdgeAndBack(calc, box);
		// an up in the middle ends the drag gesture that the helper left open.
		box.onTouchEvent(touch(MotionEvent.ACTION_UP, box.getWidth() / 2f, 5));
	}

	@Test
	public void thePickersShowTheGraphsColourAndAlpha() throws Exception {
		ChatDriver driver = new ChatDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
		driver.ask("y=x^2");
		// expanding opens the graph editor, and the draw lays out its pickers.
		driver.tapTool(ToolBar.TOOL_EXPAND);
		driver.draw();
		for (String name : new String[] { "colorPicker", "alphaPicker" }) {
			View picker = ReflectionHelpers.getField(driver.activity.graphEditor, name);
			// the colour picker's value is an Integer and the alpha picker's is a float, so
			// getSliderX is called with the matching parameter type; mX must equal the slider x
			// for the current value.
			Object value = ReflectionHelpers.callInstanceMethod(picker, "getValue");
			int expected = value instanceof Integer
				? ReflectionHelpers.callInstanceMethod(picker, "getSliderX", ReflectionHelpers.ClassParameter.from(int.class, value))
				: ReflectionHelpers.callInstanceMethod(picker, "getSliderX", ReflectionHelpers.ClassParameter.from(float.class, value));
			assertEquals(name, expected, (int) ReflectionHelpers.getField(picker, "mX"));
		}
	}

	@Test
	public void theOfferLinkDoesNothingWhereNoAppOpensIt() throws Exception {
		ChatDriver calc = new ChatDriver(Robolectric.buildActivity(CalcActivity.class).setup().get());
		// with checkActivities on, starting an activity that nothing resolves throws; the up must
		// still return true with no exception getting out.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		View offer = ReflectionHelpers.getField(calc.calc, "offerPanel");
		offer.onTouchEvent(touch(MotionEvent.ACTION_DOWN, offer.getWidth() / 2f, offer.getHeight() / 2f));
		assertTrue(offer.onTouchEvent(touch(MotionEvent.ACTION_UP, offer.getWidth() / 2f, offer.getHeight() / 2f)));
	}
}
