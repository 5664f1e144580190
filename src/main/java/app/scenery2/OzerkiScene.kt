/*
 * Places rectangles for lit windows on a landscape part and keeps their lighting in step with the
 * scene context. onAttachShallow creates a WindowLightController, hangs it under the "body" child
 * (or the root container), and fills its WindowSheet through the grid methods before rebuilding
 * the sheet. onUpdate then either refreshes moment, building info and colours, or only reapplies
 * colour transforms. lights and sheet are lateinit, so onAttachShallow must run before onUpdate,
 * onVisibleChanged or onDetach.
 */
package app.scenery2

import color.ColorTransforms
import app.windows.SpriteIds
import app.windows.WindowLightController
import app.windows.WindowSheet
import landscape4.UpdateDelta
import landscape2.LandscapePart
import app.time2.NameHashes.NameHasher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RenderStage
import kotlin.math.ceil

/**
 * Each grid method multiplies its coordinates by the inherited scale, so every position and gap
 * below scales linearly; the worked numbers in these comments assume scale 1.
 */
class OzerkiScene(path: String) : LandscapePart(path) {

    companion object Companion {
    }

    /**
     * Offsets added to the coordinates of grids One to Twenty before scaling, so placeGridOne
     * starts at x = (296 + 16.35) * scale = 312.35 at scale 1; grids TwentyOne to TwentySeven use
     * absolute coordinates without these offsets.
     */
    private val originX = 296
    private val originY = 58
    /**
     * Both are assigned only in onAttachShallow, and sheet is the controller's own windows object,
     * so reading either earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var lights: WindowLightController
    private lateinit var sheet: WindowSheet

    init {
        // The same 1200f is passed as the distance to every colour transform in attachLightSource.
        setDistance(1200f)
        pseudoZ = 1200f
    }

    override fun onAttachShallow() {
        lights = WindowLightController(598)
        sheet = lights.windows
        lights.name = "Ozerki"

        val bodyHash = NameHasher.hash("body")
        // If no child has the "body" hash, the lights go straight into the container; a matching
        // child that is not a DisplayObjectContainer makes this cast throw ClassCastException.
        val body = container.children.firstOrNull { it.nameHash == bodyHash } as DisplayObjectContainer? ?: container
        body.addChild(lights)

        // This call order sets the order in which windows are added to the sheet and in which
        // SpriteIds.nextId is called, so reordering it changes which id each window gets.
        placeGridTwentyOne()
        placeGridTwentyTwo()
        placeGridTwentyThree()
        placeGridTwentyFour()
        placeGridTwentyFive()
        placeGridTwentySix()
        placeGridTwentySeven()
        placeGridOne()
        placeGridTwelve()
        placeGridFourteen()
        placeGridFifteen()
        placeGridSixteen()
        placeGridSeventeen()
        placeGridEighteen()
        placeGridNineteen()
        placeGridTwenty()
        placeGridTwo()
        placeGridThree()
        placeGridFour()
        placeGridFive()
        placeGridSix()
        placeGridSeven()
        placeGridEight()
        placeGridNine()
        placeGridTen()
        placeGridEleven()
        placeGridThirteen()

        // The rebuild comes after every addWindow call, and updateLights follows so the controller
        // gets moment, building info and air params before it first shows.
        sheet.rebuild()
        updateLights()
    }

    override fun onUpdate(delta: UpdateDelta) {
        // A full change or a moment change refreshes everything; a change carrying only a location
        // delta reapplies the colour transforms without touching moment or building info. The ==
        // true comparison treats a null momentDelta as no moment change.
        if (delta.allChanged || delta.momentDelta?.momentChanged == true) {
            updateLights()
        } else if (delta.momentDelta?.locationDelta != null) {
            attachLightSource()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        // The light animation runs only while this part is visible.
        lights.play = visible
    }

    private fun updateLights() {
        // The controller's location is taken from context.moment, while building is taken from the
        // location's info.
        lights.location = context.moment
        lights.building = context.location.getInfo()
        attachLightSource()
    }

    /**
     * When a child hashed "body_mc" exists, the ground colour goes to that child and a "snow_mc"
     * child, if present, gets the "snow" transform; without it the ground colour covers the whole
     * container and snow is skipped. These names differ from the "body" name used to parent the
     * lights.
     */
    private fun attachLightSource() {
        val root = container
        var target: DisplayObject = root
        val bodyHash = NameHasher.hash("body_mc")
        root.children.firstOrNull { it.nameHash == bodyHash }?.let { body ->
            val snowHash = NameHasher.hash("snow_mc")
            val snow = root.children.firstOrNull { it.nameHash == snowHash }
            if (snow != null) {
                applyColorTransform3(snow, 1200f, "snow")
            }
            target = body
        }
        applyGroundColor(target, 1200f)

        // A transform is filled with air params for the "light" layer and handed to the lights.
        val fs = ColorTransforms.create()
        context.fillColorTransform(fs, 1200f, "light")
        lights.setAirParams(fs)
    }

