/*
 * Exercises S3EventHandler against an S3Mock server that starts once for the class on free ports,
 * with a shared SDK client on its HTTP port that inspects buckets, objects and metadata apart from
 * the handler. handler() configures an instance through setters only, and each test may change a
 * setter before calling init. upstream() supplies the file writer's state for the single data file
 * written in @BeforeAll. Tests then call execute and, where needed, the callbacks or destroy. The
 * mock, the temp dir and the file are shared, so each test uses its own bucket names to stay
 * independent.
 */
package oracle.goldengate.eventhandler.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.adobe.testing.s3mock.S3MockApplication;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.http.IdleConnectionReaper;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

import org.apache.http.conn.HttpClientConnectionManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import sts.StsStandIn;

/**
 * Each job of the handler, configured through its setters as the host does, against S3Mock in
 * process. Each test uses buckets of its own.
 */
class S3EventHandlerTest {
    /**
     * Expected object key: the path template resolved for SCHEMA.ORDERS gives
     * "data/SCHEMA.ORDERS", which is joined by '/' to the data file name "orders"; the ".dsv"
     * suffix from upstream() is not part of the key.
     */
    private static final String KEY = "data/SCHEMA.ORDERS/orders";
    /**
     * Three lines, matching the OperationCountInfo(3) in upstream() and the "[3] operations
     * processed" checked in destroyLogsTheThroughput.
     */
    private static final byte[] DATA = "1,a\n2,b\n3,c\n".getBytes();

    private static S3MockApplication s3Mock;
    private static String url;
    private static AmazonS3 s3;

    @TempDir
    static Path dir;

