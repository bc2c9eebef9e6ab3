/* Stand-in for the table store's client library: the row an operation found, returned
 * to its caller. */
package oracle.kv.table;

public class ReturnRow extends Row {

    public enum Choice { ALL, NONE }

    private final Choice choice;

    public ReturnRow(Table table, Choice choice) {
        super(table);
        this.choice = choice;
    }

    public Choice getReturnChoice() {
        return choice;
    }
}
