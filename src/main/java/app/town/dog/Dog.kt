package app.town.dog

import app.creature3.Creature
import app.creature3.CreatureContext
import app.layers.RandomUtils
import rs.lib.mp.pixi.InputEvent
import device.DeviceInfo

class Dog(
    creatureContext: CreatureContext) : Creature(creatureContext) {
    fun getDogBody(): DogBody = body as DogBody

    /** The barks a tap may answer with, one picked at random. */
    var soundNames: Array<String>? = null
    var soundVolume = 1f

    init {
        val armatureFactory = creatureContext.armatureFactories.getArmatureFactory("dog")
        // Names are numbered from a shared counter, so each dog gets a distinct name within the
        // process.
        this.name = "dog-" + Creature.instanceCount
        Creature.instanceCount++
        attachBody(DogBody(this, armatureFactory))
        this.soundNames = arrayOf("dog-05", "dog-06", "dog-07", "dog-08")
        this.soundVolume = 1f
    }

    /**
     * A tapped dog barks one of its sounds, panned by where it stands: screenX 0 gives -1, the
     * view's width 1.
     */
    private fun handleTap() {
        val soundPool = landscapeView.getContext().getSoundHandle() ?: return
        val name = RandomUtils.randomElement(soundNames ?: return) ?: return
        val pan = screenX / landscapeView.viewWidth * 2 - 1
        soundPool.startSound("core/" + name, soundVolume, pan.coerceIn(-1f, 1f))
    }

    fun refreshColor() {
        getDogBody().pickRandomColor()
    }

    override fun doAdded() {
        super.doAdded()
        val scale = 10f
        // Width and height are 10 density units each.
        this.setSize(DeviceInfo.scale() * scale, DeviceInfo.scale() * scale)
    }

    override fun doTap(e: InputEvent) {
        handleTap()
    }

    override fun tick(dt: Long) {
        // Ticks that arrive after disposal are ignored.
        if (this.isDisposed) return
        if (this.body.isActive()) this.body.update(dt)
        super.tick(dt)
    }
}
