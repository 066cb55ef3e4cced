/*
 * Turns a chat question that contains "stock" plus ticker symbols or company-name words into
 * candlestick chart messages, and reloads a chart when its range row is touched. The classifier
 * maps words to symbols through a lazily loaded CSV table. readStockChart runs one loader per
 * symbol on a shared pool and passes each non-null series to a listener. The listener posts to the
 * chat view, where a StockPrice bubble is filled with candle, moving-average and volume metrics.
 * StockPrice computes its rectangle and row heights in layout, and draw and touch read those
 * stored values, so layout must run before them.
 */
package plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syrodex.language.QuestionParser;
import com.syrodex.math.Log;
import com.syrodex.math.Node;
import com.syrodex.math.UMath;
import com.syrodex.model.CandleSeries;
import com.syrodex.model.CsvData;
import com.syrodex.model.DateMetric;
import com.syrodex.model.Metric;
import com.syrodex.ui.CandleCharter;
import com.syrodex.ui.IClassifier;
import com.syrodex.ui.IDrawable;
import com.syrodex.ui.IText;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.Imager;
import com.syrodex.ui.Setting;
import com.syrodex.ui.Util;
import com.syrodex.view.ChatView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * plug-in for IEX stock chart
 *
 */

public class FinancePlugin {

    private final static int BUCKET = 4;
   	/**
   	 * Static and shared by every caller, so at most BUCKET loads run at once across all charts,
   	 * and further symbols wait in the pool's queue.
   	 */
   	private static ExecutorService ES = Executors.newFixedThreadPool( BUCKET );	   

