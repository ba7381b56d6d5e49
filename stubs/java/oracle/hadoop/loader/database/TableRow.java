/*
 * Stand-in for the loader library's TableRow, which cannot be had here: one row of a table as the
 * bytes of each column, in the encoding that oracle.sql.Datum keeps. A writer fills it by column
 * index; a datapump reader fills it from a file and reads the values back by column name.
 */
package oracle.hadoop.loader.database;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import oracle.hadoop.loader.OraLoaderException;
import oracle.sql.Datum;

public class TableRow {
    private final ITable table;
    private final Charset charset;
    private final byte[][] storage;
    private final Map<String, Integer> columnIndex = new HashMap<>();

    TableRow(ITable table, Charset charset) {
        this(table, table.getColumns(), charset);
    }

    /**
     * Makes a row to be read back by column name.
     *
     * @param columns the columns, in row order
     * @param charset the character set of the row's text
     */
    public TableRow(List<? extends IColumn> columns, Charset charset) {
        this(null, columns, charset);
    }

    private TableRow(ITable table, List<? extends IColumn> columns, Charset charset) {
        this.table = table;
        this.charset = charset;
        this.storage = new byte[columns.size()][];
        for (int i = 0; i < columns.size(); i++) {
            columnIndex.put(columns.get(i).getName(), i);
        }
    }

    public ITable getTable() {
        return table;
    }

    /** Stores the value's bytes, not copied; null for a null value. */
    public void setSharedBytes(int column, byte[] value) {
        storage[column] = value;
    }

    /**
     * Stores a text value in the row's character set.
     *
     * @throws OraLoaderException if the text cannot be written in that character set
     */
    public void setColumnValue(int column, InputField field) throws OraLoaderException {
        final String value = field.getString();
        if (value == null) {
            storage[column] = null;
            return;
        }
        try {
            ByteBuffer encoded = charset.newEncoder().encode(CharBuffer.wrap(value));
            byte[] bytes = new byte[encoded.remaining()];
            encoded.get(bytes);
            storage[column] = bytes;
        } catch (CharacterCodingException e) {
            throw new OraLoaderException("Value of column " + column + " cannot be written in "
                + charset, e);
        }
    }

    /** @return the number of bytes the column holds, 0 for null */
    public int getColumnSize(int column) {
        return storage[column] == null ? 0 : storage[column].length;
    }

    public byte[][] getColumnStorage() {
        return storage;
    }

    public boolean isNull(String columnName) {
        return storage[index(columnName)] == null;
    }

    public String getStringValue(String columnName) throws SQLException {
        return Datum.toText(value(columnName), charset);
    }

    public byte[] getBytes(String columnName) throws SQLException {
        return value(columnName);
    }

    public BigDecimal getBigDecimalValue(String columnName) throws SQLException {
        return parse(columnName, Datum::toBigDecimal, "number");
    }

    public Integer getIntegerValue(String columnName) throws SQLException {
        return parse(columnName, bytes -> Datum.toBigDecimal(bytes).intValueExact(), "integer");
    }

    public Long getLongValue(String columnName) throws SQLException {
        return parse(columnName, bytes -> Datum.toBigDecimal(bytes).longValueExact(), "long");
    }

    public Double getDoubleValue(String columnName) throws SQLException {
        return parse(columnName, Datum::toDouble, "double");
    }

    public Float getFloatValue(String columnName) throws SQLException {
        return parse(columnName, Datum::toFloat, "float");
    }

    public Timestamp getTimestampValue(String columnName) throws SQLException {
        return parse(columnName, Datum::toTimestamp, "timestamp");
    }

    private <T> T parse(String columnName, Function<byte[], T> parser, String type)
        throws SQLException {
        try {
            return parser.apply(value(columnName));
        } catch (RuntimeException e) {
            throw new SQLException("Column " + columnName + " holds no " + type, e);
        }
    }

    private int index(String columnName) {
        Integer index = columnIndex.get(columnName);
        if (index == null) {
            throw new IllegalArgumentException("No column " + columnName);
        }
        return index;
    }

    private byte[] value(String columnName) throws SQLException {
        byte[] value = storage[index(columnName)];
        if (value == null) {
            throw new SQLException("Column " + columnName + " is null");
        }
        return value;
    }
}
