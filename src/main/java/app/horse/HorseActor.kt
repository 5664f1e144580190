/*
 * Builds a horse figure's animations and chooses its stop motion. createClips looks up each
 * animation's frames in a texture atlas by role, wraps them in MovieClips and sets their pivots.
 * The constructor hands the clips to buildTrackStack, passes the resulting TrackStack to
 * PhysicsActor, and reads it back through content. createStopAnimation picks a track on that stack
 * from isHeadDown and direction. Direction is kept in a private field behind the PhysicsActor
 * overrides, and the stack is disposed in the pre-children disposal hook.
 */
package app.horse

import app.track.MovieClipVectorSource
import app.track.TrackScript
import app.track.TrackStack
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.DobContext
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureAtlas
import app.time2.NameHashes

class HorseActor(val role: Int, clips: Array<MovieClip>) : PhysicsActor(buildTrackStack(clips)) {
    /**
     * Chooses between the head-down and head-up stop tracks in createStopAnimation.
     */
    var isHeadDown = false

    var walkPhase = 0

    var turnDirection = 0

    // Scale of the horse's size against the landscape view, for its hit box and its distance from the area bounds.
    var sizeScale = 1f

    private var horseDirection = 0

    override fun getDirection(): Int = horseDirection

    override fun setDirection(value: Int) {
        horseDirection = value
    }

    /**
     * Casts content back to the stack built by buildTrackStack. The cast throws ClassCastException
     * if content holds anything else.
     */
    val trackStack: TrackStack
        get() {
            return content as TrackStack
        }

    override fun doBeforeChildrenDispose() {
        trackStack.dispose()
    }

    /**
     * Direction 1 picks the left variant and any other value picks the right. For example,
     * isHeadDown true with direction 0 gives "stop_walk_head_down_right". The script wraps
     * whatever selectTrackByName returns for that name.
     */
    fun createStopAnimation(): TrackScript {
        var trackName: String
        if (isHeadDown) {
            trackName = if (direction == 1) {
                "stop_walk_head_down_left"
            } else {
                "stop_walk_head_down_right"
            }
        } else {
            trackName = if (direction == 1) {
                "stop_walk_left"
            } else {
                "stop_walk_right"
            }
        }
        return TrackScript(trackStack.selectTrackByName(trackName))
    }

    companion object {
        fun createClips(role: Int, atlas: TextureAtlas?): MovieClipVectorSource? {
            // A null atlas yields null rather than an empty clip source.
            if (atlas == null) return null
            val clips = ArrayList<MovieClip>()
            // Any role other than 0 or 1 throws before any frame is looked up.
            val specs = when(role) {
                0 -> fullSizeSpecs
                1 -> smallSizeSpecs
                else -> throw IllegalStateException("Unexpected role=$role")
            }
            for (spec in specs) {
                val frames = ArrayList<AtlasUvMapper>()
                for (i in 0..<spec.frameCount) {
                    // Each frame name joins the spec name, an underscore and
                    // NameHashes.formatIndex(i) for i from 0 to frameCount - 1. checkNotNull
                    // throws IllegalStateException as soon as one frame is missing.
                    val frame = atlas.findRegion(spec.name + "_" + NameHashes.formatIndex(i))
                    frames.add(checkNotNull(frame))
                }
                val clip = MovieClip(frames.toTypedArray())
                clip.name = spec.name
                val frame = frames[0]
                // Pivot values are given for mip level 1; rescale for the texture's actual level
                val mip = frame.texture.sourceIndex
                // A source index of -1 leaves the pivots unscaled. Any other level scales them by
                // that level's scale over level 1's scale, so level 1 itself gives a factor of 1.
                val mipScale = if (mip == -1) 1f else DobContext.scaleFor(mip) / DobContext.scaleFor(1)
                when(role) {
                    0 -> {
                        // With mipScale 1 the full-size pivot is (28.5 × 0.5, 56 × 0.5) = (14.25,
                        // 28). The turn clip moves 5.5 further right, to 19.75.
                        val m = 0.5f
                        clip.pivotX = 28.5f * m * mipScale
                        clip.pivotY = 56f * m * mipScale
                        if (spec.name == "turn") clip.pivotX += 11f * m * mipScale
                    }
                    1 -> {
                        // With mipScale 1 the small pivot is (59 × 0.25, 80 × 0.25) = (14.75, 20).
                        // The turn clip shifts by +8 and -0.5, giving (22.75, 19.5).
                        val m = 0.25f
                        clip.pivotX = 59f * m * mipScale
                        clip.pivotY = 80f * m * mipScale
                        if (spec.name == "turn") {
                            clip.pivotX += 32f * m * mipScale
                            clip.pivotY -= 2f * m * mipScale
                        }
                    }
                }
                clips.add(clip)
            }
            return MovieClipVectorSource(clips.toTypedArray())
        }

        /**
         * Lives in the companion because it runs inside the superclass constructor argument,
         * before the instance exists. It starts on the "head_down" track, so that name must be
         * among the clips.
         */
        private fun buildTrackStack(clips: Array<MovieClip>): TrackStack {
            val trackStack = TrackStack(clips)
            trackStack.name = "horse_track_stack"
            trackStack.selectTrackByName("head_down")
            return trackStack
        }

        /**
         * Frame counts for role 0. The names must match the atlas regions and the track names that
         * buildTrackStack and createStopAnimation select.
         */
        val fullSizeSpecs = arrayOf(
            AnimationSpec("graze_left", 81),
            AnimationSpec("graze_right", 81),
            AnimationSpec("head_down", 21),
            AnimationSpec("start_walk_head_down_left", 25),
            AnimationSpec("start_walk_head_down_right", 24),
            AnimationSpec("stop_walk_head_down_left", 25),
            AnimationSpec("stop_walk_head_down_right", 25),
            AnimationSpec("start_walk_left", 16),
            AnimationSpec("start_walk_right", 16),
            AnimationSpec("stop_walk_left", 16),
            AnimationSpec("stop_walk_right", 15),
            AnimationSpec("turn", 161),
            AnimationSpec("walk", 33),
            AnimationSpec("walk_head_down", 81)
        )

        /**
         * The role 1 table uses the same names in the same order, with its own frame counts.
         */
        val smallSizeSpecs = arrayOf(
            AnimationSpec("graze_left", 51),
            AnimationSpec("graze_right", 51),
            AnimationSpec("head_down", 21),
            AnimationSpec("start_walk_head_down_left", 31),
            AnimationSpec("start_walk_head_down_right", 31),
            AnimationSpec("stop_walk_head_down_left", 31),
            AnimationSpec("stop_walk_head_down_right", 31),
            AnimationSpec("start_walk_left", 15),
            AnimationSpec("start_walk_right", 15),
            AnimationSpec("stop_walk_left", 29),
            AnimationSpec("stop_walk_right", 29),
            AnimationSpec("turn", 283),
            AnimationSpec("walk", 49),
            AnimationSpec("walk_head_down", 101)
        )
    }

    /**
     * Gives the name prefix of an atlas frame sequence and how many frames createClips loads for
     * it.
     */
    class AnimationSpec(var name: String, var frameCount: Int)
}
