package app.football

// The football screen names the first commit's game parts by what they do in the game.

/** The player's shoe: it follows the touch and measures its velocity. */
typealias Foot = TouchTracker

/** The game level: its preset sets the ball's bounce and speed. */
typealias ScoreCounter = ScalePreset

/** A spare-ball icon under the score, turning at its own speed. */
typealias Spinner = ImageHolder
