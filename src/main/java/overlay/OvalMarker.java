/*
 * Overlay item that draws an ellipse at the given point, twice as wide as it is tall. By default
 * its size follows half the larger side of the target's bounds.
 */
package overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class OvalMarker implements OverlayItem {

    private boolean autoSize;

    private int size;

    private int borderWidth;

    public OvalMarker(int size) {
        this.autoSize = true;
        this.size = size;
    }

    public OvalMarker(Rect rect) {
        this(OvalMarker.radiusFromRect(rect));
    }

    public OvalMarker(q8.a_2 target) {
        this(target.a());
    }

    public static int radiusFromRect(Rect rect) {
        return Math.max(rect.width(), rect.height()) / 2;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        if (this.size > 0) {
            float r = this.size + this.borderWidth;
            // Example: size 10 with border 2 gives r = 12, an oval 24 wide and 12 tall around (x,
            // y).
            canvas.drawOval(new RectF(x - r, y - r / 2, x + r, y + r / 2), paint);
        }
    }

    @Override
    public void setBorderWidth(int value) {
        this.borderWidth = value;
    }

    @Override
    public void onBoundsChanged(q8.a_2 target) {
        if (this.autoSize) {
            this.size = OvalMarker.radiusFromRect(target.a());
        }
    }

    @Override
    public int getHeight() {
        // Returns size without the border, which matches the drawn height only when the border is
        // zero.
        return this.size;
    }
}
