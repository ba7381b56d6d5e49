/*
 * Builds Oracle database connection settings and JDBC connections for Hadoop jobs, using property
 * names taken from ConfProperty. readAndClearHadoopConnectionConfig reads those settings out of a
 * Hadoop Configuration through a reader that is bound to the nested name mapping. getConnection
 * picks a client-side or cluster-side SecureInput for the job. It turns what that input reads into
 * a ConnectionConfig of the matching flavor and passes that to ConnectionFactory. newSecureOutput
 * gives the writing side of the same secure container for a Job.
 */
package oracle.hadoop.ctoh;

import java.io.IOException;
import java.sql.Connection;

import oracle.hadoop.database.connection.ConnectionConfig;
import oracle.hadoop.database.connection.ConnectionFactory;
import oracle.hadoop.mapreduce.database.connection.config.ConnectionConfigFactory;
import oracle.hadoop.mapreduce.database.connection.config.HadoopConnectionConfig;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionConfigReader;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionConfigReaderFactory;
import oracle.hadoop.mapreduce.database.connection.config.reader.HadoopConnectionPropertyName;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureIOFactory;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureInput;
import oracle.hadoop.mapreduce.database.connection.config.secureio.SecureOutput;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;

/**
 * Static helpers only; every member is package-private or static, so callers never create an
 * instance.
 */
class HadoopConnectionUtil {
  /**
   * Tells the shared config reader which ConfProperty keys hold each connection setting, so the
   * generic reader can work on this module's own property names.
   */
  private static class HadoopConnectionPropertyNameImpl
    implements HadoopConnectionPropertyName {
    public String getUserPropName() {
      return ConfProperty.DB_USER.toString(); 
    }
        
    /**
     * Returning false means the user name is used as it is stored in the configuration.
     */
    public boolean isUserNormalized() { return false; }
        
    public String getUrlPropName() {
      return ConfProperty.JDBC_URL.toString();
    }
        
    public String getPasswordPropName() {
      return ConfProperty.DB_PASSWORD.toString();
    }
  
    public String getEncryptedPasswordPropName() { 
      return ConfProperty.DB_ENCRYPTED_PASSWORD.toString(); }
        
    public String getTNSEntryPropName() { 
      return ConfProperty.TNS_ENTRY.toString(); 
    }
        
    public String getClientTNSAdminPropName() { 
      return ConfProperty.TNS_ADMIN.toString(); 
    } 
        
    public String getClusterTNSAdminPropName() { 
      return ConfProperty.CLUSTER_TNS_ADMIN.toString(); 
    } 
        
    public String getClientWalletLocationPropName() { 
      return ConfProperty.WALLET_LOC.toString(); 
    } 
        
    public String getClusterWalletLocationPropName() { 
      return ConfProperty.CLUSTER_WALLET_LOC.toString(); 
    } 
        
    public String getConnectionDirectoryPropName() { 
      return ConfProperty.CONNECTION_DIRECTORY.toString(); 
    } 
        
    public String getCipherAlgoKeyName() { 
      return ConfProperty.CIPHER_ALGO.toString(); }
        
    public String getCipherClearTextKeyName() { 
      return ConfProperty.CIPHER_CLEAR_TEXT_KEY.toString();  
    } 
        
    /**
     * The values of these two properties, the job output directory and the table name, are
     * returned as the salt property names, in that order.
     */
    public String[] getSaltPropertyNames() { 
      return new String[] {
        ConfProperty.HADOOP_JOB_OUTPUT_DIR.toString(),
        ConfProperty.TABLENAME.toString()};
    }
        
    public String getSystemIdKeyName() { 
      return ConfProperty.DB_SYSTEM_ID.toString();  
    } 
  }
  
  /**
   * Reads first and clears second, so the returned config already holds every value before the
   * reader removes anything from conf.
   */
  static HadoopConnectionConfig 
    readAndClearHadoopConnectionConfig(
      Configuration conf) throws IOException {
    HadoopConnectionConfigReader hccr = 
      HadoopConnectionConfigReaderFactory.getConfigurationReader(            
        conf,
        new HadoopConnectionPropertyNameImpl());
        
    HadoopConnectionConfig hcc = hccr.read();
    hccr.clear();
    return hcc;
  }

  public static SecureInput 
    getClientSecureInput(JobContext context) throws IOException {
    return SecureIOFactory.getClientSecureContainerInput(context);
  }
  
  static SecureInput
    getClusterSecureInput(JobContext context) throws IOException {
    return SecureIOFactory.getClusterSecureContainerInput(context);
  }

  
  /**
   * useCluster picks the cluster-side container when true and the client-side one when false.
   */
  static SecureInput 
    getSecureInput(JobContext context,
                   boolean   useCluster) throws IOException { 
    if (useCluster)
      return getClusterSecureInput(context);
    else
      return getClientSecureInput(context);
  }
    
  static ConnectionConfig 
    getClientConnectionConfig(SecureInput secureInput) throws IOException {
    return ConnectionConfigFactory.getClientConnectionConfig(secureInput.read());        
  }
  
  static ConnectionConfig 
    getClusterConnectionConfig(SecureInput secureInput) throws IOException {
    return ConnectionConfigFactory.getClusterConnectionConfig(secureInput.read());
  }
  
  /**
   * Callers should pass the same useCluster value that built secureInput, so that the config
   * flavor matches the container that was read.
   */
  static ConnectionConfig 
    getConnectionConfig(SecureInput secureInput,
                        boolean     useCluster) throws IOException {
    if (useCluster)
      return getClusterConnectionConfig(secureInput);
    else
      return getClientConnectionConfig(secureInput);
  }
  
  /**
   * Opens a live JDBC connection for the job from its secure container; the returned Connection is
   * not closed here and belongs to the caller.
   */
  static Connection
    getConnection(final JobContext context,
                  final boolean    useCluster) throws IOException, Exception {
    
    // The outer try-with-resources closes the secure input once the config has been built, even
    // when building it fails.
    try (SecureInput secureInput = getSecureInput(context, useCluster)) {
      // The ConnectionConfig is closed only after ConnectionFactory has returned, so the factory
      // can still use it while it connects.
      try (ConnectionConfig cc = 
          getConnectionConfig(secureInput, useCluster)) {
        return ConnectionFactory.getConnection(cc);
      }
    }
  }
  
  /**
   * Gives the writing side of the secure container for this job.
   */
  static SecureOutput 
    newSecureOutput(final Job job) throws IOException {
  
    return SecureIOFactory.getSecureContainerOutput(job);
  }
}
