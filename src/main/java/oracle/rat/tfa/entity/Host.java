/*
 * Reports this node's host name from Global.myhostname.
 */
package oracle.rat.tfa.entity;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * This node.
 */
public class Host {

    public String getHostname() {
        return Global.myhostname;
    }
}
