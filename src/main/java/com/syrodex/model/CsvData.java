package com.syrodex.model;

import android.content.Context;

import com.syrodex.ui.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of one indicator: a header row of years, then one row a country. map holds a Metric a
 * country under its lower-case name, longest names first, so that a name found inside a longer
 * one ("niger" in "nigeria") is tried last.
 */
public class CsvData {
	public Map<String, Metric> map = new LinkedHashMap<>();
	public YearMetric year = new YearMetric("Year", "", 0);

	/** Reads the asset; a missing or bad file leaves the table empty. */
	public void read(Context c, String assetPath, String unit) {
		try {
			String text = Util.loadFile(c, assetPath);
			if (text == null)
				return;
			// Lines of a "\r\n" file keep a trailing '\r', which the trim calls below remove from
			// years, names and numbers.
			String[] lines = text.split("\n");
			String[] header = parse(lines[0]);
			year = new YearMetric("Year", "", header.length - 1);
			Calendar cal = Calendar.getInstance();
			for (int i = 1; i < header.length; i++) {
				// clear() zeroes the time fields, so each date is midnight on the first of January
				// in the default time zone.
				cal.clear();
				cal.set(Integer.parseInt(header[i].trim()), Calendar.JANUARY, 1);
				year.values[i - 1] = cal.getTime();
			}
			ArrayList<Metric> rows = new ArrayList<>();
			for (int r = 1; r < lines.length; r++) {
				String[] v = parse(lines[r]);
				// A row with an empty first field, such as a trailing blank line, is skipped.
				if (v[0].trim().isEmpty())
					continue;
				Metric m = new Metric(v[0].trim(), unit, year.size());
				for (int i = 0; i < m.values.length; i++)
					m.values[i] = (i + 1 < v.length) ? number(v[i + 1]) : Double.NaN;
				rows.add(m);
			}
			// Longest names first; the LinkedHashMap keeps this order. A repeated lower-case name
			// keeps its first place with the last row's values.
			Collections.sort(rows, (a, b) -> b.name.length() - a.name.length());
			for (Metric m : rows)
				map.put(m.name.toLowerCase(), m);
		} catch (Exception e) {
			// map is filled only after every row is read, so a failure leaves it empty, while year
			// may already hold the new header.
			e.printStackTrace();
		}
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** Splits one CSV line; double quotes group a field and are removed, "" inside is one quote. */
	public static String[] parse(String line) {
		ArrayList<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (ch == '"') {
				// Inside quotes "" adds one quote; any other quote opens or closes the quoted
				// part.
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"')
					field.append(line.charAt(++i));
				else
					quoted = !quoted;
			} else if (ch == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(ch);
			}
		}
		// The last field is always added: an empty line gives one empty field, "a," gives two.
		fields.add(field.toString());
		return fields.toArray(new String[0]);
	}
}
