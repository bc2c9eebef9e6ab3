/* Stand-in for the store client library: the order of a scan. */
package oracle.kv;

public enum Direction { FORWARD, REVERSE, UNORDERED }
