package oracle.goldengate.datasource.meta;

/**
 * Stand-in for the host's table name, built from a fully qualified name SCHEMA.TABLE.
 */
public class TableName {
    private final String fullyQualifiedName;

    public TableName(String fullyQualifiedName) {
        this.fullyQualifiedName = fullyQualifiedName;
    }

    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    /**
     * Everything before the last dot; empty when there is none.
     */
    public String getSchemaName() {
        int dot = fullyQualifiedName.lastIndexOf('.');
        return dot < 0 ? "" : fullyQualifiedName.substring(0, dot);
    }

    public String getShortName() {
        return fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf('.') + 1);
    }
}
