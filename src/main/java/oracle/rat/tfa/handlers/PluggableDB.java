/*
 * Collects pluggable-database status for every database returned by fetchDBs and indexes one
 * record per pluggable database. For each database it runs two sysdba queries through
 * TFADbUtlHelper.runSql, one for per-PDB backup status and one for name, open mode and open time.
 * It then merges them into records and registers each PDB as a server resource. A database that
 * fails yields one placeholder record of "-1" values instead. After the loop, resources not seen
 * in this run are purged and the records are indexed, with the static previousStatus map carrying
 * each container's online/offline state from one call to the next.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.util.TFACLogger;

public class PluggableDB extends TFAQueryLucene implements TFAHandler {
    /**
     * Cleared after the first database row is processed, so the tablespace and backup runner
     * threads are started at most once, and only on a call that fetches at least one database.
     */
    private static boolean firstDbRun = true;
    
    public static void execute(String handlerName) {
        boolean runStatus = true;

        TFACLogger.handlerlogger.debug("Entering pdb Handler");
        // The column formats and linesize keep each v$pdbs row on one line with wide gaps between
        // columns, which the two-space split pattern below relies on.
        String query =
            "set linesize 200;\\n" +
            "column name format a30;\\n" +
            "column open_mode format a30;\\n" +
            "column open_time format a50;\\n" +
            "select name,open_mode, open_time from v\\$pdbs;";
        
        // When no databases are returned the loop is skipped, purgeDeletedResources receives an
        // empty map and nothing is indexed.
        List<HashMap<String,String>> MLData = fetchDBs();
        TFACLogger.handlerlogger.debug("Fetched dbs :" + MLData.size());
        // One timestamp is shared by every record of this run, including placeholders, so all
        // records from one call carry the same "timestamp" unique key.
        String cur_dt = dateFormat.format(new Date());
        List<HashMap<String, String>> indexList = new ArrayList<HashMap<String, String>>();
        // resource keys seen in this run, grouped by data type
        HashMap<String,HashMap<String,String>> indexForResource = new HashMap<String,HashMap<String,String>>();
        for (HashMap<String, String> dbRow : MLData)
        {
            // Each runner thread is started only if its own handler's firstRun flag is still set.
            if( firstDbRun ) {
                if( DBTablespace.firstRun )
                    new TFADbUtlRunnerThread("db_tablespace", "").start();
                if( DBBackUp.firstRun )
                    new TFADbUtlRunnerThread("db_backup", "").start();
                
                firstDbRun = false;
            }
            String oracle_sid = dbRow.get("oracle_sid");
            String oracle_owner = dbRow.get("oracle_owner");
            String oracle_home = dbRow.get("oracle_home");
            String dbname = dbRow.get("db_name");
                
            try
            {
                // A missing or non-directory home jumps to the catch block, so the database is
                // reported as a "-1" placeholder rather than skipped. A null home fails here with
                // a NullPointerException, which the same block catches.
                if( oracle_home.equals("") || !( new File( oracle_home ) ).isDirectory() )
                    throw new Exception( "ORACLE_HOME " + oracle_home + " does not exist!" );
                    
                String retval = "";
                String backup_retval = "";
                HashMap<String,String> dbBackupStatus = new HashMap<String,String>();
                    
                // The first half of the union reports each PDB's most recent PDB backup session,
                // giving 0 for FAILED and 1 otherwise. The second half gives 1 to every PDB with
                // no such backup, so every PDB normally appears. The query runs as sysdba under
                // the owner account with a 10-second limit.
                backup_retval = TFADbUtlHelper.runSql(oracle_home, oracle_sid,
                  "set linesize 200;\\n" +
                  "column metric format a50;\\n" +
                  "column pdb_name format a50;\\n" +
                  "column status format a5;\\n" +
                  "select 'HEALTH.DB.PDB_BACKUP_STATUS' metric,',',\\n" +
                  "       f.pdb_name pdb_name,',',\\n" +
                  "       case\\n" +
                  "         when a.status like 'COMPLETED%' then '1'\\n" +
                  "         when a.status like 'FAILED'     then '0'\\n" +
                  "         else '1'\\n" +
                  "       end status\\n" +
                  "       from v\\$rman_status a,\\n" +
                  "            dba_pdbs f,\\n" +
                  "            (select max(d.session_recid) session_recid, c.con_id\\n" +
                  "                    from v\\$backup_piece b,\\n" +
                  "                         v\\$backup_datafile c,\\n" +
                  "                         v\\$rman_status d\\n" +
                  "                    where b.set_stamp = c.set_stamp\\n" +
                  "                          and b.set_count = c.set_count\\n" +
                  "                          and c.backed_by_pdb = 'YES'\\n" +
                  "                          and b.rman_status_recid = d.recid\\n" +
                  "                          and b.rman_status_stamp = d.stamp\\n" +
                  "                          and d.operation = 'BACKUP PLUGGABLE DATABASE'\\n" +
                  "                    group by c.con_id) e\\n" +
                  "       where a.session_recid = e.session_recid\\n" +
                  "             and e.con_id = f.pdb_id\\n" +
                  "             and operation = 'RMAN'\\n" +
                  "union\\n" +
                  "select 'HEALTH.DB.PDB_BACKUP_STATUS' metric,',', pdb_name,',', '1' status\\n" +
                  "       from dba_pdbs\\n" +
                  "       where pdb_name not in\\n" +
                  "       (\\n" +
                  "        select f.pdb_name pdb_name\\n" +
                  "               from v\\$rman_status a,\\n" +
                  "                    dba_pdbs f,\\n" +
                  "                    (select max(d.session_recid) session_recid, c.con_id\\n" +
                  "                            from v\\$backup_piece b,\\n" +
                  "                                 v\\$backup_datafile c,\\n" +
                  "                                 v\\$rman_status d\\n" +
                  "                            where b.set_stamp = c.set_stamp\\n" +
                  "                                  and b.set_count = c.set_count\\n" +
                  "                                  and c.backed_by_pdb = 'YES'\\n" +
                  "                                  and b.rman_status_recid = d.recid\\n" +
                  "                                  and b.rman_status_stamp = d.stamp\\n" +
                  "                                  and d.operation = 'BACKUP PLUGGABLE DATABASE'\\n" +
                  "                            group by c.con_id) e\\n" +
                  "               where a.session_recid = e.session_recid\\n" +
                  "                     and e.con_id = f.pdb_id\\n" +
                  "                     and operation = 'RMAN'\\n" +
                  "       );",
                  "sysdba", oracle_owner, 10L, TimeUnit.SECONDS
                );

                TFACLogger.handlerlogger.debug("Retval for PDBSs Backup Status: " + backup_retval + 
                                             "handler->" + className);
            
                // rows of "metric , pdb_name , status"
                List<ArrayList<String>> rows = TFADbUtlHelper.getNGroups("([\\w\\$\\.]+)\\s+,\\s+([\\w\\$\\.]+)\\s+,\\s+(\\d+)\\s*", backup_retval, 3);
                // Group 0 is the metric name, so the map is keyed by PDB name. For example,
                // "HEALTH.DB.PDB_BACKUP_STATUS , PDB1 , 0" stores PDB1 -> "0".
                for(ArrayList<String> entry : rows) {
                    dbBackupStatus.put( entry.get(1), entry.get(2) );
                }
            
                retval = TFADbUtlHelper.runSql(oracle_home, oracle_sid,
                  query,
                  "sysdba", oracle_owner, 10L, TimeUnit.SECONDS
                );
            
                TFACLogger.handlerlogger.debug("Retval for PDBSs General Info: " + retval + 
                                             "handler->" + className);
            
                // columns NAME, OPEN_MODE and OPEN_TIME separated by at least two spaces
                rows = TFADbUtlHelper.getNGroups("(.+?)\\s{2,}(.+?)\\s{2,}(.+)", retval, 3);
                for(ArrayList<String> entry : rows) {
                    String name = entry.get(0);
                    // A PDB missing from the backup map defaults to "1", the same value the query
                    // gives PDBs with no backup. The time zone is always the fixed "+00:00".
                    String bstatus = "1";
                    String dbtz = "+00:00";
                    
                    if( dbBackupStatus.containsKey(name) )
                        bstatus = dbBackupStatus.get(name);
                    TFACLogger.handlerlogger.debug("Processing pdbName "+name);
                    HashMap<String, String> dbData = new HashMap<String, String>();
                    dbData.put("data_type", handlerName);
                    dbData.put("timestamp", cur_dt);
                    dbData.put("hostname", dbRow.get("hostname"));
                    dbData.put("name", name);
                    dbData.put("db_name", dbname);
                    dbData.put("container_name", dbRow.get("db_unique_name"));
                    // the pdb is only mounted
                    if( entry.get(2).contentEquals("MOUNTED") ) { 
                        dbData.put("state_details", "MOUNTED");
                        dbData.put("last_open", "NULL");
                    }
                    else {
                        dbData.put("state_details", entry.get(1));
                        dbData.put("last_open", entry.get(2));
                    }
                    dbData.put("backup_status", bstatus);
                    dbData.put("dbtimezone", dbtz);
                    
                    // index for resource info
                    String resTypeName = "container_name_INT_name";
                    // String concatenation turns a null container name into "null". For example,
                    // container CDB1 with PDB PDB1 gives "CDB1_INT_PDB1".
                    String resByName = "" + dbData.get("container_name") + "_INT_" + dbData.get("name");
                    String hostname = dbData.get("hostname");
                    HashMap<String,String> resByHash = new HashMap<String,String>();
                    // The per-handler map is reused, so keys accumulate across every PDB of every
                    // database in this call.
                    if( !indexForResource.containsKey(handlerName) )
                        resByHash = new HashMap<String,String>();
                    else
                        resByHash = indexForResource.get(handlerName);
                        // add one hash for resByName that identifies the hostname, with a "T" for it's OK
                    if( hostname == null )
                        hostname = "";
                    // The key for host1 would be
                    // "container_name_INT_name_SEP_CDB1_INT_PDB1_SEP_hostname_SEP_host1". A null
                    // hostname was turned into an empty string just above, so the key then ends in
                    // "_SEP_".
                    resByHash.put( resTypeName + "_SEP_" + resByName + "_SEP_hostname_SEP_" + hostname, "T" );
                    indexForResource.put(handlerName,resByHash);
                    // A failed update is only logged, and the record is still added to the index
                    // list.
                    if( TFADbUtlIndexer.updateServerResource(dbData, resTypeName, resByName) ) {
                        TFACLogger.handlerlogger.debug("PluggableDB, updateServerResource() succeeded.");
                    }
                    else {
                        TFACLogger.handlerlogger.debug("PluggableDB, updateServerResource() failed.");
                    }
                    
                    indexList.add(dbData);
                }
            }
            catch (Exception e) {
                // A failure anywhere for this database discards its partial results. The
                // placeholder has no dbtimezone and is later treated as the container going
                // offline.
                TFACLogger.handlerlogger.debug("Exception running " + className + " handler " + e.getMessage());
                HashMap<String, String> dbData = new HashMap<String, String>();
                dbData.put("data_type", handlerName);
                dbData.put("timestamp", cur_dt);
                dbData.put("hostname", dbRow.get("hostname"));
                dbData.put("name", "-1");
                dbData.put("db_name", "-1");
                dbData.put("container_name", dbRow.get("db_unique_name"));
                dbData.put("state_details", "-1");
                dbData.put("last_open", "-1");
                dbData.put("backup_status", "-1");
                indexList.add(dbData);
            }
        }
        
        // handle removals in resource table; index data
        if( TFADbUtlIndexer.purgeDeletedResources(indexForResource) ) {
            TFACLogger.handlerlogger.debug("PluggableDB, purgeDeletedResources() succeeded.");
        }
        else {
            TFACLogger.handlerlogger.debug("PluggableDB, purgeDeletedResources() failed.");
        }
        List<String> uniqueKeys = new ArrayList<String>();
        uniqueKeys.add("timestamp");
        // Every record is first indexed with timestamp as the only unique key, before the
        // per-record pass below.
        TFAHandler.indexUniqueData(indexList, uniqueKeys, false);
        // when a container switches between online and offline, the name is also used as a unique key
        for (HashMap<String, String> indexRecord : indexList)
        {
            // A "-1" name marks an unreachable container, which counts as offline.
            if (indexRecord.get("name").equals("-1"))
            {                
                // The key holds no PDB name, so in a multi-PDB container only the first record
                // after a state flip sees the old state. For example, with host1 and CDB1 going
                // from offline to online, PDB1 gets "name" added, sets ONLINE, and PDB2 then does
                // not.
                String previousKey = indexRecord.get("hostname") + "_" + indexRecord.get("container_name");
                if (previousStatus.get(previousKey) != null && previousStatus.get(previousKey) ==  ONLINE)
                {
                    uniqueKeys.add("name");
                    LuceneCache.indexUniqueFields(indexRecord, uniqueKeys, true);
                    // Removing "name" right after the call leaves only "timestamp" in the list for
                    // the next record.
                    uniqueKeys.remove("name");
                }
                else
                {
                    LuceneCache.indexUniqueFields(indexRecord, uniqueKeys, true);
                }
                // Recorded state survives into the next call of execute and drives the flip check
                // there.
                previousStatus.put(previousKey, OFFLINE);
            }
            else
            {
                String previousKey = indexRecord.get("hostname") + "_" + indexRecord.get("container_name");
                if (previousStatus.get(previousKey) != null && previousStatus.get(previousKey) ==  OFFLINE)
                {
                    uniqueKeys.add("name");
                    LuceneCache.indexUniqueFields(indexRecord, uniqueKeys, true);
                    uniqueKeys.remove("name");
                }
                else
                {
                    LuceneCache.indexUniqueFields(indexRecord, uniqueKeys, true);
                }
                previousStatus.put(previousKey, ONLINE);
            }
        }
        // The run is reported with runStatus as initialized, while per-database failures show up
        // only as "-1" records.
        TFAHandler.setHandlerLastHealthyRun(handlerName, runStatus);
    }
    
    private static boolean ONLINE = true;
    private static boolean OFFLINE = false;
    
    /**
     * Keyed by hostname plus "_" plus container name. A key with no entry, as on its first
     * sighting, never adds "name" as a unique key.
     */
    private static HashMap<String,Boolean> previousStatus = new HashMap<String,Boolean>();
}
