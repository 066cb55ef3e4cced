/*
 * Downloads a stock's price history as CSV, turns each row into a candle, merges candles into
 * coarser bars, and builds a CandleSeries with moving-average, Bollinger, MACD, RSI and W%R
 * metrics. call() first looks for a finished series with the same URL in a shared static cache,
 * then hands the 1d range to loadOneDay and every other range to loadRange. Both loaders fill six
 * parallel lists in step, let aggregate rewrite those lists in place, and pass them to newSeries,
 * which computes the indicators and decides whether to cache the result.
 */
package plugin;

import com.syrodex.math.UMath;
import com.syrodex.model.CandleMetric;
import com.syrodex.model.CandleSeries;
import com.syrodex.model.DateMetric;
import com.syrodex.model.Metric;
import com.syrodex.model.RangeMetric;
import com.syrodex.ui.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

public class IEXStockChartLoader implements Callable<CandleSeries> {

    /**
     * Finished series shared by every loader, oldest first; each access locks on the list itself,
     * and newSeries drops the oldest entry once it holds more than 80.
     */
    private static LinkedList<CandleSeries> cache = new LinkedList<>();
    private String mSymbol;   // "SPY"
    /**
     * Set to "TYO" by the constructor when the symbol is all digits; otherwise it stays empty.
     */
    private String mExchange = ""; // "TYO"
    private String mRange = "1d"; // "1d","3m","1y","5y","20y"

    /**
     * Symbol and range are normalised to upper and lower case so that equal requests build the
     * same URL and can hit the cache.
     */
    public IEXStockChartLoader(String symbol, String range) {
        mSymbol = symbol.toUpperCase();
        mRange = range.toLowerCase();

        // A symbol that parses as an int marks the TYO exchange; for any other symbol the parse
        // exception is swallowed and the exchange stays empty.
        try {
            Integer.parseInt(mSymbol);
            mExchange = "TYO";
        }
        catch (Exception e) { }
    }

    /**
     * Returns the cached series for this URL or loads it; a failed load returns null and is not
     * cached, so the next call downloads again.
     */
    public CandleSeries call()
    {
        String range = mRange;
        // The base address can be overridden with the iex.base system property; because the range
        // is part of the URL, the URL alone serves as the cache key.
        String url = String.format(System.getProperty("iex.base", "https://api.iextrading.com/1.0") + "/stock/%s/chart/%s?format=csv&chartInterval=1", mSymbol, range);

        // The lock is held only while scanning, not during the download that follows a miss.
        synchronized (cache) {
            for (CandleSeries s : cache)
                if (url.equals(s.dataUrl))
                    return s;
        }

        return range.equals("1d") ? loadOneDay(url, range) : loadRange(url, range);
    }

    /**
     * Parses minute rows, whose first two columns hold the date as yyyyMMdd and the time as HH:mm,
     * and merges them into five-minute candles.
     */
    private CandleSeries loadOneDay(String url, String range)
    {
        ArrayList<Date> dates = new ArrayList<Date>();
        ArrayList<Double> closes = new ArrayList<Double>();
        ArrayList<Double> highs = new ArrayList<Double>();
        ArrayList<Double> lows = new ArrayList<Double>();
        ArrayList<Double> opens = new ArrayList<Double>();
        ArrayList<Double> volumes = new ArrayList<Double>();

        SimpleDateFormat f;
        String prefix = "";
        f = new SimpleDateFormat("yyyyMMddHH:mm", Locale.US);

        try {
            String s = Util.loadUrl(url);

            // Row 0 is the CSV header, so parsing starts at 1; a row with too few columns or an
            // unparseable field throws before any add and is skipped, which keeps the six lists
            // the same length.
            String[] rows = s.split("\n");
            for (int i=1; i< rows.length; i++) {
                try {
                    String[] v = rows[i].split(",");

                    // Joining the two columns fits the pattern yyyyMMddHH:mm; the time is parsed
                    // in the JVM's default zone, the same zone aggregate's Calendar reads minutes
                    // in.
                    Date date = f.parse(prefix + v[0] + v[1]);
                    double high = Double.parseDouble(v[3]);
                    double low = Double.parseDouble(v[4]);
                    // Open and close come from columns 15 and 16, after the high, low and volume
                    // columns.
                    double open = Double.parseDouble(v[15]);
                    double close = Double.parseDouble(v[16]);
                    double volume = Double.parseDouble(v[6]);

                    dates.add(date);
                    highs.add(high);
                    lows.add(low);
                    opens.add(open);
                    closes.add(close);
                    volumes.add(volume);

                } catch(Exception e) {
                }
            }

            // merge minute candles into 5-minute candles
            aggregate(dates, highs, lows, opens, closes, volumes, new IAggregate(){
                // A candle starts at each minute divisible by 5, so rows 9:30 to 9:34 form one
                // candle and 9:35 begins the next; if the 9:35 row is missing, 9:36 joins the 9:30
                // candle.
                @Override
                public boolean canDivide(Calendar c)
                {
                    return c.get(Calendar.MINUTE) % 5 == 0;
                }
            });

            // The series is still built when every row was skipped; with no rows newSeries adds no
            // indicators.
            return newSeries(range, url, "America/New_York", dates, highs, lows, opens, closes, volumes);
        }
        catch(Exception e) { e.printStackTrace(); }
        // Reached only when the download or the series construction throws.
        return null;
    }

