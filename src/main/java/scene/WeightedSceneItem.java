/*
 * Scene item with a weight and a visibility flag, initially true, both of which can only be set.
 */
package scene;

public final class WeightedSceneItem extends SceneItem {
    private boolean visible = true;
    private int weight;

    public final void setWeight(int value) {
        this.weight = value;
    }

    public final void setVisible(boolean value) {
        this.visible = value;
    }

}
