package app.fenneren

import bitmap.CachedBitmap
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.TextureLoadTask
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Loads one grey map of a photo landscape (depth map, parallax map, water mask) from the
 * landscape's files into [texture], through a [GrayscaleTextureLoadTask] child.
 * [format] is the pixel layout the map is kept in (CachedBitmap.type codes: 1 one byte a pixel,
 * 5 four bytes a pixel); 0 keeps what the loader made.
 */
class MapTextureLoadTask(
    texture: MpTexture,
    landscapeInfo: LandscapeInfo,
    fileName: String,
    private val format: Int
) : TextureLoadTask() {

    init {
        this.texture = texture
        name = "MapTextureLoadTask, url=${landscapeInfo.id}/$fileName"
        userCanRetryAfterError = true
        add(GrayscaleTextureLoadTask(texture, landscapeInfo, fileName))
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled || error != null) return
        val texture = requireTexture()
        val bitmap: CachedBitmap = texture.bitmap ?: return
        if (format == 1 && bitmap.type != 1) {
            texture.setBitmap(bitmap.original())
        }
    }

    /**
     * The texture's reload factory: each build makes a new task for the same file.
     */
    class MaskTaskBuilder(
        private val texture: MpTexture,
        private val landscapeInfo: LandscapeInfo,
        private val fileName: String
    ) : TextureLoadTask.TextureListener() {
        private var format = 0

        fun setFormat(format: Int) {
            this.format = format
        }

        override fun build(): TextureLoadTask {
            return MapTextureLoadTask(texture, landscapeInfo, fileName, format)
        }
    }
}
