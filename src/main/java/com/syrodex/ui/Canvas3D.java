/*
 * Turns a formula string into 2D or 3D plot models and renders them with OpenGL ES 2.0, drawing
 * only when asked. onInput keeps any text containing '=' and queues createModel on the GL thread,
 * which parses the definitions, drops those whose names appear as arguments of others, classifies
 * the rest, builds Graph, Graph3D or Mesh models, fits the camera and box, and posts toolbar
 * changes to the UI thread. onDrawFrame picks a wire, translucent stencil or opaque path from
 * mAlpha, then draws the box. When a capture is pending it reads back the frame, adds labels and a
 * legend, and posts the bitmap to the label canvas, result panel and value listener. setParser,
 * setCanvas2D and setToolBar must all run before input arrives or a frame is captured.
 */
package com.syrodex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.syrodex.math.Classifier;
import com.syrodex.math.Curve;
import com.syrodex.math.Evaluator;
import com.syrodex.math.IGraph;
import com.syrodex.math.Label;
import com.syrodex.math.Log;
import com.syrodex.math.Node;
import com.syrodex.math.Parser;
import com.syrodex.math.UMath;
import com.syrodex.newton.R;
import com.syrodex.view.ToolBar;

import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view is its own renderer, so the GL callbacks run on the render thread while the setters and
 * touch handling run on the UI thread.
 */
public class Canvas3D extends GLSurfaceView implements GLSurfaceView.Renderer, IView {
    /**
     * These are the models currently plotted; createModel, setModels and clearModel replace the
     * whole list. The first model decides the 2D label layout, the touch routing and the color
     * reported on capture.
     */
    ArrayList<IModel> mModels = new ArrayList<IModel>();
    /**
     * This is the last full-size frame with labels drawn on it, set by capture.
     */
    Bitmap mCaptureImage;
    Parser mParser;
    Classifier mClassifier;
    IView mResultPanel = null;
    Canvas2D mCanvasLabel;
    /**
     * The same labeler is handed to the 2D label canvas in setCanvas2D and paints labels into
     * captured bitmaps.
     */
    Labeler mLabeler = new Labeler();
    /**
     * redraw and onSurfaceChanged set this flag; the next onDrawFrame clears it and reads that
     * frame back.
     */
    boolean mWantCapture = false;
    int mColor = 0xffcccc66;
    /**
     * Line width in pixels, recomputed from screen density in the constructor.
     */
    int mLineWidth = 2;
    ToolBar mToolBar;
    /**
     * Below 0.05 models draw as wire only, below 0.95 through the translucent stencil passes,
     * otherwise as opaque solid with wire.
     */
    float mAlpha = 1.0f;
    /**
     * Grid subdivision passed to Mesh for explicit and parametric surfaces; the next field is used
     * only for implicit surfaces.
     */
    int mSurfaceSegment = 42;
    int mImplicitSurfaceSegment = 42;
    /**
     * onSurfaceChanged, setProjectionMatrix and onDrawFrame fill these arrays, and the project and
     * unproject helpers reuse them, so those helpers reflect the last drawn frame.
     */
    int viewport[] = new int[4];
    float projection[] = new float[16]; 
    float view[] = new float[16];
    /**
     * Projection times modelView, rebuilt every frame and passed to every model's draw.
     */
    float viewProjection[] = new float[16];
    /**
     * While true, every GL callback returns at once without touching state.
     */
    boolean mPause = false;
    /**
     * Holds the last formula containing '=' and starts from a string resource; capture reports it
     * and checks it against the demo rules.
     */
    String mInput; 
    IValueListener mValueListener;
    ITool mTool;
    /**
     * Created on the constructing thread; GL-thread code posts toolbar, label-canvas and listener
     * work through it.
     */
    Handler mHandler = new Handler();
    
    public Canvas3D(Context context){
    	super(context);
        // The ES 2 context has to be requested before setRenderer is called.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only after requestRender, which redraw calls.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        mLabeler.setDpi(context);
        // line width
        DisplayMetrics dm = getResources().getDisplayMetrics(); 
        // densityDpi is dots per inch, so dividing by 25.4 gives dots per millimetre. At 320 dpi
        // that is about 12.6, and (int)(0.15 × 12.6) gives a width of 1 pixel; at 480 dpi it gives
        // 2.
        float dpi = dm.densityDpi / 25.4f; // dots per millimeter
        mLineWidth = (int)(0.15f * dpi); // 0.15 mm
        mInput = getResources().getString(R.string.formula);

   }
    
    /**
     * Passing false to redraw also clears the label canvas and skips the capture.
     */
    public void clearModel(){
    	mModels.clear();
    	redraw(false);   	
    }

    /**
     * Copies into the existing list, so a list obtained earlier from getModels stays the live one.
     */
    public void setModels(List<IModel> models) {
        mModels.clear();
        mModels.addAll(models);
        redraw(true);
    }
    
    float modelView[] = new float[16];
    float model[] = new float[16];
    
    /**
     * Box is built against the same camera; createModel rebuilds it for plots that are not flat
     * curves.
     */
    Camera mCamera = new Camera(this);
    Box mBox = new Box(mCamera);
    public Camera getCamera(){
    	return mCamera;
    }
    public void setUI(IView view){
    	mResultPanel = view;
    }

    @Override
    public void setCamera(float[] params){
    	if (params != null){
        	mCamera.setParams(params);   		
    	}
    }
    
    @Override
    public void setModelColor(int color){
    	mColor = color;
    }

    /**
     * Unlike the color, alpha is pushed to existing models at once, but no frame is requested
     * here.
     */
    public void setModelAlpha(float alpha){
    	mAlpha = alpha;
    	for(IModel m: mModels){
       		m.setAlpha(alpha);
       	}    	
    }
    
    /**
     * The classifier is bound to this parser, so replacing the parser also replaces the
     * classifier.
     */
    public void setParser(Parser parser){
    	mParser = parser;
    	mClassifier = new Classifier(mParser);
    }

