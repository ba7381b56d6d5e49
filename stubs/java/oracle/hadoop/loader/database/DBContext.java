/*
 * Stand-in for the loader library's DBContext, which cannot be had here: the properties of the
 * source database (version and character set) as read from its NLS_DATABASE_PARAMETERS.
 */
package oracle.hadoop.loader.database;

import java.nio.charset.Charset;
import java.util.Map;

import oracle.hadoop.loader.OraLoaderException;
import oracle.sql.CharacterSet;

public class DBContext {
    /** database parameter naming the character set of CHAR, VARCHAR2 and CLOB data */
    public static final String CHARACTERSET = "NLS_CHARACTERSET";
    private static final String VERSION = "NLS_RDBMS_VERSION";

    /** Database properties a caller may ask for */
    public enum DB_PROPERTY {
        DBVersion
    }

    private final Map<String, String> dbProps;

    public DBContext(Map<String, String> dbProps) {
        this.dbProps = dbProps;
    }

    public String getDatabaseProperty(DB_PROPERTY property) {
        return dbProps.get(VERSION);
    }

    /**
     * @param charsetForm unused: the caller asks for the database character set (form 1)
     * @param database unused: it comes from the database's parameters
     * @return the id of the character set
     */
    public int getCharsetID(int charsetForm, boolean database) {
        return CharacterSet.getId(getCharsetName());
    }

    public String getCharsetName() {
        return dbProps.get(CHARACTERSET);
    }

    /** @return the platform, as architecture/operating system */
    public String getPortString() {
        return System.getProperty("os.arch") + "/" + System.getProperty("os.name");
    }

    Charset getCharset() throws OraLoaderException {
        if (CharacterSet.getId(getCharsetName()) < 0) {
            throw new OraLoaderException("Unsupported character set " + getCharsetName());
        }
        return CharacterSet.toJavaCharset(getCharsetName());
    }
}
