/*
 * Wraps a native Spine bone pointer: every getter and setter passes the stored cptr to the spine
 * API reached through WindService.instance's native API, so nothing is cached on the Java side.
 * The renderer hash is kept alongside the pointer, and whether the pointer is zero is recorded
 * once at construction.
 */
package rs.lib.mp.spine;

import app.natives.WindService;

public final class SpineBone {
    private final long cptr;
    private final int rendererHash;
    private final boolean isNull;

    public SpineBone(long cptr, int rendererId) {
        this.cptr = cptr;
        this.rendererHash = rendererId;
        // Computed once; cptr is final, so a zero pointer stays flagged for the object's lifetime.
        this.isNull = (this.cptr == 0L);
    }

    public final float getScale() {
        // WindService.instance is read again on each call rather than held by the bone.
        WindService wind = WindService.instance;
        return wind.getNativeApi().getSpineApi().boneGetScale(this.cptr);
    }

    public final float getWorldX() {
        WindService wind = WindService.instance;
        return wind.getNativeApi().getSpineApi().boneGetWorldX(this.cptr);
    }

    public final float getWorldY() {
        WindService wind = WindService.instance;
        return wind.getNativeApi().getSpineApi().boneGetWorldY(this.cptr);
    }

    public final float getX() {
        WindService wind = WindService.instance;
        return wind.getNativeApi().getSpineApi().boneGetX(this.cptr);
    }

    public final float getY() {
        WindService wind = WindService.instance;
        return wind.getNativeApi().getSpineApi().boneGetY(this.cptr);
    }

    public final boolean isActive() {
        WindService wind = WindService.instance;
        return wind.getNativeApi().getSpineApi().boneIsActive(this.cptr);
    }

    public final void setActive(boolean value) {
        WindService wind = WindService.instance;
        wind.getNativeApi().getSpineApi().boneSetActive(this.cptr, value);
    }

    /**
     * Scale is set per axis, while getScale reads a single value.
     */
    public final void setScaleX(float value) {
        WindService wind = WindService.instance;
        wind.getNativeApi().getSpineApi().boneSetScaleX(this.cptr, value);
    }

    public final void setScaleY(float value) {
        WindService wind = WindService.instance;
        wind.getNativeApi().getSpineApi().boneSetScaleY(this.cptr, value);
    }

    public final void setX(float value) {
        WindService wind = WindService.instance;
        wind.getNativeApi().getSpineApi().boneSetX(this.cptr, value);
    }

    public final void setY(float value) {
        WindService wind = WindService.instance;
        wind.getNativeApi().getSpineApi().boneSetY(this.cptr, value);
    }

    public final long getCptr() {
        return this.cptr;
    }

    public final int getRendererHash() {
        return this.rendererHash;
    }

    public final boolean isNull() {
        return this.isNull;
    }
}
