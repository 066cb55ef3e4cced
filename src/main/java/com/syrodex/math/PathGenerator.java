/*
 * Traces contour lines through a grid of marching-squares cells and turns each closed line into a
 * Piece of x, y, z float vertices. generate scans the cells and starts a trace from each one that
 * is neither trivial nor a saddle. update walks from cell to cell: firstSide and secondSide pick
 * the sides a cell's segment crosses, and the walk steps across the exit side until it returns to
 * the starting cell.
 */
package com.syrodex.math;

import java.util.ArrayList;

class PathGenerator
{
     /**
      * Measured in grid units, before scaling to plot coordinates.
      */
     private static final double EPSILON = 1e-7;

     private double x1, y1, z1; // grid mapping origin
     private double x2, y2, z2; // grid mapping limit

     PathGenerator(double x1, double x2,
                   double y1, double y2,
                   double z1, double z2)
     {
          this.x1 = x1;
          this.x2 = x2;
          this.y1 = y1;
          this.y2 = y2;
          this.z1 = z1;
          this.z2 = z2;
     }

     ArrayList<Piece> generate(Grid grid)
     {
          // With the mapping in update, grid position 1 lands on x1 (or y1) and position colCount
          // (or rowCount) lands on x2 (or y2).
          double sx = (x2 - x1) / (grid.colCount - 1);
          double sy = (y2 - y1) / (grid.rowCount - 1);

          ArrayList<Piece> pieces = new ArrayList<>();
          for (int r = 0; r < grid.rowCount; r++) {

               for (int c = 0; c < grid.colCount; c++) {
                    Cell cell = grid.getCell(r, c);
                    // Saddles cannot start a trace, because update calls firstSide with Side.NONE
                    // and firstSide throws for a saddle. A saddle is only crossed during a walk,
                    // once the entry side is known.
                    if (cell == null || cell.isTrivial() || cell.isSaddle()) {
                         continue;
                    }
                    update(grid, r, c, sx, sy, pieces);
               }
          }

          return pieces;
     }

     /**
      * Gives the side where a cell's segment begins, from its case index. For the saddle cases 5
      * and 10 the result depends on the side the walk came through, and any other prev value
      * throws.
      */
     private Side firstSide(Cell cell, Side prev)
     {
          Side next;
          switch (cell.getIndex()) {

          /// first is bottom
          case 2:
          case 6:
          case 14:
               next = Side.BOTTOM;
               break;

               /// first is left
          case 1:
          case 3:
          case 7:
               next = Side.LEFT;
               break;

               /// first is right
          case 4:
          case 12:
          case 13:
               next = Side.RIGHT;
               break;

               /// first is top
          case 8:
          case 9:
          case 11:
               next = Side.TOP;
               break;

               /// saddle point
          case 5:
               switch (prev) {
               case LEFT:
                    next = Side.RIGHT;
                    break;
               case RIGHT:
                    next = Side.LEFT;
                    break;
               default:
                    throw new IllegalStateException("firstSide: Saddle no neighbour; Cell = " + cell + ", previous side = " + prev);
               }
               break;

          case 10:
               switch (prev) {
               case TOP:
                    next = Side.BOTTOM;
                    break;
               case BOTTOM:
                    next = Side.TOP;
                    break;
               default:
                    throw new IllegalStateException("firstSide: Saddle no neighbour; Cell = " + cell + ", previous side = " + prev);
               }
               break;

          default:
               throw new IllegalStateException("firstSide: Cannot start with trivial cell: " + cell);
          }
          return next;
     }

     private Side nextSide(Cell cell, Side prev)
     {
          return secondSide(cell, prev);
     }

