/*
 * Builds seven downtown building views from the "downtown_mc" display tree, each with a
 * WindowLightController whose lit windows are laid out in scaled coordinates, and keeps their
 * colours and animation state in step with the landscape context. onAttachShallow runs the
 * createDowntown methods, which fill the shared lists of views, light layers, snow layers and
 * interactive objects; addItem then registers each finished view. applyItemSettings and
 * applyLayerVisibility push the context's moment, location info, play state and colour transforms
 * onto everything in those lists. onUpdate reruns them when the context changes, and onDetach
 * disposes the views and empties the lists so the next attach starts fresh.
 */
package app.airport

import color.ColorTransforms
import app.track.TapListener
import app.windows.SpriteIds
import app.windows.WindowLightController
import buildings.BuildingView
import landscape4.UpdateDelta
import app.time2.NameHashes
import landscape.YoStage
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.TextureDisplayObject

class DowntownLandscape : LandscapePart("downtown_mc") {
    init {
        // The distance given here is the same 1000f that applyLayerVisibility passes when it asks
        // the context for the body and snow colour transforms.
        setDistance(1000f)
    }

    /**
     * Every registered building view, in creation order. These are vars because onDetach swaps
     * them for new empty lists instead of clearing them.
     */
    private var items = arrayListOf<BuildingView>()
    /**
     * "lights_mc" layers found inside the building containers. applyLayerVisibility shows or hides
     * them as a group.
     */
    private var lightObjects = arrayListOf<DisplayObject>()
    /**
     * Containers made tappable by addInteractive. Only the neon of building 4 is added here.
     */
    private var interactiveObjects = arrayListOf<DisplayObject>()
    /**
     * "snow_mc" layers. They are tinted with the snow variant of the base colour transform.
     */
    private var snowObjects = arrayListOf<DisplayObject>()
    /**
     * A single tap listener shared by every interactive object. setupNeon detaches it on detach.
     */
    private val touchController = TapListener()
    private val touchListener: TapListener.TapHandler = HomepageLinkListener()

    /**
     * Registers a view once its window layout is finished, so every createDowntown method calls it
     * last. rebuild runs after all addWindow calls, so windows added later would not be part of
     * the rebuilt set.
     */
    private fun addItem(view: BuildingView) {
        items.add(view)
        val controller = view.controller
        controller.windows.rebuild()
        // These three settings are the same ones applyItemSettings writes. They make a new view
        // match the context before the first update arrives.
        controller.play = isLandscapePlaying()
        controller.location = context2.moment
        controller.building = context2.location.getInfo()
    }

    private fun createDowntown1() {
        // The type is passed straight to WindowLightController and is not used anywhere else in
        // this class.
        val type = 88
        // The cast throws if "b1" is missing or is not a container.
        val container = container.getChildByName("b1") as DisplayObjectContainer
        // A container without children serves as the building body itself
        var body: DisplayObject? = container
        if (container.getChildren().isNotEmpty()) {
            // When the container has children, the body is only the "body_mc" child. Lights and
            // snow are separate siblings, found by comparing name hashes.
            body = container.getChildByName("body_mc")
            val lightsHash = NameHashes.hash("lights_mc")
            var lights: DisplayObject? = null
            for (dob in container.getChildren()) {
                if (dob.nameHash == lightsHash) {
                    lights = dob
                    break
                }
            }
            if (lights != null) {
                lightObjects.add(lights)
            }

            val snowHash = NameHashes.hash("snow_mc")
            var snow: DisplayObject? = null
            for (dob in container.getChildren()) {
                if (dob.nameHash == snowHash) {
                    snow = dob
                    break
                }
            }
            if (snow != null) {
                snowObjects.add(snow)
            }
        }
        // viewScale multiplies every coordinate and size below. For example, at k = 2 the first
        // window starts at x = 14.5 and y = 118.
        val k = viewScale
        val controller = WindowLightController(type)
        val windows = controller.windows
        controller.name = "Downtown 1"
        windows.name = controller.name
        controller.mode = 2
        val view = BuildingView(body, controller)
        val defaultSize = 2.8f
        val singleW = 27.75f
        val doubleW = 41.1f
        var row3Y = 59f * k
        val rooms = 44
        // Each pass adds one room and window on the left, at x 7.25k with width 27.75k, and one on
        // the right, at x 51.05k with width 41.1k. Over 44 passes that gives 88 rooms and 88
        // windows. The rows start at y = 59k and step by 4.7k, so the last row sits at 59k + 43 ×
        // 4.7k = 261.1k.
        for (i in 0 until rooms) {
            windows.roomCount += 1
            val spriteId = SpriteIds.randomId()
            windows.addWindow(spriteId, 7.25f * k, row3Y, singleW * k, defaultSize * k)
            windows.addWindow(SpriteIds.randomId(), 51.05f * k, row3Y, doubleW * k, defaultSize * k)
            windows.roomCount += 1
            row3Y += (k * 4.700000000000003).toFloat()
        }
        addItem(view)

    }

