/*
 * Abstract scene item with a label and tag that can only be set, a readable order and layer, and
 * an empty onRemoved hook that SceneContainer.detachChildren calls before it drops the item.
 */
package scene;

public abstract class SceneItem {
    public void onRemoved(){

    }

    private String label;
    private int order;
    private String tag;

    public final int getOrder() {
        return this.order;
    }

    private int layer;

    public final int getLayer() {
        return this.layer;
    }

    public final void setLabel(String value) {
        this.label = value;
    }

    public final void setOrder(int value) {
        this.order = value;
    }

    public final void setTag(String value) {
        this.tag = value;
    }

    public final void setLayer(int value) {
        this.layer = value;
    }

}
