/*
 * Abstract UI element that subclasses update and dispose. It holds a title, a description, a
 * parent and a container of ButtonSpec type, and a BooleanCallback.
 */
package rs.lib.mp.ui;

import callback.BooleanCallback;

public abstract class UiComponent {
    private BooleanCallback visible;
    private boolean visible2 = true;
    private String description;
    private String title;
    private ButtonSpec parent;
    private ButtonSpec container;

    public abstract void update();
    public abstract void dispose();

    public UiComponent() {
    }

    public final boolean isVisible() {
        // Reads a separate flag that starts true.
        return this.visible2;
    }

    public final String getDescription() {
        return this.description;
    }

    /**
     * Returns the BooleanCallback field named visible; setLayout writes the same field.
     */
    public final BooleanCallback getLayout() {
        return this.visible;
    }

    public final ButtonSpec getParent() {
        return this.parent;
    }

    public final ButtonSpec getContainer() {
        return this.container;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setDescription(String value) {
        this.description = value;
    }

    public final void setLayout(BooleanCallback value) {
        this.visible = value;
    }

    public final void setParent(ButtonSpec value) {
        this.parent = value;
    }

    public final void setTitle(String value) {
        this.title = value;
    }
}
