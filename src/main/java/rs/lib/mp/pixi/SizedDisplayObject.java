package rs.lib.mp.pixi;

abstract public class SizedDisplayObject extends DisplayObjectContainer implements Sized {
    private float width;
    private float height;

    public SizedDisplayObject() {
    }

    public float getHeight() {
        return this.height;
    }

    public float getWidth() {
        return this.width;
    }

    public void setHeight(float value) {
        // Equal values return early, so repeated sets with the same value do not invalidate.
        if (this.height == value) {
            return;
        } else {
            this.height = value;
            this.invalidate();
            return;
        }
    }

    abstract protected void invalidate();

    /**
     * This can invalidate up to three times: once per changed dimension and once unconditionally.
     */
    public void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
        this.invalidate();
    }

    public void setWidth(float value) {
        if (this.width == value) {
            return;
        } else {
            this.width = value;
            this.invalidate();
            return;
        }
    }
}
