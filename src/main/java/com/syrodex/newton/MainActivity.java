package com.syrodex.newton;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.syrodex.ui.IDrawable;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.Setting;
import com.syrodex.ui.Util;
import com.syrodex.view.ChatView;
import com.syrodex.view.KeyBoard;
import com.syrodex.view.MenuBar;
import com.syrodex.view.TabView;

import widget.GraphEditor;
import widget.TextEditor;

/**
 * The chat: tabs Result and Library above a frame that holds the scrolling ChatView, the graph
 * and text editors over it, and the keyboard at the bottom; the menu bar (rate, share, help)
 * under it.
 */
public class MainActivity extends Activity {

	ChatView chatView;
	GraphEditor graphEditor;
	TextEditor textEditor;
	TabView tabView;
	ScrollView scrollView;
	IDrawable welcome, samples;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fonts, sample inputs and preferences come before any view
		Setting.init(this);

		tabView = new TabView(this);
		// One comma-separated string: index 0 is Result, 1 is Library.
		tabView.setText(getString(R.string.panel_result) + "," + getString(R.string.panel_library));

		scrollView = new ScrollView(this);
		scrollView.setBackgroundColor(0xffeaeaea);
		chatView = new ChatView(this);
		scrollView.addView(chatView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		graphEditor = new GraphEditor(this);
		textEditor = new TextEditor(this);
		KeyBoard keyBoard = new KeyBoard(this);
		final FrameLayout frame = new FrameLayout(this);
		frame.addView(scrollView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		frame.addView(graphEditor);
		frame.addView(textEditor, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		frame.addView(keyBoard, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		textEditor.setKeyBoard(keyBoard);
		graphEditor.setTabView(tabView);
		chatView.setEditor(graphEditor, textEditor, scrollView);
		// laid out from the start, hidden: the GL thread sizes the first graph by the editor's width
		graphEditor.setVisibility(View.INVISIBLE);
		textEditor.setVisibility(View.GONE);
		keyBoard.setVisibility(View.GONE);

		// Kept so the samples bubble can be put back after it is closed.
		welcome = chatView.getMessage(0);
		samples = chatView.getMessage(1);

		tabView.setOnValueListener(new IValueListener() {
			@Override
			public void onValue(Object value) {
				int index = (Integer) value;
				// A non-negative index selects that sheet, -3 shows the samples, and other values
				// do nothing.
				if (index >= 0) {
					chatView.endEdit();
					chatView.selectSheet(index);
				} else if (index == -3) {
					showSamples();
				}
			}
		});

		MenuBar menuBar = new MenuBar(this);
		menuBar.setOnValueListener(new IValueListener() {
			@Override
			public void onValue(Object value) {
				switch ((Integer) value) {
				case 0:
					// as the rating bubble does
					Setting.setWantRating(0);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rate_url) + getPackageName())));
					break;
				case 1:
					// the chat as it is shown
					Bitmap picture = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
					frame.draw(new Canvas(picture));
					Util.shareImage(MainActivity.this, picture);
					break;
				// Any other menu value opens the help.
				default:
					showSamples();
				}
			}
		});

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(tabView);
		// Height 0 with weight 1: the frame takes all the height between tabs and menu bar.
		root.addView(frame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(menuBar);
		setContentView(root);
		// the chat measured its height before it had a width
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				chatView.selectSheet(0);
			}
		});
	}

	/** Help: the chat sheet with the samples bubble, which comes back under the welcome if it was closed. */
	void showSamples() {
		chatView.endEdit();
		tabView.setValue(0);
		chatView.selectSheet(0);
		// When the samples bubble is gone it goes back under the welcome, and the sheet is
		// selected again to lay it out.
		if (chatView.getMessageIndex(samples) < 0) {
			chatView.insertMessage(samples, welcome);
			chatView.selectSheet(0);
		}
		scrollView.scrollTo(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GL surface follows the activity's resume and pause.
		graphEditor.getCanvas3D().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		graphEditor.getCanvas3D().onPause();
		// the Library sheet is kept across starts
		Setting.setInput(chatView.getInput());
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open editor; only with both hidden does it leave the activity.
		if (graphEditor.getVisibility() == View.VISIBLE || textEditor.getVisibility() == View.VISIBLE)
			chatView.endEdit();
		else
			super.onBackPressed();
	}
}