     /**
      * Gives the side where a cell's segment ends. For every case except 5 and 10 prev is ignored,
      * so the trace keeps one direction around the contour. For a saddle, the exit follows from
      * the side just crossed, and isFlipped swaps the two choices.
      */
     private Side secondSide(Cell cell, Side prev)
     {
          Side next;

          switch (cell.getIndex()) {

          /// second is bottom
          case 9:
          case 1:
          case 13:
               next = Side.BOTTOM;
               break;

               /// second is right
          case 2:
          case 3:
          case 11:
               next = Side.RIGHT;
               break;

               /// second is left
          case 8:
          case 12:
          case 14:
               next = Side.LEFT;
               break;

               /// second is top
          case 4:
          case 6:
          case 7:
               next = Side.TOP;
               break;

               /// saddle point
          case 5:
               switch (prev) {
               case LEFT:
                    next = cell.isFlipped() ? Side.BOTTOM : Side.TOP;
                    break;
               case RIGHT:
                    next = cell.isFlipped() ? Side.TOP : Side.BOTTOM;
                    break;
               default:
                    throw new IllegalStateException("secondSide: Saddle no neighbour; Cell = " + cell + ", previous side = " + prev);
               }
               break;

          case 10:
               switch (prev) {
               case TOP:
                    next = cell.isFlipped() ? Side.LEFT : Side.RIGHT;
                    break;
               case BOTTOM:
                    next = cell.isFlipped() ? Side.RIGHT : Side.LEFT;
                    break;
               default:
                    throw new IllegalStateException("secondSide: Saddle no neighbour; Cell = " + cell + ", previous side = " + prev);
               }
               break;

          default:
               throw new IllegalStateException("secondSide: Cannot link to trivial Cell: " + cell);
          }
          return next;
     }

     /**
      * Each point is the cell's column and row plus the offset that getXY writes into p, mapped as
      * (x - 1) * sx + x1. With c = 3, p[0] = 0.5, sx = 0.1 and x1 = -1, the vertex x is -0.75.
      */
     private void update(Grid grid, int r, int c, double sx, double sy, ArrayList<Piece> pieces)
     {
          double[] p = new double[3];

          ArrayList<Float> vertices = new ArrayList<>();

          double x;
          double y;
          Side previousSide = Side.NONE;

          Cell first = grid.getCell(r, c);

          first.getXY(firstSide(first, previousSide), p);
          x = c + p[0];
          y = r + p[1];

          vertices.add((float) ((x - 1) * sx + x1));
          vertices.add((float) ((y - 1) * sy + y1));
          vertices.add((float) 0);

          /// Following code up to the loop creates the first line segment,
          /// which the ending condition relies on.
          first.getXY(secondSide(first, previousSide), p);
          double xPrev = c + p[0];
          double yPrev = r + p[1];

          vertices.add((float) ((xPrev - 1) * sx + x1));
          vertices.add((float) ((yPrev - 1) * sy + y1));
          vertices.add((float) 0);

          // Crossing a side steps into that neighbour: LEFT and RIGHT change the column, TOP
          // raises the row and BOTTOM lowers it.
          previousSide = nextSide(first, previousSide);
          switch (previousSide) {
          case LEFT:
               c--;
               break;
          case RIGHT:
               c++;
               break;
          case TOP:
               r++;
               break;
          case BOTTOM:
               r--;
               break;
          }

          // The starting cell is cleared only after both of its sides have been read.
          first.clear();

          Cell next = grid.getCell(r, c);

          // follow the contour until it returns to the starting cell
          while (first != next) {
               // previousSide is the side the walk has just crossed, which secondSide needs in
               // order to resolve a saddle.
               next.getXY(secondSide(next, previousSide), p);

               x = c + p[0];
               y = r + p[1];

               // A point equal to the last is dropped.
               if (Math.abs(x - xPrev) > EPSILON || Math.abs(y - yPrev) > EPSILON) {

                    vertices.add((float) ((x - 1) * sx + this.x1));
                    vertices.add((float) ((y - 1) * sy + this.y1));
                    vertices.add(0F);
               }

               // The previous point is updated even when the new point was dropped.
               xPrev = x;
               yPrev = y;

               previousSide = nextSide(next, previousSide);
               switch (previousSide) {
               case LEFT:
                    c--;
                    break;
               case RIGHT:
                    c++;
                    break;
               case TOP:
                    r++;
                    break;
               case BOTTOM:
                    r--;
                    break;
               default:
                    System.out.println("update: Infinite loop! Current cell = " + next + ", previous side = " + previousSide);
               }

               next.clear();
               next = grid.getCell(r, c);
          }

          if (vertices.size() > 0) {

               // The first vertex's x and y are appended again so that the loop closes.
               vertices.add(vertices.get(0));
               vertices.add(vertices.get(1));
               vertices.add(0F);

               pieces.add(new Piece(
                       vertices,
                       (float) (y2 + y2),
                       false));
          }
     }
}
