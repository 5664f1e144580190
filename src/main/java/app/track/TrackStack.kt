/*
 * Keeps MovieClipPlayers by name and shows only the selected player's clip as a child of this
 * container. Players come from the constructor's clips or from addTrack. selectTrackByName swaps
 * which clip is a child. clearTracks, which also runs before the children are disposed, removes
 * the shown clip, disposes every player and forgets the selection.
 */
package app.track

import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer

class TrackStack constructor(clips: Array<MovieClip>) : DisplayObjectContainer() {
    private val tracksByName = HashMap<String?, MovieClipPlayer>()
    private var selectedName: String? = null

    init {
        addTracks(clips)
    }

    override fun doBeforeChildrenDispose() {
        clearTracks()
    }

    private fun addTracks(tracks: Array<MovieClip>) {
        tracks.forEach {
            this.addTrack(MovieClipPlayer(it))
        }
    }

    fun addTrack(track: MovieClipPlayer) {
        val name = track.getName()
        if (name == null) {
            severe("TrackStack.add(), name missing, track.mc=" + track.getMovieClip())
            return
        }
        // Names must be non-null and unique. An unnamed or duplicate track is logged and dropped,
        // and the first one stays registered.
        if (tracksByName[name] != null) {
            severe("TrackStack.add(), track is already added, name=$name")
            return
        }
        tracksByName[name] = track
        // The clip is shown when the track's name equals the selected name.
        if (selectedName == name) {
            addChild(track.getMovieClip())
        }
    }

    fun getSelectedTrack(): MovieClipPlayer? = selectedName?.let { tracksByName[it] }

    fun requireTrack(name: String): MovieClipPlayer {
        return checkNotNull(findTrack(name))
    }

    fun findTrack(name: String): MovieClipPlayer? = tracksByName[name]

    fun clearTracks() {
        getSelectedTrack()?.let {
            removeChild(it.getMovieClip())
        }
        tracksByName.keys.forEach {
            val track = tracksByName[it]
            track?.let { track ->
                val threadController = track.getMovieClip().threadController
                // Each player is disposed only on its clip's own thread controller. From any other
                // thread, error throws partway through the loop, before the map is cleared.
                if (!threadController.isCurrentThread) {
                    error("not an mc thread")
                }
                track.dispose()
            }
        }
        tracksByName.clear()
        selectedName = null
    }

    fun selectTrack(track: MovieClipPlayer) {
        selectTrackByName(track.getName())
    }

    /**
     * @throws IllegalStateException
     */
    fun selectTrackByName(name: String?): MovieClipPlayer {
        if (isDisposed) throw IllegalStateException("Disposed")
        // Reselecting the current name returns its track without touching children. If both names
        // are null, the lookup finds nothing and checkNotNull throws.
        if (selectedName == name) return checkNotNull(tracksByName[selectedName])

        val track = checkNotNull(name) { "name is null" }.let {
            tracksByName[it] ?: error("track not found, name=$name")
        }

        // The new track is looked up before the old one is touched, so an unknown name throws and
        // leaves the prior clip shown. Switching from a to b unpauses a, removes a's clip, then
        // adds b's clip.
        selectedName?.let {
            val last = tracksByName[it] ?: error("TrackStack.selectTrackByName(), not found, name=$selectedName")
            last.setPaused(false)
            removeChild(last.getMovieClip())
        }

        // The name is stored once its track has been found.
        selectedName = name

        addChild(track.getMovieClip())
        return track
    }
}
