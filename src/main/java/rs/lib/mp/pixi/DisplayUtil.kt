/*
 * Helpers for a tree of display objects. Content size is the largest width and largest height
 * found among Sized objects in the visible subtree. Other helpers add or remove a child only when
 * its state must change, clone supported object types, find descendants by a slash-separated path
 * of name hashes, and dump a tree as indented text. Several public functions only forward to nest,
 * computeExtent or setColorTransformRecursive. The object keeps no state, so calls can come in any
 * order.
 */
package rs.lib.mp.pixi

import app.button.RsControl
import app.text.TextField
import app.track.RsBox
import graphics.math.Vec2
import app.analytics.Logger
import rs.core.severe
import rs.lib.mp.gl.actor.PhysicsActor
import device.DeviceInfo
import app.time2.NameHashes
import kotlin.math.PI

object DisplayUtil {
    /**
     * Widens extent to the largest width and height of the recipient and every visible descendant.
     * It takes the maximum, not a sum, and ignores x and y, so children placed side by side do not
     * add up. For example, visible children of 100x20 and 50x40 give 100x40. The recipient itself
     * is measured even if it is invisible. Only its children are skipped when hidden, along with
     * their whole subtrees.
     */
    private fun clampExtent(recipient: DisplayObject, extent: Vec2) {
        extent.values[0] = extent.values[0].coerceAtLeast(getWidthOf(recipient))
        extent.values[1] = extent.values[1].coerceAtLeast(getHeightOf(recipient))
        if (recipient !is DisplayObjectContainer) return

        val n = recipient.children.size
        for (i in 0 until n) {
            val child = recipient.children[i]
            if (!child.isVisible) continue
            clampExtent(child, extent)
        }
    }

    /**
     * Builds one line per object, then recurses into containers with the indent two spaces deeper.
     * Invisible objects are still dumped, children included. Optional fields appear only when they
     * differ from their defaults.
     */
    private fun dumpDisplayObject(dob: DisplayObject, indent: String, startIndex: Float): String {
        var sb = ""
        sb += indent
        if (!dob.isVisible) sb += "[INVISIBLE]"
        var name = dob.name
        val isMovieClip = dob is MovieClip
        if (isMovieClip) sb += "[MovieClip] "
        if (name == null) name = dob::class.simpleName
        // If formatting the name and position throws a RuntimeException, the error is logged and
        // the line goes on without them.
        try {
            sb += "$name, x=${dob.x}, y=${dob.y}"
        } catch (e: RuntimeException) {
            severe("$e o.x=${dob.x}, o.y=${dob.y}, name=$name")
        }

        if (dob is TextureDisplayObject) {
            sb += ", width=${dob.width}, height=${dob.height}"
        } else if (dob is Sized) {
            sb += ", width=${dob.width}, height=${dob.height}"
        }

        if (dob.pivotX != 0f || dob.pivotY != 0f) {
            sb += ", pivotX=${dob.pivotX}, pivotY=${dob.pivotY}"
        }
        // NaN and zero rotations are both left out. A rotation of PI/2 prints as angle=90.0.
        if (!dob.rotation.isNaN() && dob.rotation != 0f) {
            // Rotation is stored in radians; the printed angle is converted to degrees.
            sb += ", angle=${dob.rotation * 180f / PI}"
        }

        if (dob is PhysicsActor) {
            sb += ", actor.z=${dob.worldZ}"
        }

        if (!dob.pseudoZ.isNaN()) sb += ", pseudoZ=${dob.pseudoZ}"

        if (dob is RsBox) {
            val box = dob
            sb += ", size: ${box.width}, ${box.height}"
        }

        if (isMovieClip) {
            val movie = dob as MovieClip
            sb += ", currentFrame=${movie.currentFrame}, numFrames=${movie.frameCount}"
        }

        if (dob.alpha != 1f) sb += ", alpha=${dob.alpha}"
        val scaleX = dob.scaleX
        val scaleY = dob.scaleY
        // A non-unit scale goes on its own line at the same indent.
        if (scaleX != 1f || scaleY != 1f) {
            sb += "\n$indent" + "scaleX=$scaleX, scaleY=$scaleY"
        }
        sb += "\n"

        if (dob is DisplayObjectContainer) {
            for (child in dob.children) {
                sb += dumpDisplayObject(child, "$indent  ", startIndex + 1)
            }
        }

        return sb
    }

    @JvmStatic
    fun setColorTransformRecursive(ob: DisplayObject?, matrix: FloatArray?) {
        if (matrix == null) return
        if (ob is TextureDisplayObject) {
            ob.setColorTransform(matrix)
            return
        }

        if (ob !is DisplayObjectContainer) return
        val n = ob.children.size
        for (i in 0 until n) {
            val child = ob.getChildAt(i)
            if (!child.isVisible) continue
            setColorTransformRecursive(child, matrix)
        }
    }

