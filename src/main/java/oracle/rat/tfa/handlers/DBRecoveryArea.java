/*
 * Reads fast recovery area usage for each discovered database and indexes one record per file
 * type. The query joins the recovery destination with its per-file-type usage and converts sizes
 * from bytes to megabytes. Each output row becomes a record, and a database whose query fails
 * yields a single record of "-1" values. All records share one timestamp and are indexed together
 * at the end.
 */
package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.TFACLogger;

public class DBRecoveryArea extends TFAQueryLucene implements TFAHandler {

    public static void execute(String dataType) {
        boolean success = true;

        // Nine columns separated by ' | ': name, limit MB, file type, used MB, used percent,
        // reclaimable MB, reclaimable percent, non-reclaimable MB and non-reclaimable percent.
        // Example: a 10240 MB limit with 50 percent used and 10 percent reclaimable gives 5120,
        // 1024, 4096 and 40.
        String sql = "set linesize 1000\\n" + "set colsep ' | '\\n" +
                "select a.name, (a.space_limit)/(1024*1024)SPACE_LIMIT, b.file_type,((b.PERCENT_SPACE_USED/100)*a.SPACE_LIMIT)/(1024*1024)  TOTAL_SPACE_USED, b.PERCENT_SPACE_USED TOTAL_PERCENT_SPACE_USED, "
                +
                "((b.PERCENT_SPACE_RECLAIMABLE/100)*a.SPACE_LIMIT)/(1024*1024) space_reclaimable,b.PERCENT_SPACE_RECLAIMABLE, "
                +
                "(((b.PERCENT_SPACE_USED-b.PERCENT_SPACE_RECLAIMABLE)/100)*a.SPACE_LIMIT)/(1024*1024), "
                +
                "b.PERCENT_SPACE_USED-b.PERCENT_SPACE_RECLAIMABLE PERCENT_SPACE_USED " +
                "from V\\$RECOVERY_FILE_DEST a, V\\$FLASH_RECOVERY_AREA_USAGE b " +
                "order by b.file_type;";


        List<HashMap<String, String>> dbs = fetchDBs();

        String timestamp = dateFormat.format(new Date());

        List<HashMap<String, String>> finalretval = new ArrayList<HashMap<String, String>>();
        for (HashMap db : dbs) {
            String oracle_sid = (String) db.get("oracle_sid");
            String oracle_owner = (String) db.get("oracle_owner");
            String oracle_home = (String) db.get("oracle_home");
            String hostname = (String) db.get("hostname");
            String dbname = (String) db.get("db_name");
            String dbuniquename = (String) db.get("db_unique_name");

            if (dbname == null) {
                dbname = "";
            }

            if (dbuniquename == null) {
                dbuniquename = "";
            }

            try {
                // Any exception from this call or from parsing lands in the catch and produces a
                // sentinel record for this database.
                String retval =
                    oracle.rat.tfa.TFADbUtlHelper.runSql(oracle_home, oracle_sid, sql, "sysdba", oracle_owner);
                TFACLogger.isalogger.debug("Reval: " + retval + "handler->" + className);
                // The final group is greedy, so the last percent column takes the rest of the
                // line.
                String regex =
                    "(.+?)\\s+\\|(.+)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+)";
                for (ArrayList ab : TFADbUtlHelper.getNGroups(regex, retval, 9)) {

                    HashMap ndb = new HashMap();
                    ndb.put("data_type", dataType);
                    ndb.put("timestamp", timestamp);
                    ndb.put("hostname", hostname);
                    ndb.put("db_name", dbname);
                    ndb.put("db_unique_name", dbuniquename);
                    ndb.put("name", ((String) ab.get(0)).trim());
                    ndb.put("space_limit_mb", ((String) ab.get(1)).trim());
                    ndb.put("file_type", ((String) ab.get(2)).trim());
                    ndb.put("total_used", ((String) ab.get(3)).trim());
                    // Only indexes 0, 1, 2, 3, 5 and 8 are kept. used_pct is the non-reclaimable
                    // percent from index 8, not the total percent at index 4.
                    ndb.put("reclaimable", ((String) ab.get(5)).trim());
                    ndb.put("used_pct", ((String) ab.get(8)).trim());
                    finalretval.add(ndb);
                }
            } catch (Exception e) {
                TFACLogger.handlerlogger.debug("Exception running " + className + " handler " + e.getMessage());
                // Sentinel record with every usage field set to "-1" for a database whose query
                // failed.
                HashMap ndb = new HashMap();
                ndb.put("data_type", dataType);
                ndb.put("timestamp", timestamp);
                ndb.put("hostname", hostname);
                ndb.put("db_name", dbname);
                ndb.put("db_unique_name", dbuniquename);
                ndb.put("name", "-1");
                ndb.put("space_limit_mb", "-1");
                ndb.put("file_type", "-1");
                ndb.put("total_used", "-1");
                ndb.put("reclaimable", "-1");
                ndb.put("used_pct", "-1");
                finalretval.add(ndb);
            }
        }

        List<String> uniquefields = new ArrayList<String>();
        uniquefields.add("timestamp");
        // Uses timestamp as the only unique field, then adds the same list to LuceneCache with
        // that field.
        TFAHandler.indexUniqueData(finalretval, uniquefields, false);
        LuceneCache.addRecords(finalretval, uniquefields, true);
        TFAHandler.setHandlerLastHealthyRun(dataType, success);
    }

}
