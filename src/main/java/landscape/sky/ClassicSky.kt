/*
 * Builds the sky as a stack of child layers over a SkyBands gradient and keeps it placed from its
 * SkyModel. The init block creates every layer once, in stacking order, and reads the atlas and
 * overcast texture from their load tasks. Model deltas arrive in onModelChanged, which moves,
 * sizes and scales the sky and re-shows the overcast layer. onValidate stretches each RsBox child
 * to the sky's bounds.
 */
package landscape.sky

import app.sky.clouds.DoubleCloudLayer
import app.sky.clouds.OvercastLayer
import id.LighteningBox
import app.sky.rainbow.RainbowController
import graphics.math.Vec2
import landscape2.LandscapeReflection
import landscape2.LandscapeView
import planes.PlaneBox
import planes.PlaneBoxLayout
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.BitmapTextureTask
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import sky.SkyChanges
import sky.celestial.MoonBox
import sky.celestial.SunBox
import stars.StarsLayer

class ClassicSky(private val landscapeView: LandscapeView, private val atlasLoadTask: TextureAtlasLoadTask, private val overcastTextureLoadTask: BitmapTextureTask) : Sky(landscapeView.context) {
    /**
     * Read through requireAtlas, and init uses it, so the atlas load task has to be complete
     * before a ClassicSky is built.
     */
    val atlas: TextureAtlas
        get() = atlasLoadTask.requireAtlas()

    val overcastTexture: MpTexture
        get() = overcastTextureLoadTask.requireTexture()

    private val bands: SkyBands


    val flareLayer: PlaneBox


    private val sunLayer: StarsLayer
    private val cloudLayer: SunBox
    private val moonLayer: MoonBox
    val overcastLayer: DoubleCloudLayer
    private val rainLayer: OvercastLayer
    val rainbowLayer: LighteningBox
    val lightningLayer: RainbowController


    init {
        name = "ClassicSky"
        // Added first, so the gradient bands sit under every layer added after them.
        bands = SkyBands(skyModel = skyModel)
        addChild(bands)

        sunLayer = StarsLayer(this)
        addChild(sunLayer)

        moonLayer = MoonBox(this)
        addChild(moonLayer)
        moonLayer.setVisible(true)

        cloudLayer = SunBox(this)
        addChild(cloudLayer)
        cloudLayer.setVisible(true)

        val layer = PlaneBoxLayout(this)
        // flareLayer is placed inside this layout box rather than directly in the sky.
        addChild(layer)

        flareLayer = PlaneBox(this)
        layer.addChild(flareLayer)

        overcastLayer = DoubleCloudLayer(this, atlas)
        addChild(overcastLayer)
        // Stays hidden until the model reports ready; only a full delta in onModelChanged checks
        // readiness again.
        overcastLayer.setVisible(skyModel.isReady())

        rainLayer = OvercastLayer(this, overcastTexture)
        addChild(rainLayer)

        rainbowLayer = LighteningBox(this)
        addChild(rainbowLayer)

        lightningLayer = RainbowController(this)
        addChild(lightningLayer)

        scale = skyModel.getScale()
        setVisible(landscapeView.isCentered)

    }

    /**
     * Handler for SkyBands.onMotion: marks the event cancelable and, once a gesture ends with no
     * flags set, asks sunLayer to refresh its visibility.
     */
    private fun onSkySheetMotion(e: InputEvent?) {
        e as InputEvent
        e.cancelable = true
        if (e.isEnd() && !e.hasAnyFlag()) {
            sunLayer.updateVisibility()
        }
    }

    override fun onModelChanged(e: DeltaEvent) {
        val changes = e.delta as SkyChanges
        // A delta with all set counts as a change to every section, so each block below also runs
        // for it.
        if (changes.isOffsetChanged() || changes.all) {
            x = skyModel.getOffsetX()
            y = skyModel.getOffsetY()
        }
        if (changes.sizeChanged || changes.all) {
            // A width of -1 means the model has no size yet, so the current size is kept; the
            // scale is still applied.
            if (skyModel.getWidth() != -1f) {
                setSize(skyModel.getWidth(), skyModel.getHeight())
            }
            scale = skyModel.getScale()
        }
        if (changes.all) {
            overcastLayer.setVisible(skyModel.isReady())
        }
        setVisible(landscapeView.isCentered)
    }

    override fun doStageAdded() {
        // Connected here and disconnected in doStageRemoved, so motion reaches the sky only while
        // it is on stage.
        super.doStageAdded()
        bands.onMotion.connectFunction(::onSkySheetMotion)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        bands.onMotion.disconnectFunction(::onSkySheetMotion)
    }

    override fun onOnStageChanged(value: Boolean) {
        // Only the move onto the stage matters: it reapplies size and scale, because the model
        // listener is not attached while off stage.
        if (!value) return

        if (skyModel.getWidth() != -1f) {
            setSize(skyModel.getWidth(), skyModel.getHeight())
            scale = skyModel.getScale()
        }
    }

    override fun onValidate() {
        layoutChildren()
    }

    class ClassicSkyHeightProvider(private val sky: ClassicSky) : LandscapeReflection.ReflectionItem(sky) {
        private val skyState = Vec2()

        override val offset: Float get() {
            return sky.skyModel.getHeight()
        }
    }
}
