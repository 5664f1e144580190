package rs.lib.mp.pixi;

public abstract class MpBitmapTextureLoadTask extends TextureLoadTask {
    /**
     * This field is separate from the inherited public texture field, and requireTexture reads
     * only that one.
     */
    private MpTexture t;
    private int options;
    private int priority;
    private int extraFlags;

    public final int getOptions() {
        return this.options;
    }

    public final void setTexture(MpTexture value) {
        this.t = value;
    }

    public final void setOptions(int value) {
        this.options = value;
    }

    /** Priority the load was requested with. */
    public final int getPriority() {
        return this.priority;
    }

    public final void setPriority(int value) {
        this.priority = value;
    }

    /** Texture flags the loaded texture gets on top of its own (MpTexture.extraFlags). */
    public final int getExtraFlags() {
        return this.extraFlags;
    }

    public final void setExtraFlags(int value) {
        this.extraFlags = value;
    }

    public final MpTexture getTexture() {
        return this.t;
    }

    protected final boolean hasTexture() {
        return getTexture() != null;
    }
}
