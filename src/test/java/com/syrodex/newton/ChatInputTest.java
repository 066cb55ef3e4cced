/*
 * Drives MainActivity through ChatDriver by touch and key presses instead of typed questions. The
 * samples bubble at message 1 is tapped on tile, link and close rectangles that are read by
 * reflection once a draw has placed them. The app's keyboard is tested by pressing keys by name
 * into the activity's TextEditor after the last, empty question is tapped. setUp builds a new
 * activity for each test, so every message index starts from the same layout.
 */
package com.syrodex.newton;

import static org.junit.Assert.*;

import android.graphics.RectF;

import com.syrodex.ui.IDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import widget.TextEditor;

/** The ways in: the samples bubble and the app's own keyboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatInputTest {
	ChatDriver driver;

	@Before
	public void setUp() {
		driver = new ChatDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
	}


	@Test
	public void samplesRunTheirLineOrLinkAndClose() throws Exception {
		IDrawable samples = driver.chat.getMessage(1);
		// the tiles are placed as the bubble is drawn
		driver.draw();
		// size is read after the draw, and later indexes count from it: the tapped sample becomes
		// message size-1 and its answer lands at size.
		int size = driver.size();
		driver.tapRect(((RectF[]) ReflectionHelpers.getField(samples, "sampleRects"))[1]);
		assertEquals("3x+5=11", driver.chat.getMessage(size - 1).getText());
		assertTrue(ChatDriver.text(driver.chat.getMessage(size)).startsWith("Linear equation"));
		// the links are placed as the bubble is drawn
		driver.draw();
		driver.tapRect(((RectF[]) ReflectionHelpers.getField(samples, "textRects"))[2]);
		// the link's question is expected two places after the sample's answer.
		assertEquals("SUDOKU", driver.chat.getMessage(size + 2).getText());
		driver.tapRect(ReflectionHelpers.getField(samples, "closeRect"));
		// once the close rectangle is tapped the bubble is gone from the chat, so its index comes
		// back as -1.
		assertEquals(-1, driver.chat.getMessageIndex(samples));
	}

	@Test
	public void keyboardLayoutsRepeatsAndDeletes() throws Exception {
		// tapping the last bubble, the empty question, puts the keyboard's input into the
		// activity's textEditor.
		driver.tapItem(driver.chat.getMessage(driver.size() - 1));
		TextEditor editor = driver.activity.textEditor;
		// three presses of sin leave one sinh, so repeated presses of a function key change the
		// name in place instead of adding more.
		for (String key : new String[] { "2", "+", "sin", "sin", "sin" })
			driver.pressKey(key);
		assertEquals("2+sinh", editor.getText());
		// a function name goes at once
		driver.pressKey("_B");
		assertEquals("2+", editor.getText());
		// two left steps put the cursor before the 2, then a, B and α go in there, _R steps past
		// the 2 and π goes in before the +, giving aBα2π+.
		driver.pressKey("_L");
		driver.pressKey("_L");
		driver.pressKey("Aa");
		driver.pressKey("a");
		driver.pressKey("_S");
		driver.pressKey("B");
		driver.pressKey("_S");
		driver.pressKey("\u03A9\u03C9");
		driver.pressKey("\u03B1");
		driver.pressKey("_R");
		driver.pressKey("Fn");
		driver.pressKey("\u03C0");
		assertEquals("aBα2π+", editor.getText());
		// the text and cursor are reset so the next question holds only the keys pressed below.
		editor.setText("");
		editor.setCursor(0);
		for (String key : new String[] { "sin", "(", "3", "0", "\u00B0", ")", "_E" })
			driver.pressKey(key);
		// _E sends the question, and its answer is second from last because a new empty question
		// follows it.
		assertEquals("Numeric evaluation: sin30°=1/2=0.5", ChatDriver.text(driver.chat.getMessage(driver.size() - 2)));
	}
}
