/*
 * Buffered byte input that is both an okio Source and an NIO ReadableByteChannel. It offers typed
 * reads, line and string decoding, peeking, selecting among options and checks on how many bytes
 * are available.
 */
package okio;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface ByteSource extends Source, ReadableByteChannel {
    Buffer buffer();

    boolean exhausted();

    boolean rangeEquals(long offset, ByteString bytes);

    InputStream inputStream();

    ByteSource peek();

    byte readByte();

    ByteString readByteString();

    ByteString readByteString(long byteCount);

    byte[] readByteArray();

    byte[] readByteArray(long byteCount);

    long readAll(Sink sink);

    /**
     * Only readDecimalLong, readLong, both readFully overloads, readShort and size declare
     * EOFException, so only these make callers handle it.
     */
    long readDecimalLong() throws EOFException;

    int readInt();

    long readLong() throws EOFException;

    void readFully(byte[] sink) throws EOFException;

    void readFully(Buffer sink, long byteCount) throws EOFException;

    short readShort() throws EOFException;

    String readUtf8(long byteCount);

    String readUtf8Line();

    int select(Options options);

    String readString(Charset charset);

    void skip(long byteCount);

    long size() throws EOFException;

    boolean request(long byteCount);

    void require(long byteCount);
}
