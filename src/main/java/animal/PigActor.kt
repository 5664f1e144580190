package animal

import spine.actor.SpineActor
import landscape2.LandscapeView

class PigActor(landscapeView: LandscapeView): SpineActor(landscapeView) {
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
