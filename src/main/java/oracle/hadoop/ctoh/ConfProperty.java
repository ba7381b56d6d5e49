package oracle.hadoop.ctoh;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * Copy-to-hadoop configuration properties
 * This enumeration contains the properties used internally by the Java
 * Map-Reduce program and FileSystem implementation
 * 
 */
public enum ConfProperty
{

  /** fully-qualified name of the table (schema.name) */
  TABLENAME("oracle.hadoop.ctoh.table", true),

  /** Normalized schema.name of the table */
  NORM_TABLENAME("oracle.hadoop.ctoh._table", false),

  /** Maximum splits. Actual splits computed should be less than or equal to this number */
  MAXSPLITS("oracle.hadoop.ctoh.maxSplits", true),

  /** User defined Columns for the Table */
  USER_COLUMNS("oracle.hadoop.ctoh.columns", false),

  /** Columns for the table */
  COLUMNS("oracle.hadoop.ctoh._columns", false),

  /** Where clause */
  WHERE_CLAUSE("oracle.hadoop.ctoh.whereClause", false),

  /**
   * User defined and Mapped Columns in the Job configuration
   *
   */
  USER_COLUMNS_MAP("oracle.hadoop.ctoh.columns.map", false),

  /**
   * Mapped Columns in the Job configuration
   * Mapping a user defined column name to an undefined one. For example,
   * X as "XX",
   * Y as "YY",
   * table_c as "_c0",
   * table_c as "_c1"
   * 
   * NOTE: It is assumed that left-hand side names are valid SQL Identifiers
   * 
   */
  COLUMNS_MAP("oracle.hadoop.ctoh._columns.map", false),

  /**
   * The schema of the table, used to generate DI Avro. This will be set by MR
   * task the Job object and read by MR split method
   * 
   */
  SCHEMA("oracle.hadoop.ctoh._schema", false),

  /** Splitter type */
  SPLITTER_TYPE("oracle.hadoop.ctoh.splitterType", true),

  /** Property: RowsPerSplitter */
  ROWS_PER_SPLITTER("oracle.hadoop.ctoh.rowsPerSplit", false),

  /** JDBC URL property */
  JDBC_URL("oracle.hadoop.ctoh.jdbc.url", false),

  /** Suppose to be used only in the local mode */
  DB_USER("oracle.hadoop.ctoh.connection.username", false),

  /** Suppose to be used only in the local mode */
  DB_PASSWORD("oracle.hadoop.ctoh.connection.password", false),

  /** Suppose to be used only in the local mode */
  DB_ENCRYPTED_PASSWORD("oracle.hadoop.ctoh.connection.encrypted.password", false),

  /** System Identifier used in the password encryption */
  DB_SYSTEM_ID("oracle.hadoop.ctoh.connection.systemId", false),

  /** tns entry. Applicable only if the database server is enabled for wallet */
  TNS_ENTRY("oracle.hadoop.ctoh.connection.tnsEntry", false),

  /**
   * Where the TNSNames.ora file is located. Preferrably this path is available
   * on every node in the cluster.
   */
  TNS_ADMIN("oracle.hadoop.ctoh.connection.tnsAdmin", false),

  /** Where the wallet file is located */
  WALLET_LOC("oracle.hadoop.ctoh.connection.walletLoc", false),

  /**
   * Where the TNSNames.ora file is located. Preferrably this path is available
   * on every node in a cluster.
   */
  CLUSTER_TNS_ADMIN("oracle.hadoop.ctoh.connection.clusterTnsAdmin", false),

  /**
   * Where the wallet file is located on a Cluster. Preferrably this path is
   * available
   * on every node in a cluster.
   */
  CLUSTER_WALLET_LOC("oracle.hadoop.ctoh.connection.clusterWalletLoc", false),

  /** Kerberos principal used fot the secure cluster */
  KRB_PRINCIPAL("oracle.hadoop.ctoh.kerberos.principal", false),

  /** Location of the Kerberos configuration file */
  KRB_CONF("oracle.hadoop.ctoh.kerberos.confPath", false),

  /** Location of the Kerberos ticket cache */
  KRB_TICKETCACHE("oracle.hadoop.ctoh.kerberos.ticketCache", false),

