/*
 * Stand-in for the two stock servers the app calls, which these machines cannot reach.
 * - The public stock chart API of IEXStockChartLoader: GET /1.0/stock/{SYMBOL}/chart/{range}
 *   ?format=csv&chartInterval=1 answers from the daily price history in stubs/data/{SYMBOL}.csv:
 *   the rows of the range that ends at the last day of the file ("3m" .. "20y"), or for "1d" the
 *   minutes of that last day, traded from its open through its high and low to its close. An
 *   unknown range is 400.
 * - The stock analysis page of MsnMoney, asked through this server as an HTTP proxy:
 *   GET http://www.msn.com/en-us/money/stockdetails/analysis/fi-126.1.{SYMBOL} answers a page
 *   whose price table is followed by the two key-statistics charts, yearly figures worked out
 *   from the same history.
 * An unknown symbol is 404. Run alone: java stubs/stub/ChartServer.java PORT (from the project
 * folder).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class ChartServer {

	static final Path DATA = Paths.get("stubs", "data");

	/** Starts serving on 127.0.0.1 at the port (0 picks a free one). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/1.0/stock/", ChartServer::chart);
		server.createContext("/en-us/money/stockdetails/analysis/", ChartServer::analysis);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("chart stub on http://127.0.0.1:" + server.getAddress().getPort() + "/1.0");
	}

	/**
	 * The query is never read, so the answer is always CSV, whereas the chart API answers JSON
	 * unless format=csv is asked for.
	 */
	static void chart(HttpExchange ex) throws IOException {
		// /1.0/stock/{SYMBOL}/chart/{range}
		String[] parts = ex.getRequestURI().getPath().split("/");
		Path file = parts.length == 6 ? DATA.resolve(parts[3].toUpperCase() + ".csv") : null;
		if (file == null || !parts[4].equals("chart") || !Files.exists(file)) {
			send(ex, 404, "Unknown symbol");
			return;
		}
		List<String> rows = Files.readAllLines(file);
		rows = rows.subList(1, rows.size());
		String body = parts[5].equals("1d") ? minutes(rows.get(rows.size() - 1)) : days(rows, parts[5]);
		if (body == null)
			send(ex, 400, "Unknown range");
		else
			send(ex, 200, body);
	}

	/** The daily rows of the range that ends at the last row, or null for an unknown range. */
	static String days(List<String> rows, String range) {
		LocalDate last = LocalDate.parse(rows.get(rows.size() - 1).split(",")[0]);
		LocalDate from;
		switch (range) {
		case "1m": from = last.minusMonths(1); break;
		case "3m": from = last.minusMonths(3); break;
		case "6m": from = last.minusMonths(6); break;
		case "1y": from = last.minusYears(1); break;
		case "2y": from = last.minusYears(2); break;
		case "5y": from = last.minusYears(5); break;
		case "20y": from = last.minusYears(20); break;
		default: return null;
		}
		StringBuilder out = new StringBuilder("date,open,high,low,close,volume\n");
		for (String row : rows)
			if (LocalDate.parse(row.split(",")[0]).isAfter(from))
				out.append(row).append('\n');
		return out.toString();
	}

	/**
	 * The 390 minutes of a day's session from 9:30, in the chart API's 17 columns; the price runs
	 * from the open to the nearer extreme, then the other, then the close.
	 */
	static String minutes(String day) {
		String[] v = day.split(",");
		double open = Double.parseDouble(v[1]), high = Double.parseDouble(v[2]);
		double low = Double.parseDouble(v[3]), close = Double.parseDouble(v[4]);
		long volume = Long.parseLong(v[5]) / 390;
		double[] path = close >= open ? new double[] { open, low, high, close } : new double[] { open, high, low, close };
		String date = v[0].replace("-", "");
		StringBuilder out = new StringBuilder("date,minute,label,high,low,average,volume,notional,numberOfTrades,"
				+ "marketHigh,marketLow,marketAverage,marketVolume,marketNotional,marketNumberOfTrades,open,close\n");
		for (int m = 0; m < 390; m++) {
			double a = price(path, m / 390.0), b = price(path, (m + 1) / 390.0);
			double hi = Math.max(a, b), lo = Math.min(a, b), avg = (a + b) / 2;
			String minute = String.format(Locale.US, "%02d:%02d", 9 + (30 + m) / 60, (30 + m) % 60);
			out.append(String.format(Locale.US, "%s,%s,%s,%.2f,%.2f,%.3f,%d,%.2f,%d,%.2f,%.2f,%.3f,%d,%.2f,%d,%.2f,%.2f\n",
					date, minute, minute, hi, lo, avg, volume, avg * volume, volume / 100,
					hi, lo, avg, volume * 10, avg * volume * 10, volume / 10, a, b));
		}
		return out.toString();
	}

	/** The price at a fraction of the session along a path of equally spaced points. */
	static double price(double[] path, double t) {
		double at = t * (path.length - 1);
		int i = Math.min((int) at, path.length - 2);
		return path[i] + (path[i + 1] - path[i]) * (at - i);
	}

	/** The analysis page of the symbol after the last "." of the path. */
	static void analysis(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Path file = DATA.resolve(path.substring(path.lastIndexOf('.') + 1).toUpperCase() + ".csv");
		if (!Files.exists(file)) {
			send(ex, 404, "Unknown symbol");
			return;
		}
		List<String> rows = Files.readAllLines(file);
		rows = rows.subList(1, rows.size());
		// per year: first open, last close, high, low, up days, days, volume, daily range
		TreeMap<String, double[]> years = new TreeMap<>();
		for (String row : rows) {
			String[] v = row.split(",");
			double open = Double.parseDouble(v[1]), high = Double.parseDouble(v[2]), low = Double.parseDouble(v[3]);
			double close = Double.parseDouble(v[4]), volume = Double.parseDouble(v[5]);
			double[] y = years.computeIfAbsent(v[0].substring(0, 4), k -> new double[] { open, 0, high, low, 0, 0, 0, 0 });
			y[1] = close;
			y[2] = Math.max(y[2], high);
			y[3] = Math.min(y[3], low);
			y[4] += close > open ? 1 : 0;
			y[5]++;
			y[6] += volume;
			y[7] += (high - low) / close;
		}
		StringBuilder page = new StringBuilder("<html><body><table>\n");
		for (String row : rows)
			page.append("<tr><td>").append(row.replace(",", "</td><td>")).append("</td></tr>\n");
		page.append("</table>\n");
		String labels = "", volumes = "";
		for (String year : years.keySet())
			labels += (labels.isEmpty() ? "" : ",") + "\"FY " + year + "\"";
		page.append(div(new String[] { "growth", "profitability", "price_ratios" }, labels, new String[][] {
				{ "Price change %", series(years, y -> 100 * (y[1] / y[0] - 1)) },
				{ "Up days %", series(years, y -> 100 * y[4] / y[5]) },
				{ "Year high", series(years, y -> y[2]), "Year low", series(years, y -> y[3]) } }));
		page.append(div(new String[] { "financial_health", "efficiencies" }, labels, new String[][] {
				{ "Average volume (M)", series(years, y -> y[6] / y[5] / 1e6) },
				{ "Average daily range %", series(years, y -> 100 * y[7] / y[5]) } }));
		send(ex, 200, page.append("</body></html>\n").toString());
	}

	static String series(TreeMap<String, double[]> years, java.util.function.ToDoubleFunction<double[]> f) {
		StringBuilder s = new StringBuilder();
		for (double[] y : years.values())
			s.append(s.length() == 0 ? "" : ",").append(String.format(Locale.US, "%.2f", f.applyAsDouble(y)));
		return s.toString();
	}

	/**
	 * A key-statistics chart: its fields are JSON texts of {xLabels, lineSeriesList}, kept in a
	 * JSON object that is HTML-escaped into the div's data-bar-chart attribute.
	 */
	static String div(String[] fields, String labels, String[][] legendsAndSeries) {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < fields.length; i++) {
			StringBuilder chart = new StringBuilder("{\"xLabels\":[" + labels + "],\"lineSeriesList\":[");
			for (int k = 0; k < legendsAndSeries[i].length; k += 2)
				chart.append(k == 0 ? "" : ",").append("{\"legend\":\"").append(legendsAndSeries[i][k])
						.append("\",\"dataSeries\":[").append(legendsAndSeries[i][k + 1]).append("]}");
			chart.append("]}");
			json.append(i == 0 ? "" : ",").append('"').append(fields[i]).append("\":\"")
					.append(chart.toString().replace("\"", "\\\"")).append('"');
		}
		json.append("}");
		return "<div class=\"keystatsview tabber-container\" data-bar-chart=\"" + json.toString().replace("\"", "&quot;") + "\"></div>\n";
	}

	static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// Every answer, the analysis page and the errors included, is labelled text/csv, whereas
		// the real analysis page is served as HTML.
		ex.getResponseHeaders().set("Content-Type", "text/csv");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
