/*
 * Collects the newest RMAN backup result for each discovered database and indexes it. For every
 * database it runs one sysdba query that targets the latest database backup row and the latest
 * archivelog backup row. It parses the pipe-separated output into records and registers each
 * database and backup type as a server resource. A database whose query cannot run adds one record
 * of "-1" values instead. After the loop it purges resources not seen this run and indexes all
 * records, using the static previousStatus map to choose index keys when a database switches
 * between returning rows and failing.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.util.TFACLogger;

public class DBBackUp extends TFAQueryLucene implements TFAHandler {

    public static boolean firstRun = true;
    /**
     * Last seen state per "hostname_db_name" key: ONLINE when the database returned rows, OFFLINE
     * when it produced a sentinel row. It is static, so it carries over between calls to execute
     * and drives the key choice in the final loop.
     */
    private static HashMap<String, Boolean> previousStatus = new HashMap<String, Boolean>();
    private static boolean ONLINE = true, OFFLINE = false;

    public static void execute(String dataType) {
        boolean success = true;
        // Maps the data type to the resource keys seen this run; it is handed to
        // purgeDeletedResources, which compares stored resources against it.
        HashMap<String, HashMap<String, String>> discoveredResList = new HashMap();
        // Maps db_name to hostname for each database that returned at least one row; a name seen
        // on two hosts keeps the last host. The orphan cleanup at the end reads it.
        HashMap<String, String> dbHostMap = new HashMap();

        TFACLogger.handlerlogger.debug("Entering db_backup Handler");

        // The escaped \n breaks put the SQL*Plus settings on their own lines, and colsep ' | '
        // separates columns with the pipe that the regex below splits on. The two subqueries take
        // the highest recid of a DB% backup and of an ARCHIVELOG backup.
        String sql = "set linesize 500 \\n" + "set colsep ' | '\\n" +
                     "select status, to_char(start_time,'yyyy-MM-dd HH24:mi:ss'), " +
                     "      to_char(end_time,'yyyy-MM-dd HH24:mi:ss'), object_type, operation from v\\$rman_status where recid = " +
                     "(select max(recid) from v\\$rman_status where operation = 'BACKUP' and object_type like 'DB%') or recid = " +
                     "(select max(recid) from v\\$rman_status where operation = 'BACKUP' and object_type = 'ARCHIVELOG');";
        TFACLogger.handlerlogger.debug("SQL to Execute :" + sql);

        List<HashMap<String, String>> dbs = fetchDBs();
        TFACLogger.handlerlogger.debug("Fetched dbs :" + dbs.size());

        // One timestamp shared by every record of this run; it is also the unique field used when
        // indexing.
        String timestamp = dateFormat.format(new Date());

        List<HashMap<String, String>> finalretval = new ArrayList<HashMap<String, String>>();
        for (HashMap db : dbs) {

            if (firstRun){
                firstRun = false;
            }
            String oracle_sid = (String) db.get("oracle_sid");
            String oracle_owner = (String) db.get("oracle_owner");
            String oracle_home = (String) db.get("oracle_home");
            String dbname = (String) db.get("db_name");
            String dbuniquename = (String) db.get("db_unique_name");
            String hostname = (String) db.get("hostname");
            
            // Null names become empty strings so the record fields and the resource name built
            // below never hold null.
            if (dbname == null) {
                dbname = "";
            }

            if (dbuniquename == null) {
                dbuniquename = "";
            }

            try {
                TFACLogger.handlerlogger.debug("SID:" + oracle_sid + " Owner:" + oracle_owner + " HOME:" + oracle_home + " dbname:" + dbname);
                // A null oracle_home throws NullPointerException here, and the catch turns it into
                // a sentinel record, the same as for an empty or missing directory.
                if (!oracle_home.equals("") && new File(oracle_home).isDirectory()) {
                    // Passes a 10-second limit to runSql.
                    String retval = oracle.rat.tfa.TFADbUtlHelper.runSql(oracle_home, oracle_sid, sql, "sysdba", oracle_owner, 10,
                    TimeUnit.SECONDS);
                    TFACLogger.handlerlogger.debug("Retval :" + retval);
                    // Five groups separated by ' |': status, start time, end time, object type and
                    // operation. The operation group at index 4 is not stored.
                    String regex = "(.+?)\\s+\\|(.+)\\s+\\|(.+)\\s+\\|(.+?)\\s+\\|(.+?)";
                    for (ArrayList ab : TFADbUtlHelper.getNGroups(regex, retval, 5)) {
                        HashMap ndb = new HashMap();
                        ndb.put("data_type", dataType);
                        ndb.put("timestamp", timestamp);
                        ndb.put("hostname", hostname);
                        ndb.put("db_name", dbname);
                        ndb.put("db_unique_name", dbuniquename);
                        ndb.put("status", ((String) ab.get(0)).trim());
                        ndb.put("start_time", ((String) ab.get(1)).trim());
                        ndb.put("end_time", ((String) ab.get(2)).trim());
                        ndb.put("type", ((String) ab.get(3)).trim());
                        // Example: db "orcl" with type "ARCHIVELOG" on host "h1" gives the
                        // resource name "orcl_INT_ARCHIVELOG" and the discovered key
                        // "db_name_INT_type_SEP_orcl_INT_ARCHIVELOG_SEP_hostname_SEP_h1".
                        String resType = "db_name_INT_type";
                        String resName = ndb.get("db_name") + "_INT_" + ndb.get("type");
                        String resTypeKey = dataType;
                        String host = (String)ndb.get("hostname");
                        HashMap<String, String> discoveredResHashMap = null;
                        if (!(discoveredResList.containsKey(resTypeKey))) {
                            discoveredResHashMap = new HashMap<String, String>();
                        } else {
                            discoveredResHashMap = (HashMap) discoveredResList.get(resTypeKey);
                        }
                        if (host == null) {
                            host = "";
                        }
                        discoveredResHashMap.put(resType + "_SEP_" + resName + "_SEP_hostname_SEP_" + host, "T");
                        dbHostMap.put(dbname, hostname);
                        discoveredResList.put(resTypeKey, discoveredResHashMap);

                        // A failure here is only logged; the record is still added to the results.
                        if (TFADbUtlIndexer.updateServerResource(ndb, resType, resName)) {
                             TFACLogger.handlerlogger.debug("DBBackUp, updateServerResource() succeeded.");
                        } else {
                             TFACLogger.handlerlogger.debug("DBBackUp, updateServerResource() failed.");
                        }
                        finalretval.add(ndb);
                    }
                } else {
                    // Thrown so that a missing home reaches the catch and yields the same sentinel
                    // record as a failed query.
                    throw (new Exception("ORACLE_HOME " + oracle_home + " does not exist!"));
                }
            } catch (Exception e) {
                TFACLogger.handlerlogger.debug("Exception running " + className + " handler " + e.getMessage());
                // Sentinel record: every backup field is "-1", which the final loop reads as the
                // database being offline.
                HashMap ndb = new HashMap();
                ndb.put("data_type", dataType);
                ndb.put("timestamp", timestamp);
                ndb.put("hostname", hostname);
                ndb.put("db_name", dbname);
                ndb.put("db_unique_name", dbuniquename);
                ndb.put("status", "-1");
                ndb.put("start_time", "-1");
                ndb.put("end_time", "-1");
                ndb.put("type", "-1");
                finalretval.add(ndb);

            }
        }

        // Runs once after all databases, so a resource seen for any database this run counts as
        // present.
        if (TFADbUtlIndexer.purgeDeletedResources(discoveredResList)) {
            TFACLogger.handlerlogger.debug("DBBackUp, purgeDeletedResources() succeeded.");
        } else {
            TFACLogger.handlerlogger.debug("DBBackUp, purgeDeletedResources() failed.");
        }

        List<String> uniquefields = new ArrayList<String>();
        uniquefields.add("timestamp");
        // Indexes the whole batch with timestamp as the only unique field; the loop below indexes
        // each row again through LuceneCache.
        TFAHandler.indexUniqueData(finalretval, uniquefields, false);

        for (HashMap row : finalretval) {
            String res = (String) row.get("type");
                // type is "-1" only on sentinel rows, so this branch handles databases whose query
                // failed this run.
                if (res.equals("-1")) {
                    String statusdbkey = (String)row.get("hostname") + "_" + (String)row.get("db_name");
                    // If the database was ONLINE last run, type is added to the unique fields for
                    // this one call and removed right after, because uniquefields is shared by
                    // every row. Example: key "h1_orcl" is stored ONLINE and a -1 row arrives, so
                    // the call uses [timestamp, type] and the key becomes OFFLINE.
                    if ((previousStatus.get(statusdbkey)) != null && (previousStatus.get(statusdbkey)).booleanValue() == ONLINE) {
                        uniquefields.add("type");
                        LuceneCache.indexUniqueFields(row, uniquefields, true);
                        uniquefields.remove("type");
                    } 
                    else {
                        LuceneCache.indexUniqueFields(row, uniquefields, true);
                    }
                    previousStatus.put(statusdbkey, OFFLINE);
                } else {
                    //db online
                    String statusdbkey = (String)row.get("hostname") + "_" + (String)row.get("db_name");
                    // The reverse case: a database that was OFFLINE last run and now returns rows
                    // is indexed with type as an extra unique field.
                    if ((previousStatus.get(statusdbkey)) != null && (previousStatus.get(statusdbkey)).booleanValue() == OFFLINE) {
                        uniquefields.add("type");
                        LuceneCache.indexUniqueFields(row, uniquefields, true);
                        uniquefields.remove("type");                   
                    } 
                    else {
                        LuceneCache.indexUniqueFields(row, uniquefields, true);
                    }
                    previousStatus.put(statusdbkey, ONLINE);
                }
        }
        TFAHandler.setHandlerLastHealthyRun(dataType, success);


        // Goes through every host of the databases that returned rows this run and clears index
        // entries for this data type there whose db_name is none of those databases.
        for (String host : new HashSet<String>(dbHostMap.values())) {
            // Example: databases "orcl" and "test" on host "h1" give a query with hostname "h1"
            // and !db_name "orcl,test". The list holds database names from all hosts, not only
            // from this host.
            HashMap query = new HashMap();
            query.put("data_type", dataType);
            query.put("hostname", host);
            query.put("!db_name", String.join(",", dbHostMap.keySet()));

            //Delete orphan data from lucene
            try {
                // Deletion runs only when a matching entry exists. Any exception is dropped, so
                // the remaining hosts are still processed.
                if (TFADbUtlHelper.existsIndexEntry(query)) {
                    TFADbUtlHelper.deleteDocument(query);
                    TFACLogger.handlerlogger.debug("DBBackUp, deleted records w/o a parent.");
                }
            } catch (Exception e) {}
        }
    }
}