    private fun createDowntown2() {
        val type = 126
        // The same lookup as building 1: this cast also throws if "b2" is missing or is not a
        // container.
        val container = container.getChildByName("b2") as DisplayObjectContainer
        var body: DisplayObject? = container
        if (container.getChildren().isNotEmpty()) {
            body = container.getChildByName("body_mc")
            val lightsHash = NameHashes.hash("lights_mc")
            var lights: DisplayObject? = null
            for (dob in container.getChildren()) {
                if (dob.nameHash == lightsHash) {
                    lights = dob
                    break
                }
            }
            if (lights != null) {
                lightObjects.add(lights)
            }

            val snowHash = NameHashes.hash("snow_mc")
            var snow: DisplayObject? = null
            for (dob in container.getChildren()) {
                if (dob.nameHash == snowHash) {
                    snow = dob
                    break
                }
            }
            if (snow != null) {
                snowObjects.add(snow)
            }
        }
        val k = viewScale
        val controller = WindowLightController(type)
        val windows = controller.windows
        controller.name = "Downtown 2"
        windows.name = controller.name
        controller.mode = 2
        val view = BuildingView(body, controller)

        // A grid of 18 rows by 7 columns, one room per window, which gives 126. Columns start at x
        // = 41.6k and step by 8.1k, so the last one is at 90.2k. Rows start at y = 6.2k and step
        // by 7k, so the last one is at 125.2k. Each window is 6.05k wide and 4k high.
        val rowX = 41.6f
        var rowY = 6.2f * k
        val windowSize1 = 4.0f
        val marginX1 = 8.100002f
        val windowSize2 = 6.05f
        var row = 0
        while (row < 18) {
            var colX = rowX * k
            for (col in 0 until 7) {
                windows.roomCount += 1
                val spriteId = SpriteIds.randomId()
                windows.addWindow(spriteId, colX, rowY, windowSize2 * k, windowSize1 * k)
                colX += marginX1 * k
            }
            rowY += 7 * k
            row++
        }
        addItem(view)

    }

    private fun createDowntown3() {
        val type = 137
        val container = container.getChildByName("b3") as DisplayObjectContainer
        var body: DisplayObject? = container
        if (container.getChildren().isNotEmpty()) {
            body = container.getChildByName("body_mc")
            val lightsHash = NameHashes.hash("lights_mc")
            var lights: DisplayObject? = null
            for (dob in container.getChildren()) {
                if (dob.nameHash == lightsHash) {
                    lights = dob
                    break
                }
            }
            if (lights != null) {
                lightObjects.add(lights)
            }
            val snowHash = NameHashes.hash("snow_mc")
            var snow: DisplayObject? = null
            for (dob in container.getChildren()) {
                if (dob.nameHash == snowHash) {
                    snow = dob
                    break
                }
            }
            if (snow != null) {
                snowObjects.add(snow)
            }
        }
        val k = viewScale
        val controller = WindowLightController(type)
        val windows = controller.windows
        controller.name = "Downtown 3"
        windows.name = controller.name
        controller.mode = 2
        val view = BuildingView(body, controller)

        // Each column call adds 25 rooms, from a left x and a right x 7.1k further along. The two
        // calls add 50 rooms together.
        addWindowColumn(controller, 3.75f * k)
        addWindowColumn(controller, 26.05f * k)

        // Two single-window rooms at y = 53.25k, at x 52.45k and 64.9k, above the first row block.
        var rowX = 52.45f * k
        var rowY = 53.25f * k
        var windowWidth = 8.5f * k
        var windowHeight = 9.4f * k
        var marginX = 12.450001f * k
        var spriteId = SpriteIds.randomId()
        windows.roomCount += 1
        windows.addWindow(spriteId, rowX, rowY, windowWidth, windowHeight)
        spriteId = SpriteIds.randomId()
        windows.roomCount += 1
        windows.addWindow(spriteId, rowX + marginX, rowY, windowWidth, windowHeight)

        // addWindowRow adds two paired rooms plus count wide rooms. The three blocks give 25, 25
        // and 23 rooms, so building 3 has 125 rooms in total.
        var rows = 23
        rowX = 52.45f * k
        rowY = 68.05f * k
        addWindowRow(controller, rowX, rowY, rows)

        rows = 23
        rowX = 91.0f * k
        rowY = 68.05f * k
        addWindowRow(controller, rowX, rowY, rows)

        rows = 21
        rowX = 127.2f * k
        rowY = 90.2f * k
        addWindowRow(controller, rowX, rowY, rows)

        addItem(view)

    }

