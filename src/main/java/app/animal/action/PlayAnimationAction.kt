/*
 * Plays a list of clips on track 0: the first with the configured mix, queue and forced flags, and
 * each later one queued behind it, with mixOut passed as the time scale. Unless the clip loops,
 * update hands track 0 to waitTrack with a callback that zeroes velocity.
 */
package app.animal.action

import spine.actor.AnimationData

open class PlayAnimationAction : Action {

	private val animations: List<String>
	private val replaceTrack: Boolean
	private val loop: Boolean
	var mixIn = Float.NaN
	var mixOut = Float.NaN
		private set
	var isQueued : Boolean = false

	constructor(animName: String, replaceTrack: Boolean, loop: Boolean) : this(
		listOf(
			animName
		), replaceTrack, loop
	)

	constructor(animName: String, replaceTrack: Boolean) : this(
		listOf(
			animName
		), replaceTrack, false
	)

	constructor(animName: String) : this(listOf(animName), false, false)

	/**
	 * An empty list fails the require check, and looping is allowed only for a single clip.
	 */
	constructor(animations: List<String>, replaceTrack: Boolean, loop: Boolean) {
		require(!animations.isEmpty())
		this.animations = animations
		this.replaceTrack = replaceTrack
		this.loop = loop
		if (animations.size != 1 && loop) {
			throw IllegalArgumentException("loop is not supported for multiple animations")
		}
	}

	private fun resetOffset() {
		val velocity = this.script().velocity
		velocity.set(0, 0f)
		velocity.set(1, 0f)
		velocity.set(2, 0f)
	}

	override fun describe(): String {
		// The queue label shows replaceTrack, which is the value start passes as the queue flag.
		val s = "playAnimation([${animations.joinToString(",")}], queue=$replaceTrack, loop=$loop)"
		return s
	}

	override fun update(deltaTime: Float) {
		// A looping clip is never waited on here.
		if (loop) return

		waitTrack(0, deltaTime) { resetOffset() }
	}

	override fun start() {
		val script = script()
		val size = animations.size

		script.playTrack(
			0, AnimationData(
				name = animations[0],
				isLoop = loop,
				mix = mixIn,
				queue = replaceTrack,
				timeScale = mixOut,
				forced = isQueued
			)
		)

		for (i in 1 until size) {
			script.playTrack(
				0, AnimationData(
					name = animations[i],
					isLoop = loop,
					queue = true, // will be queued after previous animation
					timeScale = mixOut
				)
			)
		}
	}

}
