package rs.lib.mp.pixi;

import texture.TextureOptions;

public abstract class MpBitmapTextureLoadTask extends TextureLoadTask {
    /**
     * This field is separate from the inherited public texture field, and requireTexture reads
     * only that one.
     */
    private MpTexture t;
    private TextureOptions options;

    public final TextureOptions getOptions() {
        return this.options;
    }

    public final void setTexture(MpTexture value) {
        this.t = value;
    }

    public final void setOptions(TextureOptions value) {
        this.options = value;
    }

    public final MpTexture getTexture() {
        return this.t;
    }

    protected final boolean hasTexture() {
        return getTexture() != null;
    }
}