    private fun createDowntown4() {
        val type = 438
        // Unlike buildings 1 to 3, a "b4_mc" that is not a container is used as the body itself,
        // with no neon, lights or snow.
        val container = container.getChildByName("b4_mc")
        var body: DisplayObject? = container
        if (container is DisplayObjectContainer) {
            // The neon cast throws if "neon_mc" is missing or is not a container. Once found, the
            // neon is registered for taps and for the light colour transform.
            val neon = container.getChildByName("neon_mc") as DisplayObjectContainer
            addInteractive(neon)
            val lightsHash = NameHashes.hash("lights_mc")
            var lights: DisplayObject? = null
            for (dob in container.getChildren()) {
                if (dob.nameHash == lightsHash) {
                    lights = dob
                    break
                }
            }
            if (lights != null) {
                lightObjects.add(lights)
            }
            var hash = NameHashes.hash("body_mc")
            // Inside a container the body must be a "body_mc" child. If it is absent, body stays
            // null and the check below throws.
            body = null
            for (dob in container.getChildren()) {
                if (dob.nameHash == hash) {
                    body = dob
                    break
                }
            }
            // Snow is looked up only when a body was found. Lights, by contrast, are collected
            // either way.
            if (body != null) {
                hash = NameHashes.hash("snow_mc")
                var snow: DisplayObject? = null
                for (dob in container.getChildren()) {
                    if (dob.nameHash == hash) {
                        snow = dob
                        break
                    }
                }
                if (snow != null) {
                    snowObjects.add(snow)
                }
            }
        }
        if (body == null) {
            throw IllegalStateException("Required value was null.")
        }

        val k = viewScale
        val controller = WindowLightController(type)
        val windows = controller.windows
        controller.name = "Downtown 4"
        windows.name = controller.name
        controller.mode = 2
        val view = BuildingView(body, controller)

        // Each row holds 10 rooms. Nine of them have two windows that share one sprite id; the
        // last has a single window at x 102.15k. That makes 19 windows per row and 230 rooms over
        // 23 rows.
        val windowSize = 4.65f
        val rooms = 23
        var rowY = 20.45f * k
        val windowWidth = 4.45f
        val marginX1 = 5.85f
        val marginX2 = 5.15f
        for (row in 0 until rooms) {
            windows.roomCount += 1
            var spriteId = SpriteIds.randomId()
            var colX = 2.7f * k
            windows.addWindow(spriteId, colX, rowY, windowWidth * k, windowSize * k)
            windows.addWindow(spriteId, marginX1 * k + colX, rowY, windowWidth * k, windowSize * k)
            windows.roomCount += 1
            spriteId = SpriteIds.randomId()
            colX = 14.4f * k
            windows.addWindow(spriteId, colX, rowY, windowWidth * k, windowSize * k)
            windows.addWindow(spriteId, marginX1 * k + colX, rowY, windowWidth * k, windowSize * k)
            windows.roomCount += 1
            spriteId = SpriteIds.randomId()
            colX = 26.05f * k
            windows.addWindow(spriteId, colX, rowY, windowWidth * k, windowSize * k)
            windows.addWindow(spriteId, marginX1 * k + colX, rowY, windowWidth * k, windowSize * k)
            windows.roomCount += 1
            spriteId = SpriteIds.randomId()
            colX = 37.7f * k
            windows.addWindow(spriteId, colX, rowY, windowWidth * k, windowSize * k)
            windows.addWindow(spriteId, marginX1 * k + colX, rowY, windowWidth * k, windowSize * k)
            windows.roomCount += 1
            spriteId = SpriteIds.randomId()
            colX = 49.35f * k
            windows.addWindow(spriteId, colX, rowY, windowWidth * k, windowSize * k)
            // The second window of this pair is narrower than the others, 2.65k instead of 4.45k.
            windows.addWindow(spriteId, marginX1 * k + colX, rowY, 2.65f * k, windowSize * k)
            windows.roomCount += 1
            spriteId = SpriteIds.randomId()
            // From this column on, the gap inside a pair is 5.15k instead of 5.85k.
            colX = 59.45f * k
            windows.addWindow(spriteId, colX, rowY, windowWidth * k, windowSize * k)
            windows.addWindow(spriteId, marginX2 * k + colX, rowY, windowWidth * k, windowSize * k)
            windows.roomCount += 1
            spriteId = SpriteIds.randomId()
            colX = 70.1f * k
            windows.addWindow(spriteId, colX, rowY, windowWidth * k, windowSize * k)
            windows.addWindow(spriteId, marginX2 * k + colX, rowY, windowWidth * k, windowSize * k)
            windows.roomCount += 1
            spriteId = SpriteIds.randomId()
            colX = 80.8f * k
            windows.addWindow(spriteId, colX, rowY, windowWidth * k, windowSize * k)
            windows.addWindow(spriteId, marginX2 * k + colX, rowY, windowWidth * k, windowSize * k)
            windows.roomCount += 1
            spriteId = SpriteIds.randomId()
            colX = 91.5f * k
            windows.addWindow(spriteId, colX, rowY, windowWidth * k, windowSize * k)
            windows.addWindow(spriteId, marginX2 * k + colX, rowY, windowWidth * k, windowSize * k)
            windows.roomCount += 1
            windows.addWindow(SpriteIds.randomId(), 102.15f * k, rowY, windowWidth * k, windowSize * k)

            // Rows 19 and 21 advance only 7.05k instead of 8.55k. For example, row 19 is at 20.45k
            // + 19 × 8.55k = 182.9k, and row 20 is at 189.95k.
            if (row == 19 || row == 21) {
                rowY -= 1.5f * k
            }
            rowY += 8.55f * k
        }

        addItem(view)

    }

