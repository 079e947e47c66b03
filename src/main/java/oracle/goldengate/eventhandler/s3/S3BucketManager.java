/*
 * Checks that an S3 bucket exists and creates it if it does not, then reports OK or ABEND to the
 * caller. Known bucket names are cached in a list, and the list is refilled from S3 whenever a
 * lookup misses.
 */
package oracle.goldengate.eventhandler.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;

import java.util.LinkedList;
import java.util.List;

import oracle.goldengate.datasource.GGDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3BucketManager {
	private static final Logger logger = LoggerFactory.getLogger(S3BucketManager.class);
	/**
	 * Cache of bucket names, only touched through the synchronized verifyBucket.
	 */
	private List<String> bucketList = new LinkedList<String>();
	
	public synchronized GGDataSource.Status verifyBucket(String theBucketName, AmazonS3 s3client) {
		GGDataSource.Status status = GGDataSource.Status.OK;
		
		try {
			if (!doesBucketExist(theBucketName, s3client)) {
				createBucket(theBucketName, s3client);
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("Verify S3 bucket [").append(theBucketName).append("] failed.").toString(), e);
			// Any failure in listing or creating becomes ABEND instead of propagating, including
			// the exception rethrown by createBucket.
			status = GGDataSource.Status.ABEND;
		}
		
		return status;
	}
	
	private boolean doesBucketExist(String theBucketName, AmazonS3 s3client) {
		if (bucketList.contains(theBucketName))
			return true;
		else {
			// A miss reloads every bucket from S3. So with cache {a, b} and a bucket c created
			// elsewhere, c is found here and is not created again.
			initBucketList(s3client);
			return bucketList.contains(theBucketName);
		}
	}
	
	private void createBucket(String theBucketName, AmazonS3 s3client) {
		try {
			s3client.createBucket(theBucketName);
			bucketList.add(theBucketName);
		} catch (Exception e) {
			logger.error(new StringBuilder("Failed to create S3 bucket [").append(theBucketName).append("]").toString(), e);
			throw e;
		}
	}
	
	private void initBucketList(AmazonS3 s3client) {
		bucketList.clear();
		List<Bucket> buckets = s3client.listBuckets();
		for (Bucket bucket : buckets) {
			String bucketName = bucket.getName();
			bucketList.add(bucketName);
		}
	}
}
