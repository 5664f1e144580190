package animator

import app.tween.Tween

/** A running change over time, as the pull-to-refresh switch's listeners name it: the tree's Tween. */
typealias Animation = Tween

/** A tween listener whose callbacks all do nothing until overridden. */
open class AnimationAdapter : Tween.Listener
