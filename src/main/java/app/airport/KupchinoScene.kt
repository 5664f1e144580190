/*
 * Builds the window lights of one building. On shallow attach it creates a WindowLightController
 * and keeps it and its WindowSheet in fields. Each add* method then lays one block of windows onto
 * the sheet, in coordinates multiplied by viewScale. The sheet is rebuilt once all blocks are in,
 * and the context's moment, location info and light are pushed to the controller. Later updates
 * re-push those parameters or only the lighting. Visibility switches the lights' play flag, and
 * detach removes and disposes the controller. The sheet field must be assigned before any add*
 * call, because both fields are lateinit.
 */
package app.airport

import color.ColorTransforms
import app.windows.SpriteIds
import app.windows.WindowLightController
import app.windows.WindowSheet
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RenderStage
import app.time2.NameHashes

/**
 * Пейзажная часть «kupchino_mc»: здание с огнями окон, разложенными блоками через [WindowSheet].
 */
class KupchinoScene : LandscapePart("kupchino_mc") {

    /**
     * Лист окон, в который раскладываются все блоки.
     */
    private lateinit var sheet: WindowSheet

    /**
     * Группа огней здания; содержит [sheet].
     */
    private lateinit var lights: WindowLightController

    init {
        // Depth 1500 is the same distance passed to the ground, snow and light calls in
        // setupSnowAndLights.
        pseudoZ = 1500f
    }

    /**
     * 20 узких горизонтальных полос одна под другой.
     */
    private fun addBarrierRow() {
        val s = viewScale
        var y = 23 * s
        val w = 22f * s
        val h = 1.35f * s
        // The pitch is the strip height plus the gap. At s = 1 it is 1.35 + 3.2 = 4.55, so the 20
        // strips start at y = 23 and the last at 23 + 19 * 4.55 = 109.45.
        val step = h + 3.1999989f * s
        repeat(20) {
            val id = SpriteIds.nextId()
            // Each strip counts as its own room and has a fresh id.
            sheet.roomCount++
            sheet.addWindow(id, -10 * s, y, w, h)
            y += step
        }
    }

    /**
     * Five rows of six rooms, each room being two windows of width w with a w2 gap between them.
     * At s = 1 the room pitch is 2 * (3.5 + 1) = 9, and the row pitch is 1.5 + 2.1 = 3.6.
     */
    private fun addFenceRow() {
        val s = viewScale
        var y = 131.85f * s
        val w = 3.5f * s
        val h = s * 1.5f
        val w2 = s * 1f
        val h2 = s * 2.1f
        // Only the drawn height is rounded up (1.5 becomes 2 at s = 1); widths and positions keep
        // their fractional values.
        val h3 = kotlin.math.ceil(h)
        repeat(5) {
            var v = 774.1f * s
            repeat(6) {
                val id = SpriteIds.nextId()
                sheet.roomCount++
                sheet.addWindow(id, v, y, w, h3)
                sheet.addWindow(id, v + w + w2, y, w, h3)
                v += 2 * (w + w2)
            }
            y += h + h2
        }
    }

    /**
     * Eighteen rows of two rooms, where the second room has only one window, giving three windows
     * per row. At s = 1 they sit at x = 951.4, 955.9 and 960.4.
     */
    private fun addFenceRowB() {
        val s = viewScale
        var y = 123.5f * s
        val w = 3.5f * s
        val h = s * 1.5f
        val w2 = s * 1f
        val h2 = s * 2.1f
        val h3 = kotlin.math.ceil(h)
        repeat(18) {
            var v = 951.4f * s
            repeat(2) {
                val id = SpriteIds.nextId()
                sheet.roomCount++
                sheet.addWindow(id, v, y, w, h3)
                // Here `it` is the inner repeat index, so only the last room of the row skips its
                // right-hand window.
                if (it != 1) {
                    sheet.addWindow(id, v + w + w2, y, w, h3)
                }
                v += 2 * (w + w2)
            }
            y += h + h2
        }
    }

