/*
 * Holds an S3 client together with a transfer manager so the two are passed around and shut down
 * as a pair.
 */
package oracle.goldengate.eventhandler.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.transfer.TransferManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3ConnectionObjects {
    private static final Logger logger = LoggerFactory.getLogger(S3ConnectionObjects.class);

    private AmazonS3 s3client = null;
    private TransferManager transferManager = null;

    public S3ConnectionObjects(AmazonS3 s3, TransferManager tm) {
        s3client = s3;
        transferManager = tm;
    }

    public AmazonS3 getAmazonS3() {
        return s3client;
    }

    public TransferManager getTransferManager() {
        return transferManager;
    }

    /**
     * Shuts down the transfer manager before the client; a failure is logged, not thrown.
     */
    public void destroy() {
        try {
            if (transferManager != null) {
                transferManager.shutdownNow();
            }
            if (s3client != null) {
                s3client.shutdown();
            }
        } catch (Exception e) {
            logger.error("An exception occurred when attempting to destroy the S3 manager.", e);
        } finally {
            // Cleared even when shutdown fails, so a second destroy does nothing and the getters
            // return null afterwards.
            transferManager = null;
            s3client = null;
        }
    }
}
