package com.syrodex.ui;

import android.content.Context;
import android.opengl.GLES20;

import com.syrodex.math.IGraph;
import com.syrodex.math.Log;
import com.syrodex.math.Node;
import com.syrodex.math.Parser;
import com.syrodex.math.Surface;
import com.syrodex.newton.R;

import java.util.ArrayList;

/**
 * Draws a surface or solid built by Surface. An explicit mesh also gets coloured contour lines, all
 * placed at the bottom of the bounding box.
 */
public class Mesh implements IModel {

    private float[] mBoxParams;
    private Buffer mVertexBuffer;
    private Buffer mIndexBuffer;
    private Buffer mMajorIndexBuffer;
    private Buffer mNormalBuffer;
    private Buffer mColorBuffer;
    private String[] mLabels;

    private int mModelColor = 0xFFCCCC66;
    private float mModelAlpha = 0.5f;

    // Plot options
    private Surface mSurface = new Surface();
    private boolean mWantContour = false;

    // Contours and shaders
    private Program program;
    private ArrayList<Contour> mContours = new ArrayList<Contour>();
    private float[] mContourZ = {0, 0, 0};

    // Transformation
    private float[] mLocation = {0, 0, 0};
    private float[] mRotation = {0, 0, 0, 1};

    @Override
    public void setAlpha(float alpha) {
        mModelAlpha = alpha;
    }

    @Override
    public float getAlpha() {
        return mModelAlpha;
    }

    @Override
    public void setColor(int argb) {
        mModelColor = argb;
    }

    @Override
    public int getColor() {
        return mModelColor;
    }

    @Override
    public float[] getBox() {
        return mBoxParams;
    }

    @Override
    public float[] getCross() {
        return null;
    }

    @Override
    public String[] getLabels() {
        return mLabels;
    }

    @Override
    public float getScale() {
        return mSurface.getScale();
    }

    @Override
    public int getType() {
        return mSurface.getType();
    }

    @Override
    public void addCross(float[] xyz) {
        mSurface.addCross(xyz);
    }

    @Override
    public float[] getLocation() {
        return mLocation;
    }

    @Override
    public void setLocation(float x, float y, float z) {
        mLocation[0] = x;
        mLocation[1] = y;
        mLocation[2] = z;
    }

    @Override
    public float[] getRotation() {
        return mRotation;
    }

    @Override
    public void setRotation(float degrees, float x, float y, float z) {
        mRotation[0] = degrees;
        mRotation[1] = x;
        mRotation[2] = y;
        mRotation[3] = z;
    }

    public void setWantContour(boolean onOff) {
        mWantContour = onOff;
    }

    @Override
    public void create(Context context, Parser parser, ArrayList<Node> models, int samples, int argb) {

        mModelColor = argb;

        // Compute vertex and normal data.
        mSurface.create(parser, models, samples, argb);

        // Get bounding box and axis labels.
        mBoxParams = mSurface.getBox();

        mLabels = mSurface.getLabels();

        // construct contours/slices
        int argbs[] = {0xFF3C5EFD, 0xFF6DA7F0, 0xFF97D7F0, 0xFFE6FCCF, 0xFFF1FEE4, 0xFFFCF6B8, 0xFFF4DA86, 0xFFEAAB5B, 0xFFD96C41, 0xFFA92E2E};
        int contours = argbs.length;

        // Box indices 4 and 5 are the z minimum and maximum, the same values draw() passes as
        // uMinZ/uMaxZ.
        double zdiff = mBoxParams[5] - mBoxParams[4];
        // Splits the z range into one band per colour. Example: z from 0 to 10 with 10 colours
        // gives dz = 1.
        double dz = zdiff / contours;

        double dzs[] = new double[contours];
        double dz1 = mBoxParams[4];
        dz1 += dz;
        // Only the first contours-1 entries are set, with the interior levels min+dz through
        // max-dz. For z from 0 to 10 that is 1 through 9.
        for (int i = 0; i < contours -1; i++) {
            dzs[i] = dz1;
            dz1 += dz;
        }



        // An explicit surface is a mesh
        if (mSurface.getType() == IGraph.TYPE_EXPLICIT) {

            // Only mesh/function can use contour
            ArrayList<Node> equals = new ArrayList<Node>();
            for (Node model : models) {
                if (model.isEqual()) {
                    // Each equation is contoured as a new equation whose sides are its second
                    // operand and 0.
                    equals.add(Node.newEqual(model.second(), new Node("0")));
                    Log.i("alternate  %s", Node.newEqual(model.second(), new Node("0")));
                }
                else {
                    equals.add(model);
                }
            }

            // All contours are placed at the bottom of the box
            double mz[] = new double[contours];
            for (int i = 0; i < contours; i++) {
                mz[i] = mBoxParams[4];
            }

            Contour contour = new Contour();
            // Contours are sampled ten times finer than the surface. Level i uses colour argbs[i]
            // and height mz[i].
            contour.create(context, parser, equals, 10 * samples, dzs, argbs, mz);
            mContours.add(contour);
            mContourZ[2] = mBoxParams[4];
        }

        // All five buffers must be read from mSurface before it is destroyed below. draw() still
        // calls mSurface.getType() after that destroy.
        mVertexBuffer = new Buffer(mSurface.getVertices());
        mNormalBuffer = new Buffer(mSurface.getNormals());
        mColorBuffer = new Buffer(mSurface.getColors());
        mIndexBuffer = new Buffer(mSurface.getIndices());
        mMajorIndexBuffer = new Buffer(mSurface.getMajorIndices());

        // Dispose Surface object.
        mSurface.destroy();

        // Create the OpenGL ES program and shader
        if (program == null) {
            String vertexShader = Util.loadFile(context, R.raw.mesh_vertex);
            String fragmentShader = Util.loadFile(context, R.raw.mesh_fragment);
            String[] uniforms = { "uMVP", "uMV", "uLightOn", "uAlpha", "uMinZ", "uMaxZ" };
            String[] attributes = { "aVertex", "aNormal", "aColor" };

            program = new Program();
            program.create(vertexShader, fragmentShader, uniforms, attributes);
        }
    }