    /**
     * One two-window room per row for 21 rows at a fixed x. Width and height are both rounded up,
     * while the offset of the second window uses the unrounded w + w2.
     */
    private fun addFlatRow() {
        val s = viewScale
        var y = 114.55f * s
        val w = 3.5f * s
        val h = 1.5f * s
        val w2 = 1f * s
        val h2 = 2.1f * s
        val w3 = kotlin.math.ceil(w)
        val h3 = kotlin.math.ceil(h)
        repeat(21) {
            val x = s * 965.6f
            val id = SpriteIds.nextId()
            sheet.roomCount++
            sheet.addWindow(id, x, y, w3, h3)
            sheet.addWindow(id, x + w + w2, y, w3, h3)
            y += h + h2
        }
    }

    /**
     * Ten rows of three two-window rooms, using the same spacing as addFlatRow and starting from
     * the same y.
     */
    private fun addTripleRow() {
        val s = viewScale
        var y = 114.55f * s
        val w = 3.5f * s
        val h = 1.5f * s
        val w2 = 1f * s
        val h2 = 2.1f * s
        val w3 = kotlin.math.ceil(w)
        val h3 = kotlin.math.ceil(h)
        repeat(10) {
            var v = s * 975.9f
            repeat(3) {
                val id = SpriteIds.nextId()
                sheet.roomCount++
                sheet.addWindow(id, v, y, w3, h3)
                sheet.addWindow(id, v + w + w2, y, w3, h3)
                v += 2 * (w + w2)
            }
            y += h + h2
        }
    }

    /**
     * Sixteen rows of nine two-window rooms starting at y = 152. At s = 1 each row spans 9 * 9 =
     * 81 units from x = 975.8.
     */
    private fun addNineRow() {
        val s = viewScale
        var y = 152 * s
        val w = 3.5f * s
        val h = 1.5f * s
        val w2 = 1f * s
        val h2 = 2.1f * s
        val w3 = kotlin.math.ceil(w)
        val h3 = kotlin.math.ceil(h)
        repeat(16) {
            var v = s * 975.8f
            repeat(9) {
                val id = SpriteIds.nextId()
                sheet.roomCount++
                sheet.addWindow(id, v, y, w3, h3)
                sheet.addWindow(id, v + w + w2, y, w3, h3)
                v += 2 * (w + w2)
            }
            y += h + h2
        }
    }

    /**
     * Same grid as addNineRow but shifted right. Here the ninth room (index 8) has a single
     * window, so each row holds 17 windows.
     */
    private fun addTallBlocks() {
        val s = viewScale
        var y = 152 * s
        val w = 3.5f * s
        val h = 1.5f * s
        val w2 = 1f * s
        val h2 = 2.1f * s
        val w3 = kotlin.math.ceil(w)
        val h3 = kotlin.math.ceil(h)
        repeat(16) {
            var v = 1058.95f * s
            repeat(9) {
                val id = SpriteIds.nextId()
                sheet.roomCount++
                sheet.addWindow(id, v, y, w3, h3)
                if (it != 8) {
                    sheet.addWindow(id, v + w + w2, y, w3, h3)
                }
                v += 2 * (w + w2)
            }
            y += h + h2
        }
    }

