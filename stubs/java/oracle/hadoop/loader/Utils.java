/*
 * Stand-in for the loader library's Utils, which cannot be had here: builds the database context
 * from the table's metadata and names the files a task writes.
 */
package oracle.hadoop.loader;

import java.sql.SQLException;

import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.metadata.DBMetadata;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public final class Utils {

    private Utils() {
    }

    /**
     * @param conf job configuration
     * @param metadata metadata read from the database, holding its NLS parameters
     * @return the context of the database the metadata was read from
     * @throws SQLException if the database parameters lack the character set
     */
    public static DBContext createDBContext(Configuration conf, DBMetadata metadata)
        throws SQLException {
        if (metadata.getDBProps().get(DBContext.CHARACTERSET) == null) {
            throw new SQLException("Database parameter " + DBContext.CHARACTERSET + " not found");
        }
        return new DBContext(metadata.getDBProps());
    }

    /**
     * @param context the task's context
     * @param format format of the file's content
     * @param basename unique base name of the file
     * @param extension file extension, without the dot
     * @return the file name, basename.extension
     */
    public static String generateFileName(TaskAttemptContext context, String format,
        String basename, String extension) {
        return basename + "." + extension;
    }
}
