/*
 * Holds the S3 event handler's configuration as plain settable fields and turns some of them into
 * derived objects on demand. Bucket and path mapping templates are parsed into TemplateNameMapper
 * instances on first request and then cached. A missing template for either raises a
 * ConfigException, while a missing file-name template simply yields no mapper. The finalize action
 * and proxy protocol setters turn text into enum values at set time, and the STS region falls back
 * to the main region. Numeric client settings keep -1 as "not set" so the client builder can skip
 * them.
 */
package oracle.goldengate.eventhandler.s3;

import com.amazonaws.Protocol;

import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.handler.filewriter.FWFinalizeAction;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3EventHandlerProperties {
    private static final Logger logger = LoggerFactory.getLogger(S3EventHandlerProperties.class);

    private String region;
    /**
     * Defaults to true, so bucket verification runs before each upload unless configuration turns
     * it off.
     */
    private boolean enableBucketAdmin = true;
    private String proxyServer;
    /**
     * -1 marks the port as not configured, yet it is still passed to the client configuration
     * whenever a proxy server is set.
     */
    private int proxyPort = -1;
    private String proxyUsername;
    private String proxyPassword;

    private String url = null;
    /**
     * Five minutes in milliseconds (300000 / 1000 / 60 = 5). Unlike the other timeouts it is
     * positive by default, so it is applied even when not configured.
     */
    private int requestTimeout = 300000;
    /**
     * -1 for these connection settings means unset: the client configuration only copies values
     * greater than zero and otherwise leaves the SDK default in place.
     */
    private int connectionTimeout = -1;
    private long connectionTTL = -1L;
    private int socketTimeout = -1;
    private int clientExecutionTimeout = -1;
    private int maxConnections = -1;

    private String bucketMappingTemplate = null;
    /**
     * Built lazily from the template by getBucketMapper and then reused; the path and file-name
     * mappers below follow the same pattern.
     */
    private TemplateNameMapper bucketMapper = null;
    private String pathMappingTemplate = null;
    private TemplateNameMapper pathMapper = null;
    private String fileMappingTemplate = null;
    private TemplateNameMapper fileNameMapper = null;

    private FWFinalizeAction finalizeAction = FWFinalizeAction.ACTION_NONE;

    private String sseAlgorithm = null;
    private String kmsKeyId = null;

    private Protocol proxyProtocol = null;

    private boolean enableSTS = false;
    private String stsUrl = null;
    private String stsRegion = null;
    /**
     * Boxed so null can mean no duration was configured, in which case the session token request
     * carries none.
     */
    private Integer stsTokenDurationSeconds = null;

    private boolean reportThroughput = false;

    public S3EventHandlerProperties() {
    }

    public void setEnableBucketAdmin(boolean enableBucketAdmin) {
        this.enableBucketAdmin = enableBucketAdmin;
    }

    public boolean isEnableBucketAdmin() {
        return this.enableBucketAdmin;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return this.region;
    }

    public void setProxyServer(String ps) {
        this.proxyServer = ps;
    }

    public String getProxyServer() {
        return this.proxyServer;
    }

    public void setProxyPort(int pp) {
        this.proxyPort = pp;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    public void setProxyUsername(String username) {
        this.proxyUsername = username;
    }

    public String getProxyUsername() {
        return this.proxyUsername;
    }

    public void setProxyPassword(String password) {
        this.proxyPassword = password;
    }

    public String getProxyPassword() {
        return this.proxyPassword;
    }

    /**
     * A null or empty value leaves any earlier protocol unchanged. Otherwise the text must match a
     * Protocol constant name exactly, such as "HTTPS"; Protocol.valueOf throws
     * IllegalArgumentException for anything else, including "https".
     */
    public void setProxyProtocol(String protocol) {
        if ((protocol != null) && (!protocol.isEmpty())) {
            this.proxyProtocol = Protocol.valueOf(protocol);
        }
    }

    public Protocol getProxyProtocol() {
        return this.proxyProtocol;
    }

    public void setRequestTimeout(int rt) {
        this.requestTimeout = rt;
    }

    public int getRequestTimeout() {
        return this.requestTimeout;
    }

    public void setClientExecutionTimeout(int cet) {
        this.clientExecutionTimeout = cet;
    }

    public int getClientExecutionTimeout() {
        return this.clientExecutionTimeout;
    }

    public void setConnectionTimeout(int ct) {
        this.connectionTimeout = ct;
    }

    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public void setSocketTimeout(int st) {
        this.socketTimeout = st;
    }

    public int getSocketTimeout() {
        return this.socketTimeout;
    }

    public void setConnectionTTL(long cttl) {
        this.connectionTTL = cttl;
    }

    public long getConnectionTTL() {
        return this.connectionTTL;
    }

    public void setMaxConnections(int mc) {
        this.maxConnections = mc;
    }

    public int getMaxConnections() {
        return this.maxConnections;
    }

    public void setBucketMappingTemplate(String template) {
        this.bucketMappingTemplate = template;
    }

    public String getBucketMappingTemplate() {
        return this.bucketMappingTemplate;
    }

    /**
     * Parses the template on the first call and returns the cached mapper after that, so changing
     * the template once the mapper exists does not affect it. A null or empty template is a
     * configuration error, logged and thrown as ConfigException, because an upload cannot be
     * placed without a bucket.
     */
    public TemplateNameMapper getBucketMapper() {
        if (this.bucketMapper == null) {
            if ((this.bucketMappingTemplate == null) || (this.bucketMappingTemplate.isEmpty())) {
                String err = "Configuration exception in S3 Upload Event Handler.  The mapping template to resolve the S3 bucket is not configured.";
                logger.error(err);
                throw new ConfigException(err);
            }

            this.bucketMapper = new TemplateNameMapper();
            this.bucketMapper.parseTemplate(this.bucketMappingTemplate);
        }
        return this.bucketMapper;
    }

    public void setPathMappingTemplate(String template) {
        this.pathMappingTemplate = template;
    }

    public String getPathMappingTemplate() {
        return this.pathMappingTemplate;
    }

    /**
     * Same lazy build-and-cache as getBucketMapper. A path template is required as well, so a null
     * or empty one throws ConfigException.
     */
    public TemplateNameMapper getPathMapper() {
        if (this.pathMapper == null) {
            if ((this.pathMappingTemplate == null) || (this.pathMappingTemplate.isEmpty())) {
                String err = "Configuration exception in S3 Upload Event Handler.  The mapping template to resolve the path in S3 for uploaded files is not configured.";
                logger.error(err);
                throw new ConfigException(err);
            }

            this.pathMapper = new TemplateNameMapper();
            this.pathMapper.parseTemplate(this.pathMappingTemplate);
        }
        return this.pathMapper;
    }

    public void setFileNameMappingTemplate(String template) {
        this.fileMappingTemplate = template;
    }

    public String getFileNameMappingTemplate() {
        return this.fileMappingTemplate;
    }

    /**
     * Unlike the bucket and path mappers, the file-name template is optional: when it is null or
     * empty this returns null rather than throwing, and callers must handle that. An empty
     * template leaves the field null, so each call rechecks it.
     */
    public TemplateNameMapper getFileNameMapper() {
        if ((this.fileNameMapper == null) && (this.fileMappingTemplate != null)) {
            if (!this.fileMappingTemplate.isEmpty()) {
                this.fileNameMapper = new TemplateNameMapper();
                this.fileNameMapper.parseTemplate(this.fileMappingTemplate);
            }
        }
        return this.fileNameMapper;
    }

    /**
     * Accepts only the none and delete actions. Move, rename and move-rename are recognised but
     * rejected with a message naming them, and any other text gets the generic invalid message.
     * Every rejection is logged and thrown as ConfigException before the field is assigned, so the
     * previous action stays in place.
     */
    public void setFinalizeAction(String action) {
        if (FWFinalizeAction.ACTION_NONE.compareAction(action)) {
            this.finalizeAction = FWFinalizeAction.ACTION_NONE;
        } else if (FWFinalizeAction.ACTION_DELETE.compareAction(action)) {
            this.finalizeAction = FWFinalizeAction.ACTION_DELETE;
        } else if (FWFinalizeAction.ACTION_MOVE.compareAction(action)) {
            String err = "The S3 finalize action of [move] is not supported.  Only [none] and [delete] are supported.";
            logger.error(err);
            throw new ConfigException(err);
        } else if (FWFinalizeAction.ACTION_RENAME.compareAction(action)) {
            String err = "The S3 finalize action of [rename] is not supported.  Only [none] and [delete] are supported.";
            logger.error(err);
            throw new ConfigException(err);
        } else if (FWFinalizeAction.ACTION_MOVE_RENAME.compareAction(action)) {
            String err = "The S3 finalize action of [move-rename] is not supported.  Only [none] and [delete] are supported.";
            logger.error(err);
            throw new ConfigException(err);
        } else {
            String err = new StringBuilder().append("The S3 finalize action of [").append(action)
                    .append("] is not valid.  Modify the configuration and restart.").toString();
            logger.error(err);
            throw new ConfigException(err);
        }
    }

    public FWFinalizeAction getFinalizeAction() {
        return this.finalizeAction;
    }

    public void setURL(String u) {
        this.url = u;
    }

    public String getURL() {
        return this.url;
    }

    public void setAWSKmsKeyId(String id) {
        this.kmsKeyId = id;
    }

    public String getAWSKmsKeyId() {
        return this.kmsKeyId;
    }

    public void setSSEAlgorithm(String algorithm) {
        this.sseAlgorithm = algorithm;
    }

    public String getSSEAlgorithm() {
        return this.sseAlgorithm;
    }

    public void setEnableSTS(boolean sts) {
        this.enableSTS = sts;
    }

    public boolean isSTSEnabled() {
        return this.enableSTS;
    }

    public void setSTSURL(String url) {
        this.stsUrl = url;
    }

    public String getSTSURL() {
        return this.stsUrl;
    }

    public void setSTSRegion(String r) {
        this.stsRegion = r;
    }

    /**
     * Uses the STS-specific region when it is set and non-empty, otherwise the main region. For
     * example, stsRegion "" with region "us-east-1" returns "us-east-1". Returns null when neither
     * is set.
     */
    public String getSTSRegion() {
        String theSTSRegion = null;

        if ((this.stsRegion != null) && (!this.stsRegion.isEmpty())) {
            theSTSRegion = this.stsRegion;
        } else {
            theSTSRegion = this.region;
        }

        return theSTSRegion;
    }

    /**
     * The int is boxed on assignment, so once this has been called the getter no longer returns
     * null.
     */
    public void setSTSTokenDurationSeconds(int duration) {
        this.stsTokenDurationSeconds = duration;
    }

    public Integer getSTSTokenDurationSeconds() {
        return this.stsTokenDurationSeconds;
    }

    public boolean isReportThroughput() {
        return this.reportThroughput;
    }

    public void setReportThroughput(boolean reportThroughput) {
        this.reportThroughput = reportThroughput;
    }
}
