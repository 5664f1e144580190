/*
 * Lays out the lit windows of a city panorama on one window sheet and keeps their lighting and the
 * scene's ground and snow tint in step with the landscape context. On attach it creates a
 * WindowLightController and adds it to the container. It then places every window group through
 * the add methods, rebuilds the sheet once, and pushes the moment, location info and colors. Later
 * updates run either the full light update or only the colors, and visibility switches light
 * playback. The lights and sheet fields exist only after onAttachShallow, so onUpdate and
 * onVisibleChanged depend on it running first.
 */
package app.city

import app.windows.SpriteIds
import app.windows.WindowLightController
import app.windows.WindowSheet
import color.ColorTransforms
import landscape2.LandscapePart
import app.time2.NameHashes
import rs.lib.mp.pixi.DisplayObject
import landscape4.UpdateDelta
import kotlin.math.ceil

class OzerkiLandscape : LandscapePart("ozerki") {
    private lateinit var lights: WindowLightController
    /**
     * The controller's own sheet; every placement method adds to it and increments its roomCount
     * once per window added.
     */
    private lateinit var sheet: WindowSheet
    /**
     * One transform reused on each color update: it is refilled for the light variant at depth
     * 1200 and then handed to the lights as air parameters.
     */
    private val colorTransform = ColorTransforms.createColorTransform()

    init {
        // The same 1200 depth is used for every color transform in updateColors.
        setPseudoZ(1200f)
    }

    /**
     * Places a 3 by 2 grid and then a 3 by 3 grid, 15 windows. Each gap is derived so the next
     * cell starts at a fixed coordinate: with viewScale 1, columns start at 8.3 and 24, and rows
     * start at 41.1, 56.1 and 71.1.
     */
    private fun addSmallHousesWindows() {
        val xc = 8.3f * viewScale
        val yc = 41.1f * viewScale
        val wc = 14.45f * viewScale
        val hc = 6.9f * viewScale
        val dxc = 24f * viewScale - (xc + wc)
        val dyc = 56.1f * viewScale - (yc + hc)
        var supportY = yc

        for (i in 0..2) {
            var winX = xc
            for (j in 0..1) {
                sheet.roomCount++
                val id = SpriteIds.nextId()
                // Width and height are rounded up with ceil, while positions keep their fractional
                // scaled values.
                sheet.addWindow(id, winX, supportY, ceil(wc), ceil(hc))
                winX += wc + dxc
            }
            supportY += hc + dyc
        }

        val xr = 44.7f * viewScale
        val yr = 45.75f * viewScale
        val wr = 14.3f * viewScale
        val hr = 7.8f * viewScale
        val dxr = 60.25f * viewScale - (xr + wr)
        val dyr = 61.75f * viewScale - (yr + hr)
        supportY = yr

        for (i in 0..2) {
            var winX = xr
            for (j in 0..2) {
                sheet.roomCount++
                val id = SpriteIds.nextId()
                sheet.addWindow(id, winX, supportY, ceil(wr), ceil(hr))
                winX += wr + dxr
            }
            supportY += hr + dyr
        }
    }

    /**
     * Five rows of ten touching windows, 50 in all. The 95.95 span is split evenly, so with
     * viewScale 1 each window is 9.595 wide and the next one starts exactly at the previous right
     * edge.
     */
    private fun addTenColumnBlockWindows() {
        val xr = 199.65f * viewScale
        val yr = 40.05f * viewScale
        val wr = 95.95f * viewScale / 10
        val hr = 6.95f * viewScale
        val dyr = 55.05f * viewScale - (yr + hr)
        var supportY = yr

        for (i in 0..4) {
            var winX = xr
            for (j in 0..9) {
                sheet.roomCount++
                val id = SpriteIds.nextId()
                sheet.addWindow(id, winX, supportY, ceil(wr), ceil(hr))
                winX += 0f + wr
            }
            supportY += hr + dyr
            // One extra unscaled unit is added after the second and third rows, so with viewScale
            // 1 the rows start at 40.05, 55.05, 71.05, 87.05 and 102.05.
            if (i == 1) supportY += 1f
            if (i == 2) supportY += 1f
        }
    }

