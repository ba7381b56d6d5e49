package oracle.hadoop.ctoh;

import java.io.IOException;

import oracle.hadoop.ctoh.split.DBInputSplit;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Mapper that passes each row through unchanged, counts the rows read and writes a
 * report for the task-attempt.
 */
class CtohMapper extends Mapper<NullWritable, TableRowValue, NullWritable, TableRowValue> {

    // row-count for this mapper
    private long rowCount = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setup(Mapper.Context context) throws IOException, InterruptedException {
        // The count is reset in setup so that each task attempt starts from zero.
        super.setup(context);
        rowCount = 0;
    }

    @Override
    protected void map(NullWritable key, TableRowValue value, Mapper.Context context)
                        throws IOException, InterruptedException {
        // Rows flagged as zero-row-count are still written, but they are not counted.
        if (!value.isZeroRowCount()) {
            ++rowCount;
        }
        context.write(key, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
        // increments rowCount counter
        CtohReportUtil.incrementRowCountCounter(context, rowCount);

        // writes map-report for the task-attempt at path, {work-path}/_ctoh/{task-attempt-id}.log
        final DBInputSplit dbInputSplit = (DBInputSplit) context.getInputSplit();
        // The report is written to the task's work path, so it is committed with the task output.
        CtohReportUtil.writeMapReport(context, new CtohReportUtil.MapReport(dbInputSplit.getQuery(),
                dbInputSplit.getBindings(), rowCount));

        super.cleanup(context);
    }
};
