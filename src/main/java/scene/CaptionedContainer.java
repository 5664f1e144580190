/*
 * Adds to SceneContainer's child list a caption with getter and setter, a public bold flag and a
 * font size that can only be set.
 */
package scene;

public final class CaptionedContainer extends SceneContainer {
    public boolean bold;
    private String caption;

    public final String getCaption() {
        return this.caption;
    }

    private float fontSize;

    public final void setCaption(String value) {
        this.caption = value;
    }

    public final void setFontSize(float value) {
        this.fontSize = value;
    }

}
