/* Store client stand-in: a store, kept as one JSON file per table in a
 * folder, shared with other processes through a file lock. */
package oracle.kv;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.kv.impl.api.query.PreparedStatementImpl;
import oracle.kv.impl.api.query.PreparedStatementImpl.Tokens;
import oracle.kv.impl.api.query.QueryStatementResultImpl;
import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.query.ExecuteOptions;
import oracle.kv.query.PreparedStatement;
import oracle.kv.table.Table;

/**
 * The folder holds "namespace/table.json" per table (see {@link Table}) and
 * "namespace/table.usage", the read and write KB counted. A write holds the
 * lock of ".lock" while it reads, changes and writes a file.
 */
public class KVStore {
    /** Per table: {second, read KB, write KB} counted in that second. */
    private static final Map<Path, int[]> rates = new HashMap<>();
    /** The thread that holds the lock, guarded by the class. */
    private static Thread lockHolder;

    private final Path dir;
    private final TableAPIImpl tableAPI = new TableAPIImpl(this);

    /**
     * The library's KVStore is an interface obtained from KVStoreFactory; here it is a class built
     * directly on a folder path.
     */
    KVStore(Path dir) {
        this.dir = dir;
    }

    public TableAPIImpl getTableAPI() {
        return tableAPI;
    }

    /**
     * Empty here, unlike the library's KVStore.close, which releases the store handle.
     */
    public void close() {
    }

    public PreparedStatement prepare(String query, ExecuteOptions opts) {
        return new PreparedStatementImpl(query, this, opts.getNamespace());
    }

    public QueryStatementResultImpl executeSync(PreparedStatement stmt,
                                                ExecuteOptions opts) {
        return ((PreparedStatementImpl) stmt).execute(this, opts);
    }

    /**
     * Runs CREATE TABLE, DROP TABLE, ALTER TABLE t (ADD f TYPE | DROP f, ...),
     * CREATE INDEX i ON t (f, ...) or DROP INDEX i ON t, with IF [NOT] EXISTS,
     * in the options' namespace.
     */
    public void executeSync(String ddl, ExecuteOptions opts) {
        // Returns nothing here, unlike the library's executeSync(String, ExecuteOptions), which
        // gives a StatementResult.
        final Tokens t = new Tokens(ddl);
        final String ns = opts.getNamespace();
        final boolean create = t.accept("CREATE");
        if (!create && !t.accept("DROP")) {
            t.expect("ALTER");
            t.expect("TABLE");
            final String name = t.ident();
            write(ns, name, json -> alterTable(existing(json, name), t));
            return;
        }
        final boolean table = t.accept("TABLE") || !t.expect("INDEX");
        final boolean ifExists = t.accept("IF") &&
            (!create || t.expect("NOT")) && t.expect("EXISTS");
        final String what = t.ident();
        final String name = table ? what : t.expect("ON") ? t.ident() : null;
        final ObjectNode created =
            (create && table) ? createTable(name, t) : null;
        final List<String> fields = create && !table ? t.list() : null;
        t.end();
        write(ns, name, json -> {
                final ObjectNode indexes = table ? null :
                    existing(json, name).withObjectProperty("indexes");
                if (table ? (json == null) != create :
                    indexes.has(what) == create) {
                    if (!ifExists) {
                        throw new IllegalArgumentException(
                            (table ? "Table " : "Index ") + what +
                            (create ? " already exists" : " does not exist"));
                    }
                } else if (table) {
                    locked(() -> Files.deleteIfExists(
                               file(ns, name, ".usage")));
                    return created;
                } else if (create) {
                    for (String f : fields) {
                        indexes.withArray(what).add(field(json, f));
                    }
                } else {
                    indexes.remove(what);
                }
                return json;
            });
    }

    private static ObjectNode createTable(String name, Tokens t) {
        final ObjectNode json = Table.MAPPER.createObjectNode();
        final long now = System.currentTimeMillis();
        json.put("name", name).put("id", now * 1000 + (long) (Math.random() *
                                                            1000))
            .put("version", 1).put("seq", now * 1000).put("shardKey", 0);
        final ObjectNode fields = json.putObject("fields");
        final ArrayNode pk = json.putArray("primaryKey");
        json.putObject("indexes");
        t.expect("(");
        do {
            if (t.accept("PRIMARY") && t.expect("KEY") && t.expect("(")) {
                do {
                    final boolean shard = t.accept("SHARD");
                    for (String f : shard ? t.list() : List.of(t.ident())) {
                        pk.add(field(json, f));
                    }
                    if (shard) {
                        json.put("shardKey", pk.size());
                    }
                } while (t.accept(","));
                t.expect(")");
            } else {
                addField(fields, t);
            }
        } while (t.accept(","));
        t.expect(")");
        if (pk.size() == 0) {
            throw new IllegalArgumentException("Table " + name +
                                               " has no primary key");
        }
        if (json.get("shardKey").asInt() == 0) {
            json.put("shardKey", pk.size());
        }
        return json;
    }

    private static void addField(ObjectNode fields, Tokens t) {
        final String f = t.ident();
        if (fields.has(f)) {
            throw new IllegalArgumentException("Field exists: " + f);
        }
        fields.put(f, t.type().toString());
    }

