package animal

import spine.actor.SpineActor
import landscape2.LandscapeView

class PigActor(landscapeView: LandscapeView): SpineActor(landscapeView) {
	/**
	 * The pig's skin by index into [SKIN_NAMES], set on the skeleton when playback starts (and at
	 * once when it is already loaded).
	 */
	var skinIndex: Int = 0
		set(value) {
			field = value
			if (spineObject.isLoaded()) applySkin()
		}

	private fun applySkin() {
		spineObject.skeleton.setSkin(SKIN_NAMES[skinIndex % SKIN_NAMES.size])
	}

	override fun onPrepare() {
		super.onPrepare()
		applySkin()
	}

	/** Horizontal mirroring, the actor's isFlipX under the name the scenes use. */
	@set:JvmName("setFlipXProperty") var flipX: Boolean
		get() = isFlipX
		set(value) = setFlipX(value)

	init {
		name = "pig"
		setAssetName("pig")
		setAssetDir("pig")
		setAssetFiles(arrayOf("pig.skel"))
		setAnimationName("walk_1")
		skinIndex = 2
		// The skeleton is scaled to just under 0.78; skin index 2 and the "walk_1" animation are
		// set before the actor is shown.
		setScale(0.78124994f)
	}
}

/** Skin names of the pig skeleton; placeholder names (the skeleton's skin table is not in the tree). */
private val SKIN_NAMES = arrayOf("default", "pink", "spotted")
