/*
 * Store client stand-in: a prepared query of a small subset, "[DECLARE $v
 * TYPE; ...] SELECT * | f, ... FROM t [WHERE f = value | $v [AND ...]]
 * [ORDER BY f]".
 */
package oracle.kv.impl.api.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.kv.KVStore;
import oracle.kv.MetadataNotFoundException;
import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.impl.query.QueryException;
import oracle.kv.impl.query.compiler.QueryControlBlock;
import oracle.kv.query.BoundStatement;
import oracle.kv.query.ExecuteOptions;
import oracle.kv.table.FieldDef;
import oracle.kv.table.FieldValue;
import oracle.kv.table.RecordValue;
import oracle.kv.table.Row;
import oracle.kv.table.Table;

/** A continuation key is the number of results already returned. */
public class PreparedStatementImpl implements BoundStatement {

    public enum DistributionKind { SINGLE_PARTITION, ALL_PARTITIONS }

    private final String text;
    private final Map<String, FieldDef> vars = new HashMap<>();
    private final List<String> select = new ArrayList<>();
    private final String tableName;
    /** Field and value (a literal or variable) of each equality. */
    private final List<String[]> where = new ArrayList<>();
    private final String orderBy;
    private int tableVersion;
    private DistributionKind kind;
    private final Map<String, FieldValue> bound = new HashMap<>();

    public PreparedStatementImpl(String text, KVStore store, String ns) {
        this(0, text);
        final Table t = table(store, ns);
        tableVersion = t.getTableVersion();
        final List<String> fixed = new ArrayList<>();
        where.forEach(w -> fixed.add(Table.fieldName(t.getFields(), w[0])));
        select.forEach(f -> Table.fieldName(t.getFields(), f));
        if (orderBy != null) {
            Table.fieldName(t.getFields(), orderBy);
        }
        kind = fixed.containsAll(t.getShardKey()) ?
            DistributionKind.SINGLE_PARTITION :
            DistributionKind.ALL_PARTITIONS;
    }

    public PreparedStatementImpl(DataInput in) throws IOException {
        this(in.readInt(), readText(in));
    }

