package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;

/**
 * A periodic data handler: it stores its rows and records how its last run went.
 */
public interface TFAHandler {

    /**
     * Whether the last run of each data type was healthy.
     */
    Map<String, Boolean> lastHealthyRun = new ConcurrentHashMap<String, Boolean>();

    static void indexUniqueData(List<HashMap<String, String>> rows, List<String> uniqueFields, boolean replace) {
        for (HashMap<String, String> row : rows) {
            TFADbUtlHelper.indexUniqueFields(row, uniqueFields, replace, null, null);
        }
    }

    /**
     * Records the run, and refreshes this host's tfa_health record in the cache: the repository's
     * state and use, and whether every handler's last run was healthy. No scanner runs here, so
     * its statuses are -1.
     */
    static void setHandlerLastHealthyRun(String dataType, boolean success) {
        lastHealthyRun.put(dataType, success);
        File repository = new File(RepositoryManager.getInstance().getDirectory());
        HashMap<String, String> health = new HashMap<String, String>();
        health.put("data_type", "tfa_health");
        health.put("hostname", Global.myhostname);
        health.put("timestamp", TFAQueryLucene.dateFormat.format(new Date()));
        health.put("repository_status", repository.canWrite() ? "1" : "0");
        long total = repository.getTotalSpace();
        health.put("repository_pct_used", String.valueOf(total == 0 ? -1 : (int) (100 - repository.getUsableSpace() * 100 / total)));
        health.put("dduHandler", lastHealthyRun.containsValue(false) ? "0" : "1");
        health.put("scanner_status", "-1");
        health.put("exceptions_status", "-1");
        LuceneCache.indexUniqueFields(health, null, true);
    }
}
