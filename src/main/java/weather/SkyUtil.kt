package weather

import weather3.Sky

object SkyUtil {
    /**
     * Whether the sky holds no reading: none at all, or no cloud cover given by the answer (the
     * condition under which the weather icons' cloud reading is invalid too).
     */
    @JvmStatic
    fun isEmpty(sky: Sky?): Boolean = sky == null || !sky.clouds.isProvided() || sky.clouds.value == null
}
