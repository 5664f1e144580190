/*
 * Abstract supplier of an InputStream; openStream may fail with IOException.
 */
package app.media.input;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamSource {
    public abstract InputStream openStream() throws IOException;
}
