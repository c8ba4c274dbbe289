package oracle.rat.tfa.managers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.handlers.OrachkMessageHandler;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Runs the compliance tool (setting orachk.path) for orachkmsg requests and keeps its run files
 * in the data folder (setting orachk.datadir, a folder per user given): the PID file orachk.pid
 * (host:pid lines) and the status file orachk_status.txt (host:pid:status lines).
 */
public class OrachkManager {

    public static final String PID_FILE = "orachk.pid";

    public static final String STATUS_FILE = "orachk_status.txt";

    private static final OrachkManager instance = new OrachkManager();

    /**
     * The tool's runs started by this daemon, by PID.
     */
    private static final Map<String, Process> runs = new ConcurrentHashMap<String, Process>();

    public static OrachkManager getInstance() {
        return instance;
    }

    public String getOrachkDataDir(String user) {
        String dir = Properties.path("orachk.datadir");
        File folder = user == null || user.isEmpty() ? new File(dir) : new File(dir, user);
        folder.mkdirs();
        return folder.getPath();
    }

    /**
     * Starts the tool with the handler's arguments, as its user, with its environment file sourced
     * and its timeout; returns the PID, or -2 when it cannot start. When the run ends its status
     * goes to the status file here, or to the requesting host.
     */
    public static int complianceRun(OrachkMessageHandler handler) {
        String user = handler.getNonRootUser();
        String dataDir = instance.getOrachkDataDir(user);
        StringBuilder script = new StringBuilder();
        String env = handler.getEnvFile();
        if (env != null && !env.isEmpty()) {
            File envFile = new File(env).isAbsolute() ? new File(env) : new File(dataDir, env);
            script.append(". '").append(envFile.getPath().replace("'", "'\\''")).append("'; ");
        }
        script.append(toolCommand()).append(handler.getActionArgs());
        Process process;
        try {
            process = start(user, script.toString(), dataDir, new File(dataDir, "orachk_" + System.currentTimeMillis() + ".log"));
        } catch (IOException e) {
            TFACLogger.logger.warn("Cannot start the compliance run: " + e.getMessage());
            return -2;
        }
        String pid = String.valueOf(process.pid());
        runs.put(pid, process);
        createStatusFile(Global.myhostname, pid, "RUNNING", user);
        String requester = handler.getActionHost();
        int timeout = handler.getTimeout();
        new Thread(() -> {
            String status;
            try {
                if (timeout > 0 && !process.waitFor(timeout, TimeUnit.SECONDS)) {
                    process.destroyForcibly().waitFor();
                    status = "TIMEOUT";
                } else {
                    status = process.waitFor() == 0 ? "COMPLETED" : "FAILED";
                }
            } catch (InterruptedException e) {
                status = "FAILED";
            }
            runs.remove(pid);
            TFACLogger.logger.info("Compliance run " + pid + " ended: " + status);
            if (requester.equals(Global.myhostname)) {
                updateStatusFile(Global.myhostname, status, user);
            } else {
                String userPart = user == null || user.isEmpty() ? "" : "_USER_" + user;
                RemoteUtil.performActionsInNode("runstatus_ARG_" + status + userPart + "_NODE_LOCAL", new PrintWriter(new StringWriter()),
                    "orachkmsg", "DONE", "FAIL", false, requester);
            }
        }, "orachk-" + pid).start();
        return (int) process.pid();
    }

    /**
     * The shell words that run the tool, quoted, followed by a space.
     */
    private static String toolCommand() {
        return "exec '" + Properties.path("orachk.path").replace("'", "'\\''") + "' ";
    }

    private static Process start(String user, String script, String dir, File log) throws IOException {
        List<String> command = new ArrayList<String>();
        if (user != null && !user.isEmpty() && !user.equals(System.getProperty("user.name"))) {
            command.addAll(List.of("su", user, "-s", "/bin/bash", "-c", script));
        } else {
            command.addAll(List.of("bash", "-c", script));
        }
        return new ProcessBuilder(command).directory(new File(dir)).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
    }

    /**
     * Prints the tool's runs started here: the one whose PID is given, else all.
     */
    public static void printOrachkProcess(String args, PrintWriter out) {
        for (Map.Entry<String, Process> run : runs.entrySet()) {
            if (args == null || !args.trim().matches("\\d+") || args.trim().equals(run.getKey())) {
                out.println(Global.myhostname + " : Process ID - " + run.getKey() + " : "
                    + run.getValue().info().commandLine().orElse(""));
            }
        }
        if (runs.isEmpty()) {
            out.println(Global.myhostname + " : No Orachk Process running");
        }
    }

