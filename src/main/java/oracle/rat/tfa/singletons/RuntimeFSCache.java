/*
 * Runs "crsctl stat res -v" on the first getInstance through ProfileFSCache.readBlocks and
 * publishes the blocks to Global.dbUtlCrsRuntimeList, then sets Global.dbUtlRuntimeDone. Each load
 * swaps in a new map.
 */
package oracle.rat.tfa.singletons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * The runtime of the cluster resources ("crsctl stat res -v": blocks of KEY=VALUE, one per
 * instance), by "TYPE|NAME".
 */
public class RuntimeFSCache {

    private static RuntimeFSCache instance;

    public static synchronized RuntimeFSCache getInstance() {
        if (instance == null) {
            instance = new RuntimeFSCache();
            instance.load();
        }
        return instance;
    }

    public synchronized void load() {
        Map<String, List<HashMap<String, String>>> runtime = new ConcurrentHashMap<String, List<HashMap<String, String>>>();
        for (HashMap<String, String> block : ProfileFSCache.readBlocks("-v")) {
            // Instances of one resource share a key and so share a list. A missing TYPE or NAME
            // shows as "null", as in "null|ora.x".
            runtime.computeIfAbsent(block.get("TYPE") + "|" + block.get("NAME"), k -> new ArrayList<HashMap<String, String>>()).add(block);
        }
        Global.dbUtlCrsRuntimeList = runtime;
        Global.dbUtlRuntimeDone = true;
    }
}
