package com.meldetec.library.extensions.atlas;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Static GL helpers shared by the map and AR renderers: direct buffers, shader compile and link,
 * and 4x4 column-major matrices as android.opengl.Matrix keeps them. Matrix operations that take
 * a matrix and a transform post-multiply, so the last call applies first to a vertex.
 */
public class GlUtil {

	private static final String TAG = "GlUtil";

	private static final float[] temp = new float[32];

	private GlUtil() {
	}

	/**
	 * Direct buffer in native order, positioned at 0, as glBufferData and glVertexAttribPointer
	 * need.
	 */
	public static FloatBuffer toFloatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	public static ShortBuffer toShortBuffer(short[] values) {
		ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	/**
	 * Orthographic projection into out. A degenerate volume (an empty axis) leaves out unchanged.
	 */
	public static void orthoChecked(float left, float right, float bottom, float top, float near, float far, float[] out) {
		if (left == right || bottom == top || near == far)
			return;
		Matrix.orthoM(out, 0, left, right, bottom, top, near, far);
	}

	/**
	 * Sets m to a rotation about the Z axis given by the cosine and sine of its angle.
	 */
	public static void setRotationZ(float[] m, float cos, float sin) {
		Matrix.setIdentityM(m, 0);
		m[0] = cos;
		m[1] = sin;
		m[4] = -sin;
		m[5] = cos;
	}

	/**
	 * out = a * b. out may be a or b.
	 */
	public static void multiply(float[] a, float[] b, float[] out) {
		synchronized (temp) {
			Matrix.multiplyMM(temp, 0, a, 0, b, 0);
			System.arraycopy(temp, 0, out, 0, 16);
		}
	}

	/**
	 * Clear color from an ARGB int, as View background colors are given.
	 */
	public static void setClearColor(int argb) {
		GLES20.glClearColor(((argb >> 16) & 0xff) / 255.0f, ((argb >> 8) & 0xff) / 255.0f,
				(argb & 0xff) / 255.0f, ((argb >>> 24) & 0xff) / 255.0f);
	}

	/**
	 * Compiles a shader. Returns 0 when the source is missing or does not compile; the log tells
	 * why.
	 */
	public static int createShader(int type, String source) {
		if (source == null)
			return 0;
		int shader = GLES20.glCreateShader(type);
		if (shader == 0)
			return 0;
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * Links a program whose shaders are attached. Returns whether it linked.
	 */
	public static boolean linkProgram(int program) {
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(program));
			return false;
		}
		return true;
	}

	public static void setIdentity(float[] m) {
		Matrix.setIdentityM(m, 0);
	}

	public static void translate(float[] m, double x, double y, double z) {
		Matrix.translateM(m, 0, (float) x, (float) y, (float) z);
	}

	/**
	 * m = m * R, R being a rotation about Y of the angle with this cosine and sine.
	 */
	public static void rotateY(float[] m, float cos, float sin) {
		synchronized (temp) {
			Matrix.setIdentityM(temp, 16);
			temp[16] = cos;
			temp[18] = -sin;
			temp[24] = sin;
			temp[26] = cos;
			Matrix.multiplyMM(temp, 0, m, 0, temp, 16);
			System.arraycopy(temp, 0, m, 0, 16);
		}
	}

	/**
	 * m = m * R, R being a rotation about X of the angle with this cosine and sine.
	 */
	public static void rotateX(float[] m, float cos, float sin) {
		synchronized (temp) {
			Matrix.setIdentityM(temp, 16);
			temp[21] = cos;
			temp[22] = sin;
			temp[25] = -sin;
			temp[26] = cos;
			Matrix.multiplyMM(temp, 0, m, 0, temp, 16);
			System.arraycopy(temp, 0, m, 0, 16);
		}
	}

	public static void scale(float[] m, float x, float y, float z) {
		Matrix.scaleM(m, 0, x, y, z);
	}

	/**
	 * Projects the homogeneous point p (x, y, z, w) with mvp and returns its normalized device
	 * coordinates, x and y in -1..1 across the viewport with y up.
	 */
	public static PointF projectPoint(float[] p, float[] mvp) {
		float[] r = new float[4];
		Matrix.multiplyMV(r, 0, mvp, 0, p, 0);
		float w = r[3] != 0 ? r[3] : 1;
		return new PointF(r[0] / w, r[1] / w);
	}
}
