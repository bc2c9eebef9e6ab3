/* Stand-in for the table store's client library: the version of a stored row. */
package oracle.kv;

import java.nio.ByteBuffer;

/** A row's version: a number that changes on each write of the row. */
public class Version {
    private final long value;

    public Version(long value) {
        this.value = value;
    }

    /** Makes a version from the bytes of {@link #toByteArray}. */
    public static Version createVersion(byte[] bytes) {
        if (bytes == null || bytes.length != 8) {
            throw new IllegalArgumentException("Invalid version");
        }
        return new Version(ByteBuffer.wrap(bytes).getLong());
    }

    public byte[] toByteArray() {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public long getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && ((Version) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
