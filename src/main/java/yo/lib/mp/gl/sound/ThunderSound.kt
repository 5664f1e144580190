package yo.lib.mp.gl.sound

/**
 * The thunder among a landscape's sounds. The claps (core/thunder-01..05) are played by the
 * context's LandscapeEvents, bolt by bolt, in every landscape, so this player joins them instead
 * of playing a second copy: it follows the sky's thunderstorm ([isThunder]).
 */
class ThunderSound(soundContext: SoundContext) : SoundPlayer(soundContext) {
    var isThunder = false
        private set

    fun update() {
        isThunder = soundContext.getLandscapeContext().weather.sky.thunderstorm.isHave()
    }
}
