/*
 * Builds the same grid of positions, texture coordinates, bounding cube and strip indices as a
 * sphere of radius r. It has no separate normal array, and each index pair is emitted in the
 * opposite order. getNormals returns the position array itself, whose vectors point radially with
 * length r. destroy nulls every array.
 */
package com.syrodex.math;

public class SphericMap {
    float[]                 mVertices;
    float[]                 mTextures;
    short[]                 mIndices;
    float[]                 mBox;

    public void create(double r, int slices)
    {
        int nSlices = slices;
        int nStacks = slices / 2;

        // Vertices
        int nVertices = (nSlices + 1) * (nStacks + 1);
        double sliceStep = (Math.PI * 2.0) / nSlices;
        double stackStep = (Math.PI) / nStacks;
        mVertices = new float[nVertices*3];
        int vi = 0;
        double stackAngle = 0;
        for (int i = 0; i < nStacks + 1; i++) {
            // The radius is folded into the stack terms, so x, y and z need no later scaling.
            double cosStack = r * Math.cos(stackAngle);
            double sinStack = r * Math.sin(stackAngle);
            double sliceAngle = 0;
            for (int j = 0; j < nSlices + 1; j++) {
                double cosSlice = Math.cos(sliceAngle);
                double sinSlice = Math.sin(sliceAngle);
                double x = sinStack * cosSlice;
                double y = sinStack * sinSlice;
                double z = cosStack;
                mVertices[vi + 0] = (float)(x);
                mVertices[vi + 1] = (float)(y);
                mVertices[vi + 2] = (float)(z);
                vi += 3;

                sliceAngle += sliceStep;
            }
            // The stack angle runs from 0 down to -π, so z goes from r to -r.
            stackAngle -= stackStep;
        }

        // bounding box cube
        float b = (float) (1.1 * r);
        mBox = new float[] {
            -b, b,
            -b, b,
            -b, b,
        };

        // Textures
        mTextures = new float[nVertices*2];
        int ti = 0;
        float tx = 0, ty = 0;
        float stx = 1.0f / (nSlices);
        float sty = 1.0f / (nStacks);
        for (int i = 0; i < nStacks + 1; i++) {
            tx = 0;
            for (int j = 0; j < nSlices + 1; j++) {
                mTextures[ti + 0] = tx;
                mTextures[ti + 1] = ty;
                ti += 2;
                tx += stx;
            }
            ty += sty;
        }

        // Indices (reverse winding, seen from inside)
        int nIndices = nStacks * 2 * (nSlices+1) + (nStacks-1) * 2;
        // Same count as the outward sphere: slices 4 gives 2*2*5 + 1*2 = 22 indices; vertex
        // numbers must fit in a short.
        mIndices = new short[nIndices];
        int l = 0, k = 0;
        for (int i = 0; i < nStacks; i++)
        {
            for (int j = 0; j < nSlices + 1; j++)
            {
                mIndices[k++] = (short)(l + nSlices + 1);
                mIndices[k++] = (short)l;
                if (j == nSlices) {
                    if (i + 1 < nStacks) {
                        // These two extra indices join the strip to the next row.
                        mIndices[k++] = (short)(l + 1);
                        mIndices[k++] = (short)(l + nSlices + 1);
                    }
                }
                l++;
            }
        }
    }

    public void destroy() {
        mVertices = null;
        mTextures = null;
        mIndices = null;
        mBox = null;
    }

    public float[] getVertices() {
        return mVertices;
    }

    /**
     * Returns the positions, not a separate unit-length array.
     */
    public float[] getNormals() {
        return mVertices;
    }

    public float[] getTextures() {
        return mTextures;
    }

    public short[] getIndices() {
        return mIndices;
    }

    public float[] getBox() {
        return mBox;
    }
}
