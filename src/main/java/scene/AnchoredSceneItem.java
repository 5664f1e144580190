/*
 * Scene item with offset and anchor vectors, whose getters return the held objects so callers
 * change them in place, public position and scale points, and an active flag that starts true and
 * can only be set.
 */
package scene;

import graphics.math.Vec2;

public final class AnchoredSceneItem extends SceneItem {

    private Vec2 offset = new Vec2();

    private Vec2 anchor = new Vec2();

    public final Vec2 getOffset() {
        return this.offset;
    }

    public final Vec2 getAnchor() {
        return this.anchor;
    }

    private boolean active = true;

    public Point2 position = new Point2();
    public Point2 scale = new Point2();

    public final void setActive(boolean value) {
        this.active = value;
    }

}
