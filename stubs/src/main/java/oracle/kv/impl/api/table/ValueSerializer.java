/* Stand-in for the store client library: rows and keys handed to the store,
 * and what reads a row back. */
package oracle.kv.impl.api.table;

import oracle.kv.table.RecordValue;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TimeToLive;

public class ValueSerializer {

    /** A row or key given to the store. */
    public interface RowSerializer {
    }

    /** Takes the row that a get found. */
    public interface RowReader {
        void readRow(Row row);
    }

    /** A row with the time to live that a put gives it. */
    public static class RowSerializerImpl extends RecordValue {
        private TimeToLive ttl;

        public RowSerializerImpl(Table table) {
            super(table, table.getFields());
        }

        public void setTTL(TimeToLive ttl) {
            this.ttl = ttl;
        }

        public TimeToLive getTTL() {
            return ttl;
        }
    }
}
