/*
 * Starts node1 and node2 as daemons on two loopback addresses with short handler intervals, and
 * leaves node3 in the cluster but stopped. The tests read a node's cache through dumpcache: dump
 * takes only a JSON reply that meets a condition, and of picks one host's record from it. They
 * check daemon status, cross-node health, collector status of running and stopped nodes, and the
 * disk and network rows against this machine.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.rat.tfa.util.ExecUtil;

/**
 * Two nodes on this machine, node1 on 127.0.0.1 and node2 on 127.0.0.2; node3 is in the cluster
 * but never started.
 */
public class DaemonTest {

    static TestNode node1;
    static TestNode node2;

    @BeforeClass
    public static void startNodes() throws Exception {
        // Both nodes share these settings, and node3 is listed only so that a stopped member is
        // reported.
        String[] settings = {"cluster.nodes=node1,node2,node3", "interval.collector_health=2", "interval.db_backup=2",
            "interval.server_disk=2", "interval.server_network=2"};
        node1 = new TestNode("node1", settings).start("127.0.0.1");
        node2 = new TestNode("node2", settings).start("127.0.0.2");
    }

    @AfterClass
    public static void stopNodes() throws InterruptedException {
        node1.stop();
        node2.stop();
    }

    private static JsonArray dump(TestNode node, String dataType, Predicate<String> check) throws Exception {
        // Only a reply that starts with { and passes check is taken and parsed.
        String out = node.await(s -> s.startsWith("{") && check.test(s), "dumpcache", dataType);
        JsonObject json = Json.createReader(new StringReader(out)).readObject();
        return json.getJsonArray(dataType);
    }

    private static JsonObject of(JsonArray records, String host) {
        return records.getValuesAs(JsonObject.class).stream().filter(o -> o.getString("hostname").equals(host)).findFirst().get();
    }

    @Test
    public void clientChecksTheDaemonAndReportsANodeThatIsNotRunning() throws Exception {
        // matches needs the whole reply to fit the pattern: the first field may be any number, and
        // \s* allows a trailing newline.
        Matcher check = Pattern.compile("CheckOK!node1!(\\d+)!7310!19\\.2\\.0\\.0\\.0!20191219000000!\\w+\\s*").matcher(node1.send("checkTFAMain"));
        assertTrue(check.matches());
        // node3 has no daemon, so its client's check fails with the refused connection.
        assertTrue(new TestNode("node3").send("checkTFAMain").contains("Connection refused"));
    }

    @Test
    public void dumpcacheOfOneNodeReturnsTheOtherNodesHealth() throws Exception {
        // node1 may ask before node2 has its own record (that run records -1): wait for node2's answer
        JsonArray health = dump(node1, "tfa_health", s -> s.contains("\"hostname\":\"node2\"")
            && !of(Json.createReader(new StringReader(s)).readObject().getJsonArray("tfa_health"), "node2").getString("repository_status").equals("-1"));
        JsonObject node2Health = of(health, "node2");
        assertEquals("1", node2Health.getString("repository_status"));
        assertEquals("-1", node2Health.getString("scanner_status"));
    }

    @Test
    public void collectorHealthRecordsRunningAndStoppedNodes() throws Exception {
        // Waits until both node2 and node3 have rows.
        JsonArray collectors = dump(node1, "collector_health", s -> s.contains("\"node2\"") && s.contains("\"node3\""));
        assertEquals("RUNNING", of(collectors, "node1").getString("status"));
        assertEquals("RUNNING", of(collectors, "node2").getString("status"));
        assertEquals("NOT RUNNING", of(collectors, "node3").getString("status"));
        JsonObject stopped = of(dump(node1, "tfa_health", s -> s.contains("\"node3\"")), "node3");
        // A node that never ran gets -1 in its tfa_health fields.
        assertEquals("-1", stopped.getString("dduHandler"));
        assertEquals("-1", stopped.getString("repository_status"));
    }

    @Test
    public void serverDiskHasARowPerMountedFileSystem() throws Exception {
        // Lists the mount points of the named file system types, one per line. The row count and
        // the first mount point must match them.
        String mounts = ExecUtil.execCommand(null, "mount -t ext3,ext4,fuse,btrfs,xfs,nfs | cut -d ' ' -f3", 10, java.util.concurrent.TimeUnit.SECONDS).trim();
        JsonArray disks = dump(node1, "server_disk", s -> true);
        assertEquals(mounts.split("\n").length, disks.size());
        assertEquals(mounts.split("\n")[0], disks.getJsonObject(0).getString("mountpoint"));
        assertTrue(disks.getJsonObject(0).getString("used_percent").endsWith("%"));
    }

    @Test
    public void serverNetworkHasARowPerInterfaceOfBothFormats() throws Exception {
        // Waits until the alias lo:1 appears, after which both the lo and the lo:1 rows are
        // checked.
        String network = dump(node1, "server_network", s -> s.contains("lo:1")).toString();
        assertTrue(network.contains("\"interface\":\"lo\"") && network.contains("\"mac_address\":\"00:00:00:00:00:00\""));
        assertTrue(network.contains("\"interface\":\"lo:1\"") && network.contains("\"mac_address\":\"02:00:7F:00:00:02\""));
        assertTrue(network.contains("\"virtual_interface\":\"true\"") && network.contains("\"alive\":\"true\""));
        assertTrue(network.contains("\"ip_address\":\"127.0.0.1\"") && network.contains("\"ip_address\":\"127.0.0.2\""));
    }
}
