/*
 * Produces an in-memory PNG stream of a fully transparent image of the configured width and
 * height, for use as a mask input. openStream allocates the bitmap, clears it, compresses it
 * losslessly into a byte buffer and wraps those bytes in a new stream, so every call repeats the
 * whole encoding. Failures inside the try are logged and the method returns null instead of a
 * stream, so callers must check the result.
 */
package app.media.input;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.analytics.Logger;

public final class MaskBitmapSource extends StreamSource {
    private final int height;
    private final int width;

    public MaskBitmapSource(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public InputStream openStream() {
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inMutable = true;
            // ARGB_8888 keeps an alpha channel, so eraseColor(TRANSPARENT) leaves every pixel at
            // alpha 0; a width or height of zero or less makes createBitmap throw, which the catch
            // turns into a null result.
            Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            if (bitmap != null) {
                bitmap.eraseColor(Color.TRANSPARENT);
                bitmap.setHasAlpha(true);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
                buffer.flush();
                if (ok) {
                    // The bitmap is recycled only after compress has read its pixels into the
                    // buffer.
                    bitmap.recycle();
                    byte[] bytes = buffer.toByteArray();
                    buffer.close();
                    byteArrayInputStream = new ByteArrayInputStream(bytes);
                } else {
                    Logger.ErrorLogger.recordException(new IllegalStateException("Failed to compress mask bitmap"));
                    throw new IOException("Failed to compress mask bitmap");
                }
            } else {
                // An Error is not an Exception, so this one is not caught by the handler below and
                // reaches the caller.
                throw new Error("Failed to allocate buffer");
            }
        } catch (Exception t) {
            // on failure the stream stays null
            Logger.ErrorLogger.recordException(t);
        }
        return byteArrayInputStream;
    }
}
