/* Store client stand-in: the row an operation found. */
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
