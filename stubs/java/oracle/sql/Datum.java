/*
 * Stand-in for the database driver's oracle.sql.Datum, which cannot be had here: a column value as
 * bytes. This file also keeps the one encoding that those bytes use, written by the stand-in driver
 * (oracle.jdbc.OracleDriver) and by TableRow.setColumnValue, and read back by the stand-in TableRow:
 * numbers as their plain decimal text, DATE and TIMESTAMP as ISO local date-time text, BINARY_FLOAT
 * and BINARY_DOUBLE as their decimal text, character data (intervals and row addresses included)
 * in the database character set, binary data as it is.
 */
package oracle.sql;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;

public class Datum {
    private final byte[] bytes;

    public Datum(byte[] bytes) {
        this.bytes = bytes;
    }

    /** @return the value's bytes, not copied */
    public byte[] shareBytes() {
        return bytes;
    }

    /**
     * Encodes a value as read from a result set.
     *
     * @param value BigDecimal, Float, Double, LocalDateTime, byte[] or a value taken as text
     * @param charset the database character set
     * @return the datum, or null for a null value
     */
    public static Datum fromObject(Object value, Charset charset) {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return new Datum((byte[]) value);
        }
        // Numbers, dates and floats are kept as text here, unlike the real driver, whose Datum
        // bytes hold its internal binary formats.
        if (value instanceof BigDecimal) {
            return ascii(((BigDecimal) value).toPlainString());
        }
        if (value instanceof Float || value instanceof Double || value instanceof LocalDateTime) {
            return ascii(value.toString());
        }
        return new Datum(value.toString().getBytes(charset));
    }

    private static Datum ascii(String text) {
        return new Datum(text.getBytes(StandardCharsets.US_ASCII));
    }

    public static String toText(byte[] bytes, Charset charset) {
        return new String(bytes, charset);
    }

    public static BigDecimal toBigDecimal(byte[] bytes) {
        return new BigDecimal(new String(bytes, StandardCharsets.US_ASCII));
    }

    public static double toDouble(byte[] bytes) {
        return Double.parseDouble(new String(bytes, StandardCharsets.US_ASCII));
    }

    public static float toFloat(byte[] bytes) {
        return Float.parseFloat(new String(bytes, StandardCharsets.US_ASCII));
    }

    public static Timestamp toTimestamp(byte[] bytes) {
        return Timestamp.valueOf(LocalDateTime.parse(new String(bytes, StandardCharsets.US_ASCII)));
    }
}
