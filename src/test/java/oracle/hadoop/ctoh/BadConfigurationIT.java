/*
 * Checks how the copy command fails on bad input. Each bad setting must raise an exception whose
 * message holds the expected text, and no job output folder may appear. A column type the copy
 * does not take must end the job with EXIT_JOB_FAILURE, and the job report must still be written.
 * A datapump output that cannot take the files must give EXIT_DP_TRANSFER_FAILURE and leave the
 * dumps in the job output. Each case changes one thing in StandIn.copyConf's configuration, and
 * FailingRename lets moveDatapumpFiles run on its own against renames that fail.
 */
package oracle.hadoop.ctoh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.mapreduce.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BadConfigurationIT {
    /**
     * A new empty folder per test, so job-output exists only if a copy in that test made it.
     */
    @TempDir
    Path dir;

    /** Asserts that the copy with the change is refused with the message, before any job. */
    private void refused(String message, Consumer<Configuration> change) {
        // copyConf points the job output at dir/job-output, the folder the last assertion requires
        // to be absent.
        Configuration conf = StandIn.copyConf("TYPES", dir);
        change.accept(conf);
        // Any exception type passes. StandIn.copy returns ToolRunner.run directly, so a refusal
        // the driver throws reaches this lambda instead of becoming an exit value.
        Exception refusal = assertThrows(Exception.class, () -> StandIn.copy(conf));
        // The actual message is the failure text, so a mismatch shows what the copy really said.
        assertTrue(refusal.getMessage().contains(message), refusal.getMessage());
        // The expected message doubles as the failure text here, naming the case that got as far
        // as making output.
        assertFalse(Files.exists(dir.resolve("job-output")), message);
    }

    /**
     * Settings come in pairs of a name after the oracle.hadoop.ctoh. prefix and its value. For
     * example, set("columns", "id,v") sets oracle.hadoop.ctoh.columns to id,v.
     */
    private static Consumer<Configuration> set(String... settings) {
        return conf -> {
            // Steps by two; an odd count of settings throws ArrayIndexOutOfBoundsException once
            // the consumer runs.
            for (int i = 0; i < settings.length; i += 2) {
                conf.set("oracle.hadoop.ctoh." + settings[i], settings[i + 1]);
            }
        };
    }

    @Test
    void refusesBadConfigurationsBeforeAnyJob() throws Exception {
        // TYPES exists, so in every case but the last the refusal comes from the changed setting
        // and not from a missing table.
        StandIn.createTypesTable();

        // Passes only where the environment has no CP2HADOOP_HOME, since the message says neither
        // source was found.
        refused("Neither CP2HADOOP_HOME specified, nor oracle.hadoop.ctoh.home specified in conf",
            conf -> conf.unset("oracle.hadoop.ctoh.home"));
        refused("Property oracle.hadoop.ctoh.table not specified",
            conf -> conf.unset("oracle.hadoop.ctoh.table"));
        // A blank value is expected to count as not specified, the same as an absent one.
        refused("Property mapreduce.output.fileoutputformat.outputdir not specified",
            conf -> conf.set("mapreduce.output.fileoutputformat.outputdir", " "));
        refused("oracle.hadoop.ctoh.minFetchSize value must not be smaller than 1",
            set("minFetchSize", "0"));
        // Only minFetchSize is raised, to 200, so the test expects the initial fetch size used
        // when none is set to be below 200.
        refused("oracle.hadoop.ctoh.initialFetchSize must not be smaller than the value of property"
            + " oracle.hadoop.ctoh.minFetchSize", set("minFetchSize", "200"));
        // Likewise, the unset initial fetch size is expected to be above 99.
        refused("oracle.hadoop.ctoh.initialFetchSize must not be greater than the value of property"
            + " oracle.hadoop.ctoh.maxFetchSize", set("maxFetchSize", "99"));
        // One below the smallest accepted value, 256.
        refused("oracle.hadoop.ctoh.desiredByteFetchSize must not be smaller than 256",
            set("desiredByteFetchSize", "255"));
        refused("oracle.hadoop.ctoh.columns must be specified as oracle.hadoop.ctoh.columns.map is",
            set("columns.map", "a"));
        // The test expects id and ID to count as the same column name, and the message names the
        // _columns property, not columns.
        refused("oracle.hadoop.ctoh._columns has duplicate column names", set("columns", "id,ID"));
        // The mapped names a and A collide the same way.
        refused("oracle.hadoop.ctoh._columns.map has duplicate column names",
            set("columns", "id,v", "columns.map", "a,A"));
        // Two columns but only one mapped name.
        refused("must have an equal number of columns", set("columns", "id,v", "columns.map", "a"));
        // The lower-case table name comes back upper-cased under the CTOH schema in the message.
        refused("No Column in table CTOH.NO_SUCH_TABLE", set("table", "no_such_table"));
    }

    @Test
    void failsTheJobOnAColumnTypeItDoesNotCopy() throws Exception {
        // The timestamptz column is a type the copy does not take, while ID alone would copy.
        StandIn.execute("DROP TABLE IF EXISTS \"ZONED\"",
            "CREATE TABLE \"ZONED\" (\"ID\" numeric(9,0), \"AT\" timestamptz)",
            "INSERT INTO \"ZONED\" VALUES (1, now())");

        // Unlike the refusals, this case returns an exit value: the job runs and fails instead of
        // throwing before it starts.
        assertEquals(CtohDriver.EXIT_JOB_FAILURE, StandIn.copy(StandIn.copyConf("ZONED", dir)));

        // The report under job-output/_ctoh is still written after the failed job, counting no
        // rows.
        assertTrue(Files.readString(dir.resolve("job-output/_ctoh/jobReport.log"))
            .contains("RowCount: 0"));
    }

    @Test
    void keepsTheFilesWhereTheDatapumpOutputCannotTakeThem() throws Exception {
        StandIn.createTypesTable();
        // A plain file where the datapump output folder should be.
        Files.writeString(dir.resolve("file"), "not a folder");
        // taken already holds a file with a dump name; after both copies its content must be
        // unchanged.
        Files.createDirectories(dir.resolve("taken"));
        Files.writeString(dir.resolve("taken/dppart-m-00000.dmp"), "another dump");

        for (String output : new String[] {"file", "taken"}) {
            // Each case gets its own folder, so the job output of one copy does not count in the
            // other.
            Configuration conf = StandIn.copyConf("TYPES", dir.resolve("copy-to-" + output));
            conf.set("oracle.hadoop.ctoh.datapump.output", dir.resolve(output).toString());

            assertEquals(CtohDriver.EXIT_DP_TRANSFER_FAILURE, StandIn.copy(conf));

            // The one dump file the copy made must still be in its job output, not lost in the
            // failed transfer.
            assertEquals(1, CopyTableIT.dumpFiles(dir.resolve("copy-to-" + output + "/job-output"))
                .length);
        }
        assertEquals("another dump", Files.readString(dir.resolve("taken/dppart-m-00000.dmp")));
    }

    /** The local file system under a scheme of its own, where every rename fails and returns false. */
    public static class FailingRename extends RawLocalFileSystem {
        @Override
        public URI getUri() {
            // A scheme of its own keeps Hadoop's path check from refusing failing-rename: paths as
            // belonging to another file system, as it would under the file: URI of
            // RawLocalFileSystem.
            return URI.create("failing-rename:///");
        }

        @Override
        public boolean rename(org.apache.hadoop.fs.Path src, org.apache.hadoop.fs.Path dst) {
            // Fails by return value only, without throwing, so moveDatapumpFiles must check the
            // boolean to notice.
            return false;
        }
    }

    @Test
    void failsTheTransferWhenAFileIsNotMoved() throws Exception {
        // The job output is made by hand with one dump file, so no database or job is needed.
        Files.createDirectories(dir.resolve("job-output"));
        Files.writeString(dir.resolve("job-output/dppart-m-00000.dmp"), "dump");
        Configuration conf = new Configuration();
        // Maps the failing-rename scheme to FailingRename for file systems made from this
        // configuration.
        conf.setClass("fs.failing-rename.impl", FailingRename.class, FileSystem.class);
        conf.set("mapreduce.output.fileoutputformat.outputdir", "failing-rename://" + dir
            + "/job-output");
        conf.set("oracle.hadoop.ctoh.datapump.output", "failing-rename://" + dir + "/dump");

        Job job = Job.getInstance(conf);
        // The message names the file alone and the destination as a full URL.
        assertEquals("Failed to move dppart-m-00000.dmp to failing-rename://" + dir + "/dump",
            assertThrows(IOException.class, () -> new CtohDriver().moveDatapumpFiles(job))
                .getMessage());
    }
}
