/*
 * Drags an image by adding each pointer movement to a caller-owned base matrix, after
 * ImageEditor.limitTranslation has checked the step. One pointer id is followed, and when it
 * lifts, tracking moves to another pointer without a jump. pause and resume let another gesture
 * take over and hand control back, and reset clears all tracking.
 */
package ui.touch;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import app.log2.AppLog;

import yo.valdero.core.editor.ImageEditor;

public class TouchMoveHelper {
    private static final String TAG = "TouchMoveHelper";
    /**
     * Shared with the caller and changed in place by postConcat on every accepted move.
     */
    private final Matrix baseMatrix;
    private final ImageEditor editor;
    private float lastX;
    private float lastY;
    private float[] matrixValues = new float[9];
    private MoveListener moveListener;
    /**
     * Scratch matrix for one move step; after an accepted move it points to the editor's returned
     * matrix.
     */
    private Matrix currentMatrix = new Matrix();

    public interface MoveListener {
        void onTouchMoved();
    }

    /**
     * Position of the active pointer when it was lifted; cleared by reset.
     */
    private Point lastPoint;
    private boolean dragging = false;
    private int activePointerId = -1;

    public boolean isDragging() {
        return this.dragging;
    }

    public TouchMoveHelper(Matrix baseMatrix, ImageEditor editor) {
        this.baseMatrix = baseMatrix;
        this.editor = editor;
    }

    /**
     * Returns true when the event was used for dragging. Code 0 starts tracking the first pointer,
     * 1 and 3 reset, 2 moves, and 6 re-targets pointers.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        switch (MotionEventCompat.a(event)) {
            case 0:
                this.activePointerId = event.getPointerId(0);
                this.lastX = event.getX();
                this.lastY = event.getY();
                this.dragging = true;
                break;
            case 1:
            case 3:
                reset();
                break;
            case 2:
                // While paused, moves are reported as not handled, so another handler can use
                // them.
                if (!this.dragging) {
                    result = false;
                    break;
                }

                int index = event.findPointerIndex(this.activePointerId);
                float x = event.getX(index);
                float y = event.getY(index);
                float dx = event.getX(index) - this.lastX;
                float dy = event.getY(index) - this.lastY;
                this.currentMatrix.reset();
                this.currentMatrix.postTranslate(dx, dy);
                // A null result means the editor rejected this step; the position is still updated
                // so the next delta doesn't include the refused movement.
                Matrix additionalMatrix = this.editor.limitTranslation(this.currentMatrix);
                if (additionalMatrix != null) {
                    this.baseMatrix.postConcat(additionalMatrix);
                    this.currentMatrix = additionalMatrix;
                    this.currentMatrix.getValues(this.matrixValues);
                    // The listener fires only when the pointer actually moved, not for a repeated
                    // position.
                    if (!(this.lastY == y && this.lastX == x) && this.moveListener != null) {
                        this.moveListener.onTouchMoved();
                    }
                    this.lastX = x;
                    this.lastY = y;
                    break;
                }

                this.lastX = x;
                this.lastY = y;
                result = false;
                break;
            case 6:
                handlePointerUp(event);
                result = false;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    private void handlePointerUp(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        // When the active pointer lifts, the other one of the first two becomes active, and lastX
        // and lastY are re-read from it so the next delta starts from its position.
        if (event.getPointerId(pointerIndex) == this.activePointerId) {
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            this.lastPoint = new Point();
            this.lastPoint.set((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
            this.activePointerId = event.getPointerId(newPointerIndex);
            int newIndex = event.findPointerIndex(this.activePointerId);
            this.lastX = event.getX(newIndex);
            this.lastY = event.getY(newIndex);
            AppLog.logDebug(TAG, "handlePointerUp: switching to pointer %d, lastX=%f, lastY=%f", newIndex, this.lastX, this.lastY);
            return;
        }

        // Another pointer lifted, so the active pointer's position is refreshed.
        int index = event.findPointerIndex(this.activePointerId);
        this.lastX = event.getX(index);
        this.lastY = event.getY(index);
    }

    /**
     * Re-reads the pointer position from the event before dragging restarts, so the first move
     * after resume doesn't jump by the distance covered while paused.
     */
    public void resume(MotionEvent event) {
        AppLog.logDebug(TAG, "resume: event=%s", event);
        switch (MotionEventCompat.a(event)) {
            case 2:
                int index = event.findPointerIndex(this.activePointerId);
                this.lastX = event.getX(index);
                this.lastY = event.getY(index);
                break;
            case 6:
                handlePointerUp(event);
                break;
        }

        this.dragging = true;
    }

    /**
     * Keeps the pointer id and last position; only moves are ignored until resume.
     */
    public void pause() {
        AppLog.logMp(TAG, "pause");
        this.dragging = false;
    }

    public void reset() {
        this.dragging = false;
        this.lastX = 0.0f;
        this.lastY = 0.0f;
        this.activePointerId = -1;
        this.lastPoint = null;
    }

    public void setMoveListener(MoveListener moveListener) {
        this.moveListener = moveListener;
    }
}
