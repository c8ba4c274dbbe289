/*
 * Checks the telemetry JSON built from indexed records. runHandlers first runs the collector
 * thread of each data type once, synchronously, and indexes extra CPU, memory and cstate records
 * by hand. The tests then call generateJson, read the file it names and check each section. The
 * second test changes the files the collectors read (crs_check, olsnodes, rman_status), adds and
 * removes blackouts, and indexes new events, CPU and disk records between calls. After each call
 * it checks whether a collection started and which files its zip holds. The index, the blackouts
 * and those files persist across calls and tests, so the second test puts the files back in a
 * finally block.
 */
package oracle.rat.tfa.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.TestHome;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.util.Blackout;

/**
 * Telemetry on the stand-in data, after the handlers of the schedule ran once, with the records
 * that the event, cstate and OS collectors of the daemon write.
 */
public class TelemetryTest {

    /**
     * The first static initializer, so tfa.home is set before the fields below use home and before
     * daemon classes are touched.
     */
    static File home = TestHome.init();
    static File crsCheck = new File(home, "stubs/crs/data/crs_check.txt");
    static File olsnodes = new File(home, "stubs/crs/data/olsnodes.txt");
    static File salesBackups = new File(home, "stubs/dbhome/data/sales1/rman_status.txt");
    /**
     * Original file contents, saved in runHandlers for the second test to restore.
     */
    static String crsOnline;
    static String rman;

    @BeforeClass
    public static void runHandlers() throws Exception {
        crsOnline = Files.readString(crsCheck.toPath());
        rman = Files.readString(salesBackups.toPath());
        // what the daemon's start does: the hierarchy (a cluster of one node) and the inventory
        Blackout.syncBlackoutInCluster();
        Blackout.updateNode("_TFABLACKOUTSYNC_", "node1");
        // zip() later looks under this folder, in user_root, for the collection folders and
        // telemetry zips.
        new File(RepositoryManager.getInstance().getDirectory(), "suptools/ddu").mkdirs();
        ProfileFSCache.getInstance();
        DBTablespace.firstRun = false;
        // run() is called directly rather than start(), so each handler's records are indexed
        // before the next line.
        for (String type : new String[] {"crs_resource", "asm_instance", "asm_diskgroup", "db_instance", "mgmtdb_instance", "pdb",
            "db_backup", "db_tablespace", "db_recovery_area", "server_disk", "collector_health"}) {
            new TFADbUtlRunnerThread(type, "").run();
        }
        cpu("20");
        // The short pause puts node2's record after node1's.
        Thread.sleep(5);
        // another host's newer record, which a lookup without this host's name would take
        TFADbUtlHelper.indexFields(TestHome.row("data_type", "server_cpu", "hostname", "node2", "pct_user", "55", "timestamp", now()));
        // Used memory is 16000000 - 4000000 = 12000000 kB, and 12000000 / 16000000 gives the 75%
        // that MEM_USED_PERCENT must show; swap plays no part in it.
        TFADbUtlHelper.indexFields(TestHome.row("data_type", "server_memory", "hostname", "node1", "total_memory", "16000000 kB",
            "free_memory", "4000000 kB", "swap_total", "4000000 kB", "swap_free", "3000000 kB", "timestamp", now()));
        // The cstate record points at a log file that really exists, and its id 5 comes back as
        // TXN_ID "5".
        File log = new File(home, "cstate_5.log");
        Files.writeString(log.toPath(), "opatch apply\n");
        LuceneCache.indexUniqueFields(TestHome.row("data_type", "cstate", "hostname", "node1", "id", "5", "msg", "Patch applied", "object", "crs",
            "ts", String.valueOf(System.currentTimeMillis() / 1000), "status", "SUCCESS", "err", "0", "outputfile", "", "errmsg", "",
            "patchnum", "3141", "patch_homes", "", "action", "apply", "operation", "patch", "logfile", log.getPath(), "module", "opatch",
            "timestamp", now()), null, true);
    }

    /**
     * Timestamps use the format of TFAQueryLucene.dateFormat, as the indexed records need.
     */
    private static String now() {
        return TFAQueryLucene.dateFormat.format(new Date());
    }

    /**
     * Only pct_user varies: 20 in the baseline, 95 to reach the OS trigger in the second test.
     */
    private static void cpu(String user) {
        TFADbUtlHelper.indexFields(TestHome.row("data_type", "server_cpu", "hostname", "node1", "pct_user", user, "pct_sys", "5", "pct_wio", "1",
            "pct_idle", "70", "pct_util", "30", "run_queue_size", "2", "load_average", "1.20, 0.85, 0.60", "timestamp", now()));
    }

    /**
     * A new server_disk run of node1 with the given mount points 95% used.
     */
    private static void disks(String... mounts) {
        // One timestamp shared by every mount point makes them a single server_disk run.
        String ts = now();
        for (String mount : mounts) {
            LuceneCache.indexUniqueFields(TestHome.row("data_type", "server_disk", "hostname", "node1", "filesystem", "fs" + mount,
                "used_percent", "95%", "mountpoint", mount, "timestamp", ts), null, true);
        }
    }

