/*
 * Stand-in for the loader library's DPMetadata, which cannot be had here. It writes and parses the
 * table metadata text that the stand-in datapump files carry (see FSDataPumpWriter), one field a
 * line:
 *   OWNER=<owner>
 *   TABLE=<table>
 *   COLUMN=<type code>,<length>,<precision>,<scale>,<charset form>,<name>
 */
package oracle.hadoop.loader.lib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.loader.database.IColumn;

public class DPMetadata {
    private static final String OWNER = "OWNER=";
    private static final String TABLE = "TABLE=";
    private static final String COLUMN = "COLUMN=";

    private final String owner;
    private final String tableName;
    private final List<Column> columns;

    public DPMetadata(String owner, String tableName, List<Column> columns) {
        this.owner = owner;
        this.tableName = tableName;
        this.columns = columns;
    }

    /**
     * @param text metadata text as written by toString
     * @return the parsed metadata
     * @throws IOException if the text is not such metadata
     */
    public static DPMetadata createDPMetadata(String text) throws IOException {
        String owner = null;
        String tableName = null;
        List<Column> columns = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (line.startsWith(OWNER)) {
                owner = line.substring(OWNER.length());
            } else if (line.startsWith(TABLE)) {
                tableName = line.substring(TABLE.length());
            } else if (line.startsWith(COLUMN)) {
                String[] fields = line.substring(COLUMN.length()).split(",", 6);
                try {
                    columns.add(new Column(fields[5], Integer.parseInt(fields[0]),
                        Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                        Integer.parseInt(fields[3]), Integer.parseInt(fields[4])));
                } catch (RuntimeException e) {
                    throw new IOException("Invalid column in datapump metadata: " + line, e);
                }
            } else if (!line.isEmpty()) {
                throw new IOException("Invalid datapump metadata: " + line);
            }
        }
        if (tableName == null || columns.isEmpty()) {
            throw new IOException("Datapump metadata without table or columns");
        }
        return new DPMetadata(owner, tableName, columns);
    }

    public List<Column> getColumns() {
        return columns;
    }

    /**
     * @return true if both describe the same table and columns, owner included when asked
     */
    boolean describesSameTable(DPMetadata other, boolean compareOwnerName) {
        return columnsText().equals(other.columnsText())
            && (!compareOwnerName || String.valueOf(owner).equals(String.valueOf(other.owner)));
    }

    private String columnsText() {
        StringBuilder text = new StringBuilder(TABLE).append(tableName).append('\n');
        for (Column column : columns) {
            text.append(COLUMN).append(column.dataType).append(',').append(column.length)
                .append(',').append(column.precision).append(',').append(column.scale)
                .append(',').append(column.charsetForm).append(',').append(column.name)
                .append('\n');
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return OWNER + owner + '\n' + columnsText();
    }

    /** A column of the table */
    public static class Column implements IColumn {
        private final String name;
        private final int dataType;
        private final int length;
        private final int precision;
        private final int scale;
        private final int charsetForm;

        /**
         * @param charsetForm 1 for the database character set, 2 for the national one, else 0
         */
        public Column(String name, int dataType, int length, int precision, int scale,
            int charsetForm) {
            this.name = name;
            this.dataType = dataType;
            this.length = length;
            this.precision = precision;
            this.scale = scale;
            this.charsetForm = charsetForm;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getDataType() {
            return dataType;
        }

        /** @return the type code, as getDataType */
        public int getType() {
            return dataType;
        }

        public int getPrecision() {
            return precision;
        }

        public int getScale() {
            return scale;
        }
    }
}
