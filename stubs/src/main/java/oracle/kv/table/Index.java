/* Store client stand-in: an index of a table. */
package oracle.kv.table;

import java.util.List;

public class Index {
    private final String name;
    private final List<String> fields;
    private final Table table;

    public Index(String name, List<String> fields, Table table) {
        this.name = name;
        this.fields = fields;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public List<String> getFields() {
        return fields;
    }

    public Table getTable() {
        return table;
    }

    public IndexKey createIndexKey() {
        return new IndexKey(this);
    }
}
