/*
 * A full-width overlay that edits one graph. It stacks a 3D canvas, a 2D canvas, a tool bar and a
 * hidden colour/alpha picker panel, and routes tool bar and picker values into the 3D canvas and,
 * once set, into the edited content. beginEdit first calls endEdit, then places the overlay over
 * the given rectangle, loads camera, colour, alpha and input into the 3D canvas and shows it.
 * endEdit hides the overlay, hands a capture of the 3D canvas to the value listener, leaves full
 * screen, resets the tools and clears the model. Full screen saves the previous margins and size
 * in prevRect so that leaving it can restore them.
 */
package widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syrodex.math.Evaluator;
import com.syrodex.math.IGraph;
import com.syrodex.math.Parser;
import com.syrodex.ui.Canvas2D;
import com.syrodex.ui.Canvas3D;
import com.syrodex.ui.GraphTracker;
import com.syrodex.ui.IGraphContent;
import com.syrodex.ui.IModel;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.Mesh;
import com.syrodex.ui.Util;
import com.syrodex.view.AlphaPicker;
import com.syrodex.view.ColorPicker;
import com.syrodex.view.TabView;
import com.syrodex.view.ToolBar;

import java.util.ArrayList;
import java.util.List;

public class GraphEditor extends FrameLayout {
	int marginX = 0, marginY = 0;
	int paddingX = 16, paddingY = 18, mTotalHeight = 60, lineWidth = 5, pickerHeight = 20;
	Paint mPaint = new Paint();
	Handler mHandler = new Handler();	
	TabView tabview;
	
	Evaluator mEvaluator = new Evaluator();
	Parser mParser = new Parser(mEvaluator);
	Canvas3D canvas3;
	Canvas2D canvas2;
	ToolBar toolBar;
	ColorPicker colorPicker;
	AlphaPicker alphaPicker;
	LinearLayout picker;
	List<IModel> mModels = new ArrayList<IModel>();
	Rect prevRect = new Rect();
	boolean mFullScreen = false;
	IGraphContent mContent;
	IValueListener mValueListener;
	
	public GraphEditor(Context context) {
		super(context);

		// Pixels per millimetre, so every size below is a physical length; at 160 dpi this is
		// about 6.3, giving mTotalHeight (int)(6.3*30) = 188 px and pickerHeight 42 px.
		float dmm = getResources().getDisplayMetrics().densityDpi / 25.4f;
		float tsize = dmm * 2.3f;
		marginX = 0;
		marginY = 0;
		paddingX = (int) (dmm * 0.1f);
		paddingY = (int) (dmm * 0.1f);
		mTotalHeight = (int) (dmm * 30); 
		lineWidth = (int) (dmm * 0.25f);
		pickerHeight = (int) (dmm * 6.8f);
		
		// This height only holds until beginEdit, which replaces the margins, width and height
		// with the target rectangle.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, mTotalHeight);
		setLayoutParams(params);
		
        mPaint.setTypeface(Typeface.create("Dialog", Typeface.NORMAL));
        mPaint.setTextSize(tsize);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        
		canvas3 = new Canvas3D(context);
		canvas2 = new Canvas2D(context);
		toolBar = new ToolBar(context);
		colorPicker = new ColorPicker(context);
		alphaPicker = new AlphaPicker(context);
		canvas2.setToolBar(toolBar);
		canvas2.setParser(mParser);
		
		canvas3.setCanvas2D(canvas2);
		canvas3.setToolBar(toolBar);
		canvas3.setParser(mParser);

		picker = new LinearLayout(context);
		picker.setOrientation(LinearLayout.VERTICAL);
		picker.setVisibility(View.GONE);
		picker.addView(colorPicker);
		picker.addView(alphaPicker);
		FrameLayout.LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, pickerHeight);
		p.gravity = Gravity.BOTTOM;
		picker.setLayoutParams(p);
		
		// add views in order
		addView(canvas3);
		// FrameLayout draws later children above earlier ones, so the tool bar and the picker
		// panel overlay both canvases.
		addView(canvas2);
		addView(toolBar);
		addView(picker);
		
		final GraphEditor editor = this;
		toolBar.setOnValueListener(new IValueListener() {
			@Override
			public void onValue(Object value) {
				// value is the index of the tool that changed, and onOff is that tool's state as
				// the tool bar reports it after the change.
				int index = (Integer) value;
				boolean onOff = toolBar.getTool(index);
				
				switch (index) {
				case ToolBar.TOOL_EXPAND:
					// The picker panel is shown only while the expand tool is on.
					picker.setVisibility(onOff?View.VISIBLE:View.GONE);
					break;
				case ToolBar.TOOL_FULL_SCREEN:
					// toggle view full screen
					editor.toggleFullScreen();
					break;
				case ToolBar.TOOL_SHARE:
					// share screen capture
					Util.shareImage(getContext(), canvas3.getCapture());
					break;
				case ToolBar.TOOL_GRID:
					// toggle plot mode
					if (mContent != null) mContent.setTool(onOff);
					
					ArrayList<IModel> models = canvas3.getModels();
					// Contour lines only apply when the single model is an explicit mesh.
					if (models.size() == 1 && models.get(0) instanceof Mesh && models.get(0).getType() == IGraph.TYPE_EXPLICIT)
					{
						Mesh mesh = (Mesh) models.get(0);
						if (mesh != null) mesh.setWantContour(onOff);
					}
					
					if (models.size() == 1 && models.get(0) instanceof Mesh && models.get(0).getType() == IGraph.TYPE_IMPLICIT)
					{
						// re-plot with doubled segments while the tool is on
						int segment = canvas3.getSurfaceSegment() * (toolBar.getTool(ToolBar.TOOL_GRID)?2:1);
						canvas3.setImplicitSurfaceSegment(segment);
						canvas3.onInput(canvas3.getInput(), true);
					} else
						canvas3.redraw(!canvas3.getCamera().isAnimating());
					
					break;
				case ToolBar.TOOL_TRACK:
					// toggle trace mode
					if (onOff) {
						// The parser is shared with both canvases, so the current input is parsed
						// before a tracker is attached; a parse failure is ignored and tracking
						// still starts.
						try { mParser.parse(canvas3.getInput()); } catch (Exception e) {}
					}

					// Each switch-on attaches a new tracker bound to both canvases; null detaches
					// it.
					canvas3.setTool(onOff?new GraphTracker(canvas3, canvas2):null);
					break;
				}
			}
		});
		
