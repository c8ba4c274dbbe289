/*
 * Holds the daemon's shared static state in the nested Global class. Loading Global sets the node
 * name, sets the threshold counters to 0, and reads the data-type and incident-type tables from
 * the home's resources folder into lookup maps. The getters ask Properties on every call rather
 * than keeping values, each with a default written inline. Other classes read and update the
 * public fields directly, and the volatile flags give cross-thread visibility for the profile and
 * runtime loads.
 */
package oracle.rat.tfa.analysis;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Graph;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * State shared by the daemon's parts.
 */
public class Globals {

    /**
     * The static initializer runs when Global is first used, so both tables are read at that
     * moment. Static fields are set in the order written, so myhostname is set before loadTables
     * runs.
     */
    public static class Global {

        /**
         * The name of this node, from the setting node.hostname, else the machine's short name.
         */
        public static String myhostname = Properties.get("node.hostname", localName());

        /**
         * Id of the last cstate transaction sent in telemetry; 0 until known.
         */
        public static int lastCstateTxn = 0;

        /**
         * Consecutive samples past each threshold.
         */
        public static Map<String, Integer> thresholdCounters = new ConcurrentHashMap<String, Integer>();

        /**
         * null until some other class assigns it.
         */
        public static Graph blackoutHierarchy = null;

        /**
         * Cluster resource profiles by TYPE, and all of them under "all".
         */
        public static Map<String, List<HashMap<String, String>>> dbUtlCrsProfileList = new ConcurrentHashMap<String, List<HashMap<String, String>>>();

        /**
         * Cluster resource runtime records by "TYPE|NAME".
         */
        public static Map<String, List<HashMap<String, String>>> dbUtlCrsRuntimeList = new ConcurrentHashMap<String, List<HashMap<String, String>>>();

        /**
         * volatile, so a value set by a loader thread is seen by threads polling
         * isDbUtlProfileDone.
         */
        public static volatile boolean dbUtlProfileDone = false;

        /**
         * volatile for the same reason, read through isDbUtlRuntimeDone.
         */
        public static volatile boolean dbUtlRuntimeDone = false;

        /**
         * Per data type of the data-type table: its handler, the resource type it reads ("" for
         * every type) and its attribute map (raw name -> field).
         */
        public static Map<String, String> dbUtlHandlerHash = new HashMap<String, String>();

        /**
         * Holds "" for rows of the data-type table that have no third column.
         */
        public static Map<String, String> dbUtlDataTypeQryHash = new HashMap<String, String>();

        /**
         * Only data types whose row has a fourth column get an entry; for the others, get returns
         * null.
         */
        public static Map<String, HashMap<String, String>> dbUtlAttribsMapHash = new HashMap<String, HashMap<String, String>>();

        /**
         * Incident types by "component:NAME".
         */
        public static Map<String, TFADbUtlIncidentTypeList> dbUtlIncidentTypeList = new HashMap<String, TFADbUtlIncidentTypeList>();

        /**
         * "db_name|db_unique_name" by "data_type:server:sid".
         */
        public static Map<String, String> dbUtlDbCacheHash = new ConcurrentHashMap<String, String>();

        public static String dbUtlOracleSidAsm = "";

        public static String dbUtlOracleOwnerAsm = "";

        public static boolean dbUtlAsmDiskgroupSetup = false;

        /**
         * A data type and field values whose resources are handled as deleted; nothing sets them.
         */
        public static String mimicResDelDataType = null;

        public static Map<String, String> mimicResDelDataHash = null;

        static {
            for (String name : new String[] {"disk", "cpuusr", "cpusys", "cpuio", "cpuidle", "memutl", "memfree",
                    "memswaptotal", "memswapfree", "memswaputl"}) {
                // Each of the ten names starts at 0, so get on them never returns null before
                // their first update.
                thresholdCounters.put(name, 0);
            }
            loadTables();
        }

        private static String localName() {
            try {
                // Keeps the first label of the host name, so "n1.a.b" becomes "n1".
                // UnknownHostException is an IOException, so lookup failure falls back to
                // "localhost".
                return InetAddress.getLocalHost().getHostName().split("\\.")[0];
            } catch (IOException e) {
                return "localhost";
            }
        }

        /**
         * Reads the data-type table (data_type|handler|resource type|ATTR=field,...) and the
         * incident-type table (component:NAME|component|error|type|severity) of the home.
         */
        private static void loadTables() {
            for (String[] row : table("datatypes.txt")) {
                // A later row with the same data type overwrites the earlier one in each map.
                dbUtlHandlerHash.put(row[0], row[1]);
                dbUtlDataTypeQryHash.put(row[0], row.length > 2 ? row[2] : "");
                if (row.length > 3) {
                    HashMap<String, String> attribs = new HashMap<String, String>();
                    for (String pair : row[3].split(",")) {
                        // The pair is split at its first "=" only, so a field name may itself
                        // contain "=". Example: "A=a, B=b" gives {A=a, B=b} after trimming.
                        String[] kv = pair.split("=", 2);
                        attribs.put(kv[0].trim(), kv[1].trim());
                    }
                    dbUtlAttribsMapHash.put(row[0], attribs);
                }
            }
            for (String[] row : table("incidenttypes.txt")) {
                // Integer.valueOf throws NumberFormatException when the severity column is not a
                // number.
                dbUtlIncidentTypeList.put(row[0], new TFADbUtlIncidentTypeList(row[1], row[2], row[3], Integer.valueOf(row[4])));
            }
        }

