/*
 * Runs successful copies with settings other than the defaults. It checks how many datapump files
 * each copy makes and what the Spark datapump source reads back. The cases cover each splitter
 * with a where clause and its fallbacks to a single split, chosen and renamed columns, FS122 files
 * with another base name and extension, and a connection made through a TNS alias. ids reads rows
 * sorted by the first column, so it does not matter which file or split a row came from.
 */
package oracle.hadoop.ctoh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyOptionsIT {
    @TempDir
    Path dir;

    /** Copies the table with the settings into dir/name; asserts exit 0 and the files made. */
    private Path copy(String name, String table, int files, String... settings) throws Exception {
        Configuration conf = StandIn.copyConf(table, dir.resolve(name));
        for (int i = 0; i < settings.length; i += 2) {
            // Settings are full property names and values in pairs; an odd count throws
            // ArrayIndexOutOfBoundsException.
            conf.set(settings[i], settings[i + 1]);
        }
        assertEquals(CtohDriver.EXIT_SUCCESS, StandIn.copy(conf));
        Path output = dir.resolve(name).resolve("job-output");
        // Counts only files named by the base name and extension in use. With the defaults the
        // pattern is dppart-m-.*.dmp, which matches dppart-m-00000.dmp. The unescaped dot in the
        // extension matches any character.
        assertEquals(files, output.toFile().listFiles((parent, file) -> file.matches(
            conf.get("oracle.hadoop.ctoh.datapump.basename", "dppart") + "-m-.*"
                + conf.get("oracle.hadoop.ctoh.datapump.extension", ".dmp"))).length);
        return output;
    }

    private static List<Integer> ids(Path output) {
        return StandIn.read(output).stream().map(row -> ((Number) row.get(0)).intValue())
            .collect(Collectors.toList());
    }

    private static List<Integer> range(int from, int to) {
        // Both ends included: range(101, 2000) holds 1900 ids.
        return IntStream.rangeClosed(from, to).boxed().collect(Collectors.toList());
    }

    @Test
    void everySplitterCopiesEachRowOnce() throws Exception {
        // The 150-character pad widens each row, so the 2000 rows span many more storage blocks
        // than narrow rows would.
        String rows = " SELECT g, repeat('p', 150) FROM generate_series(1, 2000) g";
        StandIn.execute("DROP TABLE IF EXISTS \"MANY\", \"PARTED\", \"EMPTY\"",
            "CREATE TABLE \"MANY\" (\"ID\" numeric(9,0), \"PAD\" varchar(200))",
            "INSERT INTO \"MANY\"" + rows,
            "CREATE TABLE \"EMPTY\" (\"ID\" numeric(9,0))",
            "CREATE TABLE \"PARTED\" (\"ID\" numeric(9,0), \"PAD\" varchar(200))"
                + " PARTITION BY RANGE (\"ID\")",
            "CREATE TABLE \"PARTED_P1\" PARTITION OF \"PARTED\" FOR VALUES FROM (MINVALUE) TO (701)",
            "CREATE TABLE \"PARTED_P2\" PARTITION OF \"PARTED\" FOR VALUES FROM (701) TO (1401)",
            "CREATE TABLE \"PARTED_P3\" PARTITION OF \"PARTED\" FOR VALUES FROM (1401) TO (MAXVALUE)",
            "INSERT INTO \"PARTED\"" + rows);
        // Keeps ids 101 to 2000. Every splitter must apply the filter once and neither drop nor
        // repeat a row at split edges.
        String where = "\"ID\" > 100";

        // The block splitter is expected to make exactly as many files as maxSplits allows here,
        // 4.
        assertEquals(range(101, 2000), ids(copy("block", "MANY", 4,
            "oracle.hadoop.ctoh.maxSplits", "4", "oracle.hadoop.ctoh.whereClause", where)));
        assertEquals(range(101, 2000), ids(copy("row", "MANY", 3,
            "oracle.hadoop.ctoh.splitterType", "ROW_SPLITTER", "oracle.hadoop.ctoh.maxSplits", "3",
            "oracle.hadoop.ctoh.whereClause", where)));
        // The three partitions hold ids up to 700, 701 to 1400 and 1401 on. With maxSplits 2 they
        // must be spread over 2 files, and every row is read once.
        assertEquals(range(101, 2000), ids(copy("partition", "PARTED", 2,
            "oracle.hadoop.ctoh.splitterType", "PARTITION_SPLITTER",
            "oracle.hadoop.ctoh.maxSplits", "2", "oracle.hadoop.ctoh.whereClause", where)));
        // SINGLE_SPLITTER makes one file even though maxSplits allows 4.
        assertEquals(range(101, 2000), ids(copy("single", "MANY", 1,
            "oracle.hadoop.ctoh.splitterType", "SINGLE_SPLITTER", "oracle.hadoop.ctoh.maxSplits", "4",
            "oracle.hadoop.ctoh.whereClause", where)));
        // the fallbacks to one split
        assertEquals(range(1, 2000), ids(copy("unpartitioned", "MANY", 1,
            "oracle.hadoop.ctoh.splitterType", "PARTITION_SPLITTER",
            "oracle.hadoop.ctoh.maxSplits", "4")));
        // An empty table still gives one file, holding no rows.
        assertEquals(List.of(), ids(copy("empty", "EMPTY", 1, "oracle.hadoop.ctoh.maxSplits", "4")));
    }

    @Test
    void copiesTheNamedColumnsUnderTheirMappedNames() throws Exception {
        StandIn.createTypesTable();

        // The space and the lower case in "id, v" are expected to give the column names ID and V.
        Path columns = copy("columns", "TYPES", 1, "oracle.hadoop.ctoh.columns", "id, v");
        assertArrayEquals(new String[] {"ID", "V"}, load(columns).columns());
        // Columns are taken in the listed order and named in the same order. V becomes Key, kept
        // as written because it is quoted, and ID becomes LABEL, upper-cased.
        Path mapped = copy("mapped", "TYPES", 1, "oracle.hadoop.ctoh.columns", "v,id",
            "oracle.hadoop.ctoh.columns.map", "\"Key\",label");
        Dataset<Row> frame = load(mapped);
        assertArrayEquals(new String[] {"Key", "LABEL"}, frame.columns());
        // The row whose LABEL, the old ID, is 1 has V's value in the first column, Key: "één".
        assertEquals("één", frame.where("LABEL = 1").first().get(0));
    }

    private static Dataset<Row> load(Path output) {
        // Reads without StandIn.read's sorting, keeping the column order to check names.
        return StandIn.spark().read().format("oracle.hadoop.spark.datasource.datapump")
            .load(output.toString());
    }

    @Test
    void writesFs122FilesByBasenameAndExtensionIntoTheJobOutput() throws Exception {
        StandIn.createTypesTable();

        // The count in copy becomes the pattern types-m-.*.dp, so this asserts one file under the
        // new base name and extension.
        Path output = copy("fs122", "TYPES", 1, "oracle.hadoop.ctoh.datapumpType", "FS122",
            "oracle.hadoop.ctoh.datapump.basename", "types",
            "oracle.hadoop.ctoh.datapump.extension", ".dp");

        assertEquals(List.of(1, 2, 3), ids(output));
    }

    @Test
    void connectsThroughATnsAlias() throws Exception {
        StandIn.createTypesTable();
        // A tnsnames.ora whose alias CTOHDB leads to the same host, port and service that
        // copyConf's JDBC URL uses.
        Files.writeString(dir.resolve("tnsnames.ora"), "# stand-in database\nCTOHDB =\n"
            + "  (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = " + StandIn.HOST + ")(PORT = "
            + StandIn.PORT + "))\n    (CONNECT_DATA = (SERVICE_NAME = " + StandIn.DATABASE + ")))\n");

        // The blank JDBC URL leaves the alias as the only way to the database. It is given in
        // lower case against CTOHDB in the file and looked up in dir.
        Path output = copy("tns", "TYPES", 1, "oracle.hadoop.ctoh.jdbc.url", "",
            "oracle.hadoop.ctoh.connection.tnsEntry", "ctohdb",
            "oracle.hadoop.ctoh.connection.tnsAdmin", dir.toString());

        assertEquals(List.of(1, 2, 3), ids(output));
    }
}