    /**
     * Hands over the shared labeler, so both surfaces format labels the same way.
     */
    public void setCanvas2D(Canvas2D canvasText){
    	mCanvasLabel = canvasText;
    	mCanvasLabel.setLabeler(mLabeler);
    }

    public void setToolBar(ToolBar toolBar){
    	mToolBar = toolBar;
    }
    
    /**
     * The previous tool is released before it is replaced; passing null leaves no tool set.
     */
    public void setTool(ITool tool){
    	if (mTool != null){
    		mTool.release();
    	}
    	mTool = tool;  
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<IModel> getModels() {
        return mModels;
    }
    
    public String getInput() {
        return mInput;
    }

    @Override
    public void onInput(String input, boolean newInput) {
        // Text without '=' is ignored entirely. The label canvas is updated at once on this
        // thread, while the model rebuild waits for the GL thread.
        if (input.contains("=")) {
           
            mInput = input;
            mCanvasLabel.onInput(input, newInput);
            final String userInput = input;
            final boolean userNewInput = newInput;
            
            Log.i("Canvas3D  onInput %s \n", input);
            
            // Running createModel on the GL thread rebuilds mModels on the thread that draws it;
            // redraw(true) then asks for a frame that will also be captured.
            queueEvent(new Runnable() {
				@Override
				public void run() {
		          
		             createModel(userInput, userNewInput);
		              redraw(true); 
				}       
            });                 
        }
    }
    
    /**
     * Both arrays need at least mModels.size() entries. Slot i gets model i's color and its third
     * label (index 2), so every model's label array needs three or more entries.
     */
    void getLegend(String[] functions, int[] colors){
    	//legend
        int i = 0;
        for (IModel model : mModels) {
        	String[] labels = model.getLabels();
            colors[i] = model.getColor();
            functions[i] = labels[2];
             ++i;
        }    	    	
    }
    
    /**
     * With no models this returns three empty strings; otherwise the first model's labels stand
     * for the whole plot.
     */
    String[] getAxisLabels(){    	
    	String[] labels;
    	if (mModels.size() < 1){
    		labels = new String[]{"", "", ""};
    		return labels;
    	}else{
    		IModel model = mModels.get(0);
    		labels = model.getLabels();  
    		if (mModels.size() == 1){    			 
    		} 		
    	}
    	return labels;
    }
 
    /**
     * Returns the union of all model boxes as minX, maxX, minY, maxY, minZ, maxZ. With no models
     * each minimum stays +infinity and each maximum -infinity.
     */
    float[] getBox(){
        final float infinity = Float.POSITIVE_INFINITY;
        float minX = infinity, maxX = -infinity;
        float minY = infinity, maxY = -infinity;
        float minZ = infinity, maxZ = -infinity;
 
        for (IModel model : mModels){            
            float[] box = model.getBox();
            minX = Math.min(minX, box[0]);
            maxX = Math.max(maxX, box[1]);
            minY = Math.min(minY, box[2]);
            maxY = Math.max(maxY, box[3]);
            minZ = Math.min(minZ, box[4]);
            maxZ = Math.max(maxZ, box[5]);
        }
        return new float[]{minX, maxX, minY, maxY, minZ, maxZ};
    }
    
    /**
     * Reads the name of the first child of the definition node (the first child of the function),
     * lowercased in the default locale. Callers compare its first letter with x, y and z.
     */
    static String getFunctionName(Node function){
    	Node definition = function.nodes[0];
        return definition.nodes[0].name.toLowerCase(Locale.getDefault());    	
    }
       
	void createModel(String input, boolean newInput) {
        // A null input returns before beginDocument, so no parse bracket is opened.
        if (input == null) {
            return;
        }
        
    	Evaluator e = mParser.getEvaluator();
    	// beginDocument here and endDocument after the try block bracket the parse; the catch does
    	// not rethrow, so endDocument still runs after any Exception.
    	e.beginDocument();
    	try{
            ArrayList<Node> results = mParser.parse(input);
            
            // Collects the names getFunctionArgs returns for every parsed definition. A definition
            // whose own name is in this set is treated as a helper and is left out of
            // plotFunctions below.
            HashSet<String> tempVar = new HashSet<String>();
            e.debug();
            for(Node function: results){
            	String[] args =  e.getFunctionArgs(function, false);
                for(String arg: args){
                	tempVar.add(arg);
                }
            }
            for(String s: tempVar){
        		Log.i("Canvas3D  tempVar %s \n", s);            	
            }            
            Log.i("Canvas3D  after filter \n");
             
            ArrayList<Node> plotFunctions= new ArrayList<Node>();            
        	for(Node function: results){
        		Node definition = function.nodes[0];

        		// Definitions whose left side has no children are also skipped.
        		if (definition.nodes != null && !tempVar.contains(definition.nodes[0].name)){
        			plotFunctions.add(function);
        			Log.i("Canvas3D  %s \n", function);
        		}
        	}
        	 
        	int n = plotFunctions.size();
        	// These flags are computed once and pick the branch below. Curves and implicit curves
        	// are tested first, then implicit surfaces, then surfaces named by x, y or z, and the
        	// per-function meshes come last.
        	boolean isCurve = mClassifier.isCurve(plotFunctions);
            boolean is3DCurve = mClassifier.is3DCurve(plotFunctions);
            boolean isImplicitCurve = mClassifier.isImplicitCurve(plotFunctions);
            boolean isImplicitSurface = mClassifier.isImplicitSurface(plotFunctions);
            // A one-element array lets the posted Runnable read a value set later in this method.
            final boolean[] singleExplicitSurface = new boolean[1];
            // Old models are dropped only after parsing and classification succeed; an exception
            // before this line leaves the previous plot in place.
            mModels.clear();
            
            Log.i("Canvas3D  %b \n", isCurve);

            // If filtering removed every definition, get(0) throws after the list was cleared, and
            // the catch leaves no models.
            String functionName = getFunctionName(plotFunctions.get(0));
            if (isCurve || isImplicitCurve){
                if (isImplicitCurve){
                	// implicit curve, f(x, y) = 0
                	Log.i("Canvas3D  isImplicitCurve " + isImplicitCurve);
                	// Implicit curves get one Graph holding every plot function, sampled at a
                	// resolution of a third of the view width.
                	Graph model = new Graph();// implicit model
                    model.create(getContext(), mParser, plotFunctions, getWidth()/3, mColor);
                    mModels.add(model);                		
            	}else if (!functionName.startsWith("x") && !functionName.startsWith("y")) {
            		// one curve per function
            		float hsv[] = new float[3];
            		hsv[1] = 0;
            		hsv[2] = 1;
            		// Builds one Graph per function and turns the hue 120° for each one. For i =
            		// 0, 1, 2, 3 the shifts are 0, 120, 240 and 0, so a fourth curve repeats the
            		// first color.
            		for(int i = 0; i < n; ++i){
                		Color.colorToHSV(mColor, hsv);
                		hsv[0] = (hsv[0] + i * 120) % 360;// shift hue per model
                		ArrayList<Node> functions = new ArrayList<Node>();
                		functions.add(plotFunctions.get(i));
                		Log.i("Canvas3D  %s \n", plotFunctions.get(i));
            			Graph model = new Graph();
                        model.create(getContext(), mParser, functions, getWidth()/3, Color.HSVToColor(hsv));
                        mModels.add(model);  
            		}
           			// Crossings are computed only for two or more curves when the first model is
           			// explicit, and only between the first two functions.
           			if (n > 1 && mModels.get(0).getType() == IGraph.TYPE_EXPLICIT){
           				// crossings of the first two curves are the roots of f - g
               			Node gx = plotFunctions.get(0);
               			Node gy = plotFunctions.get(1);                			
               			
           				String p = gx.nodes[0].nodes[0].name;
           				String q = gy.nodes[0].nodes[0].name;
           				String fName = p + q;
           			    Node curve = new Node("fx", 
           			    			new Node(fName), 
               				        gx.nodes[0].nodes[1]);
           			    Node xp = gx.nodes[1];
           			    Node yp = new Node("*", 
           			    			new Node("-1"), 
           			    			gy.nodes[1]);
           			    
           			    Node body = new Node("+", xp, yp);
           			    Node definition = new Node("=", curve, body);
           			    
           			    mParser.getEvaluator().putFunction(fName, definition);
           			    Log.i("Canvas3D  %s \n", definition);

           			    ArrayList<Node> functions = new ArrayList<Node>();
               			functions.add(definition);
               			                            
               			Curve tangentModel = new Curve();
               			tangentModel.create(mParser, functions, getWidth()/3, 0);
               			float[] t = tangentModel.getCross();
               			// add t to 1st model;
               			mModels.get(0).addCross(t);
           			}
            	}else if (is3DCurve){
                	// r(t)
            		int index = 0;
                	// Integer division groups the functions into triples, so leftovers are not
                	// plotted: seven functions give two models built from the first six.
                	final int count = plotFunctions.size() / 3;
            		float hsv[] = new float[3]; // color changes for each preview.
            		hsv[1] = 0;
            		hsv[2] = 1;

                	for(int i = 0; i < count; ++i){
                		Color.colorToHSV(mColor, hsv);
                		hsv[0] = (hsv[0] + i * 120) % 360;// shift hue per model
                		
                		ArrayList<Node> functions = new ArrayList<Node>();
                		for(int j = 0; j < 3; ++j){
                            functions.add(plotFunctions.get(index++));                			
                		}
                		Graph3D model = new Graph3D();// parametric or vector model
                        model.create(getContext(), mParser, functions, getWidth()/3, Color.HSVToColor(hsv));
                        mModels.add(model);		
                	}                		
            	}else if (n >= 2){
            		// x(t), y(t)
                	int index = 0;
               	    // Functions are taken in pairs, so five functions give two models and the
               	    // fifth is ignored.
               	    final int m = plotFunctions.size() / 2;
            		float hsv[] = new float[3]; // color changes for each preview.
            		hsv[1] = 0;
            		hsv[2] = 1;

                	for(int i = 0; i < m; ++i){
                		Color.colorToHSV(mColor, hsv);
                		hsv[0] = (hsv[0] + i * 120) % 360;// shift hue per model
                		
                		ArrayList<Node> functions = new ArrayList<Node>();
                		for(int j = 0; j < 2; ++j){
                            functions.add(plotFunctions.get(index++));                			
                		}
                		Graph model = new Graph();
                        model.create(getContext(), mParser, functions, getWidth()/3, Color.HSVToColor(hsv));
                        mModels.add(model);		
                	}                  		
            	}else{
            		// y(x)
                    Graph model = new Graph();// explicit model
                    model.create(getContext(), mParser, plotFunctions, getWidth()/3, mColor);
                    mModels.add(model);                		
            	}
            }else if (isImplicitSurface){
            	// implicit surface, f(x, y, z) = 0
            	Log.i("create surface subdiv  %d", mImplicitSurfaceSegment);
            	// The contour flag reads the grid tool's state only when the model is built;
            	// toggling the tool later needs a rebuild.
            	Mesh model = new Mesh();
            	model.setAlpha(mAlpha);
            	model.setWantContour(mToolBar.getTool(ToolBar.TOOL_GRID));
                model.create(getContext(), mParser, plotFunctions, mImplicitSurfaceSegment, mColor);
                mModels.add(model);            					
            }else if (functionName.startsWith("x") ||
                      functionName.startsWith("y") ||
                      functionName.startsWith("z")) {
            	// Three or more functions named x, y or z are taken as triples, one mesh per
            	// triple. Fewer fall through to a single mesh, which marks singleExplicitSurface
            	// so the UI shows the 3D tool set.
            	if (plotFunctions.size() >= 3){       
                	// x(u, v), y(u, v), z(u, v)	
            		Log.i("Canvas3D  multi parametric \n");
                	int count = plotFunctions.size() / 3;     
                	Log.i("Canvas3D  model count %d \n", count);
            		float hsv[] = new float[3]; // color changes for each preview.
            		hsv[1] = 0;
            		hsv[2] = 1;
            		int index = 0; 
            		for(int i = 0; i < count; ++i){
                		Color.colorToHSV(mColor, hsv);
                		hsv[0] = (hsv[0] + i * 120) % 360;// shift hue per model
                		ArrayList<Node> functions = new ArrayList<Node>();
                		for(int j = 0; j < 3; ++j){
                            functions.add(plotFunctions.get(index++));                			
                		}
                		Log.i("Canvas3D  function size %d \n", functions.size());
                		Mesh model = new Mesh();
                    	model.setAlpha(mAlpha);
                        model.create(getContext(), mParser, functions, mSurfaceSegment, Color.HSVToColor(hsv));
                        mModels.add(model);
                	}               	
                }else{
                    Mesh model = new Mesh();
                    model.setAlpha(mAlpha);
                    model.setWantContour(mToolBar.getTool(ToolBar.TOOL_GRID));           
                    model.create(getContext(), mParser, plotFunctions, mSurfaceSegment, mColor);
                    mModels.add(model);
                    singleExplicitSurface[0] = true;
                }
            }else{
            	// one surface per function
            	float hsv[] = new float[3];
            	hsv[1] = 0;
            	hsv[2] = 1;
            	// Builds one mesh per function in rotated hues, as for the curves above.
            	for(int i = 0; i < n; ++i){
            		Color.colorToHSV(mColor, hsv);
            		hsv[0] = (hsv[0] + i * 120) % 360;// shift hue per model
            		ArrayList<Node> functions = new ArrayList<Node>();
            		functions.add(plotFunctions.get(i));
            		Mesh model = new Mesh();
                    model.create(getContext(), mParser, functions, mSurfaceSegment, Color.HSVToColor(hsv));
                    model.setAlpha(mAlpha);
                    mModels.add(model);
            	}
            }
            // Alpha is applied again to every model, including the Graph and Graph3D models that
            // never received it above.
            for(IModel m: mModels){
            	m.setAlpha(mAlpha);
            }

            // The union box drives both the camera fit and the axis box.
            float[] box = getBox();
            final float minX = box[0];
            final float maxX = box[1];
            final float minY = box[2];
            final float maxY = box[3];
            final float minZ = box[4];
            final float maxZ = box[5];
 
            float centerX = (minX + maxX) / 2;
            float centerY = (minY + maxY) / 2;
            float centerZ = (minZ + maxZ) / 2;

            // Flat curves switch the camera to 2D mode; 3D curves stay 3D even when isCurve is
            // also true.
            mCamera.set2D((isCurve || isImplicitCurve) && !is3DCurve);
            // Only new input refits the camera; edited input keeps the current zoom and target.
            // With spans of 10, 4 and 0 and a view radius of 5, scale = 10 / 10 × 1.1 = 1.1 for a
            // flat curve, or 1.65 otherwise.
            if (newInput) {
                float   spanX = (maxX - minX);
                float   spanY = (maxY - minY);
                float   spanZ = (maxZ - minZ);
                float maxSpan = (float) UMath.max( spanX,  spanY,  spanZ); 
                
                float currentSpan = (2 * mCamera.getViewRadius());
                float scale = maxSpan / currentSpan *
                        ((isCurve && !is3DCurve)? 1.1f :1.65f);

                mCamera.setScale(scale);
                mCamera.setTarget(centerX, centerY, centerZ);
            }
            final boolean wantGrid = mToolBar.getTool(ToolBar.TOOL_GRID);

            // The axis box is rebuilt for everything except flat curves; an implicit curve not
            // also classed as a curve still gets one.
            if (!isCurve || is3DCurve){
                mBox.create(getContext(), minX, maxX, minY, maxY, minZ, maxZ, wantGrid);
            }
            if (isCurve || isImplicitCurve) {
            	if (is3DCurve){
            		// This method runs on the GL thread, so toolbar changes go through the
            		// UI-thread handler.
            		mHandler.post(new Runnable() {
						@Override
						public void run() {
							mToolBar.showToolSet(ToolBar.TOOLSET_NONE);						
						}        			
            		});
            	}else{
                	mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The track tool is shown only when the first model is an explicit
							// Graph.
							boolean canTrack = false;
				            if (mModels.size() > 0 && (mModels.get(0) instanceof Graph)) {				            	
				            	Graph model = (Graph)mModels.get(0);
				            	
				            	canTrack = (model.getType() == IGraph.TYPE_EXPLICIT);
				            }
				            mToolBar.setVisible(ToolBar.TOOL_TRACK, canTrack);
				            mToolBar.showToolSet(ToolBar.TOOLSET_2D);	                	                			           
						}        			
            		});
            	}          
            	
            }else{           
            	mHandler.post(new Runnable() {
					@Override
					public void run() {
						// isImplicitSurface is an effectively final local; singleExplicitSurface
						// is read through its array after this method has set it.
						if (isImplicitSurface){
							mToolBar.showToolSet(ToolBar.TOOLSET_3D_IMPLICIT);
						}else if (singleExplicitSurface[0]){
							mToolBar.showToolSet(ToolBar.TOOLSET_3D);
						}else{
							mToolBar.showToolSet(ToolBar.TOOLSET_NONE);
						}
					}        			
        		});
            }           
    	}catch(Exception e1){
    	    // Any Exception is logged and swallowed, so the model list may be only partly rebuilt.
    	    Log.e("Canvas3D  got error %s", e1.toString());
    	    e1.printStackTrace();
    	}  
        e.endDocument();
    }

	/**
	 * This implementation of IView's callback does nothing.
	 */
	@Override
    public void onCamera(String input, final Bitmap image, final Bitmap thumbnail,
    		float[] camera, final int color, float alpha, boolean wantGrid) {
    	//not applied 

    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch-down unhides the toolbar.
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			mToolBar.setHideAll(false);
		}
		// graphs go to the active tool, everything else to the camera
		if (mTool != null && mModels.size() > 0 && mModels.get(0) instanceof Graph){
				return mTool.onTouchEvent(event);								
		}else{
	        return mCamera.onTouchEvent(event);			
		}
	}
	
	
	
	/**
	 * These only flip the flag; the GL callbacks check it and return early while it is set.
	 */
	public void pause(){
		mPause = true;
	}
	public void resume(){
		mPause = false;
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (mPause)
			return;
		// A null input makes createModel return at once without parsing.
		createModel(null, true);
		 DisplayMetrics dm = getResources().getDisplayMetrics(); 
		float dpi = dm.densityDpi;
		// The polygon offset scales with density: 320 dpi gives 0.05 units and 640 dpi gives 0.1.
		// Pushing filled faces back lets wire lines drawn at the same depth stay visible over
		// them.
		float zoffset = 0.05f * dpi / 320.0f;// polygon offset units scaled by density

		gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glClearStencil(0);

		gl.glEnable(GL10.GL_POLYGON_OFFSET_FILL);
		gl.glPolygonOffset(0.05f,
				zoffset);
		
		// The blend function is set once here; onDrawFrame switches blending on and off for each
		// path.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

	}
	/**
	 * In ortho mode the shorter screen side spans ±viewRadius×scale and the longer side is widened
	 * by the aspect ratio. A radius of 5 at scale 1 on 1080×1920 gives x in ±5 and y in about
	 * ±8.89. Perspective mode uses a 45° vertical field, aspect width/height, and clip planes at
	 * 0.1 and 1000.
	 */
	void setProjectionMatrix(){
		float viewRadius = mCamera.getViewRadius();
		float scale = viewRadius * mCamera.getScale();
		final float near = 1e-9f;
		float far = 1000;
        float width  = getWidth();
        float height = getHeight();

        if (mCamera.isOrtho()){
      if (width < height) {
        	float ratio = scale * height / width;
            Matrix.orthoM(projection, 0, 
        		-scale, scale, 
        		-ratio, ratio, 
        		near, far);            
        } else {
        	float ratio = scale * width / height;
        	Matrix.orthoM(projection, 0, 
        		-ratio, ratio, 
        		-scale, scale, 
        		near, far);
        }         	
        }else{
           
        if (width < height) {
        	float ratio = 1.0f * width / height;
            Matrix.perspectiveM(projection, 0, 45, ratio, 0.1f, 1000);           
        } else {
        	float ratio = 1.0f * width / height;
            Matrix.perspectiveM(projection, 0, 45, ratio, 0.1f, 1000);
        }            	
        }     
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (mPause)
			return;
		
		// A new viewport array holds the new size for the project and unproject helpers, and a
		// capture is requested at that size.
		viewport = new int[] { 0, 0, width, height };
		
		gl.glViewport(0, 0, width, height);
        mCamera.setBounds(width, height);
		setProjectionMatrix();

		mWantCapture = true;
	}

    @Override
    public void redraw(boolean wantCapture) {
        mWantCapture =  wantCapture;
        if (!wantCapture){
        	mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCanvasLabel.clear();
				}        		
        	});

        }           
        requestRender();
    }
        
    @Override
    public void onDrawFrame(GL10 gl) {
		if (mPause)
			return;
		// The projection is rebuilt every frame because the camera's scale and ortho mode can
		// change between frames.
		setProjectionMatrix();
		mCamera.applyViewMatrix(view);
		Matrix.setIdentityM(model, 0);

		// The first model's scale stretches only the y axis; a scale of 0.5 halves heights.
		// layoutLabel2D divides the y box by the same factor, so labels keep unscaled values.
		if (mModels.size() > 0 && !UMath.one(mModels.get(0).getScale())) {
			Matrix.setIdentityM(model, 0);
			final float zScale = mModels.get(0).getScale();
			Matrix.scaleM(model, 0, 1.0f, zScale, 1.0f);

			Matrix.multiplyMM(modelView, 0, view, 0, model, 0);
		} else {
			// A copy, not an alias, so a later frame's multiplyMM into modelView never writes
			// into view, its own input.
			System.arraycopy(view, 0, modelView, 0, 16);
		}
		// viewProjection includes the model scale, while models also receive model and view
		// separately.
		Matrix.multiplyMM(viewProjection, 0, projection, 0, modelView, 0); 

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // pre flight check of mAlpha
        if (mAlpha < 0.05f){
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glDisable(GL10.GL_BLEND);
        	for (IModel m: mModels){
        		m.draw(model, view, viewProjection, IGraph.WIRE, mLineWidth * 1.7f);           		 		
        	}                	
        }else if (mAlpha < 0.95f){
		    // The translucent path draws in five passes. A depth-only solid pass lays down the
		    // nearest surface. A wire pass with depth test on and no depth write sets stencil to 1
		    // where the lines are visible. A blended color pass draws the solids without depth
		    // test. A final wire pass draws only where the stencil is 1, so only front-facing
		    // lines show through the fill.
		    gl.glColorMask(false, false, false, false);
		    gl.glDepthMask(true);

		    gl.glStencilMask(0x00); // disable stencil write
		    gl.glEnable(GL10.GL_DEPTH_TEST);
		    gl.glDisable(GL10.GL_STENCIL_TEST);

        	for (IModel m: mModels){
        		m.draw(model, view, viewProjection, IGraph.SOLID, mLineWidth * 1.7f);           		 		
        	}

		    // Color stays masked here, so this wire pass only writes the stencil.
		    gl.glColorMask(false, false, false, false);
		    gl.glDepthMask(false);
		    gl.glStencilMask(0xff);
		    gl.glEnable(GL10.GL_DEPTH_TEST);
		    gl.glEnable(GL10.GL_STENCIL_TEST);
		    gl.glStencilFunc(GL10.GL_ALWAYS, 0x1, 0xff);

		    gl.glStencilOp(GL10.GL_KEEP, GL10.GL_KEEP, GL10.GL_REPLACE);
        	for (IModel m: mModels){
        		m.draw(model, view, viewProjection, IGraph.WIRE, mLineWidth * 1.7f);           		 		
        	}

		    // Depth test is off for this pass, so the depth buffer keeps the values from the first
		    // pass.
		    gl.glColorMask(true, true, true, true);
		    gl.glDepthMask(true);
		    gl.glStencilMask(0x00);
		    
		    gl.glDisable(GL10.GL_STENCIL_TEST);
            gl.glDisable(GL10.GL_DEPTH_TEST);
		    gl.glEnable(GL10.GL_BLEND);

        	for (IModel m: mModels){
        		m.draw(model, view, viewProjection, IGraph.SOLID, mLineWidth * 1.7f);           		 		
        	}

		    // Culling is turned off before the final wire pass.
		    gl.glDisable(GL10.GL_CULL_FACE);
            
            gl.glEnable(GL10.GL_DEPTH_TEST);
		    gl.glEnable(GL10.GL_STENCIL_TEST);
		    gl.glStencilFunc(GL10.GL_EQUAL, 0x1, 0xff);
		    gl.glStencilOp(GL10.GL_KEEP, GL10.GL_KEEP, GL10.GL_REPLACE);
        	for (IModel m: mModels){
        		   m.draw(model, view, viewProjection, IGraph.WIRE, mLineWidth * 1.7f);           		 		
        	}
		     
            gl.glDisable(GL10.GL_DEPTH_TEST);
		    gl.glDisable(GL10.GL_STENCIL_TEST);

        }else{
            // The opaque path draws each model once, solid with wire, with depth test on and
            // blending off.
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glDisable(GL10.GL_BLEND);
        	for (IModel m: mModels){
        		
        		// SOLID_WIRE is used only when alpha is at or above 0.95; the translucent branch
        		// passes SOLID and WIRE.
        		m.draw(model, view, viewProjection, IGraph.SOLID_WIRE, mLineWidth * 1.7f);           		 		
        	}        	
        }

        // The box is drawn only in 3D mode and not while the camera animates. Its line width is
        // half the model width, at least 1 pixel: a width of 2 gives 1.
        if (mModels.size() > 0 && !mCamera.is2D()) { // 3d
            if (!mCamera.isAnimating()){
            	float w = Math.max(1, mLineWidth * 0.5f);
            	gl.glLineWidth(w);
                mBox.draw(view, viewProjection);                		
            }
        }
        // The read-back happens after everything is drawn and on the GL thread, while the
        // framebuffer still holds this frame.
        if (mWantCapture){
        	Log.i("Canvas3D  wantCapture %d \n", mWantCapture?1:0);
        	mWantCapture = false;
        	capture(gl);
        }
    }
       
    public Bitmap getCapture() {
           return mCaptureImage;
    }

    
	void capture(GL10 gl){
        long time = System.currentTimeMillis();        	
        int width = getWidth();
        int height = getHeight();
        int[] pixels = new int[width* height];
        IntBuffer intBuffer = IntBuffer.wrap(pixels);
        intBuffer.position(0);
        // GL rows start at the bottom, so each row is written to the mirrored row of the bitmap.
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer); 
        int offset1, offset2;
        int[] buffer =  new int[width * height];
        // flip vertically and swap red and blue
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {

                offset1 = i * width + j;
                offset2 = (height - i - 1) * width + j;
                int texturePixel = pixels[offset1];
                // Swaps the low and high color bytes of each int, turning 0xAABBGGRR into
                // 0xAARRGGBB: 0xFF332211 becomes 0xFF112233, the ARGB layout Bitmap expects.
                int blue = (texturePixel >> 16) & 0xff;
                int red = (texturePixel << 16) & 0x00ff0000;
                int pixel = (texturePixel & 0xff00ff00) | red | blue;
                buffer[offset2] = pixel;
            }
        }
        Bitmap capture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        capture.setPixels(buffer, 0, width, 0, 0, width, height);
        Canvas c = new Canvas(capture);
        String axisLabels[] = getAxisLabels();
        
        ArrayList<Label> labelX = new ArrayList<Label>();
        ArrayList<Label> labelY = new ArrayList<Label>();
        ArrayList<Label> labelZ = new ArrayList<Label>();
 
        // Labels are placed using the matrices of the frame just drawn, then painted onto the
        // bitmap together with the legend.
        layoutLabel(labelX, labelY, labelZ );       
        
        final String functions[] = new String[mModels.size()];
        final int colors[] = new int[mModels.size()];
        
        getLegend(functions, colors);
        // The sample flag needs a demo build, input that is not a sample, and input the classifier
        // calls a 3D function; it is passed to the labeler.
        final boolean sample = (Setting.isDemo(getContext()) && !Setting.isSample(mInput))
        		&& mClassifier.is3DFunction(mInput);
        
        final boolean wantGrid = mToolBar.getTool(ToolBar.TOOL_GRID);
        
        mLabeler.setViewingFromBottom(mCamera.isViewingFromBottom());        
        mLabeler.draw(labelX, labelY, labelZ, 
        		axisLabels, 
        		functions,
        		colors,
        		getWidth(), getHeight(), c,
        		sample,wantGrid);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The frame is compressed to JPEG at quality 80 and decoded at a quarter of each dimension
        // for the thumbnail, so 1080×1920 gives 270×480.
        capture.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        byte[] jdata = stream.toByteArray();
        
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inSampleSize = 4;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap fullThumbnail = BitmapFactory.decodeByteArray(jdata, 0, jdata.length, options);
        options.inSampleSize=2;
        final Bitmap fullCapture = capture;

        mCaptureImage = capture;
        
        Log.i("Canvas3D.captureCurve  took %d ms \n", System.currentTimeMillis() - time);
        
      // UI-side delivery happens only when models exist. The result panel gets the full bitmap,
      // the thumbnail, the camera parameters and the first model's color and alpha.
      mHandler.post(new Runnable() {
  			@Override
  			public void run() {
          if (mModels.size() > 0) {
              IModel first = mModels.get(0);
	           mCanvasLabel.draw(labelX, labelY, labelZ, 
     		            		axisLabels, functions,colors);
	           if ( mResultPanel != null){
	        	   mResultPanel.onCamera(mInput, 
	        			fullCapture, 
	        			fullThumbnail,
	        			mCamera.getParams(), first.getColor(), first.getAlpha(), wantGrid);
	           	}
	           if (mValueListener != null){
	        	   mValueListener.onValue(mCaptureImage);
	           }	                        	
          }    				      				
  			}        		
      	});  
    }
    
    public void setOnValueListener(IValueListener listener){
    	mValueListener = listener;
    }
    
    public void deviceToWorld(float x, float y, float[] world){
        // Screen y grows downward and GL window y upward, so y is flipped. A window depth of 1.0
        // unprojects onto the far plane. The plain view matrix is used, so the y scale of graphs
        // is not undone.
        GLU.gluUnProject(x, getHeight() - y, 1.0f, view,0, projection,0, viewport, 0, world, 0);
    }

    public void worldToDevice(float x, float y, float z, float[] device){
    	GLU.gluProject(x, y,z, view,0, projection,0, viewport, 0, device, 0);
        // device[2] holds window depth; device[1] is flipped back to screen coordinates.
        device[1] = getHeight() - device[1];
    }
    
    /**
     * Ticks per axis start from the span, are halved until they reach 5 or fewer, and become 4
     * when they are 2 or fewer, when the range is symmetric, or when the count is even and the
     * range straddles zero. The count is then multiplied by 5 so every fifth tick gets text. For x
     * in [-3, 7]: span 10 gives 5, which stays; times 5 gives 25 steps of 0.4, with text at -3,
     * -1, 1, 3, 5 and 7.
     */
    void layoutLabel(ArrayList<Label> xlabels, ArrayList<Label> ylabels, ArrayList<Label> zlabels){
        if (mModels.size() < 1){
                return;                
        }
        if (mModels.get(0) instanceof Graph){
    		layoutLabel2D(xlabels, ylabels);
    		return;
        }
        
        float[] box = getBox();
        float minX = box[0];
        float maxX = box[1];

        float minY = box[2];
        float maxY = box[3];

        float minZ = box[4];
        float maxZ = box[5];
    	// choose good pi coefficient
    	 double coefftX1 = UMath.getPiCoeff(minX);
    	 double coefftX2 = UMath.getPiCoeff(maxX);
    	 double coefftY1 = UMath.getPiCoeff(minY);
    	 double coefftY2 = UMath.getPiCoeff(maxY);

    	 // When getPiCoeff gives a number for both ends, the x or y count comes from the
    	 // difference of those values instead of the raw span.
    	 boolean logarithmicX = !UMath.nan(coefftX1) && !UMath.nan(coefftX2);
    	 boolean logarithmicY = !UMath.nan(coefftY1) && !UMath.nan(coefftY2);
                             
        // calculate label positions
        int h = getHeight();
        boolean viewingFromBottom = mCamera.isViewingFromBottom();

        int numX = !logarithmicX ? (int) (maxX - minX) :
        	(int)(coefftX2 - coefftX1);
        int numY = !logarithmicY ? (int) (maxY - minY) :
            	(int)(coefftY2 - coefftY1);

        int numZ = (int) (maxZ - minZ);
        while(numX > 5) numX *= 0.5f;
        while(numY > 5) numY *= 0.5f;
        while(numZ > 5) numZ *= 0.5f;
        
        if (numX <= 2|| UMath.equal(UMath.abs(minX), maxX) || 
        		(numX % 2 == 0 && minX < 0 && maxX > 0)) {
            numX = 4;
        }
        if (numY <= 2 || UMath.equal(UMath.abs(minY), maxY) ||
        		(numY % 2 == 0 && minY < 0 && maxY > 0)) {
            numY = 4;
        }

        if (numZ <= 2 || UMath.equal(UMath.abs(minZ), maxZ) ||
        		(numZ % 2 == 0 && minZ < 0 && maxZ > 0)) {
            numZ = 4;
        }

        numX *= 5;
        numY *= 5;
        numZ *= 5;

        float labelValX = minX;
        float valXCoeff = (maxX - minX) / numX;

        float labelValY = minY;
        float valYCoeff = (maxY - minY) / numY;

        float labelValZ = minZ;
        float valZCoeff = (maxZ - minZ) / numZ;
        final float eps = 1e-6f;
        final int[] oxyz = new int[] {0, 0, 0};
        
    	float p[] = new float[3*4];
        // The x and y tick rows lie on the bottom face of the box, or on the top face when viewed
        // from below.
        float fixedZ = viewingFromBottom ? maxZ : minZ;
    	for (int i = 0; i <= numX; ++i) {
    		// Each tick is projected at both edges of the box. The inner loop runs once and keeps
    		// whichever point is lower on screen (larger y), or the higher one when viewed from
    		// below.
    		GLU.gluProject(labelValX, minY, fixedZ, view,
                    oxyz[0], projection,
                    oxyz[1], viewport,
                    oxyz[2], p, 0 * 3);
    		GLU.gluProject(labelValX, maxY, fixedZ, view,
                    oxyz[0], projection,
                    oxyz[1], viewport,
                    oxyz[2], p, 1 * 3);
    		
    		float step = eps;
    		float x = p[0];
    		float y = h - p[1];
    		for (int a = 1, s = 3; a < 2; ++a, s += 3){
    			float dy = (h - p[s + 1]) - y;
 
    			if (viewingFromBottom){
        			if (dy < step){
        				x = p[s + 0];  
        				y = h - p[s + 1];  
        			}    				
    			}else{
    				if (dy > step){
        				x = p[s + 0];  
        				y = h - p[s + 1];  
        			}
    			}

    		}
            xlabels.add(new Label((i % 5 == 0)?UMath.format3(labelValX, true):null, 
            		x, y));
    		labelValX += valXCoeff;
    	}

    	for (int i = 0; i <= numY; i++) {
    		GLU.gluProject(minX, labelValY, fixedZ, view,
                    oxyz[0], projection,
                    oxyz[1], viewport,
                    oxyz[2], p, 0 * 3);
    		GLU.gluProject(maxX, labelValY, fixedZ, view,
    	                    oxyz[0], projection,
    	                    oxyz[1], viewport,
    	                    oxyz[2], p, 1 * 3);
    		float step = eps;
    		float x = p[0];
    		float y = h - p[1];
    		for (int a = 1, s = 3; a < 2; ++a, s += 3){
    			float dy = (h - p[s + 1]) - y;
    			if (viewingFromBottom){
        			if (dy < step){
        				x = p[s + 0];  
        				y = h - p[s + 1]; 
        			}    				
    			}else{
    				if (dy > step){
        				x = p[s + 0];  
        				y = h - p[s + 1];  
        			}
    			}
    		}
            ylabels.add(new Label((i % 5 == 0)?UMath.format3(labelValY, true):null, 
            		x, y));

    		labelValY += valYCoeff;
    	}

    	fixedZ = minZ;
        // project border points with smallest x-pos.
    	for (int i = 0; i <= numZ; i++) {
    		// The label goes at the leftmost of the four projected corners at height fixedZ;
    		// because the test uses <=, a tie goes to the later corner.
    		GLU.gluProject(minX, minY, fixedZ, view,
                    oxyz[0], projection,
                    oxyz[1], viewport,
                    oxyz[2], p, 0 * 3);
    		GLU.gluProject(minX, maxY, fixedZ, view,
    	                    oxyz[0], projection,
    	                    oxyz[1], viewport,
    	                    oxyz[2], p, 1 * 3);
    		GLU.gluProject(maxX, minY, fixedZ, view,
    	                    oxyz[0], projection,
    	                    oxyz[1], viewport,
    	                    oxyz[2], p, 2 * 3);

    		GLU.gluProject(maxX, maxY, fixedZ, view,
    	                    oxyz[0], projection,
    	                    oxyz[1], viewport,
    	                    oxyz[2], p, 3 * 3);
    		float x = p[0];
    		float y = h - p[1];
    		for (int a = 1, s = 3; a < 4; ++a, s += 3){
    			if (p[s] <= x){
    				x = p[s + 0];  
    				y = h - p[s + 1];    				
    			}
    		}
			// Z labels pass false as format3's second argument; the x and y labels pass true.
			zlabels.add(new Label((i % 5 == 0)?UMath.format3(labelValZ, false):null,
                            x, y));
    		labelValZ += valZCoeff;
    	}
    }
    
    /**
     * The y range is divided by the first model's scale to undo the y stretch applied in
     * onDrawFrame.
     */
    void layoutLabel2D(ArrayList<Label> xlabels, ArrayList<Label> ylabels){
        float[] box = getBox();
        float minX = box[0];
        float maxX = box[1];
        float minY = box[2] / mModels.get(0).getScale();
        float maxY = box[3] / mModels.get(0).getScale();

    	// choose good pi coefficient
        double coefftX1 = UMath.getPiCoeff(minX);
        double coefftX2 = UMath.getPiCoeff(maxX);
        boolean numsX = !UMath.nan(coefftX1) && !UMath.nan(coefftX2);

        int h = getHeight();
        int numX = !numsX ? (int) (maxX - minX) :
                		(int)(coefftX2 - coefftX1);
        int numY = (int) (maxY - minY);
        while(numX > 5) numX *= 0.5f;
        while(numY > 5) numY *= 0.5f;
        
        if (numX <= 2|| UMath.equal(UMath.abs(minX), maxX) || 
        		(numX % 2 == 0 && minX < 0 && maxX > 0)) {
            numX = 4;
        }
        if (numY <= 2 || UMath.equal(UMath.abs(minY), maxY) ||
        		(numY % 2 == 0 && minY < 0 && maxY > 0)) {
            numY = 4;
        }
        // extend the shorter side of the y range to a whole number of segments
        if (minY < 0 && maxY > 0){
        	float absMinY = Math.abs(minY);
        	if (UMath.equal(absMinY, maxY)){
        		numY = 4;
        	}else if (absMinY < maxY){
        		int segment = (int)Math.ceil(maxY / absMinY); 
        		maxY = segment * absMinY;
        		numY = segment + 1;
        	}
        	else {
        		int segment = (int)Math.ceil(absMinY / maxY);
        		minY = -segment * maxY;
        		numY = segment + 1;
        	}
        }
        numX *= 5;
        numY *= 5;

        float labelValX = minX; 
        float valXCoeff = (maxX - minX) / numX;

        float labelValY = minY;        
        float valYCoeff = (maxY - minY) / numY;
        
        final int[] oxyz = new int[] {0, 0, 0};
    	float p[] = new float[3];

        // X labels lie on y = max(0, minY), which is the x axis whenever minY is negative.
        minY = Math.max(0, minY);
        {
        	for (int i = 0; i <= numX; ++i) {
                GLU.gluProject(labelValX, minY, 0, view,
                        oxyz[0], projection,
                        oxyz[1], viewport,
                        oxyz[2], p, 0 * 3);
        		float x = p[0];
        		float y = h - p[1];
                xlabels.add(new Label((i % 5 == 0)?UMath.format3(labelValX, true):null, 
                		x, y));
        		labelValX += valXCoeff;
        	}
        }    		
        
        // An implicit first model gets the second format flag set to true for y labels; other
        // types pass false.
        boolean val = mModels.get(0) instanceof Graph && mModels.get(0).getType() == IGraph.TYPE_IMPLICIT;
	    // Y labels lie on x = max(0, minX), and every y tick gets text, unlike the x ticks.
	    minX = Math.max(0, minX);
        for (int i = 0; i <= numY; i++) {     
        	GLU.gluProject(minX, labelValY, 0, view,
                    oxyz[0], projection,
                    oxyz[1], viewport,
                    oxyz[2], p, 0 * 3);
    		float x = p[0];
    		float y = h - p[1];
			ylabels.add(new Label(UMath.format3(labelValY, val),
                    x, y));            			
    		labelValY += valYCoeff;
    	}
    }
    
    public int getSurfaceSegment(){
    	return mSurfaceSegment;
    }
    /**
     * The new count is used the next time createModel builds an implicit surface.
     */
    public void setImplicitSurfaceSegment(int n){
    	mImplicitSurfaceSegment = n;
    }
}
