/*
 * Captures part of the current OpenGL ES framebuffer as an ARGB_8888 Bitmap and rotates bitmaps by
 * an angle. readPixels reads RGBA bytes with glReadPixels, reorders the rows with flipVertically
 * and copies the buffer into a new Bitmap. It needs a GL context current on the calling thread.
 */
package app.bitmap

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import app.device.info.DeviceUtils
import app.analytics.Logger
import rs.core.print
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

object GlScreenshot {

    @JvmStatic
    fun readPixels(x: Int, y: Int, width: Int, height: Int): Bitmap {
        // Four bytes per RGBA pixel, so a 100x50 region needs 20,000 bytes.
        val buff = ByteBuffer.allocateDirect(width * height * 4)
        buff.order(ByteOrder.LITTLE_ENDIAN)
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buff)
        // glReadPixels returns rows starting at the bottom of the framebuffer, while a Bitmap
        // stores its top row first.
        flipVertically(buff, width, height)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(buff)
        (buff as Buffer).clear()
        return bitmap
    }


    private fun flipVertically(buff: ByteBuffer, width: Int, height: Int) {
        // One row is width*4 bytes. The loop runs height/2 times, so with height 5 it runs twice
        // and the middle row stays in place.
        val buff32 = width * 4
        val buffer1 = ByteArray(buff32)
        var i = 0
        while (i++ < height / 2) {
            buff.get(buffer1)
            // swap i and height - i
            System.arraycopy(buff.array(), buff.limit() - buff.position(), buff.array(), buff.position() - buff32, buff32)

            System.arraycopy(buffer1, 0, buff.array(), buff.limit() - buff.position(), buff32)
        }
        (buff as Buffer).rewind()
    }

    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap, rotation: Int): Bitmap? {
        // A rotation of zero returns the input itself. Otherwise the input is recycled whenever a
        // new bitmap was made, so callers must use the returned one; a rotation of 90 turns a
        // 400x300 bitmap into 300x400.
        if (rotation == 0) return bitmap
        val matrix = Matrix()
        matrix.setRotate(rotation.toFloat())
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
        print("rotateBitmap(), before recycle(), availableMb=${DeviceUtils.getAvailableMemoryMb()}, width=${bitmap.width}, height=${bitmap.height}")
        if (result != bitmap) bitmap.recycle()
        print("rotateBitmap(), after recycle(), availableMb=${DeviceUtils.getAvailableMemoryMb()}")

        // If createBitmap handed back a recycled bitmap, this is reported to Logger and null is
        // returned.
        if (result.isRecycled) {
            Logger.recordException(IllegalStateException("rotateBitmap: result is recycled!"))
            return null
        }

        return result
    }


}
