/*
 * Draws a flat, lit, textured ring between two radii at a given location, using the same shaders
 * and draw steps as Planet. The constructor builds a Disk from radius1 and radius2, keeps its
 * bounding box and loads the image into a Texture. It then moves vertices, normals, texture
 * coordinates and indices into buffers, destroys the Disk and compiles the program. Each draw
 * sends three matrices, a fixed light and the texture, then draws one indexed triangle strip.
 * release frees the buffers and texture but keeps the program.
 */
package com.syrodex.ui;

import android.content.Context;

import com.syrodex.math.Disk;
import com.syrodex.math.Node;
import com.syrodex.math.Parser;
import com.syrodex.newton.R;

import java.util.ArrayList;

public class Ring implements IModel {

    private float[] mBoxParams;
    private Buffer mVertexBuffer;
    private Buffer mTextureBuffer;
    private Buffer mIndexBuffer;
    private Texture mTexture;

    // Light from the front
    private float[] lightInWorldSpace = {0.0f, 0.0f, 1.0f, 1.0f};

    // Program
    private Program mProgram;
    /**
     * Normal buffer, bound to aNormal on each draw next to the vertex and texture buffers.
     */
    private Buffer mNormalBuffer;

    // Transformation
    private float[] mLocation = {0, 0, 0};
    /**
     * Holds the angle in degrees, then the axis x, y, z, as setRotation writes them; the default
     * is 0 degrees about the z axis.
     */
    private float[] mRotation = {0, 0, 0, 1};

    // Shader
    private int mModelColor = 0xFFCCCC66;

    /**
     * Alpha is ignored, and getAlpha always reports full opacity.
     */
    @Override
    public void setAlpha(float alpha) {
    }

    @Override
    public float getAlpha() {
        return 1.0f;
    }

    /**
     * The colour is only stored and returned; draw takes its colours from the texture.
     */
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
     * Empty, because the constructor does all the building, so calling create changes nothing.
     */
    @Override
    public void create(Context context, Parser parser, ArrayList<Node> models, int samples, int argb) {
    }

    /**
     * The caller's location array is kept, not copied. setLocation therefore writes into that same
     * array, and the caller's own changes to it show up in getLocation.
     */
    public Ring(Context context, String imageFile, double radius1, double radius2, float[] location) {
        // set location
        mLocation = location;

        // Compute vertex and normal data.
        Disk ring = new Disk();
        ring.create(radius1, radius2, 120);

        // Get bounding box.
        mBoxParams = ring.getBox();

        // texture
        mTexture = new Texture(Util.loadBitmap(context, imageFile));

        // The box is read and all four buffers are made before ring.destroy(), since the Disk is
        // not used again after that call.
        mVertexBuffer = new Buffer(ring.getVertices(), 3);
        mNormalBuffer = new Buffer(ring.getNormals());
        mTextureBuffer = new Buffer(ring.getTextures(), 2);
        mIndexBuffer = new Buffer(ring.getIndices());

        // Dispose Disk object.
        ring.destroy();

        // Create the OpenGL ES program and shader
        if (mProgram == null) {
            String vertexShader = Util.loadFile(context, R.raw.planet_vertex);
            String fragmentShader = Util.loadFile(context, R.raw.planet_fragment);
            String[] uniforms = { "uMVP", "uMV", "uM", "uSampler", "uLightPos" };
            String[] attributes = { "aVertex", "aNormal", "aTexture" };

            mProgram = new Program();
            mProgram.create(vertexShader, fragmentShader, uniforms, attributes);
        }
    }

    /**
     * Only the buffers and the texture are freed here; mProgram stays set and its shaders are not
     * deleted.
     */
    public void release() {
        if (mVertexBuffer != null) {
            // Free buffers and texture of disk
            mVertexBuffer.release();
            mNormalBuffer.release();
            mTextureBuffer.release();
            mIndexBuffer.release();
            mTexture.release();
        }
    }

    @Override
    public void draw(float[] model, float[] modelView, float[] modelViewProjection, int want, float lineWidth) {
        if (mVertexBuffer != null && mProgram != null) {
            try {
                // Pass in the working matrix.
                mProgram.begin();

                // These matrices must be set after begin(), because glUniform calls apply to the
                // program currently in use.
                mProgram.setUniformMatrix("uMVP", modelViewProjection);
                mProgram.setUniformMatrix("uMV", modelView);
                mProgram.setUniformMatrix("uM", model);

                // Sampler value 0 must match texture unit 0 given to setTexture below; the light
                // vector has four elements, so it is sent as a vec4.
                mProgram.setUniformInt("uSampler", 0);
                mProgram.setUniformVector("uLightPos", lightInWorldSpace);

                // Pass in vertex, normal and texture buffers.
                mProgram.setAttribute("aVertex", mVertexBuffer);
                mProgram.setAttribute("aNormal", mNormalBuffer);
                mProgram.setAttribute("aTexture", mTextureBuffer);

                mProgram.setTexture(0, mTexture);

                // Draw with index buffer.
                mProgram.drawTriangleStrip(mIndexBuffer);

                mProgram.end();
            }
            catch (Exception ex) {
                // The exception is printed, and the frame continues without the ring.
                ex.printStackTrace();
            }
        }
    }
}
