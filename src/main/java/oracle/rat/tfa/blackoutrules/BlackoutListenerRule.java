package oracle.rat.tfa.blackoutrules;

import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.Blackout;

/**
 * Class with the rules to define blackout on the Listener lifecycle
 */
public class BlackoutListenerRule implements BlackoutGenericRule {

    /**
     * Common method to execute all the necessary rules on the Listener crash/information lifecycle.
     *
     * @param type: type of target
     * @param target: target name
     * @param params: other parameters (if any)
     */
    public static Blackout.BlackoutInformation executeRule(String type, String target, HashMap<String, String> params) {

        // A null target throws NullPointerException here, before any lookup.
        switch (target) {
            case "LISTENER":
                // The listener blackout is keyed by params "name", not by the target argument.
                return BlackoutGenericRule.getBlackoutFor(type, params.get("name"), params.get("hostname"));
            case "SERVICE":
                return serviceRule(type, params);
            default:
                return null;
        }
    }

    /**
     * Check if the service is related to a listener that is backed out
     */
    private static Blackout.BlackoutInformation serviceRule(String type, HashMap<String, String> params) {
        try {
            IMCache cache = IMCache.getInstance();

            String hostname = params.get("hostname");
            // Reads up to 10000 crs_resource entries for this host.
            List<HashMap<String, String>> listMap = TFADbUtlHelper.getIndexEntry(new String[][]{
                    {"data_type", "crs_resource"},
                    {"hostname", hostname},
                    {"type", ""},
                    {"name", ""},
                    {"target", ""}},
                    true,
                    10000,
                    cache, new CaseInsensitiveWhitespaceAnalyzer(), false);

            for (HashMap<String, String> map : listMap) {
                // Every listener-type resource on the host is checked; the first blacked out
                // one answers.
                if ((map.get("type") != null) && (map.get("type").equals("ora.listener.type"))) {

                    Blackout.BlackoutInformation info = BlackoutGenericRule.getBlackoutFor(type, map.get("name"), hostname);
                    if (info != null) {
                        return info;
                    }
                }
            }

            return null;
        } catch (Exception e) {
            // Any failure in the query or lookup is reported as no blackout.
            return null;
        }
    }
}
