/*
 * Defines a car whose body carries three egg sprites tied to three egg model entries, indices 8 to
 * 10 from the context's pelsaLixModel. Colors are rerolled per egg in updateEggColors, visibility
 * is set from the model when the car is added to the stage, and a tap marks every egg found and
 * hides them.
 */
package app.scene

import app.layers.RandomUtils
import random.RandomSource
import app.galvira.WelriVex
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import yo.lib.mp.model.landscape.pelsaLix.Egg

class FordBunnySymbol(welriVex: WelriVex) : Car(welriVex, "FordBunnySymbol") {
    /**
     * Entry i matches the child named egg(i+1) inside body, so the array must keep three entries
     * to match the 0..2 loops below.
     */
    private val eggs: Array<Egg>

    init {
        setHeight(140f)
        setShadowOffset(14.1f)
        setPosition(61f, -35f)
        bodyColor = RandomUtils.randomIntElement(LocationCategory.carColors)
        entertainerNames = arrayOf("entertainer-01", "entertainer-02", "entertainer-03")
        val pelsaLixModel = context.pelsaLixModel
        eggs = arrayOf<Egg>(pelsaLixModel.getEgg(8), pelsaLixModel.getEgg(9), pelsaLixModel.getEgg(10))
    }

    private fun setEggsVisible(v: Boolean) {
        for (i in 0..2) {
            val body = container.getChildByName("body") as DisplayObjectContainer
            val egg = body.getChildByName("egg" + (i + 1)) as DisplayObjectContainer
            egg.isVisible = v
        }
    }

    override fun updateEggColors() {
        super.updateEggColors()
        for (i in 0..2) {
            // Each of the two rolls below has a 10% chance if nextDouble is uniform on [0, 1);
            // when the second hits, colorLayer gets 0xFFFFFF and the spots take c1, otherwise the
            // spots get 0xEEEEEE.
            var c1 = RandomUtils.randomIntElement(eggColors)
            // Rarely a yellow egg, and rarely a white egg with colored spots
            if (RandomSource.instance.nextDouble() < 0.1) {
                c1 = 0xDFC200
            }
            var c2: Int
            if (RandomSource.instance.nextDouble() < 0.1) {
                c2 = c1
                c1 = 0xFFFFFF
            } else {
                c2 = 0xEEEEEE
            }
            val body = container.getChildByName("body") as DisplayObjectContainer
            val egg = body.getChildByName("egg" + (i + 1)) as DisplayObjectContainer
            egg.getChildByName("colorLayer").setColorLight(c1)
            egg.getChildByName("spots").setColor(c2)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Only the first egg's found flag is read; doTap sets all three flags together.
        setEggsVisible(!eggs[0].isFound)
    }

    override fun doTap(e: InputEvent) {
        super.doTap(e)
        var i = 0
        val n = eggs.size
        while (i < n) {
            eggs[i].isFound = true
            i++
        }
        setEggsVisible(false)
    }

    companion object {
        private val eggColors = intArrayOf(0x4E9AC6, 0x5674E3, 0x9F6BA4, 0x73B56A, 0x53984F, 0xFF8468, 0xBB5752, 0xCA8FB4)
    }
}
