/*
 * Draws a nine-slice frame by cutting a source texture into four fixed corners, four edges and a
 * centre, each shown by its own TextureDisplayObject. layoutContent() places and sizes these
 * pieces for the box's current width and height. All source measurements (the corner block size
 * and the inner grid rectangle) are stored already multiplied by myScale, so layout works directly
 * in box units. Corners can be hidden or replaced by an override piece drawn with the centre
 * texture. setCornerSize() rescales every stored measurement and then lays the pieces out again.
 */
package app.track

import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.ScalableBox
import rs.lib.mp.pixi.TextureDisplayObject
import app.texture.NineGridTexture

class NineSliceBox(textures: NineGridTexture, scaleFactor: Float = 1f) : ScalableBox() {
    companion object Slice {
        enum class Position {
            TOP_LEFT,
            TOP_RIGHT,
            BOTTOM_LEFT,
            BOTTOM_RIGHT
        }
    }

    private var myScale = 1f
    /**
     * A null or missing entry means the corner at that position is drawn by its own part; a
     * non-null entry is drawn in its place by layoutContent().
     */
    private val overrides: MutableMap<Position, TextureDisplayObject?> = LinkedHashMap()
    private var topLeft: TextureDisplayObject
    private val topCenter: TextureDisplayObject
    private var topRight: TextureDisplayObject
    private val middleLeft: TextureDisplayObject
    private val middleCenter: TextureDisplayObject
    private val middleRight: TextureDisplayObject
    private var bottomLeft: TextureDisplayObject
    private val bottomCenter: TextureDisplayObject
    private var bottomRight: TextureDisplayObject

    /**
     * Whole source frame size times myScale, that is, both borders plus the stretchable grid span.
     */
    private var cornerWidth: Float
    private var cornerHeight: Float
    /**
     * The stretchable grid inside the source, scaled by myScale; x and y are the left and top
     * border sizes.
     */
    private val innerRect: Rect2

    init {
        this.myScale = scaleFactor * textures.topLeft.texture.scale
        // corners don't get resized
        topLeft = TextureDisplayObject(textures.topLeft)
        topCenter = TextureDisplayObject(textures.topCenter)
        topRight = TextureDisplayObject(textures.topRight)
        middleLeft = TextureDisplayObject(textures.middleLeft)
        middleCenter = TextureDisplayObject(textures.center)
        middleCenter.name = "middleCenter"
        middleRight = TextureDisplayObject(textures.middleRight)
        bottomLeft = TextureDisplayObject(textures.bottomLeft)
        bottomCenter = TextureDisplayObject(textures.bottomCenter)
        bottomRight = TextureDisplayObject(textures.bottomRight)
        val corner = textures.sourceTexture
        this.cornerWidth = corner.frame.width.toFloat() * this.myScale
        this.cornerHeight = corner.frame.height.toFloat() * this.myScale
        addChild(topLeft)
        addChild(topCenter)
        addChild(topRight)
        addChild(middleLeft)
        addChild(middleCenter)
        addChild(middleRight)
        addChild(bottomLeft)
        addChild(bottomCenter)
        addChild(bottomRight)
        val grid = textures.scaledGrid
        this.innerRect = Rect2(grid.x * myScale, grid.y * myScale, grid.width * myScale, grid.height * myScale)
    }


    private fun getPart(position: Position): TextureDisplayObject {
        return when (position) {
            Position.TOP_LEFT -> topLeft
            Position.TOP_RIGHT -> topRight
            Position.BOTTOM_LEFT -> bottomLeft
            Position.BOTTOM_RIGHT -> bottomRight
        }
    }

