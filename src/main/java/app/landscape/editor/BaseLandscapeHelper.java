/*
 * An empty abstract base type; it declares no members, state or behavior.
 */
package app.landscape.editor;

public abstract class BaseLandscapeHelper {}
