package oracle.rat.tfa.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;

/**
 * Small helpers of the daemon.
 */
public class Utilities {

    public static String getPidOfTFAMain() {
        return String.valueOf(ProcessHandle.current().pid());
    }

    /**
     * Asks every other node's daemon for its status: one line per node, its CheckOK line, or
     * "CheckFAIL!node!reason".
     */
    public static void checkTFAMainInAllNodes(PrintWriter out) {
        for (String node : TFAHost.getHostsInTFA()) {
            if (node.equals(Global.myhostname)) {
                continue;
            }
            StringWriter reply = new StringWriter();
            RemoteUtil.performActionsInNode("", new PrintWriter(reply), "checkTFAMain", "DONE", "FAIL", true, node);
            String line = reply.toString().trim();
            if (line.startsWith("CheckOK!")) {
                out.println(line);
            } else {
                out.println("CheckFAIL!" + node + "!" + line.replace('\n', ' '));
            }
        }
        out.flush();
    }

    /**
     * Seconds since the given time in milliseconds.
     */
    public static double elapsedTime(long start) {
        return (System.currentTimeMillis() - start) / 1000.0;
    }
}
