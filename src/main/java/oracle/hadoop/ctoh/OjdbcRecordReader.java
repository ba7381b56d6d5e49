/*
 * Reads one database input split as a Hadoop record stream, turning each fetched row into a
 * reusable TableRowValue. initialize opens a connection and reads an approximate table row count.
 * It then runs the split's query at the split's SCN and builds column types and an empty TableRow
 * from database metadata. nextKeyValue then copies each column's bytes into that same value and
 * resizes the JDBC fetch size from the bytes read so far. An empty result set still yields one
 * record, flagged as zero-row. close releases the result set and the connection.
 */
package oracle.hadoop.ctoh;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.hadoop.ctoh.split.DBInputSplit;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.database.TableRowBuilder;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleResultSetMetaData;
import oracle.jdbc.internal.OracleStatement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

class OjdbcRecordReader extends RecordReader<NullWritable, TableRowValue>{
	
	private static final Log LOG = LogFactory.getLog(OjdbcRecordReader.class);

	private Connection conn;

	private OracleResultSet ors;
	/**
	 * Stays -1 until initialize reads the column count from the result set metadata; nextKeyValue
	 * must not be called before that.
	 */
	private int columnLength = -1;
	
	private TableRowValue value;
	
	/**
	 * Null when no mapped columns are configured; otherwise maps configured column names to their
	 * new names for DatabaseUtil.getTable.
	 */
	private Map<String,String> oldNametoNew;

	//Number of Records Read in this InputSplit
	private long rowCount = 0;


	//Used for keeping track of ResultSet.next
	//If ResultSet is returned empty , just set it to true.
	private boolean countZeroRowSpecialCondition = false; 

	//Adaptive Fetch Support
	private long nextSetFetchSize;
	/**
	 * Running sum of the byte sizes returned by the TableRowValue setters; together with rowCount
	 * it gives the average row size used to pick the next fetch size.
	 */
	private long totalByteRead ;
	private long approxTableRowCount; //Not Exact rows but approximate rows
	private final int minFetchSize ;
	private final double desireByteFetchSize;
	private final int maxFetchSize;

	/**
	 * Fetch-size bounds and the byte target are read once here, while the initial fetch size is
	 * read per split in getOracleResultSetandMapColumn.
	 */
	OjdbcRecordReader(Configuration conf){
		this.desireByteFetchSize = ConfProperty.getDesireByteFetchSize(conf);
		this.minFetchSize = ConfProperty.getMinFetchSize(conf);
		this.maxFetchSize = ConfProperty.getMaxFetchSize(conf);
	}

	/**
	 * Fills columnType in the table metadata's column order, so index ii matches result-set column
	 * ii+1 in nextKeyValueInner.
	 */
	private void setColumnType(ITable tableMetadata) {
		List<IColumn> columns = tableMetadata.getColumns();
		columnType = new int[columns.size()];
		int ii =0;
		for(IColumn col: columns){
			columnType[ii++] = col.getDataType();
		}
	}
	
	private int [] columnType;


	/**
	 * Builds the column name map first, because initialize passes oldNametoNew to
	 * DatabaseUtil.getTable after this returns.
	 */
	private OracleResultSet getOracleResultSetandMapColumn(DBInputSplit split,TaskAttemptContext jobContext) throws SQLException{
		Configuration conf = jobContext.getConfiguration();
		//Map Columns here only
		ArrayList<String> oldCol  = ConfProperty.getColumns(conf);

		if(oldCol == null ||  oldCol.size() == 0){
			throw new SQLException("Table Columns Not Specified");
		}

		ArrayList<String> newCol = ConfProperty.getMappedColumns(conf);
		if(newCol == null){
			// No column mapping
			oldNametoNew = null ;
		}else{
			oldNametoNew = new HashMap<String,String>(oldCol.size()*2);
			// Pairs names by position and loops over newCol, so the mapped list is expected to be
			// no longer than the column list.
			for(int ii=0;ii<newCol.size();ii++){
				oldNametoNew.put(oldCol.get(ii),newCol.get(ii));	
			}

		}

		String query = split.getQuery();
		if(LOG.isInfoEnabled()){
			LOG.info("Query for Split: " + query);
		}

		String[] bindings = split.getBindings();
		if(bindings!=null){
			if(LOG.isInfoEnabled()){
				LOG.info("bindings Length=" + bindings.length);
			}
		}else {
			if(LOG.isInfoEnabled()){
				LOG.info("Bindings is null");
			}
		}


		PreparedStatement ps = conn.prepareStatement(query);


		int initialFetchSize = ConfProperty.getInitialFetchSize(jobContext.getConfiguration());

		ps.setFetchSize(initialFetchSize);
		// The first fetch-size checkpoint is reached when rowCount equals the initial fetch size.
		this.nextSetFetchSize = initialFetchSize;
		long scn = split.getSCN();
		if(scn==-1){
			throw new SQLException("Invalid SCN: " + split);
		}
		// Runs the query as of the split's SCN, so the rows come from that snapshot rather than
		// the current table state.
		ps.unwrap(OracleStatement.class).setSnapshotSCN(scn);
		
		if(bindings!=null){
			// JDBC parameters are 1-based, so binding i takes array element i-1.
			for (int i = 1; i <=  bindings.length ; i++) {
				ps.setObject(i, bindings[i-1]);
			}	
		}
		
		return (OracleResultSet) ps.executeQuery();

	}