    private fun createDowntown5() {
        val type = 283
        // Body handling matches building 4. A non-container is its own body, and a container must
        // have "body_mc" or the body check below throws. Lights and snow are collected only when
        // that body exists.
        val container = container.getChildByName("b5_mc")
        var body: DisplayObject? = container
        if (container is DisplayObjectContainer) {
            var hash = NameHashes.hash("body_mc")
            body = null
            for (dob in container.getChildren()) {
                if (dob.nameHash == hash) {
                    body = dob
                    break
                }
            }

            if (body != null) {
                hash = NameHashes.hash("lights_mc")
                var lights: DisplayObject? = null
                for (dob in container.getChildren()) {
                    if (dob.nameHash == hash) {
                        lights = dob
                        break
                    }
                }
                if (lights != null) {
                    lightObjects.add(lights)
                }

                hash = NameHashes.hash("snow_mc")
                var snow: DisplayObject? = null
                for (dob in container.getChildren()) {
                    if (dob.nameHash == hash) {
                        snow = dob
                        break
                    }
                }
                if (snow != null) {
                    snowObjects.add(snow)
                }
            }
        }

        val k = viewScale
        val controller = WindowLightController(type)
        val windows = controller.windows
        controller.name = "Downtown 5"
        windows.name = controller.name
        controller.mode = 2
        // The elvis throw fires only when the container lacked a "body_mc" child.
        val view = BuildingView(body ?: throw IllegalStateException("Required value was null."), controller)

        // Each row starts with a room of six windows sharing one sprite: five narrow ones at x
        // 1.9k, 10.85k, 19.8k, 28.75k and 37.7k, then a wide one at 46.65k. A second room with two
        // wide windows follows.
        val windowWidth = 7.25f
        val windowHeight = 4.65f
        val rows = 26
        var rowY = 43.7f * k
        val marginX = 1.9f
        val windowWidth2 = 11.45f
        // This is a Double, so the y step is computed as a Double and converted back with toFloat.
        val rowStep = 7.0
        val xSpace = 8.95f
        for (row in 0 until rows) {
            var spriteId = SpriteIds.randomId()
            windows.roomCount += 1
            var colX = 0f
            for (col in 0 until 5) {
                windows.addWindow(spriteId, marginX * k + colX, rowY, windowWidth * k, windowHeight * k)
                colX += xSpace * k
            }
            windows.addWindow(spriteId, 46.649998f * k, rowY, windowWidth2 * k, windowHeight * k)

            spriteId = SpriteIds.randomId()
            windows.roomCount += 1
            windows.addWindow(spriteId, 61.65f * k, rowY, windowWidth2 * k, windowHeight * k)
            windows.addWindow(spriteId, 74.7f * k, rowY, windowWidth2 * k, windowHeight * k)

            // Only rows 0 to 23 get the two right-hand rooms. Rows 24 and 25 are shorter, so the
            // 26 rows hold 26 × 2 + 24 × 2 = 100 rooms.
            if (row < 24) {
                spriteId = SpriteIds.randomId()
                windows.roomCount += 1
                windows.addWindow(spriteId, 87.75f * k, rowY, windowWidth2 * k, windowHeight * k)
                windows.addWindow(spriteId, 100.8f * k, rowY, windowWidth2 * k, windowHeight * k)

                spriteId = SpriteIds.randomId()
                windows.roomCount += 1
                windows.addWindow(spriteId, 113.85f * k, rowY, windowWidth2 * k, windowHeight * k)
            }

            rowY += (k * rowStep).toFloat()
        }

        addItem(view)

    }

