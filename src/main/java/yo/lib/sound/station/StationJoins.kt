package yo.lib.sound.station

import landscape4.UpdateDelta
import app.moment.MomentDelta
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

// The forms the station's sound controller calls the sound context, the wind sound and the
// landscape delta in.

/** Reads the landscape's state (weather, moment) into the sound context. */
internal fun SoundContext.refresh() {
    readLandscapeState()
}

internal fun SoundContext.setPlaying(playing: Boolean) {
    setMuted(!playing)
}

internal fun WindSoundController.stop() {
    dispose()
}

/** The moment part of the delta. */
internal val UpdateDelta.moment: MomentDelta?
    get() = momentDelta

/** The moment model was changed as a whole (another location or time). */
internal val UpdateDelta.reset: Boolean
    get() = momentDelta?.allChanged == true
