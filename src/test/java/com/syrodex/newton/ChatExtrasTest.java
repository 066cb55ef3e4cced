package com.syrodex.newton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.syrodex.ui.IDrawable;
import com.syrodex.ui.Setting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

/** Sudoku, market, the rating and offer bubbles, and the menu and help controls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatExtrasTest {
	/**
	 * JUnit makes a new instance for each test, so each test starts with a new activity.
	 */
	ChatDriver driver = new ChatDriver(Robolectric.buildActivity(MainActivity.class).setup().get());

	/** The demo package, as only this test's own context reports it. */
	public static class DemoActivity extends MainActivity {
		@Override
		public String getPackageName() {
			return "com.syrodex.newton.demo";
		}
	}

	/** The demo's offer state is the process's, and this JVM runs the other tests too. */
	@After
	public void tearDown() {
		Setting.setShowingDemo3D(false);
	}

	/** A cell of the board (row 0..8) or the button row (row 9), as the game lays them out. */
	static RectF cell(IDrawable game, Paint paint, int row, int col) {
		// py is a third of the text size. The board starts below a title line and three such gaps.
		float th = paint.getTextSize(), py = th / 3;
		RectF r = game.getRect();
		float d = (float) ReflectionHelpers.getField(game, "boardHeight") / 9;
		// The board is centred across the bubble.
		float x = r.left + (r.width() - 9 * d) / 2 + col * d;
		// With a text size of 30 (py 10), row 0 starts 60 px below the top. The button row gets a
		// further 20.
		float y = r.top + py + th + py + py + row * d + (row == 9 ? 2 * py : 0);
		// The middle half of the cell, so a touch lands well inside it.
		return new RectF(x + d / 4, y + d / 4, x + 3 * d / 4, y + 3 * d / 4);
	}

	@Test
	public void sudokuIsPlayedToCompletionAndStartsAnew() throws Exception {
		IDrawable game = driver.chat.getMessage(driver.ask("sudoku hard"));
		Paint paint = ReflectionHelpers.getField(driver.chat, "mPaint");
		Object sudoku = ReflectionHelpers.getField(game, "sudoku");
		int[][] board = ReflectionHelpers.getField(sudoku, "board"), input = ReflectionHelpers.getField(sudoku, "userInput");
		int[][] answer = ReflectionHelpers.getField(sudoku, "answer");
		int givens = 0, er = -1, ec = -1, gr = -1, gc = -1, clash = 0;
		for (int r = 0; r < 9; r++)
			for (int c = 0; c < 9; c++)
				if (board[r][c] > 0) {
					givens++;
					gr = r;
					gc = c;
				} else if (clash == 0) {
					// an empty cell in a row that holds a given: the row's largest given clashes
					clash = java.util.Arrays.stream(board[r]).max().getAsInt();
					er = r;
					ec = c;
				}
		assertTrue(givens >= 28 && givens <= 30);

		// a given stays
		driver.tapRect(cell(game, paint, gr, gc));
		// Column n-1 of the button row is digit n, so column g%9 is the digit after the given g (1
		// after 9), never g itself.
		driver.tapRect(cell(game, paint, 9, board[gr][gc] % 9));
		assertEquals(0, input[gr][gc]);
		// a digit that clashes with a given of its row is shown red
		driver.tapRect(cell(game, paint, er, ec));
		driver.tapRect(cell(game, paint, 9, clash - 1));
		assertEquals(clash, input[er][ec]);
		driver.idle();
		driver.idle();
		driver.idle();
		RectF at = cell(game, paint, er, ec);
		Bitmap shown = driver.draw();
		// The cell's rect is in chat coordinates, so it is mapped to the window to read pixels.
		float[] p = ChatDriver.inWindow(driver.chat, at.left, at.top);
		int red = 0;
		for (int x = 0; x < at.width(); x++)
			for (int y = 0; y < at.height(); y++)
				red += shown.getPixel((int) p[0] + x, (int) p[1] + y) == 0xffdd9999 ? 1 : 0;
		assertTrue(red > 10);

		// the right digits everywhere, the last one by touch
		for (int r = 0; r < 9; r++)
			for (int c = 0; c < 9; c++)
				input[r][c] = board[r][c] == 0 ? answer[r][c] : 0;
		// two user digits of a row swapped, each clear of the givens, do not solve it
		swap:
		for (int r = 0; r < 9; r++)
			for (int c1 = 0; c1 < 9; c1++)
				for (int c2 = c1 + 1; c2 < 9; c2++)
					if (board[r][c1] == 0 && board[r][c2] == 0 && legal(sudoku, board, r, c1, answer[r][c2]) && legal(sudoku, board, r, c2, answer[r][c1])) {
						// The legal checks keep the swapped digits clear of the givens. So
						// isComplete must compare against the solution, not just look for clashes.
						input[r][c1] = answer[r][c2];
						input[r][c2] = answer[r][c1];
						assertFalse((boolean) ReflectionHelpers.callInstanceMethod(sudoku, "isComplete"));
						input[r][c1] = answer[r][c1];
						input[r][c2] = answer[r][c2];
						break swap;
					}
		// The clashing cell is cleared so the last right digit goes in by touch.
		input[er][ec] = 0;
		driver.tapRect(cell(game, paint, er, ec));
		driver.tapRect(cell(game, paint, 9, answer[er][ec] - 1));
		assertTrue((boolean) ReflectionHelpers.callInstanceMethod(sudoku, "isComplete"));
		driver.idle();
		driver.idle();
		driver.idle();
		// New Game: another puzzle with another solution
		int[][] solved = answer;
		// Column 7 of the button row is New Game.
		driver.tapRect(cell(game, paint, 9, 7));
		assertNotSame(solved, ReflectionHelpers.getField(sudoku, "answer"));
		// Both a new array and new contents, so a reused or refilled array fails.
		assertFalse(java.util.Arrays.deepEquals(solved, ReflectionHelpers.getField(sudoku, "answer")));
		assertFalse((boolean) ReflectionHelpers.callInstanceMethod(sudoku, "isComplete"));
		// its clock stops while the game is not shown, and runs again when it is
		assertNotNull(ReflectionHelpers.getField(game, "timer"));
		driver.chat.selectSheet(1);
		// Over two seconds of real time pass while another sheet is shown.
		Thread.sleep(2100);
		driver.idle();
		assertNull(ReflectionHelpers.getField(game, "timer"));
		driver.chat.selectSheet(0);
		// Drawing the game's sheet again restarts its timer.
		driver.draw();
		assertNotNull(ReflectionHelpers.getField(game, "timer"));
	}

	static boolean legal(Object sudoku, int[][] board, int r, int c, int n) {
		// Each argument goes with its class, so legalMove is found by its int parameters and not
		// by boxed ones.
		return ReflectionHelpers.callInstanceMethod(sudoku, "legalMove", ReflectionHelpers.ClassParameter.from(int[][].class, board),
				ReflectionHelpers.ClassParameter.from(int.class, r), ReflectionHelpers.ClassParameter.from(int.class, c), ReflectionHelpers.ClassParameter.from(int.class, n));
	}

	@Test
	public void marketQuestionsGetTheirBubble() throws Exception {
		assertEquals("STOCK MARKET", driver.chat.getMessage(driver.ask("stock market")).getText());
	}

	@Test
	public void theRatingBubbleAsksAtTheTenthRowAndOpensTheStore() throws Exception {
		driver.draw();
		// The samples bubble is closed first, which puts the rating bubble at index 11 after five
		// questions.
		driver.tapRect(ReflectionHelpers.getField(driver.chat.getMessage(1), "closeRect"));
		for (int i = 1; i <= 5; i++)
			driver.ask(i + "+" + i);
		IDrawable rating = driver.chat.getMessage(11);
		assertEquals("Do you like Newton?", rating.getText());
		driver.draw();
		driver.tapRect(ReflectionHelpers.getField(rating, "rateNow"));
		// Rate Now clears the wish to ask again and opens the store.
		assertEquals(0, Setting.getWantRating());
		Intent store = shadowOf(driver.activity).getNextStartedActivity();
		assertEquals("market://details?id=com.syrodex.newton", store.getDataString());
		assertEquals(-1, driver.chat.getMessageIndex(rating));
	}

	@Test
	public void theDemoShowsFirstAndLastStepsAndOffersOnce() throws Exception {
		// Replaces the driver built by the field with one over the demo package.
		driver = new ChatDriver(Robolectric.buildActivity(DemoActivity.class).setup().get());
		assertEquals("Numeric evaluation: 1/2+1/6=2/3=0.666667", ChatDriver.text(driver.chat.getMessage(driver.ask("1/2+1/6"))));
		// a sample line shows every step
		assertEquals("Numeric evaluation: 1/2+1/3=3/(2*3)+2/(2*3)=5/6=0.833333", ChatDriver.text(driver.chat.getMessage(driver.ask("1/2+1/3"))));
		int at = driver.ask("z=x y");
		// Back closes the graph editor; the offer follows the 3D answer.
		driver.activity.onBackPressed();
		assertEquals("Get Newton Pro", driver.chat.getMessage(at + 1).getText());
		driver.ask("z=x^2+y");
		driver.activity.onBackPressed();
		int offers = 0;
		for (int i = 0; i < driver.size(); i++)
			offers += "Get Newton Pro".equals(driver.chat.getMessage(i).getText()) ? 1 : 0;
		// A second 3D graph brings no second offer.
		assertEquals(1, offers);
	}

	/** Touches one of the menu bar's icons: 0 rate, 1 share, 2 help. */
	void tapMenu(int index) {
		View bar = ((android.view.ViewGroup) driver.activity.tabView.getParent()).getChildAt(2);
		// the icons share the width inside a 10 mm margin
		float margin = 10 * bar.getResources().getDisplayMetrics().densityDpi / 25.4f;
		// The three icons share the width inside the margins. (1+2i)/6 is the middle of the i-th
		// third: 1/6, 3/6, 5/6.
		float[] p = ChatDriver.inWindow(bar, margin + (bar.getWidth() - 2 * margin) * (1 + 2 * index) / 6f, bar.getHeight() * 0.45f);
		driver.tap(p[0], p[1]);
	}

	@Test
	public void menuRatesSharesAndBringsBackTheSamples() throws Exception {
		tapMenu(0);
		assertEquals("market://details?id=com.syrodex.newton", shadowOf(driver.activity).getNextStartedActivity().getDataString());
		tapMenu(1);
		assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
		IDrawable samples = driver.chat.getMessage(1);
		driver.draw();
		driver.tapRect(ReflectionHelpers.getField(samples, "closeRect"));
		// A closed bubble has index -1; help puts it back at index 1.
		assertEquals(-1, driver.chat.getMessageIndex(samples));
		tapMenu(2);
		assertEquals(1, driver.chat.getMessageIndex(samples));
		// and the tabs' help mark does the same
		driver.draw();
		driver.tapRect(ReflectionHelpers.getField(samples, "closeRect"));
		View tabs = driver.activity.tabView;
		// the mark is drawn 1.6 mm from the right edge
		float pad = 1.6f * tabs.getResources().getDisplayMetrics().densityDpi / 25.4f;
		// The mark's middle: half the bar's height in from that 1.6 mm pad.
		float[] p = ChatDriver.inWindow(tabs, tabs.getWidth() - pad - tabs.getHeight() / 2f, tabs.getHeight() / 2f);
		driver.tap(p[0], p[1]);
		assertEquals(1, driver.chat.getMessageIndex(samples));
	}
}