    private fun createDowntown6() {
        val type = 129
        // Unlike buildings 4 and 5, a container without "body_mc" falls back to using the
        // container itself as the body rather than throwing. Snow is collected only when "body_mc"
        // exists, and no lights layer is looked up.
        val container = container.getChildByName("b6_mc")
        var body: DisplayObject? = container
        if (container is DisplayObjectContainer) {
            val bodyHash = NameHashes.hash("body_mc")
            var bodyTemp: DisplayObject? = null
            for (dob in container.getChildren()) {
                if (dob.nameHash == bodyHash) {
                    bodyTemp = dob
                    break
                }
            }

            if (bodyTemp != null) {
                val hash = NameHashes.hash("snow_mc")
                var snow: DisplayObject? = null
                for (dob in container.getChildren()) {
                    if (dob.nameHash == hash) {
                        snow = dob
                        break
                    }
                }
                if (snow != null) {
                    snowObjects.add(snow)
                }
                body = bodyTemp
            }
        }
        val k = viewScale
        val controller = WindowLightController(type)
        val windows = controller.windows
        controller.name = "Downtown 6"
        windows.name = controller.name
        controller.mode = 2
        val view = BuildingView(body, controller)

        // Rooms here draw sprite ids from randomPrimaryId or randomSecondaryId rather than
        // randomId. windowWidth1 is used as the height of row 0.
        val windowWidth = 4.05f
        var rowY = 7.05f * k
        val windowWidth1 = 9.4f
        val windowWidth2 = 2.9f
        val windowHeight2 = 4.65f
        val rows = 11
        for (row in 0 until rows) {
            // Row 0 has taller windows, 9.4k, than the other rows, which are 4.65k.
            val windowHeight = if (row == 0) windowWidth1 else windowHeight2
            windows.roomCount += 1
            var spriteId = SpriteIds.randomPrimaryId()
            var colX = 4.45f
            windows.addWindow(spriteId, colX * k, rowY, windowWidth2 * k, windowHeight * k)
            colX = 11.1f
            windows.addWindow(spriteId, colX * k, rowY, windowWidth2 * k, windowHeight * k)
            windows.roomCount += 1
            colX = 18.45f
            spriteId = SpriteIds.randomPrimaryId()
            windows.addWindow(spriteId, colX * k, rowY, windowWidth2 * k, windowHeight * k)
            windows.roomCount += 1
            colX = 31.05f
            spriteId = SpriteIds.randomSecondaryId()
            windows.addWindow(spriteId, colX * k, rowY, windowWidth2 * k, windowHeight * k)
            windows.roomCount += 1
            colX = 76.35f
            spriteId = SpriteIds.randomSecondaryId()
            windows.addWindow(spriteId, colX * k, rowY, windowWidth * k, windowHeight * k)
            windows.roomCount += 1
            colX = 93.95f
            var spriteId1 = SpriteIds.randomPrimaryId()
            windows.addWindow(spriteId1, colX * k, rowY, windowWidth * k, windowHeight * k)
            windows.roomCount += 1
            colX = 104.25f
            val spriteId2 = SpriteIds.randomPrimaryId()
            windows.addWindow(spriteId2, colX * k, rowY, windowWidth * k, windowHeight * k)
            colX = 113.55f
            windows.addWindow(spriteId2, colX * k, rowY, windowWidth * k, windowHeight * k)

            // The four right-hand rooms, from x 141.9k to 170.75k, exist only from row 1 on. So
            // row 0 has 6 rooms, each later row has 9, and the total is 96.
            if (row != 0) {
                colX = 141.9f
                windows.roomCount += 1
                spriteId1 = SpriteIds.randomPrimaryId()
                windows.addWindow(spriteId1, colX * k, rowY, windowWidth * k, windowHeight * k)
                windows.roomCount += 1
                colX = 151.0f
                spriteId = SpriteIds.randomPrimaryId()
                windows.addWindow(spriteId, colX * k, rowY, windowWidth * k, windowHeight * k)
                colX = 159.25f
                windows.addWindow(spriteId, colX * k, rowY, windowWidth * k, windowHeight * k)
                windows.roomCount += 1
                colX = 170.75f
                spriteId = SpriteIds.randomSecondaryId()
                windows.addWindow(spriteId, colX * k, rowY, windowWidth * k, windowHeight * k)
            }

            rowY += 9.95f * k
            // After row 0 the y position is reset to 21.65k, ignoring the 9.95k step just added.
            // Rows 1 to 10 then step by 9.95k, so row 10 lands at 21.65k + 9 × 9.95k = 111.2k.
            if (row == 0) {
                rowY = 21.65f * k
            }
        }

        addItem(view)

    }