    private static String readText(DataInput in) throws IOException {
        final byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private PreparedStatementImpl(int tableVersion, String text) {
        this.tableVersion = tableVersion;
        this.text = text;
        final Tokens t = new Tokens(text);
        while (t.accept("DECLARE") || (!vars.isEmpty() &&
                                       t.peek().startsWith("$"))) {
            final String name = t.next();
            if (!name.startsWith("$")) {
                throw new QueryException("Expected a variable at " + name);
            }
            vars.put(name, new FieldDef(t.type()));
            t.expect(";");
        }
        t.expect("SELECT");
        if (!t.accept("*")) {
            select.addAll(t.idents());
        }
        t.expect("FROM");
        tableName = t.ident();
        if (t.accept("WHERE")) {
            do {
                final String f = t.ident();
                t.expect("=");
                final String v = t.next();
                if (v.startsWith("$") && !vars.containsKey(v)) {
                    throw new QueryException("Undeclared variable: " + v);
                }
                where.add(new String[] {f, v});
            } while (t.accept("AND"));
        }
        orderBy = (t.accept("ORDER") && t.expect("BY")) ? t.ident() : null;
        t.end();
    }

    private PreparedStatementImpl(PreparedStatementImpl p) {
        this(p.tableVersion, p.text);
        kind = p.kind;
    }

    public QueryControlBlock getQCB() {
        return new QueryControlBlock(orderBy != null);
    }

    /** Single partition when the WHERE fixes the whole shard key. */
    public DistributionKind getDistributionKind() {
        return kind;
    }

    public String getTableName() {
        return tableName;
    }

    public int getTableVersion() {
        return tableVersion;
    }

    public BoundStatement createBoundStatement() {
        return new PreparedStatementImpl(this);
    }

    /** Null if not declared. */
    public FieldDef getExternalVarType(String name) {
        return vars.get(var(name));
    }

    private static String var(String name) {
        return name.startsWith("$") ? name : "$" + name;
    }

    @Override
    public BoundStatement setVariable(String name, FieldValue value) {
        final FieldDef def = getExternalVarType(name);
        if (def == null) {
            throw new IllegalArgumentException("No variable " + name);
        }
        bound.put(var(name), def.createValue(value.get()));
        return this;
    }

    public void toByteArray(DataOutput out) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(tableVersion);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Filters and sorts the whole table in this process; the real client runs the compiled query
     * on the store's nodes.
     */
    public QueryStatementResultImpl execute(KVStore store,
                                            ExecuteOptions opts) {
        final Table t = table(store, opts.getNamespace());
        final List<String> fields = new ArrayList<>();
        for (String f : select.isEmpty() ? t.getFields() : select) {
            fields.add(Table.fieldName(t.getFields(), f));
        }
        final List<Row> rows = new ArrayList<>();
        for (Row row : t.getRows()) {
            boolean match = true;
            for (String[] w : where) {
                final String f = Table.fieldName(t.getFields(), w[0]);
                final FieldValue v = row.get(f);
                match &= v != null && !v.isNull() &&
                    v.compareTo(value(t.getField(f), w[1])) == 0;
            }
            if (match) {
                rows.add(row);
            }
        }
        if (orderBy != null) {
            final List<String> f =
                List.of(Table.fieldName(t.getFields(), orderBy));
            rows.sort((a, b) -> TableAPIImpl.compare(a, b, f));
        }
        final byte[] cont = opts.getContinuationKey();
        final int from = Math.min(rows.size(), (cont == null) ? 0 :
                                  ByteBuffer.wrap(cont).getInt());
        final int[] fit = TableAPIImpl.fit(rows.subList(from, rows.size()),
                                           opts.getLimit(),
                                           opts.getMaxReadKB(), false,
                                           opts.getConsistency());
        final List<RecordValue> results = new ArrayList<>();
        for (Row row : rows.subList(from, from + fit[0])) {
            final RecordValue r = new RecordValue(null, fields);
            for (String f : fields) {
                r.put(f, row.get(f) != null ? row.get(f) :
                      t.getField(f).createValue(null));
            }
            results.add(r);
        }
        store.charge(t, fit[1], 0);
        final int next = from + fit[0];
        return new QueryStatementResultImpl(
            results, next < rows.size() ?
            ByteBuffer.allocate(4).putInt(next).array() : null, fit[1]);
    }

    private Table table(KVStore store, String ns) {
        final Table t = store.readTable(ns, tableName);
        if (t == null) {
            throw new MetadataNotFoundException("Table not found: " +
                                                tableName);
        }
        return t;
    }

    private FieldValue value(FieldDef def, String token) {
        if (token.startsWith("$")) {
            final FieldValue v = bound.get(token);
            if (v == null) {
                throw new IllegalArgumentException("Variable not bound: " +
                                                   token);
            }
            return def.createValue(v.get());
        }
        if (token.startsWith("'")) {
            return def.createValue(
                token.substring(1, token.length() - 1).replace("''", "'"));
        }
        if (token.matches("(?i)true|false")) {
            return def.createValue(Boolean.valueOf(token));
        }
        if (token.matches("-?[0-9]+")) {
            final long l = Long.parseLong(token);
            return def.createValue((l == (int) l) ? (Object) (int) l : l);
        }
        try {
            return def.createValue(Double.valueOf(token));
        } catch (NumberFormatException e) {
            throw new QueryException("Not a value: " + token);
        }
    }

    public static class Tokens {
        private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^']|'')*'|\\$?[A-Za-z_][A-Za-z0-9_]*" +
            "|-?[0-9]+(?:\\.[0-9]*)?(?:[eE][-+]?[0-9]+)?|\\S)");
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        public Tokens(String text) {
            final Matcher m = TOKEN.matcher(text);
            while (m.find()) {
                tokens.add(m.group(1));
            }
        }

        public String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        public String next() {
            if (pos == tokens.size()) {
                throw new QueryException("Unexpected end of statement");
            }
            return tokens.get(pos++);
        }

        public boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        /** Takes a word, else raises QueryException; returns true. */
        public boolean expect(String word) {
            if (!accept(word)) {
                throw new QueryException("Expected " + word + " at '" +
                                         peek() + "'");
            }
            return true;
        }

        public String ident() {
            final String s = next();
            if (!s.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new QueryException("Expected a name at '" + s + "'");
            }
            return s;
        }

        public List<String> idents() {
            final List<String> names = new ArrayList<>();
            do {
                names.add(ident());
            } while (accept(","));
            return names;
        }

        public FieldDef.Type type() {
            final String type = next().toUpperCase();
            if (!type.matches("INTEGER|LONG|DOUBLE|STRING|BOOLEAN|BINARY")) {
                throw new QueryException("Unknown type: " + type);
            }
            return FieldDef.Type.valueOf(type);
        }

        public List<String> list() {
            expect("(");
            final List<String> names = idents();
            expect(")");
            return names;
        }

        public void end() {
            accept(";");
            if (pos < tokens.size()) {
                throw new QueryException("Unexpected '" + peek() + "'");
            }
        }
    }
}
