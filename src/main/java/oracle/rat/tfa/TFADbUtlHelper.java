/*
 * Stores records in a Lucene index under the repository and searches them either there or in an
 * in-memory cache, with the same criteria rules on both paths. indexFields writes each field
 * twice: once as a normalized single-term field for matching and once as a stored field that keeps
 * the original text for results. A sortable timestamp copy is added as well. The writer and its
 * SearcherManager are opened together on first use and shared by every call. Each change is
 * committed and the searcher refreshed at once, so the next search sees it. Regex helpers and a
 * sqlplus runner serve the handlers that parse command output.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The persistent index of records (Lucene, in the repository folder "index"), its searches, and
 * the helpers the handlers parse command output with.
 *
 * A search is a list of criteria {field, value}: a non-empty value must match, ignoring case; an
 * empty value names a field to return too; "from" and "to" bound the timestamp; a field "!name"
 * must equal none of the comma-separated values. Results hold the fields named (or every field
 * when asked), newest first when asked, at most the count given.
 */
public class TFADbUtlHelper {

    /**
     * Sorting reads this doc-values copy of the timestamp and compares it as a string, so order is
     * lexicographic: "9" sorts after "10".
     */
    private static final String SORT_FIELD = "_timestamp";

    /**
     * The same analyzer configures the writer and normalizes values both when indexing (norm in
     * indexFields) and when building term queries, so stored terms and searched terms take the
     * same form.
     */
    private static final Analyzer analyzer = new CaseInsensitiveWhitespaceAnalyzer();

    /**
     * Null until writer() first runs, and null again after close().
     */
    private static IndexWriter writer;

    /**
     * Created in writer() together with the writer, and used by commit() and by searches to see
     * the latest committed state.
     */
    private static SearcherManager searchers;

    /**
     * Every path into the index calls this first, so searchers is never used before it exists; the
     * class lock keeps two threads from opening two writers.
     */
    private static synchronized IndexWriter writer() throws IOException {
        if (writer == null) {
            File dir = new File(RepositoryManager.getInstance().getDirectory(), "index");
            // Opens (or creates) the "index" folder in the repository; the default open mode
            // appends to an existing index.
            writer = new IndexWriter(FSDirectory.open(dir.toPath()), new IndexWriterConfig(analyzer));
            // A SearcherManager on the writer yields near-real-time readers; the null factory
            // means plain IndexSearchers.
            searchers = new SearcherManager(writer, null);
        }
        return writer;
    }

    /**
     * Closes the index; the next call opens it again from disk.
     */
    public static synchronized void close() {
        // The searcher manager is closed before the writer whose readers it holds.
        try {
            if (writer != null) {
                searchers.close();
                writer.close();
            }
        } catch (IOException e) {
            TFACLogger.isalogger.error("Closing the index: " + e.getMessage());
        }
        // Cleared even when closing failed, so the next writer() call opens a new writer and
        // searcher manager.
        writer = null;
    }

    /**
     * normalize applies only the analyzer's per-term normalization, without splitting into tokens,
     * which suits StringField because StringField keeps the whole value as one term.
     */
    private static String norm(String field, String value) {
        return analyzer.normalize(field, value).utf8ToString();
    }

