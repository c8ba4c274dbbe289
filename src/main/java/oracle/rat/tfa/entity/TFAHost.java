package oracle.rat.tfa.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.rat.tfa.util.Properties;

/**
 * The nodes of the cluster, from the settings.
 */
public class TFAHost {

    public static List<String> getHostsInTFA() {
        return new ArrayList<String>(Arrays.asList(Properties.get("cluster.nodes", "").trim().split("\\s*,\\s*")));
    }
}
