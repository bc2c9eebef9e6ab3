package oracle.nosql.util.proxy;

/**
 * Paths that the proxy serves.
 */
public class HttpConstants {

    /** Binary-protocol requests are POSTed here */
    public static final String NOSQL_DATA_PATH = "/V0/nosql/data";

    /** GET answers the proxy's health: status and errors, as JSON */
    public static final String HEALTH_PATH = "/V0/health";
}
