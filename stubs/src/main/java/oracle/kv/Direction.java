/* Store client stand-in: the order of a scan. */
package oracle.kv;

public enum Direction { FORWARD, REVERSE, UNORDERED }
