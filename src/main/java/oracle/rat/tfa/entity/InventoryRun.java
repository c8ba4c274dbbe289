package oracle.rat.tfa.entity;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * State of the load of the cluster inventory (the resource profiles and their runtime).
 */
public class InventoryRun {

    public static String getInventoryStatus() {
        return Global.isDbUtlProfileDone() && Global.isDbUtlRuntimeDone() ? "COMPLETE" : "RUNNING";
    }
}