    /**
     * sales' backups as the stand-in database reports them, read by the db_backup handler.
     */
    private static void backups(String text) throws Exception {
        // Rewrites the file the db_backup handler reads, then reruns that handler synchronously.
        Files.writeString(salesBackups.toPath(), text);
        new TFADbUtlRunnerThread("db_backup", "").run();
    }

    private static JsonObject telemetry() throws Exception {
        // The reply is "JsonFile to generate " followed by the path, so the prefix is cut off
        // before the file is read.
        String file = TelemetryHandler.generateJson().substring("JsonFile to generate ".length());
        return Json.createReader(new StringReader(Files.readString(new File(file).toPath()))).readObject();
    }

    /**
     * The entries of the zip that the telemetry names, once the zip thread is done.
     */
    private static List<String> zip(JsonObject json) throws Exception {
        String id = json.getString("telemetrycollectionid");
        // An empty id means no collection started, so there is no zip to read.
        if (id.isEmpty()) {
            return Collections.emptyList();
        }
        File dir = new File(home, "repository/suptools/ddu/user_root/" + id);
        // Waits up to 100 × 100 ms for the collection folder to disappear, which is taken as the
        // zip thread being done.
        for (int i = 0; i < 100 && dir.exists(); i++) {
            Thread.sleep(100);
        }
        // The zip name is built from characters 14 and 15 of the JSON's timestamp.
        File zip = new File(dir.getParentFile(), "telemetry_" + json.getString("timestamp").substring(14, 16) + ".zip");
        try (ZipFile z = new ZipFile(zip)) {
            return z.stream().map(e -> e.getName()).collect(Collectors.toList());
        }
    }

    @Test
    public void telemetryHasEverySection() throws Exception {
        Blackout.add("node1", "database", "sales_site1", "availability", new Date(), new Date(System.currentTimeMillis() + 3600000), "upgrade", false);
        JsonObject json = telemetry();
        assertEquals("ONLINE", json.getJsonArray("Node_Status").getJsonObject(0).getString("status"));
        assertEquals("ONLINE", json.getJsonObject("CRS").getString("STATUS"));
        JsonObject asm = json.getJsonArray("ASM").getJsonObject(0);
        assertEquals("+ASM1", asm.getString("INSTANCE"));
        assertEquals("ora.DATA.dg", asm.getJsonArray("DISKGROUPS").getJsonObject(0).getString("NAME"));
        assertEquals("ora.LISTENER.lsnr", json.getJsonArray("LSNR").getJsonObject(0).getString("NAME"));

        List<JsonObject> dbs = json.getJsonArray("DATABASE").getValuesAs(JsonObject.class);
        JsonObject orcl = dbs.stream().filter(d -> d.getString("DB_UNIQUE_NAME").equals("orcl")).findFirst().get();
        JsonObject sales = dbs.stream().filter(d -> d.getString("DB_UNIQUE_NAME").equals("sales_site1")).findFirst().get();
        assertEquals("orcl1", orcl.getJsonArray("INSTANCE").getJsonObject(0).getString("NAME"));
        assertEquals(2, orcl.getJsonObject("PLUGGABLE_DBS").getJsonArray("STATUS").size());
        assertEquals("+00:00", orcl.getJsonObject("PLUGGABLE_DBS").getJsonArray("STATUS").getJsonObject(0).getString("DBTIMEZONE"));
        assertEquals("PDB1:USERS", orcl.getJsonObject("PLUGGABLE_DBS").getJsonArray("PDB_TABLESPACES").getJsonObject(0).getString("TBS_NAME"));
        assertEquals(2, orcl.getJsonArray("CDB_TABLESPACES").size());
        // The FRA percentage and backup statuses come from the files the handlers read; sales'
        // rman text contains FAILED, which the second test swaps for COMPLETED.
        assertEquals(35.0, orcl.getJsonNumber("FRA_USED_PCT").doubleValue(), 0);
        assertEquals(1, orcl.getJsonObject("DB_BACKUP").getInt("CDB_BACKUP_STATUS"));
        assertEquals(0, sales.getJsonObject("DB_BACKUP").getInt("CDB_BACKUP_STATUS"));
        assertEquals(false, orcl.getBoolean("BLACKOUT"));
        assertEquals(true, sales.getBoolean("BLACKOUT"));
        assertTrue(sales.getString("BLACKOUT_COMMENT").contains("upgrade"));

        assertEquals("RUNNING", json.getJsonObject("TFA").getJsonArray("HEALTH").getJsonObject(0).getJsonObject("COLLECTOR").getString("STATUS"));
        assertEquals("ora.orcl.hr.svc", json.getJsonArray("SERVICE").getJsonObject(0).getString("NAME"));
        assertEquals("/", json.getJsonArray("Disk_Status").getJsonObject(0).getString("MOUNT_POINT"));
        // 20 is node1's value; node2's later record, with 55, must not be picked up.
        assertEquals(20, json.getJsonObject("OS_UTILIZATION").getInt("CPU_USR"));
        assertEquals(75.0, json.getJsonObject("OS_UTILIZATION").getJsonNumber("MEM_USED_PERCENT").doubleValue(), 0);
        assertEquals("5", json.getJsonArray("CSTATE").getJsonObject(0).getString("TXN_ID"));
        assertTrue(json.containsKey("INCIDENTS"));
    }

