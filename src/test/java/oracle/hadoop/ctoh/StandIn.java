package oracle.hadoop.ctoh;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * What the tests share: the stand-in database (stubs/start-db.sh), reached with the settings a user
 * gives, the copy command as a user runs it, and a local Spark session that reads its files.
 */
public final class StandIn {
    /**
     * Each setting comes from the environment; an unset or empty variable gives the default.
     */
    public static final String HOST = setting("CTOH_DB_HOST", "localhost");
    public static final String PORT = setting("CTOH_DB_PORT", "5432");
    public static final String DATABASE = setting("CTOH_DB_NAME", "ctoh");
    public static final String USER = setting("CTOH_DB_USER", "CTOH");
    public static final String PASSWORD = setting("CTOH_DB_PASSWORD", "ctoh");

    /**
     * Set once by the synchronized spark() and shared by every test in the JVM.
     */
    private static SparkSession spark;

    private StandIn() {
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** Runs statements on the stand-in database as the user, past the driver under test. */
    public static void execute(String... sql) throws SQLException {
        // Each call opens a new connection; the statements run in order, and the first failure
        // stops the rest.
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT
                + "/" + DATABASE, USER, PASSWORD);
             Statement statement = conn.createStatement()) {
            for (String each : sql) {
                statement.execute(each);
            }
        }
    }

    /**
     * Recreates the table TYPES, with a column of each type the copy takes: ID NUMBER(9,0),
     * V VARCHAR2, C CHAR, N NUMBER(12,2), L NUMBER(15,0), F NUMBER, D DATE, TS TIMESTAMP, R RAW,
     * B BLOB, CL CLOB, BF BINARY_FLOAT, BD BINARY_DOUBLE, YM and DS the two INTERVALs, RID ROWID;
     * row 1 holds values, row 2 nulls, row 3 edge values.
     */
    public static void createTypesTable() throws SQLException {
        // Dropping the table first lets every test recreate it; row 3 holds an empty string and
        // bytea, and 5000 characters of text.
        execute("DROP TABLE IF EXISTS \"TYPES\"",
            "CREATE TABLE \"TYPES\" (\"ID\" numeric(9,0), \"V\" varchar(20), \"C\" char(4),"
                + " \"N\" numeric(12,2), \"L\" numeric(15,0), \"F\" numeric, \"D\" timestamp(0),"
                + " \"TS\" timestamp(6), \"R\" bytea, \"B\" blob, \"CL\" text, \"BF\" real,"
                + " \"BD\" double precision, \"YM\" interval year to month,"
                + " \"DS\" interval day to second, \"RID\" tid)",
            "INSERT INTO \"TYPES\" VALUES (1, 'één', 'ab', 1234.50, 123456789012345, 0.5,"
                + " '2021-03-04 05:06:07', '2021-03-04 05:06:07.891234', '\\x00ff', '\\xcafe',"
                + " 'clob ü', 1.25, 2.5e-300, '1 year 2 months', '3 days 04:05:06.5', '(7,8)'),"
                + " (2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,"
                + " NULL, NULL),"
                + " (3, '', 'wxyz', -0.01, -1, -12.75, '1999-12-31 23:59:59', '2000-01-01 00:00:00',"
                + " '\\x', '\\x01', repeat('x', 5000), -1.5, 1.0, '-3 months', '-00:00:01', '(0,1)')");
    }

    /** @return the configuration that copies the table into dir/job-output */
    public static Configuration copyConf(String table, Path dir) {
        Configuration conf = new Configuration();
        // The JVM needs the ctoh.home system property; Configuration.set refuses a null value.
        conf.set("oracle.hadoop.ctoh.home", System.getProperty("ctoh.home"));
        conf.set("oracle.hadoop.ctoh.jdbc.url", "jdbc:oracle:thin:@//" + HOST + ":" + PORT + "/"
            + DATABASE);
        conf.set("oracle.hadoop.ctoh.connection.username", USER);
        conf.set("oracle.hadoop.ctoh.connection.password", PASSWORD);
        conf.set("oracle.hadoop.ctoh.table", table);
        conf.set("mapreduce.output.fileoutputformat.outputdir", dir.resolve("job-output").toString());
        return conf;
    }

    /** @return the exit value of the copy command; an exception stands for EXIT_UNCAUGHT_EXCEPTION */
    public static int copy(Configuration conf) throws Exception {
        // With no arguments, ToolRunner passes the configuration to the driver as given.
        return ToolRunner.run(conf, new CtohDriver(), new String[0]);
    }

    public static synchronized SparkSession spark() {
        // Two local threads, no web UI; the session stays open for the later tests.
        if (spark == null) {
            spark = SparkSession.builder().master("local[2]").appName("ctoh-tests")
                .config("spark.ui.enabled", "false").getOrCreate();
        }
        return spark;
    }

    /** @return the rows of the datapump files under path, ordered by their first column */
    public static List<Row> read(Object path) {
        // Comparing as double orders the first column whatever numeric type it is read as; every
        // row is collected first.
        return spark().read().format("oracle.hadoop.spark.datasource.datapump").load(path.toString())
            .collectAsList().stream().sorted((a, b) -> Double.compare(((Number) a.get(0))
                .doubleValue(), ((Number) b.get(0)).doubleValue())).collect(Collectors.toList());
    }
}