    /**
     * Stores a record.
     */
    public static synchronized boolean indexFields(Map<String, String> map) {
        // Null values are skipped. Each other entry becomes an unstored single-term field, which
        // term queries use, plus a stored field with the raw value, which searches return, so
        // results keep their original case.
        try {
            Document doc = new Document();
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (e.getValue() != null) {
                    doc.add(new StringField(e.getKey(), norm(e.getKey(), e.getValue()), Field.Store.NO));
                    doc.add(new StoredField(e.getKey(), e.getValue()));
                }
            }
            String ts = map.get("timestamp");
            // A record without a timestamp gets an empty sort value, so it comes first in
            // oldest-first order and last in newest-first order.
            doc.add(new SortedDocValuesField(SORT_FIELD, new BytesRef(ts == null ? "" : ts)));
            writer().addDocument(doc);
            // Committing per record makes it durable and visible to the next search; any failure
            // is logged and reported as false.
            commit();
            return true;
        } catch (Exception e) {
            TFACLogger.isalogger.error("Indexing " + map + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Stores a record unless one equal to it but for the unique fields is stored; with replace
     * that one gives way to the new record. With a cache, the record goes to the cache instead.
     */
    public static synchronized boolean indexUniqueFields(Map<String, String> map, List<String> uniqueFields, boolean replace,
            IMCache cache, Analyzer analyzer) {
        // With a cache, the record goes only to the cache and the index is left untouched.
        if (cache != null) {
            cache.put(map, uniqueFields, replace);
            return true;
        }
        // The identity of a record is its fields minus the unique ones, with null or empty values
        // dropped, because empty values would not constrain the search. Example: {data_type=disk,
        // host=h1, used=80} with unique [used] searches {data_type=disk, host=h1}. If nothing is
        // left, the search matches every stored record.
        HashMap<String, String> same = new HashMap<String, String>(map);
        if (uniqueFields != null) {
            same.keySet().removeAll(uniqueFields);
        }
        same.values().removeIf(v -> v == null || v.isEmpty());
        // Without replace, an existing match means nothing is stored, but the result is still
        // true. With replace, every record that matches is deleted first.
        if (existsIndexEntry(same)) {
            if (!replace) {
                return true;
            }
            deleteDocument(same);
        }
        return indexFields(map);
    }

    public static boolean existsIndexEntry(Map<String, String> map) {
        // Asks for at most one hit, because only whether any record exists matters here.
        return !getIndexEntry(map, false, 1).isEmpty();
    }

    /**
     * Deletes every stored record that matches.
     */
    public static synchronized boolean deleteDocument(Map<String, String> map) {
        try {
            // Deletes by the same query that searches use, so from, to and "!" criteria select
            // records here exactly as they do there.
            writer().deleteDocuments(query(criteria(map)));
            commit();
            return true;
        } catch (Exception e) {
            TFACLogger.isalogger.error("Deleting " + map + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Callers have already gone through writer(), so both fields are set. The blocking refresh
     * makes the commit visible before the method returns.
     */
    private static void commit() throws IOException {
        writer.commit();
        searchers.maybeRefreshBlocking();
    }

    public static List<HashMap<String, String>> getIndexEntry(String[][] criteria, boolean newestFirst, int count) {
        return getIndexEntry(criteria, newestFirst, count, null, null, false);
    }

    public static List<HashMap<String, String>> getIndexEntry(HashMap<String, String> criteria, boolean newestFirst, int count) {
        // A map becomes one {key, value} pair per entry. With no cache and only named fields, an
        // empty value here names a field to return.
        return getIndexEntry(criteria((Map<String, String>) criteria), newestFirst, count, null, null, false);
    }

    private static List<HashMap<String, String>> getIndexEntry(Map<String, String> criteria, boolean newestFirst, int count) {
        return getIndexEntry(criteria(criteria), newestFirst, count, null, null, false);
    }

    public static List<HashMap<String, String>> getIndexEntry(String[][] criteria, boolean newestFirst, int count,
            IMCache cache, Analyzer analyzer, boolean allFields) {
        // With String[][] as the element type, the single criteria set becomes the only element of
        // the list.
        return getIndexEntry(Arrays.<String[][]>asList(criteria), newestFirst, count, cache, analyzer, allFields);
    }

    /**
     * Records that match any of the criteria sets; from the cache when one is given, else from
     * the index.
     */
    public static List<HashMap<String, String>> getIndexEntry(List<String[][]> criteriaList, boolean newestFirst, int count,
            IMCache cache, Analyzer analyzer, boolean allFields) {
        // A record is returned if it meets any one of the criteria sets.
        List<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();
        if (cache != null) {
            // The cache path checks rows with matches(). The break adds a row once even when
            // several criteria sets accept it.
            for (HashMap<String, String> row : cache.getRows()) {
                for (String[][] criteria : criteriaList) {
                    if (matches(row, criteria)) {
                        found.add(row);
                        break;
                    }
                }
            }
            // A row without a timestamp sorts as "", like the empty sort value in the index.
            Comparator<HashMap<String, String>> byTime = Comparator.comparing(r -> r.get("timestamp") == null ? "" : r.get("timestamp"));
            found.sort(newestFirst ? byTime.reversed() : byTime);
        } else {
            // Each set becomes its own query, joined with SHOULD clauses only, so a document must
            // meet at least one set.
            BooleanQuery.Builder any = new BooleanQuery.Builder();
            for (String[][] criteria : criteriaList) {
                any.add(query(criteria), Occur.SHOULD);
            }
            try {
                // Called only so the writer and searcher manager exist before acquire().
                writer();
                IndexSearcher searcher = searchers.acquire();
                try {
                    Query q = any.build();
                    // A top-hits search needs a positive count. The number asked for is capped by
                    // the real total and raised to at least 1. Examples: count 0 with total 5 asks
                    // for 1 hit, which the later sublist drops; Integer.MAX_VALUE with total 3
                    // asks for 3.
                    int total = searcher.count(q);
                    if (total > 0) {
                        // A reverse sort on the string doc values gives newest first.
                        Sort sort = new Sort(new SortField(SORT_FIELD, SortField.Type.STRING, newestFirst));
                        for (ScoreDoc hit : searcher.search(q, Math.min(total, Math.max(count, 1)), sort).scoreDocs) {
                            HashMap<String, String> row = new HashMap<String, String>();
                            // Only stored fields come back, so values keep their original case
                            // rather than the normalized form.
                            for (IndexableField f : searcher.storedFields().document(hit.doc).getFields()) {
                                row.put(f.name(), f.stringValue());
                            }
                            found.add(row);
                        }
                    }
                } finally {
                    // Released in finally so the searcher's reader is not held after a failure.
                    searchers.release(searcher);
                }
            } catch (IOException e) {
                // On an I/O error, the rows gathered before the failure are still returned.
                TFACLogger.isalogger.error("Searching the index: " + e.getMessage());
            }
        }
        List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        // The count limit also applies to the cache path. Field selection always uses the first
        // criteria set, even for rows that another set matched.
        for (HashMap<String, String> row : found.subList(0, Math.min(found.size(), count))) {
            result.add(allFields ? row : selected(row, criteriaList.get(0)));
        }
        return result;
    }

    /**
     * The fields the criteria name (but from, to and "!" fields).
     */
    private static HashMap<String, String> selected(HashMap<String, String> row, String[][] criteria) {
        HashMap<String, String> fields = new HashMap<String, String>();
        for (String[] c : criteria) {
            // Fields that the criteria name but the row lacks come back with a null value.
            if (!c[0].equals("from") && !c[0].equals("to") && !c[0].startsWith("!")) {
                fields.put(c[0], row.get(c[0]));
            }
        }
        return fields;
    }

    private static String[][] criteria(Map<String, String> map) {
        String[][] criteria = new String[map.size()][];
        int i = 0;
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Pairs follow the map's iteration order, which does not matter because every pair is
            // a separate condition.
            criteria[i++] = new String[] {e.getKey(), e.getValue()};
        }
        return criteria;
    }

    /**
     * Whether a record meets the criteria.
     */
    public static boolean matches(Map<String, String> row, String[][] criteria) {
        // Uses the same rules as query() for rows held in memory. A missing timestamp counts as
        // "", so any non-empty "from" rejects it. Bounds compare as strings and include both ends:
        // with from "5", a timestamp "10" is rejected because "10" sorts before "5".
        String ts = row.get("timestamp") == null ? "" : row.get("timestamp");
        for (String[] c : criteria) {
            String value = c[1] == null ? "" : c[1];
            if (value.isEmpty()) {
                continue;
            }
            if (c[0].equals("from")) {
                if (ts.compareTo(value) < 0) {
                    return false;
                }
            } else if (c[0].equals("to")) {
                if (ts.compareTo(value) > 0) {
                    return false;
                }
            } else if (c[0].startsWith("!")) {
                // A row that lacks the field never equals an excluded value, so it passes;
                // equalsIgnoreCase is false for null.
                for (String v : value.split(",")) {
                    if (v.equalsIgnoreCase(row.get(c[0].substring(1)))) {
                        return false;
                    }
                }
            } else if (!value.equalsIgnoreCase(row.get(c[0]))) {
                // A row without the field fails any non-empty criterion on that field.
                return false;
            }
        }
        return true;
    }

    private static Query query(String[][] criteria) {
        BooleanQuery.Builder q = new BooleanQuery.Builder();
        // A Lucene boolean query made only of MUST_NOT clauses matches nothing, so match-all is
        // the base that "!" exclusions subtract from.
        q.add(new MatchAllDocsQuery(), Occur.MUST);
        String from = null;
        String to = null;
        for (String[] c : criteria) {
            String value = c[1] == null ? "" : c[1];
            if (value.isEmpty()) {
                continue;
            }
            if (c[0].equals("from")) {
                // Only the last "from" and the last "to" count when one is given more than once.
                from = value;
            } else if (c[0].equals("to")) {
                to = value;
            } else if (c[0].startsWith("!")) {
                String field = c[0].substring(1);
                for (String v : value.split(",")) {
                    q.add(new TermQuery(new Term(field, norm(field, v))), Occur.MUST_NOT);
                }
            } else {
                // FILTER clauses restrict results without scoring, because ranking comes only from
                // the timestamp sort.
                q.add(new TermQuery(new Term(c[0], norm(c[0], value))), Occur.FILTER);
            }
        }
        if (from != null || to != null) {
            // A null bound leaves that side open; both given bounds are included.
            q.add(TermRangeQuery.newStringRange("timestamp", from, to, true, true), Occur.FILTER);
        }
        return q.build();
    }

    /**
     * The first n groups of the pattern on each line that it matches.
     */
    public static List<ArrayList<String>> getNGroups(String regex, String text, int n) {
        List<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        Pattern pattern = Pattern.compile(regex);
        // Lines may end in \n or \r\n. find() lets the pattern match anywhere in a line, and only
        // its first match per line counts.
        for (String line : text.split("\\r?\\n")) {
            Matcher m = pattern.matcher(line);
            if (m.find()) {
                ArrayList<String> groups = new ArrayList<String>();
                for (int i = 1; i <= n; i++) {
                    // A group that took no part in the match gives "". Asking for more groups than
                    // the pattern has throws IndexOutOfBoundsException. Example: "(\\w+)=(\\d+)"
                    // on the line "a=1 b=2" with n 2 gives ["a", "1"].
                    groups.add(m.group(i) == null ? "" : m.group(i));
                }
                rows.add(groups);
            }
        }
        return rows;
    }

    /**
     * The first group of the first match, or "" when nothing matches.
     */
    public static String getFirstGroup(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // A pattern without a group 1 throws, even when it matches.
        return m.find() && m.group(1) != null ? m.group(1) : "";
    }

    public static String runSql(String oracleHome, String oracleSid, String sql, String role, String owner) throws Exception {
        // Waits 60 seconds by default.
        return runSql(oracleHome, oracleSid, sql, role, owner, 60, TimeUnit.SECONDS);
    }

    /**
     * Runs SQL with sqlplus of the home as the given role, as the owner. The SQL holds "\n" and
     * "\$" for the shell's "echo -e".
     */
    public static String runSql(String oracleHome, String oracleSid, String sql, String role, String owner, long timeout,
            TimeUnit unit) throws Exception {
        // The SQL is placed inside double quotes for echo -e, and sqlplus is run from the home's
        // bin folder with "/ as" and the role. ExecUtil runs the command for the owner with the
        // timeout and returns its output.
        String command = "export ORACLE_HOME=" + oracleHome + "; export ORACLE_SID=" + oracleSid
            + "; echo -e \"" + sql + "\" | " + Paths.get(oracleHome, "bin", "sqlplus") + " -s / as " + role;
        return ExecUtil.execCommand(owner, command, timeout, unit);
    }
}