		colorPicker.setOnValueListener(new IValueListener() {
			@Override
			public void onValue(Object value) {
				// set color to live view
				if (mContent != null) mContent.setColor(((Integer) value));
				canvas3.setModelColor(((Integer) value));
				// The colour goes to both the content and the model, then the current input is
				// resubmitted so the plot picks up the new colour.
				canvas3.onInput(canvas3.getInput(), false);
			}
		});
		
		alphaPicker.setOnValueListener(new IValueListener() {
			@Override
			public void onValue(Object value) {
				// set alpha to live view
				if (mContent != null) mContent.setAlpha(((Float) value));
				canvas3.setModelAlpha(((Float) value));
				// The redraw is queued on the 3D canvas instead of being run from this callback.
				canvas3.queueEvent(new Runnable() {
					@Override
					public void run() {
						canvas3.redraw(true);
					}});
			}
		});
	}
	
	public void setTabView(TabView v) {
		tabview = v;
	}
	
	/**
	 * Requires setTabView to have been called first, because both branches change the tab view's
	 * visibility.
	 */
	public void toggleFullScreen()
	{
		mFullScreen = !mFullScreen;
		// Keeps the full-screen tool in step when the toggle is called directly rather than from the tool bar.
		toolBar.setTool(ToolBar.TOOL_FULL_SCREEN, mFullScreen);
		if (mFullScreen) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
			// The current rectangle is stored as edges; left 20, top 40, width 300, height 200
			// becomes (20,40,320,240), and width() and height() give 300 and 200 back when
			// leaving.
			prevRect.left = params.leftMargin;
			prevRect.top = params.topMargin;
			prevRect.right = prevRect.left + params.width;
			prevRect.bottom = prevRect.top + params.height;
			
			params.leftMargin = 0;
			params.topMargin = 0;
			params.width = getRootView().getWidth();
			params.height = getRootView().getHeight();
			setLayoutParams(params);
			tabview.setVisibility(View.GONE);
		} else {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
			params.leftMargin = prevRect.left;
			params.topMargin = prevRect.top;
			params.width = prevRect.width();
			params.height = prevRect.height();
			setLayoutParams(params);
			
			tabview.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * mContent is assigned only after the inner beginEdit, so later colour, alpha and grid changes
	 * are forwarded to g.
	 */
	public void beginEdit(IGraphContent g, float x, float y, float w, float h, float mouseX)
	{
		toolBar.setTool(ToolBar.TOOL_GRID, g.getTool());
		beginEdit(g.getInput(), g.getCameraParams(), g.getAlpha(), g.getColor(), x, y, w, h, mouseX);
		mContent = g;
	}

	public void beginEdit(String input, float[] cameraParams, float alpha, int color, float x, float y, float w, float h, float mouseX)
	{
		// Ending first delivers the previous session's capture, leaves full screen and clears the
		// old model before the new one is loaded.
		endEdit();
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.leftMargin = (int) x;
		params.width = (int) w;
		params.topMargin = (int) y;
		params.height = (int) h;
		setLayoutParams(params);
		
		alphaPicker.setValue(alpha);
		colorPicker.setValue(color);
		canvas3.requestFocus();
		canvas3.requestFocusFromTouch();
		canvas3.setCamera(cameraParams);
		canvas3.setModelAlpha(alpha);
		canvas3.setModelColor(color);
		canvas3.onInput(input, true);
		setVisibility(View.VISIBLE);
	}
	
	public void endEdit()
	{
		setVisibility(View.GONE);
		// A capture is delivered on every call, including the one beginEdit makes before loading
		// new input.
		if (mValueListener != null) mValueListener.onValue(canvas3.getCapture());
		if (mFullScreen) toggleFullScreen();
		picker.setVisibility(View.GONE);
		toolBar.resetTool();
		canvas3.clearModel();
	}
	
	/**
	 * Reads the tool bar rather than mFullScreen; toggleFullScreen keeps the two equal.
	 */
	public boolean isFullScreen() {
		return toolBar.getTool(ToolBar.TOOL_FULL_SCREEN);
	}
	
	public Canvas3D getCanvas3D() {
		return canvas3;
	}
	
	public void setOnValueListener(IValueListener listener)
	{
		mValueListener = listener;
		// One listener receives both the end-of-edit captures and whatever the 3D canvas reports.
		canvas3.setOnValueListener(listener);
	}
}
