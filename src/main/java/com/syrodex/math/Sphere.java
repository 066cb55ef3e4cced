/*
 * Builds a sphere mesh of radius r as a grid of slices+1 columns by slices/2+1 rows, stored in
 * flat arrays. create fills positions, unit normals, texture coordinates, a bounding cube and
 * triangle strip indices in separate passes. The getters return those arrays directly, and destroy
 * nulls them, so they return null before create and after destroy.
 */
package com.syrodex.math;

public class Sphere {
    float[]                 mVertices;
    float[]                 mNormals;
    float[]                 mTextures;
    float[]                 mBox;
    short[]                 mIndices;

    /** Builds a triangle strip sphere with normals and texture coordinates.
     */
    public void create(double r, int slices)
    {
        int nSlices = slices;
        // slices below 2 give nStacks 0 and infinite step sizes.
        int nStacks = slices / 2;

        // Vertices
        int nVertices = (nSlices + 1) * (nStacks + 1);
        // The grid has one extra column and row: the last column, at angle 2π, repeats the first
        // position so the texture u can reach 1.
        double sliceStep = (Math.PI * 2.0) / nSlices;
        double stackStep = (Math.PI) / nStacks;
        mVertices = new float[nVertices*3];
        mNormals = new float[nVertices*3];
        int vi = 0;
        double stackAngle = 0;
        for (int i = 0; i < nStacks + 1; i++) {
            double cosStack = Math.cos(stackAngle);
            double sinStack = Math.sin(stackAngle);
            double sliceAngle = 0;
            for (int j = 0; j < nSlices + 1; j++) {
                double cosSlice = Math.cos(sliceAngle);
                double sinSlice = Math.sin(sliceAngle);
                double x = sinStack * cosSlice;
                double y = sinStack * sinSlice;
                double z = cosStack;
                mVertices[vi + 0] = (float)(r * x);
                mVertices[vi + 1] = (float)(r * y);
                mVertices[vi + 2] = (float)(r * z);
                mNormals[vi + 0] = (float)(x);
                mNormals[vi + 1] = (float)(y);
                mNormals[vi + 2] = (float)(z);
                vi += 3;

                sliceAngle += sliceStep;
            }
            // The stack angle runs from 0 down to -π, so z goes from r on the first row to -r on
            // the last.
            stackAngle -= stackStep;
        }

        // bounding box cube
        float b = (float) (1.1 * r);
        // Min/max pairs for x, y and z: a cube 10% larger than the sphere.
        mBox = new float[] {
            -b, b,
            -b, b,
            -b, b,
        };

        // Textures
        mTextures = new float[nVertices*2];
        int ti = 0;
        float tx = 0, ty = 0;
        // u = j/nSlices and v = i/nStacks, each running from 0 to 1 across the grid.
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

        // Indices
        int nIndices = nStacks * 2 * (nSlices+1) + (nStacks-1) * 2;
        // Each stack emits a pair (row i, row i+1) per column, and every stack but the last adds
        // two indices that join the strip to the next row. slices 4 gives 2*2*5 + 1*2 = 22. Vertex
        // numbers must fit in a short.
        mIndices = new short[nIndices];
        int l = 0, k = 0;
        for (int i = 0; i < nStacks; i++)
        {
            for (int j = 0; j < nSlices + 1; j++)
            {
                mIndices[k++] = (short)l;
                mIndices[k++] = (short)(l + nSlices + 1);
                if (j == nSlices) {
                    if (i + 1 < nStacks) {
                        mIndices[k++] = (short)(l + nSlices + 1);
                        // l is the last column of row i here, so l+1 is the first vertex of row
                        // i+1.
                        mIndices[k++] = (short)(l + 1);
                    }
                }
                l++;
            }
        }
    }

    public void destroy() {
        mVertices = null;
        mNormals = null;
        mTextures = null;
        mIndices = null;
        mBox = null;
    }

    public float[] getVertices() {
        return mVertices;
    }

    public float[] getNormals() {
        return mNormals;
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
