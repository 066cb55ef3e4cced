/*
 * Stand-in for the public stock chart API that IEXStockChartLoader calls, which these machines
 * cannot reach. It answers GET /1.0/stock/{SYMBOL}/chart/{range}?format=csv&chartInterval=1 from
 * the daily price history in stubs/data/{SYMBOL}.csv: the rows of the range that ends at the last
 * day of the file ("3m" .. "20y"), or for "1d" the minutes of that last day, traded from its open
 * through its high and low to its close. An unknown symbol is 404, an unknown range 400.
 * Run alone: java stubs/stub/ChartServer.java PORT (from the project folder).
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

public class ChartServer {

	static final Path DATA = Paths.get("stubs", "data");

	/** Starts serving on 127.0.0.1 at the port (0 picks a free one). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/1.0/stock/", ChartServer::chart);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("chart stub on http://127.0.0.1:" + server.getAddress().getPort() + "/1.0");
	}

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

	static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/csv");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
