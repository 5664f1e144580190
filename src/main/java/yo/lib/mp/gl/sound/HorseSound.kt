package yo.lib.mp.gl.sound

import app.task.FloatEvaluator
import app.task.SoundFactory
import app.task.SoundManager
import app.task.SoundPool2

/**
 * Plays the sound of a tapped horse (role 1) or pony (role 0), panned by the volume evaluator.
 */
class HorseSound(sm: SoundManager, val role: Int) {
    companion object {
        /**
         * The pony's sound names are placeholders written after the names of the lists, because
         * the original table is not in the tree; the horse's are the tree's horse sounds.
         */
        private val ponyCommon: Array<String> = arrayOf("pony_snort-01", "pony_snort-02", "pony_snort-03")
        private val ponyOccasional: Array<String> = arrayOf("pony_neigh-01", "pony_neigh-02")
        private val ponyRare: Array<String> = arrayOf("pony_neigh_long-01")
        private val horse: Array<String> = AnimalSoundPlayer.snortSounds + AnimalSoundPlayer.neighSounds

        fun ponyCommonSounds(): Array<String> = ponyCommon

        fun ponyOccasionalSounds(): Array<String> = ponyOccasional

        fun ponyRareSounds(): Array<String> = ponyRare

        fun horseSounds(): Array<String> = horse
    }

    private var volumeEvaluator: FloatEvaluator? = null
    private val pool: SoundPool2 = SoundFactory.createPool(sm)

    fun setVolumeEvaluator(evaluator: FloatEvaluator?) {
        volumeEvaluator = evaluator
    }

    /**
     * Plays core/<name>; the evaluator's value is the pan (-1 left .. 1 right). A null name plays
     * nothing.
     */
    fun play(name: String?) {
        name ?: return
        val pan = volumeEvaluator?.run() ?: 0f
        pool.play("core/$name", 1f, pan.coerceIn(-1f, 1f), 0)
    }

    /**
     * Makes the horse audible again after setPlay(false).
     */
    fun start() {
        pool.setPlay(true)
    }

    fun setPlay(value: Boolean) {
        pool.setPlay(value)
    }

    fun dispose() {
        pool.dispose()
    }
}
