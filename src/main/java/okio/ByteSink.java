/*
 * Buffered byte output that is both an okio Sink and an NIO WritableByteChannel. Its write methods
 * return the sink itself, so calls can be chained.
 */
package okio;

import java.nio.channels.WritableByteChannel;

public interface ByteSink extends Sink, WritableByteChannel {
    Buffer buffer();

    ByteSink emit();

    ByteSink emitCompleteSegments();

    @Override
    void flush();

    ByteSink write(ByteString byteString);

    ByteSink write(byte[] source);

    ByteSink write(byte[] source, int offset, int byteCount);

    long writeAll(Source source);

    ByteSink writeByte(int b);

    ByteSink writeDecimal(long value);

    ByteSink writeInt(int value);

    ByteSink writeLong(long value);

    ByteSink writeShort(int value);

    ByteSink writeUtf8(String str);
}
