/*
 * Abstract composite task holding the state of one bitmap texture job: quality (default 2), index
 * (default -1), ready and failed flags, a retry count and the resulting texture. The accessors
 * only store and return values, and Factory lets callers create concrete tasks without naming
 * their class.
 */
package rs.lib.mp.pixi;

import rs.core.task.CompositeTask;

abstract public class BitmapTextureTask extends CompositeTask {
    private int quality = 2;
    private int index = -1;
    private boolean ready;
    private boolean failed;
    private int retries;
    public MpTexture texture;


    protected BitmapTextureTask() {
    }

    public final int getQuality() {
        return this.quality;
    }

    public final void setQuality(int value) {
        this.quality = value;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int value) {
        this.index = value;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final void setReady(boolean value) {
        this.ready = value;
    }

    public final boolean isFailed() {
        return this.failed;
    }

    public final void setFailed(boolean value) {
        this.failed = value;
    }

    public final int getRetries() {
        return this.retries;
    }

    public final void setRetries(int value) {
        this.retries = value;
    }

    /**
     * Throws IllegalStateException while texture is still null, so call it only once the texture
     * has been assigned.
     */
    public final MpTexture requireTexture() {
        MpTexture t = this.texture;
        if (t == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return t;
    }

    abstract public static class Factory {
        abstract public BitmapTextureTask create();
    }


}
