package rs.lib.mp.pixi

/**
 * A display object that takes touch, mouse and key input of its own (its interaction flag is
 * DisplayObject's setInteractive).
 */
interface Interactive
