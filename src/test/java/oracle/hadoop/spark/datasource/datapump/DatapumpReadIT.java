/*
 * Reads copies back through the Spark datapump source. It checks the schema inferred from the
 * files, every value of the three TYPES rows for both datapump types, a given schema with a column
 * selection, and the refusals for a folder of mixed tables, an empty folder and a missing path.
 * copy sends each table's dump files to the shared folder dir/dump, so a second copy adds its
 * files next to the first.
 */
package oracle.hadoop.spark.datasource.datapump;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.IntStream;

import oracle.hadoop.ctoh.StandIn;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DatapumpReadIT {
    private static final String FORMAT = "oracle.hadoop.spark.datasource.datapump";

    @TempDir
    Path dir;

    private Path copy(String table, String... settings) throws Exception {
        Configuration conf = StandIn.copyConf(table, dir.resolve(table));
        conf.set("oracle.hadoop.ctoh.datapump.output", dir.resolve("dump").toString());
        for (int i = 0; i < settings.length; i += 2) {
            conf.set(settings[i], settings[i + 1]);
        }
        // Exit value 0 here marks a successful copy.
        assertEquals(0, StandIn.copy(conf));
        return dir.resolve("dump");
    }

    private static DataFrameReader reader() {
        return StandIn.spark().read().format(FORMAT);
    }

    private static Object[] values(Row row) {
        // Turns a row into an array. assertArrayEquals compares nested byte arrays element by
        // element, not by identity.
        return IntStream.range(0, row.size()).mapToObj(row::get).toArray();
    }

    @ParameterizedTest
    @ValueSource(strings = {"FS102", "FS122"})
    void readsBackEveryValueOfTheCopiedTable(String datapumpType) throws Exception {
        StandIn.createTypesTable();
        Path dump = copy("TYPES", "oracle.hadoop.ctoh.datapumpType", datapumpType);

        // The cached FileSystem is taken before the load and compared after it. Reading must leave
        // the same cached instance, neither closed nor replaced.
        FileSystem cached = FileSystem.get(StandIn.spark().sparkContext().hadoopConfiguration());
        Dataset<Row> frame = reader().load(dump.toString());

        assertSame(cached, FileSystem.get(StandIn.spark().sparkContext().hadoopConfiguration()));
        // Column types expected from the files. NUMBER(9,0) becomes IntegerType, NUMBER(15,0)
        // LongType, and NUMBER without precision FloatType. DATE becomes DateType, RAW, BLOB and
        // ROWID become BinaryType, and both intervals become strings.
        assertEquals(new StructType().add("ID", DataTypes.IntegerType)
            .add("V", DataTypes.StringType).add("C", DataTypes.StringType)
            .add("N", DataTypes.createDecimalType(12, 2)).add("L", DataTypes.LongType)
            .add("F", DataTypes.FloatType).add("D", DataTypes.DateType)
            .add("TS", DataTypes.TimestampType).add("R", DataTypes.BinaryType)
            .add("B", DataTypes.BinaryType).add("CL", DataTypes.StringType)
            .add("BF", DataTypes.FloatType).add("BD", DataTypes.DoubleType)
            .add("YM", DataTypes.StringType).add("DS", DataTypes.StringType)
            .add("RID", DataTypes.BinaryType), frame.schema());
        List<Row> rows = StandIn.read(dump);
        assertEquals(3, rows.size());
        // C char(4) comes back padded as "ab  ". The year-month interval reads "1 year 2 mons",
        // and the ROWID reads as the ASCII bytes of its text, (7,8).
        assertArrayEquals(new Object[] {1, "één", "ab  ", new BigDecimal("1234.50"),
            123456789012345L, 0.5f, Date.valueOf("2021-03-04"),
            Timestamp.valueOf("2021-03-04 05:06:07.891234"), new byte[] {0, (byte) 0xff},
            new byte[] {(byte) 0xca, (byte) 0xfe}, "clob ü", 1.25f, 2.5e-300, "1 year 2 mons",
            "3 days 04:05:06.5", "(7,8)".getBytes(StandardCharsets.US_ASCII)},
            values(rows.get(0)));
        assertArrayEquals(new Object[] {2, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null}, values(rows.get(1)));
        // The empty string in V stays "" rather than null, and the empty bytea becomes an empty
        // byte array.
        assertArrayEquals(new Object[] {3, "", "wxyz", new BigDecimal("-0.01"), -1L, -12.75f,
            Date.valueOf("1999-12-31"), Timestamp.valueOf("2000-01-01 00:00:00"), new byte[0],
            new byte[] {1}, "x".repeat(5000), -1.5f, 1.0, "-3 mons", "-00:00:01",
            "(0,1)".getBytes(StandardCharsets.US_ASCII)}, values(rows.get(2)));
    }

    @Test
    void usesTheGivenSchemaAndTheSelectedColumns() throws Exception {
        StandIn.createTypesTable();
        Path dump = copy("TYPES");
        StructType schema = new StructType().add("V", DataTypes.StringType)
            .add("ID", DataTypes.IntegerType);

        // The given schema lists V before ID and must be used as it stands, not inferred.
        Dataset<Row> frame = reader().schema(schema).load(dump.toString());

        assertEquals(schema, frame.schema());
        // Selecting by name reorders the columns to ID, V for the row with ID 1.
        Row row = frame.select("ID", "V").where("ID = 1").first();
        assertArrayEquals(new Object[] {1, "één"}, values(row));
    }

    @Test
    void refusesMixedTablesAndPathsWithoutDatapumpFiles() throws Exception {
        StandIn.createTypesTable();
        StandIn.execute("DROP TABLE IF EXISTS \"OTHER\"",
            "CREATE TABLE \"OTHER\" (\"ID\" numeric(9,0))", "INSERT INTO \"OTHER\" VALUES (1)");
        Path dump = copy("TYPES");
        // The other base name keeps OTHER's files from taking the TYPES files' names in the shared
        // dump folder.
        copy("OTHER", "oracle.hadoop.ctoh.datapump.basename", "other");

        String mixed = assertThrows(RuntimeException.class, () -> reader().load(dump.toString()))
            .getMessage();
        // Files of two tables under one path are refused as a whole.
        assertTrue(mixed.contains("It must be the same in all files"), mixed);

        Files.createDirectory(dir.resolve("empty"));
        // An existing but empty folder and a missing path give messages that differ: "under path"
        // against "in path".
        assertTrue(assertThrows(RuntimeException.class,
            () -> reader().load(dir.resolve("empty").toString())).getMessage()
            .startsWith("No datapump files found under path"));
        assertTrue(assertThrows(RuntimeException.class,
            () -> reader().load(dir.resolve("missing").toString())).getMessage()
            .startsWith("No datapump files found in path"));
    }
}