    /**
     * Parses daily rows with the date in column 0 and open, high, low, close and volume in columns
     * 1 to 5, then merges days into longer candles for ranges other than 3m and 6m.
     */
    private CandleSeries loadRange(final String url, final String range)
    {
        ArrayList<Date> dates = new ArrayList<Date>();
        ArrayList<Double> closes = new ArrayList<Double>();
        ArrayList<Double> highs = new ArrayList<Double>();
        ArrayList<Double> lows = new ArrayList<Double>();
        ArrayList<Double> opens = new ArrayList<Double>();
        ArrayList<Double> volumes = new ArrayList<Double>();

        SimpleDateFormat f;
        f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        try {
            String s = Util.loadUrl(url);

            String[] rows = s.split("\n");
            for (int i=1; i< rows.length; i++) {
                try {
                    String[] v = rows[i].split(",");

                    // Midnight is appended so the date-only column fits the full date-time
                    // pattern.
                    Date date = f.parse(v[0] + " 00:00:00");
                    double high = Double.parseDouble(v[2]);
                    double low = Double.parseDouble(v[3]);
                    double open = Double.parseDouble(v[1]);
                    double close = Double.parseDouble(v[4]);
                    double volume = Double.parseDouble(v[5]);

                    dates.add(date);
                    highs.add(high);
                    lows.add(low);
                    opens.add(open);
                    closes.add(close);
                    volumes.add(volume);

                } catch(Exception e) {
                }
            }

            // 3m and 6m keep one candle per trading day.
            if (!range.equals("3m") && !range.equals("6m"))
            {
                // merge daily candles into coarser candles for longer ranges
                aggregate(dates, highs, lows, opens, closes, volumes, new IAggregate(){
                    // the month of the row before, which the rows reach in order
                    int month = dates.isEmpty() ? -1 : dates.get(0).getMonth();

                    @Override
                    public boolean canDivide(Calendar c)
                    {
                        // canDivide returns true when the row begins a new candle; ranges other
                        // than the four listed fall through to true, so each day stays its own
                        // candle.
                        switch(range)
                        {
                            // Calendar numbers Sunday as 1, so the even days are Monday, Wednesday
                            // and Friday, giving candles for Monday to Tuesday, Wednesday to
                            // Thursday, and Friday.
                            case "1y": return c.get(Calendar.DAY_OF_WEEK) % 2 == 0;
                            case "2y": return c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
                            // Starts a candle only on a Monday in an even week of the month, as
                            // the default Calendar counts weeks, giving roughly two-week candles;
                            // a Monday in an odd week merges into the candle before it.
                            case "5y": return c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && c.get(Calendar.WEEK_OF_MONTH) % 2 == 0;
                            // A candle starts on each month's first trading day, which a
                            // weekend or holiday can move past the 1st.
                            case "20y":
                                // month holds the previous row's month because canDivide is called
                                // exactly once for each row after the first, in order; seeding it
                                // with row 0's month (Date and Calendar both count months from 0)
                                // keeps row 1 from starting a new candle.
                                boolean next = c.get(Calendar.MONTH) != month;
                                month = c.get(Calendar.MONTH);
                                return next;
                        }
                        return true;
                    }
                });
            }

            return newSeries(range, url, "America/New_York", dates, highs, lows, opens, closes, volumes);
        }
        catch(Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Decides, for the row whose time is set in c, whether it starts a new candle (true) or is
     * merged into the current one (false).
     */
    interface IAggregate { boolean canDivide(Calendar c); }

    /* time series */
    private void aggregate(ArrayList<Date> dates, ArrayList<Double> highs, ArrayList<Double> lows, ArrayList<Double> opens, ArrayList<Double> closes, ArrayList<Double> volumes, IAggregate cb)
    {
        // Merged candles are collected in new lists and copied back at the end, so nothing is lost
        // if canDivide is called on rows already merged.
        ArrayList<Date> adates = new ArrayList<Date>();
        ArrayList<Double> ahighs = new ArrayList<Double>();
        ArrayList<Double> alows = new ArrayList<Double>();
        ArrayList<Double> aopens = new ArrayList<Double>();
        ArrayList<Double> acloses = new ArrayList<Double>();
        ArrayList<Double> avolumes = new ArrayList<Double>();

        // Uses the JVM's default zone, matching the zone the loaders' SimpleDateFormats parsed the
        // dates in.
        Calendar c = Calendar.getInstance();

        int n = dates.size();
        for (int i=0; i<n; i++) {

            Date date = dates.get(i);
            double high = highs.get(i);
            double low = lows.get(i);
            double open = opens.get(i);
            double close = closes.get(i);
            double volume = volumes.get(i);

            // Row i opens a candle; each following row for which canDivide is false is folded in
            // and i advances with j, so when canDivide is true at j the outer i++ makes j the next
            // candle's first row. The opening row is never passed to canDivide.
            for (int j=i+1; j<n; j++, i++) {

                c.setTime(dates.get(j));
                if (!cb.canDivide(c))
                {
                    // merge
                    high = Math.max(high, highs.get(j));
                    // A merged candle keeps the first row's date and open, the highest high,
                    // lowest low, last close and summed volume; 10/12/9/11 with volume 100
                    // followed by 11/13/10/12 with volume 50 gives 10/13/9/12 with volume 150.
                    low = Math.min(low, lows.get(j));
                    close = closes.get(j);
                    volume += volumes.get(j);
                }
                else
                {
                    break;
                }
            }

            // Groups whose close is zero are not emitted.
            if (!UMath.zero(close))
            {
                adates.add(date);
                ahighs.add(high);
                alows.add(low);
                aopens.add(open);
                acloses.add(close);
                avolumes.add(volume);
            }
        }

        // Cleared and refilled rather than reassigned, because the callers keep and use these same
        // list objects.
        dates.clear();
        opens.clear();
        closes.clear();
        highs.clear();
        lows.clear();
        volumes.clear();

        dates.addAll(adates);
        opens.addAll(aopens);
        closes.addAll(acloses);
        highs.addAll(ahighs);
        lows.addAll(alows);
        volumes.addAll(avolumes);
    }

    /**
     * Wraps the lists in metrics keyed by name, adds indicators only when there are enough
     * candles, and caches the series unless it is intraday data fetched during trading hours.
     */
    private CandleSeries newSeries(String range, String url, String timeZone, ArrayList<Date> dates, ArrayList<Double> highs, ArrayList<Double> lows, ArrayList<Double> opens, ArrayList<Double> closes, ArrayList<Double> volumes)
    {
        int n = dates.size();
        HashMap<String, Metric> map = new HashMap<String, Metric>();
        map.put("Axis", new DateMetric("Date", "date", dates, range, timeZone));
        map.put("Candle", new CandleMetric(mSymbol, "", closes, opens, highs, lows));

        // SMA50 and EMA50 need more than 50 closes; the 20-period Bollinger bands are built from a
        // 20-period SMA and its rolling deviation.
        if (n > 50) {
            map.put("SMA20", new Metric("SMA20", "", getSMA(closes, 20)));
            map.put("SMA50", new Metric("SMA50", "", getSMA(closes, 50)));
            map.put("EMA20", new Metric("EMA20", "", getEMA(closes, 20)));
            map.put("EMA50", new Metric("EMA50", "", getEMA(closes, 50)));
            ArrayList<Double> sma = getSMA(closes, 20);
            ArrayList<Double> sigma = getSigma(closes, sma, 20);
            map.put("BB20", new RangeMetric("BB20±2σ", "", getBollingerUpper(sma, sigma, 20), getBollingerLower(sma, sigma, 20), false, null));
        }
        // MACD needs the 26-period EMA to exist; its signal line is a 9-period EMA of MACD, whose
        // 25 leading NaNs getEMA skips before seeding.
        if (n > 26) {
            ArrayList<Double> MACD = getMACD(closes, 26, 12);
            ArrayList<Double> signal = getEMA(MACD, 9);

            map.put("MACD", new RangeMetric("MACD (Right Axis)", "", MACD, signal, true, "Signal (Right Axis)"));
            map.put("RSI", new Metric("RSI14 (Right Axis)", "", getRSI(closes, 14)));
            map.put("W%R", new Metric("W%R10 (Right Axis)", "", getWR(closes, 10)));
        }
        map.put("Volume", new Metric("Volume (Right Axis)", "", volumes, true));

        CandleSeries series = new CandleSeries(mSymbol);
        series.axisRange = range;
        series.axis = (DateMetric)map.get("Axis");
        // Only candles and volume go into metrics; the indicators are reachable only through map.
        series.metrics = new Metric[]{ map.get("Candle"), map.get("Volume") };
        series.map = map;
        series.dataUrl = url;

        // intraday data is not cached while the market is open
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        c.setTimeInMillis(System.currentTimeMillis());
        // Hour as a fraction in the given zone, e.g. 10:45 gives 10 + 45/60 = 10.75; 9.5 to 16.0
        // spans 9:30 to 16:00.
        double hour = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) * 1. / 60.;
        boolean marketOpen = range.equals("1d") && UMath.between(hour, 9.5, 16.0);

        if (!marketOpen)
        {
            synchronized (cache) {
                cache.add(series);
                // Evicts the oldest insertion once the cache exceeds 80, so it holds at most 80
                // series.
                if (cache.size() > 80)
                    cache.removeFirst();
            }
        }
        return series;
    }

    /**
     * Output is aligned with closes: NaN for each leading NaN input and for the first range-1
     * points of the window, then a seed equal to the mean of the first range valid values, then
     * prev + w·(x − prev) with w = 2/(range+1), e.g. 2/21 ≈ 0.095 for range 20.
     */
    private ArrayList<Double> getEMA(ArrayList<Double> closes, int range)
    {
        ArrayList<Double> v = new ArrayList<Double>();
        int offset;
        // Skipping leading NaNs lets this run on a series such as MACD that starts with NaN.
        for (offset=0; Double.isNaN(closes.get(offset)); offset++)
            v.add(Double.NaN);
        for (int i=0; i<range-1; i++)
            v.add(Double.NaN);

        // With too few valid values only the NaN prefix is returned.
        if (offset+range < closes.size()) {

            double sum = 0;
            double f = 1. / range;
            for (int i=offset; i<offset+range; i++)
                sum += closes.get(i);
            v.add(sum * f);
            double w = 2. / (1 + range);

            int n = closes.size();
            for (int i=offset+range; i<n; i++) {
                double prev = v.get(v.size()-1);
                v.add((closes.get(i)-prev)*w+prev);
            }
        }
        return v;
    }

    /**
     * Fast EMA over range (12 here) minus slow EMA over divergence (26 here), NaN until the slow
     * EMA exists at index 25.
     */
    private ArrayList<Double> getMACD(ArrayList<Double> closes, int divergence, int range)
    {
        ArrayList<Double> ema12 = getEMA(closes, range);
        ArrayList<Double> ema26 = getEMA(closes, divergence);

        ArrayList<Double> v = new ArrayList<Double>();
        int n = closes.size();
        for (int i=0; i<n; i++)
            if (Double.isNaN(ema26.get(i)))
                v.add(Double.NaN);
            else
                v.add(ema12.get(i) - ema26.get(i));
        return v;
    }

    /**
     * MACD minus signal at each index, NaN wherever the signal is NaN; signal must be at least as
     * long as MACD.
     */
    private ArrayList<Double> getHistogram(ArrayList<Double> MACD, ArrayList<Double> signal) {

        ArrayList<Double> v = new ArrayList<Double>();
        int n = MACD.size();
        for (int i=0; i<n; i++)
            if (Double.isNaN(signal.get(i)))
                v.add(Double.NaN);
            else
                v.add(MACD.get(i) - signal.get(i));
        return v;
    }

    /**
     * Rolling mean: NaN for the first range-1 indexes, then each step drops the close leaving the
     * window and adds the new one; for range 20, index 19 averages closes 0 to 19 and index 20
     * averages 1 to 20.
     */
    private ArrayList<Double> getSMA(ArrayList<Double> closes, int range) {

        ArrayList<Double> v = new ArrayList<Double>();
        for (int i=0; i<range-1; i++)
            v.add(Double.NaN);

        if (range < closes.size()) {

            double sum = 0;
            double f = 1. / range;
            for (int i=0; i<range; i++)
                sum += closes.get(i);
            v.add(sum * f);

            int n = closes.size();
            for (int i=range; i<n; i++) {
                sum -= closes.get(i-range);
                sum += closes.get(i);
                v.add(sum * f);
            }
        }
        return v;
    }

    /**
     * Rolling standard deviation of close minus sma: deviations start at index range, and each
     * output from index 2·range−1 takes the last range squared deviations divided by range−1; for
     * range 20 the first value is at index 39, from deviations 20 to 39.
     */
    private ArrayList<Double> getSigma(ArrayList<Double> closes, ArrayList<Double> sma, int range)
    {
        ArrayList<Double> squaredDiffs = new ArrayList<Double>();
        for (int i=0; i<range; i++)
            squaredDiffs.add(Double.NaN);

        int n = closes.size();
        for (int i=range; i<n; i++) {
            double d = closes.get(i) - sma.get(i);
            squaredDiffs.add(d*d);
        }

        ArrayList<Double> v = new ArrayList<Double>();
        for (int i=0; i<range*2-1; i++)
            v.add(Double.NaN);

        double f = 1. / (range-1);
        double sum = 0;
        for (int i=range; i<range*2; i++)
            sum += squaredDiffs.get(i);
        v.add(Math.sqrt(sum * f));

        for (int i=range*2; i<n; i++) {
            sum -= squaredDiffs.get(i-range);
            sum += squaredDiffs.get(i);
            v.add(Math.sqrt(sum * f));
        }
        return v;
    }

    /**
     * sma + 2σ at each index after range−1 NaNs, keeping alignment with sma; where σ is NaN the
     * sum is NaN too, so for range 20 the band starts at index 39.
     */
    private ArrayList<Double> getBollingerUpper(ArrayList<Double> sma, ArrayList<Double> sigma, int range)
    {
        ArrayList<Double> v = new ArrayList<Double>();
        for (int i=0; i<range-1; i++)
            v.add(Double.NaN);

        if (range < sma.size()) {
            int n = sma.size();
            for (int i=range-1; i<n; i++) {
                v.add(sma.get(i) + 2 * sigma.get(i));
            }
        }
        return v;
    }

    /**
     * Mirror of the upper band: sma − 2σ, with the same NaN prefix and alignment.
     */
    private ArrayList<Double> getBollingerLower(ArrayList<Double> sma, ArrayList<Double> sigma, int range)
    {
        ArrayList<Double> v = new ArrayList<Double>();
        for (int i=0; i<range-1; i++)
            v.add(Double.NaN);

        if (range < sma.size()) {
            int n = sma.size();
            for (int i=range-1; i<n; i++) {
                v.add(sma.get(i) - 2 * sigma.get(i));
            }
        }
        return v;
    }

    /**
     * Seeds average gain and loss from the changes between closes 0 and range−1, scaled by
     * 1/range, then smooths each new change as avg = ((range−1)·avg + change)/range. RSI = 100 −
     * 100/(1 + gain/loss): zero loss gives Infinity and RSI 100, and zero gain with zero loss
     * gives NaN.
     */
    private ArrayList<Double> getRSI(ArrayList<Double> closes, int range)
    {
        ArrayList<Double> v = new ArrayList<Double>();
        for (int i=0; i<range-1; i++)
            v.add(Double.NaN);

        if (range < closes.size()) {

            double gain, loss, G, L, diff;
            double f = 1. / range;
            gain = loss = 0;
            for (int i=1; i<range; i++) {
                diff = closes.get(i) - closes.get(i-1);
                if (diff > 0) gain += diff;
                else loss += Math.abs(diff);
            }
            gain *= f;
            loss *= f;
            v.add(100 - 100. / (1 + gain / loss));

            int n = closes.size();
            for (int i=range; i<n; i++) {
                G = L = 0;
                diff = closes.get(i) - closes.get(i-1);
                if (diff > 0) G = diff;
                else L = Math.abs(diff);

                gain = ((range-1) * gain + G) * f;
                loss = ((range-1) * loss + L) * f;
                v.add(100 - 100. / (1 + gain / loss));
            }
        }
        return v;
    }

    /**
     * For each window of range closes ending at k, −100·(max − close)/(max − min): 0 when the
     * close is the window's high, −100 at its low, and NaN when every close in the window is
     * equal.
     */
    private ArrayList<Double> getWR(ArrayList<Double> closes, int range)
    {
        ArrayList<Double> v = new ArrayList<Double>();
        for (int i=0; i<range-1; i++)
            v.add(Double.NaN);

        if (range < closes.size()) {

            int n = closes.size();
            for (int k=range-1; k<n; k++)
            {
                double max = -Double.MAX_VALUE;
                double min = Double.MAX_VALUE;
                for (int i=k-(range-1); i<=k; i++)
                {
                    max = Math.max(closes.get(i), max);
                    min = Math.min(closes.get(i), min);
                }

                v.add(-100 * (max - closes.get(k)) / (max - min));
            }
        }
        return v;
    }

}
