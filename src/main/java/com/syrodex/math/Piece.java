/*
 * Turns one flattened x,y,z point list of a plotted curve into render arrays. A constructor stores
 * the points and the cap. update then, if either end flag is set, drops points whose |y| exceeds
 * the cap. It copies the kept points into vertices, builds one index per point and fills colors
 * with either one RGB triple or a per-vertex gradient between bottom and top. destroy releases the
 * three public arrays until the next update.
 */
package com.syrodex.math;

import java.util.ArrayList;

public class Piece {
    private boolean                mHasInf     = false;
    private boolean                mInfStart   = false;
    private boolean                mInfEnd     = false;
    private ArrayList<Float>       mVertices   = new ArrayList<Float>();
    /**
     * Largest allowed |y| when an end flag is set.
     */
    private float                  mCap;
    public  float[]                vertices;
    public  float[]                colors;
    public  short[]                indices;

    /**
     * With this constructor both end flags stay false, so update copies every point unfiltered;
     * hasInf only appears in the log line.
     */
    public Piece(ArrayList<Float> vertices, float cap, boolean hasInf) {
        mVertices = vertices;
        mCap = cap;
        mHasInf = hasInf;
    }

    public Piece(ArrayList<Float> vertices, float cap, boolean infStart, boolean infEnd) {
        mVertices = vertices;
        mCap = cap;
        mInfStart = infStart;
        mInfEnd = infEnd;
    }

    public ArrayList<Float> getRawVertices() {
        return mVertices;
    }

    /**
     * Clamps the magnitude to cap and keeps the sign from UMath.sign; value -7 with cap 5 gives
     * -5.
     */
    static float capValue(float value, float cap) {
        int sign = UMath.sign(value);
        return sign * Math.min(Math.abs(value), cap);
    }

    public void update(float top, float bottom, int color, boolean isColor) {
        // The list holds three floats per point with y at offset 1, so n counts points.
        int n = mVertices.size()/3;
        ArrayList<Float> nvertices = mVertices;
        int pi;

        if (mInfStart || mInfEnd) {
            Log.i("Curve.update  hasInf=%d  cap=%f", (mHasInf?1:0), mCap);
            nvertices = new ArrayList<Float>();
            pi = 0;
            for (int i = 0; i < n; i++, pi+=3) {
                float py = mVertices.get(pi+1);
                if (!(UMath.abs(py) > mCap)) { // negated comparison keeps NaNs
                    nvertices.add(mVertices.get(pi+0));
                    nvertices.add(mVertices.get(pi+1));
                    nvertices.add(mVertices.get(pi+2));
                }
            }
            // After filtering no kept point can exceed the cap unless it is NaN; an empty result
            // has no end to clamp.
            if (mInfStart && nvertices.size() > 0) {
                float py = nvertices.get(1);
                if (Math.abs(py) > mCap)
                    nvertices.set(1, UMath.sign(py) * mCap);
            }
            if (mInfEnd && nvertices.size() > 0) {
                // size()-2 is the y of the last kept point.
                float py = nvertices.get(nvertices.size()-2);
                if (Math.abs(py) > mCap)
                    nvertices.set(nvertices.size()-2, UMath.sign(py) * mCap);
            }
        }

        int len = nvertices.size()/3;
        vertices = new float[len * 3];
        indices = new short[len];

        float[] rgb = UMath.getRgb(color);
        float r0 = rgb[0];
        float g0 = rgb[1];
        float b0 = rgb[2];

        if (isColor) {
            pi = 0;
            for (int i = 0; i < len; i++, pi+=3) {
                vertices[pi+0] = nvertices.get(pi+0);
                vertices[pi+1] = nvertices.get(pi+1);
                vertices[pi+2] = nvertices.get(pi+2);
            }

            float r1 = 0.8f;
            float g1 = 0.8f;
            float b1 = 0.8f;
            float dr = r1 - r0;
            float dg = g1 - g0;
            float db = b1 - b0;
            // A zero height span falls back to factor = y - bottom instead of dividing by zero.
            float inv = (UMath.zero(top - bottom) ? 1f : 1f/(top - bottom));
            colors = new float[len*3];
            pi = 0;
            int ci = 0;
            for (int i = 0; i < len; i++, pi+=3, ci+=3) {
                // factor is 0 at bottom, giving the base color, and 1 at top, giving grey 0.8. For
                // bottom 0, top 10 and y 5 it is 0.5, so red is r0 + 0.5*(0.8 - r0). Points
                // outside the span are not clamped.
                float factor = inv * (vertices[pi+1] - bottom);
                colors[ci + 0] = r0 + factor * dr;
                colors[ci + 1] = g0 + factor * dg;
                colors[ci + 2] = b0 + factor * db;
            }
        }
        else {
            colors = new float[]{r0, g0, b0};

            pi = 0;
            for (int i = 0; i < len; i++, pi+=3) {
                vertices[pi+0] = nvertices.get(pi+0);
                vertices[pi+1] = nvertices.get(pi+1);
                vertices[pi+2] = nvertices.get(pi+2);
            }
        }

        // Sequential indices draw the points in list order; the short cast keeps them distinct
        // only up to 32768 points.
        for (int i = 0; i < len; i++) {
            indices[i] = (short)i;
        }
    }

    /**
     * Only the render arrays are dropped; the raw point list stays, so update can rebuild them.
     */
    public void destroy() {
        vertices = null;
        colors = null;
        indices = null;
    }
}
