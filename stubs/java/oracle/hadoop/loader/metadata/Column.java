/*
 * Stand-in for the loader library's metadata Column, which cannot be had here: a column of a table
 * as the database's dictionary describes it.
 */
package oracle.hadoop.loader.metadata;

public class Column {
    private final Enums.COL_TYPE columnType;
    private final boolean nationalCharset;
    private final int length;
    private final int charLength;
    private final int precision;
    private final int scale;

    Column(Enums.COL_TYPE columnType, boolean nationalCharset, int length, int charLength,
        int precision, int scale) {
        this.columnType = columnType;
        this.nationalCharset = nationalCharset;
        this.length = length;
        this.charLength = charLength;
        this.precision = precision;
        this.scale = scale;
    }

    public Enums.COL_TYPE getColumnType() {
        return columnType;
    }

    public boolean isNChar() {
        return nationalCharset;
    }

    public boolean isNClob() {
        return nationalCharset && columnType == Enums.COL_TYPE.CLOB;
    }

    public int getLength() {
        return length;
    }

    public int getCharLength() {
        return charLength;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }
}
