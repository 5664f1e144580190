/*
 * Builds a house part whose sprite comes from a sprite tree loaded from the landscape's "/house"
 * assets, picking the western or village house sprite by region. After a successful preload,
 * reflectCulture2 stores the sprite, and createDob later wraps it. Region-change events then swap
 * the sprite in place. onSetup creates four rooms and puts a HouseDoor in the second. Colour
 * updates tint the roof and show tinted snow only in winter, and after attach the first child
 * named "door" is removed from the container.
 */
package village.house

import app.ambience.FireSmoke
import app.house.House
import app.village.RegionTracker
import app.village.VillageLandscape
import app.time2.NameHashes
import landscape4.LandscapeContext
import rs.core.print
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask

class VillageHousePart(scale: Float) : House("house", scale) {
    lateinit var door: HouseDoor
    lateinit var spriteTree: SpriteTree
    lateinit var houseMc: DisplayObjectContainer
    /** The house sprite of the current region, inside the part's own container. */
    private var content: DisplayObject? = null
    /**
     * The cast throws ClassCastException if the landscape is not a VillageLandscape.
     */
    private val landscape2 get() = getLandscape() as VillageLandscape

    override fun createDob(): DisplayObject {
        val dob = DisplayObjectContainer()
        // content is set only by reflectCulture2 after a successful preload, so calling this
        // earlier throws IllegalStateException.
        dob.addChild(checkNotNull(content))
        return dob
    }

    private fun onCultureChange(e: RegionTracker) {
        reflectCulture2()
    }

    private fun reflectCulture2() {
        val region = landscape2.seasonHelper.getRegion()
        print("reflectCulture(), ${region}")
        // Used as an expression without else, this when must cover every Region value, so a new
        // region needs a branch here.
        val name = when (region) {
            RegionTracker.Region.WEST -> "WesternHouse"
            RegionTracker.Region.RUSSIA, RegionTracker.Region.CIS -> "VillageHouse"
        }
        houseMc = spriteTree.getDisplayObject(name) as DisplayObjectContainer
        val c = this.content
        content = houseMc
        // On the first call, from onPreloadComplete, content was still null, so the sprite is only
        // stored and createDob attaches it later.
        if (c == null) return

        // On a region change, the old sprite is replaced in its parent. Rooms are deactivated
        // before it is removed and rebuilt from the new container by initFromContainer.
        val parent = c.parent ?: return
        deactivateRooms()
        parent.removeChild(c)
        parent.addChild(houseMc)
        initFromContainer(houseMc)
    }

    override fun createPreloadTask(): Task2 {
        val url = landscape.requireAssetsUrl() + "/house"
        return SpriteTreeDiskLoadTask(renderer2, url, 4)
    }

    override fun onDispose() {
        super.onDispose()
        // The region listener is removed only when hasNoPreloadTask() returns true.
        if (hasNoPreloadTask()) {
            landscape2.seasonHelper.getRegionChangeEvent().unlisten(::onCultureChange)
        }
    }

    override fun onInit() {
        super.onInit()
        val fire = FireSmoke(getPseudoZ())
        fire.setOffsetX(51f)
        fire.setOffsetY(0f)
        addChild2(fire)
    }

    override fun onSetup() {
        roomFactory.createRoom("w1")
        val videoRoom = roomFactory.createRoom("w2")
        // Only the second room gets the HouseDoor; the door is also added to that room as a child.
        door = HouseDoor(videoRoom)
        videoRoom.addChild(door)
        roomFactory.createRoom("w3")
        roomFactory.createNamedRoom("w4")
    }

    override fun onColorsChanged(colorTransform: FloatArray, airColorTransform: FloatArray, forced: Boolean) {
        val roofTopHash = NameHashes.of("roof_top")
        // Name hashes are looked up on every colour change, and only the first matching child is
        // used.
        val roof = container.getChildren().firstOrNull { it.nameHash == roofTopHash }
        roof?.colorTransform = colorTransform
        val snowTopHash = NameHashes.of("snow_top")
        val snow = container.getChildren().firstOrNull { it.nameHash == snowTopHash }
        if (snow != null) {
            // Snow is shown only when season is "winter", and then its colour transform is
            // refilled for "snow" at pseudoZ before being applied.
            snow.isVisible = season == "winter"
            if (snow.isVisible) {
                val snowColorTransform = snow.requestColorTransform()
                LandscapeContext.fillColorTransform(context2, snowColorTransform, pseudoZ, "snow")
                snow.applyColorTransform()
            }
        }
    }

    override fun onAttachComplete() {
        super.onAttachComplete()
        val c = container
        val doorHash = NameHashes.of("door")
        // Only the first child whose name hash matches "door" is removed.
        c.getChildren().firstOrNull { it.nameHash == doorHash }?.let { child ->
            container.removeChild(child)
        }
    }

    override fun onPreloadComplete(preloadTask: Task2) {
        // A failed preload returns here, leaving spriteTree unset and content null, and no region
        // listener is added.
        if (!preloadTask.isSuccess) return
        spriteTree = (preloadTask as SpriteTreeDiskLoadTask).spriteTree as SpriteTree
        reflectCulture2()
        landscape2.seasonHelper.getRegionChangeEvent().listen(::onCultureChange)
    }
}