    /**
     * Three rows of eight touching windows spread over 67.65 scaled units, 24 windows, with rows
     * 15 apart at viewScale 1.
     */
    private fun addEightColumnBlockWindows() {
        val xr = 323 * viewScale
        val yr = 25.05f * viewScale
        val wr = 67.65f * viewScale / 8
        val hr = 6.65f * viewScale
        val dyr = 40.05f * viewScale - (yr + hr)
        var supportY = yr

        for (i in 0..2) {
            var winX = xr
            for (j in 0..7) {
                sheet.roomCount++
                val id = SpriteIds.nextId()
                sheet.addWindow(id, winX, supportY, ceil(wr), ceil(hr))
                winX += 0f + wr
            }
            supportY += hr + dyr
        }
    }

    /**
     * Each of the two rows holds one lone window at 506.45 followed by three touching windows from
     * 525.65, eight windows in all.
     */
    private fun addSplitBlockWindows() {
        val xr = 506.45f * viewScale
        val yr = 20.5f * viewScale
        val wr = 9.65f * viewScale / 1
        val hr = 6 * viewScale
        val dyr = 34.5f * viewScale - (yr + hr)
        var supportY = yr

        for (i in 0..1) {
            var winX = xr
            sheet.roomCount++
            var id = SpriteIds.nextId()
            sheet.addWindow(id, winX, supportY, ceil(wr), ceil(hr))

            // The run of three restarts at a fixed x instead of continuing from the lone window.
            winX = 525.65f * viewScale
            for (j in 0..2) {
                sheet.roomCount++
                id = SpriteIds.nextId()
                sheet.addWindow(id, winX, supportY, ceil(wr), ceil(hr))
                winX += 0f + wr
            }
            supportY += hr + dyr
        }
    }

    /**
     * Three rows of twelve touching windows across 91.5 scaled units, 36 windows; with viewScale 1
     * the rows start at 6, 21 and 36.
     */
    private fun addTwelveColumnBlockWindows() {
        val xr = 568.75f * viewScale
        val yr = 6 * viewScale
        val wr = 91.5f * viewScale / 12
        val hr = 7.65f * viewScale
        val dyr = 21 * viewScale - (yr + hr)
        var supportY = yr

        for (i in 0..2) {
            var winX = xr
            for (j in 0..11) {
                sheet.roomCount++
                val id = SpriteIds.nextId()
                sheet.addWindow(id, winX, supportY, ceil(wr), ceil(hr))
                winX += 0f + wr
            }
            supportY += hr + dyr
        }
    }

    /**
     * Four rows of two windows, 8 in all; the second column starts at 756.5 and each row starts 15
     * below the last at viewScale 1.
     */
    private fun addTwinHousesWindows() {
        val xc = 725.1f * viewScale
        val yc = 46.7f * viewScale
        val wc = 22.3f * viewScale
        val hc = 6.5f * viewScale
        val dxc = 756.5f * viewScale - (xc + wc)
        val dyc = 61.7f * viewScale - (yc + hc)
        var supportY = yc

        for (i in 0..3) {
            var winX = xc
            for (j in 0..1) {
                sheet.roomCount++
                val id = SpriteIds.nextId()
                sheet.addWindow(id, winX, supportY, ceil(wc), ceil(hc))
                winX += wc + dxc
            }
            supportY += hc + dyc
        }
    }

    /**
     * A 4 by 3 grid from 1009.35 and a 2 by 2 grid from 1063.95, 16 windows, using the same
     * fixed-start gap derivation as the small houses.
     */
    private fun addFarHousesWindows() {
        val xfar = 1009.35f * viewScale
        val yfar = 54.45f * viewScale
        val wfar = 14.2f * viewScale
        val hfar = 6.1f * viewScale
        val dxfar = 1024.8f * viewScale - (xfar + wfar)
        val dyfar = 66.45f * viewScale - (yfar + hfar)
        var supportY = yfar

        for (i in 0..3) {
            var winX = xfar
            for (j in 0..2) {
                sheet.roomCount++
                val id = SpriteIds.nextId()
                sheet.addWindow(id, winX, supportY, ceil(wfar), ceil(hfar))
                winX += wfar + dxfar
            }
            supportY += hfar + dyfar
        }

        val xfar1 = 1063.95f * viewScale
        val yfar1 = 49.7f * viewScale
        val wfar1 = 12.9f * viewScale
        val hfar1 = 6 * viewScale
        val dxfar1 = 1078 * viewScale - (xfar1 + wfar1)
        val dyfar1 = 61.7f * viewScale - (yfar1 + hfar1)
        supportY = yfar1

        for (i in 0..1) {
            var winX = xfar1
            for (j in 0..1) {
                sheet.roomCount++
                val id = SpriteIds.nextId()
                sheet.addWindow(id, winX, supportY, ceil(wfar1), ceil(hfar1))
                winX += wfar1 + dxfar1
            }
            supportY += hfar1 + dyfar1
        }
    }

