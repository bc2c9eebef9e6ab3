/*
 * Stand-in for the table store's client library: a prepared query of a
 * small subset, "[DECLARE $v TYPE; ...] SELECT * | f, ... FROM t
 * [WHERE f = value | $v [AND ...]] [ORDER BY f]".
 */
package oracle.kv.impl.api.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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

/**
 * The query's text, parsed; bound to values of its variables when made by
 * {@link #createBoundStatement}. Its continuation key is the number of
 * results already returned.
 */
public class PreparedStatementImpl implements BoundStatement {

    public enum DistributionKind { SINGLE_PARTITION, ALL_PARTITIONS }

    private final String text;
    private final Map<String, FieldDef> vars = new LinkedHashMap<>();
    private final List<String> select = new ArrayList<>();
    private final String tableName;
    /** Field and value (a literal or variable) of each equality. */
    private final List<String[]> where = new ArrayList<>();
    private final String orderBy;
    private int tableVersion;
    private DistributionKind kind;
    private final Map<String, FieldValue> bound = new HashMap<>();

    /** Prepares a query on a table of the namespace. */
    public PreparedStatementImpl(String text, KVStore store, String ns) {
        this(text);
        final Table t = store.readTable(ns, tableName);
        if (t == null) {
            throw new MetadataNotFoundException("Table not found: " +
                                                tableName);
        }
        tableVersion = t.getTableVersion();
        final List<String> fields = new ArrayList<>(select);
        fields.add(orderBy == null ? t.getPrimaryKey().get(0) : orderBy);
        final List<String> fixed = new ArrayList<>();
        for (String[] w : where) {
            fields.add(w[0]);
            fixed.add(field(t, w[0]));
        }
        for (String f : fields) {
            field(t, f);
        }
        kind = fixed.containsAll(t.getShardKey()) ?
            DistributionKind.SINGLE_PARTITION :
            DistributionKind.ALL_PARTITIONS;
    }

    /** Reads a query written by {@link #toByteArray}. */
    public PreparedStatementImpl(DataInput in) throws IOException {
        this(readText(in));
    }

    private static String readText(DataInput in) throws IOException {
        final int version = in.readInt();
        final byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return version + " " + new String(bytes, StandardCharsets.UTF_8);
    }

