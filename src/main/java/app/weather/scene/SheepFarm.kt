package app.weather.scene

import navigation.Polygon
import landscape2.LandscapePart
import random.RandomSource
import app.layers.RandomUtils.randomInt
import app.render.gl.Projection2
import rs.lib.mp.pixi.TextureDisplayObject
import yo.lib.gl.effect.sheep.Sheep
import yo.lib.gl.effect.sheep.SheepArea
import yo.lib.gl.effect.sheep.SheepFlock

class SheepFarm() : LandscapePart("sheep") {
    companion object {
        /**
         * Flat x,y pairs; five points give the usual pasture outline.
         */
        private val outlinePoints = doubleArrayOf(779.2, 470.20000000000005, 730.5, 494.65, 598.7, 475.20000000000005,
            712.7, 444.70000000000005, 769.7, 435.20000000000005)
        private val rareOutlinePoints = doubleArrayOf(792.0, 419.5, 596.9, 468.25, 473.75, 432.0)
    }

    private lateinit var actorProjector: Projection2
    private lateinit var flock: SheepFlock
    /**
     * flock is initialized only when onAttachShallow gets past the winter check. This flag keeps
     * onDetach from touching an uninitialized lateinit.
     */
    private var flockStarted = false

    override fun onDetach() {
        if (flockStarted) {
            flock.dispose()
        }
    }

    override fun onStartShallow() {
        val scale = viewScale
        this.actorProjector = Projection2()

        // Projector dimensions are given in unscaled units times viewScale.
        val h1 = 400 * scale
        this.actorProjector.setPerspective(428.toFloat() * scale, 600 * scale, 470.toFloat() * scale, h1)

        this.actorProjector.setScale(h1)
        this.actorProjector.perspectiveEnabled = false
    }

    override fun onAttachShallow() {
        if (context2.seasonModel.seasonId == "winter") {
            return
        }
        flockStarted = true
        var coords = outlinePoints
        // One attach in five uses the smaller, three-point rare outline.
        if (RandomSource.nextDouble() < 0.2) {
            coords = rareOutlinePoints
        }
        val path = Polygon(coords)

        val area = SheepArea()
        area.outline = path

        this.flock = SheepFlock(landscape, container, area)
        this.flock.actorFactory = SheepFactory()
        this.flock.projector = this.actorProjector
        this.flock.vectorScale = viewScale

        // Each flock gets a random size between 15 and 25 sheep.
        val count = randomInt(15, 25)
        this.flock.populate(count)
    }

    private inner class SheepFactory : SheepFlock.ActorFactory {
        override fun create(): Sheep {
            // The cast throws if the cloned SheepShape is not a TextureDisplayObject.
            val d = clone("SheepShape")
            (d as TextureDisplayObject).setMode(2)
            val sheep = Sheep(this@SheepFarm.flock, view, d)
            sheep.setScale(1f)
            sheep.setProjector(this@SheepFarm.actorProjector)
            return sheep
        }
    }
}
