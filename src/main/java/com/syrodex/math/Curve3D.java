/*
 * Samples a parametric 3D curve x(t), y(t), z(t) over a parameter range and splits it into
 * drawable pieces wherever a coordinate is NaN or beyond ±100. create is the entry point. When
 * given at least three result nodes, it marks the type parametric and runs createParametric. That
 * method reads the variable names from the definitions, gets the range from getPlotRange, samples
 * segment+1 points while tracking the bounding box, and finally colors every piece by the z range.
 * calcOthers separately fills mCross with roots found by Newton's method, and addCross appends
 * further points to it.
 */
package com.syrodex.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/* 
 * Class for generating the paths (pieces) of a 3-dimensional function.
 */
public class Curve3D {
	/**
	 * Used by getPlotRange: when the upper bound is not above the lower one, the range becomes
	 * lower..lower+0.1.
	 */
	static final float rangeDelta = 0.1f;	//minimum range x1..x2

	float[] mBox;
	float[] mMaxima;
	String[] mLabels;
	/**
	 * Flat x, y pairs of crossing points; starts empty, is replaced by calcOthers and is grown by
	 * addCross.
	 */
	float[] mCross;
	float mScale;
	int mType;

	ArrayList<Piece> mPieces; 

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
	/**
	 * Builds a new array of the old length plus the new one, so old points come first and then
	 * cross in order; for example, 4 floats plus 2 gives 6.
	 */
	public void addCross(float[] cross) {
		int m = mCross.length;
		int n = cross.length;		
        float[] v = Arrays.copyOf(mCross, m + n);
        for (int i=0; i<n; i++) {
        	v[m+i] = cross[i];
        }
        mCross = v;
	}

	public Curve3D() {
		mPieces = new ArrayList<Piece>();
		mCross = new float[0];
		mScale = 1;
		mType = IGraph.TYPE_EXPLICIT;
	}
	/**
	 * Releases each piece, then drops box and labels; mCross, scale and type keep their values.
	 */
	public void destroy() {
		for(Piece piece : mPieces) {
			piece.destroy();
		}
		mPieces.clear();
		mBox = null;
		mLabels = null;
	}
	
