/*
 * Builds the moon from three layers: a back texture, a body showing the last of sixteen phase
 * frames, and a shadow movie clip over all sixteen frames. updateFrame quantizes a phase value to
 * choose the shadow frame or hide it. When DebugFlags.touchEnabled is set, the sprite is
 * interactive, and each tap advances a local phase and redraws it.
 */
package sky.celestial

import debug.DebugFlags
import app.track.TapListener
import app.weather2.IntensityQuantizer
import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureDisplayObject
import app.time2.NameHashes

class MoonSprite(atlas: TextureAtlas) : DisplayObjectContainer() {
    private var body: TextureDisplayObject
    private var back: TextureDisplayObject
    private var shadow: MovieClip

    /** Debug. */
    private var ticker = TapListener()
    private var phase = 0f
    private var tickListener: TapListener.TapHandler

    init {
        name = "Moon"
        if (DebugFlags.touchEnabled) {
            isInteractive = true
        }

        val phases = ArrayList<AtlasUvMapper>()
        // Loads sixteen frames, indices 0 to 15, and throws if any region is absent from the
        // atlas.
        for (i in 0..15) {
            val frameId = "moon_phase_" + NameHashes.formatIndex(i)
            val atlasFrame = atlas.findRegion(frameId) ?: throw IllegalStateException("Required value was null.")
            phases.add(atlasFrame)
        }


        back = TextureDisplayObject(atlas.findRegion("moon_back"))
        back.name = "back"
        back.setPivotX(back.width / 2)
        back.setPivotY(back.height / 2)
        addChild(back)

        body = TextureDisplayObject(phases[15])
        body.name = "body"
        body.setPivotX(body.width / 2)
        body.setPivotY(body.height / 2)
        body.flags = 1
        addChild(body)

        // The shadow runs over the same sixteen frames, scaled to 1.1 relative to the body.
        shadow = MovieClip(phases.toTypedArray())
        shadow.name = "shadow"
        shadow.setPivotX(shadow.width / 2)
        shadow.setPivotY(shadow.height / 2)
        shadow.setColor(0xFFFFFF)
        shadow.setScale(1.1f)
        addChild(shadow)

        tickListener = object :TapListener.TapHandler() {
            override fun onTap(e: InputEvent) {
                // Each tap adds 0.05. The 21st tap takes phase past 1.02, and it wraps to 0.
                phase += 0.05f
                if (phase > 1.02) {
                    phase = 0f
                }
                updateFrame(phase)
            }
        }
    }

    override fun doAdded() {
        super.doAdded()
        if (DebugFlags.touchEnabled) {
            ticker.attach(this, tickListener)
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        if (DebugFlags.touchEnabled) {
            ticker.detach()
        }
    }

    fun getBody(): TextureDisplayObject {
        return body
    }

    /**
     * Tints only the back and the shadow; MoonBox colours the body through its colorTransform.
     */
    override fun setColor(c: Int) {
        back.setColor(c)
        shadow.setColor(c)

    }

    fun updateFrame(phase: Float) {
        // A negative level hides the shadow. Otherwise frames are chosen in reverse, so level 3
        // shows frame 12.
        val shadowPhase = IntensityQuantizer.instance.toLevel(phase)
        val visible = shadowPhase >= 0
        shadow.setVisible(visible)
        if (visible) shadow.gotoFrame(15 - shadowPhase)
    }

    fun setShadowRotation(angle: Float) {
        shadow.setRotation(angle)
    }
}
