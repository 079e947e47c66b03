package oracle.goldengate.util;

/**
 * Stand-in for the host's configuration error: thrown when a handler is configured wrongly.
 */
public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }
}