  /**
   * The service callback for token renewal.
   */
  KRB_CALLBACK("oracle.hadoop.ctoh.kerberos.callback", false),

  /** min fetch size */
  MIN_FETCHSIZE("oracle.hadoop.ctoh.minFetchSize", false),

  /** initial fetch size */
  INITIAL_FETCHSIZE("oracle.hadoop.ctoh.initialFetchSize", false),

  /** user defined maximum fetch size */
  MAX_FETCHSIZE("oracle.hadoop.ctoh.maxFetchSize", false),

  /** desired fetch size in byte */
  DESIRE_BYTE_FETCHSIZE("oracle.hadoop.ctoh.desiredByteFetchSize", false),

  /**
   * Datapump type (FS102 or FS122)
   */
  DATAPUMP_TYPE("oracle.hadoop.ctoh.datapumpType", false),

  /** granule size of the generated datapump file */
  GRANULE_SIZE("oracle.hadoop.ctoh.output.granuleSize", false),

  /**
   * Time zone set for the session. The default value is LOCAL.
   *
   */
  SESSION_TIMEZONE("oracle.hadoop.ctoh.connection.sessionTimezone", false),

  /** Hadoop output dir */
  HADOOP_JOB_OUTPUT_DIR("mapreduce.output.fileoutputformat.outputdir", true),

  /**
   * Data pump output directory, file basename and file extension
   */
  DATAPUMP_OUTPUT("oracle.hadoop.ctoh.datapump.output", false),
  /**
   * Only DATAPUMP_OUTPUT carries the Javadoc above; the basename and extension are read with
   * defaults "dppart" and ".dmp" when unset.
   */
  DATAPUMP_BASENAME("oracle.hadoop.ctoh.datapump.basename", false),
  DATAPUMP_EXTENSION("oracle.hadoop.ctoh.datapump.extension", false),

  /** CTOH binary home, ctoh-hadoop jar file is located here */
  HOME("oracle.hadoop.ctoh.home", true),

  /** Local cache path */
  CACHE_PATH("oracle.hadoop.ctoh.cachePath", true),

  /** Location of ctoh-hadoop jar file  */
  LIBJARS("oracle.hadoop.ctoh.libjars", true),

  /** Cache the binary in a directory and not on hdfs */
  CACHE_BINARY_DIR("oracle.hadoop.ctoh.cacheBinaryDir", false);

  /** Logger */
  private final static Log LOG = LogFactory.getLog(ConfProperty.class);

  /** all the properties start with prefix oracle.hadoop.ctoh. */
  static final String CTOH_NS = "oracle.hadoop.ctoh.";

  /** property name */
  private final String propertyName;

  /** is the property mandatory */
  private final boolean isRequired;

  /** toString */
  @Override
  public String toString()
  {
    // The enum's string form is the configuration key itself, so every conf.get/set in this file
    // passes toString() as the key. Changing this breaks every lookup.
    return this.propertyName;
  }

  /**
   * Constructor
   * @param propertyName property name
   * @param isRequired true if the property required
   */
  ConfProperty(String propertyName, boolean isRequired)
  {

    // The property name doubles as the configuration key, so two constants with the same name
    // would read and write the same value.
    this.propertyName = propertyName;
    this.isRequired = isRequired;
  }

  /** Datapump type */
  static enum DataPumpType
  {
    FS102,

    FS122
  };

  /** Splitter type */
  static enum SplitterType
  {
    /** split based on block ID */
    BLOCK_SPLITTER,

    /** split based on row range in a block */
    ROW_SPLITTER,

    /** split based on partition */
    PARTITION_SPLITTER,

    /** split the entire table */
    SINGLE_SPLITTER

  };

  /**
   * Validate the configuration properties. Throw Exception if any problems
   * with the property
   * 
   * @param config cluster configuration
   * @throws SQLException
   */
  static void checkConfProperties(Configuration config)
      throws SQLException
  {
    // Check if required properties are missing
    checkRequiredProperties(config);

    // Check if the FetchSize values are valid
    checkFetchSizeProperties(config);
  }

