/*
 * Base body for a figure whose looks and pose depend on the landscape's light and weather. It
 * holds the colours, tints and flags that subclass outfits set, and on each call makes random
 * per-figure draws: a night tint, a weather pose and whether this figure reacts to rain.
 * setUmbrella picks a pose, shows its number on the sitting armature and calls refreshLayers.
 * refreshLayers hides the hand bone while the umbrella is up and attaches the umbrella's body
 * layers once. createArmature mirrors the side views, and onArmatureReady reapplies the layers.
 * Private extensions at the end read night level, rain and the armature's text field.
 */
package app.creature

import app.creature3.CreatureBody
import app.layers.RandomUtils
import app.skeleton.Armature
import app.skeleton.ArmatureFactory
import app.skeleton.BoneView
import color.ColorTransform
import color.ColorTransforms
import kotlin.random.Random
import app.time2.NameHashes.NameHasher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import weather3.Sky
import app.text.TextField
import landscape4.AmbientLight
import landscape4.LandscapeContext

abstract class WeatherFigure(
    man: Man,
    armatureFactory: ArmatureFactory
) : CreatureBody(man, armatureFactory) {
    protected val manager = man

    private var tint: FloatArray = ColorTransforms.createTransform()

    /**
     * -1 means no tint has been drawn yet. initTint fills it once with 0x555555 or 0xffffff.
     */
    var tintColor = -1
    var frontTint = 0xffffff
    var backTint = 0xffffff
    var sitFrontTint = 0xffffff
    var profileTint = 0xffffff
    var hairTint = 0xffffff
    var plainTint = 0xffffff
    var bodyTint = 0xffffff
    var clothingStyle = "plain"

    private var tooDark = false
    var poseCount = 0
    var newspaperOn = false
    protected var raining = false
    protected var handSide: String? = null

    var weatherType = -1

    /**
     * -1 makes setUmbrella pick RandomUtils.randomIntInRange(0, poseCount) instead of a fixed
     * pose. An umbrellaPose of -1 means setUmbrella(true) falls back the same way.
     */
    var fallbackPose = -1
    var umbrellaPose = -1
    protected var currentPose = -1

    var hasHat = false

    protected var umbrellaUp = false
    var umbrellaTime = -1

    var hasVisor = false
    var hasGlasses = false
    var helmetColor = -1

    // The colors each outfit picks for its figure.
    var clothesColor = 0xffffff
    var hairColor = 0xffffff
    var skinColor = 0xffffff
    var skinShadeColor = 0xffffff
    var shoeColor = 0xffffff
    var hatColor = 0xffffff
    var accentColor = 0xffffff

    // Scratch buffer for the outfits' lighter and darker shades of a colour.
    protected val hslBuffer = ColorTransform()

    companion object {
        private val POSES = arrayOf("Profile", "Front", "Back", "SitFront")

        @JvmField
        protected var nextIndex = 0

        // indexA takes 0 and indexB takes 1, leaving nextIndex at 2.
        @JvmField
        val indexA = nextIndex++

        @JvmField
        val indexB = nextIndex++

        // Separate sequence for the weather-dependent poses
        private var nextIndexAlt = 0
        // clearPose is 0 and cloudyPose is 1, numbered apart from indexA and indexB.
        val clearPose = nextIndexAlt++
        val cloudyPose = nextIndexAlt++
    }

    /**
     * Night level is 1 minus the resolved brightness, so at a level of 0.7 about 70% of draws give
     * the darker grey. Without ambient light the result is white.
     */
    private fun getNightColor(): Int {
        val info: AmbientLight? = manager.landscapeView.context.ambientLight
        return if (info != null && Random.nextDouble() < info.getNightLevel()) {
            0x555555
        } else {
            0xffffff
        }
    }

    fun isUmbrellaUp(): Boolean {
        return umbrellaUp
    }

    open fun update() {
        // Redrawn on every update, true about once in 200 calls.
        tooDark = Random.nextDouble() < 0.005
        initTint()
    }

    /**
     * A 20% draw sets clearPose. Otherwise a second draw, whose odds depend on the cloud value,
     * sets cloudyPose: 0.3 for clear, 0.2 for fair, 0.1 for partlyCloudy and 0.05 for anything
     * else. If neither draw hits, currentPose keeps its previous value. For a fair sky the pose is
     * set with chance 0.2 + 0.8 · 0.2 = 0.36.
     */
    protected fun updateWeatherPose() {
        if (Random.nextDouble() < 0.2) {
            currentPose = clearPose
            return
        }

        val weather = manager.getWeather()
        val description: Sky = weather.sky
        var clearChance = 0.05f
        if (description.clouds.value == "clear") {
            clearChance = 0.3f
        }
        if (description.clouds.value == "fair") {
            clearChance = 0.2f
        }
        if (description.clouds.value == "partlyCloudy") {
            clearChance = 0.1f
        }
        if (Random.nextDouble() < clearChance) {
            currentPose = cloudyPose
        }
    }

    protected fun updateRainState() {
        val landscapeContext = manager.landscapeView.getLandscapeContext()
        // Both conditions must hold. With an effective density of 0.4, about 40% of the draws
        // leave the figure raining.
        raining = landscapeContext.isRaining() && Random.nextDouble() < landscapeContext.rainChance
    }

    fun setUmbrella(value: Boolean) {
        // newspaperOn follows the umbrella choice, so the Newspaper bone is shown only when an
        // umbrella pose exists and was asked for.
        val canUseUmbrella = value && umbrellaPose != -1
        newspaperOn = canUseUmbrella
        val pose = if (canUseUmbrella) {
            umbrellaPose
        } else if (fallbackPose == -1) {
            RandomUtils.randomIntInRange(0, poseCount)
        } else {
            fallbackPose
        }

        showTemperatureText(pose)

        val newspaper = getArmature().findBone("Newspaper")
        newspaper?.setVisible(newspaperOn)
    }

    /** Draws the figure's base values (the night tint) before an outfit reads them. */
    protected fun ensureLoaded() {
        initTint()
    }

    /**
     * Draws once. Later calls keep the first colour until tintColor is set back to -1.
     */
    protected fun initTint() {
        if (tintColor != -1) return
        tintColor = getNightColor()
    }

    private fun showTemperatureText(i: Int) {
        // Always switches to the SitFront armature before writing the pose number, so the text
        // lands on its text field.
        selectArmature("SitFront")
        getArmature().getTextField().setText("" + i)
        refreshLayers()
    }

    fun refreshLayers() {
        if (getArmatureOrNull() == null) return
        // The umbrella shows only while the manager is calling and visible. The free hand from
        // getHandForPose is hidden while it shows. Sitting figures without that bone hide
        // ForearmRight and ShoulderRight instead.
        val useUmbrella = manager.isCalling && manager.isVisible
        val sitting = getArmatureOrNull() != null && getArmature().poseName == "SitFront"
        val handBoneD = getArmature().findBone(getHandForPose(getArmature()))
        if (handBoneD != null) {
            handBoneD.setVisible(!useUmbrella)
        } else {
            if (sitting) {
                getArmature().getBone("ForearmRight").setVisible(!useUmbrella)
                getArmature().getBone("ShoulderRight").setVisible(!useUmbrella)
            }
        }

        // Armatures without a HandUmbrella bone get no umbrella layers.
        val handBone = getArmature().findBone("HandUmbrella") ?: return
        handBone.setVisible(useUmbrella)
        val umbrellaBone = getArmature().findBone("Umbrella")
        umbrellaBone?.setVisible(useUmbrella)
        val bone = umbrellaBone ?: handBone

        // With an "umbrella" fb definition, the layers go into an "umbrella" child container,
        // reusing one that already exists. Without it, they attach directly to the bone.
        val fbUmbrella = bone.findFbDef("umbrella")
        val umbrellaContainer = if (fbUmbrella != null) {
            (bone.getDisplay() as DisplayObjectContainer).children.firstOrNull {
                it.nameHash == NameHasher.hash("umbrella")
            } as DisplayObjectContainer? ?: (bone.attachChild("umbrella") as DisplayObjectContainer)
        } else {
            null
        }
        val umbrellaBody = umbrellaContainer?.children?.firstOrNull {
            it.nameHash == NameHasher.hash("body")
        }
        // Both body checks stop a repeated refreshLayers call, for example from setUmbrella or
        // onArmatureReady, from attaching a second body.
        if (umbrellaBody != null) return
        val fbBody = (bone.getDisplay() as DisplayObjectContainer).children.firstOrNull {
            it.nameHash == NameHasher.hash("body")
        }

        if (fbBody != null) return

        // The umbrella has no body yet, attach one
        applyBodyLayers(bone, umbrellaContainer)
    }

    /**
     * The figure's own actions by name ("drinkUp", the seated toast); a disabled one is not
     * played (the train's engineer and passengers keep their seats without toasting).
     */
    class Actions {
        /**
         * A name not in the set counts as enabled, so every action plays until disable is called.
         * Repeated disable or enable calls have no further effect.
         */
        private val disabled = HashSet<String>()

        fun disable(name: String) {
            disabled.add(name)
        }

        fun enable(name: String) {
            disabled.remove(name)
        }

        fun isEnabled(name: String): Boolean = !disabled.contains(name)
    }

    private val actions = Actions()

    fun getActions(): Actions = actions

    fun raiseUmbrella() {
        umbrellaTime = 0
        umbrellaUp = true
    }

    /**
     * handSide becomes "Right" for Front and "Left" for every other pose. Mirroring multiplies the
     * root's existing scaleX by -1, so Profile and any unlisted pose are flipped relative to the
     * factory's scale.
     */
    override fun createArmature(name: String): Armature {
        val armature = super.createArmature(name)
        handSide = getSide(armature)
        // Every view except front, back and sitting front is mirrored
        val flip = name != "Front" && name != "Back" && name != "SitFront"
        if (flip) {
            val root = armature.getRoot()
            root.scaleX *= -1
        }
        return armature
    }

    /**
     * Reapplies the hand and umbrella visibility to each newly built armature.
     */
    override fun onArmatureReady() {
        if (getArmatureOrNull() == null) throw RuntimeException("Armature is null")
        refreshLayers()
    }

    /**
     * The helmet's "color" part is lit with helmetColor. The visor and glass parts are added
     * inside the helmet container only when their flags are set.
     */
    protected fun applyHelmet(head: BoneView) {
        val helmet: DisplayObjectContainer = head.attachChild("helmet") as DisplayObjectContainer
        head.setLightColorIn(helmet, "color", helmetColor)
        if (hasVisor) head.attachChildTo(helmet, "visor")
        if (hasGlasses) head.attachChildTo(helmet, "glass")
    }

    protected open fun applyBodyLayers(
        bone: BoneView,
        target: DisplayObjectContainer?
    ) {
        val body = bone.attachChildTo(target, "body") as DisplayObjectContainer
        bone.attachChildTo(target, "handle")
        applyPlainStyle(body)
    }

    /**
     * The body must contain a child hashed from "plain". It is visible only when clothingStyle is
     * "plain", and only then is it tinted with plainTint.
     */
    private fun applyPlainStyle(body: DisplayObjectContainer) {
        val style = "plain"
        val plain = clothingStyle == style

        val plainChild = body.children.firstOrNull {
            it.nameHash == NameHasher.hash(style)
        } as DisplayObject
        plainChild.setVisible(plain)
        if (plain) {
            val colorTransform = plainChild.requestColorTransform()
            ColorTransforms.applyTint(colorTransform, plainTint)
            plainChild.applyColorTransform()
        }
    }

    protected open fun getHandName(armature: Armature): String {
        return "Hand" + getSide(armature)
    }

    protected fun getSide(armature: Armature): String {
        return if (armature.poseName == "Front") "Right" else "Left"
    }

    /**
     * In Profile this returns getHandName, for example "HandLeft". Other poses take the hand
     * opposite getSide: Front gives "HandLeft", and Back and SitFront give "HandRight".
     */
    protected open fun getHandForPose(armature: Armature): String {
        return if (armature.poseName == "Profile") {
            getHandName(armature)
        } else {
            "Hand" + ((if (getSide(getArmature()) == "Left") "Right" else "Left"))
        }
    }
}

/** How dark the landscape's light is now: 0 in full daylight, 1 in the dark. */
private fun AmbientLight.getNightLevel(): Float = 1f - getResolvedBrightness()

/** It rains (or rains with snow) in the landscape's weather now. */
private fun LandscapeContext.isRaining(): Boolean {
    val precipitation = weather.sky.precipitation
    return precipitation.isRain() || precipitation.isSnowAndRain()
}

/** How hard it rains, 0..1: the share of the figures that react to the rain. */
private val LandscapeContext.rainChance: Float
    get() = weather.sky.precipitation.effectiveDensity

/** The text field the armature shows (the sitting figure's sign): the first one in its display tree. */
private fun Armature.getTextField(): TextField =
    checkNotNull(findTextField(getDisplay())) { "Armature $name has no text field" }

/**
 * Depth-first in child order: a nested container's text field is found before a later sibling's.
 * Returns null when the tree has none.
 */
private fun findTextField(container: DisplayObjectContainer): TextField? {
    for (child in container.children) {
        if (child is TextField) return child
        if (child is DisplayObjectContainer) findTextField(child)?.let { return it }
    }
    return null
}
