/*
 * Stand-in for the loader library's FSDataPumpWriter, which cannot be had here. The files it
 * writes are a plain stand-in, not the real datapump format:
 *   MAGIC; then five texts, each an int byte count and UTF-8 bytes: database version, character
 *   set name, port string, banner, table metadata (DPMetadata);
 *   each row: the byte ROW, then for each column an int byte count (-1 for null) and the bytes;
 *   the byte END; the granule list: an int count, then for each granule its offset from the
 *   first row, its byte count and its row count, all longs.
 * DataPumpMetadataReader and DPInputFormat read it back.
 */
package oracle.hadoop.loader.lib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import oracle.hadoop.loader.database.ITable;
import oracle.sql.CharacterSet;

public abstract class FSDataPumpWriter {
    static final byte[] MAGIC = "DPSTUB01".getBytes(StandardCharsets.US_ASCII);
    /** marks a row */
    public static final byte ROW = 1;
    /** marks the end of the rows */
    public static final byte END = 0;
    /** byte count of a null column */
    public static final int NULL_LENGTH = -1;

    private final boolean closeOutput;
    protected final DataOutputStream out;
    private final GranuleMaker granuleMaker;
    private final String[] header;
    // offset, bytes and rows of each granule
    private final List<long[]> granules = new ArrayList<>();
    private long rowBytes = 0;

    /**
     * @param closeOutput whether close() closes the output stream
     * @param characterSet the database character set, also named by charsetName
     * @param calendar unused: values arrive already encoded
     * @param table the table the rows belong to, described by dpMetadata
     */
    protected FSDataPumpWriter(boolean closeOutput, DataOutputStream out,
        GranuleMaker granuleMaker, String dbVersion, CharacterSet characterSet, String dpMetadata,
        GregorianCalendar calendar, String charsetName, String portString, String banner,
        ITable table) {
        this.closeOutput = closeOutput;
        this.out = out;
        this.granuleMaker = granuleMaker;
        this.header = new String[] {dbVersion, charsetName, portString, banner, dpMetadata};
    }

    /** Writes one row, its columns in table order, null for a null value. */
    public abstract void write(byte[][] row) throws IOException;

    /**
     * Finishes the file.
     *
     * @param complete false to close the streams without finishing the file
     * @param progress run while closing to report progress
     */
    public abstract void close(boolean complete, Runnable progress) throws IOException;

    protected void writeHeader(DataOutputStream to) throws IOException {
        to.write(MAGIC);
        for (String text : header) {
            byte[] bytes = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
            to.writeInt(bytes.length);
            to.write(bytes);
        }
    }

    protected void writeRow(DataOutputStream to, byte[][] row) throws IOException {
        long size = 1;
        for (byte[] value : row) {
            size += 4 + (value == null ? 0 : value.length);
        }
        long[] granule = granules.isEmpty() ? null : granules.get(granules.size() - 1);
        if (granule == null || granuleMaker.startsNewGranule(granule[1], size)) {
            granule = new long[] {rowBytes, 0, 0};
            granules.add(granule);
        }
        to.writeByte(ROW);
        for (byte[] value : row) {
            if (value == null) {
                to.writeInt(NULL_LENGTH);
            } else {
                to.writeInt(value.length);
                to.write(value);
            }
        }
        granule[1] += size;
        granule[2]++;
        rowBytes += size;
    }

    protected void writeTrailer(DataOutputStream to) throws IOException {
        to.writeByte(END);
        to.writeInt(granules.size());
        for (long[] granule : granules) {
            for (long field : granule) {
                to.writeLong(field);
            }
        }
    }

    protected void closeOutput() throws IOException {
        if (closeOutput) {
            out.close();
        } else {
            out.flush();
        }
    }
}
