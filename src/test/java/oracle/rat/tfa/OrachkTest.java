package oracle.rat.tfa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * orachkmsg requests sent through the client, as the compliance tool sends them, to two nodes.
 */
public class OrachkTest {

    /**
     * node1 receives most messages; node2 is reached directly in only a few tests.
     */
    static TestNode node1;
    static TestNode node2;

    @BeforeClass
    public static void startNodes() throws Exception {
        // Both nodes use TestNode.PORT on different loopback addresses. start returns once a
        // socket connects, or throws with the daemon log after about 20 seconds.
        node1 = new TestNode("node1", "cluster.nodes=node1,node2").start("127.0.0.1");
        node2 = new TestNode("node2", "cluster.nodes=node1,node2").start("127.0.0.2");
        // An empty name gives the orachk folder itself, which is created here so tests can write
        // env scripts into it before any run.
        data(node1, "").mkdirs();
    }

    @AfterClass
    public static void stopNodes() throws InterruptedException {
        // Each stop destroys its daemon and waits up to 20 seconds for it to end.
        node1.stop();
        node2.stop();
    }

    private static File data(TestNode node, String name) {
        return new File(node.home, "repository/orachk/" + name);
    }

    /**
     * Polls every 200 ms, at most 300 times (about 60 seconds), until the file exists and holds
     * the text. It then returns whatever the file holds, or "" if it is absent, so callers still
     * assert on the content instead of passing on a timeout.
     */
    private static String waitFor(File file, String text) throws Exception {
        for (int i = 0; i < 300 && !(file.exists() && Files.readString(file.toPath()).contains(text)); i++) {
            Thread.sleep(200);
        }
        return file.exists() ? Files.readString(file.toPath()) : "";
    }

    @Test
    public void complianceRunOnAllNodes() throws Exception {
        // runs that outlast the requests below, on a machine of any speed
        Files.writeString(data(node1, "slow.sh").toPath(), "export ORACHK_SECONDS=15\n");
        // Asks for a run with arguments "-a -profile asm", env file slow.sh and a 60-second limit
        // on all nodes. The reply carries the local pid and node2's pid behind a REMOTE_NODE_node2
        // prefix.
        String reply = node1.send("orachkmsg", "COMPLIANCE_RUN_ARG_-a -profile asm_ENV_slow.sh_TIME_60_NODE_ALL");
        Matcher local = Pattern.compile("Started Orachk Process with ID : (\\d+)").matcher(reply);
        Matcher remote = Pattern.compile("REMOTE_NODE_node2 : Process ID - (\\d+)").matcher(reply);
        // The reply is the assertion message, so a failure shows what the client printed.
        assertTrue(reply, local.find() && remote.find());

        // Remote lines in the getpid reply repeat the node name after the REMOTE_NODE_ prefix.
        String pids = node1.send("orachkmsg", "getpid_ARG_all_NODE_ALL");
        assertTrue(pids.contains("node1 : Process ID - " + local.group(1)));
        assertTrue(pids.contains("REMOTE_NODE_node2 : node2 : Process ID - " + remote.group(1)));
        assertTrue(node1.send("orachkmsg", "getstats_ARG_all_NODE_ALL").contains("node2 : Process ID - " + remote.group(1) + " : CPU"));

        // Waiting on node1's file for node2's line shows that remote results are written on the
        // node that sent the run.
        String status = waitFor(data(node1, "orachk_status.txt"), "node2:" + remote.group(1) + ":COMPLETED");
        assertTrue(status.contains("node1:" + local.group(1) + ":COMPLETED"));
        assertTrue(status.contains("node2:" + remote.group(1) + ":COMPLETED"));
        assertTrue(data(node2, "").list((d, n) -> n.startsWith("orachk_report_")).length > 0);
        // (?s) lets .* span lines, and \s after 0 keeps a status such as 01 from matching.
        assertTrue(node1.send("orachkmsg", "IBSWITCHES").matches("(?s).*Report written to orachk_report_.*IB switch checks ended with status 0\\s.*"));
    }

    @Test
    public void aRunPastItsTimeoutIsStopped() throws Exception {
        // Sent straight to node2 with a one-second limit, so the status file on node2 must mark
        // that pid TIMEOUT.
        Matcher pid = Pattern.compile("ID : (\\d+)").matcher(node2.send("orachkmsg", "COMPLIANCE_RUN_ARG_-b_TIME_1"));
        assertTrue(pid.find());
        assertTrue(waitFor(data(node2, "orachk_status.txt"), "node2:" + pid.group(1) + ":TIMEOUT").contains(pid.group(1) + ":TIMEOUT"));
    }

