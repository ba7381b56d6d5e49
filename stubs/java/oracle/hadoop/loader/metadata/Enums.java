/*
 * Stand-in for the loader library's Enums, which cannot be had here: the column types that table
 * metadata read from the database is sorted into.
 */
package oracle.hadoop.loader.metadata;

public final class Enums {

    private Enums() {
    }

    /** Column types, by the database's type names */
    public enum COL_TYPE {
        VARCHAR2, CHAR, NUMBER, DATE, RAW, BINARY_FLOAT, BINARY_DOUBLE, TIMESTAMP, TIMESTAMPTZ,
        TIMESTAMPLTZ, INTERVALYM, INTERVALDS, CLOB, BLOB, ROWID, UROWID, UNSUPPORTED
    }
}
