/*
 * Static 4x4 matrix helpers over 16-float arrays stored column by column, so row r of column c
 * sits at index c*4+r and the translation occupies indices 12 to 14. Most methods take an optional
 * destination array; when it is null they write into an input array and return it, so callers
 * should use the returned array. projectPoint chains model and projection matrices, divides by w
 * and maps the result to viewport pixels.
 */
package com.fenrotia.webserver;

public final class Matrix {

	// Projects a point through the model and projection matrices into
	// viewport coordinates (x, y, depth)
	static void projectPoint(float[] viewPointCoords, float[] modelMatrix,
			float[] projMatrix, int[] viewport, float[] point) {
		// point needs at least 3 entries and is treated as having w = 1; viewPointCoords needs 3
		// slots and viewport holds x, y, width and height.
		float[] inVec = new float[4];
		float[] outVec = new float[4];

		inVec[0] = (float) point[0];
		inVec[1] = (float) point[1];
		inVec[2] = (float) point[2];
		inVec[3] = (float) 1.0;

		// The two buffers alternate: outVec = model * point, then inVec = proj * outVec, so inVec
		// ends in clip coordinates.
		multiplyVec4(outVec, inVec, modelMatrix);
		multiplyVec4(inVec, outVec, projMatrix);
		// Perspective divide, skipped when |w| < 0.000001 so a near-zero w is not divided by; the
		// coordinates then stay undivided.
		if (!(Math.abs(inVec[3] - 0.0f) < 0.000001f)) {
			inVec[3] = 1.0f / inVec[3];
			inVec[0] *= inVec[3];
			inVec[1] *= inVec[3];
			inVec[2] *= inVec[3];
		}

		// Maps normalized -1..1 onto the viewport. For example, x = 0 with viewport {0, 0, 800,
		// 600} gives 0 + (0 + 1) * 800 / 2 = 400, and y = 0 gives 300.
		viewPointCoords[0] = (float) (viewport[0] + (inVec[0] + 1.0f)
				* viewport[2] / 2.0f);
		viewPointCoords[1] = (float) (viewport[1] + (inVec[1] + 1.0f)
				* viewport[3] / 2.0f);
		// The origin added above is removed again, so the final x and y are relative to the
		// viewport corner; a zero origin changes nothing.
		if (viewport[0] != 0)
			viewPointCoords[0] -= viewport[0];
		if (viewport[1] != 0)
			viewPointCoords[1] -= viewport[1];
		// Depth is the divided z, left in normalized form with no depth-range mapping.
		viewPointCoords[2] = inVec[2];
	}

