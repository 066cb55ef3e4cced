/*
 * Answers chat inputs that name an economic indicator by charting it for the countries mentioned.
 * StatsSubject finds the first known metric name contained in the input and loads that metric's
 * CSV file once, caching it. QuestionParser then picks country names from the rest of the input,
 * using the GDP table's keys as its vocabulary. The result is a Stat message whose Charter holds
 * one series per country; Stat sizes itself in layout, then draws the title, chart, legend and
 * source note.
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
import com.syrodex.model.CsvData;
import com.syrodex.model.Metric;
import com.syrodex.ui.Charter;
import com.syrodex.ui.IClassifier;
import com.syrodex.ui.IDrawable;
import com.syrodex.ui.IText;
import com.syrodex.ui.Imager;
import com.syrodex.ui.Setting;
import com.syrodex.view.ChatView;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class EconomicPlugin
{
	public static IClassifier getClassifier()
	{
		return new StatsSubject();
	}

	static class StatsSubject implements IClassifier
	{
		QuestionParser parser = new QuestionParser();
		Set<String> countries;
		HashMap<String, CsvData> indices = new HashMap<String, CsvData>();
		/**
		 * Order matters: matching takes the first name the input contains, so "gdp per capita"
		 * must come before "gdp" or it could never be chosen. The unit is passed on to the CSV
		 * reader.
		 */
		Metric[] knownMetrics = new Metric[] {
				new Metric("gdp per capita", "$", 0),
				new Metric("gdp", "$", 0),
				new Metric("interest rate", "%", 0),
				new Metric("inflation", "%", 0),
				new Metric("cpi", "%", 0),
				new Metric("unemployment", "%", 0),
				new Metric("population", "", 0),
		};

		private CsvData readCsv(Context c, String index)
		{
			// Only known metrics are read; spaces become underscores, so "interest rate" reads
			// economic/interest_rate.csv. A name missing from knownMetrics is never cached and
			// yields null.
			if (!indices.containsKey(index))
			{
				for (Metric m : knownMetrics)
				{
					if (m.name.equals(index))
					{
						Log.i("Plugin read economic/" + index.replace(" ", "_") + ".csv");
						CsvData csv = new CsvData();
						csv.read(c, "economic/" + index.replace(" ", "_") + ".csv", m.unit);
						indices.put(index, csv);
						break;
					}
				}

			}
			return indices.get(index);

		}

		@Override
		public boolean handle(String input, IDrawable oldAnswer, ChatView chatview) throws Exception
		{
			CsvData gdp = readCsv(chatview.getContext(), "gdp");
			CsvData csv = null;
			List<String> words = null;
			// The GDP table is loaded first on every input because its country keys are what the
			// parser matches against.
			countries = gdp.map.keySet();

			for (Metric m : knownMetrics)
			{
				String index = m.name;
				// Matching is case-sensitive. The metric name is cut out before parsing so its
				// words are not taken as countries; with no match the method returns false and
				// adds nothing.
				if (input.equals(index) || input.contains(index))
				{
					csv = readCsv(chatview.getContext(), index);
					words = parser.parse(input.replace(index, ""), countries);
					break;
				}
			}
			if (csv != null)
			{
				List<String> countryNames = parser.getCountries(csv, words);
				Metric[] metrics = new Metric[countryNames.size()];

				int i = 0;
				for (String c : countryNames)
				{
					metrics[i++] = csv.map.get(c);
					Log.i("Plugin " + c + " " + csv.map.get(c));
				}
				Stat stat = new Stat();
				stat.charter.setData(csv.year, metrics);
				stat.setContent(chatview, chatview.getAvatar(), input.toUpperCase(), null, null);
				chatview.addMessage(stat);
				return true;
			}
			return false;
		}
	}

	static class Stat implements IDrawable
	{
		ChatView parent;
		String text;
		Bitmap avatar;
		Imager imager;
		Charter charter = new Charter();

		RectF rect = new RectF();
		float chartHeight = 0;

		@Override
		public void setText(String v)
		{
			text = v;
		}

		@Override
		public String getText()
		{
			return text;
		}

		@Override
		public RectF getRect()
		{
			return rect;
		}

		public Node getModel()
		{
			return null;
		}

		@Override
		public IText getEditable()
		{
			return null;
		}

		@Override
		public boolean canDelete()
		{
			return true;
		}

		@Override
		public boolean canBookMark()
		{
			return true;
		}

		@Override
		public boolean isQuestion()
		{
			return false;
		}

		public void setContent(ChatView parentView, Bitmap av, String t, Imager img, Node m)
		{
			parent = parentView;
			avatar = av;
			text = t;
			imager = parent.getImager();
		}

		@Override
		public void layout(Paint paint, float x, float y, float canvasWidth, float canvasHeight)
		{
			float th = paint.getTextSize();
			float px = th / 2;
			float py = th / 3;
			float w = canvasWidth * 0.87f;

			// The legend gets three text lines per row of four series: 5 series at text size 30
			// need 2 rows, so 180 px. The chart is half the bubble width, which is 87% of the
			// canvas.
			float legendHeight = 3 * th * (int) Math.ceil((1.0 * charter.getMetricCount() / 4));
			chartHeight = 0.5f * w;

			// The bubble starts one avatar height right of x; its height sums the title line,
			// chart, legend and four py gaps.
			rect.left = x + avatar.getHeight();
			rect.top = y;

			rect.right = rect.left + px + w + px;
			rect.bottom = rect.top + py + th + chartHeight + legendHeight + py + py + py;

		}

		@Override
		public void draw(Canvas canvas, Paint paint, boolean selected)
		{
			float th = paint.getTextSize();
			float px = th / 2;
			float py = th / 3;
			float legendHeight = 3 * th;
			float penWidth = px / 8;
			float x = rect.left;
			float y = rect.top;
			float w = rect.width();
			float h = rect.height();

			// draw question
			float qy = y + py + th;

			paint.setColor(0xFF999999);
			paint.setTypeface(Setting.getNormalFont());
			canvas.drawText(text, x + px, qy, paint);

			// Chart and legend use a smaller font below the title; size and left alignment are set
			// back at the end because the paint comes from the caller.
			paint.setTextSize(th * 0.85f);
			charter.drawLine(canvas, paint, (int) (x + px), (int) (y + th + 3 * py), (int) (w - 4 * px), (int) chartHeight);
			charter.drawLegend(canvas, paint, (int) (x + px), (int) (y + th + 3 * py + chartHeight + 0.5f * th), (int) (w - 4 * px),
					(int) legendHeight);


			if (Setting.isDemo(parent.getContext()))
			{
				// Translating lets the demo overlay draw in the message's own coordinates; restore
				// undoes it.
				canvas.save();
				canvas.translate(x, y);

				imager.drawDemo((int) w, (int) h, canvas, th * 2, penWidth);

				canvas.restore();
			}

			paint.setColor(0xFFCCCCCC);
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setTextSize(th * 0.8f);
			canvas.drawText("source World Bank", x + w - px, y + h - py, paint);

			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(th);

		}

		@Override
		public void touch(Paint paint, float x, float y)
		{
			charter.hitTest(paint, x, y);
			parent.invalidate();
		}
	}
}
