package oracle.rat.tfa.util;

import java.util.TimeZone;

/**
 * The time zone of the cluster: the setting cluster.timezone, else this machine's.
 */
public class TimeZoneUtil {

    public static String getCRSTimeZone() {
        return Properties.get("cluster.timezone", TimeZone.getDefault().getID());
    }
}