    private fun createDowntown7() {
        val type = 254
        val container = container.getChildByName("b7_mc")
        var body: DisplayObject? = container
        if (container is DisplayObjectContainer) {
            val hash = NameHashes.hash("body_mc")
            var bodyTemp: TextureDisplayObject? = null
            for (dob in container.getChildren()) {
                if (dob.nameHash == hash) {
                    // This cast throws if a child named "body_mc" is not a TextureDisplayObject.
                    bodyTemp = dob as TextureDisplayObject
                    break
                }
            }

            // Without "body_mc" the container itself stays the body, and no lights or snow are
            // collected.
            if (bodyTemp != null) {
                body = bodyTemp

                val lightsHash = NameHashes.hash("lights_mc")
                var lights: DisplayObject? = null
                for (dob in container.getChildren()) {
                    if (dob.nameHash == lightsHash) {
                        lights = dob
                        break
                    }
                }
                if (lights != null) {
                    lightObjects.add(lights)
                }
                val snowHash = NameHashes.hash("snow_mc")
                var snow: DisplayObject? = null
                for (dob in container.getChildren()) {
                    if (dob.nameHash == snowHash) {
                        snow = dob
                        break
                    }
                }
                if (snow != null) {
                    snowObjects.add(snow)
                }
            }
        }

        val k = viewScale
        val controller = WindowLightController(type)
        val windows = controller.windows
        controller.name = "Downtown 7"
        windows.name = controller.name
        controller.mode = 2
        val view = BuildingView(body, controller)

        // Each row has 4 rooms from x 3.45k, stepping 10.2k, then 7 rooms from x 49.75k, stepping
        // 10.85k, with one window per room. Over 23 rows that gives 253 rooms.
        val windowHeight = 4.0f
        val windowWidth1 = 5.7f
        val windowWidth2 = 6.05f
        val marginX1 = 10.2f
        val marginX2 = 10.849998f
        var rowY = 14.3f * k
        val rows = 23
        for (row in 0 until rows) {
            var rowX = 3.45f * k
            var col = 0f
            // The loop counter is a Float; it counts 0 to 3 here and 0 to 6 below.
            while (col < 4) {
                windows.roomCount += 1
                val spriteId = SpriteIds.randomId()
                windows.addWindow(spriteId, rowX, rowY, windowWidth1 * k, windowHeight * k)
                rowX += marginX1 * k
                col += 1f
            }
            rowX = 49.75f * k
            col = 0f
            while (col < 7) {
                windows.roomCount += 1
                val spriteId = SpriteIds.randomId()
                windows.addWindow(spriteId, rowX, rowY, windowWidth2 * k, windowHeight * k)
                rowX += marginX2 * k
                col += 1f
            }
            rowY += 7f * k
        }

        addItem(view)

    }