  /**
   * Check if required properties are missing. If any of the required property
   * is missing then throw an exception
   * 
   * @param conf hadoop configuration
   * @throws SQLException
   */
  private static void checkRequiredProperties(Configuration conf)
      throws SQLException
  {
    String pvalue;

    // Every constant built with isRequired true is checked, which includes the Hadoop output
    // directory key as well as the oracle.hadoop.ctoh.* ones.
    for (ConfProperty prop : ConfProperty.values())
    {
      if (prop.isRequired)
      {
        // A value made only of whitespace counts as missing, so "  " fails the check just as an
        // absent key does.
        if (((pvalue = conf.get(prop.toString())) == null) || (pvalue.trim().length() == 0))
        {
          if (LOG.isErrorEnabled())
            LOG.error("Property " + prop + " is required. Please set the property and try again");

          // Checking stops at the first missing required property, in declaration order, so only
          // one property is reported per call.
          throw new SQLException("Property " + prop + " not specified");
        }

      }
    }
  }

  /**
   * Check the size of the fetch size properties. if any of the fetch property
   * doesnt have desire values, throw an exception.
   * 
   * Right now, the for fetchsize limit are
   * - 1 <= min fetch
   * - min fetch <= initial fetch
   * - initial fetch <= max fetch
   * - 256 <= desired fetch.
   * 
   * @param conf - hadoop configuration
   * @throws SQLException - for any error
   */
  private static void checkFetchSizeProperties(Configuration conf)
      throws SQLException
  {

    // All four values fall back to Default when unset; the defaults 1, 100, 2000 and 65536 bytes
    // pass every check below.
    int minFetch = getMinFetchSize(conf);
    int maxFetch = getMaxFetchSize(conf);
    int initFetch = getInitialFetchSize(conf);
    int desiredInByte = getDesireByteFetchSize(conf);

    String errorMsg;

    // The checks run in order and the first failure throws, so a later bad value is reported only
    // once the earlier ones pass.
    if (minFetch < 1)
    {
      errorMsg = "Property " + MIN_FETCHSIZE + " value must not be smaller than 1, but its value is " + minFetch + ".";
      if (LOG.isErrorEnabled())
        LOG.error(errorMsg);

      throw new SQLException(errorMsg);
    }

    // Together with the next check this gives the chain 1 <= min <= initial <= max. For example,
    // min 10, initial 5 fails here even if max is fine.
    if (initFetch < minFetch)
    {
      errorMsg = " The value of property " + INITIAL_FETCHSIZE + " must not be smaller than the value of property "
          + MIN_FETCHSIZE;
      if (LOG.isErrorEnabled())
        LOG.error(errorMsg);

      throw new SQLException(errorMsg);
    }

    // This message names INITIAL_FETCHSIZE and MAX_FETCHSIZE because the rule is checked as
    // initial <= max.
    if (maxFetch < initFetch)
    {
      errorMsg = " The value of property " + INITIAL_FETCHSIZE + " must not be greater than the value of property "
          + MAX_FETCHSIZE;
      if (LOG.isErrorEnabled())
        LOG.error(errorMsg);

      throw new SQLException(errorMsg);
    }

    // The floor is 256 bytes; the default of 64 * 1024 = 65536 bytes is well above it.
    if (desiredInByte < 256)
    {
      errorMsg = " The value of property " + DESIRE_BYTE_FETCHSIZE
          + " must not be smaller than 256 (0.25 KB)";
      if (LOG.isErrorEnabled())
        LOG.error(errorMsg);

      throw new SQLException(errorMsg);
    }
  }

  /**
   * Get the splitter type from the configuration
   * 
   * @param conf hadoop configuration
   * @return the splitter type
   */
  static SplitterType getSplitterType(Configuration conf)
  {
    // Fall back to the default value
    return conf.getEnum(SPLITTER_TYPE.toString(), Default.SPLITTER_TYPE);
  }

