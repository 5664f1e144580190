/*
 * Final node with a transform point behind a getter, a public pivot and name, enabled (initially
 * true) and selected flags, a scale and label that can only be set, and a reset that does nothing.
 */
package scene;

public final class SceneNode {

    private Point2 transform = new Point2();

    public Point2 pivot = new Point2();
    private String label;
    public boolean enabled = true;

    public boolean selected;
    public final void reset() {
    }

    public String name;

    public final Point2 getTransform() {
        return this.transform;
    }

    private float scale;

    public final void setScale(float value) {
        this.scale = value;
    }

    public final void setLabel(String value) {
        this.label = value;
    }

}
