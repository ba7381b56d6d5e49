/*
 * Stand-in for the outside class of the same name, which cannot be had here. It holds the two
 * small string helpers the project uses: double-quoting a SQL identifier and a null/empty test.
 */
package oracle.hadoop.utils;

/**
 * Small string helpers.
 */
public final class MiscUtils {

    /** Not to be instantiated. */
    private MiscUtils() {
    }

    /**
     * Encloses a string in double quotes, doubling every double quote inside it, as a quoted SQL
     * identifier is written.
     *
     * @param s the string to quote (null is treated as empty)
     * @return the quoted string
     */
    public static String enquoteDouble(String s) {
        final String inner = (s == null) ? "" : s;
        return "\"" + inner.replace("\"", "\"\"") + "\"";
    }

    /**
     * Tells whether a string is null or has no characters.
     *
     * @param s the string to test
     * @return true if s is null or empty
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
