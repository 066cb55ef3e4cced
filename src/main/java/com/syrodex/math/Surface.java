/*
 * Builds renderable mesh data for a 3-D plot of parsed functions: vertex, normal and height-color
 * arrays, index buffers, a bounding box and axis labels, all read back through the getters. create
 * picks one of three paths. Three functions give a parametric surface over two parameters; an
 * equation whose left side is an expression and whose left-minus-right difference has three free
 * symbols gives an implicit surface; anything else is treated as explicit z = f(x, y). The
 * explicit and parametric paths sample a rectangular grid with the parser's evaluator and hand it
 * to calcOthers, while the implicit path splits the z range into slabs polygonised concurrently on
 * a shared pool and merges the triangles into an indexed list.
 */
package com.syrodex.math;

import com.syrodex.math.MarchingCube.Cube;
import com.syrodex.math.MarchingCube.Triangle;
import com.syrodex.math.MarchingCube.Vertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Surface
{
	static final int segmentDefault = 1;
	/**
	 * Smallest plot span: getPlotRange widens an empty or reversed x or y range to this, and the
	 * grid paths give an axis whose span is at most this a single segment.
	 */
	static final float rangeDelta  = 0.1f;
	
	/**
	 * Number of z slabs createImplicit divides the z span into, and the pool size; createImplicit
	 * adds its four tasks one by one rather than looping over BUCKET.
	 */
	private final static int BUCKET = 4;
	/**
	 * One fixed pool shared by every Surface instance; invokeAll in createImplicit blocks the
	 * caller until all slab tasks finish.
	 */
	private final static ExecutorService ES = Executors.newFixedThreadPool(BUCKET);

	float[] mVertices;		// vertices: x y z, ...
	/**
	 * Per-vertex unit normals in the same x y z layout and order as mVertices.
	 */
	float[] mNormals;
	/**
	 * Per-vertex r g b in the same layout as mVertices, shaded by height.
	 */
	float[] mColors;
	float[] mTextures;
	/**
	 * Grid surfaces: one triangle strip joined by degenerate triangles; implicit surfaces: a plain
	 * triangle list, three indices per triangle.
	 */
	short[] mIndices;
	/**
	 * Single line strip tracing the major grid lines for grid surfaces; implicit surfaces get a
	 * one-entry array.
	 */
	short[] mMajorIndices;
	/**
	 * x min, x max, y min, y max, z min, z max of the plotted region.
	 */
	float[] mBox;
	
	/**
	 * Axis names in x, y, z order, set by each create path.
	 */
	String[] mLabels;
	float mScale= 1;
	int mType= IGraph.TYPE_EXPLICIT;
	
	public float[] getVertices() { return mVertices; }
	public float[] getNormals() { return mNormals; }
	public float[] getColors() { return mColors; }
	public float[] getTextures() { return mTextures; }
	public short[] getIndices() { return mIndices; }
	public short[] getMajorIndices() { return mMajorIndices; }
	public float[] getBox() { return mBox; }
	public String[] getLabels() { return mLabels; }
	public float getScale() { return mScale; }
	public int getType()  { return mType; }
	
	public void addCross ( float[] cross )
	{
	}
	
	/**
	 * Dispatches on the function list and records the surface kind in mType before building. Any
	 * exception thrown while testing for the implicit form is swallowed, so such input falls
	 * through to createExplicit.
	 */
	public void create( Parser parser, ArrayList<Node> funcList, int segment, int color )
	{
		if ( funcList.size() == 3 ) {
			Log.i("Surface multi parametric \n");
			mType= IGraph.TYPE_PARAMETRIC;
			createParametric(parser, funcList, segment, color);
			return;
		}
		
		Node function= funcList.get(0);
		Evaluator evaluator= parser.getEvaluator();

		try {
			// Left minus right, built as first + (-1)·second; getFunctionArgs then lists the free
			// symbols, which become x, y, z for createImplicit in the order returned.
			Node alternateForm= Node.newAdd(function.first(), Node.newMul(new Node("-1"), function.second()));
			String[] symbols= evaluator.getFunctionArgs(alternateForm, false);
			if ( symbols.length == 3 && function.first().isExpression() ) {
				Log.i("Surface  isImplicit  %s  f(%s,%s)", function, symbols[0], symbols[1]);
				mType= IGraph.TYPE_IMPLICIT;
				createImplicit(parser, funcList, segment, color, symbols);
				return;
			}
		} catch (Exception e) {
		}
		
		createExplicit(parser, funcList, segment, color);
	}
	
	/**
	 * Samples z = f(x, y) on a regular grid, derives the z box, then lets calcOthers build
	 * normals, colors and indices. The definition's first child must hold the names as z, x, y in
	 * nodes[0..2].
	 */
	void createExplicit( Parser parser, ArrayList<Node> funcList, int segment, int color )
	{
		// function assignment
		Node function= funcList.get(0);
		Node inp= function.nodes[0];
		String zVar= inp.nodes[0].name;
		String xVar= inp.nodes[1].name;
		String yVar= inp.nodes[2].name;
		mLabels= new String[] { xVar, yVar, zVar };
		Log.i("Surface  %s(%s %s) \n",zVar,xVar,yVar);
		
		// inputs
		float[] range= getPlotRange(parser, function, xVar, yVar, zVar);
		float xStart= range[0];
		float xStop= range[1];
		float yStart= range[2];
		float yStop= range[3];	
		float zStart= range[4];
		float zStop= range[5];
		// A z range of 0..0, the getPlotRange default when none is given, means auto: sampled z is
		// clamped and the box comes from the samples.
		boolean isZAuto= UMath.zero(zStart) && UMath.zero(zStop);
		Log.i("Surface  range  %.2f..%.2f  %.2f..%.2f \n",xStart,xStop,yStart,yStop);
	
		// horizontal/vertical segments
		int xSegments;
		int ySegments;
		// The shorter axis gets segment cells, or one if its span is at most rangeDelta, and the
		// longer one that times the rounded span ratio, so cells stay near square. Example: x in
		// -1..1, y in -4..4 gives ratio 4; since that exceeds 2, segment drops to 10, giving 10 x
		// cells and 40 y cells.
		if ( xStop - xStart < yStop - yStart ) {
			int ratio= Math.round((yStop- yStart)/(xStop- xStart));
			if ( ratio > 2 ) segment= 10;
			xSegments= ( Math.abs(xStop - xStart) <= rangeDelta) ? 1 : segment;
			ySegments= xSegments * ratio;
		}
		else {
			int ratio= Math.round((xStop- xStart)/(yStop- yStart));
			if ( ratio > 2 ) segment= 10;
			ySegments= ( Math.abs(yStop - yStart) <= rangeDelta) ? 1 : segment;
			xSegments= ySegments * ratio;
		}
		Log.i("Surface  segment  %d  %d \n",xSegments,ySegments);
		
		// calculate surface data
		int xLine= xSegments+1;
		int yLine= ySegments+1;
		int nVertex= xLine * yLine;
		// The loops below walk y down from yStop and x up from xStart, so vertex r*xLine + c is
		// row r from the top and column c from the left.
		double xStep= (xStop - xStart) / xSegments;
		double yStep= (yStop - yStart) / ySegments;

		// Auto z values are clamped to plus or minus twice the wider input span, e.g. 4 for x and
		// y in -1..1, so a pole cannot place a vertex beyond that bound.
		double zDelta= 2 * Math.max(xStop - xStart, yStop - yStart);
		double zMin= Double.MAX_VALUE;
		double zMax= -zMin;

		mVertices= new float[nVertex * 3];
		Evaluator evaluator= parser.getEvaluator();
		long time= System.currentTimeMillis();
		int pos= 0;
		double y= yStop;
		for ( int iR= 0; iR < yLine; iR++, y -= yStep )
		{
			// x and y are stored as evaluator variables before evalf(zVar), so the z definition is
			// read at the current grid point.
			evaluator.putFloat(yVar, y);
			double x= xStart;
			for ( int iC= 0; iC < xLine; iC++, pos+=3, x += xStep)
			{
				evaluator.putFloat(xVar,x);
				evaluator.beginEval();
			
				double zObj=  evaluator.evalf(zVar);
				if ( isZAuto ) {
					// clamp to the z range
					if ( zObj < -zDelta ) zObj= -zDelta;
					if ( zObj > zDelta ) zObj= zDelta;
					zMin= Math.min(zMin, zObj);
					zMax= Math.max(zMax, zObj);
				}
				
				evaluator.endEval();
				
				mVertices[pos+0]= (float )x;
				mVertices[pos+1]= (float )y;
				mVertices[pos+2]= (float )zObj;
			}
		}
		Log.i("Surface  eval took %d ms" ,System.currentTimeMillis()-time);

		// The auto box is centred on 0 when the samples straddle 0, otherwise on their midpoint,
		// and is limited to 0.3·zDelta either side. Example: zDelta 4 and samples -4..0.5 give
		// origin 0 and a box of -1.2..0.5.
		if ( isZAuto ) {
			double origin= 0;
			if ( zMin * zMax < 0) ;
			else origin= (zMin + zMax) * .5;
			zMin= Math.max(zMin, origin - 0.3 * zDelta);
			zMax= Math.min(zMax, origin + 0.3 * zDelta);	
		}
		else {
			zMin= zStart;
			zMax= zStop;
		}
		
		mBox= new float[] { 
				xStart, xStop, yStart, yStop, 
				(float )UMath.near(zMin), (float )UMath.near(zMax)};
		// A constant function would give a zero-height box, so it is opened by 0.5 each way.
		if ( UMath.equal(mBox[4], mBox[5]) ) { 
			mBox[4] -= .5f;
			mBox[5] += .5f;
		}
		Log.i("Surface  box %f %f %f %f %f %f \n",
			mBox[0], mBox[1], mBox[2], mBox[3], mBox[4], mBox[5]);

		// zMin and zMax as chosen above, not the rounded box values, set the color scale.
		calcOthers(xSegments, ySegments, zMin, zMax, color);
	}

	/**
	 * Builds a task that polygonises one z slab. It samples the function at (nx+1)(ny+1)(nz+1)
	 * points from (xBegin, yBegin, zBegin), so a slab includes both its bottom and top planes,
	 * keeps the cells for which isTarget holds and runs MarchingCube at iso-level 0 on them. Each
	 * call creates its own Evaluator instead of the parser's, so concurrent tasks never store
	 * variables into the same evaluator.
	 */
	private Callable<ArrayList<Triangle>> newTask(final Node implicitFun,
			final String xVar, final String yVar, final String zVar,
			final float xBegin, final float dx, final int nx,
			final float yBegin, final float dy, final int ny, 
			final float zBegin, final float dz, final int nz)
	{
		return new Callable<ArrayList<Triangle>>() {
			public ArrayList<Triangle> call() throws Exception {
				Evaluator evaluator= new Evaluator();
				Vertex[][][] grid= new Vertex[nz+1][ny+1][nx+1];
				float[][][] value= new float[nz+1][ny+1][nx+1];
				float z= zBegin;
				for ( int k= 0; k <= nz; k++, z += dz ) {
					evaluator.putFloat(zVar, z);
					float y= yBegin;
					for ( int j= 0; j <= ny; j++, y += dy ) {
						evaluator.putFloat(yVar, y);
						float x= xBegin;
						for ( int i= 0; i <= nx; i++, x += dx ) {
							evaluator.putFloat(xVar, x);
							evaluator.beginEval();
							value[k][j][i]= (float )evaluator.evalf(implicitFun);
							// One Vertex object per grid point, so neighbouring cubes within a
							// slab reference the same corner instances.
							grid[k][j][i]= new Vertex(x,y,z);
							evaluator.endEval();
						}
					}
				}
				
				ArrayList<Cube> cubeList= new ArrayList<Cube>();
				z= zBegin;
				for ( int k= 0; k < nz; k++, z += dz ) {
					float y= yBegin;
					for ( int j= 0; j < ny; j++, y += dy ) {	
						float x= xBegin;
						for ( int i= 0; i < nx; i++, x += dx ) {
							// Corners go bottom face then top face, each in the order (i,j),
							// (i,j+1), (i+1,j+1), (i+1,j), with the values passed in matching
							// order.
							Cube c= new Cube(
								grid[k][j][i], grid[k][j+1][i], grid[k][j+1][i+1], grid[k][j][i+1],
								grid[k+1][j][i], grid[k+1][j+1][i], grid[k+1][j+1][i+1], grid[k+1][j][i+1],
								value[k][j][i], value[k][j+1][i], value[k][j+1][i+1], value[k][j][i+1],
								value[k+1][j][i], value[k+1][j+1][i], value[k+1][j+1][i+1], value[k+1][j][i+1],
								0);
							if ( c.isTarget() )
								cubeList.add(c);
						}
					}
				}
				
				MarchingCube marcher= new MarchingCube();
				ArrayList<Triangle> triList= new ArrayList<Triangle>();
				for ( Cube c : cubeList )
					marcher.polygonise(c, 0, triList);
				
				return triList;
			}
		};		
	}
	
	/**
	 * Meshes f(x,y,z) = 0, where f is left minus right of the equation: grid resolution, slab
	 * split, concurrent polygonisation, vertex merging, then per-vertex colors and averaged
	 * normals. It fills the same fields as the grid paths, but mIndices is a plain triangle list.
	 */
	void createImplicit( Parser parser, ArrayList<Node> funcList, int segment, int color, String[] implicitVar )
	{
		long startTime= System.currentTimeMillis();
		
		Node implicit= funcList.get(0);
		implicit.first();
		Node implicitFun= Node.newAdd(implicit.first(), Node.newMul(new Node("-1"), implicit.second()));
		Log.i("alternateForm  %s", implicitFun);
		String xVar= implicitVar[0];
		String yVar= implicitVar[1];
		String zVar= implicitVar[2];
		mLabels= new String[] { xVar, yVar, zVar };

		Log.i("SurfaceImplicit  %s",implicit);
		float[] range= getPlotRangeImplicit(parser, implicit, xVar, yVar, zVar);
		float xStart= range[0];
		float xStop= range[1];
		float yStart= range[2];
		float yStop= range[3];	
		float zStart= range[4];
		float zStop= range[5];
		Log.i("SurfaceImplicit  range  %s..%s  %s..%s  %s..%s",xStart,xStop,yStart,yStop,zStart,zStop);
		
		// calculate surface data
		segment *= 0.7f;	// reduce segment to balance performance
		int xSegments,ySegments,zSegments;
		// The axis with the smaller x or y span gets segment cells and the others are scaled by
		// span, so steps are roughly equal. Example: x -2..2, y and z -1..1, segment 14: ratio 0.5
		// gives 14 y, 28 x and 14 z cells.
		float ratio= (yStop-yStart) / (xStop- xStart);
		if ( ratio < 1 ) {
			ySegments= segment;
			xSegments= (int )(ySegments / ratio);
			zSegments= (int )(ySegments/ (yStop- yStart)*(zStop-zStart) );
		}
		else {
			xSegments= segment;
			ySegments= (int )(xSegments * ratio);
			zSegments= (int )(xSegments/ (xStop- xStart)*(zStop- zStart));
		}
		Log.i("SurfaceImplicit  segment  %s \n",segment);

		try {
		// multi-thread process
		float xStep= (xStop - xStart) / xSegments;
		float yStep= (yStop - yStart) / ySegments;
		float zStep= (zStop - zStart) / zSegments;
		// z is the cell count per slab: with 14 z cells zSlice/zStep is 3.5, so the slabs get 3,
		// 3, 3 and the remaining 5. Each zBegin advances by z·zStep, so consecutive slabs share a
		// boundary plane and the last ends at zStop.
		float zSlice= (zStop - zStart) / BUCKET;
		float zBegin= zStart;
		int z= (int )(zSlice/ zStep);
		long time= -System.currentTimeMillis();
		ArrayList<Callable<ArrayList<Triangle>>> taskList= new ArrayList<Callable<ArrayList<Triangle>>>();;
		
		taskList.add( newTask(implicitFun, xVar, yVar, zVar, xStart, xStep, xSegments, yStart, yStep, ySegments, zBegin, zStep, z) );
		zBegin += (z * zStep);
		
		taskList.add( newTask(implicitFun, xVar, yVar, zVar, xStart, xStep, xSegments, yStart, yStep, ySegments, zBegin, zStep, z) );
		zBegin += (z * zStep);
		
		taskList.add( newTask(implicitFun, xVar, yVar, zVar, xStart, xStep, xSegments, yStart, yStep, ySegments, zBegin, zStep, z) );
		zBegin += (z * zStep);
		
		taskList.add( newTask(implicitFun, xVar, yVar, zVar, xStart, xStep, xSegments, yStart, yStep, ySegments, zBegin, zStep, zSegments - 3*z) );
		zBegin += (z * zStep);

		// Results are appended in slab order; Future.get rethrows a task's failure, which lands in
		// the catch below.
		List<Future<ArrayList<Triangle>>> taskResult= ES.invokeAll(taskList);
		
		// collect task result
		ArrayList<Triangle> triList= new ArrayList<Triangle>();
		for ( Future<ArrayList<Triangle>> tr : taskResult )
			triList.addAll(tr.get());

		time += System.currentTimeMillis();
		Log.i("SurfaceImplicit  triangle  %s  vertices  %s  %sms", triList.size(), triList.size() * 3, time);
	
		// merge adjacent triangles to vertex buffer		
		time= -System.currentTimeMillis();
		// Triangles arrive with three separate corner vertices each. This pass gives each distinct
		// vertex, as judged by Vertex as a HashMap key, one index, and records per index the
		// triangles touching it for normal averaging.
		ArrayList<Vertex> vertexList= new ArrayList<Vertex>();
		ArrayList<Short > indexList= new ArrayList<Short>();
		HashMap<Short, ArrayList<Triangle>> face= new HashMap<Short, ArrayList<Triangle>>();
		HashMap<Vertex, Short> mapIndice= new HashMap<Vertex, Short>();
		for ( Triangle tri : triList ) {
			compileTriangleList(tri, tri.p0, vertexList, indexList, mapIndice, face);
			compileTriangleList(tri, tri.p1, vertexList, indexList, mapIndice, face);
			compileTriangleList(tri, tri.p2, vertexList, indexList, mapIndice, face);
		}
		time += System.currentTimeMillis();
		Log.i("SurfaceImplicit  compiled  indices  %s  vertices  %s  %sms", indexList.size(), vertexList.size(), time);

		float[] vRgb= UMath.getRgb(color);
		float r1= vRgb[0];
		float g1= vRgb[1];
		float b1= vRgb[2];
		float r2= 1-r1;
		float g2= 1-g1;
		float b2= 1-b1;
		// Height parameter (z - zStart)/(zStop - zStart), with divisor 1 for a zero span; color
		// runs from the given color at zStart to white at zStop, e.g. a red channel of 0.2 becomes
		// 0.2 + 0.5·0.8 = 0.6 halfway up.
		float vDiv= UMath.zero(zStop - zStart) ? 1 : 1/(zStop-zStart);
		
		// calculate vertex and height color
		time= -System.currentTimeMillis();
		int vertexCount= vertexList.size();
		mVertices= new float[vertexCount*3];
		mColors= new float[vertexCount*3];
		for ( int i= 0, j= 0; i < vertexCount; i++, j++ ) {
			float vZ1= vDiv * (vertexList.get(i).z - zStart);
			mVertices[j*3+0]= vertexList.get(i).x;
			mVertices[j*3+1]= vertexList.get(i).y;
			mVertices[j*3+2]= vertexList.get(i).z;
			mColors[j*3+0]= r1 + vZ1 * r2;
			mColors[j*3+1]= g1 + vZ1 * g2;
			mColors[j*3+2]= b1 + vZ1 * b2;
		}
		time += System.currentTimeMillis();
		Log.i("SurfaceImplicit  calculate vertex & color  %sms", time);
		
		// calculate normal
		time= -System.currentTimeMillis();
		vertexCount= vertexList.size();
		mNormals= new float[vertexCount*3];
		for ( int i= 0, j= 0; i < vertexCount; i++, j++ ) {
			float[] N= { 0, 0, 0 };
			// compileTriangleList makes a face entry for every index it creates, so f is never
			// null; the summed normal is read back from N after UMath.vectorNorm(N).
			ArrayList<Triangle> f= face.get((short )i);
			for ( Triangle tri : f ) {
				N[0] += tri.normals[0];
				N[1] += tri.normals[1];
				N[2] += tri.normals[2];
			}
			UMath.vectorNorm(N);
			mNormals[j*3+0]= N[0];
			mNormals[j*3+1]= N[1];
			mNormals[j*3+2]= N[2];
		}
		time += System.currentTimeMillis();
		Log.i("SurfaceImplicit  calculate normal  %sms", time);
		
		int indices= indexList.size();
		mIndices= new short[indices];
		// Implicit surfaces carry no grid lines; the major index array is a single zero entry.
		mMajorIndices= new short[1];
		for ( int i= 0; i < indices; i++ )
			mIndices[i]= indexList.get(i);
	
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		mBox= new float[] { 
				xStart, xStop, yStart, yStop, 
				zStart, zStop};
		Log.i("SurfaceImplicit  took %s ms \n", System.currentTimeMillis() - startTime);
    }

	/**
	 * Appends the index of corner p of tri to indexList, creating a new index (p's position in
	 * vertexList, narrowed to short) the first time p is seen; either way tri joins that index's
	 * adjacency list.
	 */
	void compileTriangleList 
	   ( Triangle tri, Vertex p, 
		 ArrayList<Vertex> vertexList,
		 ArrayList<Short > indexList,
	 	 HashMap<Vertex, Short> mapIndice,
		 HashMap<Short, ArrayList<Triangle>> face )
	{
		// compile vertexList, indexList and build adjacent triangles for p
		Short index= mapIndice.get(p);
		if ( index != null ) {	// append indexList only
			indexList.add(index);	
		}
		else {
			vertexList.add(p);
			index= (short )(vertexList.size() - 1);

			mapIndice.put(p, index);
			indexList.add(index);
			
			face.put(index, new ArrayList<Triangle>());
		}
		face.get(index).add(tri);
	}

	/**
	 * Collects names from the second and third child of each definition's first node into a sorted
	 * set and returns the first two. Example: x(u,v), y(u,v), z(u,v) yields [u, v]; with fewer
	 * than two distinct names the missing slots stay null.
	 */
	String[] getParameter ( ArrayList<Node> funcList )
	{
		// retrieve unique parameter in ascending order
		// e.g. u, v
		TreeSet<String> symbol= new TreeSet<String>();
		for ( Node f : funcList ) {
			Node def= f.first();	// def: u v
			Node[] para= def.nodes;
			if ( para.length > 1 ) symbol.add(para[1].name);
			if ( para.length > 2 ) symbol.add(para[2].name);
		}
		
		int k= 0;
		String[] v= new String[2];
		for ( String s : symbol ) {
			v[k++]= s;		// only use the first two
			if ( k == 2 ) break;
		}
		
		return v;
	}
	
	/**
	 * Samples x(u,v), y(u,v), z(u,v) on a u-v grid laid out as in createExplicit, tracking every
	 * coordinate's extent for the box. A given z range only narrows the color scale and box;
	 * vertex values are not clamped.
	 */
	void createParametric( Parser parser, ArrayList<Node> funcList, int segment, int color )
	{
		Node function= funcList.get(0);
		// Each definition node's first child names the coordinate, while the parameter names are
		// gathered separately by getParameter.
		Node xdef= funcList.get(0).nodes[0];
		Node ydef= funcList.get(1).nodes[0];
		Node zdef= funcList.get(2).nodes[0];
		String[] para= getParameter (funcList);
		String xVar= xdef.nodes[0].name;
		String yVar= ydef.nodes[0].name;
		String zVar= zdef.nodes[0].name;
		String uVar= para[0];
		String vVar= para[1];
		mLabels= new String[] { xVar, yVar, zVar };
		Log.i("SurfaceParam  %s(%s %s)  %s(%s %s)  %s(%s %s) \n",
				xVar,uVar,vVar, yVar,uVar,vVar, zVar,uVar,vVar);
	
		// inputs
		float[] range= getPlotRange(parser, function, uVar, vVar, zVar);
		float uStart= range[0];
		float uStop= range[1];
		float vStart= range[2];
		float vStop= range[3];	
		float zStart= range[4];
		float zStop= range[5];
		boolean isZAuto= UMath.zero(zStart) && UMath.zero(zStop);
		Log.i("SurfaceParam  range  %.2f..%.2f  %.2f..%.2f \n",uStart,uStop,vStart,vStop);

		// horizontal/vertical segments
		int uSegments;
		int vSegments;
		if ( uStop - uStart < vStop - vStart ) {
			int ratio= Math.round((vStop - vStart)/(uStop - uStart));
			if ( ratio > 2 ) segment= 10;
			uSegments= ( Math.abs(uStop - uStart) <= rangeDelta) ? 1 : segment;
			vSegments= uSegments * ratio;
		}
		else {
			int ratio= Math.round((uStop - uStart)/(vStop - vStart));
			if ( ratio > 2 ) segment= 10;
			vSegments= ( Math.abs(vStop - vStart) <= rangeDelta) ? 1 : segment;
			uSegments= vSegments * ratio;
		}
		Log.i("SurfaceParam  segment  %d  %d \n",uSegments,vSegments);
		
		// calculate surface data
		int uLine= uSegments+1;
		int vLine= vSegments+1;
		int nVertex= uLine * vLine;
		double uStep= (uStop - uStart) / uSegments;
		double vStep= (vStop - vStart) / vSegments;		
		double xMin= Double.MAX_VALUE;
		double xMax= -xMin;
		double yMin= Double.MAX_VALUE;
		double yMax= -yMin;
		double zMin= Double.MAX_VALUE;
		double zMax= -zMin;

		mVertices= new float[nVertex * 3];
		Evaluator evaluator= parser.getEvaluator();
		long time= System.currentTimeMillis();
		int pos= 0;
		double v= vStop;
		for ( int iR= 0; iR < vLine; iR++, v -= vStep )
		{
			evaluator.putFloat(vVar, v);
			double u= uStart;
			for ( int iC= 0; iC < uLine; iC++, pos+=3, u += uStep)
			{
				evaluator.putFloat(uVar,u);
				evaluator.beginEval();
				double xObj=  evaluator.evalf(xVar);
				double yObj=  evaluator.evalf(yVar);
				double zObj=  evaluator.evalf(zVar);
				evaluator.endEval();
				
				mVertices[pos+0]= (float )xObj;
				mVertices[pos+1]= (float )yObj;
				mVertices[pos+2]= (float )zObj;
				xMin= Math.min(xMin, xObj);
				xMax= Math.max(xMax, xObj);
				yMin= Math.min(yMin, yObj);
				yMax= Math.max(yMax, yObj);
				zMin= Math.min(zMin, zObj);
				zMax= Math.max(zMax, zObj);
			}
		}
		
		if ( !isZAuto ) {
			zMin= Math.max(zMin, zStart);
			zMax= Math.min(zMax, zStop);
		}
		Log.i("SurfaceParam  eval took %d ms \n",System.currentTimeMillis()-time);
		
		Log.i("SurfaceParam  box  %f  %f  %f  %f \n", xMin, xMax, yMin, yMax );	
		mBox= new float[] { 
				(float )UMath.near(xMin), (float )UMath.near(xMax), 
				(float )UMath.near(yMin), (float )UMath.near(yMax), 
				(float )UMath.near(zMin), (float )UMath.near(zMax) };
		if ( UMath.equal(mBox[4], mBox[5]) ) { 
			mBox[4] -= .5f;
			mBox[5] += .5f;
		}
		Log.i("Surface  box %f %f %f %f %f %f \n",
				mBox[0], mBox[1], mBox[2], mBox[3], mBox[4], mBox[5]);

		calcOthers(uSegments, vSegments, zMin, zMax, color);
	}

	/**
	 * Treats mVertices as vSegments+1 rows of uSegments+1 vertices, row-major, and builds
	 * per-vertex normals, height colors, the strip mIndices and the grid-line mMajorIndices; zMin
	 * and zMax set the color scale.
	 */
	void calcOthers ( int uSegments, int vSegments, double zMin, double zMax, int color )
	{
		int uLine= uSegments+1;
		int vLine= vSegments+1;
		int nVertex= uLine * vLine;
		int nFace= uSegments*vSegments*2;
		
		ArrayList<Face> faceList= new ArrayList<Face>(nFace);
		HashMap<Integer, ArrayList<Face>> adjacent= new HashMap<Integer, ArrayList<Face>>();

		// Each Face constructor appends itself to its corners' lists, so every vertex index needs
		// a list before any Face is made.
		for ( int i= 0; i < nVertex; i++ )
			adjacent.put(i, new ArrayList<Face>() );	// nVertex vertices
   
		// Each cell yields two triangles: (pos, pos+uLine, pos+1) and (pos+1, pos+uLine,
		// pos+uLine+1). pos is the cell's top-left vertex and advances once per cell plus once at
		// row end, since a row has one more vertex than cells.
		for ( int i=0, pos= 0; i < vSegments; i++ ) {
			for ( int j= 0; j < uSegments; j++ ) {
				faceList.add(new Face(mVertices, adjacent, pos, pos+uLine, pos+1));
				faceList.add(new Face(mVertices, adjacent, pos+1, pos+uLine, pos+uLine+1));
				
				pos++;
				if ( j == uSegments - 1 )
	    			pos++;	// skip to the next row
			}
    	}		
		
		// average adjacent faces' normals to vertex
		mNormals= new float[nVertex*3];
		mColors= new float[nVertex*3];
		float[] vRgb= UMath.getRgb(color);
		float r1= vRgb[0];
		float g1= vRgb[1];
		float b1= vRgb[2];
		float r2= 1-r1;
		float g2= 1-g1;
		float b2= 1-b1;
		// Color parameter (z - zMin)/(zMax - zMin), with divisor 1 for a zero span; color ramps
		// from the given color toward white.
		float vDiv= UMath.zero(zMax - zMin) ? 1: (float )(1/(zMax-zMin));	// height color entry
		for ( int k=0, cPos=0; k < nVertex; k++, cPos+=3 ) {
			int pos= k*3;
			
			float[] N= { 0, 0, 0 };
			ArrayList<Face> f= adjacent.get(k);	// vertex index
			for ( Face face: f ) {
				N[0] += face.normals[0];
				N[1] += face.normals[1];
				N[2] += face.normals[2];
			}
			UMath.vectorNorm(N);		// normals normalize
			mNormals[pos+0]= N[0];
			mNormals[pos+1]= N[1];
			mNormals[pos+2]= N[2];

			// calculate vertex color
			float vZ= mVertices[pos+2];
			float vNorm= (float )(vDiv * (vZ - zMin));	// normalized [0, 1]
			mColors[cPos+0]= r1 + vNorm * r2;
			mColors[cPos+1]= g1 + vNorm * g2;
			mColors[cPos+2]= b1 + vNorm * b2;
		}

		// indices: triangle strips with degenerate vertices
		int indexCnt= ((uLine*vSegments*2) + (vSegments - 1)*2);
		mIndices= new short[indexCnt];
		for ( int indexV= 0, pos= 0, r= 0; r < vSegments; r++ ) {
			for ( int c= 0; c < uLine; c++ ) {
				mIndices[pos++]= (short) indexV;		// r*uLine + c;
				mIndices[pos++]= (short) (indexV + uLine);
			
				if ( c == uSegments && r+1 < vSegments) {
					// insert degenerates vertices to terminate row
					mIndices[pos++]= (short) (indexV + uLine);
					mIndices[pos++]= (short) (indexV + 1);
				}
				indexV++;
			}
		}

		// major indices: minor/major lines index
		int xMajor= Math.min(uSegments, 7) ;
		int yMajor= Math.min(vSegments, 7) ;
		int xLine= uSegments / xMajor + 1;
		int yLine= vSegments / yMajor + 1;
		// The lines form one connected strip: each vertical line has vLine vertices and
		// consecutive ones are joined by xMajor-1 vertices along the end row, likewise for
		// horizontal lines. Example: 2×2 cells give (3+1)·2-1 = 7 indices per pass, 14 in all.
		int indexCnt1= 
			(vLine+(xMajor-1)) * xLine - (xMajor-1) + 
			(uLine+(yMajor-1)) * yLine - (yMajor-1);
		mMajorIndices= new short[indexCnt1];
		
		// The vertical pass starts at the first vertex of the last row and walks up by rows, then
		// steps along the row it ended on and walks back down. Example for 2×2 cells: 6,3,0, 1,
		// 2,5,8.
		int delta= -uLine;
		int indexV1= uLine * vSegments;
		int pos1= 0;
		for ( int i= 0; i < xLine; i++ ) {
			for( int j= 0; j < vLine; j++ ) {
				mMajorIndices[pos1++]= (short) indexV1;
				indexV1 += delta;
			}
			// The loop overshoots by one step, so one delta is undone to stand on the last emitted
			// vertex.
			indexV1 -= delta;
			
			if ( i < xLine -1 ) {
				for ( int j= 0; j < xMajor-1; j++ ) {
					mMajorIndices[pos1++]= (short) (++indexV1);
				}
				
				indexV1++;
				delta *= -1;
			}
		}

		// Horizontal lines continue from wherever the vertical pass stopped and walk along a row
		// by -1. After each line they step yMajor rows (yMajor times uLine) away from the row
		// the vertical pass ended on, up from the first or down from the last, and reverse, so
		// indexV1 must not be reset between the two passes.
		delta= -1;
		int rowStep= indexV1 < uLine ? uLine : -uLine;
		// Continuing the 2×2 example from 8, rowStep is -3, giving 8,7,6, 3, 0,1,2.
		for ( int i= 0; i < yLine; i++ ) {
			for( int j= 0; j < uLine; j++ ) {
				mMajorIndices[pos1++]= (short) indexV1;
				indexV1 += delta;
			}
			indexV1 -= delta;

			if ( i < yLine -1 ) {
				for ( int j= 0; j < yMajor-1; j++ ) {
					mMajorIndices[pos1++]= (short) (indexV1 += rowStep);
				}
				
				indexV1 += rowStep;
				delta *= -1;
			}
		}
	}
	
	/**
	 * Drops the mesh arrays and labels; mScale and mType keep their values.
	 */
	public void destroy()
	{
		mVertices= null;
		mNormals= null;
		mColors= null;
		mTextures= null;
		mIndices= null;
		mMajorIndices= null;
		mBox= null;
		mLabels= null;
	}
	
	/**
	 * A grid triangle whose constructor takes the cross product of the edge vectors
	 * UMath.vectorNew builds between index0 and index1 and between index0 and index2, then
	 * registers itself in adjacent under all three corners. The normal is not normalized here;
	 * calcOthers sums these raw vectors per vertex before normalizing.
	 */
	static class Face {
		float[] normals= { 0, 0, 0 };
		int[] indices;	// [3] triangle 
		
		public Face( 
		   float[] mVertices, 
		   HashMap<Integer, ArrayList<Face>> adjacent,
		   int index0, int index1, int index2) 
		{
			float[] u= { 0, 0, 0 };
			float[] v= { 0, 0, 0 };
		
			UMath.vectorNew(u, mVertices, index0, index1);
			UMath.vectorNew(v, mVertices, index0, index2);
			UMath.vectorCross(normals, u, v);

			indices= new int[] { index0, index1, index2 }	;

			for ( int i: indices )
				adjacent.get(i).add(this);
		}
	}	
	
	/**
	 * Returns {xStart, xStop, yStart, yStop, zStart, zStop}, evaluating both children of any range
	 * node the evaluator holds for a variable. Without a range, x and y default to -π..π if the
	 * expression text contains cos, sin, tan or cot, else -1..1; z defaults to 0..0, which the
	 * callers read as automatic z.
	 */
	float[] getPlotRange( Parser parser, Node function, String xVar, String yVar, String zVar )
	{
		String expr= function.toString();
		boolean isTrigo= 
			  expr.contains("cos") || expr.contains("sin") 
			|| expr.contains("tan") || expr.contains("cot");
		float xDefaultStart= isTrigo ? -(float )Math.PI : -1;
		float xDefaultStop= isTrigo ? (float )Math.PI :  1;
		float yDefaultStart= isTrigo ? -(float )Math.PI : -1;
		float yDefaultStop= isTrigo ? (float )Math.PI :  1;
		float zDefaultStart= 0;
		float zDefaultStop= 0;	// to use function range
		
		Evaluator evaluator= parser.getEvaluator();
		Node xRange= evaluator.getPlotRange(xVar);
		float xStart= (xRange == null) ? xDefaultStart : (float )evaluator.evalf(xRange.nodes[0]);
		float xStop= (xRange == null) ? xDefaultStop : (float )evaluator.evalf(xRange.nodes[1]);
		// An empty or reversed x or y range is widened to rangeDelta; z is returned as given.
		if ( xStop <= xStart ) xStop= xStart + rangeDelta;
		Node yRange= evaluator.getPlotRange(yVar);
		float yStart= (yRange == null) ? yDefaultStart : (float )evaluator.evalf(yRange.nodes[0]);
		float yStop= (yRange == null) ? yDefaultStop : (float )evaluator.evalf(yRange.nodes[1]);
		if ( yStop <= yStart ) yStop= yStart + rangeDelta;
		Node zRange= evaluator.getPlotRange(zVar);
		float zStart= (zRange == null) ? zDefaultStart : (float )evaluator.evalf(zRange.nodes[0]);
		float zStop= (zRange == null) ? zDefaultStop : (float )evaluator.evalf(zRange.nodes[1]);
		
		return new float[] { xStart, xStop, yStart, yStop, zStart, zStop };
	}

	/**
	 * Same as getPlotRange except that z defaults like x and y, so without a given z range the
	 * volume spans the same default as the other axes.
	 */
	float[] getPlotRangeImplicit( Parser parser, Node function, String xVar, String yVar, String zVar )
	{
		String expr= function.toString();
		boolean isTrigo=
			  expr.contains("cos") || expr.contains("sin") 
			|| expr.contains("tan") || expr.contains("cot");
		float xDefaultStart= isTrigo ? -(float )Math.PI : -1;
		float xDefaultStop= isTrigo ? (float )Math.PI :  1;
		float yDefaultStart= isTrigo ? -(float )Math.PI : -1;
		float yDefaultStop= isTrigo ? (float )Math.PI :  1;
		float zDefaultStart= isTrigo ? -(float )Math.PI : -1;
		float zDefaultStop= isTrigo ? (float )Math.PI :  1;
		
		Evaluator evaluator= parser.getEvaluator();
		Node xRange= evaluator.getPlotRange(xVar);
		float xStart= (xRange == null) ? xDefaultStart : (float )evaluator.evalf(xRange.nodes[0]);
		float xStop= (xRange == null) ? xDefaultStop : (float )evaluator.evalf(xRange.nodes[1]);
		if ( xStop <= xStart ) xStop= xStart + rangeDelta;
		Node yRange= evaluator.getPlotRange(yVar);
		float yStart= (yRange == null) ? yDefaultStart : (float )evaluator.evalf(yRange.nodes[0]);
		float yStop= (yRange == null) ? yDefaultStop : (float )evaluator.evalf(yRange.nodes[1]);
		if ( yStop <= yStart ) yStop= yStart + rangeDelta;
		Node zRange= evaluator.getPlotRange(zVar);
		float zStart= (zRange == null) ? zDefaultStart : (float )evaluator.evalf(zRange.nodes[0]);
		float zStop= (zRange == null) ? zDefaultStop : (float )evaluator.evalf(zRange.nodes[1]);
		
		return new float[] { xStart, xStop, yStart, yStop, zStart, zStop };
	}
}
