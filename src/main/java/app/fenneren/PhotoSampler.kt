/*
 * Derives power-of-two decode sample sizes from an image's header. The native image API fills slot
 * 0 with the width and slot 1 with the height. Both methods return 1 when the header cannot be
 * read.
 */
package app.fenneren

import app.natives.WindService
import graphics.math.CurveMath
import math.MathUtils

object PhotoSampler {
    /**
     * The width is divided by 1920, floored, rounded down to a power of two and capped at 16.
     */
    fun getPhotoSampleSize(photoByteArray: ByteArray): Int {
        val infoArray = intArrayOf(0, 0, 0)
        val ok = WindService.instance.getNativeApi().getImageApi().getBasicInfo(photoByteArray, infoArray)
        if (!ok) return 1
        val maxPhotoSize = Math.max(1080, 1920).toFloat()
        val ratio = infoArray[0].toFloat() / maxPhotoSize
        return Math.min(CurveMath.floorPowerOfTwo(Math.floor(ratio.toDouble()).toInt()), 16)
    }

    fun getSampleSizeForSize(photoByteArray: ByteArray, minWidth: Int, minHeight: Int): Int {
        val infoArray = intArrayOf(0, 0, 0)
        val ok = WindService.instance.getNativeApi().getImageApi().getBasicInfo(photoByteArray, infoArray)
        if (!ok) return 1
        if (infoArray[1] < minHeight || infoArray[0] < minWidth) return 1
        return CurveMath.nextPowerOfTwo(MathUtils.floorFloatToInt(infoArray[0].toFloat() / minWidth), false)
    }
}