  /**
   * Get the list of user defined columns normalized in the Hadoop
   * configuration
   * 
   * @param conf hadoop conf object
   * @param variable ConfProperty (USER_DEFINED_COLUMNS or COLUMNS)
   * @return list of normalized columns in the hadoop configuration, return null if the column is not specified
   * @throws SQLException
   */
  private static ArrayList<String> normalizeAllColumns(Configuration conf, ConfProperty variable)
      throws SQLException
  {
    // The property holds one string with names split by Default.COLUMNS_DELIM. It is parsed as SQL
    // identifiers, so a comma inside a quoted name is not taken as a separator.
    String columnStr = conf.get(variable.toString());

    // There is no column information has specified by user
    if (columnStr == null || columnStr.trim().length() == 0)
      return null;

    List<String> cols;

    try
    {
      cols = DBUtils.parseSQLIdentifiers(columnStr, Default.COLUMNS_DELIM);
    }
    catch (ParseException e)
    {
      // The ParseException is rethrown as a SQLException with the raw string and the delimiter, so
      // callers handle a single exception type.
      throw (new SQLException("Failed to parse column-list string " + columnStr + " using delimiter " + Default.COLUMNS_DELIM, e));
    }

    ArrayList<String> normalizedCols = new ArrayList<String>(cols.size());

    // Each parsed name is normalized before it is returned; order and duplicates are kept as
    // parsed.
    for (String col : cols)
      normalizedCols.add(DBUtils.normalizeSQLName(col));

    return (normalizedCols);
  }

  /**
   * Get the list of mapped columns stored in the Hadoop configuration
   * 
   * @param conf hadoop conf object
   * @return list of mapped columns in the hadoop configuration, return null if there are no mapped columns
   * @throws SQLException
   */
  static ArrayList<String> getUserMappedColumns(Configuration conf)
      throws SQLException
  {
    return normalizeAllColumns(conf, ConfProperty.USER_COLUMNS_MAP);
  }

  /**
   * Get the list of mapped columns stored in the Hadoop configuration
   * 
   * @param conf hadoop conf object
   * @return list of mapped columns in the hadoop configuration, return null if there are no mapped columns
   * @throws SQLException
   */
  static ArrayList<String> getMappedColumns(Configuration conf)
      throws SQLException
  {
    return normalizeAllColumns(conf, ConfProperty.COLUMNS_MAP);
  }

  /**
   * Get the list of user defined columns stored in the Hadoop configuration
   * 
   * @param conf hadoop conf object
   * @return list of user defined normalized columns, return null if there no user defined columns
   * @throws SQLException
   */
  static ArrayList<String> getUserColumns(Configuration conf)
      throws SQLException
  {
    return normalizeAllColumns(conf, ConfProperty.USER_COLUMNS);
  }

  /**
   * Get the list of all database table columns stored in the Hadoop configuration
   * 
   * @param conf hadoop conf object
   * @return list of all database table columns, return null if columns are not set
   * @throws SQLException
   */
  static ArrayList<String> getColumns(Configuration conf)
      throws SQLException
  {
    return normalizeAllColumns(conf, ConfProperty.COLUMNS);
  }

  /**
   * This method encloses each column in double quotes and returns a comma
   * seperated list
   * This method is intented to return a columns like this
   * "X","Y","Z","table_c"
   * 
   * @param cols List
   * @return comma seperate string in the format "C1","C2"
   */
  private static String getDoubleEnquotedColumnNames(List<String> cols)
  {
    // The capacity is only a size hint of 23 characters per column; the builder grows if names are
    // longer.
    StringBuilder builder = new StringBuilder(cols.size() * 23);

    boolean firstElement = true;

    for (String col : cols)
    {
      // The delimiter goes between elements only. For example, [X, Y] gives "X","Y" with no
      // trailing comma, and an empty list gives "".
      if (firstElement)
        firstElement = false;
      else
        builder.append(Default.COLUMNS_DELIM);

      // Each name is wrapped in double quotes, so the stored string can be parsed back by
      // normalizeAllColumns with the same delimiter.
      builder.append(MiscUtils.enquoteDouble(col));
    }

    return builder.toString();
  }

  /**
   * Add the list of enquoted normalized columns to the Hadoop configuration.
   * The list should be a List of columns (this code will handle appropriate
   * delimiter)
   * 
   * @param conf hadoop configuration
   * @param cols list of columns (not enquoted)
   */
  static void setColumns(Configuration conf, List<String> cols)
  {
    String formattedCol = getDoubleEnquotedColumnNames(cols);
    // This overwrites any earlier value. The stored form is quoted, so it reads back through
    // getColumns.
    conf.set(ConfProperty.COLUMNS.toString(), formattedCol);
  }

