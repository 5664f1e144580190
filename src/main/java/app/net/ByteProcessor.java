/*
 * Base type for handlers that take a whole byte array to process.
 */
package app.net;

public abstract class ByteProcessor {

    public abstract void process(byte[] data);
}
