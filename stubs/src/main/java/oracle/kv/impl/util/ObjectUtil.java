/* Store client stand-in: argument checks. */
package oracle.kv.impl.util;

public class ObjectUtil {

    public static void checkNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " should not be null");
        }
    }
}