    @Test
    public void stoprunStopsTheRunsOfBothNodes() throws Exception {
        Matcher ended = Pattern.compile("ID : (\\d+)").matcher(node1.send("orachkmsg", "COMPLIANCE_RUN_ARG_-e_TIME_60"));
        assertTrue(ended.find());
        waitFor(data(node1, "orachk_status.txt"), "node1:" + ended.group(1) + ":COMPLETED");
        // runs that last until they are stopped, on a machine of any speed
        Files.writeString(data(node1, "long.sh").toPath(), "export ORACHK_SECONDS=120\n");
        // long.sh sets 120 seconds and the limit is 600, so both runs are still going when stoprun
        // is sent.
        String reply = node1.send("orachkmsg", "COMPLIANCE_RUN_ARG_-c_ENV_long.sh_TIME_600_NODE_ALL");
        Matcher local = Pattern.compile("ID : (\\d+)").matcher(reply);
        Matcher remote = Pattern.compile("Process ID - (\\d+)").matcher(reply);
        assertTrue(local.find() && remote.find());
        // Waits until node1's pid file lists node2's run, so stoprun reads both runs.
        waitFor(data(node1, "orachk.pid"), "node2:" + remote.group(1));

        // An unrelated process: stoppid with its pid must leave it alive, and it is destroyed
        // afterwards by the test itself.
        Process other = new ProcessBuilder("sleep", "30").start();
        node2.send("orachkmsg", "stoppid_ARG_" + other.pid());
        assertTrue(other.isAlive());
        other.destroy();

        // The argument names the pid file relative to the orachk folder. Both runs must end FAILED
        // and the file must be removed.
        node1.send("orachkmsg", "stoprun_ARG_orachk.pid");
        assertTrue(waitFor(data(node1, "orachk_status.txt"), "node1:" + local.group(1) + ":FAILED").contains("node1:" + local.group(1) + ":FAILED"));
        assertTrue(waitFor(data(node1, "orachk_status.txt"), "node2:" + remote.group(1) + ":FAILED").contains("node2:" + remote.group(1) + ":FAILED"));
        assertTrue(Files.readString(data(node1, "orachk_status.txt").toPath()).contains("node1:" + ended.group(1) + ":COMPLETED"));
        assertFalse(data(node1, "orachk.pid").exists());
    }

    @Test
    public void filesAreCopiedToTheOtherNode() throws Exception {
        // A valid zip with one small entry.
        File zip = data(node1, "cvupack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("cvu/README"));
            out.write("cvu".getBytes());
        }
        // The copy must reach node2 byte for byte.
        assertTrue(node1.send("orachkmsg", "copycvuzip").contains("Successfully copied CVU Zip to Remote Nodes"));
        byte[] sent = Files.readAllBytes(zip.toPath());
        assertArrayEquals(sent, Files.readAllBytes(data(node2, "cvupack.zip").toPath()));

        Files.writeString(data(node1, "env.sh").toPath(), "export CHECK=1\n");
        // The env file of a NODE_ALL run is copied to node2 with the same content.
        node1.send("orachkmsg", "COMPLIANCE_RUN_ARG_-d_ENV_env.sh_TIME_60_NODE_ALL");
        assertEquals("export CHECK=1\n", Files.readString(data(node2, "env.sh").toPath()));

        // After invalid bytes, the copy is refused and node2 keeps the earlier zip, checked
        // against sent.
        Files.writeString(zip.toPath(), "not a zip");
        String reply = node1.send("orachkmsg", "copycvuzip");
        assertTrue(reply.contains("Invalid CVU Zip File") && !reply.contains("Successfully"));
        assertArrayEquals(sent, Files.readAllBytes(data(node2, "cvupack.zip").toPath()));

        // sent to all nodes, only this node's zip goes out
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // One empty entry gives bytes that differ from sent. With NODE_ALL, node1's file must
            // stay unchanged while node2 receives node1's zip.
            out.putNextEntry(new ZipEntry("cvu/NEWS"));
        }
        byte[] next = Files.readAllBytes(zip.toPath());
        node1.send("orachkmsg", "copycvuzip_NODE_ALL");
        assertArrayEquals(next, Files.readAllBytes(zip.toPath()));
        assertArrayEquals(next, Files.readAllBytes(data(node2, "cvupack.zip").toPath()));
    }

    @Test
    public void mistakesAreAnswered() throws Exception {
        // An unknown action is named back in the reply.
        assertTrue(node1.send("orachkmsg", "REBOOT").contains("Invalid Action Message to Process : REBOOT"));
        // Two _NODE_ markers in one message must give a parse error.
        assertTrue(node1.send("orachkmsg", "getpid_ARG_all_NODE_ALL_NODE_LOCAL").contains("Issue while parsing arguments"));
        // A non-numeric TIME must start no run.
        assertFalse(node1.send("orachkmsg", "COMPLIANCE_RUN_ARG_-a_TIME_soon").contains("Started"));
        // The file lies outside the orachk folder and is reached only through ".." in stoprun's
        // argument; it must still exist afterwards.
        File outside = new File(node1.home, "repository/outside.pid");
        Files.writeString(outside.toPath(), "node2:1\n");
        node1.send("orachkmsg", "stoprun_ARG_../outside.pid");
        assertTrue(outside.exists());
    }
}
