package oracle.goldengate.handler.filewriter;

import java.io.File;

/**
 * Stand-in for the host's file writer path helpers.
 */
public class FWFileUtils {
    private FWFileUtils() {
    }

    /**
     * A path with the platform separator.
     */
    public static String buildPath(String dir, String name, String suffix) {
        return build(dir, name, suffix, File.separator);
    }

    /**
     * A path with '/' as the separator, as S3 object names use.
     */
    public static String buildUnixPath(String dir, String name, String suffix) {
        return build(dir, name, suffix, "/");
    }

    /**
     * A null suffix adds nothing; a null or empty dir gives the file name alone.
     */
    private static String build(String dir, String name, String suffix, String separator) {
        String fileName = suffix == null ? name : name + suffix;
        if (dir == null || dir.isEmpty()) {
            return fileName;
        }
        return dir.endsWith(separator) ? dir + fileName : dir + separator + fileName;
    }
}
