/*
 * Stand-in for the outside class of the same name, which cannot be had here. It prepares a
 * directory on the job's file system and uploads local jar files into it, adding each to the
 * job's class path through the distributed cache.
 */
package oracle.hadoop.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;

/**
 * Helpers for placing files in the distributed cache.
 */
public final class HadoopUtils {
    private static final Log LOG = LogFactory.getLog(HadoopUtils.class);

    /** Not to be instantiated. */
    private HadoopUtils() {
    }

    /**
     * Gives a cache subdirectory, creating it if missing. It is the value of prop in conf when
     * that is set, else prefix under cachePath.
     *
     * @param conf the configuration
     * @param prop the configuration key that may name the directory
     * @param cachePath the top-level cache directory
     * @param prefix the subdirectory name under cachePath
     * @return the directory, qualified by its file system
     * @throws IOException if the directory cannot be created or is a file
     */
    public static Path getPreCacheSubdir(Configuration conf, String prop, Path cachePath,
            String prefix) throws IOException {
        final String configured = conf.get(prop);
        final Path dir;
        if (configured != null && !configured.trim().isEmpty()) {
            dir = new Path(configured.trim());
        } else {
            dir = new Path(cachePath, prefix);
        }

        final FileSystem fs = dir.getFileSystem(conf);
        if (fs.exists(dir)) {
            if (!fs.getFileStatus(dir).isDirectory()) {
                throw new IOException(dir + " is not a directory");
            }
        } else {
            if (!fs.mkdirs(dir)) {
                throw new IOException("Failed to create directory " + dir);
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Created cache directory " + dir);
            }
        }
        return fs.makeQualified(dir);
    }

    /**
     * Copies local jar files into dir and adds each copy to the job's class path. A jar is not
     * copied again when dir already holds a file of the same name and length that is not older.
     *
     * @param job the job
     * @param dir the cache directory to copy into
     * @param jars local jar paths (plain paths or file: URIs); blank entries are skipped
     * @throws IOException if a jar does not exist or cannot be copied
     */
    public static void uploadLocalJarsToCache(Job job, Path dir, Collection<String> jars)
            throws IOException {
        if (jars == null || jars.isEmpty()) {
            return;
        }
        final Configuration conf = job.getConfiguration();
        final FileSystem localFs = FileSystem.getLocal(conf);
        final FileSystem dstFs = dir.getFileSystem(conf);

        for (String jar : jars) {
            if (jar == null || jar.trim().isEmpty()) {
                continue;
            }
            final String name = jar.trim();
            final Path src = new Path(name);
            final String scheme = src.toUri().getScheme();
            if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
                throw new IOException("Not a local file: " + name);
            }

            final FileStatus srcStatus;
            try {
                srcStatus = localFs.getFileStatus(src);
            } catch (FileNotFoundException e) {
                throw new IOException("Jar file does not exist: " + name, e);
            }
            if (!srcStatus.isFile()) {
                throw new IOException("Jar is not a file: " + name);
            }

            final Path target = dstFs.makeQualified(new Path(dir, src.getName()));
            if (isUpToDate(dstFs, target, srcStatus)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Jar " + name + " already in cache as " + target);
                }
            } else {
                if (!FileUtil.copy(localFs, srcStatus.getPath(), dstFs, target, false, true,
                        conf)) {
                    throw new IOException("Failed to copy " + name + " to " + target);
                }
                if (LOG.isInfoEnabled()) {
                    LOG.info("Uploaded jar " + name + " to " + target);
                }
            }
            job.addFileToClassPath(target);
        }
    }

    /**
     * Tells whether target is a file of the same length as the source and not older.
     */
    private static boolean isUpToDate(FileSystem fs, Path target, FileStatus srcStatus)
            throws IOException {
        final FileStatus dst;
        try {
            dst = fs.getFileStatus(target);
        } catch (FileNotFoundException e) {
            return false;
        }
        return dst.isFile() && dst.getLen() == srcStatus.getLen()
            && dst.getModificationTime() >= srcStatus.getModificationTime();
    }
}
