/*
 * A Hadoop input format that plans splits for reading one table over JDBC and gives each task a
 * record reader. getSplits reads the column list, schema, table name, maximum split count, where
 * clause and splitter type from the job configuration. It opens a client connection only for
 * planning and delegates to the factory chosen by the splitter type, with every factory receiving
 * the same arguments. SQL errors are wrapped in IOException to match the Hadoop signature.
 */
package oracle.hadoop.ctoh;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.ctoh.split.BlockSplitFactory;
import oracle.hadoop.ctoh.split.PartitionSplitFactory;
import oracle.hadoop.ctoh.split.RowSplitFactory;
import oracle.hadoop.ctoh.split.SingleSplitFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

class OjdbcInputFormat extends InputFormat<NullWritable,TableRowValue> {
    private static final Log LOG = LogFactory.getLog(OjdbcInputFormat.class);

    public RecordReader<NullWritable,TableRowValue>
        createRecordReader(
            InputSplit split, 
            TaskAttemptContext context) throws IOException, InterruptedException {
        // The split is not used here; the framework hands it to the reader's initialize method
        // afterwards.
        return new OjdbcRecordReader(context.getConfiguration());
    }

    public List<InputSplit> getSplits(JobContext job) throws IOException {
        Configuration conf = job.getConfiguration();
        ArrayList<String> columns;
        
        try {
            // Column lookup runs before the planning connection is opened, and its SQLException is
            // wrapped so getSplits only throws IOException.
            columns = ConfProperty.getColumns(conf);
        }
        catch (SQLException e) {
            throw new IOException("Failed to get column names", e);
        }
        String schemaName = ConfProperty.getSchema(conf);
        String tabname = ConfProperty.getTableName(conf);
        // Passed unchanged to whichever factory runs, as its upper limit on splits.
        int numOfSplitters = ConfProperty.getMaxSplits(conf);
        
        // The connection is closed as soon as the chosen factory returns or throws.
        try (Connection clientConnection = ConnectionUtil.getClientConnection(job)) {
            String whereClause = ConfProperty.getWhereClause(conf);
            ConfProperty.SplitterType splitterType = ConfProperty.getSplitterType(conf);

            switch (splitterType) {
                case BLOCK_SPLITTER:
                    return BlockSplitFactory.getDBInputSplit(
                        clientConnection, schemaName, 
                        tabname, columns, whereClause, 
                        numOfSplitters
                    );

                case ROW_SPLITTER:
                    return RowSplitFactory.getDBInputSplit(
                        clientConnection, schemaName,
                        tabname, columns, whereClause,
                        numOfSplitters
                    );

                case PARTITION_SPLITTER:
                    return PartitionSplitFactory.getDBInputSplit(
                        clientConnection, schemaName, 
                        tabname, columns, whereClause, 
                        numOfSplitters
                    );

                case SINGLE_SPLITTER:
                    return SingleSplitFactory.getDBInputSplit(
                        clientConnection, schemaName, 
                        tabname, columns, whereClause, 
                        numOfSplitters
                    );
                default:
                    // Reached only for a splitter type with no case above; no connection work is
                    // done for it.
                    throw new IOException("Unimplemented splitter type " + splitterType);
            }
        } 
        catch (SQLException e) {
            // The SQL message is copied into the IOException text and the cause is kept for the
            // stack trace.
            throw new IOException("Failed to get Splits due to " + e.getMessage(), e);
        }
    }

    
}