	@Override
	public NullWritable getCurrentKey() throws IOException, InterruptedException {
		return NullWritable.get();
	}


	@Override
	public TableRowValue getCurrentValue()  throws IOException, InterruptedException {
		return value;
	}



	@Override
	public void initialize(InputSplit inputSplit, TaskAttemptContext jobContext) throws IOException,InterruptedException {
		DBInputSplit split =(DBInputSplit)inputSplit;
		Configuration conf = jobContext.getConfiguration();
		String schemaName = ConfProperty.getSchema(conf);
		String tableName = ConfProperty.getTableName(conf);

		rowCount = 0;
		totalByteRead = 0;

		try{
			conn = ConnectionUtil.getClusterConnection(jobContext);

			//Approximate row count, used by getProgress
			approxTableRowCount = DatabaseUtil.getApproxTableNumRows(conn, schemaName, tableName);

			// Must run before DatabaseUtil.getTable, which reads the oldNametoNew map set up
			// inside this call.
			ors = getOracleResultSetandMapColumn(split,jobContext);

			OracleResultSetMetaData metaData = (OracleResultSetMetaData) ors.getMetaData();


			columnLength = metaData.getColumnCount();

			if(LOG.isInfoEnabled()){
				LOG.info("ColumnCount=" + columnLength);
			}

			DBContext dbContext = null;
			DBMetadata dbMetadata = null;
			
				if(LOG.isInfoEnabled()){
					LOG.info("Using DB Metadata to get Datapump Metadata");
				}
				dbMetadata = new DBMetadata(conn, schemaName, tableName);
				dbContext = DatabaseUtil.getDBContext(jobContext.getConfiguration(), dbMetadata);

				if (LOG.isDebugEnabled())	{
					for(Map.Entry<String,String> entry: dbMetadata.getDBProps().entrySet()){
						LOG.debug("Key: " + entry.getKey() +" Value: " + entry.getValue());
					}
				}
			ITable tableMetadata = DatabaseUtil.getTable(dbContext,dbMetadata, metaData,this.oldNametoNew);
			setColumnType(tableMetadata);
			TableRow tableRow = new TableRowBuilder(dbContext,tableMetadata).createTableRow();
			// A single value object is created per split and overwritten on every row, so callers
			// must consume it before the next nextKeyValue.
			value = new TableRowValue(dbContext,tableRow);

		}catch(SQLException | OraLoaderException e){
			throw new IOException("Failed to get ResultSet due to " +e.getMessage(),e);
		}

	}

	@Override	
	public boolean nextKeyValue() throws IOException, InterruptedException {
		// After the empty-result record has been returned, this stops the read without touching
		// the result set again.
		if(countZeroRowSpecialCondition) {
			nextAvailable = false;
			return false;
		}
		nextAvailable = nextKeyValueInner();
		return nextAvailable;
	}

	/**
	 * Starts true so getProgress reports a row ratio before the first call, and becomes false once
	 * the rows run out.
	 */
	private boolean nextAvailable = true; //Used for getProgress

