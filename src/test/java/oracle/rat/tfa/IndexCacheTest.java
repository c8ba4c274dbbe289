/*
 * Exercises the persistent index and the in-memory cache directly, without a running daemon, by
 * writing rows the way handlers do and reading them back through TFADbUtlHelper. Each test uses
 * its own host names, so their rows do not mix. The tests check time windows, replacement of a
 * host's older run by its newest, run visibility between startRun and endRun, purging of resources
 * a run no longer reports, and one cstate_reported record per host.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import oracle.rat.tfa.handlers.TFAHandler;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;

public class IndexCacheTest {

    static {
        // Runs once when the class loads, before any test or helper uses the index or IMCache.
        TestHome.init();
    }

    /**
     * Reads through the IMCache instance with a case-insensitive analyser, unlike the
     * three-argument getIndexEntry calls.
     */
    private static List<HashMap<String, String>> cached(String[][] criteria, int count) {
        return TFADbUtlHelper.getIndexEntry(criteria, true, count, IMCache.getInstance(), new CaseInsensitiveWhitespaceAnalyzer(), false);
    }

    /** Rows stored as DBRecoveryArea, DBTablespace and DiskHandler store them. */
    @Test
    public void handlerRowsAreFoundInTheIndexAndTheCache() {
        List<String> unique = Arrays.asList("timestamp");
        // substring(8, 10) gives used_pct values of 10, 11 and 12 for the three runs.
        for (String ts : new String[] {"20261216100000000", "20261216110000000", "20261216120000000"}) {
            List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
            rows.add(TestHome.row("data_type", "db_recovery_area", "hostname", "hostA", "db_name", "ORCL", "file_type", "ARCHIVED LOG",
                "used_pct", ts.substring(8, 10), "timestamp", ts));
            // Each run goes to the index and then to the cache, with timestamp as its unique
            // field.
            TFAHandler.indexUniqueData(rows, unique, false);
            LuceneCache.addRecords(rows, unique, true);
        }
        // These values differ in case from the stored ones yet still match. An empty value names a
        // field to return, and from and to leave out the first run, whose stamp sorts before from.
        String[][] criteria = {{"data_type", "DB_Recovery_Area"}, {"hostname", "HOSTA"}, {"file_type", "archived log"},
            {"used_pct", ""}, {"from", "20261216103000000"}, {"to", "20261216130000000"}};
        List<HashMap<String, String>> found = TFADbUtlHelper.getIndexEntry(criteria, true, 1);
        assertEquals(1, found.size());
        // Only fields named in the criteria come back, so db_name and timestamp are left out.
        assertEquals(TestHome.row("data_type", "db_recovery_area", "hostname", "hostA", "file_type", "ARCHIVED LOG", "used_pct", "12"), found.get(0));
        assertEquals(2, TFADbUtlHelper.getIndexEntry(criteria, false, 10).size());
        // With false, the rows come oldest first, so the row with 11 leads.
        assertEquals("11", TFADbUtlHelper.getIndexEntry(criteria, false, 10).get(0).get("used_pct"));
        // the cache holds the newest run only
        assertEquals(found, cached(criteria, 10));
        // A leading ! negates a criterion; hostA's only file_type is archived log, so nothing is
        // left.
        assertTrue(TFADbUtlHelper.getIndexEntry(new String[][] {{"hostname", "hosta"}, {"!file_type", "archived log"}}, true, 10).isEmpty());
    }

    @Test
    public void aNewerRunReplacesTheOlderRunOfItsHostOnly() {
        LuceneCache.indexUniqueFields(TestHome.row("data_type", "server_disk", "hostname", "h1", "mountpoint", "/u01", "timestamp", "1"), null, true);
        LuceneCache.indexUniqueFields(TestHome.row("data_type", "server_disk", "hostname", "h1", "mountpoint", "/u02", "timestamp", "1"), null, true);
        LuceneCache.indexUniqueFields(TestHome.row("data_type", "server_disk", "hostname", "h2", "mountpoint", "/u09", "timestamp", "1"), null, true);
        // h1's second run, /u03, replaces /u01 and /u02 but leaves h2's /u09 in place.
        LuceneCache.indexUniqueFields(TestHome.row("data_type", "server_disk", "hostname", "h1", "mountpoint", "/u03", "timestamp", "2"), null, true);
        // Two criteria sets, one per host, are answered together.
        List<HashMap<String, String>> found = TFADbUtlHelper.getIndexEntry(Arrays.asList(
            new String[][] {{"data_type", "server_disk"}, {"hostname", "h1"}, {"mountpoint", ""}},
            new String[][] {{"data_type", "server_disk"}, {"hostname", "h2"}, {"mountpoint", ""}}),
            true, 10, IMCache.getInstance(), new CaseInsensitiveWhitespaceAnalyzer(), false);
        assertEquals(2, found.size());
        assertTrue(found.contains(TestHome.row("data_type", "server_disk", "hostname", "h1", "mountpoint", "/u03")));
        assertTrue(found.contains(TestHome.row("data_type", "server_disk", "hostname", "h2", "mountpoint", "/u09")));
    }

    /** A reader sees the older run until the handler run that writes the newer one ends. */
    @Test
    public void aHandlerRunShowsWhenItEnds() {
        String[][] criteria = {{"data_type", "server_disk"}, {"hostname", "h6"}, {"mountpoint", ""}};
        LuceneCache.indexUniqueFields(TestHome.row("data_type", "server_disk", "hostname", "h6", "mountpoint", "/u01", "timestamp", "1"), null, true);
        // Rows written between startRun and endRun stay out of reads until endRun is called.
        IMCache.getInstance().startRun();
        for (String mount : new String[] {"/u02", "/u03"}) {
            LuceneCache.indexUniqueFields(TestHome.row("data_type", "server_disk", "hostname", "h6", "mountpoint", mount, "timestamp", "2"), null, true);
        }
        List<HashMap<String, String>> during = cached(criteria, 10);
        IMCache.getInstance().endRun();
        assertEquals(Arrays.asList(TestHome.row("data_type", "server_disk", "hostname", "h6", "mountpoint", "/u01")), during);
        // After endRun, /u02 and /u03 replace /u01.
        assertEquals(2, cached(criteria, 10).size());
    }

    @Test
    public void purgeRemovesTheResourcesARunNoLongerReports() {
        for (String db : new String[] {"DB1", "DB2"}) {
            HashMap<String, String> r = TestHome.row("data_type", "db_backup", "hostname", "h3", "db_name", db, "type", "ARCHIVELOG", "timestamp", "5");
            // Each backup is also registered as a server_resource keyed by db_name and type.
            TFADbUtlIndexer.updateServerResource(r, "db_name_INT_type", db + "_INT_ARCHIVELOG");
            LuceneCache.indexUniqueFields(r, Arrays.asList("timestamp"), true);
        }
        HashMap<String, HashMap<String, String>> discovered = new HashMap<String, HashMap<String, String>>();
        // Only DB1 of h3 is reported as discovered, so DB2's rows are the ones to purge.
        discovered.put("db_backup", TestHome.row("db_name_INT_type_SEP_DB1_INT_ARCHIVELOG_SEP_hostname_SEP_h3", "T"));
        assertTrue(TFADbUtlIndexer.purgeDeletedResources(discovered));

        assertEquals(Arrays.asList(TestHome.row("data_type", "db_backup", "hostname", "h3", "db_name", "DB1")),
            cached(new String[][] {{"data_type", "db_backup"}, {"hostname", "h3"}, {"db_name", ""}}, 10));
        // DB2's server_resource entry is purged too, leaving only DB1's.
        List<HashMap<String, String>> resources = TFADbUtlHelper.getIndexEntry(new String[][] {{"data_type", "server_resource"},
            {"resource_type", "db_backup"}, {"hostname", "h3"}, {"key_value", ""}}, true, 10);
        assertEquals(1, resources.size());
        assertEquals("DB1_INT_ARCHIVELOG", resources.get(0).get("key_value"));
    }

    /** The cstate_reported steps of TelemetryHandler: exists, get, delete, index. */
    @Test
    public void cstateReportedKeepsOneRecordPerHostAcrossARestart() {
        for (String id : new String[] {"7", "9"}) {
            HashMap<String, String> entry = TestHome.row("data_type", "cstate_reported", "hostname", "h4", "timestamp", "2026121612000000" + id, "id", id);
            HashMap<String, String> dup = TestHome.row("data_type", "cstate_reported", "hostname", "h4");
            if (TFADbUtlHelper.existsIndexEntry(dup)) {
                // Deletes h4's earlier entry before indexing the new one, as the handler does.
                TFADbUtlHelper.deleteDocument(TFADbUtlHelper.getIndexEntry(dup, false, 1).get(0));
            }
            assertTrue(TFADbUtlHelper.indexFields(entry));
            // Closing after each round makes the second round reopen the index and find the first
            // round's entry.
            TFADbUtlHelper.close();
        }
        List<HashMap<String, String>> found = TFADbUtlHelper.getIndexEntry(new String[][] {{"data_type", "cstate_reported"}, {"hostname", "h4"}, {"id", ""}}, true, 10);
        assertEquals(1, found.size());
        assertEquals("9", found.get(0).get("id"));
        assertFalse(TFADbUtlHelper.existsIndexEntry(TestHome.row("data_type", "cstate_reported", "hostname", "h5")));
    }
}