    override fun layoutContent() {
        if (width <= 0 || this.height <= 0) return

        val layout = this.innerRect
        val pixelScale = topLeft.texture.texture.scale

        // Example: a source frame 30 wide with grid x 10 and width 10 gives cornerWidth -
        // layout.width = 20 fixed units, so a 100-wide box gets an 80-wide centre, and
        // sliceRightSize is 30 - 20 = 10.
        val centerWidth = width - (cornerWidth - layout.width)
        val centerHeight = height - (cornerHeight - layout.height)
        val sideHeight = layout.height
        val sliceRightSize = kotlin.math.max(0f, cornerWidth - (layout.x + layout.width))
        val sliceBottomSize = kotlin.math.max(0f, cornerHeight - (layout.y + layout.height))

        // top left
        val topLeftPart = overrides[Position.TOP_LEFT] ?: topLeft
        with(topLeftPart) {
            scaleX = myScale * 1f
            scaleY = myScale * 1f
        }
        topCenter.x = (topLeftPart.x + topLeftPart.width*1f)
        // Edge width is the box width minus the left and right borders (100 - 20 = 80 in the
        // example), divided by pixelScale.
        topCenter.width = kotlin.math.max(0f, ((width - (layout.x + sliceRightSize)) / pixelScale))
        topCenter.scaleX = myScale * 1f
        topCenter.scaleY = myScale * 1f

        // top right
        val topRightPart = overrides[Position.TOP_RIGHT] ?: topRight
        with(topRightPart) {
            x = (topCenter.x + topCenter.width)
            scaleX = myScale * 1f
            scaleY = myScale * 1f
        }

        middleLeft.y = (layout.y)
        middleLeft.height = (height - (layout.y + sliceBottomSize)) / pixelScale
        middleLeft.scaleX = myScale * 1f
        middleLeft.scaleY = myScale * 1f

        middleCenter.x = (middleLeft.x + middleLeft.width*1f)
        middleCenter.y = (layout.y)
        middleCenter.setSize(centerWidth, centerHeight)

        middleRight.x = (middleCenter.x + middleCenter.width)
        middleRight.y = (layout.y)
        middleRight.height = (height - (layout.y + sliceBottomSize)) / pixelScale
        middleRight.scaleX = myScale * 1f
        middleRight.scaleY = myScale * 1f

        // Top of the bottom row is the box height minus the bottom border: with source height 30,
        // grid y 10, grid height 10 and a box 100 high, bottomY is 90.
        val bottomY = height - (cornerHeight - (layout.y + sideHeight))
        var part = overrides[Position.BOTTOM_LEFT] ?: bottomLeft
        part.x = (0f)
        part.y = (bottomY)
        part.scaleX = myScale * 1f
        part.scaleY = myScale * 1f

        // bottom center will be moved next to bottom left
        bottomCenter.y = (bottomY)
        bottomCenter.x = (layout.x)
        bottomCenter.width = kotlin.math.max(0f, ((width - (layout.x + sliceRightSize)) / pixelScale))
        bottomCenter.scaleX = myScale * 1f
        bottomCenter.scaleY = myScale * 1f

        part = overrides[Position.BOTTOM_RIGHT] ?: bottomRight

        part.x = bottomCenter.x + bottomCenter.width
        part.y = bottomY
        part.scaleX = myScale * 1f
        part.scaleY = myScale * 1f
    }

    fun setPartVisible(p: Position, visible: Boolean) {
        val part = getPart(p)
        // parent != null stands for "currently shown", so repeated calls with the same value do
        // nothing.
        if ((part.parent != null) == visible) return
        if (visible) {
            addChild(part)
        } else {
            removeChild(part)
        }
    }

    fun setPartOverride(p: Position, enabled: Boolean) {
        // The corner's frame is read first to size the override; checkNotNull throws if that
        // corner part has no texture.
        val w = checkNotNull(getPart(p).texture).frame
        // The original corner is hidden whenever the override is on and shown when it is off, even
        // if the override state itself does not change.
        setPartVisible(p, !enabled)
        val part1 = overrides[p]
        if ((part1 != null) == enabled) return
        if (enabled) {
            // The override piece uses the centre texture, sized to the corner's frame.
            val part = TextureDisplayObject(middleCenter.texture).also { overrides[p] = it }
            part.setSize(w.width, w.height)
            addChild(part)
        } else {
            removeChild(checkNotNull(part1))
            // The key stays in the map with a null value, which layoutContent() treats as no
            // override.
            overrides[p] = null
        }

        layoutContent()
    }

    /**
     * Scales the frame so that its corners are [size] pixels wide (the left corner's width; the
     * others keep their proportion, and the edges' thickness follows). A corner is never made
     * larger than half of the frame's shorter side once the frame has a size.
     */
    fun setCornerSize(size: Float) {
        var target = size
        if (width > 0 && height > 0) {
            target = kotlin.math.min(target, kotlin.math.min(width, height) / 2)
        }
        // The ratio is measured against the current left border width, so repeated calls compound
        // on myScale. Example: innerRect.x 10, size 20 and a box 30 by 100 give target min(20, 15)
        // = 15 and ratio 1.5.
        val ratio = target / innerRect.x
        // A zero left border makes the ratio infinite or NaN. Such ratios, non-positive ones and a
        // ratio of exactly 1 leave everything unchanged.
        if (ratio <= 0f || ratio.isNaN() || ratio.isInfinite() || ratio == 1f) return
        myScale *= ratio
        cornerWidth *= ratio
        cornerHeight *= ratio
        innerRect.x *= ratio
        innerRect.y *= ratio
        innerRect.width *= ratio
        innerRect.height *= ratio
        layoutContent()
    }
}
