package oracle.rat.tfa.singletons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The current records in memory: for each data type on each host, the rows of its newest run. The
 * rows that a handler run puts show together when that run ends, so a reader never sees a run in
 * part.
 */
public class IMCache {

    private static final IMCache instance = new IMCache();

    /**
     * Rows by "data_type|hostname".
     */
    private final Map<String, List<HashMap<String, String>>> runs = new HashMap<String, List<HashMap<String, String>>>();

    /**
     * A put of a handler run, kept until the run ends.
     */
    private record Put(Map<String, String> row, List<String> uniqueFields, boolean replace) {
    }

    /**
     * The puts of the handler run on this thread.
     */
    private final ThreadLocal<List<Put>> runPuts = new ThreadLocal<List<Put>>();

    public static IMCache getInstance() {
        return instance;
    }

    /**
     * Begins a handler run on this thread.
     */
    public void startRun() {
        runPuts.set(new ArrayList<Put>());
    }

    /**
     * Ends the handler run on this thread: its rows are put, all at once.
     */
    public synchronized void endRun() {
        List<Put> puts = runPuts.get();
        runPuts.remove();
        for (Put put : puts) {
            putNow(put.row(), put.uniqueFields(), put.replace());
        }
    }

    /**
     * Puts a row. A row of a newer run (timestamp) replaces the rows of the older run of its data
     * type on its host; a row of an older run is dropped. A row equal to a cached one but for the
     * unique fields is not added again; with replace it takes that row's place.
     */
    public synchronized void put(Map<String, String> row, List<String> uniqueFields, boolean replace) {
        List<Put> puts = runPuts.get();
        if (puts != null) {
            puts.add(new Put(new HashMap<String, String>(row), uniqueFields == null ? null : new ArrayList<String>(uniqueFields), replace));
        } else {
            putNow(row, uniqueFields, replace);
        }
    }

    private void putNow(Map<String, String> row, List<String> uniqueFields, boolean replace) {
        HashMap<String, String> copy = new HashMap<String, String>(row);
        String key = copy.get("data_type") + "|" + copy.get("hostname");
        List<HashMap<String, String>> rows = runs.get(key);
        String ts = copy.get("timestamp") == null ? "" : copy.get("timestamp");
        String runTs = rows == null || rows.isEmpty() || rows.get(0).get("timestamp") == null ? "" : rows.get(0).get("timestamp");
        if (rows == null || ts.compareTo(runTs) > 0) {
            rows = new ArrayList<HashMap<String, String>>();
            runs.put(key, rows);
        } else if (ts.compareTo(runTs) < 0) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (sameBut(rows.get(i), copy, uniqueFields)) {
                if (replace) {
                    rows.set(i, copy);
                }
                return;
            }
        }
        rows.add(copy);
    }

    /**
     * A copy of the cached rows.
     */
    public synchronized List<HashMap<String, String>> getRows() {
        List<HashMap<String, String>> all = new ArrayList<HashMap<String, String>>();
        for (List<HashMap<String, String>> rows : runs.values()) {
            for (HashMap<String, String> row : rows) {
                all.add(new HashMap<String, String>(row));
            }
        }
        return all;
    }

    /**
     * Removes the rows that match, with those of this thread's run; returns how many.
     */
    public synchronized int remove(Predicate<Map<String, String>> match) {
        int removed = 0;
        if (runPuts.get() != null) {
            runPuts.get().removeIf(put -> match.test(put.row()));
        }
        for (List<HashMap<String, String>> rows : runs.values()) {
            for (Iterator<HashMap<String, String>> it = rows.iterator(); it.hasNext();) {
                if (match.test(it.next())) {
                    it.remove();
                    removed++;
                }
            }
        }
        return removed;
    }

    private static boolean sameBut(Map<String, String> a, Map<String, String> b, List<String> uniqueFields) {
        HashMap<String, String> x = new HashMap<String, String>(a);
        HashMap<String, String> y = new HashMap<String, String>(b);
        if (uniqueFields != null) {
            x.keySet().removeAll(uniqueFields);
            y.keySet().removeAll(uniqueFields);
        }
        return x.equals(y);
    }
}