    override fun onDetach() {
        // checkNotNull throws IllegalStateException if the lights have no parent at this point.
        val p = checkNotNull(lights.parent)
        p.removeChild(lights)
        lights.dispose()
    }

    /**
     * Four rows of three windows. The gaps are taken from the second column and row edges: marginX
     * = 327.2 − (312.35 + 10.55) = 4.3 and marginY = 100.25 − (84.25 + 6.45) = 9.55, so columns
     * sit at 312.35, 327.2, 342.05 and rows at 84.25, 100.25, 116.25, 132.25.
     */
    private fun placeGridOne() {
        val ow = 10.55f
        val oh = 6.45f
        // Positions stay fractional while width and height are rounded up with ceil, so a 10.55
        // wide window is added as 11 wide.
        val firstX = (originX + 16.35f) * scale
        val firstY = (originY + 26.25f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginX = (originX + 31.2f) * scale - (firstX + ow2)
        val marginY = (originY + 42.25f) * scale - (firstY + oh2)

        var y = firstY
        for (i in 0 until 4) {
            var x = firstX
            for (j in 0 until 3) {
                // roomCount rises once for each addWindow call, so it grows by the number of
                // windows every grid places.
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + marginX
            }
            y += oh2 + marginY
        }
    }

    /**
     * Windows come in abutting pairs. marginX is measured from the end of the first pair to the
     * third window, 917.7 − (901.2 + 2 × 7.575) = 1.35. The first block has 3 rows of 6 windows,
     * and the row step is 4.6 + 4.95 = 9.55.
     */
    private fun placeGridTwo() {
        val ow = 7.575f
        val oh = 4.6f
        val firstX = (originX + 605.2f) * scale
        val firstY = (originY + 53.35f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginX = (originX + 621.7f) * scale - (2 * ow2 + firstX)
        val marginY = (originY + 62.9f) * scale - (firstY + oh2)

        var y = firstY
        for (i in 0 until 3) {
            var x = firstX
            for (j in 0 until 6) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2
                // This is true after j = 1, 3 and 5, so the gap falls only between pairs.
                if ((j + 1) % 2 == 0) x += marginX
            }
            y += oh2 + marginY
        }

        // The second block starts at the x of the first block's third window. Its row 0 continues
        // at the next row step; rows 1 and 2 restart at originY + 94.85 with 4 windows; rows 3 to
        // 6 have 2 windows from originY + 638.2. That gives 20 windows here, or 38 for the method.
        var rowX = (originX + 621.7f) * scale
        var count = 4
        for (i in 0 until 7) {
            var x = rowX
            for (j in 0 until count) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2
                if ((j + 1) % 2 == 0) x += marginX
            }
            // For i == 0, the assignment below replaces the step just added.
            y += oh2 + marginY
            // after the first row the block continues further down
            if (i == 0) y = (originY + 94.85f) * scale
            // the remaining rows are narrower and shifted right
            if (i == 2) {
                rowX = (originX + 638.2f) * scale
                count = 2
            }
        }
    }

    /**
     * Eight rows of five windows that touch horizontally, since x advances by exactly ow2; marginY
     * = 77.05 − (69.45 + 5.58) = 1.02, giving a row step of 7.6.
     */
    private fun placeGridThree() {
        val ow = 9.74f
        val oh = 5.58f
        val firstX = (originX + 665.05f) * scale
        var y = (originY + 69.45f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginY = (originY + 77.05f) * scale - (y + oh2)
        for (i in 0 until 8) {
            var x = firstX
            for (j in 0 until 5) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + 0f
            }
            y += oh2 + marginY
        }
    }

