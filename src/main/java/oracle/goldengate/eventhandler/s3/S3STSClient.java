/*
 * Supplies S3 connection objects authenticated with temporary session credentials from the AWS
 * Security Token Service. Each getS3ConnectionObjects call requests a fresh session token, builds
 * a new S3 client from it and wraps that client with a new TransferManager. done destroys those
 * objects, so no connection objects are kept between calls. Only the ClientConfiguration, built
 * once from the inherited handler properties and logged as a summary, is shared by the STS and S3
 * clients across calls.
 */
package oracle.goldengate.eventhandler.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.amazonaws.services.securitytoken.model.GetSessionTokenRequest;
import com.amazonaws.services.securitytoken.model.GetSessionTokenResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3STSClient extends S3Client {
    private static final Logger logger = LoggerFactory.getLogger(S3STSClient.class);

    /**
     * Built on first use and reused for every later STS and S3 client; it carries the proxy,
     * timeout and connection-pool settings.
     */
    private ClientConfiguration clientConfig = null;

    public S3STSClient() {
    }

    public S3ConnectionObjects getS3ConnectionObjects() {
        // This check runs without the lock. initClientConfiguration repeats the test under its
        // lock, so concurrent first calls still build the configuration only once.
        if (this.clientConfig == null) {
            initClientConfiguration();
        }

        AWSSecurityTokenServiceClientBuilder stsbuilder = AWSSecurityTokenServiceClientBuilder.standard();
        stsbuilder.setClientConfiguration(this.clientConfig);

        // A custom STS endpoint is signed with getSTSRegion, which falls back to the main region
        // when no STS region is set.
        if ((this.s3Props.getSTSURL() != null) && (!this.s3Props.getSTSURL().isEmpty())) {
            AwsClientBuilder.EndpointConfiguration ec = new AwsClientBuilder.EndpointConfiguration(
                    this.s3Props.getSTSURL(), this.s3Props.getSTSRegion());

            stsbuilder.setEndpointConfiguration(ec);
        } else {
            stsbuilder.setRegion(this.s3Props.getSTSRegion());
        }

        AWSSecurityTokenService sts_client = stsbuilder.build();
        GetSessionTokenRequest session_token_request = new GetSessionTokenRequest();

        // Without a configured duration the request leaves it unset, and the token service's
        // default lifetime applies.
        if (this.s3Props.getSTSTokenDurationSeconds() != null) {
            session_token_request.setDurationSeconds(this.s3Props.getSTSTokenDurationSeconds());
        }

        GetSessionTokenResult session_token_result;
        try {
            session_token_result = sts_client.getSessionToken(session_token_request);
        } finally {
            // The token service client serves this one request, so its connection pool goes with it.
            sts_client.shutdown();
        }
        // The access key, secret key and session token must be used together. The static
        // credentials provider never refreshes them, so each set of connection objects is usable
        // only until its token expires.
        Credentials session_creds = session_token_result.getCredentials();

        BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(session_creds.getAccessKeyId(),
                session_creds.getSecretAccessKey(), session_creds.getSessionToken());

        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
        builder.withCredentials(new AWSStaticCredentialsProvider(sessionCredentials));

        // The S3 endpoint and region come from the main URL and region, not from the STS settings.
        if ((this.s3Props.getURL() != null) && (!this.s3Props.getURL().isEmpty())) {
            AwsClientBuilder.EndpointConfiguration ec = new AwsClientBuilder.EndpointConfiguration(
                    this.s3Props.getURL(), this.s3Props.getRegion());
            builder.setEndpointConfiguration(ec);
        } else {
            builder.setRegion(this.s3Props.getRegion());
        }

        builder.setClientConfiguration(this.clientConfig);

        AmazonS3 s3client = builder.build();

        TransferManagerBuilder transferBuilder = TransferManagerBuilder.standard();
        transferBuilder.setS3Client(s3client);

        // The transfer manager sends through this S3 client, so uploads use the same session
        // credentials and client configuration.
        TransferManager transferManager = transferBuilder.build();

        return new S3ConnectionObjects(s3client, transferManager);
    }

    /**
     * Null is tolerated because callers pass whatever they acquired, which is null when
     * acquisition failed.
     */
    public void done(S3ConnectionObjects s3ConnectionObj) {
        if (s3ConnectionObj != null) {
            s3ConnectionObj.destroy();
        }
    }

    /**
     * There is nothing to release here: each set of connection objects is destroyed through done,
     * and the shared configuration holds no connections.
     */
    public void destroy() {
    }

    /**
     * Synchronized and rechecked so only one thread builds the configuration. Proxy settings apply
     * only when a proxy server is named, and each numeric setting overrides the SDK default only
     * when it is greater than zero.
     */
    private synchronized void initClientConfiguration() {
        if (this.clientConfig == null) {
            StringBuilder sb = new StringBuilder();

            this.clientConfig = new ClientConfiguration();

            if ((this.s3Props.getProxyServer() != null) && (!this.s3Props.getProxyServer().isEmpty())) {
                this.clientConfig.setProxyHost(this.s3Props.getProxyServer());
                // The port is copied even when it is still the unset value of -1.
                this.clientConfig.setProxyPort(this.s3Props.getProxyPort());

                sb.append("  Proxy Server: ");
                sb.append(this.s3Props.getProxyServer());
                sb.append(System.lineSeparator());

                sb.append("  Proxy Port: ");
                sb.append(this.s3Props.getProxyPort());
                sb.append(System.lineSeparator());

                // Only the presence of proxy credentials is logged, never their values.
                if ((this.s3Props.getProxyUsername() != null) && (!this.s3Props.getProxyUsername().isEmpty())) {
                    sb.append("  Connecting using a proxy username.");
                    sb.append(System.lineSeparator());

                    this.clientConfig.setProxyUsername(this.s3Props.getProxyUsername());
                }

                if ((this.s3Props.getProxyPassword() != null) && (!this.s3Props.getProxyPassword().isEmpty())) {
                    sb.append("  Connecting using a proxy password.");
                    sb.append(System.lineSeparator());

                    this.clientConfig.setProxyPassword(this.s3Props.getProxyPassword());
                }

                if (this.s3Props.getProxyProtocol() != null) {
                    sb.append("  Connecting using a proxy protocol of [");
                    sb.append(this.s3Props.getProxyProtocol().toString());
                    sb.append("].");
                    sb.append(System.lineSeparator());

                    this.clientConfig.setProxyProtocol(this.s3Props.getProxyProtocol());
                }

            }

            if (this.s3Props.getRequestTimeout() > 0) {
                this.clientConfig.setRequestTimeout(this.s3Props.getRequestTimeout());
            }

            if (this.s3Props.getConnectionTimeout() > 0) {
                this.clientConfig.setConnectionTimeout(this.s3Props.getConnectionTimeout());
            }

            if (this.s3Props.getClientExecutionTimeout() > 0) {
                this.clientConfig.setClientExecutionTimeout(this.s3Props.getClientExecutionTimeout());
            }

            if (this.s3Props.getConnectionTTL() > 0L) {
                this.clientConfig.setConnectionTTL(this.s3Props.getConnectionTTL());
            }

            if (this.s3Props.getSocketTimeout() > 0) {
                this.clientConfig.setSocketTimeout(this.s3Props.getSocketTimeout());
            }

            if (this.s3Props.getMaxConnections() > 0) {
                this.clientConfig.setMaxConnections(this.s3Props.getMaxConnections());
            }

            // The summary reads values back from the configuration rather than from the
            // properties, so settings left unset show the SDK defaults actually in effect.
            sb.append("  Request Timeout(ms): ");
            sb.append(this.clientConfig.getRequestTimeout());
            sb.append(System.lineSeparator());

            sb.append("  Connection Timeout(ms): ");
            sb.append(this.clientConfig.getConnectionTimeout());
            sb.append(System.lineSeparator());

            sb.append("  Client Execution Timeout(ms): ");
            sb.append(this.clientConfig.getClientExecutionTimeout());
            sb.append(System.lineSeparator());

            sb.append("  Connection TTL(ms): ");
            sb.append(this.clientConfig.getConnectionTTL());
            sb.append(System.lineSeparator());

            sb.append("  Socket Timeout(ms): ");
            sb.append(this.clientConfig.getSocketTimeout());
            sb.append(System.lineSeparator());

            sb.append("  Max Connections: ");
            sb.append(this.clientConfig.getMaxConnections());

            logger.info(sb.toString());
        }
    }
}
