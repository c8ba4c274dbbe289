package oracle.rat.tfa.blackoutrules;

import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.Blackout;

/**
 * Class with the rules to define blackout on the PDB lifecycle
 */
public class BlackoutPDBRule implements BlackoutGenericRule {

    /**
     * Common method to execute all the necessary rules on the PDB crash/information lifecycle.
     *
     * @param type: type of target
     * @param target: target name
     * @param params: other parameters (if any)
     */
    public static Blackout.BlackoutInformation executeRule(String type, String target, HashMap<String, String> params) {

        switch (target) {
            case "PDB_TABLESPACE":
                return pdbTablespaceRule(type, params);
            case "PDB":
                // The key is "<name>_CDBNAME_<container_name>", so name PDB1 and container CDB1
                // give "PDB1_CDBNAME_CDB1". The other cases build the same form.
                return BlackoutGenericRule.getBlackoutFor(type, params.get("name") + "_CDBNAME_" + params.get("container_name")
                        , params.get("hostname"));
            case "SERVICE":
                // The container name is the second dot-separated part of the service name, so
                // "svc.CDB1.dom" gives "CDB1". A name without a dot throws
                // ArrayIndexOutOfBoundsException, which is not caught here.
                String name = params.get("name").split("\\.")[1];
                return BlackoutGenericRule.getBlackoutFor(type, params.get("pluggable_database") + "_CDBNAME_" + name
                        , params.get("hostname"));
            default:
                return null;
        }
    }

    /**
     * Check if the PDB is blackout out
     */
    private static Blackout.BlackoutInformation pdbTablespaceRule(String type, HashMap<String, String> params) {
        try {
            IMCache cache = IMCache.getInstance();

            // Fetches at most one pdb entry matching the host, the container db_name and the
            // pdb_name.
            List<HashMap<String, String>> list = TFADbUtlHelper.getIndexEntry(new String[][]{
                    {"data_type", "pdb"},
                    {"hostname", params.get("hostname")},
                    {"container_name", params.get("db_name")},
                    {"name", params.get("pdb_name")},
            }, true, 1, cache, new CaseInsensitiveWhitespaceAnalyzer(), false);

            if (!list.isEmpty()) {

                HashMap<String, String> map = list.get(0);

                // The key is built from the indexed name and container_name, not from params.
                return BlackoutGenericRule.getBlackoutFor(type, map.get("name") + "_CDBNAME_" + map.get("container_name")
                        , params.get("hostname"));

            } else {
                return null;
            }

        } catch (Exception e) {
            // Ignore the exception
        }

        return null;
    }
}