    /**
     * Six rows of three; marginX = 765.5 − (746.8 + 13.3) = 5.4, so the column step is 18.7 and
     * the row step is 11.45.
     */
    private fun placeGridFour() {
        val ow = 13.3f
        val oh = 4.6f
        val firstX = (originX + 746.8f) * scale
        val firstY = (originY + 29.5f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginX = (originX + 765.5f) * scale - (firstX + ow2)
        val marginY = (originY + 40.95f) * scale - (firstY + oh2)

        var y = firstY
        for (i in 0 until 6) {
            var x = firstX
            for (j in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + marginX
            }
            y += oh2 + marginY
        }
    }

    /**
     * Eight rows of five touching windows with a row step of 56.1 − 48.5 = 7.6.
     */
    private fun placeGridFive() {
        val ow = 11.96f
        val oh = 5.58f
        val firstX = (originX + 811.45f) * scale
        var y = (originY + 48.5f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginY = (originY + 56.1f) * scale - (y + oh2)
        for (i in 0 until 8) {
            var x = firstX
            for (j in 0 until 5) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + 0f
            }
            y += oh2 + marginY
        }
    }

    /**
     * Eight rows of five touching windows; marginY = 56.7 − (50.15 + 3.15) = 3.4, so the row step
     * is 6.55.
     */
    private fun placeGridSix() {
        val ow = 8.76f
        val oh = 3.15f
        val firstX = (originX + 906.95f) * scale
        var y = (originY + 50.15f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginY = (originY + 56.7f) * scale - (y + oh2)
        for (i in 0 until 8) {
            var x = firstX
            for (j in 0 until 5) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + 0f
            }
            y += oh2 + marginY
        }
    }

    /**
     * Six rows of four touching windows with a row step of 27.8 − 16.45 = 11.35.
     */
    private fun placeGridSeven() {
        val ow = 8.6375f
        val oh = 5.45f
        val firstX = (originX + 959.25f) * scale
        var y = (originY + 16.45f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginY = (originY + 27.8f) * scale - (y + oh2)
        for (i in 0 until 6) {
            var x = firstX
            for (j in 0 until 4) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + 0f
            }
            y += oh2 + marginY
        }
    }

    /**
     * The same shape and sizes as placeGridSeven, shifted right by 1002.8 − 959.25 = 43.55.
     */
    private fun placeGridEight() {
        val ow = 8.6375f
        val oh = 5.45f
        val firstX = (originX + 1002.8f) * scale
        var y = (originY + 16.45f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginY = (originY + 27.8f) * scale - (y + oh2)
        for (i in 0 until 6) {
            var x = firstX
            for (j in 0 until 4) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + 0f
            }
            y += oh2 + marginY
        }
    }

    /**
     * The same window size and spacing as placeGridOne (marginX 4.3, marginY 9.55), four rows of
     * three, starting at originX + 1043.7.
     */
    private fun placeGridNine() {
        val ow = 10.55f
        val oh = 6.45f
        val firstX = (originX + 1043.7f) * scale
        val firstY = (originY + 57.7f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginX = (originX + 1058.55f) * scale - (firstX + ow2)
        val marginY = (originY + 73.7f) * scale - (firstY + oh2)

        var y = firstY
        for (i in 0 until 4) {
            var x = firstX
            for (j in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + marginX
            }
            y += oh2 + marginY
        }
    }

    /**
     * Six rows of three; marginX = 1111.85 − (1102.55 + 6.65) = 2.65 and marginY = 43.15 − (29.75
     * + 5.4) = 8.0, so the steps are 9.3 across and 13.4 down.
     */
    private fun placeGridTen() {
        val ow = 6.65f
        val oh = 5.4f
        val firstX = (originX + 1102.55f) * scale
        val firstY = (originY + 29.75f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginX = (originX + 1111.85f) * scale - (firstX + ow2)
        val marginY = (originY + 43.15f) * scale - (firstY + oh2)

        var y = firstY
        for (i in 0 until 6) {
            var x = firstX
            for (j in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + marginX
            }
            y += oh2 + marginY
        }
    }

    /**
     * Four rows of two touching windows with a row step of 64.5 − 55.55 = 8.95.
     */
    private fun placeGridEleven() {
        val ow = 9.95f
        val oh = 4.3f
        val firstX = (originX + 1133.2f) * scale
        var y = (originY + 55.55f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginY = (originY + 64.5f) * scale - (y + oh2)
        for (i in 0 until 4) {
            var x = firstX
            for (j in 0 until 2) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + 0f
            }
            y += oh2 + marginY
        }
    }

    /**
     * Four rows of three touching windows with a row step of 61.8 − 52.25 = 9.55.
     */
    private fun placeGridTwelve() {
        val ow = 8.766666f
        val oh = 4.6f
        val firstX = (originX + 62f) * scale
        var y = (originY + 52.25f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginY = (originY + 61.8f) * scale - (y + oh2)
        for (i in 0 until 4) {
            var x = firstX
            for (j in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + 0f
            }
            y += oh2 + marginY
        }
    }

    /**
     * Five rows of three; the column step is 1178.25 − 1166.35 = 11.9 and the row step is 40.9 −
     * 29.45 = 11.45.
     */
    private fun placeGridThirteen() {
        val ow = 8.45f
        val oh = 4.6f
        val firstX = (originX + 1166.35f) * scale
        val firstY = (originY + 29.45f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginX = (originX + 1178.25f) * scale - (firstX + ow2)
        val marginY = (originY + 40.9f) * scale - (firstY + oh2)

        var y = firstY
        for (i in 0 until 5) {
            var x = firstX
            for (j in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + marginX
            }
            y += oh2 + marginY
        }
    }

    /**
     * Four rows of two touching windows with a row step of 71.55 − 64.3 = 7.25.
     */
    private fun placeGridFourteen() {
        val ow = 7.4f
        val oh = 3.95f
        val firstX = (originX + 94.25f) * scale
        var y = (originY + 64.3f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginY = (originY + 71.55f) * scale - (y + oh2)
        for (i in 0 until 4) {
            var x = firstX
            for (j in 0 until 2) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + 0f
            }
            y += oh2 + marginY
        }
    }

    /**
     * Six rows of three; the column step is 143.75 − 131.4 = 12.35 and the row step is 29.6 −
     * 15.25 = 14.35.
     */
    private fun placeGridFifteen() {
        val ow = 8.75f
        val oh = 5.8f
        val firstX = (originX + 131.4f) * scale
        val firstY = (originY + 15.25f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginX = (originX + 143.75f) * scale - (firstX + ow2)
        val marginY = (originY + 29.6f) * scale - (firstY + oh2)

        var y = firstY
        for (i in 0 until 6) {
            var x = firstX
            for (j in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + marginX
            }
            y += oh2 + marginY
        }
    }

    /**
     * Five rows of three touching windows with a row step of 52.4 − 42.85 = 9.55.
     */
    private fun placeGridSixteen() {
        val ow = 8.783334f
        val oh = 4.6f
        val firstX = (originX + 171.9f) * scale
        var y = (originY + 42.85f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginY = (originY + 52.4f) * scale - (y + oh2)
        for (i in 0 until 5) {
            var x = firstX
            for (j in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + 0f
            }
            y += oh2 + marginY
        }
    }

    /**
     * The largest grid at 16 rows of 5, which is 80 windows; marginY = 34.15 − (28.15 + 3.3) =
     * 2.7, giving a row step of 6.0.
     */
    private fun placeGridSeventeen() {
        val ow = 7.25f
        val oh = 3.3f
        val firstX = (originX + 292.35f) * scale
        var y = (originY + 28.15f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginY = (originY + 34.15f) * scale - (y + oh2)
        for (i in 0 until 16) {
            var x = firstX
            for (j in 0 until 5) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + 0f
            }
            y += oh2 + marginY
        }
    }

    /**
     * Seven rows of three touching windows with a row step of 37.6 − 28.5 = 9.1.
     */
    private fun placeGridEighteen() {
        val ow = 8.766666f
        val oh = 4.6f
        val firstX = (originX + 432.9f) * scale
        var y = (originY + 28.5f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginY = (originY + 37.6f) * scale - (y + oh2)
        for (i in 0 until 7) {
            var x = firstX
            for (j in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + 0f
            }
            y += oh2 + marginY
        }
    }

    /**
     * Four rows of three touching windows with a row step of 53.15 − 45.55 = 7.6.
     */
    private fun placeGridNineteen() {
        val ow = 8.316667f
        val oh = 5.58f
        val firstX = (originX + 472.95f) * scale
        var y = (originY + 45.55f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginY = (originY + 53.15f) * scale - (y + oh2)
        for (i in 0 until 4) {
            var x = firstX
            for (j in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + 0f
            }
            y += oh2 + marginY
        }
    }

    /**
     * Three rows of four windows split into two pairs; marginX = 589.15 − (572.65 + 15.15) = 1.35
     * and is added only after j == 1, and the row step is 9.5.
     */
    private fun placeGridTwenty() {
        val ow = 7.575f
        val oh = 4.55f
        val firstX = (originX + 572.65f) * scale
        val firstY = (originY + 48.9f) * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginX = (originX + 589.15f) * scale - (2 * ow2 + firstX)
        val marginY = (originY + 58.4f) * scale - (firstY + oh2)

        var y = firstY
        for (i in 0 until 3) {
            var x = firstX
            for (j in 0 until 4) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2
                if (j == 1) x += marginX
            }
            y += oh2 + marginY
        }
    }

    /**
     * Ten rows of three at absolute coordinates; marginX = 24.25 − (7.75 + 15.15) = 1.35, so the
     * column step is 16.5 and the row step is 9.55.
     */
    private fun placeGridTwentyOne() {
        val ow = 15.15f
        val oh = 4.65f
        val firstX = 7.75f * scale
        val firstY = 28.25f * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginX = 24.25f * scale - (firstX + ow2)
        val marginY = 37.8f * scale - (firstY + oh2)

        var y = firstY
        for (i in 0 until 10) {
            var x = firstX
            for (j in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + marginX
            }
            y += oh2 + marginY
        }
    }

    /**
     * Eight rows of three; the horizontal gap is a fixed 5 * scale rather than one derived from a
     * second column, and the row step is 64 − 54 = 10.
     */
    private fun placeGridTwentyTwo() {
        val ow = 11f
        val oh = 4.65f
        val firstX = 77f * scale
        var y = 54f * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginX = 5 * scale
        val marginY = 64 * scale - (y + oh2)

        for (i in 0 until 8) {
            var x = firstX
            for (j in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + marginX
            }
            y += oh2 + marginY
        }
    }

    /**
     * A single column of four windows at x = 131 with a row step of 98.1 − 90 = 8.1.
     */
    private fun placeGridTwentyThree() {
        val ow = 8.8f
        val oh = 5.8f
        val x = 131f * scale
        var y = 90f * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginY = 98.1f * scale - (y + oh2)

        for (i in 0 until 4) {
            sheet.roomCount++
            sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
            y += oh2 + marginY
        }
    }

    /**
     * Five rows of four with a fixed 3.2 gap, so the column step is 13.2 and the row step is 106.8
     * − 101 = 5.8.
     */
    private fun placeGridTwentyFour() {
        val ow = 10f
        val oh = 3.35f
        val sx = 250f * scale
        var y = 101f * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginX = 3.2f * scale
        val marginY = 106.8f * scale - (y + oh2)

        for (i in 0 until 5) {
            var x = sx
            for (j in 0 until 4) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + marginX
            }
            y += oh2 + marginY
        }
    }

    /**
     * Six rows of three; the column step is 1529.05 − 1503 = 26.05 and the row step is 128.65 −
     * 108 = 20.65.
     */
    private fun placeGridTwentyFive() {
        val ow = 18.45f
        val oh = 8.35f

        val sx = 1503f * scale
        var y = 108f * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginX = 1529.05f * scale - (sx + ow2)
        val marginY = 128.65f * scale - (y + oh2)

        for (i in 0 until 6) {
            var x = sx
            for (j in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + marginX
            }
            y += oh2 + marginY
        }
    }

    /**
     * A top row of two windows 15 wide, then 8 rows of three windows 17 wide from the same left
     * edge, which is 26 windows in all.
     */
    private fun placeGridTwentySix() {
        val oh = 6.55f

        val margin = 4 * scale
        val px = 1583.65f * scale
        var y = 76.1f * scale
        var ow2 = 15f * scale
        val oh2 = oh * scale
        val marginY = 94.45f * scale - (y + oh2)

        var x = px
        for (i in 0 until 2) {
            sheet.roomCount++
            sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
            // This gap is 4 units multiplied by scale, so at scale 2 the windows are 8 units apart.
            x += ow2 + margin
        }

        // This lands y at 94.45 * scale, because marginY was measured from the first row to that
        // edge.
        y += oh2 + marginY
        ow2 = 17f * scale

        // This is computed after y has moved, giving 107.65 − (94.45 + 6.55) = 6.65 and a row step
        // of 13.2 for the lower block.
        val marginY2 = 107.65f * scale - (y + oh2)

        for (j in 0 until 8) {
            x = px
            for (i in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + margin
            }
            y += oh2 + marginY2
        }
    }

    /**
     * Three rows of three; marginX = 1673.2 − (1656.3 + 12) = 4.9, so the column step is 16.9 and
     * the row step is 135.3 − 119 = 16.3.
     */
    private fun placeGridTwentySeven() {
        val ow = 12f
        val oh = 6.55f

        val sx = 1656.3f * scale
        var y = 119f * scale
        val ow2 = ow * scale
        val oh2 = oh * scale
        val marginX = 1673.2f * scale - (sx + ow2)
        val marginY = 135.3f * scale - (y + oh2)

        for (j in 0 until 3) {
            var x = sx
            for (i in 0 until 3) {
                sheet.roomCount++
                sheet.addWindow(SpriteIds.nextId(), x, y, ceil(ow2), ceil(oh2))
                x += ow2 + marginX
            }
            y += oh2 + marginY
        }
    }
}
