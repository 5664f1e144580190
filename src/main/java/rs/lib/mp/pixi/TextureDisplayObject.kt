/*
 * A renderable display object for one atlas region, given through an AtlasUvMapper, with
 * per-vertex color data and optional corner positions for four vertices. Its size is the texture
 * frame divided by the texture's fitScale, times the scale, unless corners have been set; then the
 * corner rectangle times the scale is used. Scale set through setScale is multiplied by the
 * texture's own scale unless scaleFixed is set. Horizontal mirroring is a negative scaleX kept in
 * step by flipSign, and updateColorTransform writes the combined color transform into the vertex
 * arrays.
 */
package rs.lib.mp.pixi

import color.ColorTransforms
import kotlin.math.abs
import kotlin.math.max

open class TextureDisplayObject(texture: AtlasUvMapper?, private val scaleFixed: Boolean = false) :
    DisplayObjectContainer(), Sized {

  private var _texture: AtlasUvMapper? = texture

  private var mirrored: Boolean = false

  /**
   * Four multipliers per vertex, with vertex v starting at index v*4, written by setVertexColor.
   */
  var colorMultiplier: FloatArray = floatArrayOf(
    1f, 1f, 1f, 1f,
    1f, 1f, 1f, 1f,
    1f, 1f, 1f, 1f,
    1f, 1f, 1f, 1f
  )
    private set

  /**
   * Same layout as colorMultiplier, holding the additive part of the color transform.
   */
  var colorOffset: FloatArray = floatArrayOf(
    0f, 0f, 0f, 0f,
    0f, 0f, 0f, 0f,
    0f, 0f, 0f, 0f,
    0f, 0f, 0f, 0f
  )
    private set

  /**
   * Corner positions, an x and y pair for each of the four corners
   */
  var corners: FloatArray? = null
    private set

  @JvmField
  var flags: Int = 0

  /**
   * It is -1 while mirrored and 1 otherwise; setScale multiplies it into scaleX so that a scale
   * change keeps the flip.
   */
  private var flipSign = 1f

  /**
   * Defines whether to scale proportionally when width is changed
   */
  private var proportional: Boolean = false

  /**
   * While set to 1, the texture's own value is used
   */
  fun setMode(value: Int) {
    mode = value
  }

  @set:JvmName("setModeValue")
  var mode: Int = 1
    get() {
      // With no texture the getter reports 1; any stored value other than 1 is returned unchanged.
      if (field == 1) {
        val texture = _texture ?: return 1
        return texture.texture.flags
      }
      return field
    }

  init {
    // flipSign is still 1 here, so the multiply leaves the texture-based scaleX unchanged.
    super.isRenderable = true
    val texture = texture
    if (texture != null) {
      if (!scaleFixed) {
        super.setScale(texture.texture.scale)
        super.setScaleX(super.getScaleX() * flipSign)
      }
    }
  }

  override fun setSize(value: Float, value2: Float) {
    // Corners go in order top-left, top-right, bottom-right, bottom-left. setSize(100, 50) stores
    // 0,0,100,0,100,50,0,50, and scale 1 makes getWidth return 100 and getHeight return 50.
    setCorner(0, 0f, 0f)
    setCorner(1, value, 0f)
    setCorner(2, value, value2)
    setCorner(3, 0f, value2)
    super.setScale(1f)
  }

  override fun doAdded() {
    val texture = _texture
    if (texture != null) {
      // Adding to the display list throws when the texture's manager does not hold it, and the
      // message lists every texture the manager does hold.
      if (!texture.texture.manager.containsTexture(texture.texture)) {
        val sb = StringBuilder()
        for (base in texture.texture.manager.textures) {
          sb.append("texture, name=${base.name}, hash=${base.hashCode()}\n")
        }
        var text = "texture is not registered, texture.name=${texture.texture.name}, disposed=${texture.texture.isDisposed}, baseTexture=${texture.texture.hashCode()}"
        text += "\ntextures...\n$sb"
        throw RuntimeException(text)
      }
    }
    super.doAdded()
  }

  override fun getHeight(): Float {
    val corners = corners
    if (corners != null) {
      // Indices 5 and 3 are the y values of the bottom-right and top-right corners; a negative
      // difference counts as 0.
      return getScale() * max(0f, corners[5] - corners[3])
    }
    val texture = _texture
    if (texture != null) {
      val frame = texture.frame
      // With frame height 64, fitScale 0.5 and scaleY 1, the height is 128; abs keeps a negative
      // scale from giving a negative size.
      return (abs(getScaleY() * frame.height / textureScale))
    }
    return 0f
  }

  override fun setHeight(value: Float) {
    val width = getWidth()
    // The current width is divided back to its unscaled value so that only the height changes once
    // scaleY is reset to 1.
    val w = width / getScale()
    setCorner(0, 0f, 0f)
    setCorner(1, w, 0f)
    setCorner(2, w, value)
    setCorner(3, 0f, value)
    setScaleY(1f)
  }


  override fun getWidth(): Float {
    val corners = corners
    if (corners != null) {
      return getScale() * max(0f, corners[2] - corners[0])
    }
    val texture = _texture
    if (texture != null) {
      val frame = texture.frame
      return (abs(getScale() * frame.width / textureScale))
    }
    return 0f
  }

  override fun setWidth(value: Float) {
    var proportionScale = 1f
    if (proportional) {
      if (value != 0f) {
        proportionScale = value / value
      }
    }
    // The height is taken back to its unscaled value before the corners are rewritten; corner 0
    // keeps whatever it held.
    val h = getHeight() / getScaleY() * proportionScale
    setCorner(1, value, 0f)
    setCorner(2, value, h)
    setCorner(3, 0f, h)
    setScaleX(1f)
  }

  override fun getScale(): Float {
    return super.getScale()
  }

  override fun setScale(value: Float) {
    val texture = _texture
    if (!scaleFixed && texture != null) {
      // With texture scale 2, setScale(1.5) stores 3, and while mirrored the next line turns
      // scaleX into -3.
      super.setScale(value * this.texture.texture.scale)
    } else {
      super.setScale(value)
    }
    setScaleX(getScaleX() * flipSign)
  }

  override fun hitTest(x: Float, y: Float): Boolean {
    // Without a hitRect, the test is strict, so points on the edges count as outside; for width
    // 10, x=0 and x=10 both miss.
    if (hitRect != null) {
      return super.hitTest(x, y)
    }
    val width = this.width
    val height = this.height
    val x0 = 0f
    val y0 = 0f
    return x > x0 && x < x0 + width && y > y0 && y < y0 + height
  }

  @get:JvmName("textureValue")
  val texture: AtlasUvMapper
    get() = checkNotNull(_texture)

  fun getTexture(): AtlasUvMapper = texture


  val textureScale: Float
    get() = texture.texture.fitScale


  fun isReady(): Boolean {
    val texture = _texture ?: return false
    // Returns false when no texture is set; otherwise the texture's isEnabled decides.
    return texture.texture.isEnabled
  }

  fun setTexture(value: AtlasUvMapper) {
    updateTexture(value)
  }

  /**
   * Replaces the texture unless it is the same one.
   */
  fun updateTexture(value: AtlasUvMapper?) {
    val texture = _texture
    // Setting the same mapper again returns early; a null value clears the texture.
    if (texture == value) return
    this._texture = value
  }


  fun setVertexColor(v: Int, value: FloatArray) {
    // value holds eight numbers: the first four go to colorMultiplier and the last four to
    // colorOffset. For v=2, indices 8 to 11 are written.
    val vi = v * 4
    colorMultiplier[vi] = value[0]
    colorMultiplier[vi + 1] = value[1]
    colorMultiplier[vi + 2] = value[2]
    colorMultiplier[vi + 3] = value[3]

    colorOffset[vi] = value[4]
    colorOffset[vi + 1] = value[5]
    colorOffset[vi + 2] = value[6]
    colorOffset[vi + 3] = value[7]
  }

  /**
   * Creates the corners array on first use
   */
  fun setCorner(v: Int, x: Float, y: Float) {
    var corners = corners
    if (corners == null) {
      corners = FloatArray(8)
      corners?.let {
        this.corners = corners
      }
    }
    corners?.let {
      // Corner v occupies indices v*2 and v*2+1, so v runs from 0 to 3; corner 2 lands at indices
      // 4 and 5.
      val vi = v * 2
      corners[vi] = x.toFloat()
      corners[vi + 1] = y.toFloat()
    }
  }


  fun setFlipped(value: Boolean) {
    // Repeating the current state does nothing; otherwise a texture is required, since the texture
    // getter throws without one.
    if (mirrored == value) return
    val texture = texture
    val frame = texture.frame
    if (value) {
      this.flipSign = -1.0f
    } else {
      this.flipSign = 1.0f
    }
    setScaleX(flipSign * abs(getScaleX()))
    // While flipped, pivotX becomes the frame width in display units, so frame width 32 with
    // fitScale 0.5 gives 64; unflipped it is 0.
    pivotX = if (value) frame.width / this.textureScale else 0f
    mirrored = value
  }

  override fun updateColorTransform() {
    var ct = colorTransform
    val parent = parent
    // The parent's combined transform is used alone when this object has none, and this object's
    // own transform is used alone when the parent has none. When both exist, they are concatenated
    // into a composite array that is created once and reused.
    var cst = parent?.compositeColorTransform
    if (cst == null) {
      cst = ct
      compositeColorTransform = null
    } else if (ct == null) {
      compositeColorTransform = null
    } else {
      if (compositeColorTransform == null) {
        compositeColorTransform = ColorTransforms.create()
      }
      cst = ColorTransforms.concat(ct, cst, compositeColorTransform)
    }
    isColorTransformInvalid = false
    // When neither transform exists, the vertex colors keep their previous values.
    if (cst == null) return
    setVertexColor(0, cst)
    setVertexColor(1, cst)
    setVertexColor(2, cst)
    setVertexColor(3, cst)
  }


  override fun wantHitTest(): Boolean {
    // Always true, so every instance takes part in hit testing.
    return true
  }

  companion object {
  }
}
