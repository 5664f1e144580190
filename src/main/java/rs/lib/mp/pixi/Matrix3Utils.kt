/*
 * Works on float arrays as matrices. 2D transforms use the first two rows of a row-major 3x3, with
 * a, c, tx at indices 0, 1, 2 and b, d, ty at 3, 4, 5, so x' = m0*x + m1*y + m2. rotate, scale and
 * skew left-multiply the transform, which also transforms the translation. The 4x4 helpers use
 * 16-float arrays, and convert3to4 produces a row-major 4x4 that copyTransposed can flip.
 */
package rs.lib.mp.pixi

object Matrix3Utils {
    fun identity3(): FloatArray {
        return floatArrayOf(
            1f, 0f, 0f,
            0f, 1f, 0f,
            0f, 0f, 1f
        )
    }

    fun identity4(): FloatArray {
        return floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
        )
    }

    /**
     * Only the first two rows are reset, and the third row is left as it was.
     */
    fun resetTransform2d(m: FloatArray) {
        m[0] = 1f; m[1] = 0f; m[2] = 0f
        m[3] = 0f; m[4] = 1f; m[5] = 0f

    }

    /**
     * Each pass reads one rhs column fully before writing the same r column, so r may be rhs; r
     * must not be lhs, whose columns later passes still read.
     */
    fun multiply4(r: FloatArray, lhs: FloatArray, rhs: FloatArray) {
        // r = lhs * rhs, column-major 4x4, one result column per pass
        for (i in 0..3) {
            var tmp0 = lhs[0] * rhs[i * 4 + 0]
            var tmp1 = lhs[1] * rhs[i * 4 + 0]
            var tmp2 = lhs[2] * rhs[i * 4 + 0]
            var tmp3 = lhs[3] * rhs[i * 4 + 0]
            for (j in 1..3) {
                tmp0 += lhs[j * 4 + 0] * rhs[i * 4 + j]
                tmp1 += lhs[j * 4 + 1] * rhs[i * 4 + j]
                tmp2 += lhs[j * 4 + 2] * rhs[i * 4 + j]
                tmp3 += lhs[j * 4 + 3] * rhs[i * 4 + j]
            }
            r[i * 4 + 0] = tmp0
            r[i * 4 + 1] = tmp1
            r[i * 4 + 2] = tmp2
            r[i * 4 + 3] = tmp3
        }

    }

    /**
     * Rotates after the existing transform, e.g. sin 1 and cos 0 turn (a, b) = (1, 0) into (0, 1)
     * and the translation (tx, ty) into (-ty, tx).
     */
    fun rotate(m: FloatArray, sinAngle: Float, cosAngle: Float) {
        val a = m[0]
        val b = m[3]
        val c = m[1]
        val d = m[4]
        val tx = m[2]
        val ty = m[5]
        m[0] = a * cosAngle - b * sinAngle
        m[3] = a * sinAngle + b * cosAngle
        m[1] = c * cosAngle - d * sinAngle
        m[4] = c * sinAngle + d * cosAngle
        m[2] = tx * cosAngle - ty * sinAngle
        m[5] = tx * sinAngle + ty * cosAngle
    }

    /**
     * Scales rows, so x scales the output x row including tx, and y scales the y row including ty.
     */
    fun scale(m: FloatArray, x: Float, y: Float) {
        m[0] *= x
        m[3] *= y
        m[1] *= x
        m[4] *= y
        m[2] *= x
        m[5] *= y
    }

    /**
     * Arguments map a0→m[0], b0→m[3], c0→m[1], d0→m[4], e0→m[2], f0→m[5].
     */
    fun setTransform2d(m: FloatArray, a0: Float, b0: Float, c0: Float, d0: Float, e0: Float, f0: Float) {
        m[0] = a0; m[3] = b0
        m[1] = c0; m[4] = d0
        m[2] = e0; m[5] = f0
    }

    /**
     * Angles are in radians. With xSkew equal to ySkew this matches rotate with that angle, and
     * with both zero the matrix is unchanged.
     */
    fun skew(m: FloatArray, xSkew: Float, ySkew: Float) {
        val sinX = kotlin.math.sin(xSkew.toDouble()).toFloat()
        val cosX = kotlin.math.cos(xSkew.toDouble()).toFloat()
        val sinY = kotlin.math.sin(ySkew.toDouble()).toFloat()
        val cosY = kotlin.math.cos(ySkew.toDouble()).toFloat()
        val a = m[0]
        val b = m[3]
        val c = m[1]
        val d = m[4]
        val tx = m[2]
        val ty = m[5]
        m[0] = a * cosY - b * sinX
        m[3] = a * sinY + b * cosX
        m[1] = c * cosY - d * sinX
        m[4] = c * sinY + d * cosX
        m[2] = tx * cosY - ty * sinX
        m[5] = tx * sinY + ty * cosX
    }

    /**
     * Writes rows (a, c, 0, tx) and (b, d, 0, ty), then the z and w identity rows. The 3x3's third
     * row is not read.
     */
    fun convert3to4(mat3: FloatArray, mat4: FloatArray) {
        mat4[15] = 1f
        mat4[14] = 0f
        mat4[13] = 0f
        mat4[12] = 0f
        mat4[11] = 0f
        mat4[10] = 1f
        mat4[9] = 0f
        mat4[8] = 0f
        mat4[7] = mat3[5]
        mat4[6] = 0f
        mat4[5] = mat3[4]
        mat4[4] = mat3[3]
        mat4[3] = mat3[2]
        mat4[2] = 0f
        mat4[1] = mat3[1]
        mat4[0] = mat3[0]
    }

    fun translate(m: FloatArray, x: Float, y: Float) {
        m[2] += x
        m[5] += y
    }

    /**
     * Writes the transpose of the 4x4 starting at m[offset] into mTrans starting at offsetTrans.
     * Both need 16 floats from their offset.
     */
    fun copyTransposed(mTrans: FloatArray, offsetTrans: Int, m: FloatArray, offset: Int) {
        for (i in 0..3) {
            mTrans[offsetTrans + i] = m[offset + i*4]
            mTrans[offsetTrans + i + 4] = m[offset + i*4 + 1]
            mTrans[offsetTrans + i + 8] = m[offset + i*4 + 2]
            mTrans[offsetTrans + i + 12] = m[offset + i*4 + 3]
        }
    }
}
