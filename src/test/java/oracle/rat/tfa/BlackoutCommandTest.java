/*
 * Runs two daemons on this machine in one cluster and drives the blackout command through node1's
 * and node2's clients. Each add, print and remove is checked by the text its reply contains.
 * Printed rows are fields joined by !, so the checks look for fragments of rows. Both tests use
 * the same two nodes, started once for the class.
 */
package oracle.rat.tfa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * blackout messages sent through the client to two nodes on this machine.
 */
public class BlackoutCommandTest {

    static TestNode node1;
    static TestNode node2;

    @BeforeClass
    public static void startNodes() throws Exception {
        node1 = new TestNode("node1", "cluster.nodes=node1,node2").start("127.0.0.1");
        node2 = new TestNode("node2", "cluster.nodes=node1,node2").start("127.0.0.2");
    }

    @AfterClass
    public static void stopNodes() throws InterruptedException {
        node1.stop();
        node2.stop();
    }

    @Test
    public void addPrintAndRemoveThroughTheClient() throws Exception {
        assertTrue(node1.send("blackout", "add", "-targettype", "host", "-target", "node1", "-event", "all", "-timeout", "2h",
            "-reason", "os patching").contains("Blackout added"));
        // Adding -c makes this blackout print true in the column where the host blackout prints
        // false.
        node1.send("blackout", "add", "-targettype", "database", "-target", "sales", "-event", "availability,ORA-00600",
            "-timeout", "1d", "-reason", "upgrade", "-c");
        String printed = node1.send("blackout", "print");
        assertTrue(printed.contains("HOST!NODE1!ALL!") && printed.contains("!false!os patching!node1"));
        // One add with two comma-separated events yields a row per event, with type, target and
        // event upper-cased.
        assertTrue(printed.contains("DATABASE!SALES!AVAILABILITY!") && printed.contains("DATABASE!SALES!ORA-00600!"));
        assertTrue(printed.contains("!true!upgrade!node1"));

        // The event is given in lower case yet still matches, and only that event of the target is
        // removed.
        assertTrue(node1.send("blackout", "remove", "-targettype", "database", "-target", "sales", "-event", "ora-00600").contains("Blackout removed"));
        printed = node1.send("blackout", "print");
        assertFalse(printed.contains("ORA-00600"));
        assertTrue(printed.contains("DATABASE!SALES!AVAILABILITY!"));

        // An unknown target type is rejected and nothing is stored.
        assertTrue(node1.send("blackout", "add", "-targettype", "toaster", "-target", "t1", "-event", "all").contains("Invalid target type 'TOASTER'"));
        assertFalse(node1.send("blackout", "print").contains("TOASTER"));
    }

    @Test
    public void aBlackoutIsSyncedToTheOtherNode() throws Exception {
        node2.send("blackout", "add", "-targettype", "listener", "-target", "ora.LISTENER.lsnr", "-event", "availability", "-timeout", "3h");
        // A blackout added on node2 is printed by node1 when node1 is asked for node2's list.
        assertTrue(node1.send("blackout", "print", "-nodes", "node2").contains("LISTENER!ORA.LISTENER.LSNR!AVAILABILITY!"));
        node2.send("blackout", "remove", "-targettype", "listener", "-target", "ora.LISTENER.lsnr", "-event", "availability");
        assertFalse(node2.send("blackout", "print", "-nodes", "all").contains("LISTENER!"));
        // After the remove on node2, neither node lists the blackout.
        assertFalse(node1.send("blackout", "print", "-nodes", "all").contains("LISTENER!"));
    }
}
