package rs.lib.mp.pixi

/** A display object with a width and height of its own: the tree's Sized. */
typealias ItemStream = Sized
