/*
 * Draws a lit, textured sphere of the given radius at the given location, using the planet
 * shaders. The constructor builds a Sphere and keeps its bounding box. It then loads the image
 * into a Texture, moves vertices, normals, texture coordinates and indices into buffers, destroys
 * the Sphere and compiles the program. Each draw sends three matrices, a fixed light position and
 * the texture, then draws one indexed triangle strip. release frees the buffers, the texture and
 * the program that this planet owns.
 */
package com.syrodex.ui;

import android.content.Context;

import com.syrodex.math.Node;
import com.syrodex.math.Parser;
import com.syrodex.math.Sphere;
import com.syrodex.newton.R;

import java.util.ArrayList;

public class Planet implements IModel {

    private float[] mBoxParams;
    private Buffer mVertexBuffer;
    private Buffer mTextureBuffer;
    private Buffer mIndexBuffer;
    private Texture mTexture;

    // Light from the front
    private float[] lightInWorldSpace = {0.0f, 0.0f, 1.0f, 1.0f};

    // Program
    private Program mProgram;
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

    @Override
    public void setAlpha(float alpha) {
    }

    @Override
    public float getAlpha() {
        return 1.0f;
    }

    /**
     * The colour is only stored and returned; draw takes its colours from the texture, not from
     * this value.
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
     * The caller's location array is kept itself, not copied. Later setLocation calls therefore
     * write into that same array, and any change the caller makes to it shows up in getLocation.
     */
    public Planet(Context context, String imageFile, double radius, float[] location) {
        // set location
        mLocation = location;

        // Compute vertex and normal data.
        Sphere sphere = new Sphere();
        sphere.create(radius, 60);

        // Get bounding box.
        mBoxParams = sphere.getBox();

        // texture
        mTexture = new Texture(Util.loadBitmap(context, imageFile));

        // These buffers are made, and the box is read, before sphere.destroy(), because the Sphere
        // is not used again after it.
        mVertexBuffer = new Buffer(sphere.getVertices(), 3);
        mNormalBuffer = new Buffer(sphere.getNormals());
        mTextureBuffer = new Buffer(sphere.getTextures(), 2);
        mIndexBuffer = new Buffer(sphere.getIndices());

        // Dispose Sphere object.
        sphere.destroy();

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
     * After release, mProgram is null, so draw fails its null check and draws nothing.
     */
    public void release() {
        if (mVertexBuffer != null) {
            // Free buffers and texture of sphere
            mVertexBuffer.release();
            mNormalBuffer.release();
            mTextureBuffer.release();
            mIndexBuffer.release();
            mTexture.release();
        }
        // the program is this planet's own
        if (mProgram != null) {
            mProgram.release();
            mProgram = null;
        }
    }

    @Override
    public void draw(float[] model, float[] modelView, float[] modelViewProjection, int want, float lineWidth) {
        if (mVertexBuffer != null && mProgram != null) {
            try {
                // Pass in the working matrix.
                mProgram.begin();

                // Uniforms can only be set after begin(), because glUniform calls apply to the
                // program currently in use.
                mProgram.setUniformMatrix("uMVP", modelViewProjection);
                mProgram.setUniformMatrix("uMV", modelView);
                mProgram.setUniformMatrix("uM", model);

                // Sampler value 0 must match the texture unit 0 that setTexture binds below; if
                // one changes, the other must change with it.
                mProgram.setUniformInt("uSampler", 0);
                // The light is a fixed four-element vector, so setUniformVector sends it with
                // glUniform4fv, unchanged on every draw.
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
                ex.printStackTrace();
            }
        }
    }
}
