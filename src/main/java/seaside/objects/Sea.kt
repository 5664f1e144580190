/*
 * Builds the sea scene and lays out the containers that yachts sail in. The constructor sets up a
 * projection for placing boats in depth. It then adds the waves, yachts, sky, seagulls, masts and
 * beacon children, followed by one parallax ground layer for each steepHeights entry. On attach it
 * creates one empty container per channels entry inside the sea container, slotted just before the
 * named steep layer, and removes them again on detach. Yacht reads channelSprites by its channel
 * index and projects through physics, so channels and channelSprites must stay in the same order.
 */
package seaside.objects

import app.render.gl.Projection2
import app.landscape.items.SeasonalGroundPart
import debug.DebugFlags
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

class Sea : LandscapePart("sea_mc") {
    private val waterPart: WavesPart
    private val yachts: YachtsPart
    private val sky: SeaPart
    private val seagulls: SeagullsPart
    private val masts: MastsPart
    private val fog: BeaconActor
    /**
     * Shared by every Yacht through setProjector. Its focal comes from seaHeight (120) and its
     * scale is 150.
     */
    val physics = Projection2()
    /**
     * Valid only between onAttachShallow and onDetach. It holds one container per channels entry,
     * in the same order.
     */
    var channelSprites: Array<DisplayObjectContainer> = emptyArray()
        private set

    init {
        physics.focal = Companion.seaHeight
        physics.scale = 150f
        this.setScale5(Companion.seaWidth)
        waterPart = WavesPart()
        addChild2(waterPart)
        yachts = YachtsPart()
        addChild2(yachts)
        sky = SeaPart()
        addChild2(sky)
        seagulls = SeagullsPart()
        addChild2(seagulls)
        masts = MastsPart()
        addChild2(masts)
        fog = BeaconActor()
        if (DebugFlags.isDebug) {
            fog.setVisibleRecursive(false)
            fog.setAngleDeg(350f)
        }
        addChild2(fog)
        // Creates steep1_mc, steep2_mc and steep3_mc with heights 600, 680 and 1500. Channels 2 to
        // 4 name these as anchors, so the names and the channels table must change together.
        for (i in steepHeights.indices) {
            val h = steepHeights[i]
            val parallax = SeasonalGroundPart("steep" + (i + 1) + "_mc", h)
            this.addChild2(parallax)
        }
    }

    override fun onDetach() {
        val n = channelSprites.size
        for (i in 0 until n) {
            val sprite = channelSprites[i]
            // Each container was added to the sea container in onAttachShallow, so its parent is
            // that container.
            sprite.requireParent().removeChild(sprite)
        }
        // Cleared so a stale array is not read by yachts after detach, and so the next attach
        // builds a fresh one.
        this.channelSprites = emptyArray()
    }

    override fun onAttachShallow() {
        val seaContainer = container
        val list = ArrayList<DisplayObjectContainer>()
        for (i in 0 until channels.size) {
            val pairInfo: ChannelConfig = channels[i]
            val name = "channel" + (i + 1) + "_mc"
            val sprite = DisplayObjectContainer()
            sprite.setName(name)
            if (pairInfo.anchorName != null) {
                // Inserting at the anchor's current index places the new container directly before
                // the anchor and pushes the anchor up one slot, so boats in that channel draw
                // behind that steep layer.
                val anchor = seaContainer.getChildByName(pairInfo.anchorName!!)
                seaContainer.addChildAt(sprite, seaContainer.getChildren().indexOf(anchor))
            } else {
                // With no anchor (the first channel), the container is appended on top of the
                // existing children.
                seaContainer.addChild(sprite)
            }
            list.add(sprite)
        }
        this.channelSprites = list.toTypedArray()
    }

    companion object {
        private var seaWidth = 800f
        private var seaHeight = 120f
        val steepHeights = floatArrayOf(600f, 680f, 1500f)
        // x range, two zero values, z range, name of the child the channel is inserted before
        @JvmField
        var channels: Array<ChannelConfig> = arrayOf(
            ChannelConfig(76.3f, 895.3f, 0f, 0f, 265f, 655f, null),
            ChannelConfig( 71.3f, 851.3f, 0f, 0f, 785f, 800f, "steep1_mc"),
            ChannelConfig(76.3f, 613.3f, 0f, 0f, 1055f, 1535f, "steep2_mc"),
            ChannelConfig(0f, 700f, 0f, 0f, 2200f, 2200f, "steep3_mc"))
        /**
         * World Y for every boat. Yacht.placeBoat multiplies it by viewScale.
         */
        @JvmField
        var beaconY = 200f
    }
}