    /**
     * Prints the CPU time and start of each run started here.
     */
    public static void printOrachkProcessStats(PrintWriter out) {
        for (Map.Entry<String, Process> run : runs.entrySet()) {
            ProcessHandle.Info info = run.getValue().info();
            out.println(Global.myhostname + " : Process ID - " + run.getKey() + " : CPU "
                + info.totalCpuDuration().map(d -> d.toMillis() + " ms").orElse("-") + " : Started "
                + info.startInstant().map(String::valueOf).orElse("-"));
        }
        if (runs.isEmpty()) {
            out.println(Global.myhostname + " : No Orachk Process running");
        }
    }

    /**
     * Adds host:pid:status to the status file and host:pid to the PID file.
     */
    public static synchronized void createStatusFile(String host, String pid, String status, String user) {
        String dir = instance.getOrachkDataDir(user);
        try {
            Files.writeString(new File(dir, STATUS_FILE).toPath(), host + ":" + pid + ":" + status + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            Files.writeString(new File(dir, PID_FILE).toPath(), host + ":" + pid + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            TFACLogger.logger.warn("Cannot write the run files in " + dir + ": " + e.getMessage());
        }
    }

    /**
     * Sets the status of the host's runs that are still RUNNING in the status file.
     */
    public static synchronized void updateStatusFile(String host, String status, String user) {
        File file = new File(instance.getOrachkDataDir(user), STATUS_FILE);
        try {
            List<String> lines = file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
            List<String> updated = new ArrayList<String>();
            for (String line : lines) {
                String[] parts = line.split(":");
                updated.add(parts.length == 3 && parts[0].equals(host) && parts[2].equals("RUNNING") ? host + ":" + parts[1] + ":" + status : line);
            }
            Files.write(file.toPath(), updated);
        } catch (IOException e) {
            TFACLogger.logger.warn("Cannot update " + file + ": " + e.getMessage());
        }
    }

    /**
     * Runs the tool's InfiniBand switch checks and prints what it prints.
     */
    public static void runIBSwitches(PrintWriter out, String user) {
        try {
            String dir = instance.getOrachkDataDir(user);
            File log = new File(dir, "orachk_ibswitches_" + System.currentTimeMillis() + ".log");
            Process process = start(user, toolCommand() + "-ibswitches", dir, log);
            process.waitFor();
            out.print(Files.readString(log.toPath()));
            out.println("IB switch checks ended with status " + process.exitValue());
        } catch (IOException | InterruptedException e) {
            out.println("FAILED to run IB switch checks: " + e.getMessage());
        }
    }

    public static String getCvuZip() {
        return Properties.path("orachk.cvuzip");
    }

    /**
     * Whether the file is a readable zip archive; what is wrong is printed.
     */
    public static boolean validateCvuZip(File file, String user, PrintWriter out) {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.size() > 0;
        } catch (IOException e) {
            out.println("Invalid CVU Zip File " + file + " : " + e.getMessage());
            return false;
        }
    }

    /**
     * Stops a run that this daemon started; any other process is refused.
     */
    public static boolean stopOrachkProcess(String pid) {
        Process process = runs.get(pid == null ? "" : pid.trim());
        if (process == null) {
            TFACLogger.logger.warn("Refused to stop process " + pid + " : not a compliance run of this daemon");
            return false;
        }
        process.destroy();
        TFACLogger.logger.info("Stopped compliance run " + pid);
        return true;
    }

    /**
     * The file of a transfer tag: "cvuzip" the tool's zip, "orachkzip-NAME[_USER_U]" a file of
     * the user's data folder.
     */
    public static File getTransferFile(String tag) {
        if (tag.equals("cvuzip")) {
            return new File(getCvuZip());
        }
        String name = tag.substring("orachkzip-".length());
        String user = null;
        if (name.contains("_USER_")) {
            user = name.substring(name.indexOf("_USER_") + "_USER_".length());
            name = name.substring(0, name.indexOf("_USER_"));
        }
        return new File(instance.getOrachkDataDir(user), new File(name).getName());
    }

    /**
     * Receives the bytes of a transfer into the tag's file.
     */
    public static void receiveFile(String tag, InputStream in, long length) throws IOException {
        File file = getTransferFile(tag);
        file.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            byte[] buffer = new byte[8192];
            long left = length;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
            if (left > 0) {
                throw new IOException("Transfer of " + tag + " ended " + left + " bytes short");
            }
        }
    }
}
