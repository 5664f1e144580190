/*
 * Overlay item that does nothing: it draws nothing, ignores border width and bounds changes, and
 * reports a height of zero.
 */
package overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

public class NoOpOverlay implements OverlayItem {

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
    }

    @Override
    public void setBorderWidth(int value) {
    }

    @Override
    public void onBoundsChanged(q8.a_2 target) {
    }

    @Override
    public int getHeight() {
        return 0;
    }
}
