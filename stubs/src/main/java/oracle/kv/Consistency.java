/* Stand-in for the store client library: read consistency. */
package oracle.kv;

public enum Consistency { ABSOLUTE, NONE_REQUIRED }
