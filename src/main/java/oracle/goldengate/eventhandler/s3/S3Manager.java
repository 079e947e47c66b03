/*
 * Runs uploads and deletes against S3 through an S3Client chosen at init time.
 * setS3HandlerProperties must come before init. init picks the STS-based or default client from
 * the properties, creates the bucket manager, and does one acquire-and-release of connection
 * objects to check the setup. Each upload or remove call acquires its own connection objects and
 * hands them back to the client in a finally block. Failures are logged and reported as ABEND
 * status rather than thrown.
 */
package oracle.goldengate.eventhandler.s3;

import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.File;

import oracle.goldengate.datasource.GGDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Manager {
    private static final Logger logger = LoggerFactory.getLogger(S3Manager.class);

    private S3EventHandlerProperties s3Props;
    private S3BucketManager bucketManager;
    private S3Client theS3Client;

    public S3Manager() {
    }

    public void setS3HandlerProperties(S3EventHandlerProperties props) {
        this.s3Props = props;
    }

    /**
     * Any exception during setup, including failure to obtain connection objects, returns ABEND
     * instead of propagating.
     */
    public GGDataSource.Status init() {
        GGDataSource.Status status = GGDataSource.Status.OK;

        StringBuilder sb = new StringBuilder();
        sb.append("S3 Client Configuration Summary");
        sb.append(System.lineSeparator());

        try {
            if (this.s3Props.isSTSEnabled()) {
                this.theS3Client = new S3STSClient();
            } else {
                this.theS3Client = new S3DefaultClient();
            }

            this.theS3Client.setS3HandlerProperties(this.s3Props);

            this.bucketManager = new S3BucketManager();

            S3ConnectionObjects s3ConnectionObj= this.theS3Client.getS3ConnectionObjects();
            this.theS3Client.done(s3ConnectionObj);
        } catch (Exception e) {
            logger.error("An exception occurred when attempting to initialize the S3 upload manager.", e);
            status = GGDataSource.Status.ABEND;
        }

        return status;
    }

    public GGDataSource.Status upload(String bucketName, String keyName, File file) {
        GGDataSource.Status status = GGDataSource.Status.OK;
        S3ConnectionObjects s3ConnectionObj = null;

        try {
            s3ConnectionObj = this.theS3Client.getS3ConnectionObjects();

            // With bucket admin disabled, status stays OK and the upload goes straight to the
            // bucket without verification. A non-OK verification result skips the upload and is
            // returned as is.
            if (this.s3Props.isEnableBucketAdmin()) {
                status = this.bucketManager.verifyBucket(bucketName, s3ConnectionObj.getAmazonS3());
            }
            if (status == GGDataSource.Status.OK) {
                PutObjectRequest por = new PutObjectRequest(bucketName, keyName, file);

                // The SSE algorithm and KMS key id are applied independently of each other; an
                // empty string counts as not configured.
                if ((this.s3Props.getSSEAlgorithm() != null) && (!this.s3Props.getSSEAlgorithm().isEmpty())) {
                    ObjectMetadata om = new ObjectMetadata();
                    om.setSSEAlgorithm(this.s3Props.getSSEAlgorithm());
                    por.setMetadata(om);
                }

                if ((this.s3Props.getAWSKmsKeyId() != null) && (!this.s3Props.getAWSKmsKeyId().isEmpty())) {
                    por.setSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(this.s3Props.getAWSKmsKeyId()));
                }

                Upload upload = s3ConnectionObj.getTransferManager().upload(por);
                // Blocks until the transfer finishes, so the connection objects are not released
                // in the finally block while the upload is still running.
                upload.waitForCompletion();
            }
        } catch (Exception e) {
            logger.error(new StringBuilder()
                    .append("An exception occurred when attempting to upload a file to S3, source file [")
                    .append(file.getName()).append("], S3 bucket [").append(bucketName).append("], S3 object name [")
                    .append(keyName).append("].").toString(), e);
            status = GGDataSource.Status.ABEND;
        } finally {
            // Runs on success and on failure. If acquiring the connection objects threw, null is
            // passed, which S3STSClient.done ignores.
            this.theS3Client.done(s3ConnectionObj);
        }

        return status;
    }

    public GGDataSource.Status remove(String bucketName, String keyName) {
        GGDataSource.Status status = GGDataSource.Status.OK;
        S3ConnectionObjects s3ConnectionObj = null;

        try {
            s3ConnectionObj = this.theS3Client.getS3ConnectionObjects();

            // Checking existence first makes removing an absent object a no-op that still returns
            // OK.
            if (s3ConnectionObj.getAmazonS3().doesObjectExist(bucketName, keyName)) {
                DeleteObjectRequest dor = new DeleteObjectRequest(bucketName, keyName);
                s3ConnectionObj.getAmazonS3().deleteObject(dor);
            }
        } catch (Exception e) {
            logger.error(new StringBuilder().append("An exception occurred deleting an object is S3, object name [")
                    .append(keyName).append("] in bucket [").append(bucketName).append("].").toString(), e);
            status = GGDataSource.Status.ABEND;
        } finally {
            this.theS3Client.done(s3ConnectionObj);
        }

        return status;
    }

    /**
     * The client reference is cleared even if its destroy throws, so a repeated destroy does
     * nothing.
     */
    public void destroy() {
        try {
            if (this.theS3Client != null) {
                this.theS3Client.destroy();
            }
        } catch (Exception e) {
            logger.error("An exception occurred when attempting to destroy the S3 manager.", e);
        } finally {
            this.theS3Client = null;
        }
    }
}
