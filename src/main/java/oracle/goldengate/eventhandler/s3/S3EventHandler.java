package oracle.goldengate.eventhandler.s3;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventHandler;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.handler.filewriter.FWFileUtils;
import oracle.goldengate.handler.filewriter.FWFinalizeAction;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An event handler that can upload files written by the FileWriter Handler
 * to the Amazon S3 Cloud storage service.
 */
public class S3EventHandler extends EventHandler {

    /**
     * A Logger object.
     */
    private static final Logger logger
          = LoggerFactory.getLogger(S3EventHandler.class);

    /**
     * Object containing the configuration properties for the S3 Event handler.
     */
    private S3EventHandlerProperties s3Props
          = new S3EventHandlerProperties();

    /**
     * This is created in init. destroy checks for null because init may throw before it is set.
     */
    private S3Manager s3Manager;

    /**
     * These are written by execute and read by the scheduler thread in reportThroughput, hence the
     * atomic counters.
     */
    private AtomicLong loadTimeMillis = new AtomicLong(0);
    private AtomicLong operationsProcessed = new AtomicLong(0);

    /**
     * These are created only in init when throughput reporting is enabled, and stay null
     * otherwise.
     */
    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture scheduledFuture;

    /**
     * Default constructor
     */
    public S3EventHandler() {
    }

