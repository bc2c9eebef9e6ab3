package oracle.nosql.util.proxy;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

/**
 * A DataOutput that appends to a netty ByteBuf, numbers big-endian. Offsets
 * are the buffer's own writer index; the *AtOffset methods overwrite bytes
 * already written without moving it. Closing leaves the buffer as it is.
 */
public class ByteOutputStream extends ByteBufOutputStream {

    public ByteOutputStream(ByteBuf buffer) {
        super(buffer);
    }

    /**
     * Returns the offset of the next byte to write, the buffer's writer
     * index.
     */
    public int getOffset() {
        return buffer().writerIndex();
    }

    /**
     * Moves the write offset, dropping what was written after it.
     */
    public void setWriteIndex(int offset) {
        buffer().writerIndex(offset);
    }

    /**
     * Reserves numBytes zero bytes, to be filled in later.
     */
    public void skipBytes(int numBytes) {
        buffer().writeZero(numBytes);
    }

    public void writeIntAtOffset(int offset, int value) {
        buffer().setInt(offset, value);
    }

    public void writeArrayAtOffset(int offset, byte[] value) {
        buffer().setBytes(offset, value);
    }
}