    /**
     * Six rows of eight touching windows over 55.7 scaled units, 48 windows, the largest group.
     */
    private fun addSixRowBlockWindows() {
        val xw = 1142.9f * viewScale
        val yw = 40.3f * viewScale
        val ww = 55.7f * viewScale / 8
        val hw = 7.05f * viewScale
        val dyw = 54.3f * viewScale - (yw + hw)
        var supportY = yw

        for (i in 0..5) {
            var winX = xw
            for (j in 0..7) {
                sheet.roomCount++
                val id = SpriteIds.nextId()
                sheet.addWindow(id, winX, supportY, ceil(ww), ceil(hw))
                winX += 0f + ww
            }
            supportY += hw + dyw
        }
    }

    override fun onAttachShallow() {
        // 205 equals the total number of windows the add methods place: 15 + 50 + 24 + 8 + 36 + 8
        // + 16 + 48.
        lights = WindowLightController(205)
        sheet = lights.windows
        lights.name = "ozerki_lights"
        container.addChild(lights)

        // Every group is added before rebuild, so the sheet is built once with all windows; the
        // call order fixes which SpriteIds each group receives.
        addSmallHousesWindows(); addTenColumnBlockWindows(); addEightColumnBlockWindows(); addSplitBlockWindows(); addTwelveColumnBlockWindows(); addTwinHousesWindows(); addFarHousesWindows(); addSixRowBlockWindows()
        sheet.rebuild()
        // Sets the initial moment, location info and colors as soon as the sheet is ready.
        updateLight()
    }

    override fun onDetach() {
        // Removes the lights added on attach; dob is then disposed and cleared, and the !! throws
        // if dob is already null.
        container.removeChild(lights)
        dob!!.dispose()
        dob = null
    }

    private fun updateLight() {
        // Passes the context's moment and location info to the controller and then refreshes
        // colors, so a full update always includes a color update.
        lights.location = context2.moment
        lights.building = context2.location.getInfo()
        updateColors()
    }

    private fun updateColors() {
        // Finds the first direct child named body and the first named snow by comparing name
        // hashes; either lookup can end with null.
        val bodyHash = NameHashes.hash("body")
        var v: DisplayObject? = null
        for (child in container.children) {
            if (child.nameHash == bodyHash) {
                v = child
                break
            }
        }
        val snowHash = NameHashes.hash("snow")
        var v2: DisplayObject? = null
        for (child in container.children) {
            if (child.nameHash == snowHash) {
                v2 = child
                break
            }
        }
        // Snow is tinted only when that child exists, using the snow variant at depth 1200.
        v2?.let {
            applyColorTransform3(it, 1200f, "snow")
        }
        val bodyColor = v
        // The body is passed exactly as found, possibly null, at the same 1200 depth.
        applyGroundColor(bodyColor, 1200f)
        context2.updateColorTransform(colorTransform, 1200f, "light")
        // The lights receive the freshly filled light transform on each color update.
        lights.setAirParams(colorTransform)
    }

    override fun onUpdate(delta: UpdateDelta) {
        // A full delta runs updateLight, which already calls updateColors, then returns so colors
        // are not computed twice; a light-only delta just refreshes colors.
        if (delta.all) {
            updateLight()
            return
        }
        if (delta.light) {
            updateColors()
        }
    }

    override fun onVisibleChanged(v: Boolean) {
        // Light playback runs only while the part is visible.
        lights.play = v
    }

    companion object
}
