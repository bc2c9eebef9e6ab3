/* Stand-in for the table store's client library: read consistency. */
package oracle.kv;

public enum Consistency { ABSOLUTE, NONE_REQUIRED }
