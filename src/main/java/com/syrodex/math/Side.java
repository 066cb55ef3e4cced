/*
 * Names four sides, LEFT, RIGHT, TOP and BOTTOM, plus NONE.
 */
package com.syrodex.math;

enum Side {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
    NONE
}
