/*
 * Builds one S3 client and transfer manager from the handler properties on first request and hands
 * the same pair to every caller. getS3ConnectionObjects triggers the lazy init, which reads
 * s3Props, so setS3HandlerProperties must be called first. Endpoint, proxy and timeout settings
 * are applied to the builder, and a summary of the effective configuration is logged once when the
 * pair is built.
 */
package oracle.goldengate.eventhandler.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3DefaultClient extends S3Client {
    private static final Logger logger = LoggerFactory.getLogger(S3DefaultClient.class);
    /**
     * Volatile so the unlocked null check in getS3ConnectionObjects sees a fully built object
     * published by init.
     */
    private volatile S3ConnectionObjects s3ConnectionObj = null;

    public S3DefaultClient() {
        super();
    }

    @Override
    public S3ConnectionObjects getS3ConnectionObjects() {
        // Fast path without the lock; init repeats the check under synchronization so concurrent
        // first calls build only one pair.
        if (s3ConnectionObj == null) {
            init();
        }

        return s3ConnectionObj;
    }

    @Override
    public void done(S3ConnectionObjects connectionObjects) {
        // Do nothing. The connection objects are kept until destroy() is called.
    }
    
    @Override
    public void destroy() {
        // Only shuts down what init built; if no connection objects were ever requested there is
        // nothing to release.
        if (s3ConnectionObj != null) {
            s3ConnectionObj.destroy();
        }
    }

    private synchronized void init() {
        if (s3ConnectionObj == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("S3 Client Configuration Summary");
            sb.append(System.lineSeparator());

            AmazonS3ClientBuilder s3Builder = AmazonS3ClientBuilder.standard();
            // With no URL the SDK resolves the endpoint from the region alone; a non-empty URL is
            // used as a custom endpoint, with the region passed as its signing region.
            if (s3Props.getURL() == null || s3Props.getURL().isEmpty()) {
                s3Builder.setRegion(s3Props.getRegion());
            } else {
                AwsClientBuilder.EndpointConfiguration ec = new AwsClientBuilder.EndpointConfiguration(
                        s3Props.getURL(), s3Props.getRegion());
                s3Builder.setEndpointConfiguration(ec);
            }
            ClientConfiguration clientConfig = new ClientConfiguration();
            // Proxy settings apply only when a proxy server is named; username, password and
            // protocol are ignored otherwise, even if they are set.
            if (s3Props.getProxyServer() != null && !s3Props.getProxyServer().isEmpty()) {
                clientConfig.setProxyHost(s3Props.getProxyServer());
                clientConfig.setProxyPort(s3Props.getProxyPort());

                sb.append("  Proxy Server: ");
                sb.append(s3Props.getProxyServer());
                sb.append(System.lineSeparator());
                sb.append("  Proxy Port: ");
                sb.append(s3Props.getProxyPort());
                sb.append(System.lineSeparator());

                if (s3Props.getProxyUsername() != null && !s3Props.getProxyUsername().isEmpty()) {
                    // Only the fact that a username or password is in use is logged, never its
                    // value.
                    sb.append("  Connecting using a proxy username.");
                    sb.append(System.lineSeparator());
                    clientConfig.setProxyUsername(s3Props.getProxyUsername());
                }

                if (s3Props.getProxyPassword() != null && !s3Props.getProxyPassword().isEmpty()) {
                    sb.append("  Connecting using a proxy password.");
                    sb.append(System.lineSeparator());
                    clientConfig.setProxyPassword(s3Props.getProxyPassword());
                }

                if (s3Props.getProxyProtocol() != null) {
                    sb.append("  Connecting using a proxy protocol of [");
                    sb.append(s3Props.getProxyProtocol().toString());
                    sb.append("].");
                    sb.append(System.lineSeparator());
                    clientConfig.setProxyProtocol(s3Props.getProxyProtocol());
                }
            }

            // Only positive values override the client defaults.
            if (s3Props.getRequestTimeout() > 0) {
                clientConfig.setRequestTimeout(s3Props.getRequestTimeout());
            }

            if (s3Props.getConnectionTimeout() > 0) {
                clientConfig.setConnectionTimeout(s3Props.getConnectionTimeout());
            }

            if (s3Props.getClientExecutionTimeout() > 0) {
                clientConfig.setClientExecutionTimeout(s3Props.getClientExecutionTimeout());
            }

            if (s3Props.getConnectionTTL() > 0) {
                clientConfig.setConnectionTTL(s3Props.getConnectionTTL());
            }

            if (s3Props.getSocketTimeout() > 0) {
                clientConfig.setSocketTimeout(s3Props.getSocketTimeout());
            }

            if (s3Props.getMaxConnections() > 0) {
                clientConfig.setMaxConnections(s3Props.getMaxConnections());
            }

            // Values are read back from clientConfig, so a property of zero or below shows the SDK
            // default it left in place rather than the property itself.
            sb.append("  Request Timeout(ms): ");
            sb.append(clientConfig.getRequestTimeout());
            sb.append(System.lineSeparator());
            sb.append("  Connection Timeout(ms): ");
            sb.append(clientConfig.getConnectionTimeout());
            sb.append(System.lineSeparator());
            sb.append("  Client Execution Timeout(ms): ");
            sb.append(clientConfig.getClientExecutionTimeout());
            sb.append(System.lineSeparator());
            sb.append("  Connection TTL(ms): ");
            sb.append(clientConfig.getConnectionTTL());
            sb.append(System.lineSeparator());
            sb.append("  Socket Timeout(ms): ");
            sb.append(clientConfig.getSocketTimeout());
            sb.append(System.lineSeparator());
            sb.append("  Max Connections: ");
            sb.append(clientConfig.getMaxConnections());

            logger.info(sb.toString());
            // Set after all overrides so the built client picks them up.
            s3Builder.setClientConfiguration(clientConfig);

            AmazonS3 s3client = s3Builder.build();

            TransferManagerBuilder transferBuilder = TransferManagerBuilder.standard();
            // The transfer manager reuses this client, so transfers go through the same endpoint,
            // proxy and timeout settings.
            transferBuilder.setS3Client(s3client);
            TransferManager transferManager = transferBuilder.build();
            
            // Assigned only once both objects exist, so no caller can see a half-built pair.
            s3ConnectionObj = new S3ConnectionObjects(s3client, transferManager);
        }
    }
}
