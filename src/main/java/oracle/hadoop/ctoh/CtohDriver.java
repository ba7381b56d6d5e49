package oracle.hadoop.ctoh;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.utils.HadoopPasswordEncrypter;
import oracle.hadoop.utils.HadoopUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Driver for the map-only job that reads table rows over a database connection and writes them as
 * datapump-files. Its exit value is one of the EXIT_ constants below.
 */
public class CtohDriver extends Configured implements Tool {
    private static final Log LOG = LogFactory.getLog(CtohDriver.class);

    // Env variable defining home location
    public static final String CTOH_HOME_ENV = "CP2HADOOP_HOME";

    // success exit value
    public static final int EXIT_SUCCESS = 0;
    // ctoh job failure
    public static final int EXIT_JOB_FAILURE = 1;
    // datapump transfer failure from output location to target location
    public static final int EXIT_DP_TRANSFER_FAILURE = 2;
    // exception other than ctoh job failure and datapump transfer failure
    public static final int EXIT_UNCAUGHT_EXCEPTION = 3;
    // writing of job-report failed
    public static final int EXIT_JOB_REPORT_FAILURE = 4;

    /**
     * Finds database schema and table name to be used in query and sets them into the
     * configuration.
     *
     * @param conf configuration property
     * @param conn database connection
     * @throws SQLException if the user-specified table name cannot be parsed or if getting
     *         the database schema fails
     */
    private void setSchemaAndTable(Configuration conf, Connection conn)
        throws SQLException {
        // Table name, schema and columns are resolved on the client before the job is submitted,
        // so every task reads the same normalized values from the configuration.
        final String usrTableName = ConfProperty.getUserTableName(conf);
        final String[] schemaTableNames;
        try {
            schemaTableNames = DBUtils.splitTableName(usrTableName);
        } catch (ParseException exception) {
            throw new SQLException("Failed to parse " + usrTableName, exception);
        }

        // Index 1 holds the table name and index 0 the optional schema, as split by
        // splitTableName.
        final String tableName = DBUtils.normalizeSQLName(schemaTableNames[1]);
        ConfProperty.setTableName(conf, tableName);

        final String schemaName;
        {
            final String usrSchemaName = schemaTableNames[0];
            if (usrSchemaName != null) {
                // user-specified schema is used
                schemaName = DBUtils.normalizeSQLName(usrSchemaName);
            } else {
                // With no schema given by the user, the connection's current schema is used, so
                // the result depends on the account used to connect.
                schemaName = conn.getSchema();
            }
            ConfProperty.setSchema(conf, schemaName);
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("Schema: " + schemaName + " Table: " + tableName);
        }
    }

