package com.syrodex.newton;

import static org.junit.Assert.*;

import android.graphics.RectF;

import com.sun.net.httpserver.HttpServer;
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

import stub.ChartServer;

/** Stock charts asked in the chat, served by the chart server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StockChartTest {
	HttpServer stub;
	ChatDriver driver;

	@Before
	public void setUp() throws Exception {
		stub = ChartServer.start(0);
		System.setProperty("iex.base", "http://127.0.0.1:" + stub.getAddress().getPort() + "/1.0");
		driver = new ChatDriver(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	@After
	public void tearDown() {
		stub.stop(0);
	}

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
		assertEquals("6m", days.range);

		// touch the 1y label of the range row, as drawn
		driver.draw();
		RectF label = ((RectF[]) ReflectionHelpers.getField(charter, "mRangeRects"))[3];
		float[] p = ChatDriver.inWindow(driver.chat, label.centerX(), label.centerY());
		int size = driver.size();
		driver.tap(p[0], p[1]);
		assertEquals(size, driver.size());
		assertSame(bubble, driver.chat.getMessage(driver.size() - 2));
		DateMetric weeks = ReflectionHelpers.getField(charter, "mAxis");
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
		stub.stop(0);
		driver.ask("aapl stock");
		assertEquals(size, driver.size());
	}
}
