package oracle.goldengate.datasource;

/**
 * Stand-in for the host's configuration object, which the host passes to each handler's init.
 * The S3 event handler reads nothing from it.
 */
public class DsConfiguration {
}