    /**
     * Each of the 35 rows has five wide rooms followed by five narrow rooms. Narrow width w2 =
     * 2w/5 is 1.4 at s = 1 and is drawn as ceil(1.4) = 2. The narrow gap h2 = 2 * w3 / 5 is 0.4.
     */
    private fun addStripedBlocks() {
        val s = viewScale
        var y = 24.55f * s
        val w = 3.5f * s
        val h = 1.5f * s
        val w2 = 2f * w / 5f
        val w3 = 1 * s
        val h2 = 2f * w3 / 5f
        val h3 = 2.1f * s
        val w4 = kotlin.math.ceil(w)
        val h4 = kotlin.math.ceil(h)
        val w5 = kotlin.math.ceil(w2)
        // With v = 1003 at s = 1, the wide loop leaves v at 1003 + 5 * 9 = 1048, so the narrow
        // windows start at 1049.
        repeat(35) {
            var v = 1003 * s
            var i = 0f
            while (i < 5f) {
                val id = SpriteIds.nextId()
                sheet.roomCount++
                sheet.addWindow(id, v, y, w4, h4)
                sheet.addWindow(id, v + w + w3, y, w4, h4)
                v += 2 * (w + w3)
                i++
            }
            // Узкие окна начинаются после промежутка за широкими
            var v2 = v + w3
            var i2 = 0f
            while (i2 < 5f) {
                val id = SpriteIds.nextId()
                sheet.roomCount++
                sheet.addWindow(id, v2, y, w5, h4)
                // At s = 1 the narrow pair offset is 1.4 + 0.4 = 1.8, and the narrow room pitch is
                // 3.6.
                sheet.addWindow(id, v2 + w2 + h2, y, w5, h4)
                v2 += 2 * (w2 + h2)
                i2++
            }
            y += h + h3
        }
    }

    /**
     * Fifteen rows of four two-window rooms, starting at x = 1136.95 and y = 160.
     */
    private fun addWideBlocks() {
        val s = viewScale
        var y = 160 * s
        val w = 3.5f * s
        val h = 1.5f * s
        val w2 = 1f * s
        val h2 = 2.1f * s
        val w3 = kotlin.math.ceil(w)
        val h3 = kotlin.math.ceil(h)
        repeat(15) {
            var v = 1136.95f * s
            repeat(4) {
                val id = SpriteIds.nextId()
                sheet.roomCount++
                sheet.addWindow(id, v, y, w3, h3)
                sheet.addWindow(id, v + w + w2, y, w3, h3)
                v += 2 * (w + w2)
            }
            y += h + h2
        }
    }

    /**
     * Twenty-two rows of six rooms, where the sixth room (index 5) has only one window, giving 11
     * windows per row.
     */
    private fun addSixBlocks() {
        val s = viewScale
        var y = 138.4f * s
        val w = 3.5f * s
        val h = 1.5f * s
        val w2 = 1f * s
        val h2 = 2.1f * s
        val w3 = kotlin.math.ceil(w)
        val h3 = kotlin.math.ceil(h)
        repeat(22) {
            var v = 1190.8f * s
            repeat(6) {
                val id = SpriteIds.nextId()
                sheet.roomCount++
                sheet.addWindow(id, v, y, w3, h3)
                if (it != 5) {
                    sheet.addWindow(id, v + w + w2, y, w3, h3)
                }
                v += 2 * (w + w2)
            }
            y += h + h2
        }
    }

    /**
     * Twenty-one rows of two two-window rooms.
     */
    private fun addPairBlocks() {
        val s = viewScale
        var y = 149.7f * s
        val w = 3.5f * s
        val h = 1.5f * s
        val w2 = 1f * s
        val h2 = 2.1f * s
        val w3 = kotlin.math.ceil(w)
        val h3 = kotlin.math.ceil(h)
        repeat(21) {
            var v = 1245.15f * s
            repeat(2) {
                val id = SpriteIds.nextId()
                sheet.roomCount++
                sheet.addWindow(id, v, y, w3, h3)
                sheet.addWindow(id, v + w + w2, y, w3, h3)
                v += 2 * (w + w2)
            }
            y += h + h2
        }
    }

    /**
     * Windows are 1.75 high (drawn as 2 at s = 1), and each row advances by h2 = 4.25 alone rather
     * than h + h2.
     */
    private fun addDoubleBlocks() {
        val s = viewScale
        var y = 129f * s
        val w = 3.5f * s
        val h = 1.75f * s
        val w2 = 1f * s
        val h2 = 4.25f * s
        val w3 = kotlin.math.ceil(w)
        val h3 = kotlin.math.ceil(h)
        repeat(21) {
            var v = 1282f * s
            repeat(10) {
                val id = SpriteIds.nextId()
                sheet.roomCount++
                sheet.addWindow(id, v, y, w3, h3)
                sheet.addWindow(id, v + w + w2, y, w3, h3)
                v += 2 * (w + w2)
            }
            y += h2
        }
    }

