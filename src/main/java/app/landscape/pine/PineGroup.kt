/*
 * Animates one group of pine clips by rotating a trunk object and each branch object along sine
 * waves whose amplitude and phase step follow the wind, and tints them for light and snow. The
 * constructor sorts the children into trunk and branches, gives each a random start phase, then
 * pulls the current wind and colors from the landscape context. setWind stores the values that
 * advanceSway, called once per tick from outside, turns into rotations.
 */
package app.landscape.pine

import landscape4.LandscapeContext
import landscape4.UpdateDelta
import color.ColorTransforms
import debug.DebugFlags
import util.Interpolation
import app.time2.NameHashes.NameHasher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RenderStage
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

/**
 * Controls movement of pines in a group.
 */
class PineGroup(private val landscapeContext: LandscapeContext, groupMc: DisplayObjectContainer, b: Float) {

   private var scale : Float = b

    /**
     * Trunk amplitude in radians; it stays 0 while the wind is below 5, so the trunk then rests at
     * rotation 0.
     */
    private var maxAngle = 0f

    /**
     * Branch amplitude in radians, fixed by setWind at 5 degrees times scale (about 0.087 at scale
     * 1) whatever the wind.
     */
    private var swaySpeed = 0f

    private var gustFactor = 1f

    private var gustSpeed = 1f

    /**
     * Starts at 0, so a first setWind(0) returns early and every field above keeps its initial
     * value.
     */
    private var lastWind = 0f



    /**
     * Snow tint; it is only rewritten in winter and otherwise keeps its last contents.
     */
    private val matrix : FloatArray = ColorTransforms.create()

    private val sways : ArrayList<Sway> = ArrayList()

    private val trunk : Sway

    init {
        val swayMcList: ArrayList<DisplayObject> = ArrayList()
        var blockMc: DisplayObject? = null
        val blockMcHash = NameHasher.hash("block_mc")
        for (c in groupMc.children) {
            if (c.nameHash == blockMcHash) {
                blockMc = c
                break
            }
        }

        var c: DisplayObject
        val count: Int = groupMc.children.size
        for (i in 0 until count) {
            c = groupMc.getChildAt(i)
            // block_mc becomes the trunk and p_mc is left still; every other child sways as a
            // branch.
            if (c === blockMc || c.name == "p_mc") {
                continue
            }
            swayMcList.add(c)
        }

        for (swayMc in swayMcList) {
            val sway = Sway(swayMc)
            sway.angle = (Random.nextDouble() * Math.PI * 2).toFloat()
            sways.add(sway)
        }

        // Without block_mc the whole group container is the trunk, so its rotation also carries
        // the branches.
        trunk = Sway((if (blockMc != null) blockMc as DisplayObjectContainer else groupMc))
        trunk.angle = (Random.nextDouble() * Math.PI * 2).toFloat()
        refreshSway()
    }

    private fun refreshSway() {
        setWind(landscapeContext.getWindSpeed())
        updateTransforms()
    }

    private fun updateTransforms() {
        val localMatrix = RenderStage.getInstance().stageTransform

        landscapeContext.updateColorTransform(localMatrix, 400f)

        val seasonId = landscapeContext.getSeasonModel().getSeasonId()
        if(seasonId == "winter") {
            landscapeContext.updateColorTransform(matrix, 400f, "snow")
        }

        trunk.updateMatrices(localMatrix, matrix)

        for (sway in sways) {
            sway.updateMatrices(localMatrix, matrix)
        }
    }

    fun onTick() {
    }

    fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.weather) {
            refreshSway()
        } else if(delta.light) {
            updateTransforms()
        }
    }

    /**
     * Sets wind speed and recomputes sway amplitudes and speeds.
     */
    fun setWind(wind: Float) {
        if (lastWind == wind) return
        lastWind = wind

        val absValue = abs(wind)
        var maxAngleDegree = 0f
        if(absValue >= 5) {
            // Example: wind 10 gives 2 degrees, about 0.035 radians at scale 1.
            maxAngleDegree = Interpolation.map(absValue, 5f, 10f, 0f, 2f)
        }

        maxAngle = (maxAngleDegree * Math.PI / 180 * scale).toFloat()
        swaySpeed = (5f * Math.PI / 180 * scale).toFloat()

        gustFactor = scale * Interpolation.map(absValue, 5f, 10f, 0.5f, 0.75f)
        gustSpeed = scale * Interpolation.map(absValue, 5f, 10f, 1f, 1.5f)
    }

    fun advanceSway() {
        // Phase steps are in degrees per tick, scaled by wind over TICK_DELAY, then converted to
        // radians.
        val gi = abs(lastWind) / DebugFlags.TICK_DELAY

        trunk.angle = (trunk.angle + gustFactor * gi * Math.PI / 180).toFloat()
        // Rotation is set rather than added, so the trunk swings between -maxAngle and maxAngle.
        val rotation = (maxAngle * sin(trunk.angle.toDouble())).toFloat()
        trunk.applyRotation(rotation)

        val delta = (gustSpeed * gi * Math.PI / 180).toFloat()
        // All branches step by the same amount; only their random start phases keep them apart.
        for (sway in sways) {
            sway.angle += delta
            sway.applyRotation((swaySpeed * sin(sway.angle.toDouble())).toFloat())
        }
    }
}
