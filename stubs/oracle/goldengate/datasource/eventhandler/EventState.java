package oracle.goldengate.datasource.eventhandler;

import java.util.Properties;

import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Stand-in for the host's event state: what one handler of the chain hands to the next for a
 * data file. An empty state has no properties until they are set or copied.
 */
public class EventState {
    private TableName tableName;
    private Properties properties;
    private OperationCountInfo operationCountInfo;

    public EventState() {
    }

    public EventState(TableName tableName, Properties properties, OperationCountInfo operationCountInfo) {
        this.tableName = tableName;
        this.properties = properties;
        this.operationCountInfo = operationCountInfo;
    }

    public TableName getTableName() {
        return tableName;
    }

    public Properties getProperties() {
        return properties;
    }

    public OperationCountInfo getOperationCountInfo() {
        return operationCountInfo;
    }

    /**
     * Takes the table name, operation counts and a new copy of the properties of another state.
     */
    public void copyEventState(EventState other) {
        tableName = other.tableName;
        operationCountInfo = other.operationCountInfo;
        properties = new Properties();
        if (other.properties != null) {
            properties.putAll(other.properties);
        }
    }
}
