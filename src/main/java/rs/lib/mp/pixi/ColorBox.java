package rs.lib.mp.pixi;

/**
 * A plain coloured rectangle of the display tree, drawn by the sprite batch as one untextured
 * quad. Corners run (0,0), (w,0), (w,h), (0,h); each corner has its own colour (white unless set),
 * which is passed through the object's colour transform when drawn, so color = ... fills the box
 * with one flat colour.
 */
public class ColorBox extends DisplayObjectContainer {
    private float width = 0f;
    private float height = 0f;
    private final float[] vertices = new float[8];
    private final float[] vertexColors = new float[]{1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f};
    private final float[] colors = new float[16];
    public int flags = 0;
    public int mode = 1;

    public ColorBox() {
        isRenderable = true;
        updateVertices();
    }

    private void updateVertices() {
        vertices[0] = 0f;
        vertices[1] = 0f;
        vertices[2] = width;
        vertices[3] = 0f;
        vertices[4] = width;
        vertices[5] = height;
        vertices[6] = 0f;
        vertices[7] = height;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
        updateVertices();
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float value) {
        height = value;
        updateVertices();
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        updateVertices();
    }

    public float[] getVertices() {
        return vertices;
    }

    /** Corner v (0..3) gets the rgb colour, fully opaque. */
    public void setVertexColor(int v, int color) {
        setVertexColor(v, color, 1f);
    }

    public void setVertexColor(int v, int color, float alpha) {
        int i = v * 4;
        vertexColors[i] = ((color >> 16) & 0xff) / 255f;
        vertexColors[i + 1] = ((color >> 8) & 0xff) / 255f;
        vertexColors[i + 2] = (color & 0xff) / 255f;
        vertexColors[i + 3] = alpha;
    }

    /**
     * The corner colours r, g, b, a (4 per corner) after the colour transform: own transform, or
     * the parent's composite where this box has none.
     */
    public float[] getColors() {
        float[] ct = getColorTransform();
        if (ct == null && parent != null) {
            ct = parent.getCompositeColorTransform();
        }
        for (int i = 0; i < 16; i++) {
            int c = i % 4;
            float value = vertexColors[i];
            colors[i] = ct == null ? value : value * ct[c] + ct[c + 4];
        }
        return colors;
    }

    @Override
    public boolean wantHitTest() {
        return true;
    }

    /** Hit inside the box, edges included; an explicit hit rect takes precedence. */
    @Override
    public boolean hitTest(float x, float y) {
        if (getHitRect() != null) {
            return super.hitTest(x, y);
        }
        return x >= 0f && x <= width && y >= 0f && y <= height;
    }
}