  /**
   * Add the list of enquoted normalized columns to the Hadoop configuration.
   * The list should be a List of columns (this code will handle appropriate
   * delimiter)
   * 
   * @param conf hadoop configuration
   * @param cols list of columns (not enquoted)
   */
  static void setMappedColumns(Configuration conf, List<String> cols)
  {
    String formattedCol = getDoubleEnquotedColumnNames(cols);
    // This overwrites COLUMNS_MAP, which getMappedColumns later reads back and normalizes.
    conf.set(ConfProperty.COLUMNS_MAP.toString(), formattedCol);
  }

  /**
   * return the data pump type (FS102/FS122)
   *
   * if the property is not set this method will return the
   * default datapump type FS102
   *
   * @param conf hadoop configuration
   * @return DataPumpType (FS102/FS122)
   */
  static DataPumpType getDataPumpType(Configuration config)
  {
    // Return the default datapump type if the property is not set
    return config.getEnum(DATAPUMP_TYPE.toString(), Default.DATAPUMP_TYPE);
  }

  /**
   * Get the table name specified by user
   * Valid formats are
   * a.b or a
   * 
   * @param conf
   * @return string, schema.tablename, user specified table name
   */
  static String getUserTableName(Configuration conf)
  {
    return conf.get(ConfProperty.TABLENAME.toString());
  }

  /**
   * get table name from the Hadoop Configuration.
   * The table should be an enquoted one (schema/table should be enquoted with double quote)
   * 
   * This method can return null if the table name has not been set
   * 
   * @param config Hadoop configuration
   * @return string, schema.tablename, "QUOTES"
   */
  static String getTableName(Configuration config)
  {
    // This reads the normalized key NORM_TABLENAME, not the user's TABLENAME; it stays null until
    // setTableName has run.
    return config.get(ConfProperty.NORM_TABLENAME.toString());
  }

  /**
   * Add the normalize table name to the Hadoop configuration
   * The table should be in the normalize format schema.table and each
   * component should enquoted using double quotes
   *
   * @param config Hadoop configuration
   * @param table normalized name of the table (dont include quotes)
   */
  static void setTableName(Configuration config, String table)
  {
    config.set(ConfProperty.NORM_TABLENAME.toString(), table);
  }

  /**
   * Get the schema of the table stored in the Hadoop configuration
   * 
   * @param config Hadoop configuration
   * @return the schema, or null if it is not set
   */
  static String getSchema(Configuration config)
  {
    // Returns null when SCHEMA has not been set by setSchema.
    return config.get(ConfProperty.SCHEMA.toString());
  }

  /**
   * Stores the table schema under SCHEMA for getSchema to read back.
   */
  static void setSchema(Configuration config, String schema)
  {
    config.set(ConfProperty.SCHEMA.toString(), schema);
  }

  /**
   * Get the maximum number of splits specified by the user
   * 
   * @param conf Hadoop configuration
   * @return maximum split number
   */
  static int getMaxSplits(Configuration conf)
  {
    // The default allows a single split when the user gives no value.
    return (conf.getInt(MAXSPLITS.toString(), Default.MAXSPLITS));
  }

  /**
   * Get the granule size
   * 
   * @param conf Hadoop configuration
   * @return size
   */
  static long getGrannuleSize(Configuration conf)
  {
    // The default is 10 * 1024 * 1000 = 10,240,000 bytes.
    return (conf.getLong(GRANULE_SIZE.toString(), Default.GRANULE_SIZE));
  }

  /**
   * Get description of property SESSION_TIMEZONE
   * 
   * @return time zone
   */
  static String getSessionTimezone(Configuration config)
  {
    return config.get(SESSION_TIMEZONE.toString(), Default.SESSION_TIMEZONE);
  }

  /**
   * get the data pump file basename
   * this will be the 'dppart' by default
   *
   * @param conf
   * @return
   */
  static String getDatapumpBasename(Configuration conf)
  {

    return conf.get(DATAPUMP_BASENAME.toString(), Default.DATAPUMP_BASENAME);
  }

