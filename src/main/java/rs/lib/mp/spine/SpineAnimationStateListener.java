/*
 * Base for listeners of Spine animation state events: subclasses implement onEvent, and each
 * listener keeps the renderer hash given at construction for its lifetime.
 */
package rs.lib.mp.spine;

public abstract class SpineAnimationStateListener {
    private final int rendererHash;

    public SpineAnimationStateListener(int rendererHash) {
        this.rendererHash = rendererHash;
    }

    abstract public void onEvent(SpineAnimationState state, int trackIndex, SpineTrackEntry entry, String name);

    final public int getRendererHash() {
        return this.rendererHash;
    }
}
