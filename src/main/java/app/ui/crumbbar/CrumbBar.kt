/*
 * Draws a row of crumbs centred in the control, one of which is a separate selected crumb. The
 * setters only store values and schedule an update. onUpdate grows or shrinks the pool of
 * crumbCount - 1 plain crumbs, places the selected crumb at selectedIndex and sizes the control.
 * setSelectedCrumbTexture must run before any layout with two or more crumbs, because
 * selectedCrumb is lateinit.
 */
package app.ui.crumbbar

import app.button.RsControl
import kotlin.math.floor
import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.TextureDisplayObject

class CrumbBar : RsControl() {
    private var crumbCount = 0
    private var crumbTexture: AtlasUvMapper? = null
    private lateinit var selectedCrumb: TextureDisplayObject

    private val crumbs = ArrayList<TextureDisplayObject>()

    private var selectedIndex = 0

    fun setCrumbCount(value: Int) {
        if (crumbCount == value) return
        crumbCount = value
        scheduleUpdate()
    }

    fun setCrumbTexture(value: AtlasUvMapper?) {
        crumbTexture = value
        scheduleUpdate()
    }

    fun setSelectedCrumbTexture(subTexture: AtlasUvMapper) {
        selectedCrumb = TextureDisplayObject(subTexture)
        scheduleUpdate()
    }

    fun setSelectedIndex(value: Int) {
        if (selectedIndex == value) return
        selectedIndex = value
        scheduleUpdate()
    }

    override fun onUpdate() {
        val e = requireStage().manager.densityScale
        // Without a crumb texture nothing changes. Existing crumbs keep the texture they were
        // built with, and only crumbs created later use a new one.
        val texture = crumbTexture ?: return
        var count = crumbs.size
        // The loop range is fixed on entry and each pass removes the last crumb. For example, 5
        // crumbs with crumbCount 3 lose 3 and keep 2. A count of 0 trims nothing.
        if (crumbCount != 0 && crumbCount - 1 < crumbs.size) {
            for (i in crumbCount - 1 until count) {
                val crumb = crumbs.removeAt(count - 1)
                count--
                removeChild(crumb)
            }
        }

        if (crumbCount <= 1) return

        if (crumbCount - 1 > crumbs.size) {
            while (count < (crumbCount - 1)) {
                val crumb = TextureDisplayObject(texture)
                crumbs.add(crumb)
                addChild(crumb)
                count++
            }
        }

        // An out-of-range selection leaves the crumbs unplaced and the size unchanged.
        if (selectedIndex >= crumbCount) return

        if (selectedCrumb.parent == null) {
            addChild(selectedCrumb)
        }

        val y: Float = 4.0f * e

        // Crumbs are spaced evenly around the horizontal centre
        var uncheckedIndex = 0
        for (i in 0 until crumbCount) {
            val crumb = if (selectedIndex == i) selectedCrumb else crumbs[uncheckedIndex++]
            // Slots are 16 × density apart around width/2. For example, crumbCount 3, density 1
            // and width 100 put crumb centres at 34, 50 and 66. uncheckedIndex hands out plain
            // crumbs for every slot except the selected one.
            crumb.x = floor(width/2f + (i - crumbCount/2.0 + 0.5) * (16 * e) - crumb.width/2f).toFloat()
            crumb.y = floor(y - crumb.height/2f).toFloat()
        }

        val height = y + selectedCrumb.height + 2

        applySize(width, height, false)
        alpha = if (isWorldEnabled) 1f else 0.5f
    }


    override fun getStyleName(): String = defaultStyleName

    companion object {
        private val defaultStyleName = "CrumbBar"
    }
}
