/*
 * Base of the daemon's message handlers. The constructor splits the line "host:command:args" into
 * sender host, command and argument text. process() then runs preProcess (a debug log),
 * processCommand (empty here, overridden by subclasses such as BlackoutMessageHandler) and
 * postProcess, which flushes the reply writer. It also sends messages to other nodes over SSL
 * sockets and logs their replies.
 */
package oracle.rat.tfa.handlers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.managers.OrachkManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * A message to the daemon, "senderhost:command:args": the handler of its command works on it and
 * writes the reply to printWriter.
 */
public class TFAMessageHandler {

    protected String line;

    protected String remoteHost;

    protected PrintWriter printWriter;

    /**
     * The host that sent the message.
     */
    protected String actionHost;

    protected String command;

    private String args = "";

    /**
     * Leaves line, remoteHost, printWriter and the parsed parts unset; args stays empty.
     */
    public TFAMessageHandler() {
    }

    public TFAMessageHandler(String line, String remoteHost, PrintWriter out) {
        this.line = line;
        this.remoteHost = remoteHost;
        this.printWriter = out;
        // Limit 3 keeps further colons inside args, e.g. 'n1:blackout:add -reason a:b' gives args
        // 'add -reason a:b'. A missing command or args becomes an empty string.
        String[] parts = line.split(":", 3);
        actionHost = parts[0].trim();
        command = parts.length > 1 ? parts[1] : "";
        args = parts.length > 2 ? parts[2] : "";
    }

    public void process() {
        preProcess();
        processCommand();
        postProcess();
    }

    void preProcess() {
        TFACLogger.logger.debug("Message from " + actionHost + " (" + remoteHost + ") : " + command);
    }

    void processCommand() {
    }

    void postProcess() {
        // Flushing after processCommand sends the whole reply to the client even when the writer
        // buffers it.
        printWriter.flush();
    }

    public String getActionHost() {
        return actionHost;
    }

    public String getArgs() {
        return args;
    }

    public void sendRequestToRemoteNode(String msg, List<String> nodes) {
        for (String node : nodes) {
            sendRequestToRemoteNode(msg, node);
        }
    }

    /**
     * Sends a message to another node; a file transfer message
     * (host:zipreadyfortransferusingtag:tag:length) is followed by the file's bytes. The node's
     * reply lines are logged.
     */
    public void sendRequestToRemoteNode(String msg, String node) {
        // Messages addressed to this node itself are skipped, so a list of all nodes can be
        // passed.
        if (node.equals(Global.myhostname)) {
            return;
        }
        // Split without a limit: a file transfer is recognized only when the message has exactly
        // four colon-separated parts and the second is zipreadyfortransferusingtag.
        String[] parts = msg.split(":");
        try (SSLSocket socket = SocketManager.connect(node, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
            OutputStream out = socket.getOutputStream();
            out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
            if (parts.length == 4 && parts[1].equals("zipreadyfortransferusingtag")) {
                File file = OrachkManager.getTransferFile(parts[2]);
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    // The file's bytes follow the newline-ended message on the same stream with no
                    // delimiter; the length part is not checked here.
                    in.transferTo(out);
                }
            }
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String reply;
            // Reads reply lines until the stream ends or a DONE or FAIL line arrives; the caller
            // is not told which ending occurred.
            while ((reply = in.readLine()) != null && !reply.equals("DONE") && !reply.equals("FAIL")) {
                TFACLogger.logger.info("Reply of " + node + " : " + reply);
            }
        } catch (Exception e) {
            TFACLogger.logger.warn("Sending " + msg + " to " + node + ": " + e.getMessage());
            // Any failure is logged and, when there is a reply writer, reported to the client as a
            // line; no exception escapes.
            if (printWriter != null) {
                printWriter.println("Failed to Connect to " + node);
            }
        }
    }
}
