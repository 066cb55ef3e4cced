package com.syrodex.ui;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wraps one GL buffer object: vertex data (GL_ARRAY_BUFFER) of `size` floats a vertex, or an
 * index list (GL_ELEMENT_ARRAY_BUFFER) of unsigned shorts. Needs a current GL context.
 */
public class Buffer {

	private final int[] mBuffers = new int[1];
	private final int mTarget;
	private final int mSize;
	private final int mCount;

	public Buffer(float[] data) {
		this(data, 3);
	}

	public Buffer(float[] data, int size) {
		mTarget = GLES20.GL_ARRAY_BUFFER;
		mSize = size;
		// Counts whole vertices only. With 10 floats and size 3 the count is 3, and the last float
		// is never drawn.
		mCount = data.length / size;
		// Four bytes a float: 9 floats make 36 bytes. GL reads the data from native memory, so the
		// buffer is direct and in native byte order.
		ByteBuffer bytes = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder());
		bytes.asFloatBuffer().put(data);
		upload(bytes);
	}

	public Buffer(short[] indices) {
		mTarget = GLES20.GL_ELEMENT_ARRAY_BUFFER;
		mSize = 1;
		mCount = indices.length;
		ByteBuffer bytes = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder());
		bytes.asShortBuffer().put(indices);
		upload(bytes);
	}

	private void upload(ByteBuffer bytes) {
		GLES20.glGenBuffers(1, mBuffers, 0);
		GLES20.glBindBuffer(mTarget, mBuffers[0]);
		GLES20.glBufferData(mTarget, bytes.capacity(), bytes, GLES20.GL_STATIC_DRAW);
		// Unbinding stops later buffer calls from changing this buffer by accident.
		GLES20.glBindBuffer(mTarget, 0);
	}

	/** Points a vertex attribute at this data; a location of -1 (unused attribute) is skipped. */
	public void bind(int location) {
		if (location < 0)
			return;
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBuffers[0]);
		GLES20.glVertexAttribPointer(location, mSize, GLES20.GL_FLOAT, false, 0, 0);
		// The attribute keeps the buffer that was bound when the pointer was set, so unbinding
		// here does not detach it.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	/** Binds the index list for the next glDrawElements. */
	public void bind() {
		GLES20.glBindBuffer(mTarget, mBuffers[0]);
	}

	public int getElementCount() {
		return mCount;
	}

	public void release() {
		if (mBuffers[0] != 0)
			GLES20.glDeleteBuffers(1, mBuffers, 0);
		// Zeroed so that a second release deletes nothing.
		mBuffers[0] = 0;
	}
}
