/*
 * Top-level screen that ties a formula input box to 3D and 2D graph canvases, a numeric preview
 * overlay and a scrolling list of results. The constructor builds each child view, connects the
 * listeners, and then stacks the input, graph frame, colour and alpha pickers, overlay, shadow and
 * scroll area in one column, with the clip bar pinned to the top and the keyboard to the bottom.
 * Each edit goes to onUserInputChanged, which only previews, and each submit goes to onUserInput,
 * which also records a result. Both route through the Classifier: numeric evaluations and linear
 * equations show the preview overlay and hide the graph, while other non-symbolic input is sent to
 * canvas3. mParser and mClassifier are built on the single mEvaluator created here.
 */
package com.syrodex.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.syrodex.math.Classifier;
import com.syrodex.math.Evaluator;
import com.syrodex.math.IGraph;
import com.syrodex.math.Node;
import com.syrodex.math.Parser;
import com.syrodex.newton.R;
import com.syrodex.ui.Canvas2D;
import com.syrodex.ui.Canvas3D;
import com.syrodex.ui.CanvasPreview;
import com.syrodex.ui.GraphTracker;
import com.syrodex.ui.IModel;
import com.syrodex.ui.IValueListener;
import com.syrodex.ui.Mesh;
import com.syrodex.ui.Setting;
import com.syrodex.ui.Util;

import java.util.ArrayList;
import java.util.Timer;

public class CalcView extends RelativeLayout {

    /**
     * Set on the first submitted input, so the rating run count is incremented at most once for
     * each CalcView instance.
     */
    boolean countedUsageForRating = false;
    Evaluator mEvaluator = new Evaluator();
    /**
     * The Parser is built on mEvaluator and the Classifier on that Parser, so all three work on
     * the same evaluator object.
     */
    Parser mParser = new Parser(mEvaluator);
    Classifier mClassifier = new Classifier(mParser);
    Timer timer1 = new Timer();
    /**
     * Created on the thread that constructs the view, and used to post the delayed UI updates
     * below.
     */
    Handler handler = new Handler();

    InputBox inputBox;
    ColorPicker colorPicker;
    AlphaPicker alphaPicker;
    Canvas3D canvas3;
    Canvas2D canvas2;
    CanvasPreview canvasPreview;
    ScrollView scrollView;
    SamplePanel samplePanel;
    ResultPanel resultPanel;
    RatePanel ratePanel;
    OfferPanel offerPanel;
    ToolBar toolBar;
    ClipBar clipBar;
    KeyBoard keyboard;
    MyFrameLayout myFrame;
    MyFrameLayout myOverlay;
    
    private static final int REQ_HELP = 1;
    private static final int REQ_VIDEO_ADS = 2;
    
