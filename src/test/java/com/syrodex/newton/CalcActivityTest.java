/*
 * Drives the calculator screen through CalcActivity in a 360×640 dp xhdpi window with native
 * graphics, so drawn frames hold real pixels. setUp builds a fresh ChatDriver for each test.
 * Touches go to the window's decor view at points worked out from private layout fields, which the
 * helpers part, items and item read by reflection; renaming those fields breaks the tests at run
 * time. Each test ends by checking visibility, text, the clipboard, started activities or the
 * media scanner's saved paths.
 */
package com.syrodex.newton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import com.syrodex.ui.Setting;
import com.syrodex.view.InputBox;
import com.syrodex.view.ResultPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The calculator screen's jobs, through CalcActivity as a person uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalcActivityTest {
	/**
	 * Rebuilt in setUp for every test; the rate test swaps in one over ProActivity.
	 */
	ChatDriver driver;

	/** The pro package, as only this test's own context reports it. */
	public static class ProActivity extends CalcActivity {
		/**
		 * The calculator built from this activity sees the pro package name, and the rate test
		 * then expects the offer panel to have no parent.
		 */
		@Override
		public String getPackageName() {
			return "com.syrodex.newton.pro";
		}
	}

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, and the ChatDriver
		// constructor then idles once.
		driver = new ChatDriver(Robolectric.buildActivity(CalcActivity.class).setup().get());
	}

	<T> T part(String name) {
		// Reads a private field of the calculator view by name; T is inferred from the caller's
		// assignment, so a wrong type fails only at the cast.
		return ReflectionHelpers.getField(driver.calc, name);
	}

	ArrayList<ResultPanel.Item> items() {
		// This is the panel's live list, so sizes read after a swipe show the removal.
		return ReflectionHelpers.getField(part("resultPanel"), "mItems");
	}

	/** The middle of a list item, or of the list's header for -1, in the window. */
	float[] item(int index) {
		View list = part("resultPanel");
		// Middles add up from the top. With marginY 10, header 40 and item heights 100 and 60:
		// index -1 gives 30, index 0 gives 100, index 1 gives 180.
		int y = (int) ReflectionHelpers.getField(list, "marginY"), header = ReflectionHelpers.getField(list, "headerHeight");
		float middle = y + header / 2f;
		y += header;
		for (int i = 0; i <= index; i++) {
			middle = y + ReflectionHelpers.<Integer>getField(items().get(i), "height") / 2f;
			y += (int) ReflectionHelpers.getField(items().get(i), "height");
		}
		View scroll = part("scrollView");
		// Centres the row in the scroll view, clamped at 0 near the top; the idle that follows
		// lets ChatDriver send scroll-changed before the point is measured.
		scroll.scrollTo(0, (int) Math.max(0, list.getTop() + middle - scroll.getHeight() / 2));
		driver.idle();
		// A point at 40% of the width, in window coordinates taken after the scroll.
		return ChatDriver.inWindow(list, list.getWidth() * 0.4f, middle);
	}

	@Test
	public void typingShowsALivePreview() throws Exception {
		View box = part("inputBox");
		float[] p = ChatDriver.inWindow(box, box.getWidth() / 2f, box.getHeight() / 2f);
		// The box is tapped before its text is cleared, so the keys pressed next go into an empty
		// box at cursor 0.
		driver.tap(p[0], p[1]);
		((InputBox) box).setText("");
		((InputBox) box).setCursor(0);
		for (String key : new String[] { "1", "/", "2" })
			driver.pressKey(key);
		assertEquals(View.VISIBLE, ((View) part("myOverlay")).getVisibility());
		assertNotNull(ReflectionHelpers.getField(part("canvasPreview"), "mFormula"));
		((InputBox) box).setText("");
		((InputBox) box).setCursor(0);
		for (String key : new String[] { "y", "=", "x" })
			driver.pressKey(key);
		// The graph frame only shows its models once renderGraph has played the GL host's calls.
		driver.renderGraph();
		assertEquals(View.VISIBLE, ((View) part("myFrame")).getVisibility());
		assertEquals(View.GONE, ((View) part("myOverlay")).getVisibility());
		assertEquals("Graph", driver.canvas3.getModels().get(0).getClass().getSimpleName());
	}

	@Test
	public void itemsAreAddedRestoredSwipedAndShared() throws Exception {
		driver.enter("y=x^2");
		// New entries go at the end of the list.
		ResultPanel.Item graph = items().get(items().size() - 1);
		assertEquals("y=x^2", graph.input);
		assertNotNull(graph.thumbnail);
		driver.enter("1/2+1/3");
		// The graph entry now sits at count-2.
		int count = items().size();

		// a tap restores the graph's input and camera
		float[] p = item(count - 2);
		driver.tap(p[0], p[1]);
		driver.renderGraph();
		assertEquals("y=x^2", ((InputBox) part("inputBox")).getText());
		assertArrayEquals(graph.camera, driver.canvas3.getCamera().getParams(), 1e-6f);

		// right copies to the Library, left deletes
		p = item(count - 2);
		// A right swipe of 40% of the root width moves the item itself into the second sheet and
		// off this list.
		driver.swipe(p[0], p[1], p[0] + driver.root.getWidth() * 0.4f, p[1]);
		Object[] sheets = ReflectionHelpers.getField(part("resultPanel"), "mSheets");
		ArrayList<?> library = ReflectionHelpers.getField(sheets[1], "items");
		assertSame(graph, library.get(library.size() - 1));
		assertEquals(count - 1, items().size());
		// After the removal, count-2 is the last entry, the 1/2+1/3 item, which a left swipe
		// deletes.
		p = item(count - 2);
		driver.swipe(p[0], p[1], p[0] - driver.root.getWidth() * 0.4f, p[1]);
		assertEquals(count - 2, items().size());

		// select mode: tick an item, leave select mode, and it is shared
		p = item(-1);
		// A tap at 60% of the width on the header row switches select mode on here and off again
		// below.
		driver.tap(driver.root.getWidth() * 0.6f, p[1]);
		p = item(0);
		driver.tap(p[0], p[1]);
		p = item(-1);
		driver.tap(driver.root.getWidth() * 0.6f, p[1]);
		assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
	}

	@Test
	public void samplePanelExpandsRunsATileAndCloses() throws Exception {
		View samples = part("samplePanel");
		int height = samples.getHeight();
		int top = ReflectionHelpers.getField(samples, "marginY"), header = ReflectionHelpers.getField(samples, "headerHeight");
		// A tap on the header at 30% of its width expands the panel.
		float[] p = ChatDriver.inWindow(samples, samples.getWidth() * 0.3f, top + header / 2f);
		driver.tap(p[0], p[1]);
		assertTrue(samples.getHeight() > height);
		// the second tile of the first row
		p = ChatDriver.inWindow(samples, samples.getWidth() / 2f, top + header + 30);
		driver.tap(p[0], p[1]);
		assertEquals(Setting.getSampleInputs()[1], ((InputBox) part("inputBox")).getText());
		// 30 px from the right edge of the header.
		float[] close = ChatDriver.inWindow(samples, samples.getWidth() - 30, top + header / 2f);
		driver.tap(close[0], close[1]);
		assertEquals(View.GONE, samples.getVisibility());
	}

	/**
	 * Options as the test uses them: 0 erases, 1 cuts, 2 copies, 3 pastes.
	 */
	void clip(int option) {
		View box = part("inputBox");
		float[] p = ChatDriver.inWindow(box, box.getWidth() / 2f, box.getHeight() / 2f);
		driver.tap(p[0], p[1]);
		View bar = part("clipBar");
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar's mRects are read only after a frame is drawn.
		driver.draw();
		RectF r = ((RectF[]) ReflectionHelpers.getField(bar, "mRects"))[option];
		p = ChatDriver.inWindow(bar, r.centerX(), r.centerY());
		driver.tap(p[0], p[1]);
	}

	@Test
	public void clipBarCopiesCutsErasesAndPastes() {
		InputBox box = part("inputBox");
		ClipboardManager cm = (ClipboardManager) driver.root.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		box.setText("x^2");
		clip(2);
		assertEquals("x^2", cm.getPrimaryClip().getItemAt(0).getText().toString());
		clip(0);
		assertEquals("", box.getText());
		// Pasting at cursor 0 into the empty box leaves exactly the clip's text.
		box.setCursor(0);
		clip(3);
		assertEquals("x^2", box.getText());
		box.setText("y=1");
		clip(1);
		assertEquals("", box.getText());
		assertEquals("y=1", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void ratePanelOnTheThirdRunOfferUnlessPro() throws Exception {
		View offer = part("offerPanel");
		assertNotNull(offer.getParent());
		Setting.incRunCount(3);
		Setting.incRunCount(3);
		driver.enter("1+1");
		assertEquals(View.VISIBLE, ((View) part("ratePanel")).getVisibility());
		assertEquals(View.GONE, offer.getVisibility());
		// The new driver replaces the old one, so part now reads the pro activity's calculator.
		driver = new ChatDriver(Robolectric.buildActivity(ProActivity.class).setup().get());
		assertNull(((View) part("offerPanel")).getParent());
	}

	@Test
	public void escapeReturnsToTheChat() {
		// The escape control is the second child of the calculator view's parent; the tap must
		// start MainActivity.
		View escape = ((android.view.ViewGroup) driver.calc.getParent()).getChildAt(1);
		float[] p = ChatDriver.inWindow(escape, escape.getWidth() / 2f, escape.getHeight() / 2f);
		driver.tap(p[0], p[1]);
		assertEquals(MainActivity.class.getName(),
				shadowOf((android.app.Activity) driver.calc.getContext()).getNextStartedActivity().getComponent().getClassName());
	}
}
