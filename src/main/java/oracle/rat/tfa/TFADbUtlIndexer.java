package oracle.rat.tfa;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Stores the handlers' rows and keeps track of the resources they report: one server_resource
 * record per resource, named by a key field (or two joined by "_INT_") and its value on a host.
 */
public class TFADbUtlIndexer {

    private static final String SEP = "_SEP_";

    /**
     * Records the resource that a row belongs to, replacing its earlier record.
     */
    public static boolean updateServerResource(Map<String, String> row, String keyName, String keyValue) {
        HashMap<String, String> resource = new HashMap<String, String>();
        resource.put("data_type", "server_resource");
        resource.put("resource_type", row.get("data_type"));
        resource.put("key_name", keyName);
        resource.put("key_value", keyValue);
        resource.put("hostname", row.get("hostname") == null ? "" : row.get("hostname"));
        HashMap<String, String> old = new HashMap<String, String>(resource);
        old.values().removeIf(String::isEmpty);
        TFADbUtlHelper.deleteDocument(old);
        resource.put("timestamp", row.get("timestamp"));
        return TFADbUtlHelper.indexFields(resource);
    }

    /**
     * For each data type given, removes the resources that the run did not report: their
     * server_resource record and their rows in the cache. The reported ones are keyed
     * keyName_SEP_value_SEP_hostname_SEP_host.
     */
    public static boolean purgeDeletedResources(Map<String, ? extends Map<String, String>> discovered) {
        try {
            for (Map.Entry<String, ? extends Map<String, String>> type : discovered.entrySet()) {
                List<HashMap<String, String>> resources = TFADbUtlHelper.getIndexEntry(new String[][] {
                    {"data_type", "server_resource"}, {"resource_type", type.getKey()}, {"key_name", ""}, {"key_value", ""},
                    {"hostname", ""}}, false, Integer.MAX_VALUE);
                for (HashMap<String, String> resource : resources) {
                    String keyName = resource.get("key_name");
                    String keyValue = resource.get("key_value");
                    String host = resource.get("hostname") == null ? "" : resource.get("hostname");
                    if (type.getValue().containsKey(keyName + SEP + keyValue + SEP + "hostname" + SEP + host)) {
                        continue;
                    }
                    TFACLogger.isalogger.info("Purging " + type.getKey() + " resource " + keyName + "=" + keyValue + " of host " + host);
                    TFADbUtlHelper.deleteDocument(resource);
                    String[] names = keyName.split("_INT_");
                    String[] values = keyValue.split("_INT_", names.length);
                    IMCache.getInstance().remove(row -> {
                        if (!type.getKey().equals(row.get("data_type")) || !host.equalsIgnoreCase(row.get("hostname") == null ? "" : row.get("hostname"))) {
                            return false;
                        }
                        for (int i = 0; i < names.length; i++) {
                            if (i >= values.length || !values[i].equals(row.get(names[i]))) {
                                return false;
                            }
                        }
                        return true;
                    });
                }
            }
            return true;
        } catch (Exception e) {
            TFACLogger.isalogger.error("purgeDeletedResources: " + e.getMessage());
            return false;
        }
    }

    /**
     * Stores a row unless an equal one but for the unique fields is stored.
     */
    public static boolean indexFields(Map<String, String> row, boolean unique, List<String> uniqueFields, boolean replace,
            boolean cacheToo, Map discovered) {
        return TFADbUtlHelper.indexUniqueFields(row, uniqueFields, replace, null, null);
    }
}
