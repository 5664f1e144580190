/*
 * A GL texture whose pixels come from a bitmap, found either by a file path or by a
 * ResourceLocator. The path and locator constructors name the texture after its source and
 * renderer, and install a factory that creates a BitmapLoadTask for this texture. Once the bitmap
 * has loaded, createTexture uploads the data to GL, unloads the CPU-side data and reports the
 * texture id and size to native code. The getters expose the source so the load task can build its
 * bitmap request.
 */
package pixi.texture

import resource.ResourceLocator
import app.analytics.Logger
import rs.core.print
import rs.lib.android.RsAndroidNative
import rs.lib.mp.pixi.LogConfig
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpTextureManager

class AndroidBitmapTexture : MpTexture {
    private var path: String? = null
    private var locator: ResourceLocator? = null

    /**
     * Every other constructor chains to this one, so isDataSet is true for every instance.
     */
    constructor(manager: MpTextureManager, flags: Int) : super(manager, flags) {
        isDataSet = true
    }

    constructor(manager: MpTextureManager, path: String, flags: Int, unit: Int) : this(manager, flags) {
        this.path = path
        name = path + ", renderer=" + manager.renderer.name
        this.unit = unit
        listener = BitmapLoadTask.TextureLoadTaskFactory(this)
    }

    constructor(manager: MpTextureManager, locator: ResourceLocator, flags: Int, unit: Int) : this(manager, flags) {
        // This reads the field, which is still null here, so an empty prefix is used before
        // the locator.
        val path = path ?: ""
        val name = manager.renderer.name
        this.name = "$path$locator, renderer=$name"
        this.locator = locator
        this.unit = unit
        listener = BitmapLoadTask.TextureLoadTaskFactory(this)
    }

    override fun createTexture(): Boolean {
        // An already created texture is only reported to native code again, with no new upload.
        if (isCreated()) {
            RsAndroidNative.onTextureLoad(extraFlags, textureId, width, height)
            return true
        }
        // Returns false until the bitmap has loaded, so a caller can try again later.
        if (!this.isBitmapLoaded) return false
        // A loaded texture without bitmap or data is a hard failure: the source details go to the
        // logger as extras before the throw.
        if (bitmap == null || data == null) {
            Logger.setExtra("path", this.path)
            Logger.setExtra("name", name)
            Logger.setExtra("resource", this.locator.toString())
            throw NullPointerException("bitmap is null")
        }
        if (LogConfig.enabled) {
            print("buildGlTextureFromRsBitmap(), path=$path, texture.filter=$flags, name=$name")
        }
        val result = createGlTexture(data)
        // Runs after the upload, so data must not be used again once createTexture has succeeded.
        unloadData()
        RsAndroidNative.onTextureLoad(extraFlags, textureId, width, height)
        return result
    }

    fun getPath(): String? {
        return path
    }

    fun getLocator(): ResourceLocator? {
        return locator
    }
}
