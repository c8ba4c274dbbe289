package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Sends a message to another node's daemon and reads its reply.
 */
public class RemoteUtil {

    /**
     * Sends "thishost:command:args" to the node and reads the reply up to its done or fail line;
     * with keepOutput the reply lines go to out. A failure to connect is written to out. Returns
     * whether the node answered with the done line.
     */
    public static boolean performActionsInNode(String args, PrintWriter out, String command, String done, String fail,
            boolean keepOutput, String node) {
        try (SSLSocket socket = SocketManager.connect(node, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
            PrintWriter request = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            request.println(Global.myhostname + ":" + command + ":" + args);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals(done)) {
                    return true;
                }
                if (line.equals(fail)) {
                    return false;
                }
                if (keepOutput) {
                    out.println(line);
                }
            }
            return false;
        } catch (Exception e) {
            TFACLogger.logger.warn("Sending " + command + " to " + node + ": " + e.getMessage());
            out.println(node + " : " + e.getMessage());
            return false;
        } finally {
            out.flush();
        }
    }
}
