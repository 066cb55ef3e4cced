/*
 * Pulls stories, feed items and market quotes out of raw HTML or XML by plain indexOf scanning.
 * The scanning helpers share a one-element int array as a cursor: slot 0 is where the next search
 * starts, and each helper writes back where the following one should begin, so successive calls
 * walk forward through the text. Call order therefore has to match the order of the elements in
 * the page. parseCountry turns free text into a country name through the alias map given to the
 * constructor.
 */
package com.syrodex.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Parser {
	
	/**
	 * Country name to alias strings; HashMap iteration order decides which country wins when text
	 * mentions several.
	 */
	private HashMap<String, String[]> countryAlias = new HashMap<String, String[]>();
	/**
	 * Index names that give a quote level 0, matched exactly against the row's link text.
	 */
	private ArrayList<String> mainIndex = new ArrayList<String>();
	
	public Parser(HashMap<String, String[]> countryAlias) {
		this.countryAlias = countryAlias;
		mainIndex.add("SSE Composite");
		mainIndex.add("Nikkei 225");
		mainIndex.add("Dow Jones");
		mainIndex.add("FTSE 100");
		mainIndex.add("DAX");
	}
	
	static void log(Object obj) {
		System.out.println(obj);
	}
	
	/**
	 * Returns the inner text of the first element opening with "<tag". It counts nested openings
	 * of the same element name, the first word of tag, so the matching close is found; it returns
	 * "" when nothing matches.
	 */
	private String parseElement(String html, String tag, int offset) {
		int start = html.indexOf("<" + tag, offset);
		if (start >= 0) {
	    	int depth = 1;
	    	String name = tag.split(" ")[0];
	    	// The +2 skips the '<' and the '>' when tag is the full opening tag; for the
	    	// 22-character story-body tag, content begins at start + 24.
	    	int possibleStart = start + 2 + tag.length();
	    	while (true) {
	    		int subStart = html.indexOf("<" + name, possibleStart);
	    		int subStop = html.indexOf("</" + name, possibleStart);
	    		if (subStart < 0 && subStop < 0) {
	    			return "";
	    		}
	    		// An opening of the same name before the next close means one level deeper.
	    		if (subStart >= 0 && subStart < subStop) {
	    			depth ++;
	    			possibleStart = subStart + 3 + name.length();
	    			continue;
	    		}
	    		depth --;
	    		// Depth zero marks the matching close; the close tag itself is left out of the
	    		// result.
	    		if (depth == 0) {
	    			return html.substring(start + 2 + tag.length(), subStop);
	    		}
	    		possibleStart = subStop + 3 + name.length();
	    	}
		}
		return "";
	}

	/**
	 * Returns the trimmed text between the next "<tag" opening's '>' and the next "</name",
	 * leaving the cursor on that close. Nesting is not counted. When the tag is absent the cursor
	 * becomes -1, and a later call then searches from the start, since String.indexOf treats a
	 * negative start as zero.
	 */
	private String parseNode(String html, String tag, int[] startOffStop) {
		int start = startOffStop[0];
		int tagStart = html.indexOf("<" + tag, start);
		if (tagStart < 0) {
			startOffStop[0] = -1;
			return "";
		} else {
			String name = tag.split(" ")[0];
			int startOff = tagStart + 1 + tag.length();
			int stopOff = html.indexOf(">", startOff);
			int contentStart = stopOff + 1;
			int contentStop = html.indexOf("</" + name, contentStart);
			String content = html.substring(contentStart, contentStop).trim();
			startOffStop[0] = contentStop;
			return content;
		}
	}

	/**
	 * Reads whichever of the two tags comes first from the cursor; for example, tag1 at 10 and
	 * tag2 at 5 picks tag2, and tag1 missing with tag2 at 40 also picks tag2. When neither is
	 * found it returns "" and leaves the cursor as it was.
	 */
	private String parseNodeFlexible(String html, String tag1, String tag2, int[] startOffStop) {
		int off1 = startOffStop[0];
		int start1 = html.indexOf("<" + tag1, off1);
		int start2 = html.indexOf("<" + tag2, off1);
		if (start1 < 0 && start2 < 0) {
			return "";
		} else if (start1 < start2 && start1 >= 0) {
			return parseNode(html, tag1, startOffStop);
		}
		return parseNode(html, tag2, startOffStop);
	}
	
	/**
	 * Splits the first img element's attributes on a quote-space and key on '="'. Any of src,
	 * data-src or data-lazy sets the source, and a later one overwrites an earlier one.
	 */
	private Figure parseImage(String html) {
		// a story with no figure has no image
		if (html.indexOf("<img") < 0) {
			return new Figure("", "");
		}
		int off = html.indexOf("<img") + 4;
		int stop = html.indexOf(">", off);
		// stop - 1 drops the last attribute's closing quote: src="a.jpg" alt="x"> gives src a.jpg
		// and alt x.
		String elem = html.substring(off, stop - 1).trim();
		String key = "";
		String src = "";
		String alt = "";
		String[] attribs = elem.split("\" ");
		for (String ss : attribs) {
			String[] kv = ss.split("=\"");	
			key = kv[0];
			switch (key) {
			case "src":
			case "data-src":
			case "data-lazy":
				src = kv[1];
				break;
			case "alt":
				alt = kv[1];
				break;
			default:
			}
		}
		return new Figure(src, alt);
	}
	
	/**
	 * Narrows to the story-body div, then reads the headline, date and figure with one cursor,
	 * then up to 100 h2 or p blocks in page order. The place is guessed from the headline, the
	 * image alt text and the first paragraph. The story gets id "0" and an empty url.
	 */
	public Story parseStoryBBC(String html) {
		long time = - System.currentTimeMillis();
		int[] startOffStop = new int[1];
		String top = parseElement(html, "div class=\"story-body\"", 0);
		String head = parseNode(top, "h1", startOffStop);
		String stamp = parseNode(top, "div class=\"date date--v2", startOffStop);
		// With no figure the text is "" and parseImage returns an empty Figure.
		String figureHtml = parseNode(top, "figure", startOffStop);
		Figure figure = parseImage(figureHtml);
		ArrayList<String> body = new ArrayList<String>();
		for (int b = 0; b < 100; b ++) {
			String line = parseNodeFlexible(top, "h2", "p", startOffStop);
			if (line.isEmpty()) {
				break;
			}
			body.add(line);
		}
		String last = body.isEmpty() ? "" : body.get(body.size() - 1);
		// A final line containing this marker is dropped from the body.
		if (last.contains("@bbc")) {
			body.remove(last);
		}
		String place = parseCountry(head + figure.alternate + (body.isEmpty() ? "" : body.get(0)));
		time += System.currentTimeMillis();
		log("parse html " + time + "ms");
		return new Story("0", "", place, stamp, figure, head, body);
	}
	
	/**
	 * Returns the first country whose name or any alias occurs in the text, or "World" when none
	 * does; for example, an entry France with alias Paris turns "Floods in Paris" into "France".
	 */
	private String parseCountry(String text) {
		for (Map.Entry<String, String[]> country : countryAlias.entrySet()) {
			String name = country.getKey();
			if (text.contains(name)) {
				return name;
			} else {
				for (String alias : country.getValue()) {
					if (text.contains(alias)) {
						return name;
					}
				}
			}
		}
		return "World";
	}
	
	/**
	 * Keeps at most 12 stories and reads at most 100 items; items whose headline is marked video
	 * or audio are read but not kept.
	 */
	public ArrayList<Story> parseRssBBC(String html) {
		long time = - System.currentTimeMillis();
		int[] startOffStop = new int[1];
		ArrayList<Story> stories = new ArrayList<Story>();
		for (int p = 0; p < 100; p ++) {
			Story story = parseItem(html, startOffStop);
			if (story == null) {
				break;
			}
			if (!story.head.contains("VIDEO:") && !story.head.contains("AUDIO:")) {
				stories.add(story);
			}
			if (stories.size() >= 12) {
				break;
			}
		}
		time += System.currentTimeMillis();
		log("parse xml " + time + "ms");
		return stories;
	}
	
	/**
	 * Reads title, description, link and pubDate, in that order, from the start of the item's
	 * content. It then moves the cursor to the item's close, so the next call finds the following
	 * item. Returns null, with the cursor at -1, when no item remains.
	 */
	private Story parseItem(String html, int[] startOffStop) {
		
		int start = startOffStop[0];
		int tagStart = html.indexOf("<item", start);
		if (tagStart < 0) {
			startOffStop[0] = -1;
			return null;
		} else {
			int startOff = tagStart + 1 + "item".length();
			int stopOff = html.indexOf(">", startOff);
			int contentStart = stopOff + 1;
			int contentStop = html.indexOf("</item", contentStart);
			
			startOffStop[0] = contentStart;
			String head = parseNode(html, "title", startOffStop);
			String body = parseNode(html, "description", startOffStop);
			String link = parseNode(html, "link", startOffStop);
			String time = parseNode(html, "pubDate", startOffStop);
			startOffStop[0] = contentStop;
			
			if (head.startsWith("<![CDATA[")) {
				// Removes the 9-character CDATA opening and the 3-character "]]>" close, so
				// "<![CDATA[Hi]]>" becomes "Hi".
				head = head.substring(9, head.length() - 3);
			}
			int hash = link.indexOf("#");  // strip the URL fragment
			if (hash >= 0) {
				link = link.substring(0, hash);
			}
			String fetch = link.replace("bbc.co.uk", "bbc.com");
			// The id is the last path segment with its leading slash, for example "/world-123"
			// from ".../news/world-123".
			String oid = fetch.substring(fetch.lastIndexOf("/"));
			String place = parseCountry(head + body);
			ArrayList<String> lines = new ArrayList<String>();
			// The description becomes the only body line, and the figure stays null until a full
			// page is merged in.
			lines.add(body);
			return new Story(oid, fetch, place, time, null, head, lines);
		}
	}
	
	/**
	 * Starts scanning at the market index table and turns each row into a Quote, keeping only
	 * positive prices. If the table is missing, the -1 start makes the search begin at zero.
	 */
	public ArrayList<Quote> parseMarketBBC(String html) {
		long time = - System.currentTimeMillis();
		ArrayList<Quote> quotes = new ArrayList<Quote>();
		int tableStart = html.indexOf("table class=\"markets-index-table", 0);
		int[] startOffStop = new int[1];
		startOffStop[0] = tableStart;
		for (int p = 0; p < 100; p++) {
			Quote quote = parseQuote(html, startOffStop);
			if (quote == null) {
				break;
			}
			if (quote.price > 0) {
				quotes.add(quote);
			}
		}
		time += System.currentTimeMillis();
		log("parse market html " + time + "ms");
		return quotes;
	}
	
	/**
	 * Reads one table row: the link text names the index, the first cell is skipped, and the next
	 * three cells give value, change and percent. Afterwards the cursor sits at the last cell's
	 * close, where the search for the next row starts. A non-numeric cell makes Float.parseFloat
	 * throw NumberFormatException out of parseMarketBBC.
	 */
	private Quote parseQuote(String html, int[] startOffStop) {
		int start = html.indexOf("tr class=\"markets-index-table--row", startOffStop[0]);
		if (start < 0) {
			return null;
		} else {
			startOffStop[0] = start;
			// Decoding &amp; lets the name match mainIndex and the aliases.
			String place = parseNode(html, "a", startOffStop).replace("&amp;", "&");
			
			// skip the first cell
			parseNode(html, "td", startOffStop);
			
			String value = parseNode(html, "td", startOffStop);
			String change = parseNode(html, "td", startOffStop);
			String delta = parseNode(html, "td", startOffStop);
			
			String country = parseCountry(place);
			// values such as 24,512.3 carry thousands separators
			float price = Float.parseFloat(value.replace(",", ""));
			float change1 = Float.parseFloat(change.replace(",", ""));
			float change2 = Float.parseFloat(delta.replace(",", ""));
			int level = mainIndex.contains(place) ? 0 : 1;
			return new Quote(country, place, price, change1, change2, level);
		}
	}

	/**
	 * Collects the next "<tag" element's attributes into a map, leaving the cursor on its '>'.
	 * When the tag is absent it returns an empty map and sets the cursor to -1.
	 */
	public Map<String, String> parseAttrib(String html, String tag, int[] startOffStop) {
		HashMap<String, String> attribs = new HashMap<String, String>();
		int off = startOffStop[0];
		int tagStart = html.indexOf("<" + tag, off);
		if (tagStart < 0) {
			startOffStop[0] = -1;
		} else {
			int start = tagStart + tag.length() + 1;
			int stop = html.indexOf(">", start);
			startOffStop[0] = stop;
			String segment = html.substring(start, stop - 1).trim();
			String[] pairs = segment.split("\" ");
			for (String ss : pairs) {
				String[] kv = ss.split("=\"");	
				String key = kv[0];
				String value = kv[1];
				attribs.put(key, value);
			}
		}
		return attribs;
	}
	
}