        private static List<String[]> table(String name) {
            List<String[]> rows = new java.util.ArrayList<String[]>();
            try {
                for (String line : Files.readAllLines(new File(Properties.tfaHome, "resources" + File.separator + name).toPath())) {
                    // Blank lines are skipped, and so are lines that start with "#" in the first
                    // column; an indented "#" line is still read as data.
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        // Spaces around each "|" are dropped, and the limit -1 keeps trailing
                        // empty columns: "a|b|" gives ["a", "b", ""].
                        rows.add(line.trim().split("\\s*\\|\\s*", -1));
                    }
                }
            } catch (IOException e) {
                // A missing or unreadable table leaves its maps empty rather than stopping
                // start-up.
                TFACLogger.logger.warn("Cannot read the table " + name + ": " + e.getMessage());
            }
            return rows;
        }

        public static boolean isDbUtlRuntimeDone() {
            return dbUtlRuntimeDone;
        }

        public static boolean isDbUtlProfileDone() {
            return dbUtlProfileDone;
        }

        public static int getSocketPort() {
            // Defaults to 5000 when port is not set.
            return Properties.getInt("port", 5000);
        }

        /**
         * The port of each node; every node listens on the cluster's port, at its own address.
         */
        public static Map<String, Integer> getPortMapping() {
            Map<String, Integer> ports = new HashMap<String, Integer>();
            // One entry per host that TFAHost lists, each with this node's configured port.
            for (String node : TFAHost.getHostsInTFA()) {
                ports.put(node, getSocketPort());
            }
            return ports;
        }

        /**
         * The address of a node, from the setting node.NAME.address, else its name.
         */
        public static String getNodeAddress(String node) {
            // Example: node "n1" reads the setting "node.n1.address" and falls back to "n1".
            return Properties.get("node." + node + ".address", node);
        }

        /**
         * Each threshold.X setting pairs with a samples.X setting. The first ten X match the
         * thresholdCounters keys, from disk through memswaputl. The backup pairs default to 1.
         */
        public static int getDiskThreshold() { return Properties.getInt("threshold.disk", 90); }
        public static int getDiskSamples() { return Properties.getInt("samples.disk", 3); }
        public static int getCpuUsrThreshold() { return Properties.getInt("threshold.cpuusr", 90); }
        public static int getCpuUsrSamples() { return Properties.getInt("samples.cpuusr", 3); }
        public static int getCpuSysThreshold() { return Properties.getInt("threshold.cpusys", 50); }
        public static int getCpuSysSamples() { return Properties.getInt("samples.cpusys", 3); }
        public static int getCpuIoThreshold() { return Properties.getInt("threshold.cpuio", 50); }
        public static int getCpuIoSamples() { return Properties.getInt("samples.cpuio", 3); }
        public static int getCpuIdleThreshold() { return Properties.getInt("threshold.cpuidle", 5); }
        public static int getCpuIdleSamples() { return Properties.getInt("samples.cpuidle", 3); }
        public static int getMemoryUtlThreshold() { return Properties.getInt("threshold.memutl", 95); }
        public static int getMemoryUtlSamples() { return Properties.getInt("samples.memutl", 3); }
        public static int getMemFreeThreshold() { return Properties.getInt("threshold.memfree", 5); }
        public static int getMemFreeSamples() { return Properties.getInt("samples.memfree", 3); }
        public static int getMemSwapTtlThreshold() { return Properties.getInt("threshold.memswaptotal", 0); }
        public static int getMemSwapTtlSamples() { return Properties.getInt("samples.memswaptotal", 3); }
        public static int getMemSwapFreeThreshold() { return Properties.getInt("threshold.memswapfree", 5); }
        public static int getMemSwapFreeSamples() { return Properties.getInt("samples.memswapfree", 3); }
        public static int getMemSwapUtlThreshold() { return Properties.getInt("threshold.memswaputl", 90); }
        public static int getMemSwapUtlSamples() { return Properties.getInt("samples.memswaputl", 3); }
        public static int getCdbBackupStatus() { return Properties.getInt("threshold.cdbbackupstatus", 1); }
        public static int getCdbBackupSamples() { return Properties.getInt("samples.cdbbackupstatus", 1); }
        public static int getCdbBackupMissing() { return Properties.getInt("threshold.cdbbackupmissing", 1); }
        public static int getCdbBackupMissingSamples() { return Properties.getInt("samples.cdbbackupmissing", 1); }
        public static int getArcBackupStatus() { return Properties.getInt("threshold.arcbackupstatus", 1); }
        public static int getArcBackupSamples() { return Properties.getInt("samples.arcbackupstatus", 1); }
        public static int getArcBackupMissing() { return Properties.getInt("threshold.arcbackupmissing", 1); }
        public static int getArcBackupMissingSamples() { return Properties.getInt("samples.arcbackupmissing", 1); }
    }
}
