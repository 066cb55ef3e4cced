/*
 * Draws a circle of radius r as an unlit line strip in one colour. The constructor builds the
 * circle's buffers and compiles the contour shaders. On each draw, mModelColor is turned into RGBA
 * floats and sent along with the combined matrix. The alpha, scale, label, cross and type methods
 * return constants or do nothing, and create is empty. After construction, setColor, setLocation
 * and setRotation are the only calls that change what a caller sees.
 */
package com.syrodex.ui;

import android.content.Context;

import com.syrodex.math.Circle;
import com.syrodex.math.Node;
import com.syrodex.math.Parser;
import com.syrodex.math.UMath;
import com.syrodex.newton.R;

import java.util.ArrayList;

public class Orbit implements IModel {

    private float[] mBoxParams;
    private Buffer mVertexBuffer;
    private Buffer mIndexBuffer;

    // Program
    private Program mProgram;

    // Transformation
    private float[] mLocation = {0, 0, 0};
    /**
     * Holds the angle in degrees, then the axis x, y, z, in the order setRotation stores them; the
     * default is 0 degrees about the z axis.
     */
    private float[] mRotation = {0, 0, 0, 1};

    // Shader
    private int mModelColor = 0xFF666666;
    /**
     * Scratch RGBA array that UMath.getRgb refills on every draw; because it has four elements,
     * setUniformVector sends it with glUniform4fv.
     */
    float[] colors = {1.0f, 1.0f, 1.0f, 1.0f};

    @Override
    public void setAlpha(float alpha) {
    }

    /**
     * Alpha is ignored: setAlpha stores nothing and this always reports full opacity.
     */
    @Override
    public float getAlpha() {
        return 1.0f;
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
        return null;
    }

    @Override
    public float getScale() {
        return 1.0f;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void addCross(float[] xyz) {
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

    /**
     * Empty, because an Orbit is built entirely in its constructor, so calling create leaves it
     * unchanged.
     */
    @Override
    public void create(Context context, Parser parser, ArrayList<Node> models, int samples, int argb) {
    }

    /**
     * The box is read and both buffers are made before circle.destroy(), since the Circle is not
     * touched again after that call.
     */
    public Orbit(Context context, double r) {
        // Compute vertex data.
        Circle circle = new Circle();
        circle.create(r, 360);

        // Get bounding box.
        mBoxParams = circle.getBox();

        mVertexBuffer = new Buffer(circle.getVertices(), 3);
        mIndexBuffer = new Buffer(circle.getIndices());

        // Dispose Circle object.
        circle.destroy();

        // Create the OpenGL ES program and shader
        if (mProgram == null) {
            String vertexShader = Util.loadFile(context, R.raw.contour_vertex);
            String fragmentShader = Util.loadFile(context, R.raw.contour_fragment);
            String[] uniforms = { "uMVP", "uColor" };
            String[] attributes = { "aVertex" };

            mProgram = new Program();
            mProgram.create(vertexShader, fragmentShader, uniforms, attributes);
        }
    }

    /**
     * Frees only the two buffers; the program is left as it is.
     */
    public void release() {
        if (mVertexBuffer != null) {
            // Free buffers of circle
            mVertexBuffer.release();
            mIndexBuffer.release();
        }
    }

    @Override
    public void draw(float[] model, float[] modelView, float[] modelViewProjection, int want, float lineWidth) {
        // Nothing is drawn unless the constructor has produced both the vertex buffer and the
        // program.
        if (mVertexBuffer != null && mProgram != null) {
            UMath.getRgb(mModelColor, colors);

            // Any exception from a GL call is printed, and the frame goes on without this orbit.
            try {
                // Pass in the working matrix.
                mProgram.begin();
                mProgram.setUniformMatrix("uMVP", modelViewProjection);
                // Of the three matrices passed in, only the combined one reaches this shader, and
                // the colour is the sole other uniform.
                mProgram.setUniformVector("uColor", colors);

                // Pass in vertex buffer.
                mProgram.setAttribute("aVertex", mVertexBuffer);

                // Draw with index buffer.
                mProgram.drawLineStrip(mIndexBuffer);

                mProgram.end();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