	/**
	 * Old pieces are cleared first; with fewer than three results nothing is built and mType is
	 * left as it was, so getPieceCount returns 0.
	 */
	public void create(Parser parser, ArrayList<Node> results, int segment, int color) {
		mPieces.clear();
		if (results.size() >= 3) {
			mType = IGraph.TYPE_PARAMETRIC;
			createParametric(parser, results, segment, color);
		}
	}
	/**
	 * Refines each guess with Newton's method, using the backward slope (y(t)-y(t-dt))/dt, for up
	 * to 50 steps and stopping on NaN. Once y counts as zero, a root within 0.02 of 0 becomes 0 if
	 * y(0) is also zero. Otherwise it becomes UMath.near(t) if that still gives zero, else the raw
	 * t is kept. The HashSet drops roots that land on the same float.
	 */
	void calcOthers(String varNameT, String varNameY, double dt, 
			 		Evaluator evaluator, ArrayList<Double> crossGuess) {
		HashSet<Float> cross = new HashSet<Float>();
		
		//calculate roots with the Newton's Method
		for (double guess : crossGuess) {
			Log.i("Curve3DParam  GUESS %.6f \n", guess);
			double t  = guess;
			for (int i=0; i<50; i++){
				evaluator.putFloat(varNameT, t);
				evaluator.beginEval();
				double y = evaluator.evalf(varNameY);
				if (UMath.nan(y)) break;
				if (UMath.zero(y)) {
					if (UMath.abs(t) < 0.02){	//a 0 root is probably exactly what they wanted
						evaluator.putFloat(varNameT, 0);
						evaluator.beginEval();
						if (UMath.zero(evaluator.evalf(varNameY))) cross.add(0f);
						else cross.add((float) t);
						break;
					}
					//if the cross is thereabouts, then add it
					evaluator.putFloat(varNameT, UMath.near(t));
					evaluator.beginEval();
					if (UMath.zero(evaluator.evalf(varNameY)))	cross.add((float) UMath.near(t));
					else								cross.add((float) t);
					break;
				}
				evaluator.putFloat(varNameT, t - dt);
				evaluator.beginEval();
				double yprev = evaluator.evalf(varNameY);
				if (UMath.nan(yprev)) break;
				double ydiff = (y - yprev) / dt;
				t = t - y / ydiff;
			}		
		}

		//copy cross-points: x, y, ...x, y
		int index = 0;
		// Each root becomes the pair (root, 0); HashSet iteration order is not fixed, so the pair
		// order can vary.
		mCross = new float[cross.size()*2];
		for (Float x : cross) {
			mCross[index+0] = x;
			mCross[index+1] = 0;
			Log.i("Curve3DParam  cross %.6f \n", x);
						
			index += 2;
		}		
		
	}
	/**
	 * A sample counts as a break in the curve when it is NaN or its absolute value exceeds 100.
	 */
	boolean jump(double y) {
		return UMath.nan(y) || y>100 || y<-100;
	}
	void createParametric(Parser parser, ArrayList<Node> results, int segment, int color) {
		long startTime = System.currentTimeMillis();
	
		//construct labels: x(t), y(t), z(t)
		Node function = results.get(0);
		Node definitionX = results.get(0).nodes[0];
		Node definitionY = results.get(1).nodes[0];
		Node definitionZ = results.get(2).nodes[0];
		String varNameX = definitionX.nodes[0].name;
		String varNameT = definitionX.nodes[1].name;
		String varNameY = definitionY.nodes[0].name;
		String varNameZ = definitionZ.nodes[0].name;
		mLabels = new String[] { varNameX, varNameY, varNameZ };
		Log.d("Curve3DParam  %s(%s)  %s(%s)  %s(%s) \n", varNameX, varNameT, varNameY, varNameT, varNameZ, varNameT);
	
		// With no range set on the evaluator and a trig name in the expression this is -π..π,
		// otherwise -1..1.
		float[] range = getPlotRange(parser, function, varNameT, false);
		float t1 = range[0];
		float t2 = range[1];
		Log.d("Curve3DParam  range  %.2f..%.2f \n", t1, t2);

		Log.d("Curve3DParam  segment  %d \n", segment);
		// segment intervals need segment+1 samples; for example, segment 100 over -1..1 gives dt
		// 0.02 and 101 points.
		int offset = segment + 1;
		double dt = (t2 - t1) / segment;	//segment length
		// Passed to each Piece and used to clamp the y range when a gap was found; for t in -π..π
		// it is 1.5π.
		float cap = 1.5f * Math.max(t1, t2);

		//display the curve and also calculate the box
		double x1 = Double.MAX_VALUE;
		// Minimums start at MAX_VALUE and maximums at -MAX_VALUE, so the first finite sample sets
		// both.
		double x2 = -x1;
		double y1 = x1;
		double y2 = -y1;
		double z1 = x1;
		double z2 = -z1;
		boolean hasInf = false;
		ArrayList<Float> vertices = new ArrayList<Float>();
		Evaluator evaluator = parser.getEvaluator();
		double t = t1;
		
		for (int i=0; i<offset; i++) {
			evaluator.putFloat(varNameT, t);
			evaluator.beginEval();
			double x = evaluator.evalf(varNameX);
			double y = evaluator.evalf(varNameY);
			double z = evaluator.evalf(varNameZ);
			if (jump(x) || jump(y) || jump(z)){
				// vertices holds floats, so more than one float means at least one full x, y, z
				// vertex; the true flag marks a piece that ends at a gap.
				if (vertices.size() > 1) {
					mPieces.add(new Piece(vertices, cap, true));
				}
				vertices = new ArrayList<Float>();
				
				hasInf = true;
				// Skips samples until x, y and z are finite and within range again; i and t move
				// forward together, and step back one so the outer loop takes the first sample
				// after the gap.
				while (true) {
					if (i >= offset) break;
					if (!jump(x) && !jump(y) && !jump(z)) { i--; t -= dt; break; }

					i++;
					t += dt;
					evaluator.putFloat(varNameT, t);
					evaluator.beginEval();
					x = evaluator.evalf(varNameX);
					y = evaluator.evalf(varNameY);
					z = evaluator.evalf(varNameZ);
				}
			}
			else {
				vertices.add((float)x);	//x	
				vertices.add((float)y);	//y
				vertices.add((float)z);	//z

				x1 = Math.min(x1, x);
				x2 = Math.max(x2, x);
				y1 = Math.min(y1, y);
				y2 = Math.max(y2, y);
				z1 = Math.min(z1, z);
				z2 = Math.max(z2, z);

			}
			t += dt;
		}
		
		// The final run after the last gap, or the whole curve if there was none, is stored with
		// the flag false.
		if (vertices.size() > 1) {
			mPieces.add(new Piece(vertices, cap, false));
		}
		
		// With no drawable piece the ranges fall back to -1..1, so the box holds no ±MAX_VALUE
		// sentinels.
		if (mPieces.size() < 1){
			x1 = -1;
			x2 = 1;
			y1 = -1;
			y2 = 1;
			z1 = -1;
			z2 = 1;
		}
		// Only y is clamped to ±cap after a gap; x and z keep their extremes.
		if (hasInf) {
			y1 = (y1 < -cap) ? (-cap) : y1;  
			y2 = (y2 >  cap) ?  ( cap) : y2;
		}
		
        // Bounds are rounded with UMath.near before the symmetry check below.
        x1 = UMath.near(x1);
        x2 = UMath.near(x2);
        y1 = UMath.near(y1);
        y2 = UMath.near(y2);
        z1 = UMath.near(z1);
        z2 = UMath.near(z2);
        
        //make nearly symmetric ranges symmetric
        if (x1<0 && x2>0 && UMath.abs(-x1 - x2)<0.501f) { x2 = Math.max(-x1, x2); x1 = -x2; }
        // As with x, a range crossing 0 whose ends differ in size by under 0.501 becomes ± the
        // larger end; for example, -2.3..2.6 becomes -2.6..2.6.
        if (y1<0 && y2>0 && UMath.abs(-y1 - y2)<0.501f) { y2 = Math.max(-y1, y2); y1 = -y2; }
        if (z1<0 && z2>0 && UMath.abs(-z1 - z2)<0.501f) { z2 = Math.max(-z1, z2); z1 = -z2; }
       
        mBox = new float[] { (float)x1, (float)x2, (float)y1, (float)y2, (float)z1, (float)z2 };
        Log.i("Curve3DParam  box %f %f %f %f %f %f \n", mBox[0], mBox[1], mBox[2], mBox[3], mBox[4], mBox[5]);

        // Pieces are colored against the final z range, so this must run after the box is settled.
        for (Piece piece : mPieces) {
        	piece.update((float)z1, (float)z2, color, true);
        }        

        Log.d("Curve3DParam  pieces %d \n", mPieces.size());
		Log.i("Curve3DParam  took %d ms \n", System.currentTimeMillis() - startTime);
	}

	/*
	 * Calculates the plot range for a parametric/polar curve, 
	 */
	static float[] getPlotRange(Parser parser, Node function, String varNameX, boolean polar) {
		// The default range depends only on whether the printed expression contains cos, sin, tan
		// or cot: -π..π for trig (0..PI_FULL when polar), else -1..1. A range set on the evaluator
		// for the variable overrides both.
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
