/*
 * Stand-in for the loader library's DataPumpMetadataReader, which cannot be had here: reads the
 * header of a stand-in datapump file (see FSDataPumpWriter) and leaves the stream at the first row.
 */
package oracle.hadoop.loader.lib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DataPumpMetadataReader {
    private final String charsetName;
    private final String tableMetadata;
    private final DPMetadata metadata;

    /**
     * @param in stream at the start of a datapump file; it is not closed
     * @throws IOException if the stream holds no datapump file
     */
    public DataPumpMetadataReader(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] magic = new byte[FSDataPumpWriter.MAGIC.length];
        data.readFully(magic);
        if (!Arrays.equals(magic, FSDataPumpWriter.MAGIC)) {
            throw new IOException("Not a datapump file");
        }
        String[] header = new String[5];
        for (int i = 0; i < header.length; i++) {
            byte[] bytes = new byte[data.readInt()];
            data.readFully(bytes);
            header[i] = new String(bytes, StandardCharsets.UTF_8);
        }
        charsetName = header[1];
        tableMetadata = header[4];
        metadata = DPMetadata.createDPMetadata(tableMetadata);
    }

    /** @return the table metadata text */
    public String getTableMetadata() {
        return tableMetadata;
    }

    /** @return the table metadata, parsed */
    public DPMetadata getMetadata() {
        return metadata;
    }

    /** @return the name of the database character set the rows' text is in */
    public String getCharsetName() {
        return charsetName;
    }

    /**
     * @param other reader of another file
     * @param compareOwnerName whether the table owners must match too
     * @return true if both files hold rows of the same table and columns
     */
    public boolean equals(DataPumpMetadataReader other, boolean compareOwnerName) {
        return metadata.describesSameTable(other.metadata, compareOwnerName);
    }
}
