/*
 * Collects tablespace size and usage for every container of each discovered database and indexes
 * it. The first call in the JVM waits ten seconds before querying. For each database with an
 * existing home it runs a sysdba query and splits the headerless output on runs of spaces. It
 * registers one resource per database and container. A database that cannot be queried adds a "-1"
 * sentinel record. After the loop it purges resources not seen, indexes all records under one
 * timestamp and removes this data type's entries whose db_name no database returned.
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

public class DBTablespace extends TFAQueryLucene implements TFAHandler {

    /**
     * Static, so only the first execute in the JVM takes the ten-second wait below.
     */
    public static boolean firstRun = true;

    public static void execute(String dataType) {
        boolean success = true;
        HashMap<String, HashMap<String, String>> discoveredResList = new HashMap();
        HashMap<String, String> dbHostMap = new HashMap();

        TFACLogger.handlerlogger.debug("Entering db_tablespace Handler");

        if (firstRun) {
            // If interrupted, the sleep ends early and the interrupt flag is restored so callers
            // can still see it; firstRun is cleared either way.
            try { TimeUnit.SECONDS.sleep(10); } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            firstRun = false;
        }

        // heading off drops column headers and no colsep is set, so the regex below splits columns
        // on runs of two or more spaces. The output columns are container name, tablespace,
        // current GB, used GB, max GB and percent. max_size sums maxbytes per tablespace and falls
        // back to bytes where maxbytes is 0. Example: 5 GB used of a 20 GB limit gives pct 25.
        String sql =
            "set linesize 1000\\n" +
            "set heading off\\n" +
            "col max_size format 999,999 heading 'MAX SIZE(GB)'\\n" +
            "col pct format 999.999 heading 'TOTAL|PCT USED'\\n" +
            "col used_space format 999,999.99 heading 'USED|SPACE(GB)'\\n" +
            "col current_size format 999,999.99 heading 'CURRENT|SIZE(GB)'\\n" +
            "col name format a30\\n" +
            "select a.name, b.tablespace_name, (b.tablespace_size*d.block_size)/(1024*1024*1024) CURRENT_SIZE, " +
            "(b.used_space*d.block_size)/(1024*1024*1024) used_space," +
            "c.max_size/(1024*1024*1024) max_size, " +
            "100*(b.used_space*d.block_size/c.max_size) pct " +
            "from v\\$containers a," +
            "cdb_tablespace_usage_metrics b, " +
            "(select con_id, tablespace_name, sum(decode(maxbytes,0,bytes,maxbytes)) max_size " +
            " from cdb_data_files group by con_id, tablespace_name) c,  " +
            "cdb_tablespaces d " +
            " where a.con_id = b.con_id and b.con_id = c.con_id " +
            " and b.con_id = d.con_id " +
            " and b.tablespace_name = c.tablespace_name " +
            " and b.tablespace_name = d.tablespace_name " +
            " order by a.name, b.tablespace_name;";


        List<HashMap<String, String>> dbs = fetchDBs();
        TFACLogger.handlerlogger.debug("Fetched dbs :" + dbs.size());

        String timestamp = dateFormat.format(new Date());

        List<HashMap<String, String>> finalretval = new ArrayList<HashMap<String, String>>();
        for (HashMap db : dbs) {
            if (firstRun) {
                firstRun = false;
            }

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
                // A null oracle_home throws NullPointerException here and, like an empty or
                // missing home, ends in the catch with a sentinel record.
                if (!oracle_home.equals("") && new File(oracle_home).isDirectory()) {
                    String retval =
                        oracle.rat.tfa.TFADbUtlHelper.runSql(oracle_home, oracle_sid, sql, "sysdba", oracle_owner);
                    TFACLogger.handlerlogger.debug("Retval: " + retval + "handler->" + className + dbname);
                    // Fields must be separated by at least two spaces, so a single space inside a
                    // value stays within its group. The last group is greedy and takes the rest of
                    // the line.
                    String regex = "(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+)";
                    for (ArrayList ab : TFADbUtlHelper.getNGroups(regex, retval, 6)) {
                        HashMap ndb = new HashMap();
                        ndb.put("data_type", dataType);
                        ndb.put("timestamp", timestamp);
                        ndb.put("hostname", hostname);
                        ndb.put("db_name", dbname);
                        ndb.put("db_unique_name", dbuniquename);
                        // Group values are stored as matched, without trimming. Indexes 3 and 4
                        // (used GB and max GB) are not kept.
                        ndb.put("pdb_name", ab.get(0));
                        ndb.put("tablespace", ab.get(1));
                        // Index 2 is the current-size column.
                        ndb.put("size_gb", ab.get(2));
                        ndb.put("used_pct", ab.get(5));
                        // One resource per database and container: db "orcl" with container "PDB1"
                        // gives "orcl_INT_PDB1". Several tablespaces of one container put the same
                        // key into the discovered map.
                        String resType = "db_name_INT_pdb_name";
                        String resName = ndb.get("db_name") + "_INT_" + ndb.get("pdb_name");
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
                        // Only databases that produced a row reach this map, which feeds the
                        // orphan cleanup after the loop.
                        dbHostMap.put(dbname, hostname);
                        discoveredResList.put(resTypeKey, discoveredResHashMap);

                        // A failure is only logged; the row is still kept.
                        if (TFADbUtlIndexer.updateServerResource(ndb, resType, resName)) {
                            TFACLogger.handlerlogger.debug("DBTablespace, updateServerResource() succeeded.");
                        } else {
                            TFACLogger.handlerlogger.debug("DBTablespace, updateServerResource() failed.");
                        }
                        finalretval.add(ndb);
                    }
                } else {
                    throw (new Exception("ORACLE_HOME " + oracle_home + " does not exist!"));
                }
            } catch (Exception e) {
                TFACLogger.handlerlogger.debug("Exception running " + className + " db_name " + dbname + " handler "
                    + e.getMessage());
                // Sentinel record: "-1" in every tablespace field marks a database that could not
                // be queried.
                HashMap ndb = new HashMap();
                ndb.put("data_type", dataType);
                ndb.put("timestamp", timestamp);
                ndb.put("hostname", hostname);
                ndb.put("db_name", dbname);
                ndb.put("db_unique_name", dbuniquename);
                ndb.put("pdb_name", "-1");
                ndb.put("tablespace", "-1");
                ndb.put("size_gb", "-1");
                ndb.put("used_pct", "-1");
                finalretval.add(ndb);
            }
        }
        // Runs once after all databases, so keys from every database this run count as seen.
        if (TFADbUtlIndexer.purgeDeletedResources(discoveredResList)) {
            TFACLogger.handlerlogger.debug("DBTablespace, purgeDeletedResources() succeeded.");
        } else {
            TFACLogger.handlerlogger.debug("DBTablespace, purgeDeletedResources() failed.");
        }
        List<String> uniquefields = new ArrayList<String>();
        uniquefields.add("timestamp");

        // Both indexing calls use timestamp as the only unique field.
        TFAHandler.indexUniqueData(finalretval, uniquefields, true);
        LuceneCache.addRecords(finalretval, uniquefields, true);
        TFAHandler.setHandlerLastHealthyRun(dataType, success);

        // Goes through every host of the databases that returned rows and clears this data type's
        // entries there whose db_name is none of them. Errors are swallowed so the loop continues.
        for (String host : new HashSet<String>(dbHostMap.values())) {
            HashMap query = new HashMap();
            query.put("data_type", dataType);
            query.put("hostname", host);
            // The excluded list joins names from all hosts, such as "orcl,test", so on each host
            // only entries for databases outside that whole list match.
            query.put("!db_name", String.join(",", dbHostMap.keySet()));

            //Delete orphan data from lucene
            try {
                if(TFADbUtlHelper.existsIndexEntry(query)) {
                    TFADbUtlHelper.deleteDocument(query);
                    TFACLogger.handlerlogger.debug("DBBackUp, deleted records w/o a parent.");
                }
            } catch (Exception e) {}
        }
    }

}
