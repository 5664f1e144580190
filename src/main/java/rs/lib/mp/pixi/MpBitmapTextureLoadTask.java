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
    private int unit = 1;
    private boolean mipmaps;
    private boolean textureEnabled = true;
    private boolean extractColors;
    private SubRegion subRegion;
    private kotlin.ranges.IntRange samplerOptions;
    private boolean premultiplied;

    public final int getOptions() {
        return this.options;
    }

    public final void setTexture(MpTexture value) {
        this.t = value;
    }

    public final void setOptions(int value) {
        this.options = value;
    }

    /** The filter flags of the texture made here (MpTexture flags: 1 nearest, 2 linear); -1 keeps the options. */
    public final void setFilterMode(int value) {
        if (value != -1) {
            this.options = value;
        }
    }

    public final void setSamplerOptions(kotlin.ranges.IntRange value) {
        this.samplerOptions = value;
    }

    /** Whether the bitmap's colours come premultiplied by its alpha. */
    public final void setPremultiplied(boolean value) {
        this.premultiplied = value;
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

    /** Texture unit the loaded texture binds to. */
    public final int getUnit() {
        return this.unit;
    }

    public final void setUnit(int value) {
        this.unit = value;
    }

    public final int getTextureUnit() {
        return this.unit;
    }

    public final boolean getMipmaps() {
        return this.mipmaps;
    }

    public final void setMipmaps(boolean value) {
        this.mipmaps = value;
    }

    /** MpTexture flags of the texture made here: the options, mipmapped (8) when asked. */
    public final int getTextureFlags() {
        return this.mipmaps ? (this.options | 8) : this.options;
    }

    public final boolean isTextureEnabled() {
        return this.textureEnabled;
    }

    public final void setTextureEnabled(boolean value) {
        this.textureEnabled = value;
    }

    public final boolean isExtractColors() {
        return this.extractColors;
    }

    public final void setExtractColors(boolean value) {
        this.extractColors = value;
    }

    /** The texture set on this task before it runs (setTexture), used instead of a new one. */
    public final MpTexture getPresetTexture() {
        return this.t;
    }

    /** The region of an existing texture that the load draws into, or null for a whole texture. */
    public final SubRegion getSubRegion() {
        return this.subRegion;
    }

    public final void setSubRegion(SubRegion value) {
        this.subRegion = value;
    }

    public final boolean isSubTextureUpdate() {
        return this.subRegion != null;
    }

    /** A strip of an existing texture that a sub-texture load draws its bitmap into. */
    public static final class SubRegion {
        private final int y;

        public SubRegion(int y) {
            this.y = y;
        }

        /** The texture row the strip starts at (MpTexture.drawSubTexture's y). */
        public int getBounds() {
            return this.y;
        }
    }
}