	private boolean nextKeyValueInner() throws IOException, InterruptedException {

		try{
			boolean isNextAvail = ors.next();

			// With no rows at all, the reader still returns true once, with the value flagged as
			// zero-row, so downstream code sees the split.
			if(!isNextAvail && rowCount == 0){
				//Empty ResultSet: return a single value marked as zero row count
				value.setZeroRowCount(true); 
				countZeroRowSpecialCondition = true;
				return true;
			}

			if(!isNextAvail){
				//ResultSet Returned Empty, set to false in outside
				return false;
			}

			rowCount++;

			// The BLOB and CLOB type codes are read as raw bytes and as parsed strings. Every
			// other column is stored as the datum's own bytes.
			for(int ii=0; ii<columnLength ; ii++){
				if(columnType[ii] == 113){ //BLOB
					totalByteRead += value.setBytes(ii,ors.getBytes(ii+1));
				}else if(columnType[ii] == 112 ){ //CLOB
					String columnValue = ors.getString(ii+1);
					InputField field = new InputField();
					field.setString(columnValue);
					totalByteRead += value.setColumnValue(ii,field);
				}else{
					totalByteRead += value.setDatumBytes(ii,ors.getOracleObject(ii+1));
				}
			}

			// Example: an initial fetch size of 100 triggers a resize at row 100. If 2000 rows are
			// chosen, the next checkpoint is at row 2100.
			if(rowCount == nextSetFetchSize){
				int nextRowFetchSize = getNextRowFetchSize();
				if(LOG.isDebugEnabled()){
					LOG.debug("FetchSize for ResultSet: " + nextRowFetchSize);
				}
				this.ors.setFetchSize(nextRowFetchSize);
				this.nextSetFetchSize += nextRowFetchSize;
			}

			return true;
		}catch (SQLException se){
			throw new IOException("Failed to get next row through OracleResultSet due to " 
					+ se.getMessage(),se);
		} catch (OraLoaderException e) {
			throw new IOException("Failed to parse String for CLOB due to " 
					+ e.getMessage(),e);
		}
	}

	/**
	 * Example: a byte target of 1,000,000, 100 rows and 50,000 bytes read give
	 * 1,000,000*100/50,000 = 2000 rows. That estimate is then clamped to the range from
	 * minFetchSize to maxFetchSize.
	 */
	private int getNextRowFetchSize(){
		if(this.nextSetFetchSize==0 && this.totalByteRead==0){
			//Highly unlikely
			throw new IllegalStateException("Both FetchSize and BytesRead is 0");
		}else if(this.nextSetFetchSize != 0 && this.totalByteRead==0){
			// No bytes read yet, for example when every value so far is null, means the row size
			// is unknown, so the largest fetch size is used.
			return this.maxFetchSize;
		}

		double fetchSizeEstimate = this.desireByteFetchSize * this.rowCount/this.totalByteRead;
		if(fetchSizeEstimate>this.maxFetchSize){
			return this.maxFetchSize;
		}else if(fetchSizeEstimate<this.minFetchSize){
			return this.minFetchSize;
		}else{
			return (int)fetchSizeEstimate; 
		}
		
	}
	@Override
	public void close() throws IOException {
		// Both closes are attempted even if the first fails. When both fail, the connection error
		// replaces the result-set error.
		IOException tempException = null;

		if(LOG.isInfoEnabled()){
			LOG.info("Number of Rows Read=" + rowCount);
		}

		try{
			if(ors!=null){
				ors.close();
				ors = null;
			}
		}catch(SQLException se){
			tempException = new IOException("Failed to close OracleResultSet due to " + se.getMessage(),se);	
		}

		try{
			if(conn!=null){
				conn.close();
				conn = null;
			}
		}catch(SQLException se){
			tempException = new IOException("Failed to close OJDBC Connection due to " + se.getMessage(),se);
		}

		if(null!=tempException){
			throw tempException; //Throw Last Exception Given
		}
	}


	/**
	 * Example: 150 rows read against an estimate of 100 raises the estimate to 300, giving 0.5.
	 * Progress reaches 1.0 only after nextKeyValue returns false.
	 */
	@Override
	public float getProgress() {
		if(!nextAvailable) {
			return 1.0f;
		}else{
			//Approx calculate 
			if(rowCount > approxTableRowCount){
				approxTableRowCount = 2 * rowCount;
			}
			return (float)rowCount/(float)approxTableRowCount;	
		}
	}

}
