/*
 * Stand-in for the loader library's OraLoaderException, which cannot be had here: the checked
 * exception that the stand-in loader classes throw when table metadata or a value cannot be used.
 */
package oracle.hadoop.loader;

public class OraLoaderException extends Exception {
    private static final long serialVersionUID = 1L;

    public OraLoaderException(String message) {
        super(message);
    }

    public OraLoaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
