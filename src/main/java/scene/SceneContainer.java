/*
 * Abstract container keeping an insertion-ordered list of scene items with no null or repeated
 * entries, plus a depth and an opacity that starts at 1.
 */
package scene;

import java.util.ArrayList;

public abstract class SceneContainer {
    private ArrayList<SceneItem> children = new ArrayList<>();
    /**
     * Null, or an item already held (compared by equals through indexOf), throws
     * IllegalStateException; otherwise the item is appended.
     */
    public final void addChild(SceneItem value) {
        if (value == null) {
            throw new IllegalStateException("ArgumentError");
        } else if (this.children.indexOf(value) != -1) {
            throw new IllegalStateException("ArgumentError");
        } else {
            this.children.add(value);
        }
    }

    /**
     * Calls onRemoved on each child in list order, then empties the list; the count is read once,
     * before the loop.
     */
    public void detachChildren() {
        int n = this.children.size();
        for (int i = 0; i < n; ++i) {
            SceneItem item = this.children.get(i);
            item.onRemoved();
        }
        this.children.clear();
    }

    public final ArrayList<SceneItem> getChildren() {
        return this.children;
    }

    private float opacity = 1.0F;

    private int depth;

    public final int getDepth() {
        return this.depth;
    }

    public final void setDepth(int value) {
        this.depth = value;
    }

    public final void setOpacity(float value) {
        this.opacity = value;
    }
}
