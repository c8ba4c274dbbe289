/*
 * Tests the rules of Blackout and BlackoutHierarchy: adding blackouts per host, target type,
 * target and event list; dropping expired ones; and finding which blackout covers a target or an
 * event through the target hierarchy. Blackouts are held in static state shared by all tests, so
 * most tests use a host name of their own to keep them apart. The last test uses this machine's
 * host name. Every blackout added through add() starts an hour ago, and add() asserts that
 * Blackout.add accepts it.
 */
package oracle.rat.tfa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TestHome;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;

public class BlackoutRulesTest {

    static {
        // A static block runs when the class loads, so tfa.home is set before readHierarchy and
        // before any blackout class is used.
        TestHome.init();
    }

    private static final long HOUR = 3600 * 1000;

    @BeforeClass
    public static void readHierarchy() {
        // a cluster of one node: the sync only reads the hierarchy
        Blackout.syncBlackoutInCluster();
    }

    /**
     * endsIn is counted from now and may be negative: -5 * HOUR gives a blackout that ran from six
     * hours ago until five hours ago.
     */
    private static void add(String host, String type, String target, String events, long endsIn, boolean collect) {
        Date now = new Date();
        assertTrue(Blackout.add(host, type, target, events, new Date(now.getTime() - HOUR), new Date(now.getTime() + endsIn), "test", collect));
    }

    @Test
    public void removeExpiredDropsEventsEndedOverFourHoursAgo() {
        // Ended five hours ago, past the four-hour limit, so "old" is dropped; "recent" ended
        // three hours ago and stays.
        add("hostT", "os", "all", "old", -5 * HOUR, false);
        add("hostT", "os", "all", "recent,running", -3 * HOUR, false);
        add("hostT", "os", "all", "running", HOUR, false);
        Blackout.removeExpired();
        // size counts hosts, not blackouts: hostT2 gets two blackouts of different types yet adds
        // exactly one.
        int hosts = Blackout.size;
        add("hostT2", "os", "all", "running", HOUR, false);
        add("hostT2", "crs", "all", "running", HOUR, false);
        Blackout.removeExpired();
        assertEquals(hosts + 1, Blackout.size);
        StringWriter left = new StringWriter();
        // The printed events are upper-cased and wrapped in !, so "old" would show as !OLD!.
        Blackout.printBlackouts(new PrintWriter(left), Arrays.asList("hostT"));
        assertFalse(left.toString().contains("!OLD!"));
        assertTrue(left.toString().contains("!RECENT!") && left.toString().contains("!RUNNING!"));
    }

    @Test
    public void crsAndDatabaseBlackoutsCoverTheTargetsBelowThemOnTheirHostOnly() {
        // A CRS blackout for all targets on hostC covers database orcl on hostC only; the same
        // database on hostX finds nothing.
        add("hostC", "crs", "all", "availability", HOUR, false);
        Blackout.BlackoutInformation found = BlackoutHierarchy.getInstance().findCascadeBlackout("database",
            TestHome.row("hostname", "hostC", "db_unique_name", "orcl"));
        assertEquals("CRS", found.getTargetType());
        assertNull(BlackoutHierarchy.getInstance().findCascadeBlackout("database", TestHome.row("hostname", "hostX", "db_unique_name", "orcl")));
        // A database blackout covers orcl's PDB1 through container_name, and a service that names
        // only PDB1.
        add("hostX", "database", "orcl", "availability", HOUR, false);
        assertEquals("DATABASE", BlackoutHierarchy.getInstance().findCascadeBlackout("pdb",
            TestHome.row("hostname", "hostX", "name", "PDB1", "container_name", "orcl")).getTargetType());
        assertEquals("DATABASE", BlackoutHierarchy.getInstance().findCascadeBlackout("service",
            TestHome.row("hostname", "hostX", "name", "ora.orcl.hr.svc", "pluggable_database", "PDB1")).getTargetType());
    }

    @Test
    public void listenerBlackoutCoversTheServicesOfItsHost() {
        // Two listener resources are indexed for hostL, and the blackout is on LSNR2 only. A
        // service that names no listener still resolves to it, and the blackout's collect flag
        // comes back through doCollection.
        for (String listener : new String[] {"ora.LISTENER.lsnr", "ora.LSNR2.lsnr"}) {
            LuceneCache.indexUniqueFields(TestHome.row("data_type", "crs_resource", "hostname", "hostL", "type", "ora.listener.type",
                "name", listener, "timestamp", "1"), null, true);
        }
        add("hostL", "listener", "ora.LSNR2.lsnr", "availability", HOUR, true);
        Blackout.BlackoutInformation found = BlackoutHierarchy.getInstance().findCascadeBlackout("service",
            TestHome.row("hostname", "hostL", "name", "ora.orcl.sales.svc"));
        assertEquals("LISTENER", found.getTargetType());
        assertTrue(found.doCollection());
    }

