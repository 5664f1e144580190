/*
 * Container adding text, a font size that can only be set, a public dirty flag, and layout and
 * style objects returned by getters.
 */
package scene;

import graphics.math.Vec2;

public final class TextContainer extends SceneContainer {
    public boolean dirty;
    private String text;

    public final String getText() {
        return this.text;
    }

    private Vec2 layout;

    private Point2 style;

    private float fontSize;

    public final Vec2 getLayout() {
        return this.layout;
    }

    public final Point2 getStyle() {
        return this.style;
    }

    /**
     * Style starts as a new Point2 with scaleX and scaleY of 1, and layout as a new Vec2, so
     * neither getter returns null after construction.
     */
    public TextContainer() {
        Point2 m = new Point2();
        float unitScale = 1.0F;
        m.scaleX = unitScale;
        m.scaleY = unitScale;
        this.style = m;
        this.layout = new Vec2();
    }

    public final void setText(String value) {
        this.text = value;
    }

    public final void setFontSize(float value) {
        this.fontSize = value;
    }

}
