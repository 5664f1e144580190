/*
 * Sails one yacht along the sea channel picked by its index. On attach it clones the "Yaht" symbol
 * into a BoatActor, places it in that channel's Sea container and projects it through Sea.physics.
 * placeBoat then chooses a random depth and a start X, and starts a HorizontalClampScript that is
 * advanced on every stage tick. When the script ends without being cancelled, the yacht asks its
 * YachtsPart to remove it. The parent must be a YachtsPart under a Sea, and doAttachDob must run
 * before placeBoat so that boat is set.
 */
package seaside.objects

import app.layers.RandomUtils
import landscape2.LandscapePart
import landscape4.UpdateDelta
import rs.core.event.ObjectEventListener
import rs.lib.mp.gl.actor.HorizontalClampScript
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.TextureDisplayObject
import script.Script

class Yacht(private val index: Int) : LandscapePart() {
    /**
     * Null until placeBoat and again after detach. onClock and stateListener read it with !!, so
     * they assume placeBoat has run.
     */
    private var boatActor: HorizontalClampScript? = null
    lateinit var boat: BoatActor
        private set
    private val clockListener = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            onClock((e as Number).toLong() )
        }
    }

    private val stateListener = object : Script.Callback2 {
        override fun invoke(script: Script) {
            // A cancelled script causes no removal. Only a run that ends on its own hands the
            // yacht back to YachtsPart, which may spawn a replacement.
            if (boatActor!!.cancelled) return
            val yachtsPart = parent as YachtsPart
            yachtsPart.removeYacht(this@Yacht)
        }
    }

    override fun onDetach() {
        context2.stage.ticker.onTick.removeListener(clockListener)
        boatActor?.cancel()
        boatActor = null
    }

    override fun onUpdate(delta: UpdateDelta) {
        // A weather or full change redoes both the wake speed and the snow tint. A light-only
        // change redoes only the tint.
        if (delta.allChanged || delta.weatherChanged) {
            refreshLayout()
            return
        }
        if (delta.lightChanged) {
            updateSnow()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        boatActor?.setPlay(visible)
    }

    override fun doAttachDob() {
        val yachtsPart = requireParent() as YachtsPart
        val channelSprite = yachtsPart.sea.channelSprites[index]
        // Each yacht sails its own copy of the "Yaht" symbol; several are out at once.
        boat = BoatActor(DisplayUtil.cloneDisplayObject(findDob("Yaht") as TextureDisplayObject) as TextureDisplayObject)
        channelSprite.addChild(boat)
        // viewScale * 4 / 2 is twice viewScale, for example 3 at viewScale 1.5.
        boat.setScale(viewScale * 4 / 2.0f)
        boat.setProjector(yachtsPart.sea.physics)
        // YachtsPart.createYacht checks dob after addChild2 to decide whether to keep the yacht.
        fallbackDob = boat
        dob = boat
        context2.stage.ticker.onTick.addListener(clockListener)
    }

    fun placeBoat(randomX: Boolean = false) {
        val s = viewScale
        val channel: ChannelConfig = Sea.channels[index]
        // Random depth within the channel: 265..655 for the first channel, and always 2200 for the
        // last.
        val worldZ = RandomUtils.interpolate(channel.zMin, channel.zMax)
        boat.worldZ = worldZ
        boat.reflectZ()
        // The speed factor is set here, before boat.vx is read below.
        updateBoatWake()
        updateSnow()
        // Newly spawned fleets use randomX, so boats start spread along the channel. Otherwise a
        // boat enters at the edge it moves away from: xMin when vx is positive, xMax when it is
        // not.
        val worldX = if (randomX) RandomUtils.interpolate(channel.xMin, channel.xMax) else (if (boat.vx > 0) channel.xMin else channel.xMax)
        boat.setScreenX(worldX * s)
        boat.worldY = Sea.beaconY * s
        val actor = HorizontalClampScript(boat)
        this.boatActor = actor
        // The script limits are in the same scaled units as setScreenX.
        actor.startX = channel.xMin * s
        actor.endX = channel.xMax * s
        actor.finishCallback = stateListener
        actor.setPlay(isLandscapePlaying())
        actor.start()
    }

    private fun updateSnow() {
        // The snow tint depends on the boat's depth.
        applyColorTransform3(getDob(), boat.worldZ, "snow")
    }

    private fun updateBoatWake() {
        val scale = viewScale
        val yachtsPart = parent as YachtsPart
        // The wave strength from YachtsPart, scaled by viewScale, becomes the boat's speed factor.
        val wake = yachtsPart.getWaveStrength() * scale
        boat.setSpeedFactor(wake)
    }

    private fun refreshLayout() {
        updateBoatWake()
        updateSnow()
    }

    private fun onClock(now: Long) {
        // Time is advanced by the ticker's deltaMs. The event value now is not used.
        val dt = context2.stage.ticker.deltaMs
        boatActor!!.tick(dt)
    }

    companion object
}
