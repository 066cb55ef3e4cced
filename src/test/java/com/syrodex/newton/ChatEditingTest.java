/*
 * Edits in the chat through a ChatDriver over MainActivity: the graph editor's tools, re-answering
 * an earlier question, swipes that delete a pair or spring back, and a Library that outlives the
 * activity. The controller is kept so a test can destroy the activity and build a new one, then
 * see what survived. Touch points come from view sizes and private fields read by reflection.
 * driver.ask returns the index of the first new item, which is the answer bubble.
 */
package com.syrodex.newton;

import static org.junit.Assert.*;

import android.graphics.RectF;
import android.view.View;

import com.syrodex.ui.IDrawable;
import com.syrodex.ui.IGraphContent;
import com.syrodex.view.ToolBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

/** Editing in the chat: the graph editor and its tools, old questions, swipes, the Library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatEditingTest {
	/**
	 * Kept so the Library test can pause, stop and destroy the activity and start another.
	 */
	ActivityController<MainActivity> controller;
	ChatDriver driver;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		driver = new ChatDriver(controller.get());
	}

	@Test
	public void graphEditorTools() throws Exception {
		IGraphContent graph = (IGraphContent) driver.chat.getMessage(driver.ask("y=x^2"));
		View editor = driver.activity.graphEditor;
		assertEquals(View.VISIBLE, editor.getVisibility());

		// colours: release on the hue strip at a third of its width makes the graph green
		driver.tapTool(ToolBar.TOOL_EXPAND);
		View colors = ReflectionHelpers.getField(editor, "colorPicker");
		// The drag runs from x=1 to paddingX plus a third of the inner width; with width 300 and
		// paddingX 15 that is 15 + 270/3 = 105. A third of the 360° hue range is 120, green,
		// allowed ±2.
		float[] a = ChatDriver.inWindow(colors, 1, colors.getHeight() / 2f);
		int px = ReflectionHelpers.getField(colors, "paddingX");
		float[] b = ChatDriver.inWindow(colors, px + (colors.getWidth() - 2 * px) / 3f, colors.getHeight() / 2f);
		driver.swipe(a[0], a[1], b[0], a[1]);
		driver.renderGraph();
		float[] hsv = new float[3];
		android.graphics.Color.colorToHSV(driver.activity.graphEditor.getCanvas3D().getModels().get(0).getColor(), hsv);
		assertEquals(120, hsv[0], 2);
		assertEquals(driver.activity.graphEditor.getCanvas3D().getModels().get(0).getColor(), graph.getColor());

		// full screen and back
		driver.tapTool(ToolBar.TOOL_FULL_SCREEN);
		// Full screen gives the editor the root's height and hides the tab view; a second tap
		// brings the tabs back.
		assertEquals(driver.root.getHeight(), editor.getLayoutParams().height);
		assertEquals(View.GONE, ((View) ReflectionHelpers.getField(editor, "tabview")).getVisibility());
		driver.tapTool(ToolBar.TOOL_FULL_SCREEN);
		assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(editor, "tabview")).getVisibility());

		// share writes the capture and hands it on
		driver.tapTool(ToolBar.TOOL_SHARE);
		assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());

		// grid, and tracking a point of the curve
		driver.tapTool(ToolBar.TOOL_GRID);
		assertTrue(graph.getTool());
		driver.renderGraph();
		driver.tapTool(ToolBar.TOOL_TRACK);
		View canvas3 = driver.activity.graphEditor.getCanvas3D();
		// In track mode, a tap at 75% of the width picks a curve point whose coordinates land in
		// mTrack[6] and [7], so y=x² must hold within 1e-4.
		float[] p = ChatDriver.inWindow(canvas3, canvas3.getWidth() * 0.75f, canvas3.getHeight() / 2f);
		driver.tap(p[0], p[1]);
		float[] track = ReflectionHelpers.getField(ReflectionHelpers.getField(editor, "canvas2"), "mTrack");
		assertTrue(track[6] > 0.3);
		assertEquals(track[6] * track[6], track[7], 1e-4);

		// Back closes the editor and the bubble keeps the last capture
		driver.activity.onBackPressed();
		driver.idle();
		assertEquals(View.GONE, editor.getVisibility());
		assertSame(driver.activity.graphEditor.getCanvas3D().getCapture(), graph.getBitmap());
	}

	@Test
	public void anEarlierQuestionIsEditedAndAnsweredInPlace() throws Exception {
		int at = driver.ask("3x+5=11");
		driver.ask("1/2+1/3");
		int size = driver.size();
		// The question sits just before its answer at at.
		driver.tapItem(driver.chat.getMessage(at - 1));
		assertEquals(View.VISIBLE, driver.activity.textEditor.getVisibility());
		assertEquals("3x+5=11", driver.activity.textEditor.getText());
		driver.activity.textEditor.setText("3x+5=20");
		driver.pressKey("_E");
		// Done on an edited question replaces its answer rather than adding items, so the count
		// stays the same.
		assertEquals(size, driver.size());
		assertTrue(ChatDriver.text(driver.chat.getMessage(at)).endsWith("x=15/3=5]"));
	}

	/**
	 * Each idle lets 200 ms of frames pass, so the three extra idles give the slide another 600 ms
	 * before the sheet is read.
	 */
	void swipeItem(IDrawable d, float fraction) {
		float[] p = driver.show(d.getRect());
		driver.swipe(p[0], p[1], p[0] + fraction * driver.chat.getWidth(), p[1]);
		driver.idle();
		driver.idle();
		driver.idle();
	}

	@Test
	public void swipesDeleteAPairOrSpringBack() throws Exception {
		int at = driver.ask("1/2+1/3");
		int size = driver.size();
		IDrawable answer = driver.chat.getMessage(at);
		// 30% of the width is too short: the item springs back and mRemoveX returns to 0. At 40%,
		// the answer and its question go together.
		swipeItem(answer, -0.3f);
		assertEquals(size, driver.size());
		assertEquals(0, (int) ReflectionHelpers.getField(driver.chat, "mRemoveX"));
		swipeItem(answer, -0.4f);
		assertEquals(size - 2, driver.size());
		// the welcome bubble has no question before it
		IDrawable welcome = driver.chat.getMessage(0);
		swipeItem(welcome, -0.4f);
		assertNotSame(welcome, driver.chat.getMessage(0));
		assertEquals(size - 3, driver.size());
	}

	@Test
	public void theLibraryKeepsWhatIsSwipedRightAcrossStarts() throws Exception {
		int at = driver.ask("y=x^2");
		// Back closes the graph editor, which ask left open, before the swipe.
		driver.activity.onBackPressed();
		int size = driver.size();
		swipeItem(driver.chat.getMessage(at), 0.4f);
		assertEquals(size - 2, driver.size());
		swipeItem(driver.chat.getMessage(driver.ask("1+1")), 0.4f);

		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		driver = new ChatDriver(controller.get());
		// the Library tab replays its questions, and waits while the chat is shown again
		float[] tab = ChatDriver.inWindow(driver.root, driver.root.getWidth() * 0.32f, 30);
		driver.tap(tab[0], tab[1]);
		String chat = driver.activity.chatView.getInput().split("\n", -1)[0];
		float[] chatTab = ChatDriver.inWindow(driver.root, driver.root.getWidth() * 0.08f, 30);
		driver.tap(chatTab[0], chatTab[1]);
		assertEquals(0, (int) ReflectionHelpers.getField(driver.chat, "mSheetIndex"));
		// The replay runs on real time, so a real second passes with the chat shown; the first
		// line of its input must not change.
		Thread.sleep(1000);
		driver.idle();
		assertEquals(chat, driver.activity.chatView.getInput().split("\n", -1)[0]);
		driver.tap(tab[0], tab[1]);
		// Polls for up to 5 s of real time until the replayed sheet holds at least five items.
		long end = System.currentTimeMillis() + 5000;
		while (driver.size() < 5 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			driver.idle();
		}
		assertEquals("y=x^2", driver.chat.getMessage(0).getText());
		assertTrue(ChatDriver.text(driver.chat.getMessage(1)).startsWith("Explicit curve: [y(x)=x^2"));
		assertEquals("1+1", driver.chat.getMessage(2).getText());
	}
}
