package rs.lib.mp.pixi

/**
 * A plain coloured rectangle of the display tree, drawn by the sprite batch as one untextured
 * quad. Corners run (0,0), (w,0), (w,h), (0,h); each corner has its own colour (white unless set),
 * which is passed through the colour transform when drawn, so color = ... fills the box with one
 * flat colour.
 */
open class ColorBox : DisplayObjectContainer() {
    private var boxWidth = 0f
    private var boxHeight = 0f
    val vertices = FloatArray(8)
    private val vertexColors = FloatArray(16) { 1f }
    private val cornerColors = FloatArray(16)
    var flags = 0
    var mode = 1

    init {
        isRenderable = true
        updateVertices()
    }

    private fun updateVertices() {
        vertices[0] = 0f
        vertices[1] = 0f
        vertices[2] = boxWidth
        vertices[3] = 0f
        vertices[4] = boxWidth
        vertices[5] = boxHeight
        vertices[6] = 0f
        vertices[7] = boxHeight
    }

    override fun getWidth(): Float = boxWidth

    override fun setWidth(value: Float) {
        boxWidth = value
        updateVertices()
    }

    override fun getHeight(): Float = boxHeight

    override fun setHeight(value: Float) {
        boxHeight = value
        updateVertices()
    }

    override fun setSize(width: Float, height: Float) {
        boxWidth = width
        boxHeight = height
        updateVertices()
    }

    /** Corner v (0..3) is placed at (x, y); a later size change moves the corners back. */
    fun setVertexPosition(v: Int, x: Float, y: Float) {
        vertices[v * 2] = x
        vertices[v * 2 + 1] = y
    }

    /** Corner v (0..3) gets the rgb colour with the given alpha. */
    fun setVertexColor(v: Int, color: Int, alpha: Float = 1f) {
        val i = v * 4
        vertexColors[i] = ((color shr 16) and 0xff) / 255f
        vertexColors[i + 1] = ((color shr 8) and 0xff) / 255f
        vertexColors[i + 2] = (color and 0xff) / 255f
        vertexColors[i + 3] = alpha
    }

    /** Corner v (0..3) gets the colour with the alpha of its top byte, e.g. -0x1000000 is opaque black. */
    fun setVertexColorArgb(v: Int, argb: Int) {
        setVertexColor(v, argb, ((argb ushr 24) and 0xff) / 255f)
    }

    fun setVertexColorWithAlpha(v: Int, color: Int, alpha: Float) {
        setVertexColor(v, color, alpha)
    }

    /**
     * The corner colours r, g, b, a (4 per corner) after the colour transform: this box's own, or
     * its parent's composite where the box has none.
     */
    val colors: FloatArray
        get() {
            val ct = colorTransform ?: parent?.getCompositeColorTransform()
            for (i in 0 until 16) {
                val c = i % 4
                cornerColors[i] = if (ct == null) vertexColors[i] else vertexColors[i] * ct[c] + ct[c + 4]
            }
            return cornerColors
        }

    override fun wantHitTest(): Boolean = true

    /** Hit inside the box, edges included; a hit rect, when set, takes precedence. */
    override fun hitTest(x: Float, y: Float): Boolean {
        if (hitRect != null) return super.hitTest(x, y)
        return x >= 0f && x <= boxWidth && y >= 0f && y <= boxHeight
    }
}
