package birds

import app.task.SoundPool2

/**
 * What the birds of one spawner share: the depth range their z runs over (scale), the width of
 * the scene and the sound pool their calls play in.
 */
class BirdScene(val scale: Float) {
    var width = 0f
    var soundPool: SoundPool2? = null
}
