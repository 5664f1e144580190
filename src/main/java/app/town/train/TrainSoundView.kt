/*
 * Adds sound to a train van: a looping engine sound, panned by the train's screen position and
 * faded by speed and by how far the train has entered or left the view. A horn plays on press and,
 * on one start in five, once as the train passes mid-view. setPlay pauses or resumes the loop, and
 * doDispose releases it.
 */
package app.town.train

import rs.lib.mp.pixi.FloatMath
import util.Interpolation
import landscape2.LandscapeView
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObject
import app.task.SoundInstance
import app.task.SoundPool2

abstract class TrainSoundView(train: Train, landscapeView: LandscapeView, dob: DisplayObject) : Van(train, landscapeView, dob) {
    // x at which the horn sounds once, NaN when none
    private var stopPosition: Float = Float.NaN
    /**
     * Lazy creation holds off reading the subclass's abstract sound name and volume until first
     * use, after the subclass properties are set.
     */
    private val soundControllerLazy: Lazy<SoundInstance> = lazy {
        createEngineSound(landscapeView, this)
    }
    protected abstract val engineSoundName: String
    protected abstract val hornSoundName: String
    protected abstract val hornVolume: Float
    protected abstract val engineVolume: Float

    private fun computeSpeedVolume(): Float {
        val sc = landscapeView.getScale()
        val ef = 0.2f * sc
        // Speed 0 maps to volume 0, and a speed of 0.2 × scale maps to 1.
        return Interpolation.map(this.train.vx, 0f, ef, 0f, 1f)
    }

    private fun getSoundController(): SoundInstance {
        return soundControllerLazy.value
    }

    private fun updateSound() {
        // Screen x 0 gives pan −1, the view's centre gives 0 and its right edge gives 1, clamped
        // to that range.
        val balance = ((this.train.getScreenX() / this.landscapeView.getViewWidth() * 2) - 1)
        this.getSoundController().pan = FloatMath.min(1f, FloatMath.max(-1f, balance))

        val volumePadding = this.computeSpeedVolume() * this.engineVolume

        val x = this.train.x
        // Volume rises from 0 as x goes from −length to 0, and falls back to 0 as x goes from the
        // view width to width + length.
        val enterVolume = Interpolation.map(x, 0 - this.train.getLength(), 0f, 0f, volumePadding)
        val threshold = this.landscapeView.getViewWidth().toFloat()
        val nextVolumePadding = Interpolation.map(x, threshold, threshold + this.train.getLength(), enterVolume, 0f)

        this.getSoundController().setVolume2(nextVolumePadding)
    }

    override fun doDispose() {
        super.doDispose()
        this.getSoundController().dispose()
    }

    override fun isPlay(): Boolean {
        return super.isPlay()
    }

    override fun start() {
        super.start()
        if (Random.nextFloat() < 0.2) {
            this.stopPosition = this.landscapeView.getViewWidth() / 2f
        }
    }

    override fun onPressed() {
        playHorn()
    }

    override fun setPlay(z: Boolean) {
        super.setPlay(z)
        if (z) {
            updateSound()
        }
        val soundController = this.getSoundController()
        soundController.setPaused(!z)
        if (z) soundController.play()
    }

    override fun tick(dt: Long) {
        updateSound()
        val trainX = this.train.x
        val stopPosition = this.stopPosition
        if (!stopPosition.isNaN()) {
            // The product turns positive once the train passes the stop point in its direction of
            // travel; setting it back to NaN plays the horn only once.
            if ((trainX - stopPosition) * this.train.directionSign > 0) {
                this.stopPosition = Float.NaN
                playHorn()
            }
        }
        super.tick(dt)
    }

    private fun playHorn() {
        this.train.spawnEffect(hornSoundName, hornVolume)
    }


    companion object {

        private fun createEngineSound(landscapeView: LandscapeView, view: TrainSoundView): SoundInstance {
            val poolName = landscapeView.context2.soundManager
            val controller = SoundPool2.create(poolName, view.engineSoundName)
            controller.setVolume2(view.engineVolume)
            return controller
        }
    }

}
