/*
 * Builds Matrix transforms that fit a picture of given pixel size into a target Rect, by height,
 * by width with bottom alignment, or after a rotation, plus helpers for keeping a RectF around a
 * container and blending two rects. Each matrix method appends its scale and then translation with
 * post-operations, so any transform already in the matrix is applied first.
 */
package ui.touch;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import ui.image.MatrixUtil;

public abstract class ImageFitUtil {
    /**
     * Scales to the rect's height and centres horizontally. A 400x200 picture in rect
     * (0,0,300,100) gives scale 0.5, scaled width 200, dx = (300-200)/2 = 50, dy = 0.
     */
    public static void setFitHeightMatrix(int picWidth, int picHeight, Rect rect, Matrix matrix) {
        float scale = ((float) rect.height()) / ((float) picHeight);
        float dx = ((float) rect.left) + ((((float) rect.width()) - (((float) picWidth) * scale)) / 2.0f);
        float dy = (float) rect.top;
        matrix.postScale(scale, scale);
        matrix.postTranslate(dx, dy);
    }

    /**
     * Scales to the rect's width and aligns the bottom edges. A 100x200 picture in a 200x500 rect
     * at top 0 gives scale 2, height 400 and dy = 500-400 = 100.
     */
    public static void setFitWidthBottomMatrix(int picWidth, int picHeight, Rect rect, Matrix matrix) {
        float scale = ((float) rect.width()) / ((float) picWidth);
        float dx = (float) rect.left;
        float dy = rect.top + rect.height() - picHeight * scale;
        matrix.postScale(scale, scale);
        matrix.postTranslate(dx, dy);
    }

    public static void setRotatedFitCenterMatrix(int picWidth, int picHeight, Rect rect, Matrix matrix, int rotation) {
        MatrixUtil.applyRotation(matrix, rotation, picWidth, picHeight);
        // An odd quarter-turn count (90, 270 or -90) swaps width and height, because the rotated
        // picture lies on its side.
        if (rotation / 90 % 2 != 0) {
            int sw = picWidth;
            picWidth = picHeight;
            picHeight = sw;
        }
        float scale = ((float) rect.width()) / ((float) picWidth);
        float dx = (float) rect.left;
        // Centres vertically after fitting the width; rect.height()/2 is integer division.
        // Rotation 90 on a 400x300 picture becomes 300x400; in a 600x1000 rect at top 0, scale 2
        // gives dy = 500-400 = 100.
        float dy = rect.top + rect.height() / 2 - picHeight * scale / 2.0f;
        matrix.postScale(scale, scale);
        matrix.postTranslate(dx, dy);
    }

    /**
     * Note the argument order: rotation comes before the matrix here, unlike
     * setRotatedFitCenterMatrix.
     */
    public static void setRotatedFitBottomMatrix(int picWidth, int picHeight, Rect rect, int rotation, Matrix matrix) {
        MatrixUtil.applyRotation(matrix, rotation, picWidth, picHeight);
        if (rotation / 90 % 2 != 0) {
            int sw = picWidth;
            picWidth = picHeight;
            picHeight = sw;
        }
        float scale = ((float) rect.width()) / ((float) picWidth);
        float dx = (float) rect.left;
        float dy = rect.top + rect.height() - picHeight * scale;
        matrix.postScale(scale, scale);
        matrix.postTranslate(dx, dy);
    }

    /**
     * Grows the rect, keeping its aspect ratio, until it covers the container's size, then slides
     * it so it covers the container. A 100x50 rect with a 200x200 container becomes 200x100 and
     * then 400x200.
     */
    public static void clampRectInside(RectF rect, RectF container) {
        float ratio = rect.width() / rect.height();
        float xOffset;
        if (rect.width() < container.width()) {
            xOffset = rect.width() - container.width();
            rect.inset(xOffset / 2.0f, (xOffset / ratio) / 2.0f);
        }
        if (rect.height() < container.height()) {
            xOffset = rect.height() - container.height();
            rect.inset((ratio * xOffset) / 2.0f, xOffset / 2.0f);
        }
        // Shifting happens only once the rect is at least as big as the container, so each edge
        // can be pushed to the container's edge without exposing the opposite one.
        if (rect.width() >= container.width() && rect.height() >= container.height()) {
            if (rect.left > container.left) {
                rect.offsetTo(container.left, rect.top);
            }
            if (rect.top > container.top) {
                rect.offsetTo(rect.left, container.top);
            }
            if (rect.right < container.right) {
                rect.offset(container.right - rect.right, 0.0f);
            }
            if (rect.bottom < container.bottom) {
                rect.offset(0.0f, container.bottom - rect.bottom);
            }
        }
    }

    /**
     * Linear blend: pos 0 gives r1, pos 1 gives r2. With left values 0 and 100 and pos 0.25, left
     * becomes 25; values outside 0 to 1 extrapolate.
     */
    public static void interpolateRect(RectF rect, float pos, RectF r1, RectF r2) {
        rect.left = (r1.left * (1.0f - pos)) + (r2.left * pos);
        rect.top = (r1.top * (1.0f - pos)) + (r2.top * pos);
        rect.right = (r1.right * (1.0f - pos)) + (r2.right * pos);
        rect.bottom = (r1.bottom * (1.0f - pos)) + (r2.bottom * pos);
    }
}