    /**
     * Checks if list contains duplicates.
     *
     * @param list list containing string elements
     * @return true if duplicates exist
     */
    private boolean containsDuplicates(final List<String> list) {
        if (list == null || list.size() < 2) {
            return false;
        }
        // Every repeated element is logged before returning, rather than stopping at the first
        // one, so a single run reports all duplicates.
        boolean containsDuplicates = false;
        // The set is sized at twice the list length, so adding every element stays below the
        // default load factor and the set never rehashes.
        Set<String> set = new HashSet<String>(2 * list.size());

        for (String element : list) {
            if (set.contains(element)) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(element + " is repeated");
                }
                containsDuplicates = true;
            }
            set.add(element);
        }

        return containsDuplicates;
    }

    /**
     * Fetches columns properties and checks that columns are listed properly. All the columns
     * for the table are used when column-related properties are not set.
     * The columns list is set into the configuration.
     *
     * @param conf configuration property
     * @param conn database connection
     * @throws IllegalArgumentException if user-specified list of columns does not conform
     *         to user-specified columns-property.
     * @throws SQLException if getting columns fail
     */
    private void checkAndSetColumns(Configuration conf, Connection conn) throws SQLException {
        ArrayList<String> userColumns = ConfProperty.getUserColumns(conf);
        ArrayList<String> userMappedColumns = ConfProperty.getUserMappedColumns(conf);

        // Four valid combinations are checked here. With neither list set, all table columns are
        // used. A columns-map alone is rejected. Columns alone are used as given. Both lists must
        // have equal length and hold no duplicates.
        if (userColumns == null && userMappedColumns == null) {
            // Read columns of the table
            String tableName = ConfProperty.getTableName(conf);
            String schemaName = ConfProperty.getSchema(conf);
            ArrayList<String> tableColumns = DatabaseUtil.getTableColumns(conn, schemaName,
                    tableName);
            // An empty column list can only come from a missing or inaccessible table, so it fails
            // here rather than producing an empty query later.
            if (tableColumns == null || tableColumns.size() == 0) {
                throw new SQLException("No Column in table " + schemaName + "." + tableName);
            }
            ConfProperty.setColumns(conf, tableColumns);

        } else if (userColumns == null && userMappedColumns != null) {
            final String errStr = ConfProperty.USER_COLUMNS.toString() + " must be specified"
                + " as " + ConfProperty.USER_COLUMNS_MAP.toString() + " is specified";
            if (LOG.isErrorEnabled()) {
                LOG.error(errStr);
            }
            throw new IllegalArgumentException(errStr);

        } else if (userColumns != null && userMappedColumns == null) {
            // check if 'columns' have duplicates
            if (containsDuplicates(userColumns)) {
                final String errStr = ConfProperty.COLUMNS.toString() + " has duplicate column names";
                if (LOG.isErrorEnabled()) {
                    LOG.error(errStr);
                }
                throw new IllegalArgumentException(errStr);
            }
            ConfProperty.setColumns(conf, userColumns);

        } else if (userColumns != null && userMappedColumns != null
            && userColumns.size() != userMappedColumns.size()) {
            final String errStr = ConfProperty.COLUMNS.toString() + " and "
                + ConfProperty.COLUMNS_MAP.toString() + " must have an equal number of columns";
            if (LOG.isErrorEnabled()) {
                LOG.error(errStr);
            }
            throw new IllegalArgumentException(errStr);

        } else if (userColumns != null && userMappedColumns != null
            && userColumns.size() == userMappedColumns.size()) {
            // check if 'columns' have duplicates
            if (containsDuplicates(userColumns)) {
                final String errStr = ConfProperty.COLUMNS.toString() + " has duplicate column names";
                if (LOG.isErrorEnabled()) {
                    LOG.error(errStr);
                }
                throw new IllegalArgumentException(errStr);
            }
            // check if 'columns-map' have duplicates
            if (containsDuplicates(userMappedColumns)) {
                final String errStr = ConfProperty.COLUMNS_MAP.toString()
                    + " has duplicate column names";
                if (LOG.isErrorEnabled()) {
                    LOG.error(errStr);
                }
                throw new IllegalArgumentException(errStr);
            }

            ConfProperty.setColumns(conf, userColumns);
            ConfProperty.setMappedColumns(conf, userMappedColumns);

        }
    }


    /**
     * Fetches schema and table name to be used in generated query and checks the
     * column-related properties. The list of columns is set into the configuration.
     *
     * @param jobContext job context
     * @throws IllegalArgumentException if user-specified list of columns does not conform
     *         to user-specified columns-property.
     * @throws SQLException if parsing the table name or getting schema or columns fail
     */
    private void getAndNormalizeProperties(final JobContext jobContext) throws SQLException {

        Configuration conf = jobContext.getConfiguration();
        // The connection is used only for these lookups and is closed before the job is submitted.
        final Connection conn = ConnectionUtil.getClientConnection(jobContext);
        // Holds the primary failure so that an exception thrown by close() is attached as
        // suppressed instead of replacing it. On success, a failing close() propagates.
        Throwable keepThrow = null;
        try {
            setSchemaAndTable(conf, conn);
            checkAndSetColumns(conf, conn);
        } catch (Throwable th) {
            keepThrow = th;
            throw th;
        } finally {
            if (conn != null) {
                if (keepThrow != null) {
                    try {
                        conn.close();
                    } catch (Throwable throwAgain) {
                        keepThrow.addSuppressed(throwAgain);
                    }
                } else {
                    conn.close();
                }
            }
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        final Configuration conf = getConf();
        // The home property must be resolved before the defaults are merged and the properties are
        // checked.
        checkHomeProperty(conf);
        // Defaults are added only for keys not already set, so user settings always take
        // precedence.
        addCtohDefaultsToConf(conf);
        ConfProperty.checkConfProperties(conf);

        // Job.getInstance copies the configuration, so later settings are made through
        // job.getConfiguration() and not through conf.
        final Job job = Job.getInstance(conf);
        // The password is encrypted and moved into the job credentials before anything else reads
        // the job configuration.
        handlePassword(job);
        getAndNormalizeProperties(job);

        job.setJarByClass(CtohDriver.class);
        DistributedCacheUtil.uploadCTOHJarsToCache(job);

        job.setInputFormatClass(OjdbcInputFormat.class);
        job.setMapOutputKeyClass(NullWritable.class);
        job.setMapOutputValueClass(TableRowValue.class);
        job.setMapperClass(CtohMapper.class);

        // map-only job
        job.setNumReduceTasks(0);

        job.setOutputFormatClass(DataPumpOutputFormat.class);
        // Speculative execution is turned off so that no two attempts run the same split.
        // Duplicate attempts would read the same rows twice, and both would try to create the same
        // non-overwritable report file.
        job.setSpeculativeExecution(false);

        // waitForCompletion also submits the job when needed. Submitting explicitly first makes a
        // submission failure throw before any progress is monitored.
        job.submit();

        // This line blocks until the job finishes and prints its progress.
        boolean jobSuccess = job.waitForCompletion(true);

        // writes the job-report, also for failed jobs
        boolean rowCountWritten = CtohReportUtil.writeJobReport(job);

        // The checks run in a fixed order: job failure comes first, then transfer failure, then
        // report failure. Datapump files are moved only when the job succeeded.
        if (!jobSuccess) {
            return EXIT_JOB_FAILURE;
        }

        try {
            if (!moveDatapumpFiles(job)) {
                return EXIT_DP_TRANSFER_FAILURE;
            }
        } catch (IOException ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Failed to transfer datapump files", ex);
            }
            return EXIT_DP_TRANSFER_FAILURE;
        }

        if (!rowCountWritten) {
            return EXIT_JOB_REPORT_FAILURE;
        }

        return EXIT_SUCCESS;
    }

    private void handlePassword(Job job) {
        final HadoopPasswordEncrypter pswdEncr = ConnectionUtil.getPasswordEncrypter();
        final Configuration jobConf = job.getConfiguration();
        pswdEncr.encryptPassword(jobConf);
        pswdEncr.populateCredentials(job);
    }

    /**
     * Transfers completed datapump-files from the job-output-directory to the configured
     * datapump-output-directory.
     *
     * @param job the completed job
     * @return true when the files are in place
     * @throws IOException if IO error occurs during transferring output file.
     */
    boolean moveDatapumpFiles(final Job job) throws IOException {
        final Configuration conf = job.getConfiguration();

        // datapump-directory where the dmp files should be kept
        String datapumpOutputDirStr = ConfProperty.getDatapumpOutputDir(conf);
        // all tasks are configured to write files in job-configured output directory
        Path jobOutputDir = FileOutputFormat.getOutputPath(job);
        // With no datapump-output-directory configured, the files stay in the job output
        // directory, and that counts as success.
        if (null == datapumpOutputDirStr) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Datapump files are present in output directory: " + jobOutputDir.getName());
            }
            return true;
        }

        Path datapumpOutputDir = new Path(datapumpOutputDirStr);
        final FileSystem datapumpFs = datapumpOutputDir.getFileSystem(conf);
        // An existing path is reused only if it is a directory. A missing path is created.
        if (datapumpFs.exists(datapumpOutputDir)) {
            if (!datapumpFs.getFileStatus(datapumpOutputDir).isDirectory()) {
                throw new IOException(datapumpOutputDirStr + " is not a directory");
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Transferring datapump files into an existing directory " + datapumpOutputDirStr);
            }
        } else {
            if (!datapumpFs.mkdirs(datapumpOutputDir)) {
                throw new IOException("Failed to create directory " + datapumpOutputDirStr);
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Created Datapump Output Directory " + datapumpOutputDirStr);
            }
        }

        final FileSystem jobOutputFs = jobOutputDir.getFileSystem(conf);
        final StringBuilder pattern = new StringBuilder();
        pattern.append(ConfProperty.getDatapumpBasename(conf));
        pattern.append("*");
        pattern.append(ConfProperty.getExtension(conf));
        final String datapumpFileNamePattern = pattern.toString();
        if (LOG.isInfoEnabled()) {
            LOG.info("Pattern for transferring files " + datapumpFileNamePattern);
        }
        // The glob matches {basename}*{extension} inside the job output directory. For example,
        // the basename "dp" with extension ".dmp" gives "dp*.dmp".
        final FileStatus[] dumpFiles
            = jobOutputFs.globStatus(new Path(jobOutputDir, datapumpFileNamePattern));
        if (LOG.isInfoEnabled()) {
            LOG.info("Number of files to transfer: " + dumpFiles.length);
        }

        // check if the dump files do exist in target file system before file-transfer
        for (FileStatus fStatus : dumpFiles) {
            if (fStatus.isDirectory()) {
                String errMessage = "Error: Regex Pattern ( " + datapumpFileNamePattern
                    + " ) returned " + " directory " + jobOutputDir.getName();
                throw new IOException(errMessage);
            }

            String dumpFileName = fStatus.getPath().getName();
            Path targetFilePath = new Path(datapumpOutputDir, dumpFileName);
            if (datapumpFs.exists(targetFilePath)) {
                throw new IOException(dumpFileName + " already exists in " + datapumpOutputDirStr);
            }
        }

        // check if source and target file systems are the same
        final boolean fsEqual = jobOutputFs == datapumpFs || jobOutputFs.equals(datapumpFs);

        // Move each dumpFile to user-specified directory
        for (FileStatus fStatus : dumpFiles) {
            Path srcFilePath = fStatus.getPath();
            String dumpFileName = srcFilePath.getName();
            Path targetFilePath = new Path(datapumpOutputDir, dumpFileName);
            boolean moved;
            if (fsEqual) {
                moved = jobOutputFs.rename(srcFilePath, targetFilePath);
            } else {
                boolean deleteSrc = true, preserveSrcProperties = false;
                moved = FileUtil.copy(jobOutputFs, srcFilePath, datapumpFs, targetFilePath,
                        deleteSrc, preserveSrcProperties, conf);
            }
            if (!moved) {
                throw new IOException("Failed to move " + dumpFileName + " to " + datapumpOutputDirStr);
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Moved File " + dumpFileName);
            }
        }
        return true;
    }


    /**
     * Adds default ctoh-configuration to input Configuration object. The defaults from resource,
     * ctoh-conf.xml are set into the conf object if not set already.
     *
     * @param conf Configuration object
     */
    private void addCtohDefaultsToConf(Configuration conf) {
        // The configuration is created with false, so only ctoh-conf.xml is loaded, without the
        // Hadoop default resources. This way, only ctoh's own keys are copied.
        Configuration defaultConf = new Configuration(false);
        URL url = CtohDriver.class.getResource("ctoh-conf.xml");
        if (LOG.isInfoEnabled()) {
            LOG.info("ctoh-conf resource: " + url);
        }
        defaultConf.addResource(url);

        for (Iterator<Map.Entry<String, String>> iter = defaultConf.iterator(); iter.hasNext(); ) {
            Map.Entry<String, String> entry = iter.next();
            // set the defaults into conf if they are not set already
            conf.setIfUnset(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Checks for the ctoh home property. The value specified with the environment
     * variable, {@value #CTOH_HOME_ENV} is used if the property is not set already.
     *
     * @param conf configuration property to be checked
     * @throws IllegalArgumentException if neither the property nor the environment variable is
     *         set.
     */
    private static void checkHomeProperty(Configuration conf) {
        // An explicitly set property takes precedence over the environment variable. A value of
        // only whitespace in the environment variable counts as unset.
        if (!ConfProperty.getHome(conf).isEmpty()) {
            return;
        }
        String homeDir = System.getenv(CTOH_HOME_ENV);
        if (homeDir == null || homeDir.trim().isEmpty()) {
            String errMessage = "Neither " + CTOH_HOME_ENV + " specified, nor " + ConfProperty.HOME
                + " specified in conf";
            if (LOG.isErrorEnabled()) {
                LOG.error(errMessage);
            }
            throw new IllegalArgumentException(errMessage);
        }
        ConfProperty.setHome(conf, homeDir);
    }

    private static class DistributedCacheUtil {
        // Prefix of the ctoh binaries-subdir in cache
        private static final String CTOH_BINARY_CACHE_SUBDIR_PREFIX = "lib";

        /**
         * Gets top-level directory for copying ctoh files in distributed cache.
         *
         * @param conf Configuration property
         * @return directory in distributed cache
         */
        private static Path getCTOHCachePath(Configuration conf) {
            return new Path(conf.get(ConfProperty.CACHE_PATH.toString()));
        }

        /**
         * Gets directory for copying ctoh binaries in cache.
         *
         * @param conf Configuration property
         * @return directory in distributed cache
         * @throws IOException if cache-directory could not be created
         */
        private static Path getBinaryCachePath(Configuration conf) throws IOException {
            // The subdirectory of the cache path that receives the jar files, built with the "lib"
            // prefix.
            return HadoopUtils.getPreCacheSubdir(conf,
                    ConfProperty.CACHE_BINARY_DIR.toString(),
                    getCTOHCachePath(conf),
                    CTOH_BINARY_CACHE_SUBDIR_PREFIX);
        }

        /**
         * Uploads the configured library jars to the distributed cache.
         *
         * @param job The job.
         */
        public static void uploadCTOHJarsToCache(final Job job) throws IOException {
            final Configuration conf = job.getConfiguration();

            // upload jars if any
            HadoopUtils.uploadLocalJarsToCache(job, getBinaryCachePath(conf),
                    ConfProperty.getLibjars(conf));
        }
    }


    /**
     * Main method.
     *
     * @param args input arguments
     */
    public static void main(String[] args) {
        // Any throwable, including one raised while printing the banner, ends the process with
        // EXIT_UNCAUGHT_EXCEPTION.
        try {
            System.out.println(Ctoh.getBanner(""));
            System.exit(ToolRunner.run(new CtohDriver(), args));
        } catch (Throwable th) {
            th.printStackTrace();
            System.exit(EXIT_UNCAUGHT_EXCEPTION);
        }
    }
}
