/*
 * Stand-in for the datapump input format, which cannot be had here: reads the rows of stand-in
 * datapump files (see oracle.hadoop.loader.lib.FSDataPumpWriter), one split a file.
 */
package oracle.hadoop.hive.datapump;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.lib.DPMetadata;
import oracle.hadoop.loader.lib.DataPumpMetadataReader;
import oracle.hadoop.loader.lib.FSDataPumpWriter;
import oracle.sql.CharacterSet;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class DPInputFormat extends FileInputFormat<NullWritable, DPRowWritable> {

    @Override
    protected boolean isSplitable(FileSystem fs, Path file) {
        return false;
    }

    @Override
    public RecordReader<NullWritable, DPRowWritable> getRecordReader(InputSplit split,
        JobConf job, Reporter reporter) throws IOException {
        Path file = ((FileSplit) split).getPath();
        FileSystem fs = file.getFileSystem(job);
        return new DPRecordReader(fs.open(file), fs.getFileStatus(file).getLen());
    }

    private static class DPRecordReader implements RecordReader<NullWritable, DPRowWritable> {
        private final FSDataInputStream file;
        private final long length;
        private final DPMetadata metadata;
        private final String charsetName;
        private final DataInputStream rows;
        private boolean end = false;

        DPRecordReader(FSDataInputStream file, long length) throws IOException {
            this.file = file;
            this.length = length;
            DataPumpMetadataReader header = new DataPumpMetadataReader(file);
            this.metadata = header.getMetadata();
            this.charsetName = header.getCharsetName();
            this.rows = new DataInputStream(new BufferedInputStream(file));
        }

        @Override
        public boolean next(NullWritable key, DPRowWritable value) throws IOException {
            if (end || rows.readByte() == FSDataPumpWriter.END) {
                end = true;
                return false;
            }
            TableRow row = value.getTableRow();
            byte[][] storage = row.getColumnStorage();
            for (int i = 0; i < storage.length; i++) {
                int size = rows.readInt();
                byte[] bytes = null;
                if (size != FSDataPumpWriter.NULL_LENGTH) {
                    bytes = new byte[size];
                    rows.readFully(bytes);
                }
                row.setSharedBytes(i, bytes);
            }
            return true;
        }

        @Override
        public NullWritable createKey() {
            return NullWritable.get();
        }

        @Override
        public DPRowWritable createValue() {
            return new DPRowWritable(new TableRow(metadata.getColumns(),
                CharacterSet.toJavaCharset(charsetName)));
        }

        @Override
        public long getPos() throws IOException {
            return file.getPos();
        }

        @Override
        public void close() throws IOException {
            rows.close();
        }

        @Override
        public float getProgress() throws IOException {
            return length == 0 ? 1.0f : Math.min(1.0f, file.getPos() / (float) length);
        }
    }
}
