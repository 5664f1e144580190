package sound.android

/** SoundPool's report that the sample sampleId finished loading; status 0 means success. */
class AndroidSoundLoadEvent(val sampleId: Int, val status: Int)
