package com.syrodex.math;

import java.util.ArrayList;

/**
 * Polygonises one grid cube of an implicit surface. The cube is cut into six tetrahedra around
 * its diagonal from corner 0 to corner 6, so no case table is needed and neighbouring cubes meet
 * without cracks. Holds no state, so each thread may use its own instance.
 */
class MarchingCube {

	/**
	 * The six tetrahedra, by corner index. Corners are 0:(0,0,0) 1:(0,1,0) 2:(1,1,0) 3:(1,0,0)
	 * and 4..7 the same at z+1.
	 */
	private static final int[][] TETRAHEDRA = {
		{ 0, 3, 2, 6 }, { 0, 3, 7, 6 }, { 0, 1, 2, 6 },
		{ 0, 1, 5, 6 }, { 0, 4, 7, 6 }, { 0, 4, 5, 6 },
	};

	/**
	 * Equality is exact, so cubes share a vertex only when it is computed by the very same
	 * arithmetic, which edge() ensures.
	 */
	static class Vertex {
		final float x, y, z;

		Vertex(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Vertex))
				return false;
			Vertex v = (Vertex) o;
			return v.x == x && v.y == y && v.z == z;
		}

		@Override
		public int hashCode() {
			return (Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y)) * 31 + Float.floatToIntBits(z);
		}

		/**
		 * Strict order by x, then y, then z; false for equal vertices.
		 */
		boolean before(Vertex v) {
			return x != v.x ? x < v.x : y != v.y ? y < v.y : z < v.z;
		}
	}

	static class Triangle {
		Vertex p0, p1, p2;
		/** (p1-p0)x(p2-p0), unnormalised, pointing to increasing values. */
		float[] normals = new float[3];

		/**
		 * dx, dy, dz point toward increasing values; a normal against them swaps p1 and p2, so
		 * winding and normal always agree.
		 */
		Triangle(Vertex p0, Vertex p1, Vertex p2, float dx, float dy, float dz) {
			float[] a = { p1.x - p0.x, p1.y - p0.y, p1.z - p0.z };
			float[] b = { p2.x - p0.x, p2.y - p0.y, p2.z - p0.z };
			UMath.vectorCross(normals, a, b);
			if (normals[0] * dx + normals[1] * dy + normals[2] * dz < 0) {
				Vertex t = p1;
				p1 = p2;
				p2 = t;
				normals[0] = -normals[0];
				normals[1] = -normals[1];
				normals[2] = -normals[2];
			}
			this.p0 = p0;
			this.p1 = p1;
			this.p2 = p2;
		}
	}

	static class Cube {
		final Vertex[] p;
		final float[] v;
		final float iso;

		Cube(Vertex p0, Vertex p1, Vertex p2, Vertex p3, Vertex p4, Vertex p5, Vertex p6, Vertex p7,
			 float v0, float v1, float v2, float v3, float v4, float v5, float v6, float v7, float iso) {
			this.p = new Vertex[] { p0, p1, p2, p3, p4, p5, p6, p7 };
			this.v = new float[] { v0, v1, v2, v3, v4, v5, v6, v7 };
			this.iso = iso;
		}

		/** True when every corner is a number and the level passes between the corners. */
		boolean isTarget() {
			int below = 0;
			for (float f : v) {
				// One NaN or infinite corner drops the whole cube.
				if (!UMath.number(f))
					return false;
				if (f < iso)
					below++;
			}
			return below > 0 && below < 8;
		}
	}

	/**
	 * Appends the triangles of the cube at the given level and returns how many were added.
	 */
	int polygonise(Cube cube, double isoLevel, ArrayList<Triangle> out) {
		int count = 0;
		for (int[] t : TETRAHEDRA) {
			int[] in = new int[4], outside = new int[4];
			int nIn = 0, nOut = 0;
			for (int k : t) {
				// A corner exactly at the level counts as outside.
				if (cube.v[k] < isoLevel)
					in[nIn++] = k;
				else
					outside[nOut++] = k;
			}
			// A tetrahedron wholly on one side adds nothing.
			if (nIn == 0 || nOut == 0)
				continue;
			// from a corner below the level to one above it: the direction of increasing value
			Vertex lo = cube.p[in[0]], hi = cube.p[outside[0]];
			float dx = hi.x - lo.x, dy = hi.y - lo.y, dz = hi.z - lo.z;
			// One corner apart from the other three: one triangle across its three edges.
			if (nIn == 1 || nOut == 1) {
				int apex = (nIn == 1) ? in[0] : outside[0];
				int[] rest = (nIn == 1) ? outside : in;
				out.add(new Triangle(edge(cube, apex, rest[0], isoLevel), edge(cube, apex, rest[1], isoLevel),
						edge(cube, apex, rest[2], isoLevel), dx, dy, dz));
				count++;
			}
			else {
				Vertex a = edge(cube, in[0], outside[0], isoLevel);
				Vertex b = edge(cube, in[0], outside[1], isoLevel);
				Vertex c = edge(cube, in[1], outside[1], isoLevel);
				Vertex d = edge(cube, in[1], outside[0], isoLevel);
				out.add(new Triangle(a, b, c, dx, dy, dz));
				out.add(new Triangle(a, c, d, dx, dy, dz));
				count += 2;
			}
		}
		return count;
	}

	/**
	 * The level's crossing on the edge between two corners, always interpolated from the
	 * lower-ordered end so that neighbouring cubes produce the very same vertex.
	 */
	private static Vertex edge(Cube cube, int i, int j, double iso) {
		if (cube.p[j].before(cube.p[i])) {
			int t = i;
			i = j;
			j = t;
		}
		Vertex a = cube.p[i], b = cube.p[j];
		float va = cube.v[i], vb = cube.v[j];
		// The ends lie on opposite sides of the level, so vb - va is never zero here. For va=0,
		// vb=4 and iso=1, t is 0.25.
		float t = (float) ((iso - va) / (vb - va));
		return new Vertex(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
	}
}