    /**
     * Eight wide strips at x = 111. At s = 1 the pitch is 1.35 + 3.2 = 4.55, the same as in
     * addBarrierRow.
     */
    private fun addSmallBlocks() {
        val s = viewScale
        var y = 2.5f * s
        val w = 18.75f * s
        val h = 1.35f * s
        val h2 = h + 3.2000003f * s
        repeat(8) {
            val id = SpriteIds.nextId()
            sheet.roomCount++
            sheet.addWindow(id, 111 * s, y, w, h)
            y += h2
        }
    }

    /**
     * No rounding is applied in this block. There are 21 rows of three rooms, and the last room
     * has one window, so each row holds five windows 2 units high at s = 1.
     */
    private fun addTripleBlocks() {
        val s = viewScale
        var y = 35.899998f * s
        val w = 3.5f * s
        val h = 2f * s
        val w2 = 1f * s
        val h2 = 2.1f * s
        repeat(21) {
            var v = 308.9f * s
            repeat(3) {
                val id = SpriteIds.nextId()
                sheet.roomCount++
                sheet.addWindow(id, v, y, w, h)
                if (it != 2) {
                    sheet.addWindow(id, v + w + w2, y, w, h)
                }
                v += 2 * (w + w2)
            }
            y += h + h2
        }
    }

    /**
     * Twelve rows of three rooms, where the last room has a single window. Sizes are rounded up as
     * in the other grids.
     */
    private fun addTripleBlocksB() {
        val s = viewScale
        var y = 76.65f * s
        val w = 3.5f * s
        val h = 1.5f * s
        val w2 = 1f * s
        val h2 = 2.1f * s
        val w3 = kotlin.math.ceil(w)
        val h3 = kotlin.math.ceil(h)
        repeat(12) {
            var v = 458.05f * s
            repeat(3) {
                sheet.roomCount++
                val id = SpriteIds.nextId()
                sheet.addWindow(id, v, y, w3, h3)
                if (it != 2) {
                    sheet.addWindow(id, v + w + w2, y, w3, h3)
                }
                v += 2 * (w + w2)
            }
            y += h + h2
        }
    }

    /**
     * Nineteen strips 17 wide at one x. At s = 1 the pitch is 4.1, which leaves a 2.4 gap below
     * each 1.7-high strip.
     */
    private fun addSignRow() {
        val s = viewScale
        val x = s * 1573f
        var y = 142f * s
        val w = 17f * s
        val h = 1.7f * s
        val h2 = 4.0999985f * s
        repeat(19) {
            val id = SpriteIds.nextId()
            sheet.roomCount++
            sheet.addWindow(id, x, y, w, h)
            y += h2
        }
    }

    /**
     * Each row makes two separate rooms with different ids and widths, instead of two windows
     * sharing one id.
     */
    private fun addBoxPairsB() {
        val s = viewScale
        var y = 126f * s
        val h = 1.7f * s
        val h2 = s * 4.200001f
        repeat(22) {
            val id = SpriteIds.nextId()
            sheet.roomCount++
            sheet.addWindow(id, s * 1519f, y, s * 14.4f, h)
            val id2 = SpriteIds.nextId()
            sheet.roomCount++
            sheet.addWindow(id2, s * 1536f, y, s * 20.8f, h)
            y += h2
        }
    }

    /**
     * Twenty-two strips 24 wide, with a pitch of 2.95 at s = 1.
     */
    private fun addRightSigns() {
        val s = viewScale
        val x = s * 1492f
        var y = 153f * s
        val w = s * 24f
        val h = 1.2f * s
        val h2 = s * 2.9500008f
        repeat(22) {
            val id = SpriteIds.nextId()
            sheet.roomCount++
            sheet.addWindow(id, x, y, w, h)
            y += h2
        }
    }

