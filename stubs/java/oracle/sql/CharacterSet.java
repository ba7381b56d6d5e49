/*
 * Stand-in for the database driver's oracle.sql.CharacterSet, which cannot be had here: a database
 * character set by its id and name, with the Java charset that encodes it.
 */
package oracle.sql;

import java.nio.charset.Charset;

public class CharacterSet {
    /**
     * Only AL32UTF8 is known in this stub, so any other name or id throws; the real driver knows
     * many character sets.
     */
    private static final Object[][] KNOWN = {
        {873, "AL32UTF8", "UTF-8"},
    };

    private final Charset charset;

    private CharacterSet(Charset charset) {
        this.charset = charset;
    }

    public static CharacterSet make(int id) {
        for (Object[] known : KNOWN) {
            if ((Integer) known[0] == id) {
                return new CharacterSet(Charset.forName((String) known[2]));
            }
        }
        throw new IllegalArgumentException("Unknown character set id " + id);
    }

    /**
     * @param name database name of the character set, such as AL32UTF8
     * @return its id, or -1 if it is unknown
     */
    public static int getId(String name) {
        for (Object[] known : KNOWN) {
            if (known[1].equals(name)) {
                return (Integer) known[0];
            }
        }
        return -1;
    }

    /** @param name database name of the character set @return the Java charset that encodes it */
    public static Charset toJavaCharset(String name) {
        return make(getId(name)).charset;
    }
}
