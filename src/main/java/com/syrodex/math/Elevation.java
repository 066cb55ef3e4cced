/*
 * Draws contour lines of a two-variable equation. It rewrites left = right as left + (-1)*right,
 * samples that expression on a grid, and passes the grid to MarchingSquare, which traces paths per
 * level. create checks that the rewritten form has exactly two free variables and an expression on
 * the left before calling createElevation. createElevation then clips the traced paths to the plot
 * range, flattens each to a given z value and stores them as colored pieces.
 */
package com.syrodex.math;

import java.util.ArrayList;
import java.util.Arrays;

/* 
 * Class for generating the paths (pieces) of a 3-dimensional function.
 */
public class Elevation {
	/**
	 * Used by getPlotRange: an empty or reversed range becomes lower..lower+0.1.
	 */
	static final float rangeDelta = 0.1f;	//minimum range x1..x2

	private float[] mBox;
	private float[] mMaxima;
	private String[] mLabels;
	private float[] mCross;
	private float mScale;
	private int mType;

	private ArrayList<Piece> mPieces; 

	public int getPieceCount() {
		return mPieces.size();
	}
	public float[] getVertices(int i) {
		return mPieces.get(i).vertices;
	}
	public float[] getColors(int i) {
		return mPieces.get(i).colors;
	}
	public short[] getIndices(int i) {
		return mPieces.get(i).indices;
	}
	public float[] getBox() {
		return mBox;
	}
	public String[] getLabels() {
		return mLabels;
	}
	public float getScale() {
		return mScale;
	}
	public int getType() {
		return mType;
	}
	public float[] getCross() {
		return mCross;
	}
	public void addCross(float[] cross) {
		int m = mCross.length;
		int n = cross.length;		
        float[] v = Arrays.copyOf(mCross, m + n);
        for (int i=0; i<n; i++) {
        	v[m+i] = cross[i];
        }
        mCross = v;
	}

	public Elevation() {
		mPieces = new ArrayList<Piece>();
		mCross = new float[0];
		mScale = 1;
		mType = IGraph.TYPE_EXPLICIT;
	}
	public void destroy() {
		for(Piece piece : mPieces) {
			piece.destroy();
		}
		mPieces.clear();
		mBox = null;
		mLabels = null;
	}
	
	public void create(Parser parser, ArrayList<Node> results, int segment, double[] levels, int[] colors, double[] zvalues) {
		long startTime = System.currentTimeMillis();

		Evaluator	evaluator	= parser.getEvaluator();
		
		Node function = results.get(0);
		
		mPieces.clear();

		function.first();
		// Any exception while building or analysing the form is caught and ignored, so callers see
		// only the resulting piece count.
		try {
			Node alternateForm = Node.newAdd(function.first(), Node.newMul(new Node("-1"), function.second()));
			String[] implicitVars = evaluator.getFunctionArgs(alternateForm, false);
	
			// Only equations with two variables and an expression on the left are drawn; otherwise
			// mPieces stays empty and mType is unchanged.
			if (implicitVars.length == 2 && function.first().isExpression()) {
				Log.i("Curve  isImplicitCurve %s  %s  %s", function, implicitVars[0], implicitVars[1]);
				mType = IGraph.TYPE_IMPLICIT;
				createElevation(parser, results, segment, levels, colors, zvalues, implicitVars);
			}
		}
		catch (Exception e) {
		}
	}
	
