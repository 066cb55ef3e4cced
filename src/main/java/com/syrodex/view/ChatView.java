/*
 * A chat-style list of question and answer items, kept on two sheets, with one sheet shown at a
 * time through mMessages. Typed text reaches onValue, which drops the answer that follows the hot
 * question and offers the text to each classifier in turn until one handles it. Classifiers send
 * their results back through addMessage or insertMessage. A horizontal swipe slides a
 * question-and-answer pair away: it either snaps back or is removed, and on sheet 0 a rightward
 * swipe also copies the pair to sheet 1. getInput writes every sheet's text in the format the
 * constructor reads back for sheet 1.
 */
package com.syrodex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.syrodex.math.Log;
import com.syrodex.newton.R;
import com.syrodex.ui.Animator;
import com.syrodex.ui.Gesture;
import com.syrodex.ui.IClassifier;
import com.syrodex.ui.IDrawable;
import com.syrodex.ui.IGraphContent;
import com.syrodex.ui.ILoadable;
import com.syrodex.ui.IModel;
import com.syrodex.ui.IText;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.IView;
import com.syrodex.ui.Imager;
import com.syrodex.ui.Setting;
import com.syrodex.ui.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import plugin.EconomicPlugin;
import plugin.FinancePlugin;
import plugin.MarketPlugin;
import plugin.MathPlugin;
import plugin.SudokuPlugin;

import widget.GraphEditor;
import widget.TextEditor;

public class ChatView extends View implements IView, IValueListener
{
	/**
	 * These defaults are replaced in the constructor by sizes derived from the screen density.
	 */
	int marginX    = 20;
	int marginY    = 22;
	int paddingX   = 16;
	int paddingY   = 18;
	int buttonHeight = 150;
	int lineWidth = 2;
	int iconSize = 20;
	/**
	 * Content height from the last calcHeight, keyboard height included; onMeasure reports it as
	 * the view's height.
	 */
	int mTotalHeight = 0;

	Paint mPaint = new Paint();
	Animator mAnimator = new Animator();

	Handler mHandler = new Handler();

	GraphEditor mGraphEditor;
	TextEditor mTextEditor;
	IValueListener mValueListener;
	IValueListener mHelpListener;
	boolean mShownOffer = false;

	/**
	 * Each sheet owns its own item list, and replayed records whether its saved inputs have
	 * already been re-run.
	 */
	static class Sheet
	{
		boolean replayed = false;
		LinkedList<IDrawable> mMessages = new LinkedList<IDrawable>();

		public void addItem(IDrawable d)
		{
			mMessages.add(d);
		}
	}
	Sheet[] mSheets;
	/**
	 * The field is volatile because the replay timer thread in selectSheet reads it to tell
	 * whether its sheet is still shown.
	 */
	volatile int mSheetIndex = 0;
	LinkedList<IDrawable> mMessages = new LinkedList<IDrawable>();
	/**
	 * Index of the item last tapped or set by setQuestion, or -1 when a tap missed every item;
	 * addMessage uses it to decide where an answer goes.
	 */
	int mHotIndex = -1;

	IDrawable mEditing = null;
	Bitmap mAvatar;
	Imager mImager;
	ArrayList<IClassifier> mClassifiers = new ArrayList<IClassifier>();

	/**
	 * Swipe-to-remove state: the answer being dragged, a cached image of its question-and-answer
	 * pair, and the horizontal drag offset in pixels.
	 */
	IDrawable mRemoveItem = null;
	Bitmap mRemoveBitmap = null;
	int mRemoveX = 0;
	float mDragBegin[] = new float[]{ 0, 0 };
	float mDragFrom[] = new float[]{ 0, 0 };
	Gesture mGesture = new Gesture();
	boolean mAnimating = false;
	int mAnimateFrame = 0;
	int mAnimateDir = 0;