	/**
	 * Blocks the calling thread until every loader has finished, because invokeAll waits for all
	 * tasks. The range is lowercased first, so "6M" becomes "6m". Series reach done in the order
	 * of the symbols list, not in completion order, and null results are skipped. Any exception,
	 * including one rethrown by f.get(), is caught and printed, and the series after it are not
	 * delivered.
	 */
	public static void readStockChart(Context c, List<String> symbols, String range, IValueListener done) {
		try {
			List<IEXStockChartLoader> tasks = new ArrayList<IEXStockChartLoader>();
			for(String s : symbols)
				tasks.add(new IEXStockChartLoader(s, range.toLowerCase()));

			List<Future<CandleSeries>> results = ES.invokeAll(tasks);
			// Keeps the axis with the most entries among the returned series; it is used only for
			// the log line below.
			DateMetric date = null;
			for (Future<CandleSeries> f : results) {
				CandleSeries series = f.get();
				if (series != null) {
					if(date == null)
						date = series.axis;
					else
					if(series.axis.size() > date.size())
						date = series.axis;
					done.onValue(series);
				}
			}
			Log.i("now %s .. %s", date.values[0], date.values[date.values.length - 1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static IClassifier getClassifier() {
		return new Classifier();
	}

    static class Classifier implements IClassifier {

		HashMap<String, String> knownSymbol = null;
		QuestionParser parser = new QuestionParser();

		/**
		 * The table is stored lowercased, so only lowercase words match. The word is first checked
		 * as a ticker, then against each full company name, then against each space-separated word
		 * of a name. When several names share a word, HashMap iteration order decides which symbol
		 * is returned. Returns null when nothing matches, and expects knownSymbol to be loaded.
		 */
		private String getSymbol(String word)
		{
			if (knownSymbol.keySet().contains(word))
				return word;
			for (String s : knownSymbol.keySet()) {
				String name = knownSymbol.get(s);
				if (name.equals(word))
					return s;
				String[] v = name.split(" ");
				for (String c : v)
					if (c.equals(word))
						return s;
			}
			return null;
		}

		/**
		 * The null check makes later calls do nothing. Column 0 is the ticker and column 1 the
		 * name, with suffixes stripped, so "Acme Corp." is stored as "acme". A repeated ticker
		 * keeps the last line's name.
		 */
		private void loadKnownSymbolsOnce(Context c) {
			if (knownSymbol == null) {
				knownSymbol = new HashMap<>(7000);
				String[] lines = Util.loadFile(c, "finance/symbols.csv").split("\n");
				for (String line : lines) {
					if (line.isEmpty())
						continue;
					String[] v = CsvData.parse(line);
					String symbol = v[0].trim();
					String companyName =
							v[1].replace(" Ltd.", "")
									.replace(" Corp.", "")
									.replace(", Inc.", "")
									.replace(" (The)", "");
					knownSymbol.put(symbol.toLowerCase(), companyName.toLowerCase());
				}
			}
		}

		@Override
		public boolean handle(String input, IDrawable oldAnswer, final ChatView chatview) throws Exception {
			List<String> words = parser.parse(input, null);
			if(words.contains("stock")) {
				words.remove("stock");
				if(knownSymbol == null)
					loadKnownSymbolsOnce(chatview.getContext());
				final ArrayList<String> symbols = new ArrayList<String>();
				for (String w : words) {
					String symbol = getSymbol(w);
					if (symbol != null)
						symbols.add(symbol);
				}
				if(symbols.size() < 1)
					return false;
				// This runs the loads synchronously inside handle, and each series is posted to
				// the view thread. With several symbols, one chart message is added per returned
				// series, each keeping its own symbol for a reload.
				readStockChart(chatview.getContext(), symbols, "6m", new IValueListener() {
					@Override
					public void onValue(Object value) {
						final CandleSeries series = (CandleSeries)value;
						chatview.post(new Runnable() {
							@Override
							public void run() {
								StockPrice d = new StockPrice();
								CandleCharter.Option option = new CandleCharter.Option();
								option.wantCandle = true;
								option.wantRangeSelector = true;
								option.wantValueTracking = true;
								option.wantTechnicalSelector = false;
								option.wantYRange = true;
								Metric[] m = { series.map.get("Candle"),
									series.map.get("SMA20"),
									series.map.get("SMA50"),
									series.map.get("Volume")
								};
								d.charter.setRange(series.axisRange);
								d.charter.setData(series.axis, m, -1, option);
								d.setContent(chatview, chatview.getAvatar(), input.toUpperCase(), null, null);
								chatview.addMessage(d);
								// Records the single symbol of this series, so a later range touch
								// reloads only this bubble's data.
								d.mSymbols = java.util.Collections.singletonList(series.symbol);
							}
						});
					}
				});
				return true;
			}
			return false;
		}
	}

    /**
     * A chat bubble that shows one candle chart with a range selector and a legend. Its geometry
     * is fixed by layout and reused by draw and touch.
     */
    static class StockPrice implements IDrawable {
		Bitmap avatar;
		Imager imager;
		CandleCharter charter = new CandleCharter();   
        RectF rect = new RectF(); 
   		float chartHeight = 0;
   		float rangeHeight = 0;
   		String text;
		ChatView parent;
		List<String> mSymbols;

		public void setText(String v) {
			text = v;
		}

		@Override
		public String getText() {
			return text;
		}
	
		public RectF getRect() {
			return rect;
		}

		public Node getModel() {
			return null;
		}

		@Override
		public IText getEditable() {
			return null;
		}

		@Override
		public boolean canDelete() {
			return true;
		}
		
		@Override
		public boolean canBookMark() {
			return true;
		}

		@Override
		public boolean isQuestion() {
			return false;
		}

		/**
		 * The imager and model arguments are ignored, and the imager is taken from parent. draw
		 * dereferences parent and imager, so this must be called before the first draw.
		 */
		public void setContent(ChatView parent, Bitmap avatar, String text, Imager imager, Node model) {
			this.parent = parent;
			this.avatar = avatar;
			this.text = text;
		    this.imager = parent.getImager();
		}

		/**
		 * The chart body is 87% of w, with px padding on each side, and its height is half that
		 * width minus the range row. The legend gets three text heights per row of four metrics.
		 * For example, with w=1000, th=30 and 4 metrics: bw=870, rangeHeight=36, chartHeight=399,
		 * legendHeight=90, and the bottom is top+10+30+36+399+90+40 = top+605. h is not used.
		 */
		@Override
		public void layout(Paint paint, float x, float y, float w, float h) {
			final float th = paint.getTextSize();
			final float px = th / 2;
			final float py = th / 3;
            final float bw = w * 0.87f;
            final float legendHeight =  3 * th * ((int)Math.ceil((double)charter.getMetricCount() / 4.0));
	        rangeHeight =  1.2f * th;
            chartHeight = (bw * 0.5f - rangeHeight);
			rect.left = avatar.getHeight() + x;
			rect.top = y;
			rect.right = rect.left + px + bw + px;
			rect.bottom = rect.top + py + th + rangeHeight + chartHeight + legendHeight + py + py + py + py;
		}
		
		@Override
		public void draw(Canvas canvas, Paint paint, boolean selected) {
		    
			final float th = paint.getTextSize();
			final float px = th / 2;
			final float py = th / 3;
            // A single legend row is used here, whatever height layout reserved.
            final float legendHeight =  3 * th;
			final float lineWidth = px / 8;

			final float x = rect.left;
			final float y = rect.top;
			final float w = rect.width();
			final float h = rect.height();

			float ty = y + py + th;

			paint.setColor(0xff999999); // question text
			paint.setTypeface(Setting.getNormalFont());
			canvas.drawText(text, x + px, ty, paint);
      
			// Text size changes for the chart and label and is reset to th at the end. Alignment
			// is reset to LEFT too, so the shared paint keeps its size and alignment for the next
			// drawable.
			paint.setTextSize(th * 0.85f);
			// The range row starts at y + th + 3*py. touch tests the same band, so the two offsets
			// must change together.
			charter.drawRange(canvas, paint, (int)(x + px), (int)(y + th + 3 * py), (int)(w - 4 * px), (int)rangeHeight);
		    charter.drawChart(canvas, paint, (int)(x + px), (int)(y + th + 3 * py + rangeHeight), (int)(w - 4 * px), (int)chartHeight);
		   	charter.drawLegend(canvas, paint, (int)(x + px), (int)(y + th + 3 * py + rangeHeight + chartHeight + 0.5f * th), (int)(w - 4 * px), (int)legendHeight);

			if (Setting.isDemo(parent.getContext())) {
				// The demo overlay is drawn in bubble-local coordinates, and save/restore undoes
				// the translate.
				canvas.save();
				canvas.translate(x, y);
				imager.drawDemo((int)w, (int)h, canvas, th * 2, lineWidth);
				canvas.restore();
			}

			paint.setColor(0xffcccccc); // source label
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setTextSize(th * 0.8f);
			canvas.drawText("source IEX", x + w - px, y + h - py, paint);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(th);
		}
		
	    @Override
	    public void touch(Paint paint, float mx, float my) {
	    	final float th = paint.getTextSize();
			final float px = th / 2;
			final float py = th / 3;

			final float x = rect.left;
			final float y = rect.top;

			// a touch in the range selector row reloads the chart for the chosen range
			if(UMath.between(my, y + th + 3 * py, y + th + 3 * py + rangeHeight)) { 
				String range = charter.hitTestRange(paint, mx, my);
				if(range != null)
					reloadStockChart(range, parent);
			}
			else
				charter.hitTestChart(paint, mx, my);
			
	    	parent.invalidate();
	    }

		/**
		 * Replaces this bubble's chart data in place rather than adding a new message. SMA20 and
		 * SMA50 are added only if present, since a short range may not yield them. The loads run
		 * on a thread of their own, so the touch does not wait for them.
		 */
		private void reloadStockChart(final String range, final ChatView chatview) {
			// readStockChart blocks in invokeAll, so running it on a fresh thread keeps the touch
			// handler from waiting.
			new Thread(() -> FinancePlugin.readStockChart(chatview.getContext(), mSymbols, range, new IValueListener() {
				@Override
				public void onValue(final Object value) {
					final CandleSeries series = (CandleSeries) value;
					chatview.post(new Runnable() {
						@Override
						public void run() {
							CandleCharter.Option option = new CandleCharter.Option();
							option.wantCandle = true;
							option.wantRangeSelector = true;
							option.wantValueTracking = true;
							option.wantTechnicalSelector = false;
							option.wantYRange = true;
							ArrayList<Metric> m = new ArrayList<>();
							m.add(series.map.get("Candle"));
							if(series.map.containsKey("SMA20"))
								m.add(series.map.get("SMA20"));
							if(series.map.containsKey("SMA50"))
								m.add(series.map.get("SMA50"));
							m.add(series.map.get("Volume"));
							// The order matches handle: the range is set before setData.
							charter.setRange(series.axisRange);
							charter.setData(series.axis, m.toArray(new Metric[m.size()]), -1, option);
							chatview.invalidate();
						}
					});
				}
			})).start();
		}
	}
}