    /**
     * The object is made interactive and kept for colour transforms in every mode. The tap
     * listener is attached only when the context mode is not 4.
     */
    private fun addInteractive(obj: DisplayObjectContainer) {
        interactiveObjects.add(obj)
        obj.setInteractive(true)
        if (context2.mode != 4) {
            touchController.attach(obj, touchListener)
        }
    }

    /**
     * Adds a block of rooms under x. First come two rooms, each with a pair of 8.5k-wide windows
     * 12.45k apart, at y and at y + 8k. Then come count rooms, each one window 22.8k wide,
     * stepping 7.3k downward. For count = 23 the last wide window is at y + 8k + 23 × 7.3k, about
     * y + 175.9k.
     */
    private fun addWindowRow(controller: WindowLightController, x: Float, y: Float, count: Int) {
        val k = viewScale
        val windows = controller.windows
        val windowWidth = 8.5f * k
        val windowHeight = 3.65f * k
        val marginX2 = 12.450001f * k
        var spriteId = SpriteIds.randomId()
        windows.roomCount += 1
        windows.addWindow(spriteId, x, y, windowWidth, windowHeight)
        // The second window of each pair is placed 12.45k to the right of x.
        val rowX = marginX2 + x
        windows.addWindow(spriteId, rowX, y, windowWidth, windowHeight)

        var rowY = y + 8.0f * k
        spriteId = SpriteIds.randomId()
        windows.roomCount += 1
        windows.addWindow(spriteId, x, rowY, windowWidth, windowHeight)
        windows.addWindow(spriteId, rowX, rowY, windowWidth, windowHeight)

        val marginX = 22.8f * k
        val rowStep = 7.2999954f * k
        rowY += rowStep
        for (spaces in 0 until count) {
            spriteId = SpriteIds.randomId()
            windows.roomCount += 1
            windows.addWindow(spriteId, x, rowY, marginX, windowHeight)
            rowY += rowStep
        }
    }

    /**
     * Adds a column of paired windows at x and x + 7.1k. A tall pair sits at y 73.15k and short
     * pairs at 87.5k and 94.6k. Then 22 single rooms follow, each one window 12.95k wide, from y
     * 102.35k stepping 7.1k. That is 25 rooms and 28 windows per call.
     */
    private fun addWindowColumn(controller: WindowLightController, x: Float) {
        val k = viewScale

        val windows = controller.windows
        var rowY = 73.15f * k
        val marginX = 7.1000004f * k
        var windowWidth = 4.85f * k
        var windowHeight = 9.15f * k
        var spriteId = SpriteIds.randomId()
        windows.roomCount += 1
        windows.addWindow(spriteId, x, rowY, windowWidth, windowHeight)
        val rowX = marginX + x
        windows.addWindow(spriteId, rowX, rowY, windowWidth, windowHeight)
        rowY = 87.5f * k
        windowWidth = 4.85f * k
        windowHeight = 3.55f * k
        spriteId = SpriteIds.randomId()
        windows.roomCount += 1
        windows.addWindow(spriteId, x, rowY, windowWidth, windowHeight)
        windows.addWindow(spriteId, rowX, rowY, windowWidth, windowHeight)
        rowY = 94.6f * k
        spriteId = SpriteIds.randomId()
        windows.roomCount += 1
        windows.addWindow(spriteId, x, rowY, windowWidth, windowHeight)
        windows.addWindow(spriteId, rowX, rowY, windowWidth, windowHeight)
        windowWidth = 12.95f * k
        rowY = 102.35f * k
        val rowStep = 7.0999985f * k
        for (row in 0 until 22) {
            spriteId = SpriteIds.randomId()
            windows.roomCount += 1
            windows.addWindow(spriteId, x, rowY, windowWidth, windowHeight)
            rowY += rowStep
        }
    }