	public ChatView(Context context)
	{
		super(context);
		mImager = new Imager();
		mImager.setDpi(context);

		mAvatar = Util.loadBitmap(context, R.drawable.ic_launcher, 2);

		mClassifiers.add(FinancePlugin.getClassifier());
		mClassifiers.add(SudokuPlugin.getClassifier());

		mClassifiers.add(MarketPlugin.getClassifier());
		mClassifiers.add(EconomicPlugin.getClassifier());

		mClassifiers.add(MathPlugin.getClassifier());

		DisplayMetrics metric = this.getResources().getDisplayMetrics();
		// Every size here is millimetres times dpi/25.4. At 320 dpi that gives a font of about 29
		// px, margins of 12, padding of 18, a line width of 2 and an icon size of 22.
		int dpi = metric.densityDpi;
		// mm*dpi/inch  cm*dpi/inch
		float fontSize = 2.3f * dpi / 25.4f;
		marginX = marginY = (int)(1.0f*dpi/25.4f);
		paddingX = paddingY = (int)(1.5f*dpi/25.4f);
		lineWidth = (int)(0.2f*dpi/25.4f);
		iconSize = (int)(1.8f*dpi/25.4f);

		mPaint.setTypeface(Setting.getHeaderFont());
		mPaint.setTextSize(fontSize);
		mPaint.setColor(0xff000000);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);

		mSheets = new Sheet[2];
		for (int i=0; i<mSheets.length; i++)
		{
			mSheets[i] = new Sheet();
		}
		mSheetIndex = 1;
		mMessages = mSheets[mSheetIndex].mMessages;
		String value = Setting.getInput();
		Log.i("Setting read " + value);
		if (value.isEmpty())
		{
			value = getResources().getString(R.string.formula);
		}
		Log.i("ResultPanel  setInput  %s", value);
		String strings[] = value.split("\n");
		for (int i=1; i<Math.min(strings.length, mSheets.length); i++)
		{
			String values[] = strings[i].split(";;");
			for (String form : values)
			{
				mSheets[1].mMessages.add(MathPlugin.newQuestion(this, form));
			}
		}