    public CalcView(final Context context) {
        super(context);
        inputBox = new InputBox(context);
        colorPicker = new ColorPicker(context);
        alphaPicker = new AlphaPicker(context);
        canvas3 = new Canvas3D(context);
        canvas2 = new Canvas2D(context);
        canvasPreview = new CanvasPreview(context);
        scrollView = new ScrollView(context);
        samplePanel = new SamplePanel(context); 
        resultPanel = new ResultPanel(context);
        ratePanel = new RatePanel(context);
        offerPanel = new OfferPanel(context);
        toolBar = new ToolBar(context);
        clipBar = new ClipBar(context);
        keyboard = new KeyBoard(context);

        // resultPanel gets canvas3 and the classifier; both canvases share mParser and toolBar,
        // and canvas3 also gets canvas2 and uses resultPanel as its UI.
        resultPanel.setCanvas(canvas3);
        resultPanel.setClassifier(mClassifier);
        canvas3.setParser(mParser);
        canvas3.setUI(resultPanel);
        canvas3.setCanvas2D(canvas2);
        canvas3.setToolBar(toolBar);
        canvas2.setToolBar(toolBar);
        canvas2.setParser(mParser);
        
        // The pickers start hidden; TOOL_EXPAND shows or hides them, and showGraphUI(false) hides
        // them.
        colorPicker.setVisibility(View.GONE);
        alphaPicker.setVisibility(View.GONE);
        
        
        inputBox.setText(getResources().getString(R.string.formula));
        inputBox.setKeyBoard(keyboard);
        inputBox.setClipBar(clipBar);
        // The change listener fires on edits and drives the live preview; the value listener below
        // fires on submit.
        inputBox.setOnChangeListener(new IValueListener() {
            @Override
            public void onValue(Object value) {
                onUserInputChanged((String) value);
            }
        });
        inputBox.setOnValueListener(new IValueListener() {

            @Override
            public void onValue(Object value) {
                onUserInput((String) value);
                // The rating panel can appear only while getWantRating returns 1, and only when
                // incRunCount(3) returns exactly 3; it then replaces the offer panel.
                if (!countedUsageForRating) {
                    countedUsageForRating = true;
                    int want = Setting.getWantRating();
                    if (want == 1) {
                        int runCount = Setting.incRunCount(3);
                        if (runCount == 3) {
                            ratePanel.setVisibility(View.VISIBLE);
                            offerPanel.setVisibility(View.GONE);                            
                        }
                    }
                }
            }
        });

        clipBar.setOnValueListener(new IValueListener() {
            @Override
            public void onValue(Object value) {
                ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Clip bar options: 0 clears the box, 1 copies and then clears, 2 copies, and 3
                // pastes at the cursor. The copied text is used as both the clip label and its
                // content.
                int option = (Integer)value;
                if (option == 0) {
                    inputBox.setText("");
                }
                if (option == 1) {
                    String text = inputBox.getText(); 
                    ClipData clip = ClipData.newPlainText(text, text);
                    cm.setPrimaryClip(clip);
                    inputBox.setText("");
                }
                if (option == 2) {
                    String text = inputBox.getText(); 
                    ClipData clip = ClipData.newPlainText(text, text);
                    cm.setPrimaryClip(clip);
                }
                if (option == 3) {
                    if (cm.hasPrimaryClip()) {
                        int pos = inputBox.getCursor();
                        String oldText = inputBox.getText();
                        ClipData clip = cm.getPrimaryClip();
                        String text = clip.getItemAt(0).getText().toString();
                        // Pasting splices the first clipboard item at the cursor; with "abcd", the
                        // cursor at 2 and "x" on the clipboard, the text becomes "abxcd" and the
                        // cursor moves to 3.
                        inputBox.setText(oldText.subSequence(0, pos) + text + oldText.substring(pos));
                        inputBox.setCursor(pos + text.length());
                    }
                }
            }
        });
        toolBar.setOnValueListener(new IValueListener() {
            @Override
            public void onValue(Object value) {
                int option = (Integer)value;
                // onoff is the toolbar's current on/off state for the tool that was chosen.
                boolean onoff = toolBar.getTool(option);
                switch (option) {
                case ToolBar.TOOL_EXPAND:
                {
                    colorPicker.setVisibility(onoff ? VISIBLE : GONE);
                    alphaPicker.setVisibility(onoff ? VISIBLE : GONE);
                    break;
                }
                case ToolBar.TOOL_SHARE:
                    // Sharing sends the current capture of the 3D canvas.
                    Util.shareImage(context, canvas3.getCapture());
                    break;
                case ToolBar.TOOL_GRID:
                {
                    // for implicit surface, increase tesselation
                    ArrayList<IModel> models = canvas3.getModels();
                    // An explicit mesh toggles contour lines without re-evaluating the formula.
                    if (models.size() == 1 && models.get(0) instanceof Mesh && models.get(0).getType() == IGraph.TYPE_EXPLICIT) {
                        Mesh eqSurfaceModel = (Mesh) models.get(0);
                        // update grid setting
                        if (eqSurfaceModel != null) {
                            eqSurfaceModel.setWantContour(onoff);
                        }                                    
                    }
                    if (models.size() == 1 && models.get(0) instanceof Mesh && models.get(0).getType() == IGraph.TYPE_IMPLICIT) {
                        // An implicit mesh doubles the segment count while the grid tool is on, then
                        // re-runs the input to re-tessellate.
                        int segment = canvas3.getSurfaceSegment() * (toolBar.getTool(ToolBar.TOOL_GRID) ? 2 : 1);
                        canvas3.setImplicitSurfaceSegment(segment);
                        canvas3.onInput(inputBox.getText(), true);
                    } else {
                        // All other model sets are redrawn with the fast flag, except while the
                        // camera is animating.
                        boolean fast = !canvas3.getCamera().isAnimating();
                        canvas3.redraw(fast);
                    }
                    break;
                }
                case ToolBar.TOOL_TRACK:
                {
                    // update tool
                    if (onoff) {
                        // The parse result is discarded and failures are swallowed, so the tracker
                        // is installed whether or not the formula parses.
                        try {
                            mParser.parse(inputBox.getText());
                        } catch (Exception ex) {
                        }
                    }
                    canvas3.setTool(onoff ? new GraphTracker(canvas3, canvas2) : null);
                    break;
                }
                }
            }
        });
        colorPicker.setOnValueListener(new IValueListener() {
            @Override
            public void onValue(Object value) {
                canvas3.setModelColor((Integer) value);
                // The model is rebuilt from the current text in the new colour, with false as the
                // flag, where a submit passes true.
                canvas3.onInput(inputBox.getText(), false);
            }
        });
        alphaPicker.setOnValueListener(new IValueListener() {
            @Override
            public void onValue(Object value) {
                canvas3.setModelAlpha((Float) value);
                // The redraw is queued through canvas3.queueEvent rather than called directly from
                // this listener.
                canvas3.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        canvas3.redraw(true);
                    }
                });
            }
        });
        resultPanel.setOnValueListener(new IValueListener() {
            @Override
            public void onValue(Object value) {
                ResultPanel.Item item = (ResultPanel.Item) value;
                String formula = item.input;
                // An item without a camera is re-submitted as new input. An item with a camera
                // restores its saved colour, alpha, grid state and camera, then shows it without
                // adding a new result entry.
                if (item.camera == null) {
                    inputBox.setText(formula);
                    toolBar.setTool(ToolBar.TOOL_TRACK, false);
                    clipBar.setVisible(false);
                    canvas3.setTool(null);
                    onUserInput(formula);
                } else {
                    inputBox.setText(formula);
                    colorPicker.setValue(item.color);
                    alphaPicker.setValue(item.alpha);
                    toolBar.setTool(ToolBar.TOOL_TRACK, false);
                    toolBar.setTool(ToolBar.TOOL_GRID, item.grid);
                    clipBar.setVisible(false);
                    canvas3.setTool(null);
                    canvas3.setModelColor(item.color);
                    canvas3.setModelAlpha(item.alpha);
                    canvas3.setCamera(item.camera);
                    // A numeric formula hides the graph controls and shows the preview overlay;
                    // any other formula is rebuilt on canvas3 with the graph frame shown.
                    if (mClassifier.isNumericEval(formula)) {
                        showGraphUI(false);
                        myOverlay.show();
                    } else {
                        canvas3.onInput(formula, false);
                        myFrame.show();
                        myOverlay.hide();
                    }
                }
            }
        });
        samplePanel.setOnValueListener(new IValueListener() {
            @Override
            public void onValue(Object value) {
                String formula = value.toString();
                inputBox.setText(formula);
                toolBar.setTool(ToolBar.TOOL_TRACK, false);
                clipBar.setVisible(false);
                canvas3.setTool(null);
                // Numeric samples hide only the graph frame, not the pickers, before the result is
                // recorded and the overlay shown; other samples are also sent to canvas3.
                if (mClassifier.isNumericEval(formula)) {
                    myFrame.hide();
                    resultPanel.onInput(formula, true);
                    myOverlay.show();
                } else {
                    resultPanel.onInput(formula, true);
                    canvas3.onInput(formula, true);
                    myFrame.show();
                    myOverlay.hide();
                }
            }
        });
        // The rate panel starts hidden, and only the run-count check in the submit listener shows
        // it.
        ratePanel.setVisibility(GONE);
        ratePanel.setOnValueListener(new IValueListener() {
            @Override
            public void onValue(Object value) {
                int option = (Integer)value;
                if (option == 0) { // rate 
                    // Setting wantRating to 0 stops later prompts, because the submit listener
                    // only checks when the value is 1.
                    Setting.setWantRating(0);
                    // The store page address is rate_url followed by the package name; after 1000
                    // ms the rate panel is swapped for the offer panel, while the user is away on
                    // that page.
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.rate_url)+context.getPackageName()));
                    context.startActivity(myIntent);  
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ratePanel.setVisibility(GONE);
                            offerPanel.setVisibility(VISIBLE);                            
                        }
                    }, 1000);
                }
                if (option == 1) { // dismiss
                    Setting.setWantRating(0);
                    ratePanel.setVisibility(GONE);
                    offerPanel.setVisibility(VISIBLE);                            
                }
            }
        });
        LinearLayout outerPanel = new LinearLayout(context);
        outerPanel.setOrientation(LinearLayout.VERTICAL);
        outerPanel.addView(samplePanel);
        outerPanel.addView(resultPanel, new LayoutParams(-1, -1));
        outerPanel.addView(ratePanel);
        // For pro users the offer panel is never added to the layout, although the rating
        // listeners still change its visibility.
        if (!Setting.isPro(context)) {
            outerPanel.addView(offerPanel);
        }
        
        scrollView.setBackgroundColor(0xFFEAEAEA);
        scrollView.addView(outerPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        myFrame = new MyFrameLayout(context);
        myFrame.addView(canvas3);
        myFrame.addView(canvas2);
        myFrame.addView(toolBar);
        
        myFrame.setCanvas3D(canvas3);

        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        float ratio = 1.6f;
        // The graph height is the screen width divided by 1.6, so a 1080 px wide screen gives a
        // 675 px canvas. The same lp is used for myOverlay, so the preview takes the same space.
        int canvasHeight = (int) (1.0f * size.x / ratio);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, canvasHeight);
        myFrame.setLayoutParams(lp);
        
        RelativeLayout outerFrame = new RelativeLayout(context);
        outerFrame.addView(scrollView, new LayoutParams(-1, -1));

        myOverlay = new MyFrameLayout(context);
        myOverlay.setLayoutParams(lp);
        // The overlay stays hidden until input is classified as numeric or as a linear equation.
        myOverlay.setVisibility(View.GONE);
        myOverlay.addView(canvasPreview);

        LinearLayout contentPanel = new LinearLayout(context);
        contentPanel.setOrientation(LinearLayout.VERTICAL);
        contentPanel.addView(inputBox);
        contentPanel.addView(myFrame);
        contentPanel.addView(colorPicker);
        contentPanel.addView(alphaPicker);
        contentPanel.addView(myOverlay);
        contentPanel.addView(new Shadow(context));
        contentPanel.addView(outerFrame, new LayoutParams(-1,-1));
        addView(contentPanel, new LayoutParams(-1, -1));
        // The clip bar and keyboard are added after contentPanel, so they are drawn over it; -1 is
        // MATCH_PARENT and -2 is WRAP_CONTENT.
        addView(clipBar);
        addView(keyboard);
        LayoutParams clipBarLp = new LayoutParams(-1, -2);
        clipBarLp.addRule(ALIGN_PARENT_TOP);
        clipBar.setLayoutParams(clipBarLp);
        LayoutParams keyboardLp = new LayoutParams(-1, -2);
        keyboardLp.addRule(ALIGN_PARENT_BOTTOM);
        keyboard.setLayoutParams(keyboardLp);
        
        // The saved input is restored, or the default formula is used when it is empty. The 10 ms
        // post runs resultPanel.setInput after the constructor has returned.
        String input = Setting.getInput();
        if (input.isEmpty()) {
            input = getResources().getString(R.string.formula); 
        }
        final String input2 = input;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resultPanel.setInput(input2);
            }
        }, 10);
    }

    /**
     * Each submit first turns off tracking, hides the clip bar and removes the canvas tool,
     * whichever branch runs.
     */
    void onUserInput(String input) {
        toolBar.setTool(ToolBar.TOOL_TRACK, false);
        clipBar.setVisible(false);
        canvas3.setTool(null);
        // isLinearEquation fills these three nodes, and they are passed unchanged to
        // mEvaluator.solve.
        Node expr[] = new Node[3];
        // Input that classifies as a symbolic evaluation gets no further handling here beyond the
        // reset above.
        if (!mClassifier.isSymbolicEval(input)) {
            if (mClassifier.isNumericEval(input)) {
                showGraphUI(false);
                resultPanel.onInput(input, true);
                myOverlay.show();
                try {
                    // The result entry has already been recorded, so a failure while building the
                    // preview formula only leaves the preview unchanged.
                    canvasPreview.setFormula(resultPanel.createFormula(input));
                } catch (Exception ex) {

                }
            } else if (mClassifier.isLinearEquation(input, expr)) {
                showGraphUI(false);
                resultPanel.onInput(input, true);
                myOverlay.show();
                try {
                    ArrayList<Node> expanded = mEvaluator.solve(expr[0], expr[1], expr[2]);
                    canvasPreview.setFormula(resultPanel.createFormula(input, expanded));
                } catch (Exception ex) {

                }
            } else {
                // A graphing input starts a new evaluator session before resultPanel and canvas3
                // handle the text.
                mEvaluator.beginSession();
                resultPanel.onInput(input, true);
                myOverlay.hide();
                canvas3.onInput(input, true);
                myFrame.show();
            }
        }
    }

    /**
     * Uses the same routing as onUserInput but never calls resultPanel.onInput, so typing updates
     * the preview or graph without adding results.
     */
    private void onUserInputChanged(String input) {
        toolBar.setTool(ToolBar.TOOL_TRACK, false);
        clipBar.setVisible(false);
        canvas3.setTool(null);
        Node expr[] = new Node[3];
        if (!mClassifier.isSymbolicEval(input)) {
            if (mClassifier.isNumericEval(input)) {
                showGraphUI(false);
                myOverlay.show();
                try {
                    canvasPreview.setFormula(resultPanel.createFormula(input));
                } catch (Exception ex) {
                }
            } else if (mClassifier.isLinearEquation(input, expr) ) {
                showGraphUI(false);
                myOverlay.show();
                try {
                    ArrayList<Node> expanded = mEvaluator.solve(expr[0], expr[1], expr[2]);
                    canvasPreview.setFormula(resultPanel.createFormula(input, expanded));
                } catch (Exception ex) {
                    
                }
            } else {
                mEvaluator.beginSession();
                try {
                    // While typing, an implicit surface returns early and leaves the canvas and
                    // frame as they were. A parse failure falls through, so canvas3 still receives
                    // the input.
                    ArrayList<Node> node = mParser.parse(input);
                    boolean isImplicitSurface = mClassifier.isImplicitSurface(node);
                    if (isImplicitSurface) {
                        return;
                    }
                } catch (Exception ex) {
                    
                }
                canvas3.onInput(input, true);
                myFrame.show();
                myOverlay.hide();
            }
        }
    }

    /**
     * Hiding also switches TOOL_EXPAND off so the toolbar matches the hidden pickers. Every call
     * in this class passes false.
     */
    private void showGraphUI(boolean show) {
        if (show) {
            myFrame.show();
            colorPicker.setVisibility(VISIBLE);
            alphaPicker.setVisibility(VISIBLE);
        } else {
            myFrame.hide();
            colorPicker.setVisibility(GONE);
            alphaPicker.setVisibility(GONE);
            toolBar.setTool(ToolBar.TOOL_EXPAND, false);
        }
    }

}
