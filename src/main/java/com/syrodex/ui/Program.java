/*
 * Wraps one OpenGL ES 2.0 shader program. create compiles both shaders, links them and caches the
 * location of each named uniform and attribute. The setters then look these locations up by name.
 * A draw calls begin, then setters and draw calls, then end: begin makes the program current and
 * enables every cached attribute array, and end undoes both. Each draw method binds an index
 * buffer and draws all of its 16-bit indices as a different primitive type.
 */
package com.syrodex.ui;

import android.opengl.GLES20;

import java.util.HashMap;

public class Program {

    /**
     * Returns the compiled shader handle. A compile status of 0 throws instead, with the driver's
     * info log as the message, so create stops before linking.
     */
    private static int newShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);

        if (status[0] == 0) {
            throw new RuntimeException(GLES20.glGetShaderInfoLog(shader));
        }
        else {
            return shader;
        }
    }

    private int mVertex;

    private int mFragment;

    private int mProgram;

    private HashMap<String, Integer> mAttrib = new HashMap<String, Integer>();

    private HashMap<String, Integer> mUniform = new HashMap<String, Integer>();

    public void create(String vertex, String fragment, String[] uniforms, String[] attributes) {
        mVertex = newShader(GLES20.GL_VERTEX_SHADER, vertex);
        mFragment = newShader(GLES20.GL_FRAGMENT_SHADER, fragment);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, mVertex);
        GLES20.glAttachShader(mProgram, mFragment);
        GLES20.glLinkProgram(mProgram);

        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);

        // A failed link throws with the program's info log, and no uniform or attribute locations
        // are cached.
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException(GLES20.glGetProgramInfoLog(mProgram));
        }

        // A name that the linked program does not use is stored as location -1, and GL ignores
        // uniform updates sent to -1.
        for (String name : uniforms) {
            mUniform.put(name, GLES20.glGetUniformLocation(mProgram, name));
        }

        for (String name : attributes) {
            mAttrib.put(name, GLES20.glGetAttribLocation(mProgram, name));
        }
    }

    public void release() {
        GLES20.glDeleteProgram(mProgram);
        GLES20.glDeleteShader(mVertex);
        GLES20.glDeleteShader(mFragment);
    }

    public void begin() {
        GLES20.glUseProgram(mProgram);

        for (String name : mAttrib.keySet()) {
            GLES20.glEnableVertexAttribArray(mAttrib.get(name));
        }
    }

    public void end() {
        GLES20.glUseProgram(0);

        for (String name : mAttrib.keySet()) {
            GLES20.glDisableVertexAttribArray(mAttrib.get(name));
        }
    }

    /**
     * A name never passed to create has no entry in the map, so get returns null and unboxing it
     * throws a NullPointerException; this holds for every setter here.
     */
    public void setUniformMatrix(String name, float[] matrix) {
        GLES20.glUniformMatrix4fv(mUniform.get(name), 1, false, matrix, 0);
    }

    /**
     * Only 3- and 4-element arrays are sent; any other length is skipped without error.
     */
    public void setUniformVector(String name, float[] xyzw) {
        if (xyzw.length == 3) {
            GLES20.glUniform3fv(mUniform.get(name), 1, xyzw, 0);
        }
        if (xyzw.length == 4) {
            GLES20.glUniform4fv(mUniform.get(name), 1, xyzw, 0);
        }
    }

    public void setUniformFloat(String name, float v) {
        GLES20.glUniform1f(mUniform.get(name), v);
    }

    public void setUniformInt(String name, int v) {
        GLES20.glUniform1i(mUniform.get(name), v);
    }

    public void setAttribute(String name, Buffer buffer) {
        buffer.bind(mAttrib.get(name));
    }

    public void setTexture(int index, Texture texture) {
        texture.bind(index);
    }

    /**
     * With offset 0, GL reads the indices from the buffer bound as element array, so bind() must
     * make this buffer that binding. Unsigned short indices reach at most vertex 65535.
     */
    public void drawTriangleStrip(Buffer buffer) {
        buffer.bind();
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, buffer.getElementCount(), GLES20.GL_UNSIGNED_SHORT, 0);
    }

    public void drawTriangles(Buffer buffer) {
        buffer.bind();
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, buffer.getElementCount(), GLES20.GL_UNSIGNED_SHORT, 0);
    }

    public void drawLineStrip(Buffer buffer) {
        buffer.bind();
        GLES20.glDrawElements(GLES20.GL_LINE_STRIP, buffer.getElementCount(), GLES20.GL_UNSIGNED_SHORT, 0);
    }

    public void drawLineLoop(Buffer buffer) {
        buffer.bind();
        GLES20.glDrawElements(GLES20.GL_LINE_LOOP, buffer.getElementCount(), GLES20.GL_UNSIGNED_SHORT, 0);
    }

    public void drawLines(Buffer buffer) {
        buffer.bind();
        GLES20.glDrawElements(GLES20.GL_LINES, buffer.getElementCount(), GLES20.GL_UNSIGNED_SHORT, 0);
    }
}
