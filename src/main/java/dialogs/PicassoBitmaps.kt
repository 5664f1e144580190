/*
 * Adds a RequestCreator helper that loads a bitmap synchronously, logging any Throwable and
 * returning null instead.
 */
package dialogs

import android.graphics.Bitmap
import app.analytics.Logger
import com.squareup.picasso.RequestCreator

fun RequestCreator.getBitmap(): Bitmap? {
    try {
        // Picasso's synchronous get() throws when called on the main thread, so there this logs
        // and returns null.
        return get()
    } catch (t: Throwable) {
        Logger.e("Picasso get error: $t")
    }
    return null
}
