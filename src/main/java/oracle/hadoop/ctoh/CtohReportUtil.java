package oracle.hadoop.ctoh;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * CtohReportUtil handles job-report.
 *
 * Each task-attempt generates map-report, {task-attempt-id}.log at path,
 * {work-path}/_ctoh/{task-attempt-id}.log. It contains sql-query, bindings and
 * row-count.
 *
 * CtohDriver generates job-report, {job-output-dir}/_ctoh/jobReport.log using the
 * row-count counter.
 */
class CtohReportUtil {
    private static final Log LOG = LogFactory.getLog(CtohReportUtil.class);

    private CtohReportUtil() {}

    // Relative path for storing reports
    private static final Path CTOH_LOGS_REL_PATH = new Path("_ctoh");

    /**
     * Represents report for a task-attempt and contains the sql-query, bindings and
     * row-count.
     */
    static class MapReport {
        // sql query
        private String sqlQuery;
        // bindings that yielded this query
        private String[] bindings;
        // row-count
        private long rowCount;

        MapReport(final String sqlQuery, final String[] bindings, final long rowCount) {
            this.sqlQuery = sqlQuery;
            this.bindings = bindings;
            this.rowCount = rowCount;
        }

        void write(OutputStream os) throws IOException {
            // Closing the PrintStream also closes the supplied output stream, so the caller must
            // not use it afterwards.
            try (PrintStream ps = new PrintStream(os)) {
                ps.println(Ctoh.getBanner(""));
                ps.println("SQL Query: " + sqlQuery);

                ps.println();
                if (bindings != null) {
                    ps.print("Bindings: [");
                    for (int i = 0; i < bindings.length; ++i) {
                        if (i != 0) {
                            ps.print( ", " );
                        }
                        ps.print(bindings[i]);
                    }
                    ps.println("]");
                } else {
                    // print and not println is used here, but the println that follows ends the
                    // line.
                    ps.print("Bindings: null");
                }

                ps.println();
                ps.println("RowCount: " + rowCount);
                if (ps.checkError()) {
                    throw new IOException("Failed to write the map-report");
                }
            }
        }
    }

    // Name of group of all ctoh-counters
    private static final String COUNTER_GROUPNAME = "oracle.hadoop.ctoh.";

    // Name of row-count counter
    private static final String ROWCOUNT_COUNTER = "rowCountCounter";

    /**
     * Writes map-report for a task at path
     *
     * @param context task's context
     * @param mapReport containing data fields
     * @throws IOException if writing to log failed
     */
    static void writeMapReport(Mapper.Context context, final MapReport mapReport) throws IOException {
        // Each attempt has a unique ID, so each report file name is distinct. create(..., false)
        // fails if the file already exists.
        final String logFilePathName = context.getTaskAttemptID().toString() + ".log";
        final Path jobOutputDir
            = ((FileOutputCommitter) context.getOutputCommitter()).getWorkPath();
        final Path logsPath
            = new Path(jobOutputDir, CTOH_LOGS_REL_PATH);

        final Path logFilePath = new Path(logsPath, logFilePathName);
        if (LOG.isInfoEnabled()) {
            LOG.info("Path of Task-Attempt Report: " + logFilePath.toString());
        }

        try (final FSDataOutputStream fsdos = logFilePath
                .getFileSystem(context.getConfiguration()).create(logFilePath, false)) {
             mapReport.write(fsdos);
        }
    }

    /**
     * Increments counter value by the specified amount.
     *
     * @param context task's context
     * @param incr amount increment rowcount counter
     */
    static void incrementRowCountCounter(final Mapper.Context context, long incr) {
        // All map tasks add to one job-wide counter, which the driver reads after completion.
        Counter rowCountCounter = context.getCounter(COUNTER_GROUPNAME, ROWCOUNT_COUNTER);
        rowCountCounter.increment(incr);
    }

    /**
     * Gets the number of rows counted by the map tasks of the job.
     *
     * @param job mapreduce job for which the value is requested.
     * @return value of the row-count counter
     * @throws IOException if job status cannot be fetched.
     */
    static long getRowCountCounterValue(final Job job) throws IOException {
        return job.getCounters().findCounter(COUNTER_GROUPNAME, ROWCOUNT_COUNTER).getValue();
    }


    /**
     * Writes job-report at path, {job-output-dir}/_ctoh/jobReport.log.
     *
     * @param context job's context
     * @param jobReport containing data fields
     * @throws IOException if writing to jobReport-path failed
     */
    private static void writeJobReport(final JobContext context, final JobReport jobReport)
                                       throws IOException {
        final Path jobOutputDir = FileOutputFormat.getOutputPath(context);
        final Path logsDir = new Path(jobOutputDir, CTOH_LOGS_REL_PATH);
        final Path jobReportPath = new Path(logsDir, "jobReport.log");
        if (LOG.isInfoEnabled()) {
            LOG.info("Path of Job-Report: " + jobReportPath.toString());
        }

        try (final FSDataOutputStream fsdos = jobReportPath
                .getFileSystem(context.getConfiguration()).create(jobReportPath, false)) {
            jobReport.write(fsdos);
        }
    }

    /**
     * Attempts to write job-report and notes failure to logs.
     *
     * @param job the job
     * @return true if the job-report was written
     */
    static boolean writeJobReport(Job job) {
        // Failing either to read the counter or to write the report returns false instead of
        // throwing, so run() can still report the job result first.
        long rowCount = 0L;
        try {
            rowCount = CtohReportUtil.getRowCountCounterValue(job);
        } catch (IOException ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Failed to get rowCount", ex);
            }
            return false;
        }

        final JobReport jobReport = new JobReport(rowCount);
        try {
            CtohReportUtil.writeJobReport(job, jobReport);
        } catch (IOException ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Failed to write job-report", ex);
            }
            return false;
        }

        return true;
    }

    /**
     * Represents report for a job and contains only the count of rows.
     */
    static class JobReport {
        private long rowCount;

        JobReport(final long rowCount) {
            this.rowCount = rowCount;
        }

        void write(OutputStream os) throws IOException {
            try (PrintStream ps = new PrintStream(os)) {
                ps.println(Ctoh.getBanner(""));
                ps.println("RowCount: " + rowCount);
                if (ps.checkError()) {
                    throw new IOException("Failed to write the job-report");
                }
            }
        }
    }
}
