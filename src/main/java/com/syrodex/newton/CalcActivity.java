package com.syrodex.newton;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.syrodex.ui.Setting;
import com.syrodex.view.CalcView;
import com.syrodex.view.EscapeUI;

/**
 * The classic graphing calculator, CalcView, with the EscapeUI button over its top corner to go
 * back to the chat.
 */
public class CalcActivity extends Activity {

	CalcView calcView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting.init comes before any view, as in MainActivity.
		Setting.init(this);
		FrameLayout root = new FrameLayout(this);
		calcView = new CalcView(this);
		root.addView(calcView);
		// Added after the calculator so it draws over it, in the top end corner.
		root.addView(new EscapeUI(this), new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		setContentView(root);
	}
}
