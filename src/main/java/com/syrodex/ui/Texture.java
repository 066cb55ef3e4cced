package com.syrodex.ui;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Wraps one GL 2D texture: the constructor generates it, binds it, sets nearest filtering and
 * uploads the bitmap as level 0, bind selects a texture unit, and release deletes it.
 */
public class Texture {

	private int[] mBuffers;

	public Texture(Bitmap bitmap) {
		mBuffers = new int[1];

		GLES20.glGenTextures(mBuffers.length, mBuffers, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBuffers[0]);

		// No mipmaps are uploaded. GL's default minification filter uses mipmaps, so without
		// GL_NEAREST here the texture would be incomplete and would sample as black.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// The bitmap is recycled after upload, so the caller must not use it again.
		bitmap.recycle();
	}
	
	public void release() {
		GLES20.glDeleteTextures(mBuffers.length, mBuffers, 0);
	}

	public void bind(int index) {
		// index is an offset from unit 0; for example, bind(1) activates GL_TEXTURE1.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBuffers[0]);
	}

}
