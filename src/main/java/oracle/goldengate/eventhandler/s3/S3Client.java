/*
 * Abstract base that holds the handler properties; subclasses hand out connection objects, take
 * them back via done, and release them in destroy.
 */
package oracle.goldengate.eventhandler.s3;

public abstract class S3Client {
    protected S3EventHandlerProperties s3Props;

    public void setS3HandlerProperties(S3EventHandlerProperties props) {
        s3Props = props;
    }

    public abstract S3ConnectionObjects getS3ConnectionObjects();

    public abstract void done(S3ConnectionObjects connectionObjects);

    public abstract void destroy();
}
