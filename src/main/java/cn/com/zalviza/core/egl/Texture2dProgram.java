/*
 * Builds one GL program at construction by compiling a pass-through vertex shader and an
 * external-texture fragment shader, then linking them and caching the attribute and uniform
 * locations. createTextureObject makes the external texture that a SurfaceTexture fills. draw
 * binds that texture, feeds two-float position and texture-coordinate arrays, draws, then unbinds
 * everything. All calls must run on the thread where the EGL context is current.
 */
package cn.com.zalviza.core.egl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GL program that draws a texture onto a quad, the texture coordinates transformed by the
 * matrix a SurfaceTexture gives. Needs a current EGL context.
 */
public class Texture2dProgram {

	/** TEXTURE_EXT samples an external (camera) texture. */
	public enum ProgramType {
		TEXTURE_EXT
	}

	/**
	 * Position passes through unchanged; the texture coordinate is multiplied by uTexMatrix and
	 * only xy goes to the fragment shader.
	 */
	private static final String VERTEX_SHADER = "uniform mat4 uTexMatrix;\n"
			+ "attribute vec4 aPosition;\n"
			+ "attribute vec4 aTextureCoord;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ "void main() {\n"
			+ "    gl_Position = aPosition;\n"
			+ "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
			+ "}\n";

	/**
	 * samplerExternalOES needs the GL_OES_EGL_image_external extension, so the #extension line
	 * must come first.
	 */
	private static final String FRAGMENT_SHADER_EXT = "#extension GL_OES_EGL_image_external : require\n"
			+ "precision mediump float;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ "uniform samplerExternalOES sTexture;\n"
			+ "void main() {\n"
			+ "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
			+ "}\n";

	private int mProgramHandle;
	private int maPositionLoc;
	private int maTextureCoordLoc;
	private int muTexMatrixLoc;

	public Texture2dProgram(ProgramType programType) {
		mProgramHandle = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgramHandle,
				loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgramHandle,
				loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER_EXT));
		GLES20.glLinkProgram(mProgramHandle);
		int[] status = new int[1];
		GLES20.glGetProgramiv(mProgramHandle, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE)
			throw new RuntimeException("could not link program: "
					+ GLES20.glGetProgramInfoLog(mProgramHandle));
		// Looked up once after a successful link; a name the linked program lacks gives -1.
		maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
		maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle,
				"aTextureCoord");
		muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle,
				"uTexMatrix");
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A zero status means compilation failed; the exception carries the driver's info log.
		if (compiled[0] == 0)
			throw new RuntimeException("could not compile shader " + type
					+ ": " + GLES20.glGetShaderInfoLog(shader));
		return shader;
	}

	/**
	 * A texture object for a SurfaceTexture to fill.
	 */
	public int createTextureObject() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		// The external target must match the samplerExternalOES in the fragment shader. External
		// textures have no mipmaps, so only LINEAR or NEAREST filters apply.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
				GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return textures[0];
	}

	/**
	 * Draws the texture over a triangle strip of vertexCount 2D vertices.
	 */
	public void draw(FloatBuffer vertexBuffer, FloatBuffer texBuffer,
			int vertexCount, int textureId, float[] texMatrix) {
		GLES20.glUseProgram(mProgramHandle);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		// texMatrix must hold at least 16 floats in column-major order, since transpose is false.
		GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
		GLES20.glEnableVertexAttribArray(maPositionLoc);
		// A stride of 8 bytes is two 4-byte floats, so the arrays are tightly packed x,y pairs.
		GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false,
				8, vertexBuffer);
		GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
		GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT,
				false, 8, texBuffer);
		// With 4 vertices, as FullFrameRect passes, the strip makes two triangles that cover the
		// quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
		GLES20.glDisableVertexAttribArray(maPositionLoc);
		GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
		// Unbinding leaves no texture or program bound for later GL calls on the same context.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		GLES20.glUseProgram(0);
	}

	public void release() {
		GLES20.glDeleteProgram(mProgramHandle);
		// -1 marks the program as deleted; draw must not be called after release.
		mProgramHandle = -1;
	}
}
