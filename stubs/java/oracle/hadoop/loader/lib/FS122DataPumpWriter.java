/*
 * Stand-in for the loader library's FS122DataPumpWriter, which cannot be had here: writes the
 * stand-in datapump file (see FSDataPumpWriter) straight through to the output stream.
 */
package oracle.hadoop.loader.lib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;

import oracle.hadoop.loader.database.ITable;
import oracle.sql.CharacterSet;

public class FS122DataPumpWriter extends FSDataPumpWriter {

    public FS122DataPumpWriter(boolean closeOutput, DataOutputStream out,
        GranuleMaker granuleMaker, String dbVersion, CharacterSet characterSet, String dpMetadata,
        GregorianCalendar calendar, String charsetName, String portString, String banner,
        ITable table) throws IOException {
        super(closeOutput, out, granuleMaker, dbVersion, characterSet, dpMetadata, calendar,
            charsetName, portString, banner, table);
        writeHeader(out);
    }

    @Override
    public void write(byte[][] row) throws IOException {
        writeRow(out, row);
    }

    @Override
    public void close(boolean complete, Runnable progress) throws IOException {
        if (complete) {
            writeTrailer(out);
        }
        progress.run();
        closeOutput();
    }
}