    /**
     * Twenty-one strips 45 wide, with a pitch of 3 at s = 1.
     */
    private fun addLeftSigns() {
        val s = viewScale
        val x = s * 1445f
        var y = s * 162f
        val w = s * 45f
        val h = 1.25f * s
        val h2 = s * 3f
        repeat(21) {
            val id = SpriteIds.nextId()
            sheet.roomCount++
            sheet.addWindow(id, x, y, w, h)
            y += h2
        }
    }

    /**
     * Same layout as addBoxPairsB but further left and starting at y = 130: two rooms per row,
     * each with its own id.
     */
    private fun addBoxPairs() {
        val s = viewScale
        var y = 130f * s
        val h = 1.7f * s
        val h2 = s * 4.200001f
        repeat(22) {
            val id = SpriteIds.nextId()
            sheet.roomCount++
            sheet.addWindow(id, s * 1389f, y, s * 20.19f, h)
            val id2 = SpriteIds.nextId()
            sheet.roomCount++
            sheet.addWindow(id2, s * 1413f, y, s * 29.15f, h)
            y += h2
        }
    }

    override fun onAttachShallow() {
        val group = WindowLightController(2731)
        group.name = "Kupchino"
        // The controller joins the part's container so that it is drawn, and onDetach later
        // removes it from there.
        container.addChild(group)
        // The sheet is assigned here, before any add* call uses it.
        sheet = group.windows
        sheet.name = group.name
        lights = group
        addBarrierRow()
        addSmallBlocks()
        addTripleBlocks()
        addTripleBlocksB()
        addFenceRow()
        addFenceRowB()
        addFlatRow()
        addTripleRow()
        addNineRow()
        addTallBlocks()
        addStripedBlocks()
        addWideBlocks()
        addSixBlocks()
        addPairBlocks()
        addDoubleBlocks()
        addBoxPairs()
        addLeftSigns()
        addRightSigns()
        addBoxPairsB()
        addSignRow()
        // The sheet is rebuilt once, after every block has been added.
        sheet.rebuild()
        // This call needs lights, which was assigned above.
        applyPlayerLight()
    }

    /**
     * Передаёт огням текущие параметры контекста и обновляет освещение.
     */
    private fun applyPlayerLight() {
        lights.location = context.moment
        lights.building = context.location.getInfo()
        setupSnowAndLights()
    }

    /**
     * Подкрашивает тело здания (или весь контейнер) и снег для дистанции 1500
     * и передаёт огням рассчитанное световое преобразование.
     */
    private fun setupSnowAndLights() {
        // If a child named body_mc exists, only that child gets the ground tint and any snow_mc
        // child gets the snow tint. Otherwise the whole container gets the ground tint. Children
        // are matched by name hash, and the first match wins.
        var target: DisplayObject = container
        val bodyHash = NameHashes.hash("body_mc")
        val bodyChild = container.children.firstOrNull { it.nameHash == bodyHash }
        if (bodyChild !== null) {
            val snowHash = NameHashes.hash("snow_mc")
            val snowChild = container.children.firstOrNull { it.nameHash == snowHash }
            if (snowChild !== null) applyColorTransform3(snowChild, 1500f, "snow")
            target = bodyChild
        }
        applyGroundColor(target, 1500f)
        // A new transform is created on every call, filled by applyLight for distance 1500, and
        // handed to the lights.
        val matrix = ColorTransforms.create()
        LandscapeContext.applyLight(context, matrix, 1500f, "light")
        lights.setAirParams(matrix)
    }

    override fun onUpdate(delta: UpdateDelta) {
        // A full update re-sends the moment and location info, which already includes the
        // lighting. The early return keeps the lighting from being applied a second time.
        if (delta.all) {
            applyPlayerLight()
            return
        }
        if (delta.light) setupSnowAndLights()
    }

    override fun onVisibleChanged(visible: Boolean) {
        // The lights play only while the part is visible.
        lights.play = visible
    }

    override fun onDetach() {
        // The controller is taken off the container before it is disposed.
        container.removeChild(lights)
        lights.dispose()
    }

    companion object
}