    @JvmStatic
    fun computeExtent(dob: DisplayObject, outPoint: Vec2) {
        // Starting from zero means an object with no Sized in it reports a 0 x 0 extent.
        outPoint.values[0] = 0f
        outPoint.values[1] = 0f
        clampExtent(dob, outPoint)
    }


    @JvmStatic
    fun nest(
        parent: DisplayObjectContainer?,
        dob: DisplayObject?,
        isNested: Boolean,
        index: Int = -1
    ) {
        if (dob == null) return
        if (parent == null) {
            severe("UiUtil.nest(), parent is null")
            return
        }
        val wasNested = dob.parent != null
        if (isNested == wasNested) return

        if (isNested) {
            if (index == -1) {
                parent.addChild(dob)
            } else {
                parent.addChildAt(dob, index)
            }
        } else {
            parent.removeChild(dob)
        }
    }

    fun addOrRemoveChild(parent: DisplayObjectContainer?, dob: DisplayObject?, isNested: Boolean) {
        nest(parent, dob, isNested)
    }

    fun setNested(parent: DisplayObjectContainer?, dob: DisplayObject?, isNested: Boolean) {
        nest(parent, dob, isNested)
    }

    /**
     * Visibility here means membership. The child is added or removed through nest, and its
     * isVisible flag is not touched.
     */
    fun setChildVisible(parent: DisplayObjectContainer?, dob: DisplayObject?, visible: Boolean) {
        nest(parent, dob, visible)
    }

    fun insertChild(parent: DisplayObjectContainer?, dob: DisplayObject?, isNested: Boolean, index: Int) {
        nest(parent, dob, isNested, index)
    }

    fun setColorTransform(ob: DisplayObject?, matrix: FloatArray?) {
        setColorTransformRecursive(ob, matrix)
    }

    fun getContentSize(dob: DisplayObject, outPoint: Vec2) {
        computeExtent(dob, outPoint)
    }

    /**
     * Width of the content extent (see computeExtent).
     */
    fun computeWidth(dob: DisplayObject): Float {
        // Each call walks the whole visible subtree. When both sizes are needed, one computeExtent
        // call avoids a second walk.
        val extent = Vec2()
        computeExtent(dob, extent)
        return extent.values[0]
    }

    /**
     * Height of the content extent (see computeExtent).
     */
    fun computeHeight(dob: DisplayObject): Float {
        val extent = Vec2()
        computeExtent(dob, extent)
        return extent.values[1]
    }

    /**
     * getBoundsWidth, getWidth and drawWidth all return computeWidth, and none of them reads the
     * object's own x or y.
     */
    fun getBoundsWidth(dob: DisplayObject): Float = computeWidth(dob)

    fun getBoundsHeight(dob: DisplayObject): Float = computeHeight(dob)

    fun getWidth(dob: DisplayObject): Float = computeWidth(dob)

    fun getHeight(dob: DisplayObject): Float = computeHeight(dob)

    fun drawWidth(dob: DisplayObject): Float = computeWidth(dob)

    /**
     * Only name, position and pivot are copied; rotation, scale, alpha and visibility are not. A
     * MovieClip shares its frames and a TextureDisplayObject shares its texture and copies its
     * size. A container deep-clones its children, and a subclass becomes a plain
     * DisplayObjectContainer. Types are tested in this order, and any other type throws, even when
     * nested inside a container.
     */
    fun cloneDisplayObject(dob: DisplayObject): DisplayObject {
        return if (dob is MovieClip) {
            val cloneableMovieClip = dob
            val result = MovieClip(cloneableMovieClip.frames)
            result.name = dob.name
            result.x = dob.x
            result.y = dob.y
            result.pivotX = dob.pivotX
            result.pivotY = dob.pivotY
            result
        } else if (dob is TextureDisplayObject) {
            val ob = dob
            val result = TextureDisplayObject(ob.texture)
            result.name = dob.name
            result.x = dob.x
            result.y = dob.y
            result.setSize(ob.width, ob.height)
            result.pivotX = dob.pivotX
            result.pivotY = dob.pivotY
            result
        } else if (dob is DisplayObjectContainer) {
            val result = DisplayObjectContainer()
            result.name = dob.name
            result.x = dob.x
            result.y = dob.y
            result.pivotX = dob.pivotX
            result.pivotY = dob.pivotY
            for (child in dob.children) {
                val childClone = checkNotNull(cloneDisplayObject(child))
                result.addChild(childClone)
            }
            result
        } else {
            throw IllegalStateException("DisplayUtil.clone() unexpected dob type")
        }
    }


    // Returns a rect of at least 30 density units per side, centered on the content extent
    fun createBoundsRect(dob: DisplayObject): Rect2 {
        val extent = Vec2()
        computeExtent(dob, extent)
        // With density 2 and an extent of 20x100, the minimum side is 60. This gives w=60 and
        // h=100, and the rect starts at (-20, 0), centered on the content.
        val w = extent.values[0].coerceAtLeast(DeviceInfo.density() * 30f)
        val h = extent.values[1].coerceAtLeast(DeviceInfo.density() * 30f)
        return Rect2(extent.values[0] / 2 - w / 2, extent.values[1] / 2 - h / 2, w, h)
    }

