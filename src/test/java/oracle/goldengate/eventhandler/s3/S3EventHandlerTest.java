package oracle.goldengate.eventhandler.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adobe.testing.s3mock.S3MockApplication;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the handler, configured through its setters as the host does, against S3Mock in
 * process. Each test uses buckets of its own.
 */
class S3EventHandlerTest {
    private static final String KEY = "data/SCHEMA.ORDERS/orders";
    private static final byte[] DATA = "1,a\n2,b\n3,c\n".getBytes();

    private static S3MockApplication s3Mock;
    private static String url;
    private static AmazonS3 s3;

    @TempDir
    static Path dir;

    @BeforeAll
    static void startS3Mock() throws IOException {
        s3Mock = S3MockApplication.start(new HashMap<>(Map.of(
                S3MockApplication.PROP_HTTP_PORT, 0,
                S3MockApplication.PROP_HTTPS_PORT, 0)));
        url = "http://127.0.0.1:" + s3Mock.getHttpPort();
        s3 = AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(url, "us-east-1")).build();
        Files.write(dir.resolve("orders.dsv"), DATA);
    }

    @AfterAll
    static void stopS3Mock() {
        s3.shutdown();
        s3Mock.stop();
    }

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
        EventState thisState = new EventState();

        assertEquals(Status.OK, handler.execute(upstream(), thisState));

        assertArrayEquals(DATA, s3.getObject("upload-bucket", KEY).getObjectContent().readAllBytes());
        Properties out = thisState.getProperties();
        assertEquals("data/SCHEMA.ORDERS", out.getProperty("fw.datafiledir"));
        assertEquals("orders", out.getProperty("fw.datafilename"));
        assertEquals("S3", out.getProperty("fw.location"));
        assertEquals("upload-bucket", out.getProperty("s3.bucket"));
        assertEquals("true", out.getProperty("eh.success"));
        assertEquals("us-east-1", out.getProperty("aws.region"));
        assertFalse(out.containsKey("fw.suffix"));
        handler.destroy();
    }
}
