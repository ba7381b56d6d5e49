package oracle.hadoop.ctoh;

import java.io.DataOutputStream;
import java.io.IOException;

import oracle.hadoop.loader.Utils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Writes the datapump-file and returns an instance of {@link DataPumpRecordWriter}.
 */
class DataPumpOutputFormat extends FileOutputFormat<NullWritable, TableRowValue> {

    // basename of each partial datapump-file
    private static final String TEMP_FILE_BASENAME = "partdp";
    // format of temp datapump-files
    private static final String TEMP_FILE_FORMAT = "dp";
    // extension of temp datapump-files.
    private static final String TEMP_FILE_EXTENSION = "tmp";
    // property holding the basename of output files
    static final String MR_OUTPUT_BASENAME_PROP = "mapreduce.output.basename";

    private String getFileName(TaskAttemptContext job, String format, String basename,
        String extension) {
        return Utils.generateFileName(job, format, basename, extension);
    }

    private Path getTmpFileDir(TaskAttemptContext tcontext) throws IOException {
        return ((FileOutputCommitter) getOutputCommitter(tcontext)).getWorkPath();
    }

    private Path getPathForOutputFile(Path dir, String fName) throws IOException {
        return new Path(dir, fName);
    }

    /**
     * Returns the temp file path
     *
     * @param tcontext task context
     * @return path for temp file
     * @throws IOException failure in getting path of temp files
     */
    private Path getTempFilePath(final TaskAttemptContext tcontext) throws IOException {
        // Construct the temp file name
        String tmpFileName = getFileName(tcontext, TEMP_FILE_FORMAT,
            getUniqueFile(tcontext, TEMP_FILE_BASENAME, TEMP_FILE_FORMAT),
            TEMP_FILE_EXTENSION);
        Path tmpFileDir = getTmpFileDir(tcontext);
        return getPathForOutputFile(tmpFileDir, tmpFileName);
    }


    /**
     * Gets datapump record writer.
     *
     * @param tContext task context
     * @param out output stream
     * @return DataPumpRecordWriter instance
     * @throws IOException if the temp file path cannot be determined
     */
    private DataPumpRecordWriter getDataPumpRecordWriter(final TaskAttemptContext tContext,
                                                             final DataOutputStream out)
                                                             throws IOException {
        // Only the FS102 writer needs a separate temp file in the work path. Every other type
        // writes straight to the output stream.
        if (ConfProperty.getDataPumpType(tContext.getConfiguration())
            == ConfProperty.DataPumpType.FS102) {
            Path path = getTempFilePath(tContext);
            return DataPumpRecordWriter.getFS102DataPumpRecordWriter(tContext.getConfiguration(), out, path);
        } else {
            return DataPumpRecordWriter.getFS122DataPumpRecordWriter(tContext.getConfiguration(), out);
        }
    }

    @Override
    public RecordWriter<NullWritable, TableRowValue> getRecordWriter(
                    TaskAttemptContext job) throws IOException, InterruptedException {
        Configuration conf = job.getConfiguration();
        // sets the basename used for output file name generation
        conf.set(MR_OUTPUT_BASENAME_PROP, ConfProperty.getDatapumpBasename(conf));

        Path file = getDefaultWorkFile(job, ConfProperty.getExtension(conf));
        FileSystem fs = file.getFileSystem(conf);
        // Passing false makes create fail rather than overwrite an existing file.
        FSDataOutputStream fd = fs.create(file,false);
        return getDataPumpRecordWriter(job, fd);
    }
}
