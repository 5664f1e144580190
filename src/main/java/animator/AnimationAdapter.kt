package animator

import app.tween.Tween

/** A tween listener whose callbacks all do nothing until overridden. */
open class AnimationAdapter : Tween.Listener
