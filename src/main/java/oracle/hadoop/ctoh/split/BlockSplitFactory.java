package oracle.hadoop.ctoh.split;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.InputSplit;

/**
 * The BlockSplitFactory supports table input splits using a Block as the
 * parallelization criteria.
 */
public class BlockSplitFactory extends DBParallelSplitFactory {

	private static Log LOG = LogFactory.getLog(BlockSplitFactory.class);

		   /**
		    * Get the DBInputSplit(s) using blocks.
		    * @param connection Connection object
		    * @param schema schema name
		    * @param tabName Table Name
		    * @param columns  String used for the Query select
		    * @param partName partition name
		    * @param num_splits requested number of splits
		    * @return List of InputSplit(s)
		    * @throws SQLException
		    */
		    public static List<InputSplit> getDBInputSplit(
		      Connection connection, String schema,String tabName,
		      ArrayList<String> columns, String partName, int num_splits)
		    throws SQLException {
		          // Passes false for the extra flag of the parent factory method, leaving the rest
		          // of the arguments unchanged.
		          return getDBInputSplit(connection, schema, tabName, columns, partName,
		            false, num_splits);
		    }
		  }