		// Sheet 0 is marked as replayed so that selectSheet never clears its welcome and sample
		// items. It ends with an empty question that acts as the input row.
		mSheets[0].replayed = true;
		mSheetIndex = 0;
		mMessages = mSheets[mSheetIndex].mMessages;
		mMessages.add(MathPlugin.newWelcome(this));
		mMessages.add(MathPlugin.newSample(this));
		mMessages.add(MathPlugin.newQuestion(this, ""));
		calcHeight(true);
	}

	public Bitmap getAvatar() { return mAvatar; }
	public Imager getImager() { return mImager; }
	/**
	 * Puts the text into the last item, which is the trailing input question, marks that item hot
	 * and runs the text through onValue as if it had been typed. The list must not be empty.
	 */
	public void setQuestion(String question)
	{
		mMessages.get(mMessages.size() - 1).setText(question);
		mHotIndex = mMessages.size() - 1;
		onValue(question);
	}

	public void insertMessage(IDrawable d, IDrawable previous)
	{
		// If previous is not in the list, indexOf returns -1 and d is inserted at the front.
		mMessages.add(mMessages.indexOf(previous)+1, d);
	}

	public void addMessage(IDrawable d)
	{
		// When the hot item is the trailing question, the answer is appended and a fresh empty
		// question follows, so the list still ends in an input row. Otherwise the answer goes
		// directly after the hot question, in the slot onValue emptied.
		if (mMessages.size() < 1 || mHotIndex == mMessages.size() - 1)
		{
			mMessages.add(d);
			// A rating item is added only when the tenth item is hot. In that case the offer check
			// below is skipped for this call.
			if (mHotIndex == 9)
			{
				if (Setting.getWantRating() == 1)
				{
					mMessages.add(MathPlugin.newRating(this));
				}
			}
			else
			{
				if (Setting.isShowingDemo3D() && !mShownOffer)
				{
					mShownOffer = true;
					insertMessage(MathPlugin.newOffer(this), d);
				}
			}
			mMessages.add(MathPlugin.newQuestion(this, ""));
		}
		else
		{
			mMessages.add(mHotIndex+1, d);
			if (Setting.isShowingDemo3D() && !mShownOffer)
			{
				mShownOffer = true;
				insertMessage(MathPlugin.newOffer(this), d);
			}
		}
		calcHeight(true);
	}

	public void removeMessage(IDrawable d)
	{
		// Editing ends first, so that no editor stays attached to an item that has left the list.
		endEdit();
		mMessages.remove(d);
		calcHeight(true);
	}
	public int getMessageIndex(IDrawable d)
	{
		return mMessages.indexOf(d);
	}

	public IDrawable getCurrentMessage() { return mMessages.get(mHotIndex); }
	public IDrawable getMessage(int index) { return mMessages.get(index); }

	public int getHotIndex() { return mHotIndex; }

	// to separate all inputs by ROW
	public String getInput()
	{
		// Items whose editable is IText are joined with ";;" and each sheet ends with a newline. A
		// sheet holding "1+1" and an empty question gives "1+1;;\n".
		StringBuilder builder = new StringBuilder();
		for (Sheet s : mSheets)
		{
			int count = 0;
			for (IDrawable d : s.mMessages)
			{
				if (d.getEditable() != null && d.getEditable() instanceof IText)
				{
					count++;
					if (count > 1)
					{
						builder.append(";;");
					}
					builder.append(d.getEditable().getText());

				}
			}
			builder.append("\n");
		}
		Log.i("Setting write " + builder.toString());
		return builder.toString();
	}

	public void selectSheet(int index)
	{
		mSheetIndex = index;
		mMessages = mSheets[mSheetIndex].mMessages;
		// The first time a sheet is shown, its inputs are collected, the list is cut down to one
		// empty question, and each input is then fed to setQuestion every 800 ms. This rebuilds
		// each answer in the original order.
		if (!mSheets[mSheetIndex].replayed)
		{
			Log.i("replay sheet " + mSheetIndex);
			mSheets[mSheetIndex].replayed = true;
			final ArrayList<String> inputs = new ArrayList<String>();
			for (IDrawable d : mMessages)
			{
				if (d.getEditable() != null)
				{
					inputs.add(d.getEditable().getText());
				}
			}
			mMessages.clear();
			mMessages.add(MathPlugin.newQuestion(this, ""));
			final int indices[] = new int[]{-1};
			final int sheet = mSheetIndex;
			final Timer timer = new Timer();
			TimerTask task = new TimerTask()
			{
				@Override
				public void run()
				{
					// The timer thread only advances the index; setQuestion runs on the UI thread
					// through the handler, and the index is checked again there because it may
					// have moved on before the post runs. While another sheet is shown the
					// replay waits, and a step posted just before the switch is taken again.
					if (mSheetIndex != sheet) return;
					indices[0] += 1;
					if (indices[0] < inputs.size())
					{
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (indices[0] < inputs.size())
								{
									if (mSheetIndex == sheet) setQuestion(inputs.get(indices[0]));
									else indices[0] -= 1;
								}
							}
						});
					}
					else
					{
						timer.cancel();
					}

				}
			};
			timer.schedule(task, 0, 800);
		}
		calcHeight(true);
	}

	public void setOnValueListener(IValueListener listener) { mValueListener = listener; }
	public void setOnHelpListener(IValueListener listener) { mHelpListener = listener; }

	public void onInput(String text, boolean wait) { }
	public void onCamera(String title, Bitmap data, Bitmap thumbnail, float[] params, int color, float alpha, boolean fromCamera) {}
	public void setCamera(float[] params) { }
	public void setModelColor(int color) { }
	public void redraw(boolean drawModel) { invalidate(); }


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The height comes from the field and not from the parent's spec, so the view is as tall
		// as its content and the enclosing ScrollView scrolls it.
		super.onMeasure(widthMeasureSpec, mTotalHeight);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mTotalHeight);
	}

	/**
	 * Stacks every item at the left margin with a gap of marginY. With a margin of 12 and items 50
	 * and 80 tall, y goes 12, 74, 166. The keyboard height is then added so that the last item can
	 * scroll above the on-screen keyboard.
	 */
	private void calcHeight(boolean relayout)
	{
		Paint paint = mPaint;
		int mx = marginX;
		int my = marginY;
		int w = getWidth();
		int iw = w - mx*2;

		float x = mx;
		float y = my;
		for (int i=0; i<mMessages.size(); i++)
		{
			IDrawable m = mMessages.get(i);
			m.layout(paint, x, y, iw, 0);
			y += m.getRect().height() + my;
		}
		mTotalHeight = (int)(y + (mTextEditor == null ? 0 : mTextEditor.getKeyboard().getKeyboardHeight()));

		if (relayout)
		{
			requestLayout();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Paint paint = mPaint;
		int mx = marginX;
		int my = marginY;
		int w = getWidth();
		int iw = w - mx*2;
		int ih = mAvatar.getHeight();
		float th = paint.getTextSize();
		float r = th / 2;

		float x = mx;
		float y = my;
		for (int i=0; i<mMessages.size(); i++)
		{
			IDrawable m = mMessages.get(i);
			paint.setStyle(Paint.Style.FILL);
			// Layout is repeated on every draw so that item rects follow the current width.
			// hitTest depends on these rects.
			m.layout(paint, x, y, iw, 0);

			// When the next item is the one being swiped, the question and its answer are drawn
			// together from one cached bitmap at offset mRemoveX. i and y then skip past the
			// answer.
			if (i + 1 < mMessages.size() && mMessages.get(i+1) == mRemoveItem)
			{
				IDrawable question = mMessages.get(i), answer = mMessages.get(i+1);
				RectF rect = answer.getRect();
				int bw = getWidth();
				int bh = (int) (question.getRect().height() + my + rect.height());
				// The pair image is built once per swipe and reused for every frame until
				// endRemove clears it.
				if (mRemoveBitmap == null)
				{
					mRemoveBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
					Canvas back = new Canvas(mRemoveBitmap);
					back.save();
					back.translate(ih + x - rect.left, -question.getRect().top);
					DrawUtil.drawQuestionBalloon(back, paint, question.getRect(), r);
					question.draw(back, paint, false);
					back.translate(ih + x - rect.left, question.getRect().top + question.getRect().height() + my - rect.top);
					back.drawBitmap(mAvatar, rect.left - ih - th / 4, rect.top, paint);
					DrawUtil.drawAnswerBalloon(back, paint, answer.getRect(), r);
					answer.draw(back, paint, i == mHotIndex);
					back.restore();
				}
				if (mRemoveX > 0 && mSheetIndex == 0 && mRemoveItem.canBookMark())
				{
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(0xff888888);
					canvas.drawText(getContext().getString(R.string.move_to_library), ih+mx,
							(bh+y)-((bh-th-question.getRect().height())*0.5f),
							paint);
				}
				int w3 = getWidth()/3;
				// The pair fades as it moves: on a 900 px view, w3 is 300, so an offset of 150
				// gives alpha 0.5 and an offset of 300 or more hides it.
				float alpha = 1.0f-Math.min(w3, Math.abs(mRemoveX))*1.0f/w3;
				if (alpha > 0)
				{
					paint.setAlpha((int)(alpha*255));
					canvas.drawBitmap(mRemoveBitmap, mRemoveX, y, paint);
					paint.setAlpha(255);
				}
				i++;
				y += answer.getRect().height() + my;
			}
			else
			{
				if (m.isQuestion())
				{
					DrawUtil.drawQuestionBalloon(canvas, paint, m.getRect(), r);
				}
				else
				{
					RectF rect = m.getRect();
					canvas.drawBitmap(mAvatar, rect.left - ih - th / 4, rect.top, paint);
					DrawUtil.drawAnswerBalloon(canvas, paint, m.getRect(), r);
				}
				m.draw(canvas, paint, i == mHotIndex);
			}
			y += m.getRect().height()+my;
		}
	}

	/**
	 * Returns the first item whose last laid-out rect contains the point, in view coordinates, or
	 * -1.
	 */
	private int hitTest(float x, float y)
	{
		for (int i=0; i<mMessages.size(); i++)
		{
			IDrawable d = mMessages.get(i);
			if (d.getRect().contains(x, y))
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		boolean ret = false;
		if (e.getAction() == MotionEvent.ACTION_DOWN)
		{
			float x = e.getX(), y = e.getY();
			mDragBegin[0] = mDragFrom[0] = x;
			mDragBegin[1] = mDragFrom[1] = y;
			mRemoveX = 0;
			mGesture.begin();
			mAnimating = false;
			// A new touch stops any snap-back animation that is still running.
			mAnimator.end();
			ret = true;
		}
		else if (e.getAction() == MotionEvent.ACTION_MOVE)
		{
			float x = e.getX(), y = e.getY();
			// A move counts as a swipe once it is more than half an icon from the start
			// horizontally and more horizontal than vertical. The first such move picks the item
			// under the finger, and later moves update the offset.
			if (Math.abs(x-mDragBegin[0]) > iconSize/2 && Math.abs(x-mDragBegin[0]) > Math.abs(y-mDragBegin[1]))
			{
				if (mRemoveItem == null)
				{
					int index = hitTest(x, y);
					if (index >= 0 && (mMessages.get(index).canDelete() || mMessages.get(index).canBookMark()))
					{
						mRemoveItem = mMessages.get(index);
						endEdit();
					}
				}
				else
				{
					mGesture.record(x, y);
					mRemoveX = (int)(x-mDragBegin[0]);
					invalidate();
				}
				// This keeps the parent ScrollView from taking over the gesture while a horizontal
				// swipe is in progress.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		if (e.getAction() == MotionEvent.ACTION_UP)
		{
			float x = e.getX(), y = e.getY();
			mGesture.end();
			// A release within half an icon of the start on both axes is a tap. Tapping empty
			// space ends editing and returns false, and tapping an item passes the touch on to it.
			if (Math.abs(x-mDragBegin[0]) < iconSize/2 && Math.abs(y-mDragBegin[1]) < iconSize/2)
			{
				mHotIndex = hitTest(e.getX(), e.getY());
				if (mHotIndex < 0)
				{
					endEdit();
					return false;
				}
				else
				{
					IDrawable d = mMessages.get(mHotIndex);
					d.touch(mPaint, e.getX(), e.getY());
					return true;
				}
			}
			if (Math.abs(x-mDragBegin[0]) > iconSize/2 && Math.abs(x-mDragBegin[0]) > Math.abs(y-mDragBegin[1]))
			{
				if (mRemoveItem == null)
				{
					return true;
				}
				// A release short of a third of the width animates mRemoveX from the release
				// offset back to zero, scaled by 1 minus the animator's alpha. The swipe state is
				// cleared on the final step.
				if (Math.abs(mRemoveX) < getWidth()/3)
				{
					final int distance = mRemoveX;
					mAnimating = true;
					mAnimateFrame = 0;
					final View view = this;
					mAnimator.startTimer(36, 500, new ILoadable()
					{
						@Override
						public void onLoad(int progress, int total)
						{
							float value = 1-mAnimator.getAlpha(0);
							mRemoveX = (int)(distance*value);
							if (progress == total)
							{
								mAnimating = false;
								endRemove();
							}
							view.postInvalidate();
						}
					});
				}
				else
				{
					//remove question
					int index = mMessages.indexOf(mRemoveItem)-1;
					// The item just before the swiped answer is taken as its question. On sheet 0,
					// a rightward swipe of a bookmarkable item copies both items to sheet 1 before
					// they are removed here.
					if (mRemoveX > 0 && mSheetIndex == 0 && mRemoveItem.canBookMark())
					{
						if (index >= 0 && index < mMessages.size())
						{
							mSheets[1].addItem(mMessages.get(index));
						}
						mSheets[1].addItem(mRemoveItem);
					}
					if (index >= 0 && mMessages.get(index).isQuestion())
					{
						mMessages.remove(index);
					}
					removeMessage(mRemoveItem);

					endRemove();
					invalidate();
				}
			}
			return true;
		}
		return ret;
	}

	/**
	 * Dropping the cached pair image makes the next swipe build a fresh one.
	 */
	void endRemove()
	{
		mRemoveX = 0;
		mRemoveItem = null;
		if (mRemoveBitmap != null)
		{
			mRemoveBitmap = null;
			System.gc();
		}
	}

	public void setEditor(final GraphEditor graphEditor, final TextEditor textEditor, final ScrollView scroll)
	{
		mGraphEditor = graphEditor;
		mTextEditor = textEditor;
		mTextEditor.setBackColor(Setting.getThemeColor());
		mTextEditor.setTextColor(0xffffffff);
		// Both editors report back through onValue: the text editor with strings and the graph
		// editor with bitmaps.
		mTextEditor.setOnValueListener(this);
		mGraphEditor.setOnValueListener(this);
		scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
		{
			@Override
			public void onScrollChanged()
			{
				// Any scroll closes both editors, since their overlays were placed at coordinates
				// that include the scroll offset.
				textEditor.endEdit();
				graphEditor.endEdit();
			}
		});
	}

	@Override
	public void onValue(Object obj)
	{
		if (obj instanceof Bitmap)
		{
			// A bitmap from the graph editor is stored in the item being edited, along with the 3D
			// camera parameters and the first model's colour and alpha.
			if (mEditing instanceof IGraphContent)
			{
				IGraphContent g = (IGraphContent)mEditing;
				g.setBitmap((Bitmap)obj);
				g.setCameraParams(mGraphEditor.getCanvas3D().getCamera().getParams());
				if (mGraphEditor.getCanvas3D().getModels().size() > 0)
				{
					IModel first = mGraphEditor.getCanvas3D().getModels().get(0);
					g.setColor(first.getColor());
					g.setAlpha(first.getAlpha());
				}
				invalidate();
			}
		}
		else if (obj instanceof String)
		{
			String value = (String)obj;
			IDrawable oldAnswer = null;
			try
			{
				// If the hot question already has an answer, meaning it is not last, that answer
				// is removed and passed to the classifiers as oldAnswer. The first classifier, in
				// the order they were added, that returns true ends the search.
				if (mHotIndex != mMessages.size() - 1)
				{
					oldAnswer = mMessages.get(mHotIndex + 1);
					mMessages.remove(oldAnswer);
				}
				for (IClassifier c : mClassifiers)
				{
					if (c.handle(value, oldAnswer, this))
					{
						return;
					}
				}
			}
			catch (Exception ex)
			{
				// Any exception while classifying is reported only by a 20 ms vibration.
				Util.vibrate(getContext(), 20);
			}
		}
	}

	public void beginEdit(final IDrawable d, final RectF r, final float mx)
	{
		int mmx = marginX;
		int my = marginY;
		final ScrollView scroll = (ScrollView)getParent();
		mEditing = d;
		if (d instanceof IGraphContent)
		{
			final IGraphContent g = (IGraphContent) d;
			mGraphEditor.beginEdit(g, r.left, r.top-scroll.getScrollY(), r.width(), r.height(), mx);
		}
		else if (d instanceof IText)
		{
			final IText content = d.getEditable();
			if (content != null)
			{
				Paint paint = mPaint;
				float th = paint.getTextSize();
				float px = th / 2;
				final float py = th/3;
				// The editor box sits inside the item, inset by half the text size on each side
				// and a third of it at top and bottom. Its width is capped by the view width minus
				// the margins.
				final float tw = Math.min(r.width() - px - px + 7, getWidth() - mmx - mmx - px);
				final float tx = Math.max(r.left + px, 0);
				// The scroll needed to keep the item's bottom above the keyboard. With a bottom of
				// 1500, a viewport of 1000, a keyboard of 600 and a margin of 12, this is 1112.
				// The editor then opens 100 ms later, so it reads the new scroll position.
				int newScroll = (int)(r.bottom - scroll.getHeight() + mTextEditor.getKeyboard().getKeyboardHeight() + my);
				if (newScroll > scroll.getScrollY())
				{
					scroll.setScrollY(newScroll);
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							mEditing = d;
							mTextEditor.beginEdit(content, tx, r.top - scroll.getScrollY() + py, tw, r.height() - py - py, mx);
						}
					}, 100);
				}
				else
				{
					mEditing = d;
					mTextEditor.beginEdit(content, tx, r.top - scroll.getScrollY() + py, tw, r.height() - py - py, mx);
				}
			}
		}
	}

	public void endEdit()
	{
		mGraphEditor.endEdit();
		mTextEditor.endEdit();
		mEditing = null;
	}
}