    /**
     * mVertexBuffer stands in for all five buffers, because create() assigns them together.
     */
    public void release() {
        if (mVertexBuffer != null) {
            // Free objects of mesh
            mVertexBuffer.release();
            mNormalBuffer.release();
            mColorBuffer.release();
            mIndexBuffer.release();
            mMajorIndexBuffer.release();
        }

        for (Contour contour : mContours) {
            contour.release();
        }
    }

    @Override
    public void draw(float[] model, float[] modelView, float[] modelViewProjection, int want, float lineWidth) {

        // Nothing is drawn until create() has filled the buffers and the program.
        if (mVertexBuffer != null && program != null) {
            try {
                boolean wantContour = false;
                // Contours are drawn only for explicit surfaces, and only when setWantContour(true)
                // was called.
                if (mSurface.getType() == IGraph.TYPE_EXPLICIT && mWantContour) {
                    wantContour = true;
                }

                if (wantContour) {
                    // The caller's line width applies to the contours only. It is reset to 1
                    // before the mesh's own lines.
                    GLES20.glLineWidth(lineWidth);
                    for (Contour contour : mContours) {
                        contour.draw(modelView, modelViewProjection, want);
                    }
                }

                // Reset line width for the mesh
                GLES20.glLineWidth(1.0f);

                // Pass in the working matrix.
                program.begin();
                program.setUniformMatrix("uMVP", modelViewProjection);
                program.setUniformMatrix("uMV", modelView);
                program.setUniformFloat("uMinZ", mBoxParams[4]);
                program.setUniformFloat("uMaxZ", mBoxParams[5]);

                // Pass in vertex, normal and color buffers.
                program.setAttribute("aVertex", mVertexBuffer);
                program.setAttribute("aNormal", mNormalBuffer);
                program.setAttribute("aColor", mColorBuffer);

                // An implicit surface is a solid
                if (mSurface.getType() == IGraph.TYPE_IMPLICIT) {

                    // A solid is lit and drawn as plain indexed triangles. The want value
                    // does not apply to it.
                    program.setUniformInt("uLightOn", 1);

                    // Draw with index buffer.
                    program.setUniformFloat("uAlpha", mModelAlpha);
                    program.drawTriangles(mIndexBuffer);
                }
                else {
                    if (want == IGraph.SOLID || want == IGraph.SOLID_WIRE) {
                        program.setUniformInt("uLightOn", 1);

                        // Draw with index buffer.
                        program.setUniformFloat("uAlpha", mModelAlpha);
                        // The mesh surface index buffer is laid out as a triangle strip, not as
                        // separate triangles.
                        program.drawTriangleStrip(mIndexBuffer);
                    }

                    if (want == IGraph.WIRE || want == IGraph.SOLID_WIRE) {
                        // Grid lines are drawn unlit and use the separate major-index buffer as a
                        // line strip. Any other want draws nothing here.
                        program.setUniformInt("uLightOn", 0);

                        // Draw with index buffer.
                        program.drawLineStrip(mMajorIndexBuffer);
                    }
                }

                program.end();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