    /**
     * The path is split at the first slash. For "a/b/c", "a" is matched here and "b/c" is resolved
     * from that child. A child matches when its nameHash equals the hash of the segment, and the
     * first match wins. A missing segment, or a match that is not a container, gives null for the
     * rest of the path.
     */
    fun findChildByPath(dob: DisplayObject?, path: String): DisplayObject? {
        if (dob !is DisplayObjectContainer) return null
        var word = path
        var nextPath: String? = null
        val nextSlash = path.indexOf("/")
        if (nextSlash != -1) {
            word = path.substring(0, nextSlash)
            nextPath = path.substring(nextSlash + 1)
        }

        val nameHash = NameHashes.NameHasher.hash(word)
        var child: DisplayObject? = null
        for (c in dob.children) {
            if (c.nameHash == nameHash) {
                child = c
                break
            }
        }
        return if (nextPath != null) {
            findChildByPath(child, nextPath)
        } else {
            child
        }
    }

    /**
     * Throws IllegalStateException when the path finds nothing or finds something that is not a
     * TextureDisplayObject.
     */
    fun requireTextField(parent: DisplayObject, path: String): TextureDisplayObject {
        return findTextField(parent, path)
            ?: throw IllegalStateException("Required value was null.")
    }


    fun findTextField(parent: DisplayObject, path: String): TextureDisplayObject? {
        var child = findChildByPath(parent, path)
        if (child !is TextureDisplayObject) return null
        return child
    }

    fun dumpTree(o: DisplayObject): String {
        return dumpDisplayObject(o, "", 1f)
    }


    /**
     * Objects that are not Sized count as 0. These are the per-object measures that clampExtent
     * takes the maximum of.
     */
    fun getHeightOf(dob: DisplayObject): Float {
        if (dob is Sized) {
            return dob.height
        }
        return 0f
    }

    /**
     * Returns the max width of an RsControl, and 0 for anything else.
     */
    fun getLeadingOf(dob: DisplayObject): Float {
        if (dob is RsControl) {
            return dob.getMaxWidth()
        }
        return 0f
    }

    fun getWidthOf(dob: DisplayObject): Float {
        if (dob is Sized) {
            return dob.width
        }
        return 0f
    }

    fun refreshText(dob: DisplayObject) {
        // Only RsControl objects are validated; others are left unchanged.
        if (dob is RsControl) {
            dob.validate()
        }
    }

    /**
     * Walks up the parent chain from child. An object counts as its own ancestor, and a null child
     * gives false.
     */
    fun isAncestorOf(container: DisplayObject, child: DisplayObject?): Boolean {
        var p: DisplayObject? = child
        while (p != null) {
            if (p === container) return true
            p = p.parent
        }
        return false
    }

    /**
     * setHeightOf, setWidthOf and setSize silently ignore objects that are not Sized.
     */
    fun setHeightOf(dob: DisplayObject, height: Float) {
        if (dob is Sized) {
            dob.height = height
        }

    }

    fun placeAt(dob: DisplayObject, x: Int, y: Int, desiredWidth: Int, desiredHeight: Int) {
        // The position is always set, but the size only takes effect for Sized objects.
        dob.x = x.toFloat()
        dob.y = y.toFloat()
        setSize(dob, desiredWidth.toFloat(), desiredHeight.toFloat())
    }

    fun setSize(dob: DisplayObject?, width: Float, height: Float) {
        if (dob == null) return
        val textLine5 = dob
        if (textLine5 is Sized) {
            textLine5.setSize(width, height)
        }
    }


    fun setWidthOf(dob: DisplayObject, width: Float) {
        if (dob is Sized) {
            dob.width = width
        }
    }

    fun wrapTextToField(txt: TextField, source: String?, maxWidth: Float) {
        // A null source is treated as empty text.
        val short = source ?: ""
        // A NaN maxWidth is logged, and the field is left unchanged.
        if (maxWidth.isNaN()) {
            Logger.recordException(IllegalStateException("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN."))
            return
        }
        txt.setMaxWidth(Float.NaN)
        var length = short.length
        txt.setText(short)

        // One character is dropped at a time and "..." is appended, stopping at the first attempt
        // that fits. A 10-character text that fits at 7 characters tries 9, 8 and 7 and ends as
        // the 7 characters plus "...". If every character is removed, the field shows just "..."
        // even if that is too wide.
        if (txt.width > maxWidth) {
            var i = 0
            while (i < 200 && length != 0) {
                length--
                txt.setText(short.substring(0, length) + "...")
                if (txt.width <= maxWidth) {
                    break
                }
                i++
            }
            // i reaches 200 only after 200 failed attempts, because a fit breaks out before i is
            // incremented.
            if (i == 200) {
                Logger.recordException(IllegalStateException("HeaderLocationButton.wrapTextToField(), too many iterations."))
            }
        }
    }
}
