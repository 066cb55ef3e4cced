package com.syrodex.ui;

import android.content.Context;

import com.syrodex.newton.R;

import java.util.ArrayList;

/**
 * The 12 edges of the 3D bounding box, and with wantGrid grid lines on the three walls behind the
 * graph as seen from the eye. Drawn with the contour shader; create and draw run on the GL thread.
 */
public class Box {

	private static final int GRID = 4;

	private final Camera mCamera;
	private Program mProgram;
	private Buffer mVertexBuffer;
	private Buffer mEdgeBuffer;
	/** Grid lines of each wall: x = min, x = max, y = min, y = max, z = min, z = max. */
	private Buffer[] mWallBuffers;
	private float[] mBox;
	private final float[] mEdgeColor = { 0.5f, 0.5f, 0.5f, 1 };
	private final float[] mGridColor = { 0.8f, 0.8f, 0.8f, 1 };

	public Box(Camera camera) {
		mCamera = camera;
	}

	public void create(Context context, float minX, float maxX, float minY, float maxY, float minZ, float maxZ, boolean wantGrid) {
		release();
		mBox = new float[] { minX, maxX, minY, maxY, minZ, maxZ };
		ArrayList<Float> vertices = new ArrayList<>();
		short[] edges = new short[24];
		int n = 0;
		for (int i = 0; i < 8; i++)
			add(vertices, mBox[i & 1], mBox[2 + ((i >> 1) & 1)], mBox[4 + ((i >> 2) & 1)]);
		// corners i and i | bit differ along one axis
		for (int i = 0; i < 8; i++)
			for (int bit = 1; bit < 8; bit <<= 1)
				if ((i & bit) == 0) {
					edges[n++] = (short) i;
					edges[n++] = (short) (i | bit);
				}
		short[][] walls = null;
		if (wantGrid) {
			walls = new short[6][];
			for (int wall = 0; wall < 6; wall++) {
				// Axis a is fixed at mBox[wall], its min for an even wall and its max for an odd
				// one; b and c are the two axes in the wall.
				int a = wall / 2, b = (a + 1) % 3, c = (a + 2) % 3;
				// GRID - 1 lines in each of two directions, two ends each: 12 indices for GRID =
				// 4.
				walls[wall] = new short[4 * (GRID - 1)];
				int k = 0;
				for (int line = 1; line < GRID; line++)
					for (int dir = 0; dir < 2; dir++) {
						int along = dir == 0 ? b : c, across = dir == 0 ? c : b;
						float[] p = new float[3];
						p[a] = mBox[wall];
						// With GRID = 4 the lines sit at the quarters of the box.
						p[across] = mBox[2 * across] + line * (mBox[2 * across + 1] - mBox[2 * across]) / GRID;
						for (int end = 0; end < 2; end++) {
							p[along] = mBox[2 * along + end];
							// Index of the vertex added next; the box reaches 8 + 6 * 12 = 80
							// vertices, far inside a short.
							walls[wall][k++] = (short) (vertices.size() / 3);
							add(vertices, p[0], p[1], p[2]);
						}
					}
			}
		}
		mVertexBuffer = new Buffer(toArray(vertices), 3);
		mEdgeBuffer = new Buffer(edges);
		if (walls != null) {
			mWallBuffers = new Buffer[6];
			for (int wall = 0; wall < 6; wall++)
				mWallBuffers[wall] = new Buffer(walls[wall]);
		}

		// The program outlives create and release; only the buffers are rebuilt.
		if (mProgram == null) {
			mProgram = new Program();
			mProgram.create(Util.loadFile(context, R.raw.contour_vertex), Util.loadFile(context, R.raw.contour_fragment),
					new String[] { "uMVP", "uColor" }, new String[] { "aVertex" });
		}
	}

	private static void add(ArrayList<Float> list, float x, float y, float z) {
		list.add(x);
		list.add(y);
		list.add(z);
	}

	private static float[] toArray(ArrayList<Float> list) {
		float[] a = new float[list.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = list.get(i);
		return a;
	}

	public void draw(float[] view, float[] viewProjection) {
		// Nothing to draw before create or after release.
		if (mEdgeBuffer == null)
			return;
		mProgram.begin();
		mProgram.setUniformMatrix("uMVP", viewProjection);
		mProgram.setAttribute("aVertex", mVertexBuffer);
		if (mWallBuffers != null) {
			// the eye in world space is -R^T t of the view matrix
			float[] eye = new float[3];
			for (int k = 0; k < 3; k++)
				eye[k] = -(view[4 * k] * view[12] + view[4 * k + 1] * view[13] + view[4 * k + 2] * view[14]);
			mProgram.setUniformVector("uColor", mGridColor);
			for (int wall = 0; wall < 6; wall++) {
				// a wall is behind the graph when the eye is on the inner side of it
				boolean behind = (wall % 2 == 0) ? eye[wall / 2] > mBox[wall] : eye[wall / 2] < mBox[wall];
				if (behind)
					mProgram.drawLines(mWallBuffers[wall]);
			}
		}
		// Edges come after the grid so they draw over it.
		mProgram.setUniformVector("uColor", mEdgeColor);
		mProgram.drawLines(mEdgeBuffer);
		mProgram.end();
	}

	public void release() {
		if (mVertexBuffer != null)
			mVertexBuffer.release();
		if (mEdgeBuffer != null)
			mEdgeBuffer.release();
		if (mWallBuffers != null)
			for (Buffer b : mWallBuffers)
				b.release();
		// Nulls make draw skip, and a second release does nothing.
		mVertexBuffer = mEdgeBuffer = null;
		mWallBuffers = null;
	}
}
