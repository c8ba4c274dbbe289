/*
 * Waits until the runtime and profile data are ready, then builds flat records for one data type
 * by joining each cluster resource's profile attributes with its runtime entries. Keys are renamed
 * through the attribute map for that type. For the four instance-like types it also queries the
 * instance for timezone and version, records each discovered resource under its data type, and
 * updates the server-resource and indexed data. Every record that is kept goes into LuceneCache.
 * At the end, discoveredResList goes to purgeDeletedResources. The static ASM SID and owner,
 * validCrsHome and mimicEnabled are shared across calls and across the nested lambdas.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/* CrsResource implementation */

  public class CrsResource extends TFAQueryLucene implements TFAHandler
  {
    /**
     * The static fields are shared across calls; mimicEnabled is rewritten for each runtime
     * record.
     */
    private static String oracleSidAsm = "";
    private static String oracleOwnerAsm = "";
    private static HashMap <String, HashMap <String, String>> dgInfo = new HashMap <String, HashMap <String, String>>();
    /**
     * Set to true once the CRS home path is a directory and never set back to false, so it stays
     * true for all later calls.
     */
    private static boolean validCrsHome = false;
    /**
     * Milliseconds slept between readiness checks; with 10 checks, execute waits at most about ten
     * seconds before giving up.
     */
    private static long crsResourceDelay = 1000;
    private static boolean mimicEnabled = false;

    /**
     * Handles one data type per call. Nothing is indexed or purged unless both the runtime and
     * profile loads report done within the polling window.
     */
    public static void execute(String datatype) 
    {
        // After the loop, count is the try on which both flags were found set, or 10 if they never
        // were; the debug line below reports it as tries.
        int count = 0;
    	boolean allSet = false;
    	for (count = 0;count<10;count++)
    	{
    		try
    		{
    			if (Global.isDbUtlRuntimeDone() && Global.isDbUtlProfileDone())
    			{
    				allSet = true;
    				break;
    			}
    			// An interrupted sleep is swallowed and polling simply continues with the next
    			// try.
    			Thread.sleep(crsResourceDelay);
    		}
    		catch (InterruptedException e) {}
    	}

    	// Returning here also skips purgeDeletedResources, so earlier indexed data for this type
    	// is left as it was.
    	if (!allSet)
    	{
    		TFACLogger.handlerlogger.debug("CrsResource handler for data_type " + datatype + " not executed due that !allSet.");
    		return;
    	}

    	// Names the profile list to read for this type. An empty string selects the "all" list; a
    	// null value makes the equals check below throw, and the outer catch logs it.
    	String dataType_query = Global.dbUtlDataTypeQryHash.get(datatype);
    	// One timestamp for the whole call, so every record from this run carries the same value;
    	// it is also the unique field passed to the indexers.
    	String runTstamp = dateFormat.format(new Date());
    	List<HashMap<String, String>> profileRes = null;
    	ProfileFSCache _pfsc = ProfileFSCache.getInstance();
    	RuntimeFSCache _rfsc = RuntimeFSCache.getInstance();
    	// Per data type name, a map whose keys identify each resource seen in this run. The values
    	// are only placeholders. It is passed to indexFields and purgeDeletedResources.
    	HashMap <String, HashMap<String,String>>  discoveredResList = new HashMap <String, HashMap<String,String>>();

        String crsHomePath = Properties.getInstance().getCRSHome();
        File crsDir = new File(crsHomePath);
        if (crsDir.isDirectory())
        {
        	validCrsHome = true;
        }
    	TFACLogger.handlerlogger.debug("Processing CrsResource handler for data_type " + datatype + " (" + dataType_query + ")");
    	TFACLogger.handlerlogger.debug("Processing CrsResource for data_type " + datatype + ". AllSet : " + allSet + ",tries : " + count);
    	// Maps source attribute keys from the profile and runtime lists to output field names.
    	// When it is null, no records are built and no purge runs.
    	HashMap <String,String> attribsHash = Global.dbUtlAttribsMapHash.get(datatype);
    	TFACLogger.handlerlogger.debug("Processing CrsResource data_type " + datatype + ", attribsHash : " + (attribsHash != null ? attribsHash.entrySet() : null));

    	// ASM diskgroup records need the local ASM instance SID and owner. These are resolved once
    	// and cached in Global.
    	if (datatype.equalsIgnoreCase("asm_diskgroup"))
    	{
	    	String retVal = "";
			List<ArrayList<String>> rows = null;
			String strSql = "";
			String key = "";

			// We need the oracle_sid and oracle_owner information in the CRS Inventory
			if (!Global.dbUtlAsmDiskgroupSetup)
			{
				// Instance-name attribute for this host. For example, a hostname of node1 gives
				// the key GEN_USR_ORA_INST_NAME@SERVERNAME(node1).
				key = "GEN_USR_ORA_INST_NAME@SERVERNAME(" + Global.myhostname + ")";
				// Get oracle_sid/acl information from gi
				if (validCrsHome)
				{
					List <HashMap<String,String>> asmProfileEntry = null;
					try
					{
						// A missing ora.asm.type list makes size() throw; the catch below then
						// marks both SID and owner as "error".
						asmProfileEntry = Global.dbUtlCrsProfileList.get("ora.asm.type");
						if (asmProfileEntry.size() > 0)
						{
							TFACLogger.handlerlogger.debug("Processing CrsResource, asmRecords = " + asmProfileEntry.get(0).entrySet());
							oracleSidAsm = asmProfileEntry.get(0).get(key);
							// A missing or empty SID becomes the marker "error", which later
							// disables the diskgroup name trimming.
							if (oracleSidAsm == null || (oracleSidAsm != null && oracleSidAsm.length() == 0))
							{
								oracleSidAsm = "error";
							}
							// For an ACL such as "owner:grid:rwx,pgrp:..." the pattern captures
							// "grid". A null ACL throws and becomes "error"; an ACL that does not
							// match keeps its full text.
							oracleOwnerAsm = asmProfileEntry.get(0).get("ACL");
							try
							{
								Pattern pattern = Pattern.compile("owner:(\\w+):.*");
								Matcher match = pattern.matcher(oracleOwnerAsm);
								if (match.find())
								{
									oracleOwnerAsm = match.group(1);
								} 
							} 
							catch (Exception e) 
							{
								oracleOwnerAsm = "error";
							}
						}
					}
					catch (Exception e)
					{
						oracleSidAsm = "error";
						oracleOwnerAsm = "error";
					}
					TFACLogger.handlerlogger.debug("Processing CrsResource handler. oracleOwner : " + oracleOwnerAsm + ", oracleSid : " + oracleSidAsm);
				}
				// The setup flag is set even when the CRS home was not valid. In that case the
				// cached values are whatever the static fields already held, initially empty
				// strings.
				Global.dbUtlOracleOwnerAsm = oracleOwnerAsm;
				Global.dbUtlOracleSidAsm = oracleSidAsm;
				Global.dbUtlAsmDiskgroupSetup = true;
			}
			else
			{
				// Later calls reuse the values cached by the first diskgroup call instead of
				// reading the profile again.
				oracleOwnerAsm = Global.dbUtlOracleOwnerAsm;
				oracleSidAsm = Global.dbUtlOracleSidAsm;
			}

			strSql = "set heading off;\\n";
			strSql += "set tab off;\\n";
			strSql += "set colsep ',';\\n";
			strSql += "set pagesize 0;\\n";
			strSql += "set linesize 32767;\n\n";
			strSql += "set trimout on;\\n";
			strSql += "select group_number, 'ora.' || name || '.dg' , state, type, total_mb, free_mb, required_mirror_free_mb, ";
			// pct_used is the used share of the group in percent, rounded to two places. For
			// example, total 1000 and free 250 gives (1 - 0.25) * 100 = 75.00.
			strSql += "usable_file_mb, voting_files, round((1- (free_mb / total_mb))*100, 2) pct_used from v\\$asm_diskgroup order by 1;";
			if (false)
			{
				if (oracleOwnerAsm.length() > 0 && oracleSidAsm.length() > 0)
				{
					// run sql string 
					try 
					{
						retVal = TFADbUtlHelper.runSql(crsHomePath, oracleSidAsm, strSql, "sysasm", oracleOwnerAsm);
						TFACLogger.handlerlogger.debug("Processing CrsResource, retVal = " + retVal);
						rows = TFADbUtlHelper.getNGroups("(\\d+)\\s*,\\s*([\\w\\.]+)\\s*,\\s*(\\w+)\\s*,\\s*(\\w+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\w+)\\s*,\\s*(\\d*\\.?\\d*)", retVal, 10);
						for (ArrayList <String> row: rows)
						{
							HashMap <String,String>dgEntry = new HashMap <String,String>();
							
							dgEntry.put("group_number", row.get(0));
							dgEntry.put("state", row.get(2));
							dgEntry.put("type", row.get(3));
							dgEntry.put("total_mb", row.get(4));
							dgEntry.put("free_mb", row.get(5));
							dgEntry.put("required_mirror_free_mb", row.get(6));
							dgEntry.put("usable_file_mb", row.get(7));
							dgEntry.put("voting_files", row.get(8));
							dgEntry.put("pct_used", row.get(9));
							TFACLogger.handlerlogger.debug("Processing CrsResource, dg " + row.get(1) + " = " + dgEntry.entrySet());
							dgInfo.put(row.get(1), dgEntry);
						}
					} 
					catch (Exception e) 
					{
					}
				}
			}
		}
		
        TFACLogger.handlerlogger.debug("CrsResource, assembling profile/runtime record for data_type " + datatype + ".");
	    // All record building and the purge live under this check.
	    if (attribsHash != null)
	    {
	    	HashMap<String,String> runtimeEntry = new HashMap<String,String>();
	    	
	    	try
	    	{
				// Get the full profile data 
		        if (dataType_query.equals(""))
		        {
		        	profileRes = Global.dbUtlCrsProfileList.get("all");
		        }
		        else
		        {
					profileRes = Global.dbUtlCrsProfileList.get(dataType_query);
		        }

				if (profileRes != null)
				{
					TFACLogger.handlerlogger.debug("CrsResource getIndexEntry() profile records for data_type " + datatype + ". After query, records size : " + profileRes.size());
				}

				// Effectively final copies so the lambdas below can use them.
				final String finalDatatype = datatype;
				final String finalRunTstamp = runTstamp;

				// recordProfile and runtimeEntry are single maps reused for every profile and
				// runtime entry. They are cleared at each step, so the indexers always receive the
				// same map object with new contents.
				HashMap<String, String> recordProfile = new HashMap<String, String>();
				runtimeEntry.clear();

				if (profileRes != null)
				{
					profileRes.forEach((aProfileEntry) ->
					{
			    		// Keeps only the profile attributes listed in attribsHash, stored under
			    		// their mapped output names.
			    		recordProfile.clear();
						aProfileEntry.forEach((k1,v1) ->
						{
							if(attribsHash.containsKey(k1))
							{
								recordProfile.put(attribsHash.get(k1), v1);
							}
						});
						TFACLogger.handlerlogger.debug("Processing CrsResource, record for data_type " + finalDatatype + " : " + aProfileEntry.entrySet());
						TFACLogger.handlerlogger.debug("Processing CrsResource, record profile for data_type " + finalDatatype + " : " + recordProfile.entrySet());
						List<HashMap<String, String>> runtimeRes = new ArrayList<HashMap<String, String>>();

			    		try
			    		{
			    			TFACLogger.handlerlogger.debug("CrsResource runtime alive entryset " + aProfileEntry.entrySet());
							// Runtime records are keyed by "TYPE|NAME" of the profile entry; for
							// example, TYPE t and NAME n give "t|n".
							runtimeRes = Global.dbUtlCrsRuntimeList.get(aProfileEntry.get("TYPE") + "|" + aProfileEntry.get("NAME"));
							if (runtimeRes == null || (runtimeRes != null && runtimeRes.size() == 0))
							{
								// Returning from the lambda skips only this profile entry; the
								// forEach moves on to the next one.
								return;
							}
							
							if (runtimeRes != null)
							{
								TFACLogger.handlerlogger.debug("CrsResource getIndexEntry runtime records. After query, runtimeRecords size : " + runtimeRes.size());
								runtimeRes.forEach((aRuntimeEntry) ->
								{
									// Cleared for each runtime record, so a mimic match applies to
									// that record alone.
									mimicEnabled = false;
									String servername = "";
									runtimeEntry.clear();
									// Add all of the profile key/value pairs 
									recordProfile.forEach((tmpK,tmpV) ->
									{
										// Profile values go in first so that mapped runtime
										// attributes processed next overwrite them.
										runtimeEntry.put(tmpK, tmpV);
									});

									// A missing LAST_SERVER becomes "", so the lookup key becomes
									// GEN_USR_ORA_INST_NAME@SERVERNAME() and usually finds
									// nothing.
									servername = aRuntimeEntry.get("LAST_SERVER");
									if (servername == null)
									{
										servername = "";
									}
									if (aProfileEntry.containsKey("GEN_USR_ORA_INST_NAME@SERVERNAME(" + servername + ")"))
									{
										// oracle_sid comes from the profile's per-server instance
										// name for the server the resource last ran on.
										runtimeEntry.put("oracle_sid", aProfileEntry.get("GEN_USR_ORA_INST_NAME@SERVERNAME(" + servername + ")"));
									}
									
									TFACLogger.handlerlogger.debug("CrsResource runtimeEntry " + aRuntimeEntry.entrySet());
									//Iterate through the runtime record and each time check if its key is for oracle_sid and if so, add them 
									aRuntimeEntry.forEach((tmpK,tmpV) ->
									{
										// Only the instance-name key for this record's own server
										// is used, and its value is taken from the profile.
										// Instance-name keys for other servers are skipped. Other
										// mapped keys with a null runtime value fall back to the
										// profile value, then to "".
										String entryServername = aRuntimeEntry.get("LAST_SERVER");
										if (entryServername == null)
										{
											entryServername = "";
										}
										if (tmpK.equalsIgnoreCase("GEN_USR_ORA_INST_NAME@SERVERNAME(" + entryServername + ")"))
										{
											runtimeEntry.put(attribsHash.get("GEN_USR_ORA_INST_NAME@SERVERNAME"), aProfileEntry.get("GEN_USR_ORA_INST_NAME@SERVERNAME(" + entryServername + ")"));
										}
										else if (!tmpK.contains("GEN_USR_ORA_INST_NAME@SERVERNAME") && attribsHash.containsKey(tmpK))
										{
											if (tmpV != null)
												runtimeEntry.put(attribsHash.get(tmpK), tmpV);
											else if (recordProfile.get(attribsHash.get(tmpK)) != null)
												runtimeEntry.put(attribsHash.get(tmpK), recordProfile.get(attribsHash.get(tmpK)));
											else
												runtimeEntry.put(attribsHash.get(tmpK), "");
										}
									});
									// put last_server into 'hostname'
									runtimeEntry.put("hostname", runtimeEntry.get("last_server"));
									// data_type and timestamp are added to every record after the
									// attribute copy, so a mapped attribute cannot replace them.
									runtimeEntry.put("data_type", finalDatatype);
									runtimeEntry.put("timestamp", finalRunTstamp);
									// Trims a diskgroup name such as "ora.DATA.dg(x)" to
									// "ora.DATA.dg". This runs only when the ASM SID and owner
									// resolved. A null name throws inside the try and leaves the
									// name unchanged.
									if (finalDatatype.equalsIgnoreCase("asm_diskgroup") && !oracleOwnerAsm.equalsIgnoreCase("error") && !oracleSidAsm.equalsIgnoreCase("error"))
									{
										try
										{
											Pattern pattern = Pattern.compile("(ora\\.\\w+\\.dg)(\\(.*\\))?");
											Matcher match = pattern.matcher(runtimeEntry.get("name"));
											if (match.find())
											{
												runtimeEntry.put("name", match.group(1));
											}
										}
										catch (Exception e) 
										{
										}
									}
									TFACLogger.handlerlogger.debug("Processing CrsResource, record runtime for data_type " +  finalDatatype + " : " + runtimeEntry.entrySet());

									// The timestamp is the unique field for both indexers below.
									ArrayList <String> uniqueID = new ArrayList<String>();
									uniqueID.add("timestamp");
									// Types other than the four instance-like ones are indexed
									// directly, without a database query or discovery tracking.
									if (!finalDatatype.equalsIgnoreCase("asm_instance") && !finalDatatype.equalsIgnoreCase("db_instance") && !finalDatatype.equalsIgnoreCase("mgmtdb_instance") && !finalDatatype.equalsIgnoreCase("crs_resource"))
									{
										if (finalDatatype.equalsIgnoreCase("asm_diskgroup"))
										{
											// A diskgroup that has no target server, no last
											// server, and a last state change that is missing or
											// "never" is dropped, including from LuceneCache.
											if ((runtimeEntry.get("target_server") == null || runtimeEntry.get("target_server").length() == 0) &&
												(runtimeEntry.get("last_server") == null || runtimeEntry.get("last_server").length() == 0) &&
												(runtimeEntry.get("last_state_change") == null || runtimeEntry.get("last_state_change").equalsIgnoreCase("never")))
											{
												return;
											}
										}

										TFADbUtlHelper.indexUniqueFields(runtimeEntry, uniqueID, true, null, null);
										TFACLogger.isalogger.debug("CrsResource alive, indexUniqueFields(" + runtimeEntry.entrySet() + ") succeeded.");
									}
									else
									{
										// Applies the same never-placed check to instance-like
										// types before any database query is run for them.
										if ((runtimeEntry.get("target_server") == null || runtimeEntry.get("target_server").length() == 0) &&
											(runtimeEntry.get("last_server") == null || runtimeEntry.get("last_server").length() == 0) &&
											(runtimeEntry.get("last_state_change") == null || runtimeEntry.get("last_state_change").equalsIgnoreCase("never")))
										{
											return;
										}

										// db_name and db_unique_name are cached per instance so
										// later records for the same instance can reuse them.
										if (finalDatatype.equalsIgnoreCase("db_instance"))
										{
											// Records without oracle_sid are keyed by their
											// resource and server, each its own.
											String cacheKey = "invalid:" + runtimeEntry.get("name") + ":" + runtimeEntry.get("last_server");
											if (runtimeEntry.get("oracle_sid") != null)
											{
												// For example "db_instance:node1:orcl1".
												cacheKey = runtimeEntry.get("data_type") + ":" + runtimeEntry.get("last_server") + ":" + runtimeEntry.get("oracle_sid");
											}

											// The name is derived only when the key is not cached
											// and db_name is present but empty. db_name is the
											// text before the first underscore, so "orcl_site1"
											// gives "orcl"; with no underscore it equals
											// db_unique_name.
											if (!Global.dbUtlDbCacheHash.containsKey(cacheKey) && runtimeEntry.get("db_name") != null && runtimeEntry.get("db_name").length() == 0)
											{
												String dbName = "";
												String dbUniqueName = runtimeEntry.get("db_unique_name");
												if (dbUniqueName.indexOf("_") != -1)
												{
													dbName = dbUniqueName.substring(0, dbUniqueName.indexOf("_"));
												}
												else
												{
													dbName = dbUniqueName;
												}
												TFACLogger.handlerlogger.debug("CrsResource dbName = " + dbName + ", dbUniqueName=" + dbUniqueName + " dbHashKey = " + cacheKey);
												runtimeEntry.put("db_name", dbName);
												runtimeEntry.put("db_unique_name", dbUniqueName);
												// Stored as "dbName|dbUniqueName" and split back
												// apart on the pipe in the else branch.
												Global.dbUtlDbCacheHash.put (cacheKey, dbName + "|" + dbUniqueName); 
											}
											else
											{
												TFACLogger.handlerlogger.debug("CrsResource looking for key " + cacheKey);
												if (Global.dbUtlDbCacheHash.containsKey(cacheKey))
												{
													TFACLogger.handlerlogger.debug("CrsResource key " + cacheKey + " found");
													String [] tuple = Global.dbUtlDbCacheHash.get(cacheKey).split("\\|");
													// The cached pair is applied only when the split
													// yields exactly two parts.
													if (tuple != null && tuple.length == 2)
													{
														runtimeEntry.put("db_name", tuple[0]);
														runtimeEntry.put("db_unique_name", tuple[1]);
														TFACLogger.handlerlogger.debug("CrsResource name/db_unique_name populated from dbUtlDbCacheHash : key(" + cacheKey + "), db_name=" + tuple[0] + ", db_unique_name="+ tuple[1]);
													}
												}
												else
												{
													TFACLogger.handlerlogger.debug("CrsResource key " + cacheKey + " not found");
												}
											}
										}

										// Obtain DBTIMEZONE/oracleversion info
										String dbTimezone = "+00:00";
										// Defaults kept when no query runs, when the query returns
										// no parsable row, or when any step throws.
										String oracleVersion = "0.0.0.0.0";
										String oracleOwner = runtimeEntry.get("acl");
										try
										{
											String strDBSql = "";
											// Connection role; asm_instance and mgmtdb_instance
											// switch to sysasm below.
											String sysASM = "sysdba";
											String retStr = "";
											String oracleHome = runtimeEntry.get("oracle_home");
											String oracleSid = runtimeEntry.get("oracle_sid");

											try
											{
												Pattern pattern = Pattern.compile("owner:(\\w+):.*");
												// Same owner extraction as for ASM. A null ACL makes
												// the matcher throw, and the owner becomes the
												// string "null".
												Matcher match = pattern.matcher(oracleOwner);
												if (match.find())
												{
													oracleOwner = match.group(1);
												}
											}
											catch (Exception e) 
											{
												oracleOwner = "null";
											}
											
											strDBSql = "set heading off;\\n";
											strDBSql += "set tab off;\\n";
											strDBSql += "set colsep ',';\\n";
											strDBSql += "set pagesize 0;\\n";
											strDBSql += "set linesize 32767;\n\n";
											strDBSql += "set trimout on;\\n";
											strDBSql += "select dbtimezone, version       from v\\$instance;";
											if (finalDatatype.equalsIgnoreCase("asm_instance") || finalDatatype.equalsIgnoreCase("mgmtdb_instance"))
											{
												sysASM = "sysasm";
												if (validCrsHome)
												{
													// ASM and mgmtdb instances run from the CRS home, or
													// get the string "null" when that home is not a
													// directory.
													oracleHome = crsHomePath;
												}
												else
												{
													oracleHome = "null";
												}
												runtimeEntry.put("oracle_home", oracleHome);
											}

											// The query runs only with a non-empty home and SID,
											// under a 10 second limit. A null home or SID throws
											// here, and the catch restores the defaults.
											if (oracleHome.length() > 0 && oracleSid.length() > 0)
											{
												// Run SQL
												retStr = TFADbUtlHelper.runSql(oracleHome, runtimeEntry.get("oracle_sid"), strDBSql, sysASM, oracleOwner, 10, TimeUnit.SECONDS);
											}
											else
											{
												retStr = "";
												dbTimezone = "+00:00";
											}
											TFACLogger.isalogger.debug("CrsResource output from DBTIMEZONE/ORACLEVERSION SQL : " + retStr);
											List<ArrayList<String>> resList = null;
											// The lazy first group splits each line at its first
											// comma. For example, "+00:00,19.0.0.0.0" gives
											// timezone "+00:00" and version "19.0.0.0.0". If
											// several lines match, the last one wins.
											resList = TFADbUtlHelper.getNGroups("(.*?)\\s*,\\s*(.*)", retStr, 2);
											for (ArrayList <String> row : resList)
											{
												dbTimezone = row.get(0);
												oracleVersion = row.get(1);
											}
										} 
										catch (Exception e) 
										{
											dbTimezone = "+00:00";
											oracleVersion = "0.0.0.0.0";
										}
										runtimeEntry.put("oracle_owner", oracleOwner);
										runtimeEntry.put("dbtimezone", dbTimezone);
										runtimeEntry.put("oracleversion", oracleVersion);
										
										// The deletion mimic applies only when a target data type
										// and a non-empty set of key/value pairs are configured in
										// Global.
										if(Global.mimicResDelDataType != null && Global.mimicResDelDataType.equals(finalDatatype) &&
											Global.mimicResDelDataHash != null && Global.mimicResDelDataHash.size() > 0)
										{
											boolean match = true;
											Iterator it1 = Global.mimicResDelDataHash.keySet().iterator();
											while (it1.hasNext())
											{
												String one_key = (String)it1.next();
												if (runtimeEntry.containsKey(one_key) && runtimeEntry.get(one_key).equals(Global.mimicResDelDataHash.get(one_key)))
												{
													continue;
												}
												else
												{
													match = false;
													break;
												}
											}
											// mimicEnabled is true only when every key in
											// mimicResDelDataHash exists in runtimeEntry with an
											// equal value. Such a record is then kept out of
											// updateServerResource, indexFields and LuceneCache.
											// It is reset to false for each runtime record.
											mimicEnabled = match;
										}

										// Each of the four types reaching this branch gets a key
										// field: db_unique_name for db and mgmtdb instances,
										// oracle_sid for ASM, and name for crs_resource.
										String resKeyName = "";
										String resKeyValue = "";
										String resName = finalDatatype;
										String hostname = runtimeEntry.get("hostname");
										String tmpKey = "";
										
										if (finalDatatype.equals("db_instance") || finalDatatype.equals("mgmtdb_instance"))
										{
											resKeyName = "db_unique_name";
										}
										else if (finalDatatype.equals("asm_instance"))
										{
											resKeyName = "oracle_sid";
										}
										else if (finalDatatype.equals("crs_resource"))
										{
											resKeyName = "name";
										}

										resKeyValue = runtimeEntry.get(resKeyName);

										// A null hostname becomes "" so the composite key below
										// never contains "null" for it.
										if (hostname == null)
											hostname = "";

										HashMap <String,String> tmpDiscoveredList = new HashMap <String,String>();
										// When resName is already present, tmpDiscoveredList is
										// the stored map itself, so the key is put only when not
										// mimicking.
										if (!discoveredResList.containsKey(resName))
										{
											tmpDiscoveredList = new HashMap <String,String>();
										}
										else
										{
											tmpDiscoveredList = discoveredResList.get(resName);
										}

										// For example, db_unique_name orcl_site1 on host node1
										// gives
										// "db_unique_name_SEP_orcl_site1_SEP_hostname_SEP_node1".
										tmpKey = resKeyName + "_SEP_" + resKeyValue + "_SEP_hostname_SEP_" + hostname;
										if (!mimicEnabled) tmpDiscoveredList.put(tmpKey, "T"); //just a placeholder

										// Update with key status = true
										if (!mimicEnabled)
										{
											// A mimicked record neither registers its key nor
											// updates the server resource, so the purge sees it as
											// gone.
											discoveredResList.put(resName, tmpDiscoveredList);

											// The boolean result only chooses a log line; the
											// record continues to indexFields either way.
											if (TFADbUtlIndexer.updateServerResource (runtimeEntry, resKeyName, resKeyValue))
											{
												TFACLogger.handlerlogger.debug("TFADbUtlIndexer, updateServerResource() succeeded.");
											}
											else
											{
												TFACLogger.handlerlogger.error("TFADbUtlIndexer, updateServerResource() failed. EntrySet : " + runtimeEntry.entrySet() + ", keyname: " + resKeyName + ", keyvalue: " + resKeyValue);
											}
										}

										if (!mimicEnabled)
										{
											// Receives the discovery map as it stands so far,
											// which holds the keys registered up to this record.
											TFADbUtlIndexer.indexFields(runtimeEntry, true, uniqueID, true, true, discoveredResList);
										}
										else
										{
											TFACLogger.handlerlogger.debug("CrsResource mimicking resource deletion. Entryset : " + runtimeEntry.entrySet());
										}
									}

					                // Store in cache and index in Lucene.
									if (!mimicEnabled)
									{
										// Reached by records from both branches unless they were
										// dropped earlier or are being mimicked.
										LuceneCache.indexUniqueFields(runtimeEntry, uniqueID, true);
										TFACLogger.isalogger.debug("CrsResource alive, LuceneCache.indexUniqueFields(" + runtimeEntry.entrySet() + ") succeeded.");
									}
									else
									{
										TFACLogger.handlerlogger.debug("CrsResource mimicking resource deletion for LuceneCache. Entryset : " + runtimeEntry.entrySet());
									}
								});
							}
			    		}
			    		catch (Exception e)
			    		{
			    			// Logs the failure for this profile entry only; the next profile entry
			    			// is still processed. The logged map holds the last record built.
			    			TFACLogger.handlerlogger.error("Exception in CrsResource 1 for data_type " + finalDatatype + "." + e.getMessage());
			    			TFACLogger.handlerlogger.error("Exception in CrsResource 1 runtimeMap : " + runtimeEntry.entrySet());
			    			StringWriter errors = new StringWriter();
			    			e.printStackTrace(new PrintWriter(errors));
			    			String stackTrace = errors.toString();
			    			TFACLogger.handlerlogger.error("CrsResource 1 stacktrace " + stackTrace);
			    		}
			    	});
			    }

		        // When an instance-like type discovered nothing, an empty entry for the type is
		        // still added, so purgeDeletedResources receives the type with no current keys.
		        if (discoveredResList != null && discoveredResList.size() == 0)
		        {
		        	if (datatype.equalsIgnoreCase("asm_instance") || 
		        			datatype.equalsIgnoreCase("db_instance") ||
		        			datatype.equalsIgnoreCase("mgmtdb_instance") ||
		        			datatype.equalsIgnoreCase("crs_resource"))
		        	{
		        		discoveredResList.put(datatype, new HashMap <String, String>());
		        	}
		        }
			    // The purge result only selects a log line; execute returns normally either way.
			    if (TFADbUtlIndexer.purgeDeletedResources(discoveredResList))
			    {
			    	TFACLogger.isalogger.debug("CrsResource, purgeDeletedResources() succeeded for data_type " + datatype + ".");
			    }
			    else
			    {
			    	TFACLogger.isalogger.error("CrsResource, purgeDeletedResources() failed for data_type " + datatype + ". discoveredResList keys : " + discoveredResList.keySet());
			    }
		    } 
		    catch (Exception e) 
		    {
	    		// Catches failures outside the per-profile lambda, such as a null profile query.
	    		// The purge is skipped in that case.
	    		TFACLogger.handlerlogger.error("Exception in CrsResource 2 for data_type " + datatype + "." + e.getMessage());
	    		TFACLogger.handlerlogger.error("Exception in CrsResource 2 runtimeMap : " + runtimeEntry.entrySet());
	    		StringWriter errors = new StringWriter();
	    		e.printStackTrace(new PrintWriter(errors));
	    		String stackTrace = errors.toString();
	    		TFACLogger.handlerlogger.error("CrsResource 2 stacktrace " + stackTrace);
		    }
	    }
	}
}
