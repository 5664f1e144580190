/*
 * Marker drawn at a point with a paint, with a settable border width, resizing driven by bounds,
 * and a reported height.
 */
package overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface OverlayItem {
    void draw(Canvas canvas, Paint paint, int x, int y);

    void setBorderWidth(int value);

    void onBoundsChanged(q8.a_2 target);

    int getHeight();
}