    private PreparedStatementImpl(String versionAndText) {
        final Tokens t = new Tokens(versionAndText);
        if (t.peek().matches("[0-9]+")) {
            tableVersion = Integer.parseInt(t.next());
            text = versionAndText.substring(versionAndText.indexOf(' ') + 1);
        } else {
            text = versionAndText;
        }
        while (t.accept("DECLARE") || (!vars.isEmpty() &&
                                       t.peek().startsWith("$"))) {
            final String name = t.next();
            if (!name.startsWith("$")) {
                throw new QueryException("Expected a variable at " + name);
            }
            vars.put(name, new FieldDef(KVStore.type(t)));
            t.expect(";");
        }
        t.expect("SELECT");
        if (!t.accept("*")) {
            do {
                select.add(t.ident());
            } while (t.accept(","));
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

    /** A copy with no variable bound. */
    private PreparedStatementImpl(PreparedStatementImpl p) {
        this(p.tableVersion + " " + p.text);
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

    /** The declared type of a variable, or null. */
    public FieldDef getExternalVarType(String name) {
        return vars.get(name.startsWith("$") ? name : "$" + name);
    }

    @Override
    public BoundStatement setVariable(String name, FieldValue value) {
        final FieldDef def = getExternalVarType(name);
        if (def == null) {
            throw new IllegalArgumentException("No variable " + name);
        }
        bound.put(name.startsWith("$") ? name : "$" + name,
                  def.createValue(value.get()));
        return this;
    }

    /** Writes the table version and the query's text. */
    public void toByteArray(DataOutput out) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(tableVersion);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * Runs the query in the options' namespace, from its continuation key,
     * within its limit and max read KB.
     */
    public QueryStatementResultImpl execute(KVStore store,
                                            ExecuteOptions opts) {
        final Table t = store.readTable(opts.getNamespace(), tableName);
        if (t == null) {
            throw new MetadataNotFoundException("Table not found: " +
                                                tableName);
        }
        final List<String> fields = new ArrayList<>();
        for (String f : select.isEmpty() ? t.getFields() : select) {
            fields.add(field(t, f));
        }
        final List<Row> rows = new ArrayList<>();
        final long now = System.currentTimeMillis();
        for (Row row : t.getRows()) {
            boolean match = row.getExpirationTime() == 0 ||
                row.getExpirationTime() > now;
            for (String[] w : where) {
                final String f = field(t, w[0]);
                final FieldValue v = row.get(f);
                match &= v != null && !v.isNull() &&
                    v.compareTo(value(t.getField(f), w[1])) == 0;
            }
            if (match) {
                rows.add(row);
            }
        }
        if (orderBy != null) {
            final String f = field(t, orderBy);
            final FieldValue none = t.getField(f).createValue(null);
            rows.sort(Comparator.comparing(r -> r.get(f) == null ? none :
                                           r.get(f)));
        }
        final byte[] cont = opts.getContinuationKey();
        final int from = (cont == null) ? 0 : ByteBuffer.wrap(cont).getInt();
        final List<RecordValue> results = new ArrayList<>();
        int readKB = 0;
        for (Row row : rows.subList(Math.min(from, rows.size()),
                                    rows.size())) {
            final int cost = TableAPIImpl.kb(row.size());
            if ((opts.getLimit() > 0 && results.size() == opts.getLimit()) ||
                (opts.getMaxReadKB() > 0 &&
                 readKB + cost > opts.getMaxReadKB())) {
                break;
            }
            readKB += cost;
            final RecordValue r = new RecordValue(null, fields);
            for (String f : fields) {
                r.put(f, row.get(f) != null ? row.get(f) :
                      t.getField(f).createValue(null));
            }
            results.add(r);
        }
        readKB = Math.max(1, readKB);
        store.getTableAPI().charge(t, readKB, 0);
        final int next = from + results.size();
        return new QueryStatementResultImpl(
            results, next < rows.size() ?
            ByteBuffer.allocate(4).putInt(next).array() : null, readKB);
    }

    /** A literal's or bound variable's value for a field. */
    private FieldValue value(FieldDef def, String token) {
        if (token.startsWith("$")) {
            final FieldValue v = bound.get(token);
            if (v == null) {
                throw new IllegalArgumentException("Variable not bound: " +
                                                   token);
            }
            return def.createValue(v.get());
        }
        final Object v;
        if (token.startsWith("'")) {
            v = token.substring(1, token.length() - 1).replace("''", "'");
        } else if (token.equalsIgnoreCase("true") ||
                   token.equalsIgnoreCase("false")) {
            v = Boolean.valueOf(token);
        } else if (token.matches("-?[0-9]+")) {
            final long l = Long.parseLong(token);
            v = (l == (int) l) ? (Object) (int) l : (Object) l;
        } else {
            try {
                v = Double.valueOf(token);
            } catch (NumberFormatException e) {
                throw new QueryException("Not a value: " + token);
            }
        }
        return def.createValue(v);
    }

    /** Returns the table's name of a field, checking it exists. */
    private static String field(Table t, String name) {
        final String f = findName(t.getFields().iterator(), name);
        if (f == null) {
            throw new QueryException("No field " + name + " in table " +
                                     t.getName());
        }
        return f;
    }

    /** Finds a name ignoring case; null if none. */
    public static String findName(Iterator<String> names, String name) {
        while (names.hasNext()) {
            final String n = names.next();
            if (n.equalsIgnoreCase(name)) {
                return n;
            }
        }
        return null;
    }

    /** The words of a statement, read one by one. */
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

        /** Takes a word, or raises QueryException; returns true. */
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

        /** Checks that the statement ends here (or with a ';'). */
        public void end() {
            accept(";");
            if (pos < tokens.size()) {
                throw new QueryException("Unexpected '" + peek() + "'");
            }
        }
    }
}