	void createElevation(Parser parser, ArrayList<Node> results, int segment, double[] levels, int[] colors, double[] zvalues, String[] implicitVars) {
		long startTime = System.currentTimeMillis();
		
		Node function = results.get(0);
		function.first();
		Node alternateForm = Node.newAdd(function.first(), Node.newMul(new Node("-1"), function.second()));
		Log.i("alternateForm  %s", alternateForm);
		
		String varNameX = implicitVars[0];
		String varNameY = implicitVars[1];
		mLabels = new String[]{ varNameX, varNameY, varNameY };
		
		Log.i("CurveImplicit  %s", function);
		float[] rangeX = getPlotRange(parser, function, varNameX, false);
	    float[] rangeY = getPlotRange(parser, function, varNameY, false);
	    float x1 = rangeX[0];
	    float x2 = rangeX[1];
	    float y1 = rangeY[0];
	    float y2 = rangeY[1];
		Log.i("CurveImplicit  range  %s..%s  %s..%s", x1, x2, y1, y2);
		
	    // The shorter side gets a quarter of segment cells, and the longer side is scaled by the
	    // aspect ratio. For example, segment 200 with x -2..2 and y -1..1 gives ratio 0.5, ny 50
	    // and nx 100.
	    int i = (int) (segment * 0.25);
	    float ratio =  (y2 - y1) / (x2 - x1);
	    int ny;
	    int nx;
	    if (ratio < 1) {
	    	ny = i;
	    	nx = (int) (i/ratio);
	    } else {
	    	nx = i;
	    	ny = (int) (i*ratio);
	    }
	    Log.i("CurveImplicit  segment  %s \n", i);
	    // The sampled grid extends 5% past each end of the plot range so contours reach the
	    // border; the later clipping uses the unextended range.
	    float mx = (x2 - x1) * 0.05f;
	    float my = (y2 - y1) * 0.05f;
	    float X1 = x1 - mx;
	    float X2 = x2 + mx;
	    float Y1 = y1 - my;
	    float Y2 = y2 + my;

	    double dx = (X2 - X1) / nx;
	    double dy = (Y2 - Y1) / ny;
	    // z1..z2 track the minimum and maximum of the sampled values and are handed to
	    // MarchingSquare.
	    double z1 = Double.MAX_VALUE;
	    double z2 = -z1;
	    Evaluator evaluator = parser.getEvaluator();
	    // Rows follow y and columns follow x; each entry holds left minus right at that point, so
	    // zero lies on the curve itself.
	    double[][] data = new double[ny][nx];
	    
        double y = Y1;
	    for (int ii=0; ii<ny; ii++) {
	        // y is set once per row and x once per column, with beginEval and endEval wrapping
	        // each evaluation.
	        evaluator.putFloat(varNameY, y);
	        double x = X1;
	        for (int jj= 0; jj<nx; jj++) {
	            evaluator.putFloat(varNameX, x);
	            evaluator.beginEval();
	            double z = evaluator.evalf(alternateForm);
	            z1 = Math.min(z1, z);
	            z2 = Math.max(z2, z);
	            data[ii][jj] = z;
	            
	            evaluator.endEval();
	            x += dx;
	        }
	        y += dy;
	    }
		
	    try {
		    MarchingSquare marchingSquare = new MarchingSquare(X1, X2, Y1, Y2, z1, z2);
		    ArrayList<ArrayList<Piece>> pieces = marchingSquare.buildContours(data, levels);
	
		    // The loop runs levels.length-1 times, each with the zvalue and color at the same
		    // index; the color is lowered by 0x111111.
		    for (int level=0; level<levels.length - 1; level++){
		    	ArrayList<Piece> levelPieces = pieces.get(level);
		    	float zvalue = (float) zvalues[level];
		    	int color = colors[level] - 0x111111;
	
		    	for (Piece p : levelPieces) {
		    		ArrayList<Float> v = new ArrayList<Float>();
	
		    		ArrayList<Float> raw = p.getRawVertices();	//raw object contains all points from all cells of unknown size
		    		// Raw vertices are x, y, z triples; only x and y are read, and z is replaced
		    		// by zvalue.
		    		int n = raw.size()/3;
		    		//prune and discard outside points: only include those which are within the domain 
	
		    		int a =0;
		    		for (int vertex=0; vertex<n; vertex++) {
		    			double x = raw.get(a);
		    			y = raw.get(a+1);
	
		    			// An outside point ends the current path: the collected points become a
		    			// piece and a fresh list starts.
		    			if (outside(x, y, x1, y1, x2, y2)) {
		    				if (v.size() > 0) {		// - end of path:
		    					Piece curve = new Piece(v, y2 + y2, false);	// create a path
		    					curve.update(y1, y2, color, false);
		    					mPieces.add(curve);
		    					v = new ArrayList<Float>();
		    				}
	
		    				a += 3;
	
		    				// Skips outside points; on reaching an inside one, the preceding
		    				// outside point is added clipped to the range, so the new path starts
		    				// on the border. For example, x 2.3 with range -2..2 is added as 2.
		    				for (vertex++; vertex<n; vertex++) {	// - discard outside points until reaches inside points again
		    					x = raw.get(a);
		    					y = raw.get(a+1);
	
		    					if (!outside(x, y, x1, y1, x2, y2)) {	// - inside again
		    						if (vertex>0) { // - restore the last outside point clipped
		    							x = raw.get(a-3);	// last point was discarded
		    							y = raw.get(a-3+1);
		    							v.add((float)UMath.clip(x, x1, x2));
		    							v.add((float)UMath.clip(y, y1, y2));
		    							v.add(zvalue);
		    						}
		    						// the outer loop takes this inside point next
		    						vertex--;
		    						// Stepping vertex and a back one point cancels the outer
		    						// loop's advance, so the inside point is added on the next
		    						// pass.
		    						a -= 3;
		    						break;
		    					}
		    					a += 3;
		    				}
		    			}
		    			else {	
		    				v.add((float)x);	//x of inside point
		    				v.add((float)y);
		    				v.add(zvalue);
		    			}
	
		    			// Advances to the next triple after either branch.
		    			a += 3;
		    		}
	
			    	// Stores the trailing inside run of this raw piece.
			    	if (v.size() > 0) {
	    				Piece curve = new Piece(v, y2 + y2, false);	// create a path
	    				curve.update(y1, y2, color, false);
			    		mPieces.add(curve);
			    	}
		    	}			    
		    }	    	
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    // The box uses the unextended x and y range, with z fixed at 0..0.
	    mBox = new float[] { x1,x2,y1,y2,  0,0 };
	    Log.i("Curve  pieces %s \n", mPieces.size());
	    Log.i("Curve  took %s ms \n", System.currentTimeMillis() - startTime);
	}
	/**
	 * True when x or y falls outside its range as judged by UMath.inside.
	 */
	private boolean outside(double x, double y, double x1, double y1, double x2, double y2) {
		return !UMath.inside(x, x1,x2) || !UMath.inside(y, y1,y2);
	}
	
	/*
	 * Calculates the plot range for a parametric/polar curve, 
	 */
	static float[] getPlotRange(Parser parser, Node function, String varNameX, boolean polar) {
		// Same defaults as in Curve3D: trig names give -π..π (0..PI_FULL when polar), else -1..1,
		// unless the evaluator has a range for the variable.
		String expression = function.toString();
		boolean isTrigo = expression.contains("cos") || expression.contains("sin") || 
						  expression.contains("tan") || expression.contains("cot");
		float default1 = isTrigo ? (polar ? 0 :  (float) -Math.PI)       : -1;
		float default2 = isTrigo ? (polar ? (float) Evaluator.PI_FULL : (float) Math.PI) :  1;
		
		Evaluator evaluator = parser.getEvaluator();
		Node range = evaluator.getPlotRange(varNameX);
		float x1 = (range==null) ? default1: (float) evaluator.evalf(range.nodes[0]);
		float x2 = (range==null) ? default2: (float) evaluator.evalf(range.nodes[1]);
		
	    if (x2 <= x1) x2 = x1 + rangeDelta;
		return new float[] { x1, x2 };
	}	
}