    @Test
    public void changesAndThresholdsStartMiniCollectionsUnlessBlackedOut() throws Exception {
        // The event indexed later names this file as its source, and the collection copies it
        // under CRSERRORS.
        File alert = new File(home, "alert_node1.log");
        Files.writeString(alert.toPath(), "CRS-8011: reboot advisory message\n");
        try {
            // A first call, made before any change, so the next call is compared with it.
            telemetry();
            // A host blackout on node1 covering all events, so CRS going offline must start no
            // collection (empty id).
            Blackout.add("node1", "host", "node1", "all", new Date(), new Date(System.currentTimeMillis() + 3600000), "maintenance", false);
            Files.writeString(crsCheck.toPath(), "CRS-4639: Could not contact Oracle High Availability Services\n");
            Files.writeString(olsnodes.toPath(), "node1\tInactive\nnode2\tActive\n");
            JsonObject json = telemetry();
            assertEquals("OFFLINE", json.getJsonArray("Node_Status").getJsonObject(0).getString("status"));
            assertEquals("OFFLINE", json.getJsonObject("CRS").getString("STATUS"));
            assertEquals(true, json.getJsonObject("CRS").getBoolean("BLACKOUT"));
            assertEquals("", json.getString("telemetrycollectionid"));

            // With the blackout removed and CRS back online, only the CRS-8011 event is new; it
            // must appear as an incident and its alert log must be zipped.
            Blackout.delete("node1", "host", "node1", "all");
            Files.writeString(crsCheck.toPath(), crsOnline);
            TFADbUtlHelper.indexFields(TestHome.row("data_type", "event", "hostname", "node1", "component", "CRS", "name", "CRS-8011",
                "content", "CRS-8011: reboot advisory message", "source", "alert", "source_path", alert.getPath(),
                "alertlevel", "1", "collectionid", "", "tracefile", "", "timestamp", now()));
            json = telemetry();
            assertEquals("CRS-8011: reboot advisory message", json.getJsonObject("CRS").getJsonArray("INCIDENTS").getJsonObject(0).getString("INCIDENT"));
            List<String> files = zip(json);
            assertTrue(files.toString(), files.contains(json.getString("telemetrycollectionid") + "/CRSERRORS/alert_node1.log"));
            assertTrue(files.contains(json.getString("telemetrycollectionid") + "/metadata.json"));

            // CRS offline again, now without a blackout, so the zip holds a CRS trigger file.
            Files.writeString(crsCheck.toPath(), "CRS-4639: Could not contact Oracle High Availability Services\n");
            json = telemetry();
            assertTrue(zip(json).contains(json.getString("telemetrycollectionid") + "/CRS/trigger.txt"));

            cpu("95");
            // pct_user stays at 95 over three calls, and only the third call's zip is checked for
            // the OS trigger.
            telemetry();
            telemetry();
            json = telemetry();
            assertTrue(zip(json).contains(json.getString("telemetrycollectionid") + "/OS/trigger.txt"));

            // a changed set of breaching mount points is collected again
            cpu("20");
            // Two calls with "/" and "/tmp" breaching give the baseline. Each pass of the loop
            // then indexes a new run and expects a new OS collection.
            disks("/", "/tmp");
            telemetry();
            telemetry();
            for (String mount : new String[] {"/tmp", "/var"}) {
                disks("/", mount);
                json = telemetry();
                assertTrue(zip(json).contains(json.getString("telemetrycollectionid") + "/OS/trigger.txt"));
            }

            // sales' backup fails again after a good run, but its blackout allows no collection
            Files.writeString(crsCheck.toPath(), crsOnline);
            // A good backup run is seen first, then the failing one. The blackout is added here so
            // the check does not depend on the first test having run.
            backups(rman.replace("FAILED", "COMPLETED"));
            telemetry();
            backups(rman);
            Blackout.add("node1", "database", "sales_site1", "availability", new Date(), new Date(System.currentTimeMillis() + 3600000), "upgrade", false);
            assertFalse(zip(telemetry()).stream().anyMatch(f -> f.contains("/DBBACKUP/")));

            // a run that fails names no file
            backups(rman.replace("2026-12-14 23:00:00", "yesterday"));
            // The prefix is followed by null when no file was written.
            assertEquals("JsonFile to generate null", TelemetryHandler.generateJson());
        } finally {
            // Puts back the original files and reruns the handlers whose records the test changed,
            // so later tests read the original data.
            backups(rman);
            Files.writeString(crsCheck.toPath(), crsOnline);
            Files.copy(new File(TestHome.PROJECT, "stubs/crs/data/olsnodes.txt").toPath(), olsnodes.toPath(), StandardCopyOption.REPLACE_EXISTING);
            new TFADbUtlRunnerThread("server_disk", "").run();
        }
    }
}
