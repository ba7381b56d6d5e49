/*
 * Writes table rows produced by a MapReduce task into a Data Pump format stream, using either an
 * FS102 writer, which also gets a temporary path, or an FS122 writer, which does not. A static
 * factory method fixes the format type when the object is created. The underlying writer is built
 * lazily on the first write, from the metadata, database context and table carried by that first
 * row value, so every later row is written against that first table. close either closes only the
 * raw output stream when nothing was ever written, or closes the writer while reporting task
 * progress.
 */
package oracle.hadoop.ctoh;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.lib.FS102DataPumpWriter;
import oracle.hadoop.loader.lib.FS122DataPumpWriter;
import oracle.hadoop.loader.lib.FSDataPumpWriter;
import oracle.hadoop.loader.lib.MaxSizeGranuleMaker;
import oracle.sql.CharacterSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * This class is a generic Datapump Record Writer which uses
 * an appropriate version of the Datapump writer
 *
 */
class DataPumpRecordWriter extends RecordWriter<NullWritable, TableRowValue> {

    private static final Log LOG = LogFactory.getLog(DataPumpRecordWriter.class);
    /**
     * Underlying writer, null until the first write call creates it; close uses this null to tell
     * whether any write happened.
     */
    private FSDataPumpWriter fsdp;
    /**
     * Destination stream handed to the writer; close closes it directly only when no writer was
     * ever created.
     */
    private final DataOutputStream outStream;
    private final Configuration conf;
    private final ConfProperty.DataPumpType dpType;
    /**
     * Temporary path passed only to the FS102 writer; it stays null for the FS122 type.
     */
    private final Path tmpFile;
    /**
     * Counts rows handed to the underlying writer, not counting zero-row markers; it is only
     * logged at close.
     */
    private int rowCount = 0;

    /**
     * Private so each type is paired with the right fields: FS102 carries tmpFile, while the FS122
     * constructor leaves it null.
     */
    private DataPumpRecordWriter(
        Configuration conf,
        DataOutputStream outStream,
        Path tmpFile) {
        this.outStream = outStream;
        this.conf = conf;
        this.tmpFile = tmpFile;
        this.dpType = ConfProperty.DataPumpType.FS102;
    }

    private DataPumpRecordWriter(Configuration conf, DataOutputStream outStream) {
        this.outStream = outStream;
        this.conf = conf;
        this.dpType = ConfProperty.DataPumpType.FS122;
        this.tmpFile = null;
    }

    /**
     * Create an instance of DataPumpRecordWriter with FS102 version
     */
    public static DataPumpRecordWriter getFS102DataPumpRecordWriter(Configuration conf,
        DataOutputStream outStream, Path tmpFile) {
        return new DataPumpRecordWriter(conf, outStream, tmpFile);
    }

    /**
     * Create an instance of DataPumpRecordWriter with FS122 version
     */
    public static DataPumpRecordWriter getFS122DataPumpRecordWriter(Configuration conf,
        DataOutputStream outStream) {
        return new DataPumpRecordWriter(conf, outStream);
    }

    /**
     * Initialize the Datapump Writer based on the version set on the object.
     * @throws IOException
     */
    private void initializeDataPumpWriter(TableRowValue values) throws IOException {
        // There is an assumption that all splits read from the same table
        String dpMetadata = values.getDPMetadata();
        // The granule size read from configuration is the only input to the granule maker, which
        // both writer types receive.
        long grannuleSize = ConfProperty.getGrannuleSize(this.conf);
        MaxSizeGranuleMaker maker = new MaxSizeGranuleMaker(grannuleSize);
        String bannerHeader = Ctoh.getBannerHeader();
        DBContext dbContext = values.getDBContext();
        final String databaseProperty = dbContext
            .getDatabaseProperty(DBContext.DB_PROPERTY.DBVersion);
        final CharacterSet characterSet = CharacterSet.make(dbContext.getCharsetID(1, true));
        final String charsetName = dbContext.getCharsetName();
        final GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault(),
            Locale.US);
        final String portString = dbContext.getPortString();
        final ITable table = values.getTable();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Creating Datapump writer with following configuration");
            LOG.debug("Datapump Version: " + this.dpType.name());
            LOG.debug("CTOH Banner:-     " + bannerHeader);
            LOG.debug("DB Version:-      " + databaseProperty);
            LOG.debug("Charset Name:-    " + charsetName);
            LOG.debug("Port-String:-     " + portString);
        }

        // Branches on the type fixed at construction; only the FS102 writer also receives the
        // configuration and the temporary path.
        if (dpType == ConfProperty.DataPumpType.FS102) {
            this.fsdp = new FS102DataPumpWriter(
                true,
                outStream,
                conf,
                tmpFile,
                maker,
                databaseProperty,
                characterSet,
                dpMetadata,
                calendar,
                charsetName,
                portString,
                bannerHeader,
                table);
        } else if (dpType == ConfProperty.DataPumpType.FS122) {
            this.fsdp = new FS122DataPumpWriter(
                true,
                outStream,
                maker,
                databaseProperty,
                characterSet,
                dpMetadata,
                calendar,
                charsetName,
                portString,
                bannerHeader,
                table);
        } else {
            // Any other type value ends up here, so the first write fails with this IOException
            // before any row is written.
            throw new IOException("InCompatible Datapump Type Specified " + dpType.name());
        }
    }

    @Override
    public void write(NullWritable key, TableRowValue values) throws IOException {
        // The first call initializes even when its value is a zero-row marker, so a task that only
        // receives such a marker still gets a writer, and close then closes that writer instead of
        // only the stream.
        if (null == this.fsdp) {
            LOG.info("Initialize DataPump Writer");
            this.initializeDataPumpWriter(values);
        }

        // Checked after initialization so a zero-row value can still supply the metadata that
        // creates the writer, while it adds nothing to rowCount and writes no column data.
        if (values.isZeroRowCount()) {
            return;
        }
        this.rowCount++;
        this.fsdp.write(values.getColumnStorage());

    }

    @Override
    public void close(final TaskAttemptContext context) throws IOException, InterruptedException {
        if (LOG.isInfoEnabled()) {
            LOG.info("Number of Rows Written: " + this.rowCount);
        }
        
        // With no write there is no writer to close, and only the output stream is closed.
        if(null == this.fsdp) {
            LOG.info("Called close() before write()");
            outStream.close();
            return;
        }

        LOG.info("Close Record Writer");
        // Report progress while the writer is closing.
        this.fsdp.close(true, new Runnable() {
            @Override
            public void run() {
                context.progress();
            }
        });

    }

}