	/**
	 * Always returns a new 16-element array. A null source yields all zeros, not the identity; a
	 * non-null src must have 16 entries.
	 */
	public static float[] copyMatrix(float[] src) {
		float[] dst = new float[16];
		if (src != null) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
		dst[3] = src[3];
		dst[4] = src[4];
		dst[5] = src[5];
		dst[6] = src[6];
		dst[7] = src[7];
		dst[8] = src[8];
		dst[9] = src[9];
		dst[10] = src[10];
		dst[11] = src[11];
		dst[12] = src[12];
		dst[13] = src[13];
		dst[14] = src[14];
		dst[15] = src[15];
		}
		return dst;
	}

	/**
	 * Post-multiplies m by a rotation of a radians about the axis (x, y, z), normalizing the axis
	 * first. A zero-length axis returns null and leaves m and r untouched. With r null the result
	 * overwrites m; otherwise r receives it.
	 */
	public static float[] rotateMatrix(float[] m, float a, float x, float y,
			float z, float[] r) {
		float[] mr = r;
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		float sinAngle, cosAngle;
		float mc;

		// Only 9 of the 12 slots are used: the 3x3 axis-angle rotation, stored column by column.
		float[] rotMat = new float[12];
		if (length == 0.0f) {
			mr = null;
		} else {
			if (length != 1) {
				length = 1.0f / length;
				x *= length;
				y *= length;
				z *= length;
			}
			sinAngle = (float) Math.sin(a);
			cosAngle = (float) Math.cos(a);
			mc = 1.0f - cosAngle;

			// Columns 0 to 2 of m are cached first because mr may be m itself, and the writes
			// below would otherwise read values already overwritten.
			float m0 = m[0], m1 = m[1], m2 = m[2], m3 = m[3];
			float m4 = m[4], m5 = m[5], m6 = m[6], m7 = m[7];
			float m8 = m[8], m9 = m[9], m10 = m[10], m11 = m[11];

			rotMat[0] = (cosAngle + mc * x * x);
			rotMat[1] = (mc * x * y + sinAngle * z);
			rotMat[2] = (mc * x * z - sinAngle * y);
			rotMat[3] = (mc * x * y - sinAngle * z);
			rotMat[4] = (cosAngle + mc * y * y);
			rotMat[5] = (mc * y * z + sinAngle * x);
			rotMat[6] = (mc * x * z + sinAngle * y);
			rotMat[7] = (mc * y * z - sinAngle * x);
			rotMat[8] = (cosAngle + mc * z * z);

			// A rotation leaves the last column unchanged, so that column is copied into a
			// separate r and is already in place when writing into m.
			if (mr == null)
				mr = m;
			else if (m != mr) {
				mr[12] = m[12];
				mr[13] = m[13];
				mr[14] = m[14];
				mr[15] = m[15];
			}

			// Each new column j combines m's columns 0 to 2 using rotation column j. For example,
			// a = pi/2 about z gives rotation column 0 = (0, 1, 0), so the new column 0 equals the
			// old column 1.
			mr[0] = m0 * rotMat[0] + m4 * rotMat[1] + m8 * rotMat[2];
			mr[1] = m1 * rotMat[0] + m5 * rotMat[1] + m9 * rotMat[2];
			mr[2] = m2 * rotMat[0] + m6 * rotMat[1] + m10 * rotMat[2];
			mr[3] = m3 * rotMat[0] + m7 * rotMat[1] + m11 * rotMat[2];

			mr[4] = m0 * rotMat[3] + m4 * rotMat[4] + m8 * rotMat[5];
			mr[5] = m1 * rotMat[3] + m5 * rotMat[4] + m9 * rotMat[5];
			mr[6] = m2 * rotMat[3] + m6 * rotMat[4] + m10 * rotMat[5];
			mr[7] = m3 * rotMat[3] + m7 * rotMat[4] + m11 * rotMat[5];

			mr[8] = m0 * rotMat[6] + m4 * rotMat[7] + m8 * rotMat[8];
			mr[9] = m1 * rotMat[6] + m5 * rotMat[7] + m9 * rotMat[8];
			mr[10] = m2 * rotMat[6] + m6 * rotMat[7] + m10 * rotMat[8];
			mr[11] = m3 * rotMat[6] + m7 * rotMat[7] + m11 * rotMat[8];
		}
		return mr;
	}

	/**
	 * Post-multiplies m by a translation, so only column 3 changes, becoming m times (x, y, z, 1).
	 * For example, the identity with (2, 3, 4) gets indices 12 to 15 = 2, 3, 4, 1. With r null or
	 * equal to m the update happens in m; otherwise columns 0 to 2 are copied into r.
	 */
	public static float[] translateMatrix(float[] m, float x, float y, float z,
			float[] r) {
		float[] mr = r;
		if (mr == null || m == mr) {
			// Updating m directly works because each line reads only columns 0 to 2, which are
			// never written, plus the old value of the index it writes.
			m[12] = m[0] * x + m[4] * y + m[8] * z + m[12];
			m[13] = m[1] * x + m[5] * y + m[9] * z + m[13];
			m[14] = m[2] * x + m[6] * y + m[10] * z + m[14];
			m[15] = m[3] * x + m[7] * y + m[11] * z + m[15];
			mr = m;
		} else {

			float m0 = m[0], m1 = m[1], m2 = m[2], m3 = m[3];
			float m4 = m[4], m5 = m[5], m6 = m[6], m7 = m[7];
			float m8 = m[8], m9 = m[9], m10 = m[10], m11 = m[11];

			mr[0] = m0;
			mr[1] = m1;
			mr[2] = m2;
			mr[3] = m3;
			mr[4] = m4;
			mr[5] = m5;
			mr[6] = m6;
			mr[7] = m7;
			mr[8] = m8;
			mr[9] = m9;
			mr[10] = m10;
			mr[11] = m11;
			mr[12] = m0 * x + m4 * y + m8 * z + m[12];
			mr[13] = m1 * x + m5 * y + m9 * z + m[13];
			mr[14] = m2 * x + m6 * y + m10 * z + m[14];
			mr[15] = m3 * x + m7 * y + m11 * z + m[15];
		}
		return mr;
	}

	// Invert 4x4 matrix
	static float[] invertMatrix(float[] src, float[] inverse) {
		// With inverse null the result overwrites src; this works because all 16 inputs are read
		// into locals before any write.
		if (inverse == null)
			inverse = src;

		float a0 = src[0];
		float a1 = src[1];
		float a2 = src[2];
		float a3 = src[3];
		float a4 = src[4];
		float a5 = src[5];
		float a6 = src[6];
		float a7 = src[7];
		float a8 = src[8];
		float a9 = src[9];
		float a10 = src[10];
		float a11 = src[11];
		float a12 = src[12];
		float a13 = src[13];
		float a14 = src[14];
		float a15 = src[15];

		// These are the 2x2 determinants within the first two columns (b00 to b05) and within the
		// last two columns (b06 to b11). The determinant below pairs complementary ones, following
		// the Laplace expansion.
		float b00 = a0 * a5 - a1 * a4;
		float b01 = a0 * a6 - a2 * a4;
		float b02 = a0 * a7 - a3 * a4;
		float b03 = a1 * a6 - a2 * a5;
		float b04 = a1 * a7 - a3 * a5;
		float b05 = a2 * a7 - a3 * a6;
		float b06 = a8 * a13 - a9 * a12;
		float b07 = a8 * a14 - a10 * a12;
		float b08 = a8 * a15 - a11 * a12;
		float b09 = a9 * a14 - a10 * a13;
		float b10 = a9 * a15 - a11 * a13;
		float b11 = a10 * a15 - a11 * a14;

		// A singular matrix makes the denominator 0, so invdet becomes infinite and the entries
		// come out as Infinity or NaN; no test for this is made.
		float invdet = 1.0f
				/ (b00 * b11 - b01 * b10 + b02 * b09 + b03 * b08 - b04 * b07 + b05 * b06);

		// Each entry is a cofactor combination times invdet. For the identity, b00 = b11 = 1 and
		// all other minors are 0, so the determinant is 1 and inverse[0] = a5 * b11 = 1.
		inverse[0] = (a5 * b11 - a6 * b10 + a7 * b09) * invdet;
		inverse[1] = (-a1 * b11 + a2 * b10 - a3 * b09) * invdet;
		inverse[2] = (a13 * b05 - a14 * b04 + a15 * b03) * invdet;
		inverse[3] = (-a9 * b05 + a10 * b04 - a11 * b03) * invdet;
		inverse[4] = (-a4 * b11 + a6 * b08 - a7 * b07) * invdet;
		inverse[5] = (a0 * b11 - a2 * b08 + a3 * b07) * invdet;
		inverse[6] = (-a12 * b05 + a14 * b02 - a15 * b01) * invdet;
		inverse[7] = (a8 * b05 - a10 * b02 + a11 * b01) * invdet;
		inverse[8] = (a4 * b10 - a5 * b08 + a7 * b06) * invdet;
		inverse[9] = (-a0 * b10 + a1 * b08 - a3 * b06) * invdet;
		inverse[10] = (a12 * b04 - a13 * b02 + a15 * b00) * invdet;
		inverse[11] = (-a8 * b04 + a9 * b02 - a11 * b00) * invdet;
		inverse[12] = (-a4 * b09 + a5 * b07 - a6 * b06) * invdet;
		inverse[13] = (a0 * b09 - a1 * b07 + a2 * b06) * invdet;
		inverse[14] = (-a12 * b03 + a13 * b01 - a14 * b00) * invdet;
		inverse[15] = (a8 * b03 - a9 * b01 + a10 * b00) * invdet;
		return inverse;
	}

	/**
	 * Returns lhs * rhs in column-major layout, so result column j is lhs times column j of rhs.
	 * With result null lhs is overwritten; both inputs are cached first, so result may alias
	 * either one.
	 */
	public static float[] multiplyMatrix(float[] lhs, float[] rhs,
			float[] result) {
		if (result == null)
			result = lhs;
		float l1 = lhs[0], l2 = lhs[1], l3 = lhs[2], l4 = lhs[3];
		float l5 = lhs[4], l6 = lhs[5], l7 = lhs[6], l8 = lhs[7];
		float l9 = lhs[8], l10 = lhs[9], l11 = lhs[10], l12 = lhs[11];
		float l13 = lhs[12], l14 = lhs[13], l15 = lhs[14], l16 = lhs[15];

		float r1 = rhs[0], r2 = rhs[1], r3 = rhs[2], r4 = rhs[3];
		float r5 = rhs[4], r6 = rhs[5], r7 = rhs[6], r8 = rhs[7];
		float r9 = rhs[8], r10 = rhs[9], r11 = rhs[10], r12 = rhs[11];
		float r13 = rhs[12], r14 = rhs[13], r15 = rhs[14], r16 = rhs[15];

		result[0] = r1 * l1 + r2 * l5 + r3 * l9 + r4 * l13;
		result[1] = r1 * l2 + r2 * l6 + r3 * l10 + r4 * l14;
		result[2] = r1 * l3 + r2 * l7 + r3 * l11 + r4 * l15;
		result[3] = r1 * l4 + r2 * l8 + r3 * l12 + r4 * l16;

		result[4] = r5 * l1 + r6 * l5 + r7 * l9 + r8 * l13;
		result[5] = r5 * l2 + r6 * l6 + r7 * l10 + r8 * l14;
		result[6] = r5 * l3 + r6 * l7 + r7 * l11 + r8 * l15;
		result[7] = r5 * l4 + r6 * l8 + r7 * l12 + r8 * l16;

		result[8] = r9 * l1 + r10 * l5 + r11 * l9 + r12 * l13;
		result[9] = r9 * l2 + r10 * l6 + r11 * l10 + r12 * l14;
		result[10] = r9 * l3 + r10 * l7 + r11 * l11 + r12 * l15;
		result[11] = r9 * l4 + r10 * l8 + r11 * l12 + r12 * l16;

		result[12] = l1 * r13 + l5 * r14 + r15 * l9 + r16 * l13;
		result[13] = l2 * r13 + r14 * l6 + r15 * l10 + r16 * l14;
		result[14] = r13 * l3 + r14 * l7 + r15 * l11 + r16 * l15;
		result[15] = r13 * l4 + r14 * l8 + r15 * l12 + r16 * l16;

		return result;
	}

	/**
	 * Allocates a new 16-element array when matrix is null.
	 */
	public static float[] setIdentity(float[] matrix) {
		if (matrix == null)
			matrix = new float[16];
		matrix[0] = 1.0f;
		matrix[1] = 0;
		matrix[2] = 0;
		matrix[3] = 0;
		matrix[4] = 0;
		matrix[5] = 1.0f;
		matrix[6] = 0;
		matrix[7] = 0;
		matrix[8] = 0;
		matrix[9] = 0;
		matrix[10] = 1.0f;
		matrix[11] = 0;
		matrix[12] = 0;
		matrix[13] = 0;
		matrix[14] = 0;
		matrix[15] = 1.0f;
		return matrix;
	}

	/**
	 * Returns matrix times the 4-vector rhs. With result null the product overwrites rhs, which
	 * works because rhs is read into l to o first.
	 */
	static float[] multiplyVector(float[] matrix, float[] rhs, float[] result) {
		if (result == null)
			result = rhs;
		float l = rhs[0], m = rhs[1], n = rhs[2], o = rhs[3];
		result[0] = (matrix[0] * l + matrix[4] * m + matrix[8] * n + matrix[12]
				* o);
		result[1] = (matrix[1] * l + matrix[5] * m + matrix[9] * n + matrix[13]
				* o);
		result[2] = (matrix[2] * l + matrix[6] * m + matrix[10] * n + matrix[14]
				* o);
		result[3] = (matrix[3] * l + matrix[7] * m + matrix[11] * n + matrix[15]
				* o);
		return result;
	}

	/**
	 * Same product as multiplyVector, but out must be a different array from v, since v is read
	 * after out[0] is written; projectPoint always passes two separate buffers.
	 */
	private static void multiplyVec4(float[] out, float[] v, float[] m) {

		out[0] = m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12] * v[3];
		out[1] = m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13] * v[3];
		out[2] = m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3];
		out[3] = m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3];

	}

}
