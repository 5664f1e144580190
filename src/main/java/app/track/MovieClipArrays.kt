package app.track

import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MovieClip

object MovieClipArrays {
    /*
    returns a new array in which every clip is cloned
     */
    fun toMovieClipArray(s: Array<MovieClip>): Array<MovieClip> {
        // Each clone is cast to MovieClip, so the cloner must return the same type it was given.
        val list = s.map { clip ->
            DisplayUtil.cloneDisplayObject(clip) as MovieClip
        }
        return list.toTypedArray()
    }
}