    /**
     * This looks up the neon again from the display tree. A "b4_mc" that is not a container has no
     * neon and is skipped; it throws if "neon_mc" is missing or is not a container.
     */
    private fun setupNeon() {
        val container = container.getChildByName("b4_mc") as? DisplayObjectContainer ?: return

        // As in createDowntown4, this cast throws if "neon_mc" is missing or is not a container.
        val neon = container.getChildByName("neon_mc") as DisplayObjectContainer
        updateNeonTouch(neon)
    }

    private fun updateNeonTouch(neon: DisplayObjectContainer) {
        // Uses the same mode test as addInteractive, so the listener is detached only in the modes
        // where it was attached.
        if (context2.mode != 4) {
            touchController.detach()
        }
    }

    /**
     * Reapplies the context's moment, location info and play state to every controller, then
     * refreshes colours. This is the full refresh used on attach and on an all-inclusive update.
     */
    private fun applyItemSettings() {
        val n = items.size
        for (i in 0 until n) {
            val item = items[i]
            val controller = item.controller
            controller.location = context2.moment
            controller.building = context2.location.getInfo()
            controller.play = isLandscapePlaying()
        }
        applyLayerVisibility()
    }

    /**
     * Computes two transforms: a base transform at distance 1000 for building bodies and snow, and
     * a "light" variant at distance 200 for window lights, light layers and neon.
     */
    private fun applyLayerVisibility() {
        val isLightOn = context2.lights.isOn()
        val colorTransform = ColorTransforms.create()
        context2.updateColorTransform(colorTransform, 1000f)
        val lightTransform = ColorTransforms.create()
        context2.updateColorTransform(lightTransform, 200f, "light")

        val n = items.size
        for (i in 0 until n) {
            val view = items[i]
            DisplayUtil.setColorTransformRecursive(view.displayObject, colorTransform)
            // The controller receives the light transform through setAirParams, while the body
            // itself is tinted with the base transform.
            view.controller.setAirParams(lightTransform)
        }

        // Light layers are hidden when the context lights are off. They are tinted only when
        // visible, so while they are hidden they keep their last transform.
        for (item in lightObjects) {
            item.setVisible(isLightOn)
            if (isLightOn) {
                DisplayUtil.setColorTransformRecursive(item, lightTransform)
            }
        }

        // Interactive objects, such as the neon, always get the light transform whether lights are
        // on or off.
        val n2 = interactiveObjects.size
        for (i in 0 until n2) {
            DisplayUtil.setColorTransformRecursive(interactiveObjects[i], lightTransform)
        }

        // This overwrites the base transform object with its snow variant. It therefore has to
        // come after the building bodies were tinted above.
        context2.updateColorTransform(colorTransform, 1000f, "snow")
        val n3 = snowObjects.size
        for (i in 0 until n3) {
            DisplayUtil.setColorTransformRecursive(snowObjects[i], colorTransform)
        }
    }

    override fun onDetach() {
        // The neon is looked up before anything else so the shared tap listener is detached.
        setupNeon()
        var i = 0
        val n = items.size
        while (i < n) {
            items[i].dispose()
            i++
        }
        // Fresh lists replace the old ones so that a following onAttachShallow does not register
        // views, lights or snow twice.
        items = arrayListOf()
        lightObjects = arrayListOf()
        interactiveObjects = arrayListOf()
        snowObjects = arrayListOf()
    }

    /**
     * An all-inclusive delta triggers the full refresh, which already includes the colour pass. A
     * light-only delta reapplies just the colours and layer visibility. Any other delta changes
     * nothing here.
     */
    override fun onUpdate(delta: UpdateDelta) {
        if(delta.all) {
            applyItemSettings()
            return
        }
        if (delta.light) {
            applyLayerVisibility()
            return
        }
    }

    /**
     * Play state follows the part's visibility directly here, while the other paths use
     * isLandscapePlaying.
     */
    override fun onVisibleChanged(visible: Boolean) {
        val n = items.size
        for (i in 0 until n) {
            val item = items[i]
            item.controller.play = visible
        }
    }

    /**
     * The buildings are created in the order 1, 2, 3, 5, 4, 6, 7, and that sets the order of
     * views, light layers and snow layers in the lists. The final applyItemSettings pass tints
     * everything just created.
     */
    override fun onAttachShallow() {
        createDowntown1()
        createDowntown2()
        createDowntown3()
        createDowntown5()
        createDowntown4()
        createDowntown6()
        createDowntown7()
        applyItemSettings()

    }

    companion object

}