    /**
     * Initialize of the S3 Event handler.
     * @param conf The configuration object for the event handler.
     * @return A Status code.
     */
    @Override
    public Status init(DsConfiguration conf) {
        TemplateNameMapper bucketMapper = s3Props.getBucketMapper();
        TemplateNameMapper pathMapper = s3Props.getPathMapper();
        TemplateNameMapper fileNameMapper = s3Props.getFileNameMapper();

        // Log configuration summary
        StringBuilder sb = new StringBuilder();
        sb.append("**** Begin S3 Upload Event Handler - Configuration Summary ****");
        sb.append(System.lineSeparator());

        if (childEventHandler != null && !childEventHandler.isEmpty()) {
            sb.append("  A child event handler named [");
            sb.append(childEventHandler);
            sb.append("] has been set.");
        } else {
            sb.append("  No child event handler is configured.");
        }
        sb.append(System.lineSeparator());
        if (s3Props.getURL() != null && !s3Props.getURL().isEmpty()) {
            sb.append("  The connection URL is set to [");
            sb.append(s3Props.getURL());
            sb.append("].");
            sb.append(System.lineSeparator());
        }

        // Region is the only property whose absence stops init. The exception is thrown before the
        // scheduler or the S3Manager is created.
        if (s3Props.getRegion() == null) {
            String str = "The Amazon S3 region name is a required configuration"
                  + " property and is not set.";
            logger.error(str);
            throw new ConfigException(str);
        } else {
            sb.append("  The AWS region name is set to [");
            sb.append(s3Props.getRegion());
            sb.append("].");
            sb.append(System.lineSeparator());
        }

        if (s3Props.getProxyServer() != null
                && !s3Props.getProxyServer().isEmpty()) {
            sb.append("  A proxy server has been set to [");
            sb.append(s3Props.getProxyServer());
            sb.append("] using port [");
            sb.append(s3Props.getProxyPort());
            sb.append("].");
            sb.append(System.lineSeparator());

            // Only the presence of the proxy username and password is logged, never their values.
            // The same applies to the KMS key id below.
            if (s3Props.getProxyUsername() != null
                    && !s3Props.getProxyUsername().isEmpty()) {
                sb.append("  A proxy username is set.");
                sb.append(System.lineSeparator());
            }

            if (s3Props.getProxyPassword() != null
                    && !s3Props.getProxyPassword().isEmpty()) {
                sb.append("  A proxy password is set.");
                sb.append(System.lineSeparator());
            }

            // Protocol, username and password are reported only when a proxy server is set.
            if (s3Props.getProxyProtocol() != null) {
                sb.append("  The proxy protocol is set to [");
                sb.append(s3Props.getProxyProtocol().toString());
                sb.append("].");
                sb.append(System.lineSeparator());
            }
        }

        sb.append("  The S3 bucket will be resolved using the mapping ");
        sb.append("template of [");
        sb.append(s3Props.getBucketMappingTemplate());
        sb.append("] which resolves to [");
        bucketMapper.logState(sb);
        sb.append("].");
        sb.append(System.lineSeparator());

        sb.append("  The S3 path for uploaded files will be resolved using the"
                + " mapping template of [");
        sb.append(s3Props.getPathMappingTemplate());
        sb.append("] which resolves to [");
        pathMapper.logState(sb);
        sb.append("].");
        sb.append(System.lineSeparator());

        // With no file name template, execute uses the upstream data file name unchanged.
        if (fileNameMapper == null) {
            sb.append("  A template to resolve the S3 file name has not been "
                  + "set.  The upstream file name will be used.");

        } else {
            sb.append("  The S3 file name will be resolved using the "
                  + "mapping template of [");
            sb.append(s3Props.getFileNameMappingTemplate());
            sb.append("] which resolves to [");
            fileNameMapper.logState(sb);
            sb.append("].");
        }
        sb.append(System.lineSeparator());

        sb.append("  The S3 Event Handler will take the following actions "
                + "with data files at finalization.");
        sb.append(System.lineSeparator());
        // Only ACTION_NONE and ACTION_DELETE produce a line. Any other action leaves the summary
        // without a description of the finalize action.
        switch (s3Props.getFinalizeAction()) {
            case ACTION_NONE:
                sb.append("    Data files in S3 will be left in place.");
                break;
            case ACTION_DELETE:
                sb.append("    Data files in S3 will be deleted.");
                break;
            default:
                break;
        }
        sb.append(System.lineSeparator());

        if (s3Props.getSSEAlgorithm() != null
                && !s3Props.getSSEAlgorithm().isEmpty()) {
            sb.append("  The server side encryption algorithm is set to [");
            sb.append(s3Props.getSSEAlgorithm());
            sb.append("].");
        } else {
            sb.append("  The server side encryption algorithm is unset.");
        }
        sb.append(System.lineSeparator());

        if (s3Props.getAWSKmsKeyId() != null
                && !s3Props.getAWSKmsKeyId().isEmpty()) {
            sb.append("  The server side encryption key id is set.");
        } else {
            sb.append("  The server side encryption key id is unset.");
        }
        sb.append(System.lineSeparator());

        if (s3Props.isSTSEnabled()) {
            sb.append("  Use of AWS STS is enabled.");
            sb.append(System.lineSeparator());

            if (s3Props.getSTSURL() != null && !s3Props.getSTSURL().isEmpty()) {
                sb.append("    STS URL is set to [");
                sb.append(s3Props.getSTSURL());
                sb.append("].");
                sb.append(System.lineSeparator());
            }

            sb.append("    The STS region is set to [");
            sb.append(s3Props.getSTSRegion());
            sb.append("].");
            sb.append(System.lineSeparator());

            // The token duration is listed only when set. Region and URL are listed only with STS
            // enabled.
            if (s3Props.getSTSTokenDurationSeconds() != null) {
                sb.append("    The STS token duration is set to [");
                sb.append(s3Props.getSTSTokenDurationSeconds());
                sb.append("] seconds.");
                sb.append(System.lineSeparator());
            }
        } else {
            sb.append("  Use of AWS STS is not enabled.");
            sb.append(System.lineSeparator());
        }
        sb.append(System.lineSeparator());

        if (s3Props.isEnableBucketAdmin()) {
            sb.append("  The bucket administration to check and potentially "
                    + "create buckets is enabled.  Requires bucket "
                    + "administration permissions.");
        } else {
            sb.append("  The bucket administration functionality is disabled.");
        }
        sb.append(System.lineSeparator());
        sb.append("**** End S3 Upload Event Handler - Configuration Summary ****");
        logger.info(sb.toString());

        if (s3Props.isReportThroughput()) {
            // A single thread is enough because the only task is the throughput report.
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
            // The first report comes 60 seconds after init. Later reports start 60 seconds after
            // the previous one finishes, because this is a fixed delay and not a fixed rate.
            scheduledFuture = scheduledExecutorService
                    .scheduleWithFixedDelay(
                            this::reportThroughput,
                            60000,
                            60000,
                            TimeUnit.MILLISECONDS);
        }

        // The S3Manager receives the same properties object these setters wrote into. The status
        // of its init becomes the handler's init status.
        s3Manager = new S3Manager();
        s3Manager.setS3HandlerProperties(s3Props);
        return s3Manager.init();
    }

