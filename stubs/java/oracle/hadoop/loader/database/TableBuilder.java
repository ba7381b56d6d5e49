/*
 * Stand-in for the loader library's TableBuilder, which cannot be had here: collects the columns
 * of the table that datapump files are written for, with the database's type codes.
 */
package oracle.hadoop.loader.database;

import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.loader.lib.DPMetadata;

public class TableBuilder {
    private static final int CHARSET_FORM_NONE = 0;
    private static final int CHARSET_FORM_CHAR = 1;
    private static final int CHARSET_FORM_NCHAR = 2;

    private final String owner;
    private final String name;
    private final List<DPMetadata.Column> columns = new ArrayList<>();

    /**
     * @param context the database context
     * @param owner owner of the table
     * @param name name of the table
     * @param forDataPump unused: the table is always built for datapump files
     */
    public TableBuilder(DBContext context, String owner, String name, boolean forDataPump) {
        this.owner = owner;
        this.name = name;
    }

    private void add(String column, int dataType, int length, int precision, int scale,
        int charsetForm) {
        columns.add(new DPMetadata.Column(column, dataType, length, precision, scale, charsetForm));
    }

    public void addVarchar2(String column, int length, int charLength) {
        add(column, 1, length, 0, 0, CHARSET_FORM_CHAR);
    }

    public void addNVarchar2(String column, int length, int charLength) {
        add(column, 1, length, 0, 0, CHARSET_FORM_NCHAR);
    }

    public void addChar(String column, int length, int charLength) {
        add(column, 96, length, 0, 0, CHARSET_FORM_CHAR);
    }

    public void addNChar(String column, int length, int charLength) {
        add(column, 96, length, 0, 0, CHARSET_FORM_NCHAR);
    }

    public void addNumber(String column, int precision, int scale) {
        add(column, 2, 22, precision, scale, CHARSET_FORM_NONE);
    }

    public void addDate(String column) {
        add(column, 12, 7, 0, 0, CHARSET_FORM_NONE);
    }

    public void addRaw(String column, int length) {
        add(column, 23, length, 0, 0, CHARSET_FORM_NONE);
    }

    public void addBinaryFloat(String column) {
        add(column, 100, 4, 0, 0, CHARSET_FORM_NONE);
    }

    public void addBinaryDouble(String column) {
        add(column, 101, 8, 0, 0, CHARSET_FORM_NONE);
    }

    public void addTimestamp(String column, int scale) {
        add(column, 180, 11, 0, scale, CHARSET_FORM_NONE);
    }

    public void addIntervalYM(String column, int precision) {
        add(column, 182, 5, precision, 0, CHARSET_FORM_NONE);
    }

    public void addIntervalDS(String column, int precision, int scale) {
        add(column, 183, 11, precision, scale, CHARSET_FORM_NONE);
    }

    public void addClob(String column) {
        add(column, 112, 0, 0, 0, CHARSET_FORM_CHAR);
    }

    public void addNClob(String column) {
        add(column, 112, 0, 0, 0, CHARSET_FORM_NCHAR);
    }

    public void addBlob(String column) {
        add(column, 113, 0, 0, 0, CHARSET_FORM_NONE);
    }

    public void addRowID(String column) {
        add(column, 69, 10, 0, 0, CHARSET_FORM_NONE);
    }

    public void addURowID(String column) {
        add(column, 208, 4000, 0, 0, CHARSET_FORM_NONE);
    }

    /** @return the table with the columns added so far */
    public ITable createTable() {
        final DPMetadata metadata = new DPMetadata(owner, name, new ArrayList<>(columns));
        return new ITable() {
            @Override
            public List<IColumn> getColumns() {
                return new ArrayList<IColumn>(metadata.getColumns());
            }

            @Override
            public String getDPMetadata() {
                return metadata.toString();
            }
        };
    }
}
