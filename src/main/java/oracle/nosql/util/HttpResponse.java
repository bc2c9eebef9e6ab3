package oracle.nosql.util;

/**
 * The answer to an {@link HttpRequest}: status code and body, with the
 * number of executions and the time that the request took in all.
 */
public class HttpResponse {
    private final int statusCode;
    private final String output;
    private int totalExecutionNum;
    private long totalWaitTime;

    public HttpResponse(int statusCode, String output) {
        this.statusCode = statusCode;
        this.output = output;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getOutput() {
        return output;
    }

    public int getTotalExecutionNum() {
        return totalExecutionNum;
    }

    public long getTotalWaitTime() {
        return totalWaitTime;
    }

    void setTotals(int executions, long waitTime) {
        totalExecutionNum = executions;
        totalWaitTime = waitTime;
    }
}
