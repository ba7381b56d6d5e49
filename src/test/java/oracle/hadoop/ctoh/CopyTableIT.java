/*
 * Runs a full copy of TYPES with a separate datapump output. It checks that the dump moved out of
 * the job output and that the job report counts all three rows. It then applies the password steps
 * to a fresh job: the plain password must leave the configuration, and a cluster connection must
 * still open as the user. dumpFiles is shared with BadConfigurationIT.
 */
package oracle.hadoop.ctoh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;

import oracle.hadoop.utils.HadoopPasswordEncrypter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyTableIT {
    @TempDir
    Path dir;

    @Test
    void copiesEveryColumnTypeIntoTheDatapumpOutput() throws Exception {
        StandIn.createTypesTable();
        // The table is named in lower case and is expected to resolve to TYPES.
        Configuration conf = StandIn.copyConf("types", dir);
        conf.set("oracle.hadoop.ctoh.datapump.output", dir.resolve("dump").toString());

        assertEquals(CtohDriver.EXIT_SUCCESS, StandIn.copy(conf));

        // The one dump file is moved out of the job output, leaving none behind.
        assertEquals(1, dumpFiles(dir.resolve("dump")).length);
        assertEquals(0, dumpFiles(dir.resolve("job-output")).length);
        assertTrue(Files.readString(dir.resolve("job-output/_ctoh/jobReport.log"))
            .contains("RowCount: 3"));

        // the job's configuration as CtohDriver.handlePassword leaves it
        Job job = Job.getInstance(conf);
        HadoopPasswordEncrypter encrypter = ConnectionUtil.getPasswordEncrypter();
        // Encryption runs before populateCredentials, on the job's own configuration.
        encrypter.encryptPassword(job.getConfiguration());
        encrypter.populateCredentials(job);
        // The password property is removed, and no entry anywhere in the configuration may still
        // hold the plain password.
        assertNull(job.getConfiguration().get(ConfProperty.DB_PASSWORD.toString()));
        for (Map.Entry<String, String> entry : job.getConfiguration()) {
            assertFalse(entry.getValue().equals(StandIn.PASSWORD), entry.getKey());
        }
        try (Connection conn = ConnectionUtil.getClusterConnection(job)) {
            // The connection's schema is the user's name, which shows the password was recovered
            // from the job's credentials.
            assertEquals(StandIn.USER, conn.getSchema());
        }
    }

    static File[] dumpFiles(Path folder) {
        // File.listFiles returns null when the folder does not exist, so callers need the folder
        // to be there before taking length.
        return folder.toFile().listFiles((parent, name) -> name.matches("dppart.*\\.dmp"));
    }
}
