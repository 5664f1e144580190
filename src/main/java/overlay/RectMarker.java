/*
 * Overlay item that draws a rectangle centred on the given point, sized from a Rect or stretched
 * to full int width. The border widens it on every side. Each size change rebuilds the cached
 * bounds that draw reads.
 */
package overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class RectMarker implements OverlayItem {

    private int width;

    private int height;

    private Rect bounds;

    private boolean autoSize;

    private int borderWidth;

    private boolean matchParentWidth;

    public RectMarker(Rect rect, boolean matchParentWidth) {
        this.width = 0;
        this.height = 0;
        this.autoSize = true;
        this.matchParentWidth = matchParentWidth;
        this.height = (rect.height());
        if (matchParentWidth) {
            // A half-width of about 1.07 billion pixels each side makes the rectangle span any
            // canvas horizontally.
            this.width = (Integer.MAX_VALUE);
        } else {
            this.width = (rect.width());
        }
        this.updateBounds();
    }

    private void updateBounds() {
        // Integer halving drops odd remainders: a 31x21 rect gives (-15, -10, 15, 10), one pixel
        // smaller each way.
        this.bounds = new Rect(-this.width / 2, -this.height / 2, this.width / 2, this.height
                        / 2);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        // Sizes below 2 halve to zero, which leaves the bounds empty, so nothing is drawn.
        if (!this.bounds.isEmpty()) {
            int left = this.bounds.left + x;
            int top = this.bounds.top + y;
            int right = this.bounds.right + x;
            int bottom = this.bounds.bottom + y;
            canvas.drawRect(left - this.borderWidth, top - this.borderWidth, right + this.borderWidth, bottom + this.borderWidth, paint);
        }
    }

    @Override
    public void setBorderWidth(int value) {
        this.borderWidth = value;
    }

    @Override
    public void onBoundsChanged(q8.a_2 target) {
        if (this.autoSize) {
            Rect rect = target.a();
            this.height = rect.height();
            if (this.matchParentWidth) {
                this.width = Integer.MAX_VALUE;
            } else {
                this.width = rect.width();
            }
            updateBounds();
        }
    }

    @Override
    public int getHeight() {
        // Height without the border.
        return this.height;
    }
}
