package animal

import skeleton.SkeletonActor
import landscape2.LandscapeView

class PigActor(landscapeView: LandscapeView): SkeletonActor(landscapeView) {
	init {
		name = "pig"
		setAssetName("pig")
		setAtlasName("pig")
		setSkeletonFiles("pig.skel")
		setStartAnimation("walk_1")
		skinIndex = 2
		// The skeleton is scaled to just under 0.78; skin index 2 and the "walk_1" animation are
		// set before the actor is shown.
		setScale(0.78124994f)
	}
}
