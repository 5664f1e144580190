/*
 * A cloud sprite made of one texture child. Its scale comes from the host's perspective for the
 * cloud's pseudo-z. It also holds an optional CloudAnimation, which it disposes together with
 * itself. Width and height report the body size times scaleX, so a cloud looks smaller as its
 * pseudo-z grows.
 */
package app.clouds

import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureDisplayObject

class Cloud(private val host: CloudHost, texture: AtlasUvMapper?): DisplayObjectContainer() {
    lateinit var body: TextureDisplayObject
    private var shadow: CloudAnimation? = null

    override fun doDispose() {
        shadow?.dispose()
        shadow = null
    }

    override fun getHeight(): Float =
        body.height * scaleX

    private var cloudZ: Float = 0f

    override fun getPseudoZ(): Float = cloudZ

    /**
     * The scale is perspectiveScale / v. With perspectiveScale 4000 and v 1000, the cloud is drawn
     * at scale 4.
     */
    override fun setPseudoZ(v: Float) {
        val scale = host.scaleForPseudoZ(v)
        scaleX = scale
        scaleY = scale
        cloudZ = v
    }

    override fun getWidth(): Float =
        body.width * scaleX

    fun getShadow(): CloudAnimation? = shadow

    /**
     * Horizontal speed in pixels per second for this cloud. For example, scale 4 with wind -12
     * gives -48, so nearer clouds drift faster.
     */
    val windDisplacement: Float get() = host.scaleForPseudoZ(pseudoZ) * host.getWindSpeed()

    fun setShadow(shadow: CloudAnimation?) {
        this.shadow = shadow
    }

    // The cloud manager and the animation read the cloud under these names.

    var animation: CloudAnimation?
        get() = shadow
        set(value) {
            shadow = value
        }

    val image: TextureDisplayObject
        get() = body

    val speed: Float
        get() = windDisplacement

    init {
        body = TextureDisplayObject(texture)
        body.name = "cloud_body"
        addChild(body)
    }
}
