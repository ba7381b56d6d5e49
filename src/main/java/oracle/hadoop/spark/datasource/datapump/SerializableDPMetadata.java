/*
 * Wraps a Data Pump metadata string so it can pass through Java serialization. The constructor
 * parses the string into a DPMetadata and builds a read-only map from column name to column.
 * Deserialization repeats that parse from the string alone. The getters expose both parsed forms.
 */
package oracle.hadoop.spark.datasource.datapump;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.hadoop.loader.lib.DPMetadata;

public class SerializableDPMetadata implements Serializable {
    private static final long serialVersionUID = 4277462371447950179L;
    private String m_data;
    private DPMetadata m_metadata;
    private Map<String, DPMetadata.Column> m_columnMap;


    public SerializableDPMetadata(String data) {
        this.m_data = data;
        try {
            this.m_metadata = DPMetadata.createDPMetadata(data);
        } catch (IOException e) {
            // A parse failure is rethrown unchecked, so callers see a RuntimeException wrapping
            // the IOException.
            throw new RuntimeException("Error creating datapump metadata ", e);
        }
        // Must run after parsing, since buildColumnMap reads m_metadata.
        m_columnMap = buildColumnMap();
    }

    private Map<String, DPMetadata.Column> buildColumnMap() {
        List<DPMetadata.Column> columns = this.m_metadata.getColumns();
        Map<String, DPMetadata.Column> map = new HashMap<>();
        for (DPMetadata.Column column : columns) {
            // When two columns share a name, the later one replaces the earlier in the map.
            map.put(column.getName(), column);
        }
        return Collections.unmodifiableMap(map);
    }

    // Only the raw metadata string is written; the parsed metadata and column map are rebuilt on read.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this.m_data);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.m_data = (String) in.readObject();
        // Unlike the constructor, a parse failure here propagates as a plain IOException from
        // deserialization.
        this.m_metadata = DPMetadata.createDPMetadata(this.m_data);
        this.m_columnMap = buildColumnMap();
    }

    public DPMetadata getMetadata() {
        return m_metadata;
    }

    public Map<String, DPMetadata.Column> getColumnMap() {
        return m_columnMap;
    }
}
