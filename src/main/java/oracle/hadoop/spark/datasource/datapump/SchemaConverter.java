/*
 * Maps Data Pump column type codes to Spark SQL types and reads column values from a TableRow as
 * Java objects of those same types. Both methods use the same code and precision/scale rules, so
 * any change to one must be matched in the other. Unknown codes throw
 * UnsupportedOperationException.
 */
package oracle.hadoop.spark.datasource.datapump;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.lib.DPMetadata;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;

/**
 * Utility class with only static methods; the private constructor prevents instances.
 */
public final class SchemaConverter {

  private SchemaConverter() {
  }

  /**
   * Gives the Spark type that schema() declares for a column, based on the numeric code returned
   * by getDataType.
   */
  public static DataType toSQLType(DPMetadata.Column column) {
    // Maps the Oracle data type codes to Spark SQL types.
    switch (column.getDataType()) {
    case 1:
      // String
    case 96:
      // String
    case 112:
      // String
    case 182:
      // String INTERVAL YEAR TO MONTH
    case 183:
      // String INTERVAL DAY TO SECOND
      return DataTypes.StringType;

    case 2:
      // Integer | Long | Decimal/Float

      int p = column.getPrecision();
      int s = column.getScale();

      // A scale of -127 maps to FloatType before the precision is looked at.
      if (s == -127)
        return DataTypes.FloatType;

      // Whole numbers narrow by precision: p=8 gives IntegerType and p=15 gives LongType, while
      // p=20 falls through to the decimal rule.
      if (s == 0) {
        if (p < 10)
          return DataTypes.IntegerType;

        if (p < 19)
          return DataTypes.LongType;
      }

      // When the precision is smaller than the scale, for example p=5 and s=7, the result is
      // FloatType, because the decimal type is only used when p >= s.
      return p >= s ? DataTypes.createDecimalType(p, s) : DataTypes.FloatType;
    case 12:
      return DataTypes.DateType;
    case 23:
      // raw
    case 69:
      // Rowid
    case 113:
      // BLOB
    case 208:
      // UROWID
      return DataTypes.BinaryType;

    case 100:
      return DataTypes.FloatType;

    case 101:
      return DataTypes.DoubleType;
    case 180:
      // Timestamp converted to java.sql.Timestamp
      return DataTypes.TimestampType;
    default:
      throw new UnsupportedOperationException("Invalid or unsupported Data type: " + column.getDataType());
    }

  }

  /**
   * Gives the value for one cell, with a null column returning null before its type is checked.
   * The branch is chosen by the code returned by getType, and SQLExceptions are wrapped as
   * RuntimeException.
   */
  public static Object getSQLColumnValue(TableRow tableRow, DPMetadata.Column column) {
    String columnName = column.getName();

    if (tableRow.isNull(columnName))
      return null;

    try {

      switch (column.getType()) {
      case 1:
        // String
      case 96:
        // String
      case 112:
        // String
      case 182:
        // String INTERVAL YEAR TO MONTH
      case 183:
        // String INTERVAL DAY TO SECOND
        return tableRow.getStringValue(columnName);

      case 2:
        // Integer | Long | Decimal/Float

        int p = column.getPrecision();
        int s = column.getScale();

        if (s == -127)
          return tableRow.getFloatValue(columnName);

        // These branches mirror toSQLType: p=8 and s=0 read an Integer, p=15 and s=0 read a Long,
        // and p=20 and s=0 read a BigDecimal.
        if (s == 0) {
          if (p < 10)
            return tableRow.getIntegerValue(columnName);
          else if (p < 19)
            return tableRow.getLongValue(columnName);
        }

        return p >= s ? tableRow.getBigDecimalValue(columnName) : tableRow.getFloatValue(columnName);
      case 12: {
        Timestamp timestamp = tableRow.getTimestampValue(columnName);
        // A DateType column needs a java.sql.Date, so one is built from the timestamp's epoch
        // milliseconds.
        return new Date(timestamp.getTime());
      }

      case 23:
        // raw
      case 69: // Rowid
      case 113:
        // BLOB
      case 208: // UROWID
        return tableRow.getBytes(columnName);

      case 100:
        return tableRow.getFloatValue(columnName);

      case 101:
        return tableRow.getDoubleValue(columnName);
      case 180: {
        // Timestamp converted to java.sql.Timestamp
        Timestamp timestamp = tableRow.getTimestampValue(columnName);
        // Builds a java.sql.Timestamp from the value's instant, which is the object Spark's
        // TimestampType expects.
        return Timestamp.from(timestamp.toInstant());
      }
      default:
        // The message reports getDataType, which is not the code the switch tested.
        throw new UnsupportedOperationException("Invalid or unsupported Data type: " +
            column.getDataType() + ", column name: " + columnName);
      }
    } catch (SQLException e) {
      throw new RuntimeException("Error getting Datum values ", e);
    }
  }
}
