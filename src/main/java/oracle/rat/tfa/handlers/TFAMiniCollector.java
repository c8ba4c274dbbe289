/*
 * A thread that gathers one mini collection. The constructor takes incident rows, the output
 * folder, a type name and a set shared with other collectors, and the setters add context values.
 * run() copies each existing file named by the incidents or cstate logs into dir/type, skipping
 * paths that any collector using the same set has already claimed. It then writes the trigger
 * values to trigger.txt. A thread such as TFAZipMiniCollection can join it before zipping the
 * folder.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import oracle.rat.tfa.util.TFACLogger;

/**
 * A mini collection for one telemetry trigger: copies the files its inputs name (incident sources
 * and incident files, cstate logs) into dir/type, each file once per collection, and writes what
 * triggered it to trigger.txt.
 */
public class TFAMiniCollector extends Thread {

    private final List<HashMap<String, String>> incidents;
    private final String dir;
    private final String type;
    /**
     * Shared by the collectors of one collection and guarded by synchronizing on the set itself;
     * it holds the source paths already claimed.
     */
    private final Set<String> currentCollection;
    private Set<String> listeners;
    private Set<String> cstateLogs;
    private Set<String> osAlerts;
    private Set<String> fileSystems;
    private Set<String> backupAlerts;
    private String oracleSidInst;
    private String oracleSid;
    private String oracleHome;
    private String database;
    private String dbOwner;

    public TFAMiniCollector(List<HashMap<String, String>> incidents, String dir, String type, Set<String> currentCollection) {
        super("minicollector-" + type);
        // Copies the list so later changes by the caller don't reach this thread; the row maps
        // themselves are still shared.
        this.incidents = incidents == null ? null : new ArrayList<HashMap<String, String>>(incidents);
        this.dir = dir;
        this.type = type;
        this.currentCollection = currentCollection;
    }

    @Override
    public void run() {
        // The mkdirs result is not checked; if the folder cannot be made, each copy fails and is
        // logged.
        File out = new File(dir, type);
        out.mkdirs();
        List<String> files = new ArrayList<String>();
        if (incidents != null) {
            for (HashMap<String, String> incident : incidents) {
                // Each incident gives up to three paths; absent keys give null, which the loop
                // below skips.
                files.add(incident.get("source_path"));
                files.add(incident.get("incidentfile"));
                files.add(incident.get("tracefile"));
            }
        }
        if (cstateLogs != null) {
            files.addAll(cstateLogs);
        }
        for (String name : files) {
            // Nulls and paths that are not regular files are skipped before claiming, so a missing
            // file is not marked as collected.
            if (name == null || !new File(name).isFile()) {
                continue;
            }
            synchronized (currentCollection) {
                // add returns false for a path already in the set, so only the first collector to
                // claim a path copies it. The claim stays even if the copy then fails.
                if (!currentCollection.add(name)) {
                    continue;
                }
            }
            try {
                // Files land flat under their base name, so two sources with the same name, e.g.
                // two alert.log files, overwrite each other.
                Files.copy(new File(name).toPath(), new File(out, new File(name).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                TFACLogger.isalogger.error("Mini collection " + type + ": cannot copy " + name + ": " + e.getMessage());
            }
        }
        // Each value is written as name=value through toString, so sets and the incident list
        // appear in Java collection form; null values are left out.
        StringBuilder trigger = new StringBuilder("type=" + type + "\n");
        append(trigger, "incidents", incidents);
        append(trigger, "listeners", listeners);
        append(trigger, "cstatelogs", cstateLogs);
        append(trigger, "osalerts", osAlerts);
        append(trigger, "filesystems", fileSystems);
        append(trigger, "backupalerts", backupAlerts);
        append(trigger, "database", database);
        append(trigger, "oracle_sid_inst", oracleSidInst);
        append(trigger, "oracle_sid", oracleSid);
        append(trigger, "oracle_home", oracleHome);
        append(trigger, "db_owner", dbOwner);
        try {
            // Files.writeString writes UTF-8 and replaces any earlier trigger.txt.
            Files.writeString(new File(out, "trigger.txt").toPath(), trigger);
        } catch (IOException e) {
            TFACLogger.isalogger.error("Mini collection " + type + ": " + e.getMessage());
        }
    }

    private static void append(StringBuilder text, String name, Object value) {
        if (value != null) {
            text.append(name).append('=').append(value).append('\n');
        }
    }

    /**
     * The setters only store references, and run() reads them without locks. They must be called
     * before start(), and the sets must not change while the thread runs.
     */
    public void setListeners(Set<String> listeners) {
        this.listeners = listeners;
    }

    public void setCstateLogs(Set<String> cstateLogs) {
        this.cstateLogs = cstateLogs;
    }

    public void setOsAlerts(Set<String> osAlerts) {
        this.osAlerts = osAlerts;
    }

    public void setFileSystems(Set<String> fileSystems) {
        this.fileSystems = fileSystems;
    }

    public void setBackupAlerts(Set<String> backupAlerts) {
        this.backupAlerts = backupAlerts;
    }

    public void setOracleSidInst(String oracleSidInst) {
        this.oracleSidInst = oracleSidInst;
    }

    public void setOracleSid(String oracleSid) {
        this.oracleSid = oracleSid;
    }

    public void setOracleHome(String oracleHome) {
        this.oracleHome = oracleHome;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public void setDbOwner(String dbOwner) {
        this.dbOwner = dbOwner;
    }
}