  /**
   * get the extension value for datapum file name
   * the default extension will be .dmp
   *
   * @param conf
   * @return
   */
  static String getExtension(Configuration conf)
  {

    return conf.get(DATAPUMP_EXTENSION.toString(), Default.DATAPUMP_EXTENSION);
  }

  /**
   * get the output directory from the configuration
   * if no value then null
   *
   * @param conf
   * @return
   */
  static String getDatapumpOutputDir(Configuration conf)
  {

    return conf.get(DATAPUMP_OUTPUT.toString());
  }

  /**
   * Where clause specified by the user during the table :)
   * 
   * @param conf
   * @return - Where clause, raw where clause given by user
   */
  static String getWhereClause(Configuration config)
  {
    return config.get(WHERE_CLAUSE.toString());
  }

  /**
   * get all the jar files added by the ConfigUtilities
   * CTOH binaries and other binaries added by the
   *
   * @param conf hadoop configuration
   * @return all the jars required by the job
   */
  public static Collection<String> getLibjars(Configuration conf)
  {
    // Hadoop splits the stored value on commas into separate entries.
    return conf.getStringCollection(LIBJARS.toString());
  }

  /**
   * return the min fetch size for the table
   *
   * @param conf hadoop configuration
   * @return minimm fetch size
   */
  static int getMinFetchSize(Configuration config)
  {
    return config.getInt(MIN_FETCHSIZE.toString(), Default.MIN_FETCHSIZE);
  }

  /**
   * return the initial fetch size for the table
   *
   * @param conf hadoop configuration
   * @return initial fetch size
   */
  static int getInitialFetchSize(Configuration config)
  {
    return config.getInt(INITIAL_FETCHSIZE.toString(), Default.INITIAL_FETCHSIZE);
  }

  /**
   * return the max fetch size for the table
   *
   * @param conf hadoop configuration
   * @return maximum fetch size
   */
  static int getMaxFetchSize(Configuration config)
  {
    return config.getInt(MAX_FETCHSIZE.toString(), Default.MAX_FETCHSIZE);
  }

  /**
   * get Desired byte fetch size, defined by user
   *
   * @param conf hadoop configuration
   * @return byte fetch size (size in byte)
   */
  static int getDesireByteFetchSize(Configuration config)
  {
    return config.getInt(DESIRE_BYTE_FETCHSIZE.toString(), Default.DESIRE_BYTE_FETCHSIZE);
  }

  /**
   * return the path of the CTOH binary on the box
   * @param conf
   * @return CTOH home
   */
  static String getHome(Configuration conf)
  {
    // Return empty string if it not set
    return conf.get(HOME.toString(), "").trim();
  }

  /**
   * Set CTOH binary location
   * @param conf
   * @param ctohHome
   */
  static void setHome(Configuration conf, String ctohHome)
  {
    conf.set(HOME.toString(), ctohHome);
  }

  /**
   * Holds default values for CTOH property
   * 
   *
   */
  static class Default
  {

    /** Initial fetch size */
    static final int INITIAL_FETCHSIZE = 100;

    /** Granule size */
    static final long GRANULE_SIZE = 10 * 1024 * 1000;

    /** Maximum split */
    static final int MAXSPLITS = 1;

    /** Delimiter of the columns in the User defined and Map Column properties */
    static final char COLUMNS_DELIM = ',';

    /** Default time zone */
    static final String SESSION_TIMEZONE = "LOCAL";

    /** datapump file name */
    static final String DATAPUMP_BASENAME = "dppart";

    /** datapump file extension */
    static final String DATAPUMP_EXTENSION = ".dmp";

    /** Datapump type */
    static final DataPumpType DATAPUMP_TYPE = DataPumpType.FS102;

    /** Splitter Type */
    static final SplitterType SPLITTER_TYPE = SplitterType.BLOCK_SPLITTER;

    /** fetch size in bytes */
    static final int DESIRE_BYTE_FETCHSIZE = 64 * 1024;

    /** min fetch size */
    static final int MIN_FETCHSIZE = 1;

    /** max fetch size */
    static final int MAX_FETCHSIZE = 2000;

  }
}