    @Test
    public void pdbBlackoutCoversItsTablespacesAndServices() {
        LuceneCache.indexUniqueFields(TestHome.row("data_type", "pdb", "hostname", "hostP", "name", "PDB1", "container_name", "CDB1",
            "timestamp", "1"), null, true);
        // A PDB target is written as PDB1_CDBNAME_CDB1. It covers that PDB's tablespaces and
        // services, but not PDB2's.
        add("hostP", "pdb", "PDB1_CDBNAME_CDB1", "availability", HOUR, false);
        assertEquals("PDB", BlackoutHierarchy.getInstance().findCascadeBlackout("pdb_tablespace",
            TestHome.row("hostname", "hostP", "db_name", "CDB1", "pdb_name", "PDB1")).getTargetType());
        assertEquals("PDB", BlackoutHierarchy.getInstance().findCascadeBlackout("service",
            TestHome.row("hostname", "hostP", "name", "svc.CDB1.example", "pluggable_database", "PDB1")).getTargetType());
        assertNull(BlackoutHierarchy.getInstance().findCascadeBlackout("pdb_tablespace",
            TestHome.row("hostname", "hostP", "db_name", "CDB1", "pdb_name", "PDB2")));
    }

    @Test
    public void eventBlackoutMatchesAnIncidentByItsName() {
        // An event blackout answers only for the events it lists, so ORA-07445 finds nothing at
        // first.
        add("hostE", "database", "orcl", "ORA-00600", HOUR, false);
        assertEquals("ORA-00600", BlackoutHierarchy.getInstance().findCascadeBlackoutByEvent("database",
            TestHome.row("hostname", "hostE", "db_name", "orcl", "name", "ORA-00600")).getEvent());
        assertNull(BlackoutHierarchy.getInstance().findCascadeBlackoutByEvent("database",
            TestHome.row("hostname", "hostE", "db_name", "orcl", "name", "ORA-07445")));
        // target ALL answers only what the named target does not
        add("hostE", "database", "all", "ORA-00600,ORA-07445", HOUR, true);
        // ORA-00600 is still answered by the orcl blackout, which allows no collection, even
        // though the ALL one does.
        assertFalse(BlackoutHierarchy.getInstance().findCascadeBlackoutByEvent("database",
            TestHome.row("hostname", "hostE", "db_name", "orcl", "name", "ORA-00600")).doCollection());
        assertEquals("ALL", BlackoutHierarchy.getInstance().findCascadeBlackoutByEvent("database",
            TestHome.row("hostname", "hostE", "db_name", "orcl", "name", "ORA-07445")).getTarget());
    }

    @Test
    public void isValidBlackoutForAnEventOfADatabaseFile() {
        // Uses this machine's host name, which the event check uses for events from local files.
        String host = Global.myhostname;
        Blackout.updateNode("_TFABLACKOUTSYNC_", host);
        // Registers the alert file as an RDBMS file of orcl, so the event on that file maps to
        // database orcl.
        new FileEntityDA().pIdx.put(null, new FileEntity("/u01/diag/alert_orcl1.log", "RDBMS", "orcl"));
        EventMapEntity event = new EventMapEntity("/u01/diag/alert_orcl1.log", "ORA-00600: internal error", new Date());

        // The host blackout covers only cpu, so the true result comes from the ORA-00600 database
        // blackout.
        add(host, "host", host, "cpu", HOUR, false);
        add(host, "database", "orcl", "ORA-00600", HOUR, false);
        assertTrue(Blackout.isValidBlackout(event));
        // Dated two hours ago, the event comes before the blackout's start one hour ago, so no
        // blackout applies.
        assertFalse(Blackout.isValidBlackout(new EventMapEntity("/u01/diag/alert_orcl1.log", "ORA-00600: internal error",
            new Date(System.currentTimeMillis() - 2 * HOUR))));
        // A second blackout on the same target and event that allows collection turns the result
        // false.
        add(host, "database", "orcl", "ORA-00600", HOUR, true);
        assertFalse(Blackout.isValidBlackout(event));

        Blackout.updateNode("_TFABLACKOUTSYNC_", host);
        // A host blackout on all events makes the check true again.
        add(host, "host", "all", "all", HOUR, false);
        assertTrue(Blackout.isValidBlackout(event));
    }
}
