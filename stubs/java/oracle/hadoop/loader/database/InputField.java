/*
 * Stand-in for the loader library's InputField, which cannot be had here: a value given as text,
 * converted by TableRow.setColumnValue.
 */
package oracle.hadoop.loader.database;

public class InputField {
    private String value;

    public void setString(String value) {
        this.value = value;
    }

    String getString() {
        return value;
    }
}
