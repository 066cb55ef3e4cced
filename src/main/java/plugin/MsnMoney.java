/*
 * Scrapes a stock's key-statistics page and turns its embedded chart data into Series keyed by
 * section name. get fetches the page, reads the data-bar-chart attribute of the tab container
 * twice, unescapes and parses it as JSON, and passes each named section to extract, which builds a
 * year axis and one metric per line series.
 */
package plugin;

import com.syrodex.html.Fetcher;
import com.syrodex.html.Parser;
import com.syrodex.model.Metric;
import com.syrodex.model.Series;
import com.syrodex.model.YearMetric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsnMoney {

    Fetcher f;
    Parser p;

    private static void log(Object obj)
    {
        System.out.println(obj);
    }

    public MsnMoney()
    {
        f = new Fetcher(10240);
        p = new Parser(new HashMap<String, String[]>());
    }

    /**
     * Parses a two-digit year; SimpleDateFormat places it in the century within 80 years before
     * and 20 years after the present.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yy");

    public HashMap<String, Series> get(String symbol) throws Exception
    {
        HashMap<String, Series> series = new HashMap<>();

        String url = "http://www.msn.com/en-us/money/stockdetails/analysis/fi-126.1." + symbol.toUpperCase();
        String html = f.fetch(url, 3);

        // The same one-element offset array goes to both parseAttrib calls, so any position it
        // records carries over to the second lookup.
        int[] offset = new int[1];
        Map<String, String> v = p.parseAttrib(html, "div class=\"keystatsview tabber-container\"", offset);
        String jsonString = v.get("data-bar-chart");
        // The attribute holds JSON with HTML-escaped quotes, restored here before parsing; a
        // missing attribute gives null and this call then throws.
        jsonString = jsonString.replaceAll("&quot;", "\"");

        JSONObject json = new JSONObject(jsonString);
        extract(json, "growth", series);
        extract(json, "profitability", series);
        extract(json, "price_ratios", series);

        v = p.parseAttrib(html, "div class=\"keystatsview tabber-container\"", offset);
        jsonString = v.get("data-bar-chart");
        jsonString = jsonString.replaceAll("&quot;", "\"");

        json = new JSONObject(jsonString);
        extract(json, "financial_health", series);
        extract(json, "efficiencies", series);

        return series;
    }

    private void extract(JSONObject json, String field, HashMap<String, Series> series) throws Exception
    {
        // Each section is itself a JSON string; every backslash is removed before it is parsed.
        JSONObject dataset = new JSONObject(json.getString(field).replaceAll("\\\\",""));
        JSONArray xlabels = dataset.getJSONArray("xLabels");
        YearMetric axis = new YearMetric("Date", "", xlabels.length());
        for (int i=0; i<xlabels.length(); i++) {
            String d = xlabels.getString(i);
            // Only the last two characters of each label are used, read as a year.
            axis.values[i] = df.parse(d.substring(d.length() - 2));
        }

        JSONArray list = dataset.getJSONArray("lineSeriesList");
        ArrayList<Metric> metrics = new ArrayList<>();
        for (int k=0; k<list.length(); k++) {
            JSONObject it  = list.getJSONObject(k);
            JSONArray values = it.getJSONArray("dataSeries");
            Metric m = new Metric(it.getString("legend"), "", values.length());
            for (int i=0; i<values.length(); i++) {
                // Missing entries default to "0" and literal null values become 0, so gaps appear
                // as zeros.
                String v = values.optString(i,"0");
                m.values[i] = "null".equals(v) ? 0 : Double.parseDouble(v);
            }
            metrics.add(m);
        }

        // A repeated field name replaces the earlier Series.
        series.put(field, new Series(field, axis, metrics));
    }
}
