/*
 * Passes each row, with its unique fields and the replace flag, to the in-memory cache's put, one
 * at a time, so a list of rows is cached exactly as single rows would be.
 */
package oracle.rat.tfa;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.singletons.IMCache;

/**
 * Puts the rows of a handler's run in the in-memory cache.
 */
public class LuceneCache {

    public static void indexUniqueFields(Map row, List<String> uniqueFields, boolean replace) {
        IMCache.getInstance().put(row, uniqueFields, replace);
    }

    public static void addRecords(List<HashMap<String, String>> rows, List<String> uniqueFields, boolean replace) {
        for (HashMap<String, String> row : rows) {
            indexUniqueFields(row, uniqueFields, replace);
        }
    }
}
