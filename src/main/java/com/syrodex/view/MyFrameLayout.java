/*
 * Frame layout that pauses an attached Canvas3D when hidden with GONE and resumes it when shown
 * again; with no canvas set, hide and show only change visibility.
 */
package com.syrodex.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.syrodex.ui.Canvas3D;

public class MyFrameLayout extends FrameLayout {
	int marginY = 20;

	Canvas3D canvas3;
	
	public MyFrameLayout(Context context) {
		super(context);
		float dpi = context.getResources().getDisplayMetrics().densityDpi;
		float pixPerMM = dpi / 25.4f;		
		marginY = (int)(12*pixPerMM);		 
	}
	
	public void setCanvas3D(Canvas3D canvas){
		canvas3 = canvas;
	}
	
	public void hide() {
		if (canvas3 != null) canvas3.pause();
		setVisibility(View.GONE);
	}
	
	public void show() {
		if (canvas3 != null) canvas3.resume();
		setVisibility(View.VISIBLE);
	}
}
