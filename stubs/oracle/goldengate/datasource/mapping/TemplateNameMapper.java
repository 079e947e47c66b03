package oracle.goldengate.datasource.mapping;

import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

/**
 * Stand-in for the host's template mapper. A template is static text and the keywords
 * ${fullyQualifiedTableName}, ${schemaName} and ${tableName}, resolved from the table name.
 */
public class TemplateNameMapper {
    private static final String FULLY_QUALIFIED_TABLE_NAME = "${fullyQualifiedTableName}";
    private static final String SCHEMA_NAME = "${schemaName}";
    private static final String TABLE_NAME = "${tableName}";
    private static final List<String> KEYWORDS = List.of(FULLY_QUALIFIED_TABLE_NAME, SCHEMA_NAME, TABLE_NAME);

    /**
     * The template in order: pieces of static text and whole keywords.
     */
    private final List<String> parts = new ArrayList<>();

    /**
     * An unknown or unclosed keyword throws ConfigException.
     */
    public void parseTemplate(String template) {
        parts.clear();
        int pos = 0;
        while (pos < template.length()) {
            int start = template.indexOf("${", pos);
            if (start < 0) {
                parts.add(template.substring(pos));
                break;
            }
            if (start > pos) {
                parts.add(template.substring(pos, start));
            }
            int end = template.indexOf('}', start);
            String keyword = end < 0 ? template.substring(start) : template.substring(start, end + 1);
            if (!KEYWORDS.contains(keyword)) {
                throw new ConfigException("The keyword [" + keyword + "] in the template ["
                        + template + "] is not supported.");
            }
            parts.add(keyword);
            pos = end + 1;
        }
    }

    public void logState(StringBuilder sb) {
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i);
            sb.append(i == 0 ? "" : ", ");
            sb.append(part.startsWith("${") ? "keyword " : "static text ");
            sb.append(part);
        }
    }

    /**
     * Only the table name is read; the operation, table metadata, flag and counts are ignored by
     * this stand-in.
     */
    public String performMapping(Object operation, Object tableMetaData, TableName tableName,
            boolean flag, OperationCountInfo operationCountInfo) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            switch (part) {
                case FULLY_QUALIFIED_TABLE_NAME:
                    sb.append(tableName.getFullyQualifiedName());
                    break;
                case SCHEMA_NAME:
                    sb.append(tableName.getSchemaName());
                    break;
                case TABLE_NAME:
                    sb.append(tableName.getShortName());
                    break;
                default:
                    sb.append(part);
            }
        }
        return sb.toString();
    }
}
