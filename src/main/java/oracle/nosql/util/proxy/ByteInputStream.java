package oracle.nosql.util.proxy;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

/**
 * A DataInput over the readable bytes of a netty ByteBuf. Numbers are read
 * big-endian at the buffer's reader index; a read past the end raises
 * EOFException. Closing leaves the buffer as it is.
 */
public class ByteInputStream extends ByteBufInputStream {

    private final ByteBuf buffer;

    public ByteInputStream(ByteBuf buffer) {
        super(buffer);
        this.buffer = buffer;
    }

    /**
     * Returns the underlying buffer.
     */
    public ByteBuf buffer() {
        return buffer;
    }

    /**
     * Returns the offset of the next byte to read, the buffer's reader
     * index.
     */
    public int getOffset() {
        return buffer.readerIndex();
    }
}
