package q8;

import android.graphics.Rect;

/**
 * What an overlay marker is sized against: a() gives its current bounds.
 */
public interface a_2 {
    Rect a();
}
