/* Store client stand-in: read consistency. */
package oracle.kv;

public enum Consistency { ABSOLUTE, NONE_REQUIRED }
