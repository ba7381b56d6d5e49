/*
 * Stand-in for the loader library's FS102DataPumpWriter, which cannot be had here: stages the rows
 * in a temporary file and, on close, writes the stand-in datapump file (see FSDataPumpWriter) with
 * the staged rows behind its header, then deletes the temporary file.
 */
package oracle.hadoop.loader.lib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;

import oracle.hadoop.loader.database.ITable;
import oracle.sql.CharacterSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class FS102DataPumpWriter extends FSDataPumpWriter {
    private final FileSystem tmpFs;
    private final Path tmpFile;
    private final DataOutputStream tmpOut;

    public FS102DataPumpWriter(boolean closeOutput, DataOutputStream out, Configuration conf,
        Path tmpFile, GranuleMaker granuleMaker, String dbVersion, CharacterSet characterSet,
        String dpMetadata, GregorianCalendar calendar, String charsetName, String portString,
        String banner, ITable table) throws IOException {
        super(closeOutput, out, granuleMaker, dbVersion, characterSet, dpMetadata, calendar,
            charsetName, portString, banner, table);
        this.tmpFile = tmpFile;
        this.tmpFs = tmpFile.getFileSystem(conf);
        this.tmpOut = new DataOutputStream(tmpFs.create(tmpFile, true));
    }

    @Override
    public void write(byte[][] row) throws IOException {
        writeRow(tmpOut, row);
    }

    @Override
    public void close(boolean complete, Runnable progress) throws IOException {
        tmpOut.close();
        if (complete) {
            writeHeader(out);
            byte[] buffer = new byte[64 * 1024];
            try (InputStream staged = tmpFs.open(tmpFile)) {
                for (int n; (n = staged.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress.run();
                }
            }
            writeTrailer(out);
        }
        tmpFs.delete(tmpFile, false);
        closeOutput();
    }
}
