package rs.lib.mp.pixi;

/**
 * A single callback that takes the PixiRenderer; implementers decide what a change means.
 */
public interface Renderable {
    void onChanged(PixiRenderer renderer);
}
