/*
 * Holds the row that OjdbcRecordReader refills for every record, along with the context and table
 * metadata needed to read it. Its setters return the byte size stored for a column, which the
 * reader adds up to size its fetches. A flag marks the single record produced for an empty split.
 */
package oracle.hadoop.ctoh;

import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.database.InputField;
import oracle.hadoop.loader.database.TableRow;
import oracle.sql.Datum;

//Value produced by OjdbcRecordReader
class TableRowValue {

	private DBContext dbContext ;
	private TableRow tableRow ;
	private boolean zeroRowCountSpecialCondition = false; //Used to indicate Zero Row Count Special Condition

	TableRowValue(DBContext dbContext,TableRow tableRow,boolean zeroRowCountCase) {
		this.dbContext = dbContext;
		this.tableRow = tableRow;
		this.zeroRowCountSpecialCondition = zeroRowCountCase;
	}
	
	TableRowValue(DBContext dbContext,TableRow tableRow) {
		this(dbContext,tableRow,false);
	}
	
	DBContext getDBContext(){
		return this.dbContext;
	}
	
	TableRow getTableRow() {
		return this.tableRow;
	}
	
	boolean isZeroRowCount() {
		return zeroRowCountSpecialCondition;
	}

	void setZeroRowCount(boolean zeroRowCountCase) {
		this.zeroRowCountSpecialCondition = zeroRowCountCase;
	}
	
	/**
	 * Stores the array through setSharedBytes and returns its length. A null value counts as 0
	 * bytes.
	 */
	int setBytes(int columnIndex,byte[] columnValue) {
		
		this.tableRow.setSharedBytes(columnIndex, columnValue);
		
		if(null==columnValue){
			return 0; //NULL Value
		}else{
			return columnValue.length;
		}
	}
	
	/**
	 * Unlike the byte setters, this returns the size the TableRow reports for the column after
	 * storing the field.
	 */
	int setColumnValue(int columnIndex,InputField columnValue) throws OraLoaderException {
		this.tableRow.setColumnValue(columnIndex, columnValue);
		return this.tableRow.getColumnSize(columnIndex);
	}
	
	/**
	 * Passes the datum's shared byte array on, or null for a SQL null, so the size is the datum's
	 * byte length.
	 */
	int setDatumBytes(int columnIndex,Datum columnValue) {
		return setBytes(columnIndex, null==columnValue ? null : columnValue.shareBytes());
	}
	
	byte[][] getColumnStorage(){
		return this.tableRow.getColumnStorage();
	}
	
	String getDPMetadata(){
		return this.tableRow.getTable().getDPMetadata();
	}

	ITable getTable() {
		return this.tableRow.getTable();
	}
}
