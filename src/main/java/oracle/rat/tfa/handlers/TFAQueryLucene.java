package oracle.rat.tfa.handlers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;

/**
 * What the handlers share: the timestamp format of the records and the databases of this host.
 */
public class TFAQueryLucene {

    public static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    public static String className = TFAQueryLucene.class.getSimpleName();

    /**
     * The db_instance records of this host in the cache.
     */
    public static List<HashMap<String, String>> fetchDBs() {
        return TFADbUtlHelper.getIndexEntry(new String[][] {
            {"data_type", "db_instance"},
            {"hostname", Global.myhostname},
            {"oracle_sid", ""},
            {"oracle_owner", ""},
            {"oracle_home", ""},
            {"hostname", ""},
            {"db_name", ""},
            {"db_unique_name", ""}}, true, 1000, IMCache.getInstance(), new CaseInsensitiveWhitespaceAnalyzer(), false);
    }
}