    @BeforeAll
    static void startS3Mock() throws IOException {
        // Port 0 lets the system pick free ports; the ports actually bound are read back from the
        // running mock below.
        s3Mock = S3MockApplication.start(new HashMap<>(Map.of(
                S3MockApplication.PROP_HTTP_PORT, 0,
                S3MockApplication.PROP_HTTPS_PORT, 0)));
        // Also used to build the expected request line in the proxy test, so it must be exactly
        // what the handler is given.
        url = "http://127.0.0.1:" + s3Mock.getHttpPort();
        // The inspecting client uses the same region as the handler and plain HTTP; it reads
        // objects that the KMS upload below sent over HTTPS.
        s3 = AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(url, "us-east-1")).build();
        Files.write(dir.resolve("orders.dsv"), DATA);
    }

    @AfterAll
    static void stopS3Mock() {
        // Shut down before the mock stops, so the client's connection pool is released first.
        s3.shutdown();
        s3Mock.stop();
    }

    /**
     * Returns the handler without calling init, so a test can still override any setter. The
     * bucket template is static text, so the bucket name is used literally.
     */
    private static S3EventHandler handler(String bucket) {
        S3EventHandler handler = new S3EventHandler();
        handler.setRegion("us-east-1");
        handler.setURL(url);
        handler.setBucketMappingTemplate(bucket);
        handler.setPathMappingTemplate("data/${fullyQualifiedTableName}");
        return handler;
    }

    /**
     * The file writer's state for dir/orders.dsv, written as name orders and suffix .dsv.
     */
    private static EventState upstream() {
        // A fresh Properties object on each call, so a test that edits it (as
        // executeRefusesAFileThatIsNoLongerLocal does) leaves the other tests untouched.
        Properties properties = new Properties();
        properties.setProperty("fw.datafiledir", dir.toString());
        properties.setProperty("fw.datafilename", "orders");
        properties.setProperty("fw.suffix", ".dsv");
        return new EventState(new TableName("SCHEMA.ORDERS"), properties, new OperationCountInfo(3));
    }

    @Test
    void executeUploadsTheFileAndHandsOnItsLocation() throws IOException {
        S3EventHandler handler = handler("upload-bucket");
        assertEquals(Status.OK, handler.init(new DsConfiguration()));
        // Starts with null properties; execute is expected to fill them with what the next handler
        // needs.
        EventState thisState = new EventState();

        assertEquals(Status.OK, handler.execute(upstream(), thisState));

        assertArrayEquals(DATA, s3.getObject("upload-bucket", KEY).getObjectContent().readAllBytes());
        Properties out = thisState.getProperties();
        // The output directory becomes the S3 path instead of the local directory, and the missing
        // fw.suffix matches the key having no suffix.
        assertEquals("data/SCHEMA.ORDERS", out.getProperty("fw.datafiledir"));
        assertEquals("orders", out.getProperty("fw.datafilename"));
        assertEquals("S3", out.getProperty("fw.location"));
        assertEquals("upload-bucket", out.getProperty("s3.bucket"));
        assertEquals("true", out.getProperty("eh.success"));
        assertEquals("us-east-1", out.getProperty("aws.region"));
        assertFalse(out.containsKey("fw.suffix"));
        handler.destroy();
    }

    @Test
    void initAndSettersRefuseAnIncompleteOrUnsupportedConfiguration() {
        S3EventHandler noRegion = handler("config-bucket");
        noRegion.setRegion(null);
        assertThrows(ConfigException.class, () -> noRegion.init(new DsConfiguration()));

        // An empty bucket template is rejected just as a missing region or path template is.
        S3EventHandler noBucketTemplate = handler("");
        assertThrows(ConfigException.class, () -> noBucketTemplate.init(new DsConfiguration()));

        S3EventHandler noPathTemplate = handler("config-bucket");
        noPathTemplate.setPathMappingTemplate(null);
        assertThrows(ConfigException.class, () -> noPathTemplate.init(new DsConfiguration()));

        // The lambda wraps only the setter, so an unsupported finalize action is refused when it
        // is set, before init is ever called.
        assertThrows(ConfigException.class, () -> handler("config-bucket").setFinalizeAction("move"));
    }

    @Test
    void executeRefusesAFileThatIsNoLongerLocal() {
        S3EventHandler handler = handler("refused-bucket");
        assertEquals(Status.OK, handler.init(new DsConfiguration()));
        EventState upstream = upstream();
        // Marks the data file as already being in S3. The handler must return ABEND before it
        // creates the bucket, and must leave this state's properties null.
        upstream.getProperties().setProperty("fw.location", "S3");
        EventState thisState = new EventState();

        assertEquals(Status.ABEND, handler.execute(upstream, thisState));

        assertFalse(s3.doesBucketExistV2("refused-bucket"));
        assertNull(thisState.getProperties());
    }

    @Test
    void withoutBucketAdministrationOnlyAnExistingBucketTakesUploads() {
        S3EventHandler handler = handler("absent-bucket");
        handler.setEnableBucketAdmin(false);
        assertEquals(Status.OK, handler.init(new DsConfiguration()));

        // With bucket administration off, the handler does not create the missing bucket, so the
        // upload fails.
        assertEquals(Status.ABEND, handler.execute(upstream(), new EventState()));
        assertFalse(s3.doesBucketExistV2("absent-bucket"));

        s3.createBucket("absent-bucket");
        // The same handler instance, without a new init, succeeds once the bucket exists.
        assertEquals(Status.OK, handler.execute(upstream(), new EventState()));
        assertTrue(s3.doesObjectExist("absent-bucket", KEY));
    }

    @Test
    void uploadsAskForServerSideEncryption() {
        S3EventHandler aes = handler("aes-bucket");
        aes.setSSEAlgorithm("AES256");
        assertEquals(Status.OK, aes.init(new DsConfiguration()));
        assertEquals(Status.OK, aes.execute(upstream(), new EventState()));
        assertEquals("AES256", s3.getObjectMetadata("aes-bucket", KEY).getSSEAlgorithm());

        // The SDK sends KMS parameters over HTTPS only.
        s3Mock.registerKMSKeyRef("arn:aws:kms:us-east-1:111122223333:key/test-key");
        // Registered above so that the mock knows the key this handler names by its short id.
        // getPort() is the mock's HTTPS port, which the KMS request needs.
        S3EventHandler kms = handler("kms-bucket");
        kms.setURL("https://127.0.0.1:" + s3Mock.getPort());
        kms.setAWSKmsKeyId("test-key");
        assertEquals(Status.OK, kms.init(new DsConfiguration()));
        assertEquals(Status.OK, kms.execute(upstream(), new EventState()));
        ObjectMetadata metadata = s3.getObjectMetadata("kms-bucket", KEY);
        assertEquals("aws:kms", metadata.getSSEAlgorithm());
        assertEquals("test-key", metadata.getSSEAwsKmsKeyId());
    }

    @Test
    void finalizeDeleteRemovesTheObjectAfterCommitAndNoneKeepsIt() {
        S3EventHandler delete = handler("finalize-bucket");
        delete.setFinalizeAction("delete");
        assertEquals(Status.OK, delete.init(new DsConfiguration()));
        EventState upstream = upstream();
        EventState thisState = new EventState();
        assertEquals(Status.OK, delete.execute(upstream, thisState));
        assertEquals(Status.OK, delete.successCallback(upstream, thisState));
        assertFalse(s3.doesObjectExist("finalize-bucket", KEY));

        // Reuses the bucket and key. The delete handler has already removed the object, so its
        // existence afterwards proves that this second upload was kept by "none".
        S3EventHandler none = handler("finalize-bucket");
        none.setFinalizeAction("none");
        assertEquals(Status.OK, none.init(new DsConfiguration()));
        thisState = new EventState();
        assertEquals(Status.OK, none.execute(upstream, thisState));
        assertEquals(Status.OK, none.successCallback(upstream, thisState));
        assertTrue(s3.doesObjectExist("finalize-bucket", KEY));
    }

    @Test
    void failureCallbackRemovesOnlyWhatThisHandlerUploaded() {
        S3EventHandler handler = handler("rollback-bucket");
        assertEquals(Status.OK, handler.init(new DsConfiguration()));
        EventState upstream = upstream();
        EventState thisState = new EventState();
        assertEquals(Status.OK, handler.execute(upstream, thisState));

        // A fresh state carries no record of an upload, so the object stays. Only the state that
        // execute filled lets the callback find and delete it.
        handler.failureCallback(upstream, new EventState());
        assertTrue(s3.doesObjectExist("rollback-bucket", KEY));

        handler.failureCallback(upstream, thisState);
        assertFalse(s3.doesObjectExist("rollback-bucket", KEY));
    }

    @Test
    void stsSessionCredentialsAreTakenForEveryConnection() throws IOException {
        // Port 0 picks a free port. The snapshot taken next lets the leak check ignore connection
        // pools that were already registered.
        StsStandIn sts = new StsStandIn(0);
        String stsUrl = "http://127.0.0.1:" + sts.getPort();
        List<HttpClientConnectionManager> connectionPools = IdleConnectionReaper.getRegisteredConnectionManagers();
        try {
            S3EventHandler handler = handler("sts-bucket");
            handler.setEnableSTS(true);
            handler.setSTSURL(stsUrl);
            handler.setSTSTokenDurationSeconds(900);
            assertEquals(Status.OK, handler.init(new DsConfiguration()));
            assertEquals(Status.OK, handler.execute(upstream(), new EventState()));
            assertTrue(s3.doesObjectExist("sts-bucket", KEY));
            // One token for the connection check in init, one for the upload.
            assertEquals(List.of(900, 900), sts.getIssuedDurations());
            handler.destroy();
        } finally {
            // Stopped in finally, even when an assertion fails. Its port is then closed, which
            // makes the same URL unreachable for the init below.
            sts.stop();
        }

        S3EventHandler unreachable = handler("sts-bucket");
        unreachable.setEnableSTS(true);
        unreachable.setSTSURL(stsUrl);
        assertEquals(Status.ABEND, unreachable.init(new DsConfiguration()));
        // Every client built for a token or an upload has released its connection pool. Pools of
        // other tests' clients may be released meanwhile by the garbage collector, so only new ones count.
        List<HttpClientConnectionManager> leaked = IdleConnectionReaper.getRegisteredConnectionManagers();
        leaked.removeAll(connectionPools);
        assertEquals(List.of(), leaked);
    }

    @Test
    void requestsGoThroughTheConfiguredProxy() throws IOException {
        List<String> requestLines = new CopyOnWriteArrayList<>();
        // Loopback only, with a backlog of 50. The socket is closed when the try block ends, which
        // makes accept throw and ends the listener loop.
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread listener = new Thread(() -> {
                try {
                    while (true) {
                        // Reads only the request line and then closes the connection without an
                        // answer. The line is added before the close, and the close is what ends
                        // the client's wait.
                        try (Socket socket = proxy.accept()) {
                            requestLines.add(new BufferedReader(
                                    new InputStreamReader(socket.getInputStream())).readLine());
                        }
                    }
                } catch (IOException closed) {
                    // The test is over.
                }
            });
            // Daemon, so a listener still blocked in accept cannot keep the JVM alive.
            listener.setDaemon(true);
            listener.start();

            S3EventHandler handler = handler("proxy-bucket");
            // Off, so the first request through the proxy is the object PUT rather than a bucket
            // check or a bucket creation.
            handler.setEnableBucketAdmin(false);
            handler.setProxyServer("127.0.0.1");
            handler.setProxyPort(proxy.getLocalPort());
            assertEquals(Status.OK, handler.init(new DsConfiguration()));
            // The listener answers nothing, so the upload fails.
            assertEquals(Status.ABEND, handler.execute(upstream(), new EventState()));
        }
        // Sent through a proxy, the request line carries the absolute URL. It shows path-style
        // addressing: endpoint, then bucket, then key.
        assertEquals("PUT " + url + "/proxy-bucket/" + KEY + " HTTP/1.1", requestLines.get(0));
    }

    @Test
    void destroyLogsTheThroughput() {
        // Cast to the logback Logger, so that an in-memory appender can capture the handler's log
        // events.
        Logger logger = (Logger) LoggerFactory.getLogger(S3EventHandler.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        try {
            S3EventHandler handler = handler("throughput-bucket");
            handler.setReportThroughput(true);
            assertEquals(Status.OK, handler.init(new DsConfiguration()));
            assertEquals(Status.OK, handler.execute(upstream(), new EventState()));

            handler.destroy();

            assertTrue(appender.list.stream().anyMatch(
                    event -> event.getFormattedMessage().contains("[3] operations processed")));
        } finally {
            // Detached in finally, so the appender does not keep collecting events from later
            // tests.
            logger.detachAppender(appender);
        }
    }
}
