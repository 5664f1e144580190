package app.task

import sound.android.AndroidMusic
import sound.android.AndroidSoundPool

object SoundFactory {
    /**
     * Creates a sound.
     */
    fun createMusic(manager: SoundManager, path: String): Sound {
        // Every sound is created as AndroidMusic; no other platform implementation is chosen here.
        return AndroidMusic(manager, path)
    }

    /**
     * Creates a sound pool.
     */
    fun createSoundPool(manager: SoundManager): SoundPool2 {
        // Pools are always AndroidSoundPool.
        return AndroidSoundPool(manager)
    }

    fun createPool(manager: SoundManager): SoundPool2 {
        return createSoundPool(manager)
    }

    fun create(manager: SoundManager): SoundPool2 {
        return createSoundPool(manager)
    }

    /**
     * A sound from a path under the manager's assets.
     */
    fun create(manager: SoundManager, path: String): Sound {
        return Sound.createSound(manager, path)
    }
}
