/* Stand-in for the table store's client library: the order of a scan. */
package oracle.kv;

public enum Direction { FORWARD, REVERSE, UNORDERED }
