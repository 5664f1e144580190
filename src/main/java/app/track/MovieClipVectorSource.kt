/*
 * Lends out one array of movie clips under a use count: acquire() raises the count, release()
 * lowers it but logs instead of going below zero, and dispose() disposes the original clips,
 * resets the count and makes later acquire() calls throw.
 */
package app.track

import rs.core.severe
import rs.lib.mp.pixi.MovieClip

class MovieClipVectorSource(original: Array<MovieClip>) {
    private var disposed = false

    private var counter = 0

    private var clips: Array<MovieClip> = original

    fun dispose() {
        counter = 0
        for (clip in clips) {
            if (!clip.isDisposed) {
                clip.dispose()
            }
        }
        disposed = true
    }

    fun release() {
        if (counter == 0) {
            severe("MovieClipVectorSource.release(), myCounter = 0")
            return
        }
        counter--
    }

    fun acquire(): Array<MovieClip> {
        counter++
        if (disposed) {
            throw(RuntimeException("disposed"))
        }
        // Only the caller that brings the count to 1 gets the original array; any other caller
        // gets clones.
        return if (counter == 1) {
            clips
        } else {
            MovieClipArrays.toMovieClipArray(clips)
        }
    }

    interface Listener {
        fun onDispose(source: MovieClipVectorSource?)
    }
}
