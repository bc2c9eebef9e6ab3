/* Store client stand-in: rows and keys for the store; a row reader. */
package oracle.kv.impl.api.table;

import oracle.kv.table.RecordValue;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TimeToLive;

public class ValueSerializer {

    public interface RowSerializer {
    }

    public interface RowReader {
        void readRow(Row row);
    }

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
