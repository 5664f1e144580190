/*
 * A sky part that turns the environment's primary and secondary cloud groups into density and
 * margin templates for a CloudHost. The primary group drives the top settings and the secondary
 * group the bottom settings. Layout passes set the field's size, wind, colors and play state. A
 * ticker listener registered in init moves the clouds each frame, and doDispose unregisters it.
 */
package app.clouds

import color.AlphaColor
import color.ColorTransforms
import color.ColorUtils2
import debug.DebugFlags
import landscape.sky.Sky
import landscape.sky.SkyPart
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.TextureAtlas
import sky.SkyChanges

class CumulusBox(sky: Sky, atlas: TextureAtlas): SkyPart(sky) {
    private var controller: CumulusController? = null

    /**
     * Built once, on first use.
     */
    private val templates = lazy { createTemplates() }

    /**
     * Property used to create [cloudField]
     */
    private var seed = 5

    /**
     * Property used to create [cloudField]
     */
    private var texturePrefix = "cloud"

    private val cloudField = CloudHost(atlas, texturePrefix, seed)

    /**
     * When false, a "fair" group produces no clouds.
     */
    private var includeFair = true

    private val colorSample = AlphaColor()

    private var windScale = 1f

    /**
     * Becoming on stage refreshes the field from the current environment.
     */
    override fun setOnStageState(v: Boolean) {
            if (isOnStage2() == v) return
            super.setOnStageState(v)
            if (v) {
                updateFromModel()
            }
        }

    companion object {

        private fun createTemplates(): HashMap<String, CloudTemplate> {
            val result = HashMap<String, CloudTemplate>()
            result["fair"] = CloudTemplate(10f, 0.075f)

            result["partlyCloudy"] = CloudTemplate(10f, 0.75f)

            result["mostlyCloudy"] = CloudTemplate(52f, 1.5f)

            return result
        }

    }

    private fun getTemplate(groupId: String): CloudTemplate {
        // Any group name other than the three template keys throws.
        return templates.value[groupId] ?: throw RuntimeException("clouds template not found, cloudsMode=\"$groupId\"")
    }

    private fun updateFromModel() {
        val weather = landscapeContext.getEnvironment()
        val sky = weather.sky
        val cloudsGroup = sky.clouds.value
        val secondaryGroup = sky.secondaryClouds.value
        var domCloudDensity = 0f
        var k = 0f
        val domTemplate: CloudTemplate?
        val doCreateDomCloud = cloudsGroup != null && cloudsGroup != "clear" && cloudsGroup != "overcast" && (cloudsGroup != "fair" || includeFair)
        if (doCreateDomCloud) {
            val group = cloudsGroup ?: throw IllegalStateException("Required value was null.")
            domTemplate = getTemplate(group)
            domCloudDensity = domTemplate.density
            k = domTemplate.margin
        }
        // Margin and density are pushed even when zero, so a clear primary group empties the top
        // part of the field.
        cloudField.setTopMargin(k)
        cloudField.setTopDensity(domCloudDensity)
        var secCloudDensity = 0f
        var j = 0f
        var secTemplate: CloudTemplate?
        val doCreateSecCloud = secondaryGroup != null && secondaryGroup != "clear" && secondaryGroup != "overcast" && (secondaryGroup != "fair" || includeFair)
        if (doCreateSecCloud) {
            val group = secondaryGroup ?: throw IllegalStateException("Required value was null.")
            secTemplate = getTemplate(group)
            secCloudDensity = secTemplate.density
            j = secTemplate.margin
        }
        cloudField.setBottomMargin(j)
        cloudField.setBottomDensity(secCloudDensity)
        // Precipitation drives the fading clouds only when the two groups differ. Equal groups
        // give equal counts, so there are no fading clouds.
        val cloudAlpha = if (cloudsGroup != secondaryGroup) weather.getPrecipitation() else 0f
        cloudField.setCloudAlpha(cloudAlpha)
        cloudField.revalidate()
        // For example, a brightness of 0.5 gives alpha 0.6.
        cloudField.alpha = 0.2f + 0.8f * ColorUtils2.brightness(landscapeContext.ambientLight.getResolvedColor())
    }

    override fun layoutChildren() {
        cloudField.x = x
        cloudField.y = 0f
        cloudField.setSize(width, height)
        // For example, wind 5 with windScale 1 and speedScale 1 gives 10.
        val windSpeed = 2 * windScale * landscapeContext.getWindSpeed() / DebugFlags.speedScale
        cloudField.setWindSpeed(windSpeed)
        updateColors()
        updatePlayState()
    }

    override fun onValidate() {
        layoutChildren()
    }

    private fun updateColors() {
        val rgb = landscapeContext.ambientLight.getResolvedColor()
        val sky = height / 2
        // The sky color is sampled at half this part's height.
        val color = skyModel.getColor(sky, colorSample)
        val cloudWhiteness = color.alpha
        val skyGrey = if (cloudWhiteness == 0f) 0 else {
            ColorUtils2.applyAlpha(color.color, cloudWhiteness)
        }
        ColorTransforms.setColors(cloudField.getCloudsTransform(), rgb, skyGrey)
        // The transform object is shared and changed in place, so the field only needs its color
        // flag cleared.
        cloudField.invalidateColorTransform()
    }

    private fun updatePlayState() {
        val play = isPlay()
        cloudField.setPlay(play)
        controller?.setActive(play)
    }

    override fun onModelChanged(e: DeltaEvent) {
        val delta = e.delta as SkyChanges
        val weatherDelta = delta.landscapeDelta
        // Model values are reread on any landscape change. Invalidation is kept for full, weather
        // or light changes, and a light change counts only while the field is visible.
        if (weatherDelta != null || delta.all) {
            updateFromModel()
        }
        if (delta.all) {
            invalidate()
        } else if (weatherDelta != null) {
            if (weatherDelta.allChanged || weatherDelta.weatherChanged) {
                invalidate()
            } else {
                if (weatherDelta.lightChanged) {
                    if (cloudField.isVisible) {
                        invalidate()
                    }
                }
            }
        }
    }

    fun getController(): CumulusController? = controller

    fun getCloudField(): CloudHost = cloudField


    fun setIncludeFair(value: Boolean) {
        includeFair = value
    }

    override fun doDispose() {
        // Unregisters the listener that init added to the ticker.
        sky.skyModel.landscapeContext.renderer.ticker.onTick.remove(tickListener)
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // A fresh controller is created each time the part is added to the stage.
        controller = CumulusController(this)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        controller?.dispose()
    }

    override fun onActiveChanged(active: Boolean) {
        updatePlayState()
    }

    internal class TickListener(private val sky: Sky, private val box: CumulusBox): ObjectEventListener<Any?> {
        fun onTick(tickValue: Long) {
            val deltaMs = sky.skyModel.landscapeContext.renderer.ticker.deltaMs
            box.getCloudField().tick(deltaMs)
        }

        override fun onEvent(event: Any?) {
            // The tick value itself is not used. onTick reads the frame delta from the ticker.
            onTick((event as Number).toLong())
        }
    }

    /**
     * This must stay declared above the init block, since Kotlin runs initializers in order and
     * init registers this listener.
     */
    private val tickListener: TickListener = TickListener(sky, this)

    init {
        // This sets perspectiveScale to 4000, so a pseudo-z of 1000 draws at scale 4.
        cloudField.setPerspective(1f, 4000f)
        cloudField.setZRange(ItemStream.createZRange())
        addChild(cloudField)
        sky.skyModel.landscapeContext.renderer.ticker.onTick.add(tickListener)
    }
}
