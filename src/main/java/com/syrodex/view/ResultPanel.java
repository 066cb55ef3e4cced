/*
 * Shows a vertical list of computed formula images split into two tabbed sheets, a result sheet
 * and a library sheet, and handles taps and horizontal swipes on it. Each input string is parsed
 * and evaluated through the classifier's parser into a formula bitmap held by an Item; plot images
 * arrive later through onCamera and are matched to items by input string. setClassifier and
 * setCanvas must be called before setInput, onInput or a sheet switch, because those paths parse
 * inputs and replay plots on the 3D canvas. getInput and setInput save and restore both sheets as
 * text, and the view's measured height is the sum of the header and all item heights, kept in
 * mTotalHeight by calcHeight.
 */
package com.syrodex.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.math.Classifier;
import com.syrodex.math.Evaluator;
import com.syrodex.math.Log;
import com.syrodex.math.Node;
import com.syrodex.math.Parser;
import com.syrodex.math.UMath;
import com.syrodex.newton.R;
import com.syrodex.ui.Animator;
import com.syrodex.ui.Canvas3D;
import com.syrodex.ui.Gesture;
import com.syrodex.ui.ILoadable;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.IView;
import com.syrodex.ui.Imager;
import com.syrodex.ui.Setting;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class ResultPanel extends View implements IView {

	/**
	 * Default sizes in pixels; the constructor replaces each of these except mTotalHeight with a
	 * value derived from the screen's physical density.
	 */
	int marginX = 20;		
	int marginY = 22;		
	int paddingX = 16;		//padding with text
	int paddingY = 18;		
	int headerHeight = 60;	
	int iconSize = 22;
	int lineWidth = 5;
	int mTotalHeight = 0;

	/**
	 * Swipe state: the item being dragged sideways, a cached snapshot of it drawn while it moves,
	 * and its horizontal offset in pixels (positive means dragged right).
	 */
	Item mRemoveItem = null;
	Bitmap mRemoveBitmap = null;
	int mRemoveX = 0;
	
	/**
	 * While true, tapping an item toggles it in mSelections instead of making it the hot item;
	 * leaving the mode shares the selection.
	 */
	boolean mSelectMode = false;
	ArrayList<Item> mSelections = new ArrayList<Item>();
	
	/**
	 * mItems and mHotItem mirror the selected sheet's list and hot item, so code that adds or
	 * removes through mItems changes that sheet directly.
	 */
	int mSheetIndex = 0;
	ArrayList<Item> mItems = null;
	Item mHotItem = null;
	
	Paint mPaint = new Paint();
	Paint mDemoPaint = new Paint();
	
	Imager mImager = new Imager();
	Classifier mClassifier;
	Parser mParser = null;
	
	Path path = null;
	
	/**
	 * mDragBegin is the touch-down point used for tap and swipe thresholds; mDragFrom is the
	 * previous move point, used to add each move's dx to mRemoveX.
	 */
	float[] mDragBegin = new float[] { 0, 0 };
	float[] mDragFrom = new float[] { 0, 0 };
	Gesture mGesture = new Gesture();
	
	Animator mAnimator = new Animator();
	/**
	 * Set while the snap-back animation of a released swipe runs; onDraw then asks mAnimator for
	 * its next step.
	 */
	boolean mAnimating = false;
	int mAnimateFrame = 0, mAnimateDir = 0;
	
	Canvas3D canvas3;
	
	IValueListener mValueListener;
	IValueListener mHelpListener;
	
	//sheets: result and library
	Sheet[] mSheets;
	
	public ResultPanel(Context context) {
		super(context);

		mImager.setDpi(context);

		// densityDpi divided by 25.4 gives pixels per millimetre, so the sizes below are physical
		// lengths; at 320 dpi that is about 12.6, giving text 31.5 px, margins 12, padding 16,
		// icons 22, header 62 and line width 3.
		float density = context.getResources().getDisplayMetrics().densityDpi / 25.4f;
		
		float textHeight = 2.5f * density;	
		marginX = marginY = (int) (1.0f * density);
		paddingX = paddingY = (int) (1.3f * density);
		iconSize = (int) (1.8f * density);
		headerHeight = (int) (5.0f * density);
		lineWidth = (int) (0.25f * density);
		
		mPaint.setStyle(Style.FILL);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(textHeight);
		mPaint.setTypeface(Setting.getNormalFont());
		mPaint.setAntiAlias(true);
		
		mDemoPaint.setStyle(Style.STROKE);
		mDemoPaint.setColor(0xff777777);
		mDemoPaint.setTextSize(textHeight * 1.2f);
		mDemoPaint.setStrokeWidth(1);
		mDemoPaint.setTypeface(Setting.getHeaderFont());
		mDemoPaint.setAntiAlias(true);
		
		String[] strings = { context.getString(R.string.panel_result), 
								context.getString(R.string.panel_library) };
		
		mSheets = new Sheet[strings.length];
		for (int i=0; i < mSheets.length; i++) {
			mSheets[i] = new Sheet(strings[i]);
		}

		// At construction every sheet is empty, so the replay loop in selectSheet finds nothing
		// and does not touch the classifier, which is still unset here.
		selectSheet(0);
	}
	
	/**
	 * Switches the visible sheet and, the first time a sheet with plottable items is shown,
	 * replays its non-numeric inputs on the 3D canvas; replayedPlot stays false when nothing was
	 * plottable, so the check runs again on the next switch.
	 */
	private void selectSheet(int index) {
		mSheetIndex = index;
		mItems = mSheets[index].items;
		mHotItem = mSheets[index].hotItem;
		
		Log.i("ResultPanel  select sheet %s", index);

		if (!mSheets[index].replayedPlot) {
			Log.i("ResultPanel  replay sheet %s", index);
			ArrayList<String> inputs = new ArrayList<String>();
			for (Item p : mItems) {
				String input = p.input;
				if (!mClassifier.isNumericEval(input))
					inputs.add(input);
			}

			if (inputs.size() > 0) {
				replayPlots(inputs);
				mSheets[mSheetIndex].replayedPlot = true;
			}
		}

		calcHeight();
		invalidate();
	}

	public void setOnValueListener(IValueListener l) {
		mValueListener = l;
	}
	
	public void setOnHelpListener(IValueListener l) {
		mHelpListener = l;
	}

	public void setClassifier(Classifier classifier) {
		mClassifier = classifier;
		mParser = classifier.getParser();
	}

	public void setCanvas(Canvas3D c) {
		canvas3 = c;
	}
	
	public Item getHotItem() {
		return mHotItem;
	}

	/**
	 * Appends items to the sheets rather than replacing them; the format is the one getInput
	 * writes, one line per sheet with items joined by ";;", and lines beyond the number of sheets
	 * are ignored.
	 */
	public void setInput(String input) {
		/*
		 * load items from input, and show them
		 */
		try {
			ArrayList<String> inputs = new ArrayList<String>();
			
			Log.i("ResultPanel  setInput  %s", input);
			String[] blocks = input.split("\n");
			
			for (int i=0; i < Math.min(blocks.length, mSheets.length); i++) {
				ArrayList<Item> items = mSheets[i].items;
				
				String[] values = blocks[i].split(";;");
				for (String value : values) {
					items.add(new Item(value, createFormula(value), paddingY));
					
					// Only inputs of the sheet currently shown are queued for replay; the other
					// sheet is replayed by selectSheet when it is first opened.
					if (!mClassifier.isNumericEval(value) && i == mSheetIndex)
						inputs.add(value);
				}
			}
			
			// mItems is the shown sheet's list, so the hot item becomes that sheet's last loaded
			// entry, and the value listener hears of it.
			if (mItems.size() > 0) {
				mHotItem = mItems.get(mItems.size() - 1);

				if (mValueListener != null)
					mValueListener.onValue(mHotItem);
			}
			
			/*
			 * replay plot animation
			 */
			if (inputs.size() > 0) {
				replayPlots(inputs);
				
				mSheets[mSheetIndex].replayedPlot = true;
			}
			
			calcHeight();
			invalidate();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//history animation
	private void replayPlots(final ArrayList<String> inputs) {
		// Schedules one timer tick per input over one second per input; each tick sends the next
		// input to the 3D canvas with sync set, indexing with n - 1 so ticks are expected to count
		// from 1 to inputs.size().
		Log.i("ResultPanel  replay plot  %d", inputs.size());
		
		if (inputs.size() >= 1) {
			Animator a = new Animator();
			a.startTimer(inputs.size(), inputs.size() * 1000, 
					new ILoadable() {
						public void onLoad(int n, int total) {
							Log.i("ResultPanel  replay %s", inputs.get(n - 1));
							canvas3.onInput(inputs.get(n - 1), true);
						}
					});
		}
	}

	/**
	 * Serialises every sheet as one line ending in "\n", items joined by ";;"; for example result
	 * items "a" and "b" with an empty library give "a;;b\n\n".
	 */
	public String getInput() {
		StringBuilder s = new StringBuilder();
		
		for (Sheet sheet : mSheets) {
			ArrayList<Item> items = sheet.items;
			
			int n = items.size();
			if (n > 0) {
				s.append(items.get(0).input);
				
				for (int i=1; i < items.size(); i++) {
					s.append(";;" + items.get(i).input);
				}
			}
			
			s.append("\n");
		}
		
		return s.toString();
	}
	
	/**
	 * Matches on the exact input string within the shown sheet only.
	 */
	Item findItem(String input) {
		for (Item p : mItems) {
			if (p.input.equals(input))
				return p;
		}
		return null;
	}
	
	/*
	 * process selection operate
	 */
	private void selectItem(Item p) {
		if (p != mHotItem) {
			
			if (p != null && mValueListener != null)
				mValueListener.onValue(p);
			
			mSheets[mSheetIndex].hotItem = p;
			mHotItem = p;
		}
	}
	
	/**
	 * The index of the old hot item is taken before removal so selection stays at the same
	 * position; with five items and the hot one at index 4, removing an item selects index min(4,
	 * 3) = 3. If the list becomes empty or nothing was hot, the selection is cleared to null.
	 */
	void removeItem(Item p) {
		int oldIndex = mItems.indexOf(mHotItem);

		mItems.remove(p);
		mSelections.remove(p);
		calcHeight();

		//select item
		Item item = null;
		if (mItems.size() >= 1 && oldIndex >= 0) {
			item = mItems.get(Math.min(oldIndex, mItems.size() - 1));
		}
		
		selectItem(item);
	}
	
	/**
	 * Returns the three parts of a row "name = symbolic root = evaluated root", where the
	 * evaluated root is the last step the evaluator produces.
	 */
	private ArrayList<Node> makeRoot(String name, Node n) {
		Evaluator e = mParser.getEvaluator();
		Node exact = e.evals(n).last();
		Node value = exact.clone();
		e.approximate(value);
		
		ArrayList<Node> list = new ArrayList<Node>();
		list.add(Node.newFunction(name));
		list.add(n);
		list.add(exact);
		return list;
	}

	/**
	 * Builds the bitmap for one input in one of three ways: a numeric evaluation shows its steps
	 * plus an approximate value, a linear equation is solved by the evaluator, and anything else
	 * shows the parsed lines plus quadratic roots, a derivative and integral for a single explicit
	 * curve, or partial derivatives for a single explicit surface.
	 */
	public Bitmap createFormula(String input) throws Exception {
		boolean demo = Setting.isDemo(getContext());
		boolean showEval = mClassifier.isNumericEval(input);
		//show all steps
		boolean demo_result = !demo || Setting.isSample(input);
		// The ternary reduces to an OR: in demo mode the stamp flag is set either for a
		// non-sample, non-numeric 3D function or for a numeric sample.
		boolean demo_stamp = demo && !Setting.isSample(input) && !showEval && mClassifier.is3DFunction(input) ? 
				true : demo && Setting.isSample(input) && showEval;
		
		Log.i("ResultPanel createFormula " + input);
		
		Node[] small = new Node[3];
		
		Evaluator e = mParser.getEvaluator();
		// The evaluator's document and session are begun before parsing, for every input, so each
		// bitmap is built from a fresh evaluation.
		e.beginDocument();
		e.beginSession();
		ArrayList<Node> list = mParser.parse(input);
		
		Bitmap bitmap;
		if (showEval) {
			Node n = list.get(list.size() - 1);
			
			Node evaled = e.evals(n);
			ArrayList<Node> exact = new ArrayList<Node>();

			// calc exact
			if (demo_result)
				exact.addAll(Arrays.asList(evaled.nodes));
			else {
				exact.add(evaled.first());
				exact.add(evaled.last());
			}

			// calc approximate
			Node approx = evaled.last().clone();
			e.approximate(approx);
			
			if (!approx.equals(evaled.last()))
				exact.add(approx);

			ArrayList<Node> cols = new ArrayList<Node>();
			// The whole chain becomes one equality row, input = steps = approximation.
			cols.add(Node.newEqual(exact));
			bitmap = mImager.toImage(cols, demo_result, demo_stamp);
			
		} else if (mClassifier.isLinearEquation(input, small)) {
			// isLinearEquation fills small with three nodes that solve takes as its arguments; the
			// resulting steps are laid out by the two-argument overload.
			ArrayList<Node> nodes = e.solve(small[0], small[1], small[2]);
			return createFormula(input, nodes);
			
		} else {
			// The last parsed line is taken as a definition whose first child is the function
			// head, such as f(x), and whose second child is its body.
			Node root = list.get(list.size() - 1);
			Node func = root.first();
			Node arg = root.second();
			
			ArrayList<Node> cols = new ArrayList<Node>();
			cols.addAll(list);
			
			/** get root formula direct **/
			double[] roots = new double[] { 0, 0, 0 };
			// The array is filled with the coefficients a, b and c, from which both roots are
			// built symbolically as (-b ∓ sqrt(b² - 4ac)) / 2a; for a = 1, b = -3, c = 2 this
			// gives 1 and 2, shown as rows named after the variable with suffixes 1 and 2.
			if (mClassifier.isQuadraticEquation(input, roots)) {
				Node f = func.first();
				Node x = func.second();

				Node a = new Node(roots[0]);
				Node b = new Node(roots[1]);
				Node c = new Node(roots[2]);

				Node two = Node.newMul(new Node(2.0), a);
				Node de = Node.newSqrt(Node.newAdd(Node.newSquare(b), 
						Node.newMul(Node.newNeg(), new Node(4.0), a, c)));
				Node r1 = Node.newDiv(Node.newAdd(Node.newNeg(b), Node.newNeg(de)), two);
				Node r2 = Node.newDiv(Node.newAdd(Node.newNeg(b), de), two);

				ArrayList<Node> eq1 = makeRoot(x.name + "1", r1);
				cols.add(Node.newEqual(eq1));

				ArrayList<Node> eq2 = makeRoot(x.name + "2", r2);
				cols.add(Node.newEqual(eq2));
			}
			
			// Derivative and integral rows are added only when the input parses to a single line;
			// the integral row is skipped when the evaluator returns null, and a constant C is
			// appended to the result.
			if (mClassifier.isExplicitCurve(list) && list.size() == 1) {
				//derivative
				Node f = func.first();
				Node x = func.second();
				
				ArrayList<Node> der = new ArrayList<Node>();
				der.add(Node.newFunction(f + "'", x.name));
				der.add(e.evals(e.deriv(arg, x)).last());
				cols.add(Node.newEqual(der));
				
				//integral
				ArrayList<Node> integral = new ArrayList<Node>();
				Node n = e.integral(arg, x);
				if (n != null) {
					integral.add(new Node("fx", new Node("\u222B"), arg, x));
					integral.add(Node.newAdd(e.evals(n).last(), new Node("C")));
					cols.add(Node.newEqual(integral));
				}
			}

			// Partial derivatives with respect to the first and second arguments of the function
			// head, each shown as ∂f/∂x = result.
			if (mClassifier.isExplicitSurface(list) && list.size() == 1) {
				//partial derivative
				Node f = func.first();
				Node x = func.second();
				Node y = func.at(2);
				
				ArrayList<Node> der_x = new ArrayList<Node>();
				der_x.add(Node.newDiv(new Node("\u2202" + f), new Node("\u2202" + x)));
				der_x.add(e.evals(e.deriv(arg, x)).last());
				cols.add(Node.newEqual(der_x));

				ArrayList<Node> der_y = new ArrayList<Node>();
				der_y.add(Node.newDiv(new Node("\u2202" + f), new Node("\u2202" + y)));
				der_y.add(e.evals(e.deriv(arg, y)).last());
				cols.add(Node.newEqual(der_y));
			}

			bitmap = mImager.toImage(cols, demo_result, demo_stamp);
		}
		
		return bitmap;
	}

	/**
	 * Lays out a list of solution steps as a bitmap, keeping only the first and last when not all
	 * steps may be shown.
	 */
	public Bitmap createFormula(String input, ArrayList<Node> nodes) {
		boolean demo = Setting.isDemo(getContext());
		//show all steps
		boolean demo_result = !demo || Setting.isSample(input);
		boolean demo_stamp = demo && Setting.isSample(input);
		
		ArrayList<Node> cols = new ArrayList<Node>();

		//exact
		if (!demo_result) {
			cols.add(nodes.get(0));
			cols.add(nodes.get(nodes.size() - 1));
		} else {
			cols.addAll(nodes);
		}
		
		Bitmap bitmap = mImager.toImage(cols, demo_result, demo_stamp);
		
		return bitmap;
	}

	@Override
	public void onInput(String input, boolean sync) {
		try {
			Item item = findItem(input);
			if (item == null) {
				Bitmap formula = createFormula(input);
				item = new Item(input, formula, paddingY);
				mItems.add(item);
				
				calcHeight();
			}

			if (item != mHotItem) {
				mHotItem = item;
				invalidate();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCamera(String input, Bitmap image, Bitmap thumb, float[] camera, int color, float alpha, boolean grid) {
		// Attaches the rendered plot and its thumbnail to the matching item; the item's height is
		// recomputed from them, so the total height and layout are refreshed too.
		Item item = findItem(input);
		if (item != null) {
			item.setImage(image, thumb, camera, color, alpha, grid, paddingY);
			calcHeight();
			invalidate();
			
			System.gc();
		}
	}

	@Override
	public void setCamera(float[] camera) {
	}

	@Override
	public void setModelColor(int color) {
	}

	@Override
	public void redraw(boolean force) {
		invalidate();
	}
	
	/**
	 * Clears all swipe state and drops the cached snapshot so it is rebuilt for the next swiped
	 * item.
	 */
	void endRemove() {
		mRemoveX = 0;
		mRemoveItem = null;
		if (mRemoveBitmap != null) {
			mRemoveBitmap = null;
			System.gc();
		}
	}
	
	/**
	 * Total height is margin plus header plus each item's height, plus one extra header height for
	 * the blank row shown when the sheet is empty, plus 6 pixels below the closing separator
	 * lines.
	 */
	void calcHeight() {
		mTotalHeight = 0;
		mTotalHeight = marginY + headerHeight;
		
		for (Item i : mItems)
			mTotalHeight += i.height;

		if (mItems.size() < 1)
			mTotalHeight += headerHeight;
		mTotalHeight += 6;
		
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is always mTotalHeight, so the view grows to show every item and relies on a
		// parent to scroll it.
		super.onMeasure(widthMeasureSpec, mTotalHeight);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mTotalHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = mPaint;
		
		int x = marginX;
		int y = marginY;
		int ix = paddingX;
		int hh = headerHeight;
		int selectWidth = headerHeight / 2;
		
		int W = getWidth();
		int H = getHeight();
		int inner_width = W - marginX * 2;
		// A swiped item fades linearly to transparent as it moves a third of the width either way,
		// the same distance at which releasing it removes it.
		int threshold = W / 3;
		
		float luft_d = p.getTextSize();

		//background
		p.setStyle(Style.FILL);
		p.setColor(0xffffffff);
		canvas.drawRect(x, y, x + inner_width, y + hh + 1 + (mItems.size() < 1 ? hh : 0), p);

		//borders
		p.setStyle(Style.STROKE);
		p.setColor(0xffcccccc);
		canvas.drawLine(x, y, x, y + hh + (mItems.size() < 1 ? hh : 0), p);
		canvas.drawLine(x + inner_width, y, x + inner_width, y + hh + (mItems.size() < 1 ? hh : 0), p);
		
		//icons
		p.setStyle(Style.FILL);
		p.setColor(0xff333333);
		// The help icon sits two header heights left of the right edge, the same square hitTest
		// reports as -3.
		drawHelpIcon(canvas, p, x + inner_width - ix - hh - hh, y, hh);
		drawShareIcon(canvas, p, x + inner_width - ix - selectWidth, y + hh / 2, false);

		//headers
		float tab_x = x + ix + ix;
		float luft_y = y + hh - (hh - luft_d) / 2 - 3;
		
		p.setStyle(Style.FILL);
		p.setTextAlign(Align.LEFT);
		p.setColor(0xff888888);
		
		mPaint.setTypeface(Setting.getHeaderFont());
		
		//lines
		canvas.drawLine(x, y + hh, x + inner_width, y + hh, p);
		
		//sheets
		for (int i=0; i < mSheets.length; i++) {
			String name = mSheets[i].name;
			float width = p.measureText(name);
			
			if (i == mSheetIndex) {
				luft_d += paddingY * 0.3f;
				p.setColor(0xff333333);
				p.setColor(Setting.getColor());
				p.setStrokeWidth(lineWidth);
				
				canvas.drawText(name, ix * 1 + tab_x, luft_y, p);
				
				//draw separator
				canvas.drawLine(tab_x, y + hh - lineWidth / 2, 
						ix * 1 + tab_x + width + ix * 1, y + hh - lineWidth / 2, p);
				p.setStrokeWidth(1);
				
				mSheets[i].width = ix * 1 + width + ix * 1;
				
			} else {
				p.setColor(0xffaaaaaa);
				canvas.drawText(name, ix * 1 + tab_x, luft_y, p);
				
				mSheets[i].width = ix * 1 + width + ix * 1;
			}
			
			//next tab
			tab_x += mSheets[i].width;
		}
		
		// With no items, a second header-height blank row follows the header.
		y += hh + (mItems.size() < 1 ? hh : 0);

		//formula list
		mPaint.setTypeface(Setting.getNormalFont());
		
		for (Item item : mItems) {
			int item_height = item.height;

			//draw move effect
			if (item == mRemoveItem) {
				// The snapshot is drawn once when the swipe begins and reused for every later
				// frame of the drag.
				if (mRemoveBitmap == null) {
					mRemoveBitmap = Bitmap.createBitmap(inner_width, item_height, Bitmap.Config.ARGB_8888);
					
					Canvas bmpCanvas = new Canvas(mRemoveBitmap);
					drawItem(item, bmpCanvas, 0, 0, inner_width, item_height);
				}

				// The hint shows only for a right swipe on the result sheet, the same condition
				// under which release copies the item to the library.
				if (mRemoveX > 0 && mSheetIndex == 0) {
					p.setStyle(Style.FILL);
					p.setColor(0xff888888);
					canvas.drawText(getContext().getString(R.string.move_to_library), x, 
							y + item_height - (item_height - luft_d) * 0.5f, p);
				}

				float alpha = 1.0f - Math.min(threshold, Math.abs(mRemoveX)) * 1.0f / threshold;
				if (alpha > 0) {
					p.setAlpha((int) (alpha * 255));
					canvas.drawBitmap(mRemoveBitmap, mRemoveX + x, y, p);
				}
				
			} else {
				// Items wholly above or below the view are skipped.
				if (y + item_height > 0 && y < H)
					drawItem(item, canvas, x, y, inner_width, item_height);
			}
			
			y += item_height;
		}
		
		//separator
		p.setColor(0xffaaaaaa);
		canvas.drawLine(x, y, x + inner_width, y, p);
		p.setColor(0xffcccccc);
		canvas.drawLine(x + 2, y + 1, x + inner_width - 2, y + 1, p);
		
		if (mAnimating)
			mAnimator.next();
	}

	/**
	 * Draws three dots joined by two lines, pointing left; with iconSize 22 the dots have radius 5
	 * and the right dots sit 12 pixels across and up or down from the centre. It is coloured when
	 * select mode is on.
	 */
	void drawShareIcon(Canvas canvas, Paint p, int x, int y, boolean expand) {
		int radDot = iconSize / 4;
		int offset = (int) (iconSize / 4 * 2.5f);
		
		p.setStyle(Style.FILL);
		p.setColor(mSelectMode ? Setting.getColor() : 0xffcccccc);
		p.setStrokeWidth(lineWidth);
		
		canvas.drawLine(x - radDot, y, x + offset, y + offset, p);
		canvas.drawLine(x - radDot, y, x + offset, y - offset, p);

		p.setStrokeWidth(1);
		canvas.drawCircle(x - radDot, y, radDot, p);
		
		canvas.drawCircle(x + offset, y + offset, radDot, p);
		canvas.drawCircle(x + offset, y - offset, radDot, p);
	}

	/**
	 * Draws a question mark inside a ring whose radius is a third of the given square's side;
	 * alignment and stroke width are restored because the paint is shared with the rest of onDraw.
	 */
	void drawHelpIcon(Canvas canvas, Paint p, int x, int y, int radius) {
		float luft_d = p.getTextSize();

		float cx = radius / 2 + x;
		float cy = radius / 2 + y;
		float r = radius / 3;
		
		//help
		p.setStyle(Style.FILL);
		p.setColor(0xffcccccc);
		p.setTextAlign(Align.CENTER);
		canvas.drawText("?", cx, y + luft_d + paddingY / 2, p);
		
		p.setStyle(Style.STROKE);
		p.setStrokeWidth(lineWidth);
		canvas.drawCircle(cx, cy, r, p);
		
		p.setTextAlign(Align.LEFT);
		p.setStrokeWidth(1);
	}

	//draw formula item
	void drawItem(Item item, Canvas canvas, int x, int y, int width, int height) {
		int ix = paddingX;
		int iy = paddingY;
		int hh = headerHeight;
		
		Paint p = mPaint;

		//background
		p.setStyle(Style.FILL);
		p.setColor(0xffffffff);
		canvas.drawRect(x, y + 1, x + width, y + height + 1, p);
		
		//line
		if (item == mHotItem) {
			// The hot item gets a vertical bar on its left edge, shifted half a line width in so
			// the stroke is not cut off at x.
			p.setColor(Setting.getColor());
			p.setStrokeWidth(lineWidth);
			int line_x = (int) (x + lineWidth * 0.5);
			canvas.drawLine(line_x, y + 1, line_x, y + height - 1, p);
		}

		//image
		canvas.save();
		// Clipping keeps wide formula bitmaps inside the item's padded area.
		canvas.clipRect(x + ix, y, x + width - ix, y + height);

		if (item.thumbnail != null) {
			// Thumbnail and formula sit side by side, each centred vertically; for an 80 pixel
			// item and a 50 pixel formula the formula starts 15 pixels plus 1 below the item top.
			canvas.drawBitmap(item.thumbnail, x + ix, y + 1 + (height - item.thumbnail.getHeight()) / 2, p);
			canvas.drawBitmap(item.formula, x + ix + item.thumbnail.getWidth(), y + 1 + (height - item.formula.getHeight()) / 2, p);
		} else {
			canvas.drawBitmap(item.formula, x + ix, y + 1 + (height - item.formula.getHeight()) / 2, p);
		}
		
		canvas.restore();

		//border
		p.setStyle(Style.STROKE);

		p.setColor(0xffcccccc);
		p.setStrokeWidth(1);
		
		canvas.drawLine(x, y, x, y + height, p);
		canvas.drawLine(x + width, y, x + width, y + height, p);
		canvas.drawLine(x + ix, y + height, x + width - ix, y + height, p);
		
		//select box
		if (mSelectMode) {
			int radius = iconSize;
			int quarter = radius / 4;
			int threeQuarters = quarter * 3;
			int sevenQuarters = quarter * 7;
			
			// A square checkbox of side iconSize one header height from the right edge; a selected
			// item gets a check mark whose long stroke runs from below the box's centre to above
			// and right of its corner.
			int bx = x + width - hh;
			int by = y + iy;
			
			p.setStrokeWidth(2);
			canvas.drawRect(bx, by, bx + radius, by + radius, p);
			
			if (mSelections.contains(item)) {
				p.setStrokeWidth(lineWidth);
				p.setColor(Setting.getColor());
				
				canvas.drawLine(bx + quarter, by + quarter, bx + threeQuarters, by + threeQuarters, p);
				canvas.drawLine(bx + sevenQuarters, by - quarter, bx + threeQuarters, by + threeQuarters, p);
			}
			
			p.setStrokeWidth(1);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();

			mDragBegin[0] = x;
			mDragBegin[1] = y;
			mDragFrom[0] = x;
			mDragFrom[1] = y;
			
			mGesture.begin();
			
			// A new touch stops any snap-back animation still running from the previous swipe.
			mAnimating = false;
			mAnimator.end();
			
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mGesture.end();
			
			float x = event.getX();
			float y = event.getY();
			
			// A release within half an icon size of the touch-down point on both axes counts as a
			// tap: tabs are tested first, so a tap on a tab name switches sheets and a tap
			// elsewhere in the header falls through to hitTest.
			if (Math.abs(x - mDragBegin[0]) < iconSize / 2 && Math.abs(y - mDragBegin[1]) < iconSize / 2) {
				
				//check selected tabbar
				int sheet = hitTestTab(x, y);
				Log.i("ResultPanel  hitTest sheet %s", sheet);
				
				if (sheet >= 0) {
					selectSheet(sheet);
					invalidate();

					if (mSheetListener != null)
						mSheetListener.onValue(mSheetIndex);

				} else {
					sheet = hitTest(x, y);

					//check selected item
					if (sheet == -3) {
						if (mHelpListener != null)
							mHelpListener.onValue(null);
						
					} else if (sheet == -2) {
						//toggle select mode
						mSelectMode = ! mSelectMode;

						// Leaving select mode with something selected shares it at once.
						if (! mSelectMode && mSelections.size() > 0){
							shareSelection();
						}
						
						invalidate();
						
					} else if (sheet >= 0) {
						if (mSelectMode) {
							Item item = mItems.get(sheet);
							if (mSelections.contains(item)) {
								mSelections.remove(item);
							} else {
								mSelections.add(item);
							}
							
							invalidate();
							
						} else {
							endRemove();
							
							selectItem(mItems.get(sheet));
							invalidate();
						}
					}
				}
				
			} else if (Math.abs(x - mDragBegin[0]) > iconSize / 2) {
				// Only horizontally dominant drags act; vertical drags are left to scrolling.
				if (Math.abs(x - mDragBegin[0]) <= Math.abs(y - mDragBegin[1])) {
					
				} else {
					
					if (mRemoveItem != null) {
						// Released short of a third of the width, the item animates back over 24
						// frames in 900 ms by scaling the released offset with one minus the
						// animator's alpha; the last frame (n == total) clears the swipe state.
						if (Math.abs(mRemoveX) < getWidth() / 3) {
							
							mAnimating = true;
							mAnimateFrame = 0;
							
							final int distance = mRemoveX;
							
							mAnimator.start(24, 900, new ILoadable() {
								public void onStatus(String e) {
								}
								
								public void onLoad(int n, int total) {
									//1 -> 0
									float alpha = 1.0f - mAnimator.getAlpha(0);
									mRemoveX = (int) ((distance) * alpha);
									
									if (n == total) {
										mAnimating = false;
										endRemove();
									}
									
									invalidate();
								}
							});

						} else {
							
							//add to library sheet or remove item
							if (mRemoveX > 0 && mSheetIndex == 0) {
								mSheets[1].addItem(mRemoveItem);	//lib
							}

							removeItem(mRemoveItem);
							
							endRemove();
							invalidate();
						}
						
					}
				}
			}
			
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			
			float x = event.getX();
			float y = event.getY();

			if (Math.abs(x - mDragBegin[0]) <= iconSize / 2) {
			} else {
				
				if (Math.abs(x - mDragBegin[0]) <= Math.abs(y - mDragBegin[1])) {
				} else {
					
					// The first horizontal move picks the item under the finger; later moves slide
					// it by the change since the previous event.
					if (mRemoveItem == null) {
						int sheet = hitTest(x, y);
						if (sheet >= 0) {
							mRemoveItem = mItems.get(sheet);
						}
						
					} else {
						
						mGesture.record(x, y);
						
						float dx = x - mDragFrom[0];
						mRemoveX += dx;
						invalidate();
					}
					
					// Stops the parent from taking over the gesture once it is a horizontal drag.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			
			mDragFrom[0] = x;
			mDragFrom[1] = y;
			
		} else {
			return false;
		}
		
		return true;
	}
	
	boolean inRect(float x, float y, float x1, float x2, float y1, float y2) {
		return UMath.between(x, x1, x2) && UMath.between(y, y1, y2);
	}
	
	/**
	 * Returns -3 for the help icon, -2 for the rest of the header row, an item index, or -1; items
	 * start below the header and are stacked by their heights.
	 */
	int hitTest(float x, float y) {
		int ix = paddingX;
		int iy = paddingY;
		int inner_width = getWidth() - ix * 2;
		int hh = headerHeight;
		
		if (inRect(x, y, ix + inner_width - hh - hh, 
						 ix + inner_width - hh, iy, iy + hh)) {
			return -3;
		}
		
		//header row toggles share mode
		if (marginY <= y && y < hh) {
			return -2;
		}
		
		//item
		int y1 = marginY + hh;
		int y2 = 0;
		
		for (int i=0; i < mItems.size(); i++) {
			int item_height = mItems.get(i).height;
			y2 = y1 + item_height;
			if (y1 <= y && y < y2)
				return i;
			y1 = y2;
		}
		
		return -1;
	}

	/**
	 * Returns the index of the tab under the point using widths stored by the last onDraw, or -1
	 * when the point is outside the header band or past the last tab.
	 */
	int hitTestTab(float x, float y) {
		int mx = marginX;

		int my = marginY;
		int ix = paddingX;
		int hh = headerHeight;
		
		if (!UMath.between(y, my, my + hh))
			return -1;
		
		float tab_x = mx + ix + ix;
		
		//check sheets
		for (int i=0; i < mSheets.length; i++) {
			if (UMath.between(x, tab_x, tab_x + mSheets[i].width)) {
				return i;
			}
			tab_x += mSheets[i].width;
		}		
		
		return -1;
	}
	
	/**
	 * Writes each selected item's plot image and formula bitmap as PNG files named after the
	 * absolute hash of its input, with "_1" for the formula, then has the media scanner index
	 * them; the send intent is built in the scan callback. The selection is cleared in every case.
	 */
	void shareSelection() {
		int n = mSelections.size();
		if (n >= 1) {
			final ArrayList<String> files = new ArrayList<String>();
			final ArrayList<Uri> uris = new ArrayList<Uri>();
			
			try {
				File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						Setting.isDemo(getContext()) ? "NewtonDemo" : "Newton");
				dir.mkdir();
				
				MediaScannerConnection.OnScanCompletedListener l = new MediaScannerConnection.OnScanCompletedListener() {
		            @Override
		            public void onScanCompleted(String path, Uri uri) {
		            	Log.i("ResultPanel", "path=" + path + "  uri=" + uri);
		            	uris.add(uri);
		            	
		            	// The share intent starts only when every written file has been scanned;
		            	// if a write fails part way, nothing is scanned or sent.
		            	if (uris.size() == files.size()) {
		            		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		    				intent.setType("image/png");

		    				String text = "Newton";
		    				intent.putExtra(Intent.EXTRA_TEXT, text);
		    				intent.putExtra(Intent.EXTRA_TITLE, "Newton");
		    				
		    				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		    				getContext().startActivity(intent);
		            	}
		            }
		        };
				
				for (int i=0; i < n; i++) {
					Item p = mSelections.get(i);

					int hash = Math.abs(p.input.hashCode());
					
					if (p.image != null) {
						File f = new File(dir, hash + ".png");
						p.image.compress(CompressFormat.PNG, 100, new FileOutputStream(f));
						files.add(f.toString());
					}
					
					if (p.formula != null) {
						File f = new File(dir, hash + "_1.png");
						p.formula.compress(CompressFormat.PNG, 100, new FileOutputStream(f));
						files.add(f.toString());
					}
				}
				// Scanned once all are written, so the count below is whole when the first reports.
				MediaScannerConnection.scanFile(getContext(), files.toArray(new String[0]), null, l);

			} catch (Exception e) {
				Log.e("Main", "cannot write file", e);
				e.printStackTrace();
				
			} finally {
				mSelections.clear();
			}
		}
	}
	
	public static class Item {
		public String input;
		public Bitmap formula;
		
		public Bitmap thumbnail;
		public Bitmap image;
		public float[] camera;
		public float alpha;
		public int color;
		public boolean grid;
		int height;
		
		public Item(String s, Bitmap f, int py) {
			input = s;
			formula = f;
			// Height is the formula height plus one padding, but at least five paddings; with
			// padding 16 and a 50 pixel formula that is max(80, 66) = 80.
			height = Math.max(py * 5, f.getHeight() + py);
		}
		
		public void setImage(Bitmap image, Bitmap thumbnail, float[] camera, int color, 
				float alpha, boolean grid, int py) {
			this.image = image;
			this.thumbnail = thumbnail;
			this.camera = camera;
			this.color = color;
			this.alpha = alpha;
			this.grid = grid;
			// With a thumbnail attached the five-padding minimum no longer applies; the taller of
			// formula and thumbnail plus one padding is used.
			this.height = Math.max(formula.getHeight() + py, thumbnail.getHeight() + py);
		}
	}
	
	class Sheet {
		public String name;
		public float width = 0;
		public ArrayList<Item> items = new ArrayList<Item>();
		public Item hotItem = null;
		public boolean replayedPlot = false;
		
		public Sheet(String name) {
			this.name = name;
		}
		
		/**
		 * Adds the item only when no item with the same input string is already on the sheet; the
		 * same Item object is then shared by both sheets.
		 */
		public void addItem(Item item) {
			boolean exists = false;
			
			for (Item p : items) {
				if (p.input.equals(item.input)) {
					exists = true;
					break;
				}
			}
			
			if (!exists)
				items.add(item);
		}
	}
	
	public void setOnSheetListener(IValueListener sheetListener) {
		this.mSheetListener = sheetListener;
	}

	private IValueListener mSheetListener;
}