    private static ObjectNode alterTable(ObjectNode json, Tokens t) {
        final ObjectNode fields = json.withObjectProperty("fields");
        t.expect("(");
        do {
            if (t.accept("ADD")) {
                addField(fields, t);
            } else {
                t.expect("DROP");
                final String f = field(json, t.ident());
                if (json.get("primaryKey").toString().contains('"' + f + '"')
                    || json.get("indexes").toString().contains('"' + f + '"')) {
                    throw new IllegalArgumentException(
                        "Cannot drop a key or indexed field: " + f);
                }
                fields.remove(f);
                json.withArray("rows").forEach(
                    r -> ((ObjectNode) r.get("f")).remove(f));
            }
        } while (t.accept(","));
        t.expect(")");
        t.end();
        return json.put("version", json.get("version").asInt() + 1);
    }

    public static <T> T existing(T table, String name) {
        if (table == null) {
            throw new IllegalArgumentException("Table does not exist: " +
                                               name);
        }
        return table;
    }

    private static String field(ObjectNode json, String name) {
        return Table.fieldName(() -> json.get("fields").fieldNames(), name);
    }

    private Path file(String ns, String name, String suffix) {
        return dir.resolve((ns + "/" + name + suffix).toLowerCase());
    }

    public Table readTable(String ns, String name) {
        final Path path = file(ns, name, ".json");
        try {
            return new Table(ns, (ObjectNode) Table.MAPPER.readTree(
                                 Files.readAllBytes(path)));
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw new FaultException("Cannot read " + path, e);
        }
    }

    /** Under the lock, changes a table's JSON (null: none) and writes it. */
    public void write(String ns, String name,
                      UnaryOperator<ObjectNode> change) {
        final Path path = file(ns, name, ".json");
        locked(() -> {
                Files.createDirectories(path.getParent());
                final ObjectNode changed = change.apply(
                    Files.exists(path) ? (ObjectNode) Table.MAPPER.readTree(
                        path.toFile()) : null);
                if (changed == null) {
                    Files.deleteIfExists(path);
                    return null;
                }
                final Path tmp = file(ns, name, ".tmp");
                Table.MAPPER.writeValue(tmp.toFile(), changed);
                return Files.move(tmp, path,
                                  StandardCopyOption.REPLACE_EXISTING,
                                  StandardCopyOption.ATOMIC_MOVE);
            });
    }

    private interface Action<T> {
        T run() throws IOException;
    }

    /** Runs an action holding the store's lock (again, if held). */
    private <T> T locked(Action<T> action) {
        synchronized (KVStore.class) {
            try {
                if (lockHolder == Thread.currentThread()) {
                    return action.run();
                }
                try (FileChannel channel = FileChannel.open(
                         dir.resolve(".lock"), StandardOpenOption.CREATE,
                         StandardOpenOption.WRITE);
                     FileLock lock = channel.lock()) {
                    lockHolder = Thread.currentThread();
                    return action.run();
                } finally {
                    lockHolder = null;
                }
            } catch (IOException e) {
                throw new FaultException("Cannot write store " + dir, e);
            }
        }
    }

    /** Counts KB against the table's limits per second and in its usage. */
    public void charge(Table t, int readKB, int writeKB) {
        final String ns = t.getNamespace();
        final String name = t.getName();
        locked(() -> {
                final int sec = (int) (System.currentTimeMillis() / 1000);
                final int[] r = rates.compute(
                    file(ns, name, ""), (k, v) -> (v == null || v[0] != sec) ?
                    new int[] {sec, 0, 0} : v);
                final int rl = t.getReadLimit();
                final int wl = t.getWriteLimit();
                final boolean overRead = rl > 0 && r[1] > 0 &&
                    r[1] + readKB > rl;
                if (overRead || (wl > 0 && r[2] > 0 && r[2] + writeKB > wl)) {
                    throw new ThroughputLimitException(
                        t.getFullName(), overRead ? r[1] + readKB : 0, rl,
                        r[2] + writeKB, wl);
                }
                r[1] += readKB;
                r[2] += writeKB;
                final long[] u = getUsage(ns, name);
                return Files.writeString(file(ns, name, ".usage"),
                                         (u[0] + readKB) + " " +
                                         (u[1] + writeKB));
            });
    }

    public long[] getUsage(String ns, String name) {
        try {
            final String[] s = Files.readString(file(ns, name, ".usage"))
                .split(" ");
            return new long[] {Long.parseLong(s[0]), Long.parseLong(s[1])};
        } catch (NoSuchFileException e) {
            return new long[2];
        } catch (IOException e) {
            throw new FaultException("Cannot read usage of " + name, e);
        }
    }

    public List<String> listTables(String ns) {
        try (Stream<Path> files = Files.list(file(ns, "", ""))) {
            return files.map(p -> p.getFileName().toString())
                .filter(f -> f.endsWith(".json"))
                .map(f -> readTable(ns, f.substring(0, f.length() - 5)))
                .filter(Objects::nonNull).map(Table::getName).sorted()
                .collect(Collectors.toList());
        } catch (NoSuchFileException e) {
            return List.of();
        } catch (IOException e) {
            throw new FaultException("Cannot list " + dir, e);
        }
    }
}
