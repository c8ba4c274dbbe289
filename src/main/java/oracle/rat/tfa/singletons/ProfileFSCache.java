/*
 * Runs the cluster-stack "crsctl stat res -p" on the first getInstance and publishes the resource
 * profiles to Global.dbUtlCrsProfileList, grouped by TYPE with every block also under "all", then
 * sets Global.dbUtlProfileDone. readBlocks turns the command's output into maps, and
 * RuntimeFSCache reuses it with "-v". Each load builds a new map and swaps it in whole, so calling
 * load again refreshes the profiles.
 */
package oracle.rat.tfa.singletons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;

/**
 * The cluster resource profiles ("crsctl stat res -p": blocks of KEY=VALUE), by TYPE and all of
 * them under "all".
 */
public class ProfileFSCache {

    private static ProfileFSCache instance;

    public static synchronized ProfileFSCache getInstance() {
        if (instance == null) {
            instance = new ProfileFSCache();
            instance.load();
        }
        return instance;
    }

    public synchronized void load() {
        Map<String, List<HashMap<String, String>>> profiles = new ConcurrentHashMap<String, List<HashMap<String, String>>>();
        List<HashMap<String, String>> all = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> block : readBlocks("-p")) {
            // A block without TYPE is grouped under the empty key "".
            profiles.computeIfAbsent(block.getOrDefault("TYPE", ""), k -> new ArrayList<HashMap<String, String>>()).add(block);
            all.add(block);
        }
        profiles.put("all", all);
        Global.dbUtlCrsProfileList = profiles;
        Global.dbUtlProfileDone = true;
    }

    /**
     * The blocks that "crsctl stat res OPTION" of the cluster-stack home prints.
     */
    static List<HashMap<String, String>> readBlocks(String option) {
        HashMap<String, String> cmd = new HashMap<String, String>();
        cmd.put("res", Properties.getInstance().getCRSHome() + "/bin/crsctl stat res " + option);
        List<HashMap<String, String>> blocks = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> block = new HashMap<String, String>();
        // A failed or timed-out command gives empty output, so there are no blocks and "all" is
        // empty.
        for (String line : (HandlersUtil.execCmds(cmd).get("res") + "\n").split("\\r?\\n")) {
            int eq = line.indexOf('=');
            // A non-empty key is needed, so a line beginning with '=' is skipped, and so is any
            // other line without '='. Later '=' signs stay in the value: "A=b=c" gives A mapped to
            // "b=c".
            if (eq > 0) {
                block.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            } else if (line.trim().isEmpty() && !block.isEmpty()) {
                blocks.add(block);
                block = new HashMap<String, String>();
            }
        }
        // This keeps the last block, which no blank line follows.
        if (!block.isEmpty()) {
            blocks.add(block);
        }
        return blocks;
    }
}
