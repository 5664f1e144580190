/*
 * Defines a bus car with a two-way random color scheme set at construction and optional flower
 * decorations. When showFlowers is true at the time doAdded runs, flower sprites are taken from
 * the sprite tree, placed, tinted and kept in flowers. applyColorTransform2 later applies
 * bodyTransform to each of them, and playSound switches to a voice line while showFlowers is set.
 */
package app.scene

import app.assets.Assets
import app.layers.RandomUtils
import random.RandomSource
import app.galvira.WelriVex
import app.time2.NameHashes
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class HippobusSymbol(welriVex: WelriVex) : Car(welriVex, "HippobusSymbol") {
    private var flowers: ArrayList<DisplayObject>? = null

    @JvmField
    var showFlowers: Boolean = false

    init {
        setHeight(183f)
        setPosition(87f, -33f)
        // On an 80% roll the body gets a fixed color and the accent a random hippoColors2 entry;
        // otherwise body and accent share one hippoColors1 entry.
        if (RandomSource.instance.nextDouble() < 0.8) {
            bodyColor = 0xE4D9C8
            accentColor = RandomUtils.randomIntElement(hippoColors2)
        } else {
            accentColor = RandomUtils.randomIntElement(hippoColors1)
            bodyColor = accentColor
        }
        shadowTexture = Assets.getShadowTexture()
    }

    override fun doAdded() {
        super.doAdded()
        if (!this.showFlowers) return
        val s = landscapeVectorScale * 0.85f
        flowers = ArrayList()
        var i = 0
        val n = flowerPlacements.size
        while (i < n) {
            // The last flower is sometimes left out
            if (i == 4 && RandomSource.instance.nextDouble() < 0.2) {
                i++
                continue
            }
            val p = flowerPlacements[i]
            val typeIndex = RandomUtils.weightedIndex(flowerWeights)
            val name = flowerNames[typeIndex]
            val flower = welriVex.actorsSpriteTree.getDisplayObject(name)
            // Placement offsets scale with s; for the first placement (-44, -37) and s = 0.85, the
            // flower lands at (-37.4, -31.45) with scale 0.75.
            flower.x = p.x * s
            flower.y = p.y * s
            flower.scaleX = p.scale
            flower.scaleY = p.scale
            if (typeIndex == 1 || typeIndex == 2) {
                flower.rotation = RandomUtils.lerp(-Math.PI.toFloat() / 3, Math.PI.toFloat() / 3)
            } else {
                val colors1 = hippoColors3
                val colors2 = hippoColors4
                val flowerMc = flower as DisplayObjectContainer
                flowerMc.getChildByName("color1").setColorLight(RandomUtils.randomIntElement(colors1))
                flowerMc.getChildByName("color2").setColorLight(RandomUtils.randomIntElement(colors2))
                val color3 = flowerMc.getChildByName("color3")
                color3.setColorLight(if (RandomSource.instance.nextDouble() < 0.5) RandomUtils.randomIntElement(colors2) else 0xFFFFFF)
                // nextDouble times 360 gives degrees, which are then converted to radians; a roll
                // of 0.25 gives 90 degrees, about 1.571.
                flower.rotation = (RandomSource.instance.nextDouble() * 360 * Math.PI / 180).toFloat()
            }
            checkNotNull(flowers).add(flower)
            addChild(flower)
            i++
        }
    }

    override fun playSound() {
        if (this.showFlowers) {
            val n = RandomUtils.lerpIntFloor(1, 4)
            playVoice("hippi-" + NameHashes.formatIndex(n), 1f)
        } else {
            super.playSound()
        }
    }

    override fun applyColorTransform2() {
        super.applyColorTransform2()
        var i = 0
        // flowers stays null when doAdded returned early, making n zero, so the non-null assertion
        // below is reached only when the list exists.
        val n = flowers?.size ?: 0
        while (i < n) {
            val o = flowers!![i]
            o.colorTransform = bodyTransform
            i++
        }
    }

    companion object {
        private val hippoColors1 = intArrayOf(0xE3D1C0, 0xD3BFA1, 0x98CCE7, 0x98CDB2)
        private val hippoColors2 = intArrayOf(0x5AE3FC, 0x6991BE, 0x98CCE7, 0xFC8482, 0xE95C5C, 0x95CD69, 0xF5CE92)
        private val hippoColors3 = intArrayOf(0xA0DBEE, 0xA0DBEE, 0xC0BFDF, 0xFCC825, 0xF0C3C3, 0xFCE025)
        private val hippoColors4 = intArrayOf(0xC0BFDF, 0xFFF9C6, 0xFCC825, 0xA0DBEE, 0xF0C3C3, 0xFFE92C, 0xCEEAE7, 0xFFFFFF, 0xFFFFFF)
        /**
         * Each entry holds x, y and scale for one flower slot, read as p.x, p.y and p.scale.
         */
        private val flowerPlacements = arrayOf(Callback2(-44f, -37f, 0.75f), Callback2(-12f, -35f, 1f), Callback2(19f, -34f, 0.65f), Callback2(48f, -41f, 0.65f), Callback2(72f, -31f, 0.57f))
        private val flowerNames = arrayOf("HippoFlower", "HippoPacific", "HippoHeart")
        private val flowerWeights = floatArrayOf(1f, 0.1f, 0.1f)
    }
}
