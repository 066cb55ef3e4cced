/*
 * Asks for stock charts in MainActivity's chat while ChartServer serves chart data on a local
 * port. That address reaches the loader through the iex.base property, which is set before the
 * activity is built. Tests read the CandleCharter's private metrics, axis and range rectangles by
 * reflection and tap a range label after a draw has laid it out. They then poll, idling the main
 * looper, until the background reload swaps in the new axis. The loader is also called directly,
 * and the server is stopped to check that a failed load adds no bubble.
 */
package com.syrodex.newton;

import static org.junit.Assert.*;

import android.graphics.RectF;

import com.sun.net.httpserver.HttpServer;
import com.syrodex.model.CandleSeries;
import com.syrodex.model.DateMetric;
import com.syrodex.ui.CandleCharter;
import com.syrodex.ui.IDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import plugin.IEXStockChartLoader;
import stub.ChartServer;

/** Stock charts asked in the chat, served by the chart server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StockChartTest {
	/**
	 * started fresh in setUp and stopped in tearDown, so each test has its own server.
	 */
	HttpServer stub;
	ChatDriver driver;

	@Before
	public void setUp() throws Exception {
		stub = ChartServer.start(0);
		// port 0 lets the system choose a free port, and the real one is read back for the base
		// address.
		System.setProperty("iex.base", "http://127.0.0.1:" + stub.getAddress().getPort() + "/1.0");
		driver = new ChatDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	@After
	public void tearDown() {
		// a delay of 0 stops the server at once without waiting for open exchanges.
		stub.stop(0);
	}

	/**
	 * reads the bubble's private charter field, and the return type supplies the cast.
	 */
	static CandleCharter charter(IDrawable d) {
		return ReflectionHelpers.getField(d, "charter");
	}

	@Test
	public void candlesWithAveragesAndVolumeReloadForARange() throws Exception {
		IDrawable bubble = driver.chat.getMessage(driver.ask("googl stock"));
		assertEquals("GOOGL STOCK", bubble.getText());
		CandleCharter charter = charter(bubble);
		List<?> metrics = ReflectionHelpers.getField(charter, "mMetrics");
		assertEquals("[GOOGL, SMA20, SMA50, Volume (Right Axis)]", names(metrics));
		DateMetric days = ReflectionHelpers.getField(charter, "mAxis");
		// a chart asked for without a range loads 6m first.
		assertEquals("6m", days.range);

		// touch the 1y label of the range row, as drawn
		driver.draw();
		// index 3 is the 1y label; its rectangle is in the chat view's coordinates, so inWindow
		// turns its centre into window pixels for the tap.
		RectF label = ((RectF[]) ReflectionHelpers.getField(charter, "mRangeRects"))[3];
		float[] p = ChatDriver.inWindow(driver.chat, label.centerX(), label.centerY());
		int size = driver.size();
		driver.tap(p[0], p[1]);
		// the tap adds no bubble, and the chart stays second from last, just before the empty
		// question.
		assertEquals(size, driver.size());
		assertSame(bubble, driver.chat.getMessage(driver.size() - 2));
		// the touch does not wait for the loads
		DateMetric weeks = reloaded(charter, "1y");
		assertEquals("1y", weeks.range);
		// a year of days becomes candles that start on Monday, Wednesday and Friday
		assertTrue(weeks.size() > 150 && weeks.size() < 160);
		int fridays = 0;
		Calendar c = Calendar.getInstance();
		for (java.util.Date d : weeks.values) {
			c.setTime(d);
			fridays += c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ? 1 : 0;
		}
		assertTrue(fridays > 45);
	}

	/** The chart's axis once a reload for the range has come in. */
	DateMetric reloaded(CandleCharter charter, String range) throws Exception {
		// polls every 20 ms for up to 5 s and idles the main looper each time so the posted result
		// is applied; on timeout it still returns the current axis and the caller's assertion
		// fails.
		long end = System.currentTimeMillis() + 5000;
		// the explicit type argument lets the field's range be read inside the condition.
		while (!range.equals(ReflectionHelpers.<DateMetric>getField(charter, "mAxis").range) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			driver.idle();
		}
		return ReflectionHelpers.getField(charter, "mAxis");
	}

	@Test
	public void eachChartOfSeveralSymbolsReloadsItsOwn() throws Exception {
		// ask returns the index of the first new bubble, and the two charts follow from there.
		int at = driver.ask("googl and aapl stock");
		// the newest chart comes first
		assertEquals("AAPL", names(ReflectionHelpers.getField(charter(driver.chat.getMessage(at)), "mMetrics")).substring(1, 5));
		CandleCharter charter = charter(driver.chat.getMessage(at + 1));
		driver.draw();
		driver.tapRect(((RectF[]) ReflectionHelpers.getField(charter, "mRangeRects"))[3]);
		assertEquals("1y", reloaded(charter, "1y").range);
		// waiting past the axis change lets any late result for this chart arrive; the metrics
		// must still be GOOGL, so the reload loaded its own symbol and not the other chart's.
		Thread.sleep(200);
		driver.idle();
		assertEquals("GOOGL", names(ReflectionHelpers.getField(charter, "mMetrics")).substring(1, 6));
	}

	@Test
	public void twentyYearsGetACandleForEachMonth() {
		// call runs the load on this thread and returns the series directly.
		CandleSeries series = new IEXStockChartLoader("MSFT", "20y").call();
		Calendar c = Calendar.getInstance();
		int months = 0, last = -1;
		for (java.util.Date d : series.axis.values) {
			c.setTime(d);
			// year*12+month gives one key per calendar month, so consecutive candles in the same
			// month would fail assertNotEquals.
			int month = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
			assertNotEquals(last, month);
			last = month;
			months++;
		}
		// two years of days
		assertEquals(24, months);
	}

	/**
	 * joins each metric's private name with commas inside brackets, e.g. [GOOGL, SMA20].
	 */
	static String names(List<?> metrics) {
		StringBuilder s = new StringBuilder();
		for (Object m : metrics)
			s.append(s.length() == 0 ? "" : ", ").append((String) ReflectionHelpers.getField(m, "name"));
		return "[" + s + "]";
	}

	@Test
	public void noChartForAnUnknownSymbolOrWithoutTheServer() throws Exception {
		int size = driver.size();
		// IBM is a listing the server has no history for
		driver.ask("ibm stock");
		assertEquals(size, driver.size());
		// with the server stopped the load fails, and again no bubble is added.
		stub.stop(0);
		driver.ask("aapl stock");
		assertEquals(size, driver.size());
	}
}
