/*
 * Overlay item that draws a circle at the given point, with its radius widened by the border
 * width. By default the radius is recomputed from the target's bounds as half their larger side.
 */
package overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CircleMarker implements OverlayItem {

    private int borderWidth;

    private boolean autoSize;

    private int radius;

    public CircleMarker(int radius) {
        // Every constructor turns autoSize on, and nothing shown turns it off.
        this.autoSize = true;
        this.radius = radius;
    }

    public CircleMarker(Rect rect) {
        this(CircleMarker.radiusFromRect(rect));
    }

    public CircleMarker(q8.a_2 target) {
        this(target.a());
    }

    public static int radiusFromRect(Rect rect) {
        // Example: a 30x20 rect gives max(30, 20) / 2 = 15; odd sides round down.
        return Math.max(rect.width(), rect.height()) / 2;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        // A radius of zero or less draws nothing, whatever the border.
        if (this.radius > 0) {
            canvas.drawCircle(x, y, this.radius + this.borderWidth, paint);
        }
    }

    @Override
    public void setBorderWidth(int value) {
        this.borderWidth = value;
    }

    @Override
    public void onBoundsChanged(q8.a_2 target) {
        if (this.autoSize) {
            this.radius = CircleMarker.radiusFromRect(target.a());
        }
    }

    @Override
    public int getHeight() {
        // Diameter without the border.
        return this.radius * 2;
    }
}
