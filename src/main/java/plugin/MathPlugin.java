/*
 * Classifies a typed math input in a chat view and builds the reply bubbles for it.
 * MathSubject.handle parses the input with its own Parser, Evaluator and Classifier, then adds one
 * of two kinds of bubble. For numeric evaluation or a linear equation it adds an Answer holding a
 * chain of equal steps. Otherwise it adds a Graph holding the formulas plus derived derivative,
 * integral and quadratic-root lines. Every bubble is a Question subclass with the same protocol:
 * layout sizes rect (and any hit rectangles) from the paint's text size, draw paints inside rect,
 * and touch reacts to taps.
 */
package plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;

import com.syrodex.math.Classifier;
import com.syrodex.math.Evaluator;
import com.syrodex.math.Log;
import com.syrodex.math.Node;
import com.syrodex.math.Parser;
import com.syrodex.math.UMath;
import com.syrodex.newton.R;
import com.syrodex.ui.Animator;
import com.syrodex.ui.IClassifier;
import com.syrodex.ui.IDrawable;
import com.syrodex.ui.IGraphContent;
import com.syrodex.ui.ILoadable;
import com.syrodex.ui.IText;
import com.syrodex.ui.Setting;
import com.syrodex.ui.Util;
import com.syrodex.view.ChatView;
import com.syrodex.view.Question;
import com.syrodex.view.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class MathPlugin {
	/**
	 * IClassifier for math input; one instance keeps a single Evaluator shared by its Parser and
	 * Classifier.
	 */
	static class MathSubject implements IClassifier {
		@Override
		public boolean handle(String input, IDrawable oldAnswer, ChatView chatview) throws Exception {
			boolean handled = false;
			Context context = chatview.getContext();
			
			// Filled by isLinearEquation with the three nodes that solve takes.
			Node v[] = new Node[3];
			mEvaluator.beginDocument();
			ArrayList<Node> fxs = mParser.parse(input);
			
			// symbolic eval
			if(mClassifier.isSymbolicEval(input) && fxs.size() == 1) {
				// The argument count picks the missing left side: one argument gives "y=", two
				// give "z=", so an input with one argument is graphed as a curve and one with two
				// as a surface. The rewritten text is put back into the current message and
				// reparsed, so later steps see the full equation.
				String args[] = mEvaluator.getFunctionArgs(mParser.parse(input).get(0), true);
				
				switch(args.length) {
				case 1: input = "y=" + input; break;
				case 2: input = "z=" + input; break;
				default: return false;
				}
				chatview.getCurrentMessage().getEditable().setText(input);
				fxs = mParser.parse(input);
			} 

			// numeric eval
			if(mClassifier.isNumericEval(input)) {
				// Only the last parsed formula is evaluated; the nodes of the result are the
				// intermediate steps of the chain.
				Node fx = fxs.get(fxs.size()-1);
				Node symbol = mEvaluator.evals(fx);
				ArrayList<Node> fx2 = new ArrayList<Node>();
				// In demo mode, inputs that are not samples show only the first and the last step;
				// otherwise every step is shown.
				if(!Setting.isDemo(context) || (Setting.isDemo(context) && Setting.isSample(input))) {
					for(Node n : symbol.nodes) {
						fx2.add(n);
					}
				} else {
					fx2.add(symbol.first());
					fx2.add(symbol.last());
				}
				
				// The approximation is made on a clone so the exact last step stays unchanged, and
				// it is appended only if it differs, so a result that is already numeric is not
				// repeated.
				Node number = symbol.last().clone();
				mEvaluator.approximate(number);
				if(!number.equals(symbol.last())) {
					fx2.add(number);
				}
				
				String s = context.getString(R.string.eval_numeric);
				chatview.addMessage(MathPlugin.newAnswer(chatview, s, Node.newEqual(fx2)));
				handled = true;

			// linear equation
			} else if(mClassifier.isLinearEquation(input, v)) {
				ArrayList<Node> fx3 = mEvaluator.solve(v[0], v[1], v[2]);
				ArrayList<Node> fx2 = new ArrayList<Node>();
				if(!Setting.isDemo(context) || (Setting.isDemo(context) && Setting.isSample(input))) {
					for(Node n : fx3) {
						fx2.add(n);
					}
				} else {
					// Same demo trimming as above: only the first and the last solution steps.
					fx2.add(fx3.get(0));
					fx2.add(fx3.get(fx3.size() - 1));
				}
				
				String s = context.getString(R.string.linear_equation);
				chatview.addMessage(MathPlugin.newAnswer(chatview, s, Node.newYield(fx2)));
				handled = true;
				
			} else {
				// Collects every argument name that any parsed function uses, for the filter
				// below.
				HashSet<String> symbols = new HashSet<String>();
				for(Node n : fxs) {
					String args[] = mEvaluator.getFunctionArgs(n, false);
					for(String arg : args) {
						symbols.add(arg);
					}
				}
				
				ArrayList<Node> p = new ArrayList<Node>();
				// Drops each equation whose left side has no sub-nodes or whose leading name is
				// also used as an argument somewhere, so p keeps only the formulas that get
				// classified and labelled.
				for(Node f : fxs) {
					Node lhs = f.nodes[0];
					if(lhs.nodes == null || symbols.contains(lhs.nodes[0].name)) {
						continue;
					}
					p.add(f);
				}
				
				// p must be non-empty here, or get(0) throws; lhs is the left side of the first
				// kept formula.
				Node lhs = p.get(0).first();
				
				// The first three names on the left side are lower-cased, with an empty string
				// standing in for a missing one, so the startsWith checks below never see null.
				String s1 = (lhs.nodes.length >= 1 ? lhs.nodes[0].name.toLowerCase(Locale.getDefault()) : "");
				String s2 = (lhs.nodes.length >= 2 ? lhs.nodes[1].name.toLowerCase(Locale.getDefault()) : "");
				String s3 = (lhs.nodes.length >= 3 ? lhs.nodes[2].name.toLowerCase(Locale.getDefault()) : "");
				String type;
				// The label starts as explicit and is then refined. For example, "r(t)=..." as a
				// curve gives s1 "r" and a polar label. "x(t)=..." gives a parametric label, and
				// an implicit curve wins over both.
				if(mClassifier.isCurve(p) || mClassifier.isImplicitCurve(p)) {
					type = context.getString(R.string.explicit_curve);
					if(mClassifier.isImplicitCurve(p)) {
						type = context.getString(R.string.implicit_curve);
					}
					else if(s1.startsWith("x") || s2.startsWith("y")) {
						type = context.getString(R.string.parametric_curve);
					}
					else if(s1.startsWith("r")) {
						type = context.getString(R.string.polar_curve);
					}
				} else {
					type = context.getString(R.string.explicit_surface);
					if(mClassifier.isImplicitSurface(p)) {
						type = context.getString(R.string.implicit_surface);
					}
					else if(s1.startsWith("x") || s2.startsWith("y") || s3.startsWith("z")) {
						type = context.getString(R.string.parametric_surface);
					}
					
					// goto 3D Demo
					if(Setting.isDemo(context) && !Setting.isSample(input)) {
						if(!Setting.isShowingDemo3D()) {
							Setting.setShowingDemo3D(true);
						}
					}	
				}
				
				// derivative
				if(mClassifier.isExplicitCurve(fxs) && fxs.size() == 1) {
					Node z = lhs.first();
					Node x = lhs.second();
					Node fx = p.get(0).second();
					
					ArrayList<Node> deriv = new ArrayList<Node>();
					// Builds the label as the function name with a prime, applied to the variable,
					// for example y'(x).
					deriv.add(Node.newFunction(z + "'", x.name));
					
					// The derivative is simplified by evals, and only its last step is kept.
					deriv.add(mEvaluator.evals(mEvaluator.deriv(fx, x)).last() );
					fxs.add(Node.newEqual(deriv));
					
					// integral
					ArrayList<Node> integ = new ArrayList<Node>();
					Node integral = mEvaluator.integral(fx, x);
					// A null integral means no symbolic antiderivative was found. The definite
					// integral over 0..1 is then computed numerically and shown instead.
					if(integral != null) {
						// Indefinite form: the integral of fx with respect to x on the left, and
						// the simplified antiderivative plus the constant C on the right.
						integ.add(new Node("fx", new Node("∫"), fx, x));
						integ.add(Node.newAdd(mEvaluator.evals(integral).last(), new Node("C")));
						fxs.add(Node.newEqual(integ));
					} else {
						Node definite = new Node(mEvaluator.integralf(fx, x, 0.0, 1.0));
						
						// The label names the function and its variable with the bounds 0 and 1,
						// matching the integralf call above.
						integ.add(Node.newFunction("∫", z.name + "(" + x.name + ")", x.name, "0", "1"));
						integ.add(definite);
						fxs.add(Node.newEqual(integ));
					}
				}
				
				// partial derivative
				if(mClassifier.isExplicitSurface(fxs) && fxs.size() == 1) {
					Node z = lhs.first();
					Node x = lhs.second();
					Node y = lhs.at(2);
					Node fx = p.get(0).second();
					
					ArrayList<Node> deriv = new ArrayList<Node>();
					// Left side written as ∂z over ∂x, built from plain name nodes.
					deriv.add(Node.newDiv(new Node("∂"+z), new Node("∂"+x)));
					deriv.add(mEvaluator.evals(mEvaluator.deriv(fx, x)).last());
					fxs.add(Node.newEqual(deriv));
					
					ArrayList<Node> deriv2 = new ArrayList<Node>();
					deriv2.add(Node.newDiv(new Node("∂"+z), new Node("∂"+y)));
					deriv2.add(mEvaluator.evals(mEvaluator.deriv(fx, y)).last());
					fxs.add(Node.newEqual(deriv2));
				}
				
				// roots
				double coeff[] = new double[3];
				if(mClassifier.isQuadraticEquation(input, coeff)) {
					lhs.first();
					// w is the variable, used to name the two roots w1 and w2.
					Node w = lhs.second();

					Node a = new Node(coeff[0]);
					Node b = new Node(coeff[1]);
					Node c = new Node(coeff[2]);
					// The roots follow (-b ∓ sqrt(b² - 4ac)) / (2a), where newMul(newNeg(), 4, a,
					// c) gives the -4ac term. For a=1, b=-3, c=2: sqrt(9-8)=1, so t1=(3-1)/2=1 and
					// t2=(3+1)/2=2.
					Node denominator = Node.newMul(new Node(2.0), a);
					Node sqrt = Node.newSqrt(Node.newAdd(Node.newSquare(b), Node.newMul(Node.newNeg(), new Node(4.0), a, c)));

					Node t1 = Node.newDiv(Node.newAdd(Node.newNeg(b), Node.newNeg(sqrt)), denominator);
					Node t2 = Node.newDiv(Node.newAdd(Node.newNeg(b), sqrt), denominator);
					fxs.add(Node.newEqual(makeRoot(w.name+"1", t1)));
					fxs.add(Node.newEqual(makeRoot(w.name+"2", t2)));
				}
				
				// When an earlier graph is being replaced, oldAnswer must be an IGraphContent;
				// newGraph then carries over its alpha, colour, camera and tool.
				IGraphContent oldContent = oldAnswer != null ? (IGraphContent)oldAnswer : null;
				chatview.addMessage(newGraph(chatview, type, input, null, Node.newYield(fxs), oldContent));
				// The message right after the hot index is read back as the graph just added, and
				// it is opened for editing over its graph rectangle.
				IDrawable current = chatview.getMessage(chatview.getHotIndex() + 1);
				chatview.beginEdit(current, ((IGraphContent)current).getGraphRect(), 0);
				
				handled = true;
			}

			return handled;
		}
		
		/**
		 * Returns the chain name(), the formula, and its simplified last step, which newEqual
		 * turns into one line such as "x1 = ... = 1".
		 */
		private ArrayList<Node> makeRoot(String x, Node fx) {
			Evaluator evaluator = mParser.getEvaluator();
			Node symbol = evaluator.evals(fx).last();
			Node number = symbol.clone();
			evaluator.approximate(number);
			ArrayList<Node> roots = new ArrayList<Node>();
			roots.add(Node.newFunction(x));
			roots.add(fx);
			roots.add(symbol);
			return roots; 
		}
		
		/**
		 * Field initialisers run before this body, so mEvaluator already exists here; the parser
		 * and the classifier are both built around that same evaluator.
		 */
		MathSubject() {
			mParser = new Parser(mEvaluator);
			mClassifier = new Classifier(mParser);
		}
		
		Classifier mClassifier;
		Parser mParser;
		Evaluator mEvaluator = new Evaluator();
	};
	
	
	/**
	 * Text-only answer: with no imager and no model, Answer.layout takes its single-line branch
	 * and canBookMark is false.
	 */
	public static IDrawable newWelcome(ChatView parent) {
		Answer d = new Answer();
		d.setContent(parent, parent.getAvatar(), parent.getContext().getString(R.string.welcome_message), null, null);
		return d;
	}
		
	/**
	 * Answer whose model is drawn under the text line by the view's imager.
	 */
	static IDrawable newAnswer(ChatView parent, String text, Node m) {
		Answer d = new Answer();
		d.setContent(parent, parent.getAvatar(), text, parent.getImager(), m);
		return d;
	}

	/**
	 * The bitmap may be null, in which case Graph.draw puts the formulas straight under the header
	 * text.
	 */
	static IDrawable newGraph(ChatView parent, String text, String input, Bitmap bitmap, Node m, IGraphContent oldGraph) {
		Graph d = new Graph();
		d.setContent(parent, parent.getAvatar(), text, parent.getImager(), m);
		d.setBitmap(bitmap);
		d.setInput(input);

		if(oldGraph != null) {
			d.setAlpha(oldGraph.getAlpha());
			d.setColor(oldGraph.getColor());
			d.setCameraParams(oldGraph.getCameraParams());
			d.setTool(oldGraph.getTool());
		}
		
		return d;
	}
	
	/**
	 * Sample bubble with the "please try" text; its tiles and links are built on its first layout.
	 */
	public static IDrawable newSample(ChatView parent) {
		Sample d = new Sample();
		d.setContent(parent, parent.getAvatar(), parent.getContext().getString(R.string.please_try), null, null);
		return d;
	}

	public static IDrawable newRating(ChatView parent) {
		Rating d = new Rating();
		d.setContent(parent, parent.getAvatar(), parent.getContext().getString(R.string.please_rate), null, null);
		return d;
	}
	
	public static IDrawable newOffer(ChatView parent) {
		Offer d = new Offer();
		d.setContent(parent, parent.getAvatar(), parent.getContext().getString(R.string.offer), null, null);
		return d;
	}
	
	public static IDrawable newQuestion(ChatView parent, String text) {
		Question d = new Question();
		d.setContent(parent, parent.getAvatar(), text, null, null);
		return d;
	}
	
	/**
	 * Non-editable bubble that shows an icon, a title, a description and a localised price; a tap
	 * inside it opens the banner uri.
	 */
	static class Offer extends Question {
		static final class Banner {
			static final class Price {
				/**
				 * Holds a normal price, an offer price and a currency symbol for one country.
				 */
				public Price(double price, double offer, String ccy) {
					this.price = price;
					this.offer = offer;
					currency = ccy;
				}
				public double price;
				public double offer;
				public String currency;
			};
			public Banner(Bitmap bm, String title, String desc, String url, double normalPrice, double offerPrice, String currency) {
				icon = bm;
				this.title = title;
				this.desc = desc;
				uri = url;
				// Prices are keyed by country code: the given prices under the US entry and a
				// fixed entry for Japan.
				priceMap.put(Locale.US.getCountry(), new Price(normalPrice, offerPrice, currency));
				priceMap.put(Locale.JAPAN.getCountry(), new Price(1480, 980, "￥"));
			}
			public Price getPrice(Locale loc) {
				String ccy = loc.getCountry();
				// Any country without its own entry falls back to the US price.
				return priceMap.containsKey(ccy) ? priceMap.get(ccy) : priceMap.get(Locale.US.getCountry());
			}
			public Bitmap icon;
			public String title;
			public String desc;
			public String uri;
			public HashMap<String, Price> priceMap = new HashMap<String, Price>();
		};
		
		Banner banner;
		
		@Override
		public IText getEditable() {
			return null;
		}
		
		@Override
		public boolean isQuestion() {
			return false;
		}
		
		@Override
		public void layout(Paint paint, float left, float top, float width, float height) {
			// The banner is built lazily on the first layout, because it needs the parent's
			// context. The offer_body string must have at least two lines: the title and the
			// description.
			if(banner == null && parent != null) {
				Bitmap bm = Util.loadBitmap(parent.getContext(), R.drawable.newton_math_pro, 3);
				String strings[] = parent.getContext().getString(R.string.offer_body).split("\n");
				banner = new Banner(bm, strings[0], strings[1], 
						"market://details?id=com.syrodex.newton.pro", 9.8, 9.8, "$"); 
			}
			
			float fx = paint.getTextSize();
			float textWidth = paint.measureText(banner.desc);
			float pad = fx/2, padY = fx/3;
			
			rect.left = left + avatar.getHeight();
			rect.top = top;
			// The width is the padding, plus the description and the icon side by side, plus more
			// padding. With fx=30 (pad 15), a description 300 wide and an icon 100 wide, the width
			// is 15+(15+300+100)+15=445.
			rect.right = rect.left + pad + (pad + textWidth + banner.icon.getWidth()*1.0f) + pad;
			// The height is a header line plus three text rows with gaps. With fx=30 and padY=10:
			// 50 + 120 + 20 = 190.
			rect.bottom = rect.top + padY + fx + padY + (fx + padY + fx + padY + fx + padY) + padY + padY;
		}

		@Override
		public void draw(Canvas canvas, Paint paint, boolean selected) {
			float fx = paint.getTextSize();
			float pad = fx/2, padY = fx/3;
			float circle = fx/2;
			
			float left = rect.left;
			float top = rect.top;
			float width = rect.width();
			float height = rect.height();
			float margin = avatar.getHeight() ;
			
			// Moves top down to the baseline of the header text.
			top += padY + fx;
			paint.setColor(0xff999999);
			paint.setTypeface(Setting.getNormalFont());
			canvas.drawText(text, left + pad, top, paint);
			top += padY;
			
			// offer
			canvas.save();
			canvas.scale(1.0f, 1.0f);
			canvas.drawBitmap(banner.icon, (left+pad)*1.0f, (top+padY)*1.0f, paint);
			canvas.restore();
			
			float x = left + pad + banner.icon.getWidth()*1.0f + pad;
			top += padY;
			paint.setColor(Color.BLACK);
			canvas.drawText(banner.title, x, top + fx, paint);
			top += fx;
			canvas.drawText(banner.desc, x, top + fx, paint);
			top += fx + padY;
			
			// The price is chosen by the default locale's country, not by its language.
			Banner.Price price = banner.getPrice(Locale.getDefault());
			if(price.price > 0) {				
				Calendar cal = Calendar.getInstance();
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				
				// The struck-through promotion layout is used only when the day of the month
				// passes UMath.between for 1 to 15 and the offer is cheaper than the normal price.
				boolean inPromo = UMath.between(day, 1.0, 15.0); 
				if(inPromo && price.price > price.offer) {
					boolean ja = Locale.getDefault().getLanguage().equals("ja");
					final String str[] = new String[]{"Jan","Feb","Mar","Apr","May","June","July","Aug","Sept","Oct","Nov","Dec"};
					String strp1 = (price.currency + UMath.format(price.price, 1, false) + " → ");
					String strp2 = (price.currency + UMath.format(price.offer, 1, false));
					String strpd = UMath.format(price.price - price.offer, 1, false);

					// Calendar months start at 0, so the Japanese text adds 1 and the English text
					// indexes the name array directly. The saving is shown only in English.
					String period = ja ? ((month+1) + "月15日まで") :
						("until " + str[month] + " 15");
					String save = ja ? "" :
						(" (save " + price.currency + strpd + ")");
					
					paint.setColor(0xff999999);
					canvas.drawText(strp1, x, top + fx, paint);
					x += paint.measureText(strp1);
					
					// The offer price is drawn 1.1 times larger in the theme colour; the size is
					// reset right after it and again at the end of draw.
					paint.setTextSize(fx * 1.1f);
					paint.setColor(Setting.getColor());
					canvas.drawText(strp2, x, top + fx, paint);
					x += paint.measureText(strp2);
					
					paint.setTextSize(fx);
					paint.setColor(0xff999999);
					canvas.drawText(save + "  " + period, x, top + fx, paint);
					x += paint.measureText(period);
				
				} else {
					String strp1 = (price.currency + UMath.format(price.price, 1, false));
					paint.setTextSize(fx);
					paint.setColor(Setting.getColor());
					canvas.drawText(strp1, x, top + fx, paint);
				}
			}
			paint.setTextSize(fx);
		}
		
		@Override
		public void touch(Paint paint, float x, float y) {
			// A tap anywhere inside the bubble opens the uri through ACTION_VIEW.
			if(rect.contains(x, y)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.uri));
				parent.getContext().startActivity(intent);
			}
		}
	}

	/**
	 * Non-editable bubble with two body lines and two buttons that ask the user to rate the app;
	 * any tap dismisses it.
	 */
	static class Rating extends Question {
		RectF rateNow = new RectF();
		RectF rateLater = new RectF();
		String bodyTexts[] = null;
		String buttonTexts[] = null;
		
		@Override
		public IText getEditable() {
			return null;
		}
		
		@Override
		public boolean canDelete() {
			return true;
		}
		
		@Override
		public boolean isQuestion() {
			return false;
		}

		@Override
		public void layout(Paint paint, float left, float top, float width, float height) {
			// Both strings are loaded on the first layout. Each must split into at least two
			// lines, because indexes 0 and 1 are read.
			if(bodyTexts == null) {
				bodyTexts = parent.getContext().getString(R.string.rate_body).split("\n");
				buttonTexts = parent.getContext().getString(R.string.rate_button).split("\n");
			}
			
			float fx = paint.getTextSize();
			// The bubble is as wide as the wider of the two body lines.
			float textWidth = Math.max(paint.measureText(bodyTexts[0]), paint.measureText(bodyTexts[1])); 
			float pad = fx/2, padY = fx/3;
			
			rect.left = left + avatar.getHeight();
			rect.top = top;
			rect.right = rect.left + pad + textWidth + pad;
			rect.bottom = rect.top + padY + fx + padY + (fx*2 + padY + padY + fx + padY) + padY + padY;
		}

		@Override
		public void draw(Canvas canvas, Paint paint, boolean selected) {
			float fx = paint.getTextSize();
			float pad = fx/2, padY = fx/3;
			float circle = fx/2;
			
			float left = rect.left;
			float top = rect.top;
			float width = rect.width();
			float height = rect.height();
			float margin = avatar.getHeight() ;
			
			top += padY + fx;
			paint.setColor(0xff999999);
			paint.setTypeface(Setting.getNormalFont());
			canvas.drawText(text, left + pad, top, paint);
			// The inner width without side padding; the buttons below split it in half.
			width = rect.width() - pad - pad;
			top += padY + padY;
			
			paint.setColor(Color.BLACK);
			canvas.drawText(bodyTexts[0], left + pad, top + fx, paint);
			top += fx;
			canvas.drawText(bodyTexts[1], left + pad, top + fx, paint);
			top += fx;

			top += padY + padY;
			
			// rate now/later
			paint.setColor(Setting.getColor());
			paint.setTextAlign(Paint.Align.CENTER);
			// The text is centred, so each label sits at the middle of its half: a quarter and
			// three quarters of the inner width. Their hit rectangles are recorded during draw, so
			// touch uses the last drawn positions.
			canvas.drawText(buttonTexts[0], left + pad + width / 4, top + fx, paint);
			rateNow.set(left + pad, top, left + pad + width/2, top + fx);
			
			paint.setColor(0xffaaaaaa);
			canvas.drawText(buttonTexts[1], left + pad + width * 3 / 4, top + fx, paint);
			rateLater.set(left + pad + width/2, top, left + pad + width, top + fx);
			paint.setTextAlign(Paint.Align.LEFT);
		}
		
		@Override
		public void touch(Paint paint, float x, float y) {
			// The bubble is removed on any tap, even one outside both buttons. Both buttons clear
			// the rating flag, and only "rate now" opens the rating url plus the package name.
			parent.removeMessage(this);
			if(rateNow.contains(x, y)) {
				Setting.setWantRating(0);
				Context context = parent.getContext();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.rate_url) + context.getPackageName()));
				context.startActivity(intent);
			} else if(rateLater.contains(x, y)) {
				Setting.setWantRating(0);
			}
		}
	}
	
	/**
	 * Bubble holding a rendered bitmap, the input string and the view state that newGraph copies
	 * from an earlier graph; a tap begins editing in graphRect.
	 */
	static class Graph extends Question implements IGraphContent {
		@Override
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		
		@Override
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		@Override
		public void setInput(String input) {
			this.input = input;
		}

		@Override
		public String getInput() {
			return input;
		}
		
		@Override
		public void setCameraParams(float[] params) {
			cameraParams = params;
		}
		
		@Override
		public float[] getCameraParams() {
			return cameraParams;
		}
		
		@Override
		public void setAlpha(float alpha) {
			this.alpha = alpha;
		}
		
		@Override
		public float getAlpha() {
			return alpha;
		}
		
		@Override
		public void setColor(int color) {
			this.color = color;
		}
		
		@Override
		public int getColor() {
			return color;
		}
		
		@Override
		public void setTool(boolean onOff) {
			tool = onOff;
		}
		
		@Override
		public boolean getTool() {
			return tool;
		}
		
		@Override
		public RectF getGraphRect() {
			return graphRect;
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
		public IText getEditable() {
			return null;
		}
		
		@Override
		public boolean isQuestion() {
			return false;
		}

		@Override
		public void layout(Paint paint, float left, float top, float width, float height) {
			float fx = paint.getTextSize();
			// The graph area takes 75% of the width at a 1.6 ratio; for width 800 that is 600 by
			// 375.
			float bmWidth = width * 0.75f, bmHeight = bmWidth / 1.6f;
			float pad = fx/2, padY = fx/3;
			
			// The three values from measure are used as the baseline, the width and the height of
			// the formula block.
			float strings[] = imager.measure(model, fx);
			float textWidth = Math.max(strings[1], bmWidth);
			baseLine = strings[0];
			
			rect.left = left + avatar.getHeight();
			rect.top = top;
			rect.right = rect.left + pad + textWidth + pad;
			rect.bottom = rect.top + padY + (fx + padY) + (bmHeight + padY) + (strings[2] + padY);
			
			// graphRect lies just under the header line, where draw places the bitmap; it is also
			// the area passed to beginEdit.
			graphRect.left = rect.left + pad;
			graphRect.top = rect.top + padY + fx + padY;
			graphRect.right = graphRect.left + bmWidth;
			graphRect.bottom = graphRect.top + bmHeight;
		}
		
		@Override
		public void draw(Canvas canvas, Paint paint, boolean selected) {
			float fx = paint.getTextSize();
			float pad = fx/2, padY = fx/3;
			float circle = fx/2;
			
			float left = rect.left;
			float top = rect.top;
			float width = rect.width();
			float height = rect.height();
			float margin = avatar.getHeight() ;
			
			top += padY + fx;
			paint.setColor(0xff999999);
			paint.setTypeface(Setting.getNormalFont());
			canvas.drawText(text, left + pad, top, paint);
			top += padY;

			// Without a bitmap, the formulas are drawn right under the header; with one, they are
			// drawn below the graph area.
			if(bitmap != null) {
				canvas.drawBitmap(bitmap, left + pad, top, paint);
				top += graphRect.height();
			}
			
			imager.draw(model, canvas, left + pad, top + baseLine, fx);
		}
		
		@Override
		public void touch(Paint paint, float x, float y) {
			// edit
			parent.beginEdit(this, graphRect, x);
		}
		
		Bitmap bitmap;
		float baseLine = 0.0f;
		String input = "";
		/**
		 * Stays null until newGraph copies it from an earlier graph or the viewer sets it.
		 */
		float cameraParams[] = null;
		float alpha = 1.0f;
		int color = 0xffcccc66;
		boolean tool = false;
		RectF graphRect = new RectF();
	}
	
	/**
	 * Text bubble, optionally with a formula model below it; it can be bookmarked only when a
	 * model is present.
	 */
	static class Answer extends Question {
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
			return model != null;
		}
		
		@Override
		public boolean isQuestion() {
			return false;
		}

		@Override
		public void layout(Paint paint, float left, float top, float width, float height) {
			float fx = paint.getTextSize();
			float textWidth = paint.measureText(text); 
			float pad = fx/2, padY = fx/3;
			
			rect.left = left + avatar.getHeight();
			rect.top = top;
			
			// Without a model the bubble is one text line. With a model it grows to the wider of
			// the text and the formula and adds the formula's measured height.
			if(model == null) {
				rect.right = rect.left + pad + textWidth + pad;
				rect.bottom = rect.top + padY + fx + padY + padY;	
			} else {
				// measure
				float strings[] = imager.measure(model, fx);
				rect.right = rect.left + pad + Math.max(strings[1], textWidth) + pad;
				rect.bottom = rect.top + padY + fx + (strings[2] + padY) + padY + padY;
				baseLine = strings[0];
			}
		}

		@Override
		public void draw(Canvas canvas, Paint paint, boolean selected) {
			float fx = paint.getTextSize();
			float pad = fx/2, padY = fx/3;
			float circle = fx/2;
			
			float left = rect.left;
			float top = rect.top;
			float width = rect.width();
			float height = rect.height();
			float margin = avatar.getHeight() ;
			
			top += padY + fx;
			paint.setColor(0xff999999);
			paint.setTypeface(Setting.getNormalFont());
			canvas.drawText(text, left + pad, top, paint);
			top += padY;

			
			if(model!=null){
				imager.draw(model, canvas, left + pad, top + baseLine, fx);
			}
		}
		float baseLine = 0.0f;
	}
	
	/**
	 * Bubble showing COUNT sample tiles cut from one bitmap strip, three text links and a close
	 * cross; tapping a tile or a link puts that input into the question.
	 */
	static class Sample extends Question {
		static final int COUNT = 10;
		
		Bitmap bitmap;
		RectF[] sampleRects;
		RectF[] textRects;
		
		/**
		 * -1 when nothing was hit, 0 to COUNT-1 for a tile, COUNT plus the index for a text link.
		 */
		int mHitItem = -1;
		Animator mAnimator = new Animator();
		String[] sampleTexts = new String[] {
			"europe gdp", "googl stock", "sudoku"	
		};
		
		@Override
		public IText getEditable() {
			return null;
		}
		
		@Override
		public boolean canDelete() {
			return false;
		}
		
		@Override
		public boolean isQuestion() {
			return false;
		}

		@Override
		public void layout(Paint paint, float left, float top, float width, float height) {
			// The bitmap and the tile rectangles are created once; the link rectangles are rebuilt
			// on every layout.
			if(bitmap == null && parent != null) {
				bitmap = Util.loadBitmap(parent.getContext(), R.drawable.sample);
				sampleRects = new RectF[COUNT];
				for(int i=0; i<COUNT; ++i) {
					sampleRects[i] = new RectF();
				}
			}
			
			textRects = new RectF[3];
			for(int i=0; i<textRects.length; ++i) {
				textRects[i] = new RectF();
			}
			
			float fx = paint.getTextSize();
			float bmWidth = width * 0.87f, bmHeight = bmWidth / 1.6f;
			float pad = fx/2, padY = fx/3;
			// The strip is cut into COUNT equal slices by integer division, so any leftover pixels
			// on the right are never shown.
			int spanX = bitmap.getWidth() / COUNT;
			int spanY = bitmap.getHeight();
			// nx is the number of tiles per row, at least 1, and ny the number of rows.
			int nx = Math.max(1, (int) Math.floor((bmWidth - 2 * pad) / spanX));
			int ny = (int) Math.ceil(((double) COUNT) / nx);
			Log.i("nx=%d  ny=%d", nx, ny );
			
			rect.left = left + avatar.getHeight();
			rect.top = top;
			rect.right = rect.left + pad + bmWidth + pad;
			rect.bottom = rect.top + padY + (fx + padY) + (spanY + padY) * ny + 1.5f*fx;
			
			// The close box is in the top-right corner, fx+pad wide and one header line high.
			closeRect.set(rect.right - fx - pad, top, rect.right, top + fx + padY);
		}
		
		/**
		 * Draws an X as the two diagonals of an r-sized square inset by p.
		 */
		private void drawCloseIcon(Canvas canvas, Paint paint, float left, float top, float r, float p) {
			canvas.drawLine(left + p, top + p, left + r - p, top + r - p, paint);
			canvas.drawLine(left + p, top + r - p, left + r - p, top + p, paint);
		}
		
		@Override
		public void draw(Canvas canvas, Paint paint, boolean selected) {
			float fx = paint.getTextSize();
			// the width that layout gave the tiles, inside the padding
			float bmWidth = rect.width() - fx;
			float pad = fx/2, padY = fx/3;
			float circle = fx/2;
			
			float left = rect.left;
			float top = rect.top;
			float width = rect.width();
			float height = rect.height();
			float margin = avatar.getHeight() ;
			
			top += padY + fx;
			paint.setColor(0xff999999);
			paint.setTypeface(Setting.getNormalFont());
			canvas.drawText(text, left + pad, top, paint);
			top += padY;
			
			// close
			paint.setStrokeWidth(circle / 5.0f);
			drawCloseIcon(canvas, paint, closeRect.left, closeRect.top + padY, closeRect.width() - pad, circle / 3.0f);
			paint.setStrokeWidth(1);
			
			// box
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(circle / 3.0f);
			paint.setColor(Setting.getColor());
			int spanX = bitmap.getWidth() / COUNT;
			int spanY = bitmap.getHeight();
			int nx = Math.max(1, (int) Math.floor((bmWidth - 2 * pad) / spanX));

			// The spare width is spread over the gaps between tiles; with a single column there
			// are no gaps, and 0 avoids dividing by zero. For 840 of width and 8 tiles of 100, it
			// is 40/7 ≈ 5.7.
			float marginX = (nx - 1) == 0 ? 0 : (bmWidth - 2 * pad - nx * spanX) / (nx - 1);
			float marginY = padY;
			float x = left + pad;
			float y = top;
			for(int i=0; i<COUNT; ++i) {
				canvas.save();
				// The clip shows only this tile's cell, and the whole strip is shifted left by
				// spanX*i, so slice i lands in it.
				canvas.clipRect(x, y, x + spanX, y + spanY);
				canvas.drawBitmap(bitmap, x - spanX * i, y, paint);
				
				// hit
				if(mHitItem == i && mAnimator.isAnimating()) {
					float alpha = 1 - mAnimator.getAlpha(0);
					paint.setAlpha((int)(255 * alpha));
					canvas.drawRect(x, y, x + spanX, y + spanY, paint);
				}
				canvas.restore();
				
				paint.setAlpha(255);
				// Tile positions are recorded while drawing, so hitTest matches what was last
				// drawn.
				sampleRects[i].left = x;
				sampleRects[i].top = y;
				sampleRects[i].right = x + spanX;
				sampleRects[i].bottom = y + spanY;
				
				x += spanX + marginX;
				// Moves to the next row after every nx tiles.
				if((i+1) % nx == 0) {
					x = left + pad;
					y += spanY + marginY;
				}
			}
			
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.FILL);
			
			// samples
			paint.setColor(Settings.getColor());
			paint.setTypeface(Setting.getNormalFont());
			x = left + pad;
			// The links sit on a baseline 0.7fx above the bottom; each hit rectangle reaches one
			// text height above it.
			y = rect.bottom - 0.7f*fx;
			for(int i=0; i<textRects.length; ++i) {
				textRects[i].left = x;
				textRects[i].top = y - fx;
				textRects[i].right = x + paint.measureText(sampleTexts[i]);
				textRects[i].bottom = y;
				canvas.drawText(sampleTexts[i], x, y, paint);
				canvas.drawLine(x, y + fx / 8.0f, x + textRects[i].width(), y + fx / 8.0f, paint);
				
				// hit
				if(mHitItem >= COUNT && mHitItem - COUNT == i && mAnimator.isAnimating()) {
					float alpha = 1 - mAnimator.getAlpha(0);
					paint.setAlpha((int)(255 * alpha));
					paint.setStrokeWidth(circle / 3.0f);
					canvas.drawLine(x, y + fx / 8.0f, x + textRects[i].width(), y + fx / 8.0f, paint);
				}
				paint.setAlpha(255);
				paint.setStrokeWidth(1);
				
				// advance
				float width2 = textRects[i].width();
				x += width2 + pad + pad;
			}
		}
		
		/**
		 * Returns -1 before the first layout or on a miss, -9 for the close box, which is checked
		 * first and so wins over a tile under it, otherwise a tile index or COUNT plus a link
		 * index.
		 */
		private int hitTest(float x, float y) {
			int result = -1;
			if(sampleRects == null) {
				
			} else if(closeRect.contains(x, y)) {
				result = -9;
			} else {
				for(int i=0; i<COUNT; ++i) {
					if(sampleRects[i].contains(x, y)) {
						result = i;
						return result;
					}
				}
				for(int i=0; i<textRects.length; ++i) {
					if(textRects[i].contains(x, y)) {
						result = i + COUNT;
						return result;
					}
				}
			}
			
			return result;
		}
		
		@Override
		public void touch(Paint paint, float x, float y) {
			int result = hitTest(x, y);
			
			// close
			if(result == -9) {
				parent.removeMessage(this);
				return;
			}
							
			// sample
			if(result >= 0 && result < Sample.COUNT) {
				// The sample inputs must hold at least COUNT entries, because the tile index
				// selects one.
				String inputs[] = Setting.getSampleInputs();
				
				mHitItem = result;
				// Each timer tick invalidates the view, so the highlight is redrawn as it fades.
				mAnimator.startTimer(48, 1500, new ILoadable() {
					@Override
					public void onLoad(int what, int arg) {
						parent.postInvalidate();
					}
				});
				
				parent.setQuestion(inputs[result]);
				Util.vibrate(parent.getContext(), 20);
			}				
			
			// small link
			if(result >= Sample.COUNT) {
				mHitItem = result;
				mAnimator.startTimer(48, 1500, new ILoadable() { 
					@Override
					public void onLoad(int what, int arg) {
						parent.postInvalidate();
					}
				});
				
				parent.setQuestion(sampleTexts[result-Sample.COUNT]);
				Util.vibrate(parent.getContext(), 20);
			}
		}
		
		RectF closeRect = new RectF();
	}

	/**
	 * Each call builds a new MathSubject with its own parser, evaluator and classifier.
	 */
	public static IClassifier getClassifier() {
		return new MathSubject();
	}
}
