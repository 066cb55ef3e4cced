/*
 * Holds a fixed rectangle of cells with its threshold; counts come from the array, which needs at
 * least one row, and null cells report index 0.
 */
package com.syrodex.math;

class Grid {
	final Cell[][] cells;
	final int rowCount;
	final int colCount;
	final double threshold;

	Grid (Cell[][] cells, double threshold) {
		this.cells = cells;
		this.rowCount = cells.length;
		this.colCount = cells[0].length;
		this.threshold = threshold;
	}

	Cell getCell(int row, int col) {
		return this.cells[row][col];
	}

	int getCellIndex(int row, int col) {
		Cell pixel = cells[row][col];
		return pixel == null? 0 : pixel.getIndex();
	}

}
