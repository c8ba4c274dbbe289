/*
 * main picks a role: with arguments it acts as a client and exits with its status, otherwise it
 * starts the daemon. start() opens the stores and registers a shutdown hook that closes the index
 * and DbManager. It loads caches in the background, opens the SSL server, and schedules handler
 * and telemetry runs. Then it accepts connections forever. Each connection goes to serve() on the
 * worker pool, which reads one line, dispatches on its command field, and ends the reply with DONE
 * or FAIL.
 */
package oracle.rat.tfa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.net.ssl.SSLServerSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.handlers.BlackoutMessageHandler;
import oracle.rat.tfa.handlers.OrachkMessageHandler;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.managers.OrachkManager;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * The daemon of a node. Without arguments it starts: settings, stores, cluster inventory,
 * blackouts, the SSL server on this node's address and port, the handler schedule and telemetry
 * every minute. With arguments it is the client: it sends "host:command:args" to this node's
 * daemon and prints the reply.
 */
public class TFAMain {

    /**
     * A cached pool adds threads as needed, so every accepted connection and background startup
     * job gets one without queueing.
     */
    private static final ExecutorService workers = Executors.newCachedThreadPool();

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            // System.exit ends here, so start() never runs in client mode.
            System.exit(client(args) ? 0 : 1);
        }
        start();
    }

    /**
     * Sends the command to this node's daemon and prints the reply up to DONE or FAIL.
     */
    static boolean client(String[] args) {
        // The arguments after the first are joined by single spaces into the message, and args[0]
        // is passed on its own. Example: ["h1", "dumpcache", "disk"] sends "dumpcache disk". DONE
        // and FAIL are the end markers that serve() writes.
        return RemoteUtil.performActionsInNode(String.join(" ", List.of(args).subList(1, args.length)), new PrintWriter(System.out, true),
            args[0], "DONE", "FAIL", true, Global.myhostname);
    }

    static void start() throws Exception {
        TFACLogger.logger.info("Starting node " + Global.myhostname + " from " + new File(Properties.tfaHome).getAbsolutePath());
        new File(RepositoryManager.getInstance().getDirectory(), "suptools" + File.separator + "ddu" + File.separator + "user_root").mkdirs();
        DbManager.getInstance();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            TFADbUtlHelper.close();
            DbManager.close();
        }));
        // The profile and runtime caches are built off the main thread, so the server opens
        // without waiting for them.
        workers.submit(() -> {
            ProfileFSCache.getInstance();
            RuntimeFSCache.getInstance();
        });
        Blackout.setSize();

        // Binds to the address from node.NAME.address, or to the host name itself.
        SSLServerSocket server = SocketManager.getSecureServerSocket(Global.getNodeAddress(Global.myhostname), Global.getSocketPort(),
            Properties.keyStore, Properties.keyStorePassword);
        TFACLogger.logger.info("Listening on " + server.getLocalSocketAddress());
        workers.submit(Blackout::syncBlackoutInCluster);

        ScheduledExecutorService schedule = Executors.newScheduledThreadPool(4);
        for (String dataType : Global.dbUtlHandlerHash.keySet()) {
            // Only data types with a positive interval.TYPE setting are scheduled; the default 0
            // leaves them out.
            int interval = Properties.getInt("interval." + dataType, 0);
            if (interval > 0) {
                // Fixed delay keeps runs of one data type from overlapping. run() is called
                // directly, so each run uses a thread of the 4-thread scheduler, not a new thread.
                schedule.scheduleWithFixedDelay(() -> new TFADbUtlRunnerThread(dataType, "").run(), 1, interval, TimeUnit.SECONDS);
            }
        }
        // Telemetry runs at a fixed rate and defaults to every 60 seconds; 0 or less turns it off.
        int telemetry = Properties.getInt("interval.telemetry", 60);
        if (telemetry > 0) {
            schedule.scheduleAtFixedRate(TelemetryHandler::generateJson, telemetry, telemetry, TimeUnit.SECONDS);
        }

        while (true) {
            Socket socket = server.accept();
            workers.submit(() -> serve(socket));
        }
    }

    /**
     * Reads one message, "senderhost:command:args", and writes the reply, then DONE (or FAIL).
     */
    static void serve(Socket socket) {
        // try-with-resources closes the socket on every path, including the early return.
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            // The message line is read byte by byte, so bytes after it, such as an incoming file,
            // stay in the stream for receiveFile.
            String line = readLine(in);
            if (line == null) {
                return;
            }
            String remote = s.getInetAddress().getHostAddress();
            // The limit 3 leaves colons inside args intact. Example:
            // "h1:zipreadyfortransferusingtag:t1:2048" gives the command
            // "zipreadyfortransferusingtag" and args "t1:2048", which split into tag "t1" and
            // length 2048.
            String[] parts = line.split(":", 3);
            String command = parts.length > 1 ? parts[1] : "";
            String args = parts.length > 2 ? parts[2] : "";
            boolean ok = true;
            switch (command) {
                case "orachkmsg":
                    // These handlers get the whole line and the peer address and write their
                    // replies to out themselves.
                    new OrachkMessageHandler(line, remote, out).process();
                    break;
                case "blackout":
                    new BlackoutMessageHandler(line, remote, out).process();
                    break;
                case "dumpcache":
                    dumpCache(args.trim(), out);
                    break;
                case "checkTFAMain":
                    out.println("CheckOK!" + Global.myhostname + "!" + Utilities.getPidOfTFAMain() + "!" + Global.getSocketPort()
                        + "!" + Properties.tfaVersion + "!" + Properties.getTFABuildID() + "!" + InventoryRun.getInventoryStatus());
                    break;
                case "zipreadyfortransferusingtag":
                    String[] tag = args.split(":");
                    OrachkManager.receiveFile(tag[0], in, Long.parseLong(tag[1]));
                    out.println("Received " + tag[0]);
                    break;
                default:
                    out.println("Unknown command '" + command + "'");
                    ok = false;
            }
            // The PrintWriter does not flush by itself, so the terminator reaches the peer only
            // with this flush.
            out.println(ok ? "DONE" : "FAIL");
            out.flush();
        } catch (Exception e) {
            // When a handler throws, the error is only logged and no DONE or FAIL line is sent.
            TFACLogger.logger.warn("Serving a message: " + e);
        }
    }

    /**
     * A line of the message, read byte by byte so that a file that follows it stays unread.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        // A last line without \n is still returned. null means the stream ended before any byte
        // arrived. trim also drops a trailing \r.
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8).trim();
    }

    /**
     * The cached records of a data type as {"data_type":[records]}.
     */
    static void dumpCache(String dataType, PrintWriter out) {
        // Reads only the cache, newest first, with every field and no limit.
        List<HashMap<String, String>> rows = TFADbUtlHelper.getIndexEntry(new String[][] {{"data_type", dataType}}, true,
            Integer.MAX_VALUE, IMCache.getInstance(), new CaseInsensitiveWhitespaceAnalyzer(), true);
        if (rows.isEmpty()) {
            out.println(dataType + " not found on cache");
            return;
        }
        JsonArrayBuilder records = Json.createArrayBuilder();
        for (Map<String, String> row : rows) {
            JsonObjectBuilder record = Json.createObjectBuilder();
            // Null values become "" because the JSON builder rejects null strings.
            row.forEach((k, v) -> record.add(k, v == null ? "" : v));
            records.add(record);
        }
        out.println(Json.createObjectBuilder().add(dataType, records).build().toString());
    }
}
