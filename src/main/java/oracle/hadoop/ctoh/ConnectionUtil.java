package oracle.hadoop.ctoh;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.utils.DBUtils;
import oracle.hadoop.utils.HadoopPasswordEncrypter;
import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.security.Credentials;

/**
 * Class to store and obtain the database connections required by sessions of
 * this plugin.
 */
public final class ConnectionUtil
{
  /** make sure this class cannot be instantiated */
  private ConnectionUtil()
  {
  }

  /**
   * The anonymous builder overrides below read conf and credentials each time they are called, so
   * values set on the job at that point are used.
   */
  private static final Log LOG = LogFactory.getLog(ConnectionUtil.class);

  /**
   * Returns a database connection based on the supplied parameters.
   * 
   * The main purpose of this method is to get a database connection (cluster or client)
   * 
   * @param context the job context
   * @param clusterConnection whether the returned connection is for cluster
   * @return A connection object.
   */
  private static Connection getConnection(final JobContext context, final boolean clusterConnection)
      throws SQLException
  {

    // A null context gives a null connection rather than an exception, so callers must check for
    // null.
    if (null == context)
    {
      if (LOG.isWarnEnabled())
        LOG.warn("Job context is null.");
      return null;
    }

    DBUtils.ConnectionBuilder builder = null;
    final Configuration conf = context.getConfiguration();
    final Credentials credentials = context.getCredentials();

    /* Build a ConnectionBuilder object to get a database connection. */
    builder = new DBUtils.HadoopConnectionBuilder(clusterConnection)
    {

      @Override
      protected String getUser()
      {
        // The name is normalized first and quoted only if the result is non-empty, so an unset
        // user stays null or empty rather than becoming an empty quoted string.
        String user = DBUtils.normalizeSQLName(conf.get(ConfProperty.DB_USER.toString()));

        // Return the double quoted user name
        if (!MiscUtils.isNullOrEmpty(user))
          user = MiscUtils.enquoteDouble(user);

        return user;
      }

      @Override
      protected String getPassword()
      {
        return (ConnectionUtil.getPasswordEncrypter().getConnectionPassword(conf, credentials));
      }

      @Override
      protected String getUrl()
      {
        return conf.get(ConfProperty.JDBC_URL.toString());
      }

      @Override
      protected String getTNSEntry()
      {
        return conf.get(ConfProperty.TNS_ENTRY.toString());
      }

      @Override
      public Connection getConnection()
          throws SQLException
      {
        // Connect with an empty set of extra connection properties
        return getConnection(new Properties());
      }

      @Override
      protected String getClientTNSAdmin()
      {
        return conf.get(ConfProperty.TNS_ADMIN.toString());
      }

      @Override
      protected String getClientWalletLocation()
      {
        return conf.get(ConfProperty.WALLET_LOC.toString());
      }

      @Override
      protected String getClusterTNSAdmin()
      {
        // If no cluster-specific value is set, the client TNS admin value is used.
        return conf.get(ConfProperty.CLUSTER_TNS_ADMIN.toString(), getClientTNSAdmin());
      }

      @Override
      protected String getClusterWalletLocation()
      {
        // If no cluster-specific wallet location is set, the client wallet location is used.
        return conf.get(ConfProperty.CLUSTER_WALLET_LOC.toString(), getClientWalletLocation());
      }

      @Override
      public Connection getConnection(Properties extraConnectionProperties)
          throws SQLException
      {
        // This is not a copy: the caller's Properties object is changed by the put below.
        Properties connProps = extraConnectionProperties;

        // Do not map DATE columns to TIMESTAMP
        String mapDateToTimestamp = "oracle.jdbc.mapDateToTimestamp";
        // This is set after the caller's properties are filled in, so it always wins over any
        // oracle.jdbc.mapDateToTimestamp value taken from the configuration.
        connProps.put(mapDateToTimestamp, "false");

        return super.getConnection(connProps);
      }

    }; // end of the new HadoopConnectionBuilder() expression.

    // Net properties are copied first, then JDBC properties. A key matching both patterns keeps
    // the later value.
    Properties connProps = new Properties();

    // Fill-in the extra net properties.
    fillOracleNetProperties(connProps, conf);

    // Fill-in the extra JDBC properties.
    fillOracleJDBCProperties(connProps, conf);

    return (builder.getConnection(connProps));
  }

  /**
   * Returns the database connection required to be returned on the cluster.
   * @param context the job context
   * @return a valid database connection object.
   */
  public static Connection getClusterConnection(JobContext context)
      throws SQLException
  {
    return ConnectionUtil.getConnection(context, true);
  }

  /**
   * Returns the database connection required to be returned on the client.
   * @param context the job context
   * @return a valid database connection object.
   */
  public static Connection getClientConnection(JobContext context)
      throws SQLException
  {
    return ConnectionUtil.getConnection(context, false);
  }

  /**
   * Get the password encrypter that encrypts/decrypts the password.
   * @return a valid HadoopPasswordEncrypter
   */
  static HadoopPasswordEncrypter getPasswordEncrypter()
  {
    HadoopPasswordEncrypter encrypter = new HadoopPasswordEncrypter()
    {
      @Override
      protected String getSystemIdProp()
      {
        return ConfProperty.DB_SYSTEM_ID.toString();
      }

      @Override
      protected String getConnPasswordProp()
      {
        return ConfProperty.DB_PASSWORD.toString();
      }

      @Override
      protected String getEncryptedConnPasswordProp()
      {
        return ConfProperty.DB_ENCRYPTED_PASSWORD.toString();
      }

      @Override
      protected String[] getSaltProperties()
      {
        // The output directory and table name are given as salt properties, so changing either
        // after the password is encrypted can change the result of decryption.
        return new String[] { ConfProperty.HADOOP_JOB_OUTPUT_DIR.toString(),
            ConfProperty.TABLENAME.toString() };
      }
    };
    return encrypter;
  }

  /**
   * Copy all oracle.net.* properties of the configuration into the given properties.
   * @param props connection properties to fill in
   * @param conf hadoop configuration
   */
  static void fillOracleNetProperties(Properties props, Configuration conf)
  {
    // This is a regular expression, not a prefix: "." matches any character and ".*" any tail, so
    // keys such as "oracleXnet..." also match.
    Map<String, String> netProps = conf.getValByRegex("oracle.net.*");
    if (netProps != null)
      props.putAll(netProps);
  }

  /**
   * Copy all oracle.jdbc.* properties of the configuration into the given properties.
   * @param props connection properties to fill in
   * @param conf hadoop configuration
   */
  static void fillOracleJDBCProperties(Properties props, Configuration conf)
  {
    // As with the net properties, the dots are regex wildcards, so this does more than a literal
    // prefix match.
    Map<String, String> jdbcProps = conf.getValByRegex("oracle.jdbc.*");
    if (jdbcProps != null)
      props.putAll(jdbcProps);
  }
}
