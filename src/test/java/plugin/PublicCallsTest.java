/*
 * Calls parts of the app directly, with no activity. MsnMoney fetches key statistics with
 * ChartServer acting as the HTTP proxy. The html Parser reads story, feed and market markup given
 * inline, and Country places points on a sphere. The textured planet models and the sphere meshes
 * are built and checked. The test that sets the proxy properties clears them and stops the server
 * in a finally block, so later tests are not sent through the proxy.
 */
package plugin;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.syrodex.html.Country;
import com.syrodex.html.Parser;
import com.syrodex.html.Quote;
import com.syrodex.html.Story;
import com.syrodex.math.Sphere;
import com.syrodex.math.SphericMap;
import com.syrodex.model.Series;
import com.syrodex.ui.IModel;
import com.syrodex.ui.Orbit;
import com.syrodex.ui.Planet;
import com.syrodex.ui.Ring;
import com.syrodex.ui.Sun;
import com.syrodex.ui.Universe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import stub.ChartServer;

/** The app's public calls that no screen makes: MsnMoney, the html parsers, the planet models. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

	@Test
	public void keyStatisticsOfAStockComeThroughTheProxy() throws Exception {
		HttpServer stub = ChartServer.start(0);
		// with http.proxyHost and http.proxyPort set, plain http connections go to the stub, which
		// answers in place of the remote host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + stub.getAddress().getPort());
		try {
			HashMap<String, Series> stats = new MsnMoney().get("msft");
			// the keys go through a TreeSet so that their order is fixed for the comparison.
			assertEquals("[efficiencies, financial_health, growth, price_ratios, profitability]", new java.util.TreeSet<>(stats.keySet()).toString());
			Series ratios = stats.get("price_ratios");
			Calendar c = Calendar.getInstance();
			// values[1] is the second period of the axis, expected in 2018.
			c.setTime(ratios.axis.values[1]);
			assertEquals(2018, c.get(Calendar.YEAR));
			assertEquals("Year high", ratios.metrics.get(0).name);
			// the year's high is above its low
			assertTrue(ratios.metrics.get(0).values[1] > ratios.metrics.get(1).values[1]);
			try {
				// a symbol the stub does not know must make the fetch fail with
				// FileNotFoundException.
				new MsnMoney().get("ibm");
				fail("a symbol the server does not know");
			} catch (java.io.FileNotFoundException expected) {
			}
		} finally {
			// cleared in finally so that a failed assertion does not leave the proxy set for other
			// tests.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			stub.stop(0);
		}
	}

	@Test
	public void newsFeedAndMarketPagesAreRead() {
		HashMap<String, String[]> aliases = new HashMap<>();
		// aliases map a place to names that point to it, so text mentioning Tokyo or Nikkei gets
		// the place Japan.
		aliases.put("Japan", new String[] { "Tokyo", "Nikkei" });
		Parser parser = new Parser(aliases);

		Story story = parser.parseStoryBBC("<div class=\"story-body\"><h1>Rates rise in Tokyo</h1>"
				+ "<div class=\"date date--v2\">1 May 2018</div><figure><img src=\"http://img/news/320/a.jpg\" alt=\"A bank\" ></figure>"
				+ "<p>The bank raised rates.</p><h2>Why</h2><p>Prices went up.</p><p>Follow @bbcnews</p></div>");
		assertEquals("Rates rise in Tokyo", story.head);
		assertEquals("Japan", story.place);
		assertEquals("1 May 2018", story.time);
		assertEquals("http://img/news/320/a.jpg", story.figure.source);
		// the h2 heading is kept in order among the paragraphs, and the Follow @bbcnews line is
		// dropped.
		assertEquals("[The bank raised rates., Why, Prices went up.]", story.lines.toString());
		// a story with no figure, and one whose only line is the contact address
		story = parser.parseStoryBBC("<div class=\"story-body\"><h1>Rates rise</h1><p>Rates rose.</p></div>");
		// a story without a figure gets an empty source rather than a null one.
		assertEquals("", story.figure.source);
		assertEquals("[Rates rose.]", story.lines.toString());
		story = parser.parseStoryBBC("<div class=\"story-body\"><h1>Rates rise</h1><p>Follow @bbcnews</p></div>");
		assertEquals("[]", story.lines.toString());

		// the item whose title starts with VIDEO is dropped, leaving one story; its link loses the
		// fragment and gets the bbc.com host.
		ArrayList<Story> feed = parser.parseRssBBC("<rss><item><title><![CDATA[Nikkei falls]]></title><description>Shares fell.</description>"
				+ "<link>http://www.bbc.co.uk/news/business-1#x</link><pubDate>Tue, 1 May 2018</pubDate></item>"
				+ "<item><title>VIDEO: A film</title><description>-</description><link>http://b/v</link><pubDate>-</pubDate></item></rss>");
		assertEquals(1, feed.size());
		assertEquals("Nikkei falls", feed.get(0).head);
		assertEquals("http://www.bbc.com/news/business-1", feed.get(0).url);
		assertEquals("Japan", feed.get(0).place);

		ArrayList<Quote> quotes = parser.parseMarketBBC("<table class=\"markets-index-table\">"
				+ "<tr class=\"markets-index-table--row\"><th><a href=\"#\">Nikkei 225</a></th><td>JP</td><td>22,000.5</td><td>-1,120.5</td><td>-0.54</td></tr>"
				+ "<tr class=\"markets-index-table--row\"><th><a href=\"#\">S&amp;P 500</a></th><td>US</td><td>2700</td><td>12</td><td>0.45</td></tr></table>");
		assertEquals(2, quotes.size());
		assertEquals("Japan", quotes.get(0).place);
		assertEquals(0, quotes.get(0).level);
		// 22,000.5 is read with its comma ignored, giving 22000.5; getTagText adds the percent
		// sign.
		assertEquals(22000.5, quotes.get(0).price, 1e-6);
		assertEquals("-0.54%", quotes.get(0).getTagText());
		// the &amp; entity is decoded, and a positive change gets a leading +.
		assertEquals("S&P 500", quotes.get(1).symbol);
		assertEquals("+0.45%", quotes.get(1).percentText);

		Map<String, String> attributes = parser.parseAttrib("<p>x</p><img src=\"a.png\" alt=\"A\">", "img", new int[1]);
		assertEquals("a.png", attributes.get("src"));
		assertEquals("A", attributes.get("alt"));
	}

	@Test
	public void aCountryIsPlacedOnTheGlobe() {
		// with 90, 0 the point lands on z = 1, and with 0, 90 on y = 1 with x = 0, on a sphere of
		// radius 1.
		Country north = new Country("North", 90, 0, 1, Country.TOP);
		assertEquals(1, north.xyz[2], 1e-6);
		Country east = new Country("East", 0, 90, 1, Country.RIGHT);
		assertEquals(1, east.xyz[1], 1e-6);
		assertEquals(0, east.xyz[0], 1e-6);
	}

	@Test
	public void texturedModelsAreBuiltAndDrawn() {
		Context context = RuntimeEnvironment.getApplication();
		float[] m = new float[16];
		android.opengl.Matrix.setIdentityM(m, 0);
		// each model is built from the same planet.png asset and a centre, and Orbit from a radius
		// alone.
		IModel[] models = { new Sun(context, "planet.png", 2, new float[] { 0, 0, 0 }),
			new Planet(context, "planet.png", 1, new float[] { 5, 0, 0 }),
			new Ring(context, "planet.png", 1.2, 2, new float[] { 5, 0, 0 }),
			new Orbit(context, 5), new Universe(context, "planet.png", 50, new float[] { 0, 0, 0 }) };
		for (IModel model : models) {
			// six numbers per box, a min and max for each axis, as the sky's box below shows.
			assertEquals(6, model.getBox().length);
			model.draw(m, m, m, 0, 1);
		}
	}

	@Test
	public void sphereMeshHasUnitNormalsOnItsRadius() {
		Sphere sphere = new Sphere();
		sphere.create(2, 24);
		float[] v = sphere.getVertices(), n = sphere.getNormals(), t = sphere.getTextures();
		for (int i = 0; i < v.length / 3; i++) {
			assertEquals(2, Math.sqrt(v[3 * i] * v[3 * i] + v[3 * i + 1] * v[3 * i + 1] + v[3 * i + 2] * v[3 * i + 2]), 1e-4);
			assertEquals(1, Math.sqrt(n[3 * i] * n[3 * i] + n[3 * i + 1] * n[3 * i + 1] + n[3 * i + 2] * n[3 * i + 2]), 1e-4);
			// on a sphere of radius 2 each normal is the vertex divided by 2, checked here on x.
			assertEquals(v[3 * i] / 2, n[3 * i], 1e-4);
			// texture coordinates must stay within 0 to 1, with 0.0001 of slack for rounding.
			assertTrue(t[2 * i] >= 0 && t[2 * i] <= 1.0001 && t[2 * i + 1] >= 0 && t[2 * i + 1] <= 1.0001);
		}
		// the sky's box holds its radius
		SphericMap sky = new SphericMap();
		sky.create(50, 24);
		// a sky of radius 50 reports a box of ±55, 10 percent beyond its radius.
		assertArrayEquals(new float[] { -55, 55, -55, 55, -55, 55 }, sky.getBox(), 1e-4f);
	}
}
