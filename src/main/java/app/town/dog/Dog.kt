package app.town.dog

import app.creature3.Creature
import app.creature3.Creature as CreatureBase
import app.creature3.CreatureContext
import rs.lib.mp.pixi.InputEvent
import device.DeviceInfo

class Dog(
    creatureContext: CreatureContext) : CreatureBase(creatureContext) {
    fun getDogBody(): DogBody = body as DogBody

    init {
        val armatureFactory = creatureContext.getArmatures().getFactory("dog")
        // Names are numbered from a shared counter, so each dog gets a distinct name within the
        // process.
        this.name = "dog-" + Creature.instanceCount
        Creature.instanceCount++
        this.body = DogBody(this, armatureFactory)
        this.soundNames = arrayOf("dog-05", "dog-06", "dog-07", "dog-08")
        this.soundVolume = 1f
    }

    fun refreshColor() {
        getDogBody().pickRandomColor()
    }

    override fun doAdded() {
        super.doAdded()
        val scale = 10f
        // Width and height are scaled independently by up to 10 each.
        this.setSize(DeviceInfo.randomFloat() * scale, DeviceInfo.randomFloat() * scale)
    }

    override fun doTap(e: InputEvent) {
        handleTap()
    }

    override fun tick(dt: Long) {
        // Ticks that arrive after disposal are ignored.
        if (this.isDisposed) return
        if (this.body.isActive()) this.body.advance(dt)
        super.tick(dt)
    }
}
