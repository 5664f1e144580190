package yo.lib.mp.gl.sound

/**
 * The nature sounds of a landscape, as the brook and valley landscapes have them: birds by day
 * ([BirdSoundPlayer]) and crickets on warm evenings ([CricketsSoundPlayer]), both following the
 * context's weather and sun.
 */
class EffectSound(soundContext: SoundContext) : SoundPlayer(soundContext) {
    private val birds = BirdSoundPlayer(soundContext)
    private val crickets = CricketsSoundPlayer(soundContext)

    fun update() {
        birds.update()
        crickets.update()
    }
}
