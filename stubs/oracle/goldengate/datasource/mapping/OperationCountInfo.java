package oracle.goldengate.datasource.mapping;

/**
 * Stand-in for the host's operation counts of a data file.
 */
public class OperationCountInfo {
    private final long operationCount;

    public OperationCountInfo(long operationCount) {
        this.operationCount = operationCount;
    }

    public long getOperationCount() {
        return operationCount;
    }
}
