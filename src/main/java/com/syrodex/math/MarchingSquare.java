package com.syrodex.math;

import java.util.ArrayList;

/**
 * Traces the level lines of sampled data (data[row][col], row along y from y1, col along x from
 * x1) with marching squares.
 */
class MarchingSquare {
	private final double x1, x2, y1, y2, zMin, zMax;

	MarchingSquare(double x1, double x2, double y1, double y2, double zMin, double zMax) {
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		this.zMin = zMin;
		this.zMax = zMax;
	}

	/**
	 * One list of closed pieces for each level, in the order of levels.
	 */
	ArrayList<ArrayList<Piece>> buildContours(double[][] data, double[] levels) {
		// data needs at least one row, and every row at least as many columns as the first.
		int ny = data.length;
		int nx = data[0].length;
		// The least finite sample or level; the border at low - 1 lies below all of them.
		double low = Double.MAX_VALUE;
		for (double[] row : data)
			for (double v : row)
				if (UMath.number(v))
					low = Math.min(low, v);
		for (double level : levels)
			low = Math.min(low, level);

		// A border below every value closes each contour inside the grid.
		double[][] p = new double[ny + 2][nx + 2];
		for (int r = 0; r < ny + 2; r++)
			for (int c = 0; c < nx + 2; c++)
				p[r][c] = (r == 0 || c == 0 || r == ny + 1 || c == nx + 1) ? low - 1 : data[r - 1][c - 1];

		ArrayList<ArrayList<Piece>> pieces = new ArrayList<>();
		for (double level : levels) {
			// One cell between each pair of neighbouring rows and columns of the padded grid: (ny
			// + 1) by (nx + 1).
			Cell[][] cells = new Cell[ny + 1][nx + 1];
			for (int r = 0; r <= ny; r++)
				for (int c = 0; c <= nx; c++)
					cells[r][c] = new Cell(p[r][c], p[r][c + 1], p[r + 1][c + 1], p[r + 1][c], level);
			pieces.add(new PathGenerator(x1, x2, y1, y2, zMin, zMax).generate(new Grid(cells, level)));
		}
		return pieces;
	}
}