    /**
     * Upload a file to S3.
     *
     * @param upStreamState The EventState object from the event handler
     *                      upstream.  The upstream will a file writer
     *                      Handler.
     * @param thisState EventState object from the current event handler.
     * @return A Status code.
     */
    @Override
    public Status execute(EventState upStreamState, EventState thisState) {
        // Time and operation counts are added in the finally block, so they are counted even when
        // the upload fails, the location check abends or an exception escapes.
        long startTimeMillis = System.currentTimeMillis();
        Status status = Status.OK;
        TableName tn = upStreamState.getTableName();
        Properties properties = upStreamState.getProperties();
        OperationCountInfo operationCountInfo = upStreamState
                .getOperationCountInfo();
        try {
            /* Abend when the upstream file is not located on the local
             * file system.
             */
            String srcdir = properties.getProperty("fw.datafiledir");
            String fileName = properties.getProperty("fw.datafilename");
            String suffix = properties.getProperty("fw.suffix");
            String location = properties.getProperty("fw.location");
            // A non-empty fw.location means an earlier handler already moved the file off the
            // local disk. The upload needs a local File, so this abends instead of uploading.
            if (location != null && !location.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("The S3 event handler encountered an exception.  The location");
                sb.append(" of file [");
                sb.append(fileName);
                if (suffix != null) {
                    sb.append(suffix);
                }
                sb.append("] in directory [");
                sb.append(srcdir);
                sb.append("] is [");
                sb.append(location);
                sb.append("].  The location must be the local file system.");
                logger.error(sb.toString());
                return Status.ABEND;
            }

            // No operation or column data is passed. The bucket and path are resolved only from
            // the table name and operation counts.
            String bucket = s3Props.getBucketMapper().performMapping(
                    null,
                    null,
                    tn,
                    false,
                    operationCountInfo);

            String s3dir = s3Props.getPathMapper().performMapping(
                    null,
                    null,
                    tn,
                    false,
                    operationCountInfo);

            /* Without a file name mapping template the upstream file name
             * is used.
             */
            String s3FileName;
            if (s3Props.getFileNameMapper() == null) {
                s3FileName = fileName;
            } else {
                s3FileName = s3Props.getFileNameMapper().performMapping(
                        null,
                        null,
                        tn,
                        false,
                        operationCountInfo);
            }
            // The source path uses the local platform form, while the target key is built in Unix
            // form so S3 object names always use '/' separators.
            String sourceName = FWFileUtils.buildPath(srcdir, fileName, suffix);
            // No suffix is passed for the target, so the S3 name is the resolved or upstream file
            // name alone. That is why fw.suffix is dropped from the output properties below.
            String targetName = FWFileUtils.buildUnixPath(s3dir, s3FileName, null);

            File srcFile = new File(sourceName);
            status = s3Manager.upload(bucket, targetName, srcFile);
            // Output properties are written only after a successful upload. successCallback and
            // failureCallback read them back from thisState to find the object again.
            if (status == Status.OK) {
                // The upstream state is copied first and then selected keys are overwritten.
                // Downstream handlers therefore see the S3 directory, name and bucket, while other
                // upstream properties are kept.
                thisState.copyEventState(upStreamState);
                Properties outputProperties = thisState.getProperties();
                outputProperties.setProperty(
                        "fw.datafiledir",
                        s3dir);
                outputProperties.setProperty(
                        "fw.datafilename",
                        s3FileName);
                if(suffix != null) {
                    outputProperties.remove("fw.suffix");
                }
                // Downstream handlers with the same local-file check as this one will abend on
                // this value.
                outputProperties.setProperty(
                        "fw.location",
                        "S3");
                outputProperties.setProperty(
                        "s3.bucket",
                        bucket);

                // Important to set this for rollback
                outputProperties.setProperty(
                        "eh.success",
                        "true");

                outputProperties.setProperty(
                        "aws.region",
                        s3Props.getRegion());
            }
        } finally {
            operationsProcessed.addAndGet(operationCountInfo.getOperationCount());
            loadTimeMillis.addAndGet(System.currentTimeMillis() - startTimeMillis);
        }
        return status;
    }

