/*
 * Encodes a bitmap as a PNG byte array, throwing IllegalStateException when Bitmap.compress
 * reports failure.
 */
package app.tiles.render

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

fun toPngBuffer(bitmap: Bitmap): ByteArray {
    return compressToPng(bitmap)
}

private fun compressToPng(bitmap: Bitmap): ByteArray {
    val outputStream = ByteArrayOutputStream()
    val success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
    check(success)
    return outputStream.toByteArray()
}
