/* Store client stand-in: a row's version. */
package oracle.kv;

import java.nio.ByteBuffer;

public class Version {
    private final long value;

    public Version(long value) {
        this.value = value;
    }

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
}
