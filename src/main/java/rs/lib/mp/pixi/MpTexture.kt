/*
 * Wraps one OpenGL ES 2D texture: it holds the pixel data, size and formats, creates the GL
 * object, uploads pixels, sets filtering and wrapping, and adds its GPU memory to the manager's
 * generation counter. Pixels arrive two ways: the secondary constructors fill size, components and
 * format and call createTexture at once, while the bitmap setter stores pixels and, if the GL
 * texture already exists, patches it with glTexSubImage2D. createGlTexture moves the sized format
 * into internalFormat and turns format into the matching unsized upload format, so format means
 * something different after creation. Uploads set mipmapsDirty, and bindToUnit regenerates mipmaps
 * lazily.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLES30
import app.render.gl.GlUtils
import bitmap.CachedBitmap
import app.analytics.Logger
import rs.core.event.ActionSignal
import rs.core.print
import rs.core.severe
import runtime.Clock
import debug.DebugFlags
import rs.lib.mp.pixi.TextureLoadTask.TextureListener
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

open class MpTexture(val textureManager: MpTextureManager, val flags: Int) {
    /**
     * Pixel bytes used by createGlTexture as the initial upload; filled by the raw-data
     * constructor or the bitmap setter and cleared by unloadData.
     */
    var data: ByteArray? = null
        private set
    /**
     * The getter is renamed so it does not clash with the explicit getWidth() below; -1 means the
     * size is not known yet, and createGlTexture may raise height to minHeight.
     */
    @get:JvmName("widthValue")
    var width = -1
        private set
    @get:JvmName("heightValue")
    var height = -1
        private set
    /**
     * Rows actually held by the bitmap data, set only by the bitmap setter; it can be less than
     * the allocated height when minHeight is used, and -1 makes createGlTexture skip the sub-image
     * upload.
     */
    private var dataHeight = -1
    /**
     * GL texture name; isCreated() treats any negative value as not created, and release resets it
     * to -1 only when a GL context is bound.
     */
    var textureId = -1
    private var target = GLES20.GL_TEXTURE_2D

    private var pixelType = GlUtils.unsignedByteType

    /**
     * Zero until createGlTexture copies format into it, so calculateGpuMemory before creation
     * counts plain components bytes per pixel.
     */
    private var internalFormat = 0
    /**
     * Before creation this holds the sized format picked by a constructor or the bitmap setter;
     * createGlTexture replaces it with the unsized one, e.g. GL_R8 becomes internalFormat GL_R8
     * and format GL_RED.
     */
    private var format = 0
    private var components = 0
    /**
     * Bytes this texture has added to textureManager.generation; every change subtracts the old
     * value before adding the new one so the manager's total stays balanced.
     */
    private var gpuMemory = 0

    /**
     * Set to true only by the bitmap setter; dispose reads it to decide whether unloadData runs.
     */
    var isDataSet = false
        protected set

    /**
     * When set, the texture is allocated with at least this height and the data is uploaded as a sub-image.
     */
    var minHeight = -1
        protected set

    var sourceIndex = -1
    /**
     * Set when pixels change so bindToUnit can regenerate mipmaps once, on the next bind, instead
     * of after every upload.
     */
    private var mipmapsDirty: Boolean = false

    var isDisposed = false
        private set
    @set:JvmName("setNameValue")
    var name: String? = null
    @set:JvmName("setListenerValue")
    var listener: TextureListener? = null

    /**
     * Explicit Java-style accessors exist next to the properties, whose accessors are given other
     * JVM names to avoid signature clashes.
     */
    fun getWidth(): Int = width

    fun getHeight(): Int = height

    fun setName(value: String?) {
        name = value
    }

    fun setListener(value: TextureListener?) {
        listener = value
    }

    fun setBitmap(value: CachedBitmap?) {
        bitmap = value
    }

    fun setUnit(value: Int) {
        unit = value
    }

    var isEnabled = false
    val manager: MpTextureManager
        get() = textureManager
    var scale = 1f

    /**
     * Whether this texture has been registered with the texture manager.
     */
    private var registered = false
    @set:JvmName("setBitmapValue")
    var bitmap: CachedBitmap? = null
        set(b) {
            // The field is stored before the null check, so assigning null clears the bitmap
            // without touching size, data, GL state or events.
            field = b
            if (b == null) {
                return
            }
            // Oversized bitmaps are shrunk in place before anything reads their size; e.g. a max
            // size of 4096 and an 8192x2048 bitmap give f = 0.5, fitScale 0.5 and a 4096x1024
            // bitmap.
            val maxTextureSize = GlCapabilities.maxTextureSize
            val d = max(b.width, b.height)
            if (d > maxTextureSize) {
                // Scale the bitmap down to fit the maximum texture size
                val f: Float = maxTextureSize.toFloat() / d
                fitScale = f
                b.resize(min((b.width * f).toInt(), maxTextureSize), min((b.height * f).toInt(), maxTextureSize), 1)
            }
            isDataSet = true
            width = b.width
            height = b.height

            dataHeight = height
            // Only 1- and 4-component bitmaps change format and components; any other count keeps
            // the previous values.
            when (b.components) {
                1 -> {
                    format = GLES20.GL_LUMINANCE
                    components = 1
                }
                4 -> {
                    format = GLES20.GL_RGBA
                    components = 4
                }
            }
            data = b.data
            isBitmapLoaded = true

            var grown = false
            // A bitmap taller than the requested minHeight raises minHeight to the bitmap height
            // and marks the allocation as grown, logging the mismatch instead of failing.
            if (minHeight != -1) {
                if (minHeight < height) {
                    minHeight = height
                    grown = true
                    Logger.warn("height", height.toString())
                    Logger.warn("minHeight", minHeight.toString())
                    Logger.recordException(IllegalStateException("minHeight < height"))
                }
            }

            // Registration happens at most once, whether it comes first from here or from
            // createGlTexture.
            if (!registered) {
                textureManager.registerTexture(this)
                registered = true
            }
            // When the GL texture does not exist yet, only the fields are updated; the pixels
            // reach the GPU later through createGlTexture.
            if (isCreated()) {
                GLES20.glBindTexture(target, textureId)
                // A texture that already exists is patched, and reallocated only when minHeight
                // had to grow. The new bitmap must be no wider than the allocated width, and its
                // format must match the one used at creation.
                if (grown) {
                    textureManager.generation -= gpuMemory
                    GLES20.glTexImage2D(target, 0, internalFormat, width, minHeight, 0, format, pixelType, null)
                    gpuMemory = calculateGpuMemory()
                    textureManager.generation += gpuMemory
                }
                // Only dataHeight rows are written, starting at the origin, so rows below them in
                // a taller minHeight allocation keep their previous contents.
                GLES20.glTexSubImage2D(target, 0, 0, 0, width, dataHeight, format, pixelType, b.data?.let { ByteBuffer.wrap(it) })
                mipmapsDirty = true
            }
            // Listeners are notified after every non-null bitmap, whether or not the GPU copy was
            // updated.
            events.emit()
        }
    val events: ActionSignal
    val attributes = TextureAttributes()
    @set:JvmName("setUnitValue")
    var unit = 1
    /**
     * Factor the last bitmap was shrunk by to fit the maximum texture size; stays 1 when it fit.
     */
    var fitScale = 1f
        private set
    var extraFlags = 0

    /**
     * Set by the bitmap setter and never cleared, so isLoaded stays true even after unloadData.
     */
    protected var isBitmapLoaded: Boolean = false
        private set

    val isCreated: Boolean
        @JvmName("isCreatedValue") get() = isCreated()

    /**
     * A GL name of 0 counts as created, since only negative values mean no texture.
     */
    fun isCreated(): Boolean {
        return textureId >= 0
    }

    init {
      events = ActionSignal()
    }

    /**
     * Allocates an empty texture of the given size; nothing is uploaded because data is still null
     * when createTexture runs.
     */
    constructor(
        name: String,
        manager: MpTextureManager,
        width: Int,
        height: Int,
        components: Int,
        flags: Int,
        dataType: Int
    ) : this(manager, flags) {
        this.name = name
        target = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.components = components
        // dataType: 1 - 16-bit float, 2 - 32-bit float, otherwise 8-bit
        format = when (components) {
            // Eight-bit 3- and 4-component textures use the unsized GL_RGB and GL_RGBA, while 1-
            // and 2-component ones use sized GL_R8 and GL_RG8.
            1 -> when (dataType) {
                1 -> GLES30.GL_R16F
                2 -> GLES30.GL_R32F
                else -> GLES30.GL_R8
            }
            2 -> when (dataType) {
                1 -> GLES30.GL_RG16F
                2 -> GLES30.GL_RG32F
                else -> GLES30.GL_RG8
            }
            3 -> when (dataType) {
                1 -> GLES30.GL_RGB16F
                2 -> GLES30.GL_RGB32F
                else -> GLES20.GL_RGB
            }
            4 -> when (dataType) {
                1 -> GLES30.GL_RGBA16F
                2 -> GLES30.GL_RGBA32F
                else -> GLES20.GL_RGBA
            }
            else -> throw IllegalArgumentException("Wrong components number = $components")
        }
        // Both 16-bit and 32-bit float data types are uploaded as float pixels; every other
        // dataType uses unsigned bytes.
        pixelType = when (dataType) {
            1, 2 -> GlUtils.floatType
            else -> GlUtils.unsignedByteType
        }
        // The GL texture is made right away, so a bound GL context is needed here; without one
        // createGlTexture logs and returns false and textureId stays -1.
        createTexture()
    }

    /**
     * Wraps caller-supplied 8-bit pixels, read as width × height × components tightly packed
     * bytes, and uploads them at once through createTexture.
     */
    constructor(
        manager: MpTextureManager,
        width: Int,
        height: Int,
        components: Int,
        mpData: ByteArray,
        flags: Int
    ) : this(manager, flags) {
        target = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.components = components
        pixelType = GlUtils.unsignedByteType
        data = mpData
        format = when (components) {
            1 -> GLES30.GL_R8
            2 -> GLES30.GL_RG8
            3 -> GLES20.GL_RGB
            4 -> GLES20.GL_RGBA
            else -> throw IllegalArgumentException("Wrong components number = $components")
        }
        createTexture()
    }

    /**
     * The bitmap reference is dropped later on the main clock rather than here; the setter's null
     * branch returns early, so no event fires.
     */
    fun unloadData() {
      data = null
      Clock.main().post { bitmap = null }
    }

    fun markMipmapsDirty() {
      mipmapsDirty = true
    }

    /**
     * Resizes this texture to the given size
     */
    fun resize(width: Int, height: Int) {
        // Resizing a created texture reallocates it with no data, so its previous pixels are gone
        // and must be uploaded again.
        if (isCreated()) {
            if (this.width == width && this.height == height) {
                return
            }
            if (target == GLES20.GL_TEXTURE_2D) {
                textureManager.generation -= gpuMemory
                gpuMemory = 0
                this.width = width
                this.height = height
                // Sizes over the maximum are logged and clamped per side, e.g. a max of 4096 and
                // resize(8192, 100) allocate 4096x100.
                if (max(width, height) > GlCapabilities.maxTextureSize) {
                    severe("Texture.resize() texture " + name + " size greater than maximum size (" + width + "x" + height + ")")
                    this.width = min(this.width, GlCapabilities.maxTextureSize)
                    this.height = min(this.height, GlCapabilities.maxTextureSize)
                }

                GLES20.glBindTexture(target, textureId)
                GLES20.glTexImage2D(target, 0, internalFormat, this.width, this.height, 0, format, pixelType, null)
                if (DebugFlags.enabled) {
                    GlUtils.checkError("Texture.resize()")
                }
                gpuMemory = calculateGpuMemory()
                textureManager.generation += gpuMemory
            }
        } else {
            // Before creation the new size is stored and the texture is created at that size.
            this.width = width
            this.height = height
            createTexture()
        }
    }

    /**
     * Applies to whichever texture is bound; createGlTexture calls it after the base level is
     * allocated, which the mipmap generation below needs.
     */
    protected fun applyFilters() {
        // flags: 1 - nearest, 2 - linear, 8 - mipmapped, 0x10 - anisotropic, 0x20 - repeat
        if ((flags and 8) != 0) {
            if ((flags and 2) != 0) {
                /*
                 * Linear Filtering
                 */
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST)
            } else if ((flags and 1) != 0) {
                /*
                 * Nearest Filtering
                 */
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST)
            } else {
                /*
                 * Linear Mipmaping
                 */
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
            }
            // set the texture to use hardware mipmap generation.
            GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST)
            // Mipmaps are built here at setup, so the dirty flag is cleared and the first
            // bindToUnit skips regeneration.
            GLES20.glGenerateMipmap(target)
            mipmapsDirty = false
            // Anisotropy is only set for mipmapped textures, and skipped when the reported maximum
            // is zero or less.
            if ((flags and 0x10) != 0) {
                val maxAnisotropy = GlCapabilities.maxAnisotropy
                if (maxAnisotropy > 0) {
                        // GL_TEXTURE_MAX_ANISOTROPY_EXT
                        GLES20.glTexParameterf(target, 34046, maxAnisotropy.toFloat())
                }
            }
        } else {
            if ((flags and 1) != 0) {
                /*
                 * Nearest Filtering
                 */
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
            } else {
                /*
                 * Linear Filtering
                 */
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            }
        }

        // Repeat wrapping is chosen by flag 0x20, otherwise both axes clamp to the edge.
        if ((flags and 0x20) != 0) {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
        } else {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }

        if (DebugFlags.enabled) {
            GlUtils.checkError("applyFilters() \"$name\" ${width}x$height")
        }
    }

    /**
     * Leaves the given unit active with this texture bound; the unit field is not consulted.
     */
    fun bindToUnit(unit: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(target, textureId)

        /*
        Re-generate mipmaps if data has changed
         */
        if (mipmapsDirty && (flags and 8) != 0) {
            GLES20.glGenerateMipmap(target)
            mipmapsDirty = false
        }
    }

    fun checkTexture() {
        // Only logs; a failed check does not recreate or release the texture.
        if (!GLES20.glIsTexture(textureId)) {
            severe("Texture.check() glIsTexture() failed ($name)")
        }
    }

    /**
     * Estimates bytes from the current size and internalFormat, counting every mip level when flag
     * 8 is set.
     */
    fun calculateGpuMemory(): Int {
        // Bytes per pixel start at the component count and are doubled for 16-bit float formats or
        // quadrupled for 32-bit ones; RGB565 is fixed at 2.
        var bpp = components;
        if (internalFormat == GLES30.GL_R16F || internalFormat == GLES30.GL_RG16F ||
                internalFormat == GLES30.GL_RGB16F ||
                internalFormat == GLES30.GL_RGBA16F) {
            bpp *= 2;
        } else if (internalFormat == GLES30.GL_R32F || internalFormat == GLES30.GL_RG32F ||
                internalFormat == GLES30.GL_RGB32F ||
                internalFormat == GLES30.GL_RGBA32F) {
            bpp *= 4;
        } else if (internalFormat == GLES20.GL_RGB565) {
            bpp = 2;
        }

        // Local copies, so halving for mip levels leaves the width and height fields alone.
        var width = width
        var height = height
        var memory = width * height * bpp;

        if ((flags and 8) != 0) {
            // add every mip level, each one halves both sides
            while (width > 1 || height > 1) {
                width /= 2;
                height /= 2;
                memory += width * height * bpp;
            }
        }

        return memory;
    }


    /**
    Creates texture and sets filtering
     */
    open fun createTexture() = createGlTexture(data)

    /**
     * Returns true without uploading anything when the texture already exists, and false only when
     * no GL context is bound.
     */
    protected fun createGlTexture(data: ByteArray?): Boolean {
        if (isCreated()) {
            return true
        }
        if (!textureManager.renderer.isGlContextBound) {
            severe("MpTexture.createGlTexture() - gl context not bound")
            return false
        }

        if (DebugFlags.enabled) {
            textureManager.renderer.checkpoint("createGlTexture()")
            GlUtils.checkError("MpTexture.createGlTexture() \"" + name + "\" " + width + "x" + height)
        }

        // Warn about texture sizes that are not a power of two
        if ((flags and 2) == 0 || (flags and 0x2d) != 0) {
            val w = width.toUInt()
            val h = height.toUInt()
            if (w == 0u || (w and (w - 1u)) != 0u || h == 0u || (h and (h - 1u)) != 0u) {
                print("MpTexture.createGlTexture() texture \"" + name + "\" size is non power of two (" + width + "x" + height + ")")
            }
        }
        // An oversized texture is logged but creation still goes ahead at the requested size.
        if (max(width, height) > GlCapabilities.maxTextureSize) {
            severe("MpTexture.createGlTexture() texture " + name + " is larger than maximum (" + width + "x" + height + ")")
        }

        // The order matters: internalFormat must take the sized format before format is
        // overwritten with its unsized form.
        internalFormat = format
        format = toUnsizedFormat(internalFormat)
        val ids = intArrayOf(0)
        GLES20.glGenTextures(1, ids, 0)
        textureId = ids[0]
        GLES20.glBindTexture(target, textureId)

        // One-byte row alignment lets tightly packed rows be read, such as a 5-pixel RGB row of 15
        // bytes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        if (minHeight == -1) {
            // normal case
            GLES20.glTexImage2D(target, 0, internalFormat, width, height, 0, format, pixelType, if (data != null) ByteBuffer.wrap(data) else null)
            if (DebugFlags.enabled) {
                GlUtils.checkError("createGlTexture() \"" + name + "\" ${width}x$height")
            }
        } else {
            // texture was created with minimum size
            height = max(height, minHeight)
            minHeight = max(minHeight, dataHeight)
            GLES20.glTexImage2D(target, 0, internalFormat, width, height, 0, format, pixelType, null)
            if (dataHeight != -1) {
                // if there is data passed - push it into the texture
                GLES20.glTexSubImage2D(target, 0, 0, 0, width, dataHeight, format, pixelType, if (data != null) ByteBuffer.wrap(data) else null)
            }
            if (DebugFlags.enabled) {
                GlUtils.checkError("createGlTexture() \"" + name + "\" ${width}x$height")
            }
        }
        // Filters are applied while this texture is still bound from the allocation above.
        applyFilters()
        if (!registered) {
            textureManager.registerTexture(this)
            registered = true
        }
        // Memory is added to the manager's counter only after the GL texture exists, and resize
        // and release subtract it again.
        val mem = calculateGpuMemory()
        gpuMemory += mem
        textureManager.generation += gpuMemory
        return true
    }

    /**
     * Deletes the GL texture only with a bound context, but always removes its memory from the
     * manager's counter; the Kotlin object stays usable and registered.
     */
    fun release() {
        if (textureId != -1) {
            if(textureManager.renderer.isGlContextBound){
                val ids = intArrayOf(textureId)
                GLES20.glDeleteTextures(1, ids, 0)
                textureId = -1
            }
        }

        textureManager.generation -= gpuMemory
        gpuMemory = 0

        if (LogConfig.enabled) {
            print("Unregister texture, " + width + "x" + height + ", gpumem=" + 0 + ", name=" + name + ", renderer.name=" + textureManager.renderer.name)
        }
    }

    /**
     * Repeated calls return at once; the onDispose hook runs before the listener is cleared and
     * the texture is unregistered.
     */
    open fun dispose() {
        if (isDisposed) {
            return
        }
        if (isDataSet) {
            unloadData()
        }
        onDispose()
        listener = null
        isDisposed = true
        textureManager.unregisterTexture(this)
    }

    protected open fun onDispose() {}
    /**
     * Draws given bitmap into this texture at the given row (y position).
     */
    fun drawSubTexture(subRsBitmap: CachedBitmap, y: Int) {
        val subWidth: Int = subRsBitmap.width;
        val subHeight: Int = subRsBitmap.height;
                val w = subWidth.toUInt()
                val h = subHeight.toUInt()
                // Size problems are only logged; the upload still happens.
                if (w == 0u || (w and (w - 1u)) != 0u || h == 0u || (h and (h - 1u)) != 0u) {
                    severe("MpTexture.drawGlSubTexture() bitmap size is non power of two (" + subWidth + "x" + subHeight + "), parent.name=" + name);
                }
                if (max(subWidth, subHeight) > GlCapabilities.maxTextureSize) {
                    severe("MpTexture.drawGlSubTexture() texture is larger than maximum (" + subWidth + "x" + subHeight + "), parent.name=" + name);
                }
        if (DebugFlags.enabled) {
            textureManager.renderer.checkpoint("drawGlSubTexture()")
            GlUtils.checkError("MpTexture.drawGlSubTexture() parent.name=\"" + name + "\" " + subWidth + "x" + subHeight)
        }
        bindToUnit(0)
        // mipmapsDirty is not set here, so mipmaps reflect this write only after another call
        // marks them dirty.
        GLES20.glTexSubImage2D(target, 0, 0, y, subWidth, subHeight, GLES20.GL_RGBA, GlUtils.unsignedByteType, subRsBitmap.data?.let { ByteBuffer.wrap(it) });
        if (DebugFlags.enabled) {
            GlUtils.checkError("drawGlSubTexture() parent.name=$name ${subWidth}x$subHeight")
        }
    }


    /**
     * Returns the unsized format for the given internal format
     */
    private fun toUnsizedFormat(internalFormat: Int): Int {
        // Formats without a sized float or 8-bit counterpart listed here, such as GL_RGBA or
        // GL_LUMINANCE, are returned unchanged.
        return when(internalFormat) {
            GLES30.GL_RG8 -> GLES30.GL_RG
            GLES30.GL_R8 -> GLES30.GL_RED
            GLES30.GL_R16F -> GLES30.GL_RED
            GLES30.GL_R32F -> GLES30.GL_RED
            GLES30.GL_RG16F -> GLES30.GL_RG
            GLES30.GL_RG32F -> GLES30.GL_RG
            GLES30.GL_RGB16F -> GLES20.GL_RGB
            GLES30.GL_RGB32F -> GLES20.GL_RGB
            GLES30.GL_RGBA16F -> GLES20.GL_RGBA
            GLES30.GL_RGBA32F -> GLES20.GL_RGBA
            else -> internalFormat
        }
    }

    companion object

    /** The texture has its pixels: a bitmap was set on it, or the GL texture is made. */
    val isLoaded: Boolean
        get() = isBitmapLoaded || isCreated()
}