    /**
     * This is the post commit call-back.
     * @param upStreamState The EventState object from the event handler
     *                      upstream.
     * @param thisState EventState object from the current event handler
     *                  which which consists of information from the upstream
     *                  event handler or datasource.
     *
     * @return A Status code
     */
    @Override
    public Status successCallback(EventState upStreamState,
                                  EventState thisState) {
        Status status = Status.OK;
        // ACTION_DELETE removes the object only after the commit succeeds. ACTION_NONE, and any
        // other action, leaves it in place and returns OK.
        if (s3Props.getFinalizeAction() == FWFinalizeAction.ACTION_DELETE) {
            Properties properties = thisState.getProperties();
            String bucket = properties.getProperty("s3.bucket");
            String s3dir = properties.getProperty(
                    "fw.datafiledir");
            String s3FileName = properties.getProperty(
                    "fw.datafilename");
            // The key is rebuilt from the same properties execute wrote, in the same way, so it
            // matches the uploaded targetName.
            String objectName = FWFileUtils.buildUnixPath(s3dir,s3FileName,null);
            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("S3 event handler success finalize action, removing");
                sb.append(" S3 file [");
                sb.append(s3FileName);
                sb.append("] in directory [");
                sb.append(s3dir);
                sb.append("] and S3 bucket [");
                sb.append(bucket);
                sb.append("].");
                logger.debug(sb.toString());
            }
            status = s3Manager.remove(bucket,objectName);
        }
        return status;
    }

    @Override
    public void failureCallback(EventState upStreamState,
                                EventState thisState) {
        Properties properties = thisState.getProperties();
        // Properties may be null when execute never copied the upstream state into thisState.
        if (properties != null) {
            String success = properties.getProperty("eh.success");
            // Only objects this handler reported as uploaded are removed. The result of remove is
            // not checked, so a failed cleanup does not change the failure path.
            if (success != null && success.equals("true")) {
                String bucket = properties.getProperty("s3.bucket");
                String s3dir = properties.getProperty(
                        "fw.datafiledir");
                String s3FileName = properties.getProperty(
                        "fw.datafilename");
                String objectName = FWFileUtils.buildUnixPath(s3dir,s3FileName,null);

                StringBuilder sb = new StringBuilder();
                sb.append("S3 event handler failure finalize action, removing");
                sb.append(" S3 file [");
                sb.append(s3FileName);
                sb.append("] in directory [");
                sb.append(s3dir);
                sb.append("] and S3 bucket [");
                sb.append(bucket);
                sb.append("].");
                logger.warn(sb.toString());

                s3Manager.remove(bucket, objectName);
            }
        }
    }

    private void reportThroughput() {
        // Nothing is logged until some upload time has accrued, so idle intervals produce no
        // statistics.
        if (loadTimeMillis.get() > 0) {
            logger.info("Begin AWS S3 Event handler upload statistics ********START*********************************");

            logger.info("\tTime spent uploading files into s3 [{} ms]",
                    loadTimeMillis);

            long rate = operationsProcessed.get();
            // Integer division drops the fraction. For example, 4500 operations over 2300 ms gives
            // seconds = 2 and a rate of 2250. Under 1000 ms, seconds is 0 and the raw operation
            // count is logged as the rate.
            long seconds = loadTimeMillis.get()/1000;

            if (seconds > 0) {
                rate = operationsProcessed.get() / seconds;
            }

            logger.info("\t[{}] operations processed, rate[{}] operations/sec.",
                    operationsProcessed,
                    rate);
            logger.info("End AWS S3 Event handler upload statistics ********END***********************************");
        }
    }

    /**
     * Destroy the Event handler.  Cleanup resources.
     */
    @Override
    public void destroy() {
        logger.info("Destroying the S3 Event Handler.");
        if (s3Manager != null) {
            s3Manager.destroy();
        }

        // The scheduler exists only when throughput reporting was enabled in init. It is stopped
        // before the final report so the two cannot run at the same time.
        if (s3Props.isReportThroughput()) {
            if (scheduledFuture != null) {
                scheduledFuture.cancel(true);
            }
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdownNow();
            }
        }
        // This runs whether or not periodic reporting was enabled, so the totals for the whole run
        // are logged once at shutdown.
        reportThroughput();
    }

    /**
     * Set the name of the region that the bucket resides within.  This
     * must be a valid Amazon region name.  The appropriate region names
     * are listed in the S3 documentation.  A valid region name is a
     * character string that will work within a URL.  An incorrect
     * region name will result in communication errors with the
     * S3 cloud service.
     * @param region The AWS region name.
     */
    public void setRegion(String region) {
        s3Props.setRegion(region);
    }

    /**
     * Set the proxy server name.
     * @param ps The proxy server name.
     */
    public void setProxyServer(String ps) {
        s3Props.setProxyServer(ps);
    }

    /**
     * Set the proxy server port.
     * @param pp The proxy server port.
     */
    public void setProxyPort(int pp) {
        s3Props.setProxyPort(pp);
    }

    /**
     * Set the proxy server username.
     * @param username The proxy server username.
     */
    public void setProxyUsername(String username) {
        s3Props.setProxyUsername(username);
    }

    /**
     * Set the proxy server password.
     * @param password The proxy server password.
     */
    public void setProxyPassword(String password) {
        s3Props.setProxyPassword(password);
    }

    /**
     * Set the proxy server protocol.
     * @param protocol The proxy server protocol.
     */
    public void setProxyProtocol(String protocol) {
        s3Props.setProxyProtocol(protocol);
    }

    /**
     * Set the max time for a request/response or entirety to complete
     * in milliseconds.
     * @param rt The request timeout in milliseconds.
     */
    public void setRequestTimeout(int rt) {
        s3Props.setRequestTimeout(rt);
    }

    /**
     * Max time to spend including retries for a request to complete.
     *
     * @param cet The client execution timeout in milliseconds.
     */
    public void setClientExecutionTimeout(int cet) {
        s3Props.setClientExecutionTimeout(cet);
    }

    /**
     * Set the TCP connection timeout.
     *
     * @param ct The connection timeout in milliseconds.
     */
    public void setConnectionTimeout(int ct) {
        s3Props.setConnectionTimeout(ct);
    }

    /**
     * Set the TCP socket timeout.
     * @param st The socket timeout in milliseconds.
     */
    public void setSocketTimeout(int st) {
        s3Props.setSocketTimeout(st);
    }

    /**
     * Sets the expiration time for idle connections: after being idle for the
     * configured time, a connection will be closed.
     *
     * @param cttl The connection time-to-live in milliseconds.
     */
    public void setConnectionTTL(long cttl) {
        s3Props.setConnectionTTL(cttl);
    }

    /**
     * Sets the maximum number of open HTTP connections.
     *
     * @param mc The maximum concurrent connections.
     */
    public void setMaxConnections(int mc) {
        s3Props.setMaxConnections(mc);
    }

    /**
     * Set the mapping template that can dynamically resolve the bucket name.
     *
     * @param template The mapping template for dynamic resolution
     *                 of the bucket name.
     */
    public void setBucketMappingTemplate(String template) {
        this.s3Props.setBucketMappingTemplate(template);
    }

    /**
     * Set the mapping template that can dynamically resolve the path name
     * for the uploaded file in the S3 bucket.
     *
     * @param template The mapping template for dynamic resolution
     *                 of the file path.
     */
    public void setPathMappingTemplate(String template) {
        this.s3Props.setPathMappingTemplate(template);
    }

    /**
     * Set the mapping template that can be used to set the file name
     * of the uploaded file to S3.  By default, the file name
     * generated by the FileWriterHandler will be used in the S3 bucket.
     *
     * @param template The mapping template for dynamic resolution of the
     *                 file name.
     */
    public void setFileNameMappingTemplate(String template) {
        this.s3Props.setFileNameMappingTemplate(template);
    }


    /**
     * Set the finalize action that will take place on data files after the
     * successful upload to the S3 storage service.
     *
     * @param action The action taken on data files in the S3 bucket
     *               at finalization.
     */
    public void setFinalizeAction(String action) {
        this.s3Props.setFinalizeAction(action);
    }

    /**
     *
     *  Set the URL of the AWS S3 end point.  This configuration property
     *  is optional.
     *
     * @param url The URL of the AWS S3 end point.
     */
    public void setURL(String url) {
        this.s3Props.setURL(url);
    }

    /**
     * Set the KMS key id.
     * @param id KMS key id
     */
    public void setAWSKmsKeyId(String id) {
        this.s3Props.setAWSKmsKeyId(id);
    }

    /**
     * Set the server side encryption algorithm.
     *
     * @param algorithm the encryption algorithm
     */
    public void setSSEAlgorithm(String algorithm) {
        this.s3Props.setSSEAlgorithm(algorithm);
    }

    public void setEnableSTS(boolean sts) {
        s3Props.setEnableSTS(sts);
    }

    public void setSTSURL(String url) {
        s3Props.setSTSURL(url);
    }

    public void setSTSRegion(String r) {
        s3Props.setSTSRegion(r);
    }

    public void setSTSTokenDurationSeconds(int duration) {
        s3Props.setSTSTokenDurationSeconds(duration);
    }

    public void setEnableBucketAdmin(boolean enableBucketAdmin) {
        s3Props.setEnableBucketAdmin(enableBucketAdmin);
    }

    public void setReportThroughput(boolean reportThroughput) {
        s3Props.setReportThroughput(reportThroughput);
    }
}
