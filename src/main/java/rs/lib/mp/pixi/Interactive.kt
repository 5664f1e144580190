package rs.lib.mp.pixi

/**
 * A control: a display object that takes touch, mouse and key input of its own (its interaction
 * flag is DisplayObject's setInteractive) and has a width and height of its own, the tree's Sized
 * that DisplayUtil measures.
 */
typealias Interactive = Sized
