/*
 * Builds one telemetry JSON document for the local cluster node on each call, and when something
 * has newly gone wrong it starts background threads that gather diagnostic mini collections, plus
 * one thread that zips them. generateJson builds the sections in a fixed order: node status, CRS,
 * ASM, listeners, databases, TFA health, services, disks, OS utilization, dynamic incidents and
 * cstate. Most facts come from index queries through TFADbUtlHelper and a few from shell commands,
 * and the result is written as telemetry_<minute>.json under the repository's
 * suptools/ddu/user_root directory. Static maps keep the last availability, backup and threshold
 * states between calls, so a collection starts on a change of state rather than on every call
 * while a fault lasts. The blackout helpers write three shared static fields that the caller reads
 * straight afterwards, so each target's lookup must come just before the lines that add its
 * BLACKOUT fields.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.BlackoutHierarchy;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;

public class TelemetryHandler {

	/**
	 * Seventeen digits from year to millisecond. Used for the from/to bounds of event queries and
	 * the collection directory name, and in getIncidents to parse each event's timestamp field.
	 */
	static private DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * Layout of every time written into the JSON: the top-level timestamp, INCIDENT_TIME and the
	 * cstate TIME.
	 */
	static private DateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Parses db_backup start_time values. A value in any other layout throws ParseException, which
	 * ends generateJson through its outer catch.
	 */
	static private DateFormat bkupFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Keeps only the minute of the hour, so the JSON and zip names cycle through sixty names. A
	 * run at minute 7 writes telemetry_07.json and replaces the file written an hour before.
	 */
	static private DateFormat minFormat = new SimpleDateFormat("mm");

	/**
	 * Read once at class load and put in front of each cluster command path built in generateJson.
	 */
	private static String crsHome = Properties.getInstance().getCRSHome();

	/**
	 * Read once at class load and reported as TIMEZONE in the CRS and ASM sections.
	 */
	private static String crsTimeZone = TimeZoneUtil.getCRSTimeZone();
	
	/**
	 * Read once at class load. When it is null or empty, each call runs the cluster-name command
	 * under crsHome instead.
	 */
	private static String clusterName = Properties.getInstance().getClusterName();
	
	/**
	 * Events that getIncidents selected for a mini collection in the section being built. It is
	 * replaced on each call, cleared before each incident query, and cleared again once its
	 * contents are handed to a collector and copied into metadata.
	 */
	private static List<HashMap<String, String>> incidents;

	/**
	 * Collector threads started during this call, passed to the zip thread at the end.
	 */
	private static List<Thread> workers;
	
	/**
	 * Data given to the zip thread: the short and long host names and, under "events", every
	 * incident that led to a collection in this call.
	 */
	private static HashMap<String, Object>  metadata;
	
	/**
	 * Last seen availability per target, kept across calls so a collection starts when a target
	 * turns offline rather than on every call while it stays down. Keys are CRS, ASM, DG:<asm
	 * instance>_<diskgroup>, Listener:<resource name>, the instance SID and
	 * SERVICE:<resource>:<node>.
	 */
	private static HashMap<String, Boolean> availabilityStatus = new HashMap<String, Boolean>();
	
	/**
	 * Last value of each backup check, keyed by check name, a colon and the database unique name.
	 * checkDbBackupThreshold reads it to decide whether the current value may count toward a hit.
	 */
	private static HashMap<String, Integer> backUpPrevStatus = new HashMap<String, Integer>();
	
	/**
	 * Holds one MetricStatus each for cpu, memory and disk. The entries are created on the first
	 * call and keep their latch state afterwards.
	 */
	private static HashMap<String, MetricStatus> metricStatus = new HashMap<String, MetricStatus>();
	
	/**
	 * Signature of the disk breach set that last fed a collection. It is set back to 0 once no
	 * mount point breaches, so the same set breaching again later triggers anew.
	 */
	private static int prevDiskSignature = 0;
	
	/**
	 * Rebuilt from zero in each call's disk section and compared with prevDiskSignature.
	 */
	private static int currDiskSignature = 0;
	
	/**
	 * Readable names for the Boolean values stored in availabilityStatus.
	 */
	private static final boolean ONLINE = true;
	
	private static final boolean OFFLINE = false;
	
	/**
	 * Written by the blackout helpers; false when the matching blackout asks that no collection be
	 * made. Collection decisions read whatever value the most recent helper call left.
	 */
	private static boolean doCollectionStatus = true;
	
	/**
	 * Written by the blackout helpers and copied into each BLACKOUT field right after the lookup
	 * for that target.
	 */
	private static boolean blackoutStatus = false;
	
	/**
	 * Text for BLACKOUT_COMMENT in the form "Target <target> : <event> - <reason> ", or empty when
	 * no blackout matched.
	 */
	private static String blackoutComment = "";
	
	/**
	 * Builds this call's telemetry document and returns "JsonFile to generate " followed by the
	 * written path. The path part is "null" when the directory cannot be made, the write fails or
	 * any exception escapes a section. Every section adds to one JsonObjectBuilder and may start
	 * TFAMiniCollector threads that share localCollectionId and currentCollection.
	 * collectionStarted records whether any started, which decides at the end between starting a
	 * zip thread and removing the empty collection directory. Later sections read locals set by
	 * earlier ones, such as crsOnline, nodeMap and LocalListenerList, so the section order
	 * matters.
	 */
	public static String generateJson() {
		
		  TFACLogger.isalogger.info("Entering TelemetryHandler generateJson");  
		  // Stays the string "null" if the try block fails before the path is set, so the final
		  // log and the return then show "null".
		  String jsonFile = "null";
		  String baseDir = "null";
		  // Start of the call, used for the accumulated elapsed times in every section log.
		  long startTime = System.currentTimeMillis();
		  String minutesStamp = null;

		  // metricStatus is static, so these three entries are created on the first call only and
		  // keep their latch state on later calls.
		  if ( !metricStatus.containsKey("cpu")) {
			  metricStatus.put("cpu", new MetricStatus());
		  }

		  if ( !metricStatus.containsKey("memory")) {
			  metricStatus.put("memory", new MetricStatus());
		  }

		  if ( !metricStatus.containsKey("disk")) {
			  metricStatus.put("disk", new MetricStatus());
		  }
		  
		  try {
			  // The current instant. It names the JSON and zip files, fills the top-level
			  // timestamp and becomes the JSON file's modification time.
			  OffsetDateTime d = OffsetDateTime.now(ZoneOffset.UTC);
			  Date NowUTC = Date.from(d.toInstant());

			  String timestampStr = dateFormat.format(NowUTC);
			  String blankHost = "";
		      // currDate and prevDate are one minute apart. Their formatted strings are passed as
		      // the to and from bounds of every event query in this call.
		      Date currDate = Calendar.getInstance().getTime(); 
		      Calendar cal = Calendar.getInstance();
		      cal.setTime(new Date()); // sets calendar time/date
		      cal.add(Calendar.MINUTE, -1); // goes back one minute
		      Date prevDate = cal.getTime(); 
		      String currTimeStampStr = dateFormat.format(currDate);
		      String prevTimeStampStr = dateFormat.format(prevDate);
              // At 10:07 the two minute stamps are 07 and 06. At 10:00 they are 00 and 59, so the
              // previous-file check then looks for telemetry_59.json.
              minutesStamp = minFormat.format(NowUTC);
              String prevMinutesStamp = minFormat.format(prevDate);
			  // Reset on each call. getIncidents and addEventsToMetadata write into these static
			  // fields, so they must exist before any section runs.
			  incidents = new ArrayList<>();
			  workers = new ArrayList<Thread>();
			  metadata = new HashMap<String, Object> ();
			  // One set shared by every collector started in this call; each constructor receives
			  // it.
			  HashSet<String> currentCollection = new HashSet<String>(); 
			  // Set to 1 by any section that starts a collector, and read at the end to choose
			  // between zipping and deleting the collection directory.
			  int collectionStarted = 0;
			  // Time the first collector of this call was started, passed to the zip thread. Each
			  // section sets it only while it is still null.
			  Date collectionDate = null;
			  // Per-call name prefix. With the short host name appended it becomes collectionId,
			  // which is also the name of the collection directory under baseDir.
			  String localDir = "telemetry_" + timestampStr;
			  String collectionId = null;
			  // Becomes 1 when the collection directory cannot be made. Every section checks it
			  // before starting a collector.
			  int miniCollectionDisabled = 0 ; 

		      IMCache indexCache = IMCache.getInstance();
			  
			  // The repository directory plus suptools/ddu/user_root/, ending in a separator so
			  // file names can be appended directly.
			  String luceneTopLevelPath = RepositoryManager.getInstance().getDirectory() + File.separator + "suptools" 
									 + File.separator + "ddu" + File.separator + "user_root" + File.separator;
								  
			  //create directory
	          File luceneTopLevelPathDir = new File(luceneTopLevelPath);
	          jsonFile = luceneTopLevelPath + "telemetry_" + minutesStamp + ".json";
			  String prevJsonFile =  luceneTopLevelPath + "telemetry_" + prevMinutesStamp + ".json";

			  TFACLogger.isalogger.info("Telemetry Current Time: " + currTimeStampStr + " One Minute Ago: " + prevTimeStampStr );
			  TFACLogger.isalogger.info("Start - Generating Telemetry " + "telemetry_" + minutesStamp + ".json to File: " + jsonFile);

			  try {
				  // Only logs. A missing previous-minute file does not stop generation.
				  boolean prevExists = new File(prevJsonFile).exists();
				  if (!prevExists) TFACLogger.isalogger.info("TelemetryHandler, previous json telemetry_" + prevMinutesStamp  + ".json file is missing " +
								  "(not missing if this is the first json in sequence).");
			  }
			  catch( Exception e ) {
				  TFACLogger.isalogger.error("TelemetryHandler Exception while checking previous json. Message " + e.getMessage());
			  }

			  // The zip shares the minute-stamp naming, so an earlier zip with the same name is
			  // deleted before a new zip thread starts.
			  String zipFile = 	  luceneTopLevelPath + File.separator + "telemetry_" + minutesStamp + ".zip";

	          baseDir = luceneTopLevelPath ;
			  String jsonVersion = "1.6";
			  String dbName = "";
			  // Per-call sets. osThreshold gathers the cpu, memory and disk triggers for one OS
			  // collection, and dbBackupThreshold is refilled for each database. fileSystems holds
			  // breaching mount points and currentListeners holds listeners that just went
			  // offline.
			  Set<String> osThreshold = new HashSet<String>();
			  Set<String> dbBackupThreshold = new HashSet<String>();
			  Set<String> fileSystems = new HashSet<String>();
			  Set<String> currentListeners = new HashSet<String>();
			  
			  // Check for maintenance mode and clear any outdated entries
			  Blackout.removeExpired();
			  // Reset so that a blackout found late in the previous call does not carry into the
			  // first section of this one.
			  doCollectionStatus = true;
			  blackoutStatus = false;
			  blackoutComment= "";
			  
			  //check if dir to store index is available
			  if(!luceneTopLevelPathDir.exists()) {
				  // mkdir creates only the last directory level. If the parent path is absent it
				  // fails, and the call returns without writing anything.
				  if(luceneTopLevelPathDir.mkdir()) TFACLogger.isalogger.debug("TelemetryHandler directory " + luceneTopLevelPath + " created.");
				  else {
					  TFACLogger.isalogger.error("TelemetryHandler directory " + luceneTopLevelPath + " is not accessible.");
					  TFACLogger.isalogger.error("TelemetryHandler execution cancelled.");
					  return "JsonFile to generate null";
				  }
			  }else {
				  TFACLogger.isalogger.debug("TelemetryHandler directory " + luceneTopLevelPath + " available.");
			  }
			  
			  // A batch of named commands; execCmds returns each command's output under the same
			  // key.
			  HashMap<String,String> cmdsToRun = new HashMap<>(); //hash map that will be for a batch command execution;
			  List<String> listOfHosts = TFAHost.getHostsInTFA();	  
			  HashMap<String,String> nodeMap = new HashMap<>(); //short host name -> host name with domain
			  
			  // The full host name and the CRS check output are gathered in one batch. The CRS
			  // output is examined only later, in the CRS section.
			  cmdsToRun.put("hostnamelong", HandlersUtil.getCommandLocation("hostname"));
			  cmdsToRun.put("crsonline", crsHome + "/bin/crsctl check crs");
			  HashMap<String, String> commandsResponse = HandlersUtil.execCmds( cmdsToRun);
			  String hostNameLong = commandsResponse.get("hostnamelong");
			  // host1.sub.dom gives hostName host1 and domName sub.dom. A name without a dot gives
			  // itself and an empty domName.
			  String hostName = hostNameLong.split("\\.")[0];
			  String domName = "";
			  if(hostNameLong.indexOf(".") != -1) domName = hostNameLong.substring(hostNameLong.indexOf(".")+1);

			  // Made of telemetry_, the 17-digit timestamp and the short host name, so the
			  // directory name differs per host and per millisecond.
			  collectionId = localDir + hostName;
			  //create dir for collectionID
			  String localCollectionId = baseDir + collectionId;

			  File localCollectionIdDir = new File(localCollectionId);
              // mkdir also fails when the directory already exists. Either way mini collections
              // are skipped for this call, while the JSON is still written.
              if(!localCollectionIdDir.mkdir()) {
				  TFACLogger.isalogger.info("TelemetryHandler MiniCollection directory " + localCollectionId + " is not accessible.");
				  TFACLogger.isalogger.info("TelemetryHandler MiniCollection disabled.");
				  miniCollectionDisabled = 1;
			  } 
			  metadata.put("hostname", hostName);
			  metadata.put("hostnamelong", hostNameLong);
			  // Maps each TFA host to a display name by adding this host's domain, so host2
			  // becomes host2.sub.dom. With no domain the short name is kept. Every NODE field in
			  // the document comes from this map.
			  ListIterator<String> hostsIterator = listOfHosts.listIterator();
			  while(hostsIterator.hasNext()) {
				  String currNode = hostsIterator.next();
				  if (domName != null && domName.length() > 0) nodeMap.put(currNode,currNode + "." + domName);
				  else nodeMap.put(currNode,currNode);
			  }

			  // Passing null gives a factory with the default configuration.
			  JsonBuilderFactory factory = Json.createBuilderFactory(null);
			  JsonObjectBuilder builder = factory.createObjectBuilder();

			  //building section for Node Status
			  ObjectBuilder.add(builder, "hostname", hostNameLong);
			  // Top-level identity fields: the long host name, the time of this run, the TFA build
			  // data and the JSON layout version.
			  ObjectBuilder.add(builder, "timestamp", customFormat.format(NowUTC));
			  ObjectBuilder.add(builder, "tfa_version", Properties.buildVersion);
			  ObjectBuilder.add(builder, "tfa_buildid", Properties.buildId);
			  ObjectBuilder.add(builder, "json_version", jsonVersion);
			  // Uses the configured cluster name when there is one; otherwise runs the
			  // cluster-name command under crsHome once per call.
			  if (clusterName != null && clusterName.length() > 0) {
				  ObjectBuilder.add(builder, "clustername", clusterName);
			  }
			  else {
				  HashMap<String,String> clusterNameCmd = new HashMap<>();
				  clusterNameCmd.put("clustername", crsHome + "/bin/cemutlo -n");
				  ObjectBuilder.add(builder, "clustername", HandlersUtil.execCmds(clusterNameCmd).get("clustername")); 
			  }
			  ObjectBuilder.add(builder, "timezone", "UTC");

			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Starting section \"Node_Status\".");
			  JsonArrayBuilder nodeStatus = factory.createArrayBuilder();
			  cmdsToRun = new HashMap<>();
			  // The node status command runs once, and its output is then scanned for each host
			  // known to TFA.
			  cmdsToRun.put("nodestatus", crsHome + "/bin/olsnodes -s");
			  HashMap<String, String> nodeCmdResp = HandlersUtil.execCmds(cmdsToRun);
			  // Every TFA host gets an entry. A host missing from the command output is reported
			  // OFFLINE.
			  for(String currentHost:listOfHosts) {
				  JsonObjectBuilder host = factory.createObjectBuilder();
				  ObjectBuilder.add(host, "node", nodeMap.get(currentHost));
				  
				  boolean activeNodeFound = false;
				  // The node counts as ONLINE when its own line of olsnodes -s, its name then
				  // whitespace, says Active. "Inactive" does not match.
				  for (String line : nodeCmdResp.get("nodestatus").split("\\r?\\n")) {
					  // Pattern.quote keeps dots and other special characters in a host name
					  // literal.
					  Matcher matcherActiveNode = Pattern.compile("^" + Pattern.quote(currentHost) + "\\s+Active.*").matcher(line);
					  if(matcherActiveNode.find())	{
						  activeNodeFound = true;
					  }
				  }
				  
				  if (activeNodeFound){
					  ObjectBuilder.add(host, "status", "ONLINE");
				  }else {
					  ObjectBuilder.add(host, "status", "OFFLINE");					  
				  }
				  // Blackout is looked up per host, so each node entry carries its own BLACKOUT
				  // fields.
				  setBlackoutStatusFor("host" , new String[][] {{"hostname", currentHost}});
				  ObjectBuilder.add(host, "BLACKOUT", blackoutStatus);
				  ObjectBuilder.add(host, "BLACKOUT_COMMENT", blackoutComment);
				  nodeStatus.add(host);
			  }
			  // Node_Status is an array with one object per host, in the order TFAHost returned
			  // them.
			  ObjectBuilder.add(builder, "Node_Status", nodeStatus);
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Completed section \"Node_Status\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");


			  //building section for CRS
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Starting section \"CRS\".");
			  JsonObjectBuilder crsBldr = factory.createObjectBuilder();
			  boolean crsOnline = false;
			  
	          // Looked up before the CRS fields so BLACKOUT reflects the crs target. getIncidents
	          // below then runs a blackout lookup for each event, which overwrites the shared
	          // fields.
	          setBlackoutStatusFor("crs" , new String[][] {{"hostname", hostName}});
			  
			  // CRS counts as online only when the output holds all four message codes, one per
			  // line, in this order.
			  Matcher matcherCRSCr = Pattern.compile("(?s).*?CRS-4638.*CRS-4537.*CRS-4529.*CRS-4533.*").matcher(commandsResponse.get("crsonline"));
			  if(matcherCRSCr.find()) {
				  crsOnline = true;
			  }
			  if (crsOnline){
				  ObjectBuilder.add(crsBldr, "STATUS", "ONLINE");
			  }else {
				  ObjectBuilder.add(crsBldr, "STATUS", "OFFLINE");	
			  }				  
			  ObjectBuilder.add(crsBldr, "BLACKOUT", blackoutStatus);
			  ObjectBuilder.add(crsBldr, "BLACKOUT_COMMENT", blackoutComment);
			  ObjectBuilder.add(crsBldr, "TIMEZONE", crsTimeZone);	
			  // getIncidents appends to the static incidents list, so it is cleared first to hold
			  // only CRS events.
			  incidents.clear();
			  JsonArrayBuilder crsError = factory.createArrayBuilder();
			  ObjectBuilder.add(crsBldr, "INCIDENTS", getIncidents(new String[][]{{"data_type", "event"}, {"hostname", hostName}, {"component", "CRS"}, {"from", prevTimeStampStr}, {"to", currTimeStampStr}, 
					  {"name", ""}, {"content", ""}, {"source", ""}, {"timestamp", ""}, {"source_path", ""}, {"alertlevel", ""}, {"collectionid", ""}, {"tracefile", ""}, {"instance", ""}}, crsError, factory, "CRS"));
			  
			  ObjectBuilder.add(builder, "CRS", crsBldr);
			  
			  // doCollectionStatus here is the value left by the last blackout lookup. That is the
			  // last CRS event's lookup inside getIncidents, or the crs lookup when no event came
			  // back.
			  if(doCollectionStatus && !crsOnline) {	//CRS Offline 
					TFACLogger.isalogger.debug("Possible Mini Collection Required for CRS Availability Issue: ");
					// Collects only on a change: CRS is offline now and was either unknown or
					// online on the previous call, so a CRS that stays down triggers one
					// collection.
					if(miniCollectionDisabled == 0 && (!availabilityStatus.containsKey("CRS") || availabilityStatus.get("CRS") == ONLINE)) {
						TFACLogger.isalogger.info("Adding Mini Collection for CRS Availability Issue: ");
						TFAMiniCollector collector = new TFAMiniCollector(null, localCollectionId, "CRS",currentCollection);
						if (collectionDate == null ) {collectionDate = Calendar.getInstance().getTime();}
						// setDefaultUncaughtExceptionHandler is a static Thread method, so this
						// sets the process-wide default handler, which logs the thread name and
						// message.
						TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
						collector.start();
						workers.add(collector);
						collectionStarted = 1;
					}else {
				    	TFACLogger.isalogger.debug("Mini COllection for CRS not done due to no change in status: ");
				    }					
				}
			  // Stored after the collection decision so the next call compares against this call's
			  // state.
			  availabilityStatus.put("CRS", crsOnline ? ONLINE : OFFLINE);
			  TFACLogger.isalogger.debug("Availability Status for CRS: " + availabilityStatus.get("CRS").toString());
			  
			  // Event-driven collections need a collection directory, at least one selected event,
			  // and CRS online.
			  if(miniCollectionDisabled == 0 && incidents.size() > 0 && crsOnline) { //incidents
				  TFACLogger.isalogger.info("Adding Mini Collection for CRS Incidents: ");
				  TFAMiniCollector collector = new TFAMiniCollector(incidents, localCollectionId, "CRSERRORS",currentCollection);
				  if (collectionDate == null) {collectionDate = Calendar.getInstance().getTime();}
				  TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
				  collector.start();
				  workers.add(collector);
				  // addEventsToMetadata copies the events into metadata before the list is
				  // cleared.
				  addEventsToMetadata(incidents);
				  incidents.clear();				  
				  collectionStarted = 1;
			  }
			  
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Completed section \"CRS\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");

			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Starting section \"ASM\".");
			  JsonArrayBuilder asmBdr = factory.createArrayBuilder();
			  JsonObjectBuilder asmBldr = factory.createObjectBuilder();
			  String asm_instance_name = "";
			  
			  //ASM
	          setBlackoutStatusFor("asm" , new String[][] {{"hostname", hostName}});

			  // Asks for at most one asm_instance record whose last_server is this host. With
			  // none, the ASM array stays empty and the diskgroup and ASM incident steps are
			  // skipped.
			  List<HashMap<String, String>> asmEntry = TFADbUtlHelper.getIndexEntry(new String[][] 
					  { {"data_type", "asm_instance"},
						  {"last_server", hostName},
						  {"oracle_sid", ""},
						  {"target", ""},  //will determine if asm up
						  {"state_details", ""},
						  {"internal_state", ""}
					  }, 
			    		true, 1 , indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false); 

			  if (asmEntry != null && asmEntry.size() != 0) {
				  HashMap<String, String> asmRec = asmEntry.get(0);
				    asm_instance_name = asmRec.get("oracle_sid");
				    // Only a target of exactly OFFLINE counts as down; any other target text
				    // counts as online.
				    boolean asmOnline = asmRec.get("target").equals("OFFLINE") ? OFFLINE : ONLINE;

					ObjectBuilder.add(asmBldr, "INSTANCE", asm_instance_name);
					ObjectBuilder.add(asmBldr, "STATUS", asmRec.get("target"));
					ObjectBuilder.add(asmBldr, "STATE_DETAILS", asmRec.get("state_details"));
					ObjectBuilder.add(asmBldr, "INTERNAL_STATE", asmRec.get("internal_state"));
					ObjectBuilder.add(asmBldr, "BLACKOUT", blackoutStatus);
					ObjectBuilder.add(asmBldr, "BLACKOUT_COMMENT", blackoutComment);
					ObjectBuilder.add(asmBldr, "TIMEZONE", crsTimeZone);
				  
				// An ASM collection needs CRS online as well as ASM offline and collection
				// allowed.
				if(doCollectionStatus && !asmOnline && crsOnline ) {	//ASM Offline
					TFACLogger.isalogger.debug("Possible Mini Collection Required for ASM Availability Issue: ");
					if(miniCollectionDisabled == 0 && (!availabilityStatus.containsKey("ASM") || availabilityStatus.get("ASM") == ONLINE)) {
						TFACLogger.isalogger.info("Adding Mini Collection for ASM Availability Issue: ");
						TFAMiniCollector collector = new TFAMiniCollector(null, localCollectionId, "ASM",currentCollection);
						if (collectionDate == null ) {collectionDate = Calendar.getInstance().getTime();}
						TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
						collector.start();
						workers.add(collector);
						collectionStarted = 1;
					}
				}
				// Stored whether or not a collection was made.
				availabilityStatus.put("ASM", asmOnline);
				TFACLogger.isalogger.debug("Availability Status for ASM: " + availabilityStatus.get("ASM").toString());

				JsonArrayBuilder dgBdr =  factory.createArrayBuilder();
				// Reads up to 1000 asm_diskgroup records of this host. A diskgroup name seen again
				// is not reported twice.
				List<HashMap<String,String>> asmDGEntryList = TFADbUtlHelper.getIndexEntry(new String[][] 
						{	{"data_type", "asm_diskgroup"}, 
							{"hostname", hostName}, 
							{"name", ""},
							{"target", ""},
							{"crsstate", ""},
							{"internal_state", ""},
							{"pct_used", ""}
						}, 
							true, 1000, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false);
				HashMap<String, Object> dgNameList = new HashMap<String, Object>(); 

				for (HashMap<String, String> diskgroupEntry : asmDGEntryList) {
					String name = diskgroupEntry.get("name");
					// USED_PERCENT is -1 when pct_used does not parse as a number.
					double pctUsed = -1;
					
                    // Runs for every record, duplicates included. The BLACKOUT written for a name
                    // comes from the lookup on its first record.
                    setBlackoutStatusFor("asmdg" , diskgroupEntry);
                    
					try {
						pctUsed = Double.parseDouble(diskgroupEntry.get("pct_used"));
						} catch (Exception e) {pctUsed = -1; }

					if( !dgNameList.containsKey(name)) {
						dgNameList.put(name, "inc");
						String state = "OFFLINE";
						// ONLINE only when crsstate starts with "online" in any case. A missing
						// crsstate leaves the state OFFLINE.
						if ( diskgroupEntry.containsKey("crsstate") && Pattern.compile("^online",Pattern.CASE_INSENSITIVE).matcher(diskgroupEntry.get("crsstate")).find()) {						
							state = "ONLINE";
						}
						JsonObjectBuilder nameBldr = factory.createObjectBuilder();
						ObjectBuilder.add(nameBldr, "NAME", name);
						ObjectBuilder.add(nameBldr, "STATUS", state);
						ObjectBuilder.add(nameBldr, "INTERNAL_STATE", diskgroupEntry.get("internal_state"));
						ObjectBuilder.add(nameBldr, "USED_PERCENT", pctUsed);
						ObjectBuilder.add(nameBldr, "BLACKOUT", blackoutStatus);
						ObjectBuilder.add(nameBldr, "BLACKOUT_COMMENT", blackoutComment);
						dgBdr.add(nameBldr);
						// ASM instance asm1 and diskgroup DG1 give the key DG:asm1_DG1.
						String availKey = "DG:" + asm_instance_name +"_" + name;
						if (state.equalsIgnoreCase("OFFLINE")) {
							// Unlike CRS and ASM, a diskgroup must have been seen ONLINE on an
							// earlier call. One that is offline on its first sighting is only
							// recorded.
							if (doCollectionStatus && miniCollectionDisabled == 0 && availabilityStatus.containsKey(availKey) && availabilityStatus.get(availKey) == ONLINE) {
								TFACLogger.isalogger.info("Adding Mini Collection for DISKGROUP Availability Issue: " + name);
								TFAMiniCollector collector = new TFAMiniCollector(null, localCollectionId, "DISKGROUP",currentCollection);
								if (collectionDate == null ) {collectionDate = Calendar.getInstance().getTime();}
								collector.start();
								workers.add(collector);
								collectionStarted = 1;
							}
							availabilityStatus.put(availKey, OFFLINE);
						}else {
							availabilityStatus.put(availKey, ONLINE);
						}
					}
				}

				ObjectBuilder.add(asmBldr, "DISKGROUPS", dgBdr);	  
				
				incidents.clear();
				JsonArrayBuilder asmError = factory.createArrayBuilder();
				// ASM events of this host in the one-minute window, filtered by the ASM instance
				// name.
				ObjectBuilder.add(asmBldr, "INCIDENTS", getIncidents(new String[][]
							{	{"data_type", "event"}, 
								{"hostname", hostName}, 
								{"component", "ASM"}, 
								{"instance", asm_instance_name},
								{"from", prevTimeStampStr}, 
								{"to", currTimeStampStr}, 
								{"name", ""},
								{"content", ""}, 
								{"source", ""}, 
								{"timestamp", ""}, 
								{"alertlevel", ""}, 
								{"collectionid", ""}, 
								{"source_path", ""}, 
								{"tracefile", ""}
							}, 
								asmError,
								factory, "ASM"));  //get incidents for asm
				
				// Same rule as for CRS events: a collection directory, at least one selected
				// event, and CRS online.
				if(miniCollectionDisabled == 0 && incidents.size() > 0 && crsOnline) {
					TFACLogger.isalogger.info("Adding Mini Collection for ASM Incidents: ");
					TFAMiniCollector collector = new TFAMiniCollector(incidents, localCollectionId, "ERRORS",currentCollection);
					if (collectionDate == null ) {collectionDate = Calendar.getInstance().getTime();}
					TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
					collector.start();
					workers.add(collector);
					addEventsToMetadata(incidents);
					incidents.clear();
					collectionStarted = 1;
				}
				asmBdr.add(asmBldr);
			}
			  // The ASM array holds at most one object, the one for this host's instance.
			  ObjectBuilder.add(builder, "ASM", asmBdr);
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Completed section \"ASM\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Starting section \"LISTENER\".");

			  //json structure for listener status: one entry per listener with the status on every node
			  JsonArrayBuilder lsnrBdr = factory.createArrayBuilder();
			  // One index call covers four listener resource types. Each criteria set leaves
			  // hostname and name empty.
			  List<String[][]> hostsListenerList = new ArrayList<String[][]>();
			  String[][] listenerCriteria =
				{
				  {"data_type", "crs_resource"},
				  {"hostname", ""},
				  {"type", "ora.listener.type"},
				  {"name", ""}
				 }; 
			  String[][] asmListenerCriteria =
					{
					  {"data_type", "crs_resource"},
					  {"hostname", ""},
					  {"type", "ora.asm_listener.type"},
					  {"name", ""}
					 };
			  String[][] scanlistenerCriteria = 
					  {
					  {"data_type", "crs_resource"},
					  {"hostname", ""},
					  {"type", "ora.scan_listener.type"},
					  {"name", ""}
					  };
			  String[][] leaflistenerCriteria =
					  {
					  {"data_type", "crs_resource"},
					  {"hostname", ""},
					  {"type", "ora.leaf_listener.type"},
					  {"name", ""}
					  };
			  hostsListenerList.add(listenerCriteria);
			  hostsListenerList.add(asmListenerCriteria);
			  hostsListenerList.add(scanlistenerCriteria);
			  hostsListenerList.add(leaflistenerCriteria);

			  List<HashMap<String,String>> lsnrEntryList = TFADbUtlHelper.getIndexEntry(hostsListenerList, true, 1000, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false);

			  // Listener names already reported. A name seen again from another host is skipped,
			  // because the inner loop already covered every host for it.
			  HashMap<String,Object> lsnrDuplicate = new HashMap<String, Object>();
			  Set<String> LocalListenerList = new HashSet<String>();
			  for (HashMap<String, String> currentNodeMapRecord : lsnrEntryList) { //iterate the list of listener records
			  JsonObjectBuilder lsnrNodes = factory.createObjectBuilder();	  
			  String listenerNameLsnrBldr = currentNodeMapRecord.get("name");
			  String listenerType = currentNodeMapRecord.get("type");
			  
			  if(!lsnrDuplicate.containsKey(listenerNameLsnrBldr)) {
				  lsnrDuplicate.put(listenerNameLsnrBldr, "inc");
				  // Cleared before the host loop. A host with no record for the listener gets no
				  // entry and runs no blackout lookup.
				  blackoutStatus = false;
				  ObjectBuilder.add(lsnrNodes, "NAME", currentNodeMapRecord.get("name"));
				  JsonArrayBuilder lsnrNodeStatus = factory.createArrayBuilder();

				  //enumerate all available hosts
				  for(String currentHost2:listOfHosts) {
					  JsonObjectBuilder lsnrJsonBldr = factory.createObjectBuilder();
					  // Looks up this listener on one host by type and name and reads its target
					  // state.
					  List<HashMap<String, String>> listenerCrsStateEntry = TFADbUtlHelper.getIndexEntry(
							  new String[][]{
								  {"data_type", "crs_resource"},
								  {"hostname", currentHost2},
								  {"type", listenerType},
								  {"name", listenerNameLsnrBldr},
								  {"target", ""}
							  }, true, 1, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false); 
					  // Names of listener and SCAN listener resources on this host are kept for
					  // service collections later. The second dot-separated part is used, so
					  // ora.L1.lsnr gives L1.
					  if(currentHost2.equals(Global.myhostname) && ( listenerType.equals("ora.listener.type") || listenerType.equals("ora.scan_listener.type") )){
						  LocalListenerList.add(listenerNameLsnrBldr.split("\\.")[1]);
					  }
					  
					  if (listenerCrsStateEntry != null && listenerCrsStateEntry.size() != 0) {
						  HashMap<String,String> lsnrMap1 = listenerCrsStateEntry.get(0);
                          // Blackout for this listener's record on this host, applied to that
                          // node's STATUS entry.
                          setBlackoutStatusFor("listener" , lsnrMap1);
		                  String lsnrStatus = lsnrMap1.get("target");
						  ObjectBuilder.add(lsnrJsonBldr, "NODE", nodeMap.get(currentHost2));
						  ObjectBuilder.add(lsnrJsonBldr, "STATUS", lsnrStatus); //ONLINE,OFFLINE
						  ObjectBuilder.add(lsnrJsonBldr, "BLACKOUT", blackoutStatus);
						  ObjectBuilder.add(lsnrJsonBldr, "BLACKOUT_COMMENT", blackoutComment);
						  lsnrNodeStatus.add(lsnrJsonBldr);
						  
						if (lsnrStatus.equalsIgnoreCase("OFFLINE")) {
							// The key has no host part. Across the host loop, the value stored
							// last is what the next host, and the next call, compare against.
							if (((!availabilityStatus.containsKey(("Listener:" + listenerNameLsnrBldr)) || availabilityStatus.get("Listener:" + listenerNameLsnrBldr) == ONLINE)) && doCollectionStatus) {
								currentListeners.add(listenerNameLsnrBldr.split("\\.")[1]);
							}
							availabilityStatus.put("Listener:" + listenerNameLsnrBldr, OFFLINE);
						}else {
							availabilityStatus.put("Listener:" + listenerNameLsnrBldr, ONLINE);
						}
					}
					} //each node from inventory
				  ObjectBuilder.add(lsnrNodes, "STATUS", lsnrNodeStatus);
				  lsnrBdr.add(lsnrNodes);
			  }
			  } //each listener record
			  ObjectBuilder.add(builder, "LSNR", lsnrBdr);
			  // One LISTENER collection covers every listener that went offline in this call;
			  // setListeners passes their short names.
			  if(miniCollectionDisabled == 0 && currentListeners.size() > 0) {
				  TFACLogger.isalogger.info("Adding Mini Collection for Listeners " + currentListeners.toString() );
				  TFAMiniCollector collector = new TFAMiniCollector(null, localCollectionId, "LISTENER",currentCollection);
				  collector.setListeners(currentListeners);
				  if (collectionDate == null ) {collectionDate = Calendar.getInstance().getTime();}
				  TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
				  collector.start();
				  workers.add(collector);
				  collectionStarted = 1;
			  }
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Completed section \"LISTENER\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Starting section \"DATABASE\".");

			  JsonArrayBuilder databaseBdr =  factory.createArrayBuilder();
			  String dbKey = "db_name";

			  // db_instance records on this host. Each database is handled once, using the first
			  // record's SID, home, owner and last_server for the local probes below.
			  List<HashMap<String, String>> dbEntryList = TFADbUtlHelper.getIndexEntry(new String[][] 
					  {
						  {"data_type", "db_instance"}, 
						  {"hostname", hostName},
						  {"oracle_sid", ""}, 
						  {"acl", ""},  
						  {"oracle_home", ""},
						  {"cardinality_id", ""},
						  {"db_name", ""},
						  {"db_unique_name", ""},
						  {"last_server", ""},
						  {"dbtimezone", ""},
						  {"oracle_owner", ""},
					  }, 
					  		true, 1000, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false);

			  HashMap<String, Object> dbNameList = new HashMap<String, Object>(); 
			  for (HashMap<String, String> dbNameMap : dbEntryList) { //new db
				  int online = -1; //value reported as CONNECTION for this database
				  int dbconnect = 1; //set to 0 once a local instance refuses a connection
				  
				  String dbTimeZone = dbNameMap.get("dbtimezone");
				  String dbNameDbKey = dbNameMap.get("db_name");
				  String dbUniqNameDbKey = dbNameMap.get("db_unique_name");
				  String instanceName = dbNameMap.get("oracle_sid");
				  String dbOwner = dbNameMap.get("oracle_owner");
				  String lastServer = dbNameMap.get("last_server");
				  String dbHome = dbNameMap.get("oracle_home");

				  // Missing names become empty so that the key choice and the map keys below never
				  // see null.
				  if(dbNameDbKey == null ) dbNameDbKey = "";
				  if(dbUniqNameDbKey == null ) dbUniqNameDbKey = "";
				  dbKey = "db_name";
				  dbName = dbNameDbKey;
				  // db_name db1 with db_unique_name db1_a selects the field db_unique_name with
				  // the value db1_a. With no unique name, db_name db1 is used instead. dbKey and
				  // dbName then filter the tablespace and backup queries.
				  if(dbUniqNameDbKey.length() > 0) { //DB unique name is used as key when present
					  dbKey = "db_unique_name";
					  dbName = dbUniqNameDbKey;
				  }
				  
				  // Deduplication uses the unique name, so several instance records of one
				  // database produce a single DATABASE entry.
				  if(!dbNameList.containsKey(dbUniqNameDbKey)) {
					  dbNameList.put(dbUniqNameDbKey, "inc");

					  JsonObjectBuilder databaseBldr = factory.createObjectBuilder();
                      // Database-level blackout from this host's record. Each instance entry below
                      // gets its own lookup.
                      setBlackoutStatusFor("database" , dbNameMap);
					  ObjectBuilder.add(databaseBldr, "DB_NAME", dbNameDbKey);
					  ObjectBuilder.add(databaseBldr, "DB_UNIQUE_NAME", dbUniqNameDbKey);
					  ObjectBuilder.add(databaseBldr, "BLACKOUT", blackoutStatus);
					  ObjectBuilder.add(databaseBldr, "BLACKOUT_COMMENT", blackoutComment);
					  
					  JsonArrayBuilder instanceBldr = factory.createArrayBuilder();
					  int numberOfOnlineInstances = 0;
					  int numberOfTotalInstances = 0;
					  // All instances of the database on any host, with their states, used for the
					  // INSTANCE list and the online counts.
					  List<HashMap<String, String>> dbInstanceNameEntryList = TFADbUtlHelper.getIndexEntry(new String[][]{
							  {"data_type", "db_instance"}, 
							  {"hostname", ""},
							  {"db_unique_name", dbUniqNameDbKey},
							  {"db_name", ""},
							  {"target", ""},
							  {"state", ""},
							  {"state_details", ""},
							  {"target_server", ""},
							  {"cardinality_id", ""},
							  {"oracle_sid", ""},
							  {"oracle_home", ""},
							  {"last_server", ""}
							  }
					 			, 	true, 1000, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false);
					  HashMap<String, Object> instanceList = new HashMap<String, Object>(); //list of instances for this db key
					  
					  for (HashMap<String, String> currentInstanceNamesEntries : dbInstanceNameEntryList) {
						  // db1_a with cardinality_id 2 gives db1_a_2. A second record with the
						  // same pair is skipped.
						  String instanceId = dbUniqNameDbKey + "_" + currentInstanceNamesEntries.get("cardinality_id");
						  String oraSid = currentInstanceNamesEntries.get("oracle_sid");
						  String hostname = currentInstanceNamesEntries.get("hostname");
						  String last_server = currentInstanceNamesEntries.get("last_server");
						  TFACLogger.isalogger.debug("Host from db_instance record:" + hostname + " Hostname :" + hostName + " Last Server: " + last_server);
						 
						  if(!instanceList.containsKey(instanceId)) {
							  instanceList.put(instanceId, "inc"); //one entry per DB unique name and instance cardinality id
							  String instanceState = "OFFLINE";
							  String state = currentInstanceNamesEntries.get("state");
							  // A state containing ONLINE or INTERMEDIATE in any case counts as
							  // online. OFFLINE does not contain ONLINE, so it stays offline.
							  if (Pattern.compile(Pattern.quote("ONLINE"), Pattern.CASE_INSENSITIVE).matcher(state).find()
							  || Pattern.compile(Pattern.quote("INTERMEDIATE"), Pattern.CASE_INSENSITIVE).matcher(state).find() ){
								  instanceState = "ONLINE";
							  }
							  JsonObjectBuilder instanceNameBldr = factory.createObjectBuilder();
							  ObjectBuilder.add(instanceNameBldr, "NAME", oraSid);
							  ObjectBuilder.add(instanceNameBldr, "TARGET", currentInstanceNamesEntries.get("target"));
							  ObjectBuilder.add(instanceNameBldr, "STATUS", instanceState);
							  ObjectBuilder.add(instanceNameBldr, "STATE_DETAILS", currentInstanceNamesEntries.get("state_details"));
							  ObjectBuilder.add(instanceNameBldr, "TARGET_SERVER", currentInstanceNamesEntries.get("target_server"));
							  
							  boolean instanceConnect;
							  // An online instance gets CONNECT 1 and counts toward
							  // ONLINE_INSTANCES even if the login probe below fails.
							  if (instanceState.equalsIgnoreCase("ONLINE")) {
								  ObjectBuilder.add(instanceNameBldr, "CONNECT", 1);
								  instanceConnect = true;
								  numberOfOnlineInstances++; //#of instances online for this DB
								  
								  // The login probe runs only for an instance whose own hostname
								  // and last_server are both this host.
								  if (hostname.equals(hostName) && hostName.equals(last_server)) {
									  //prove the local instance accepts connections
								  	  String sql = "export ORACLE_HOME=" + dbHome + ";export PATH=$ORACLE_HOME/bin:$PATH;export ORACLE_SID="+
						                           oraSid + "; sqlplus -s -L tfaInvalid/tfaInvalid" ;
								  	  String out = "";
								  	  // Runs as the database owner with a 10-second limit. Any
								  	  // exception leaves the output empty, which counts as a
								  	  // refused connection.
								  	  try {
								  		  out = ExecUtil.execCommand(dbOwner, sql, 10L, TimeUnit.SECONDS);
								  	  }catch( Exception e) {
								  		  out = "";
								  	  }
								 
								  	  TFACLogger.isalogger.debug("Output  from prove connection: " + out);
								  	  // Connectable when the output is non-empty and lacks the
								  	  // not-available message. Otherwise CONNECT is 0, and
								  	  // dbconnect 0 stops the FRA query for this database.
								  	  if(!out.contains("ORACLE not available") && !out.equals("")) {
								  		  instanceConnect = true;
								  		  ObjectBuilder.add(instanceNameBldr, "CONNECT", 1);
								  	    }else {
								  	      instanceConnect = false;
										  dbconnect = 0;
								  		  ObjectBuilder.add(instanceNameBldr, "CONNECT", 0);
								  	    }
								  }
							  }else{
								  ObjectBuilder.add(instanceNameBldr, "CONNECT", 0);
								  instanceConnect = false;
							  }
							  
							  //create a mini collection for a local instance that cannot be connected while CRS is online
							  if(doCollectionStatus && !instanceConnect && crsOnline && hostname.equals(hostName)) {
									// Collects for a local instance that is not connectable while
									// CRS is online, on a change from connectable or unknown.
									TFACLogger.isalogger.debug("Possible Mini Collection Required for DB INST" + oraSid + " Availability Issue: ");
									if(availabilityStatus.containsKey(oraSid)) TFACLogger.isalogger.debug("dbOnline: "+ instanceConnect + "Availability Status: " + availabilityStatus.get(oraSid).toString());

									if(miniCollectionDisabled == 0 && (!availabilityStatus.containsKey(oraSid) || availabilityStatus.get(oraSid) == ONLINE)) {
										TFACLogger.isalogger.info("Adding Mini Collection  for DB INST " + oraSid + " Availability Issue: ");
										TFAMiniCollector collector = new TFAMiniCollector(null, localCollectionId, "RDBMS",currentCollection);
										if (collectionDate == null ) {collectionDate = Calendar.getInstance().getTime();}
										// The collector is given the database unique name and the
										// instance SID.
										collector.setDatabase(dbUniqNameDbKey);
										collector.setOracleSidInst(oraSid);
										TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
										collector.start();
										workers.add(collector);
										collectionStarted = 1;
									}
								}
							  // Keyed by SID alone. The value is whether the instance was
							  // connectable, not its raw state.
							  availabilityStatus.put(oraSid, instanceConnect);
							  TFACLogger.isalogger.debug("Availability Status for DB INST: " + oraSid + " ONline: " + instanceConnect);

                              // Re-evaluated for each instance, so these BLACKOUT fields may
                              // differ from the database-level ones written earlier.
                              setBlackoutStatusFor("database" , currentInstanceNamesEntries);
							  ObjectBuilder.add(instanceNameBldr, "BLACKOUT", blackoutStatus);
				              ObjectBuilder.add(instanceNameBldr, "BLACKOUT_COMMENT", blackoutComment);
				              
							  instanceBldr.add(instanceNameBldr);
							  numberOfTotalInstances++;
						  }
					  }

					  // ONLINE_INSTANCES counts distinct instances whose state counts as online;
					  // TOTAL_INSTANCES counts all distinct instances.
					  ObjectBuilder.add(databaseBldr, "ONLINE_INSTANCES", numberOfOnlineInstances);
					  ObjectBuilder.add(databaseBldr, "TOTAL_INSTANCES", numberOfTotalInstances);
					  ObjectBuilder.add(databaseBldr, "INSTANCE", instanceBldr);
					  
					  // CONNECTION starts at -1 and drops to 0 when no instance is online. The FRA
					  // step below may then set it to 1 or 0.
					  if(numberOfOnlineInstances == 0) online = 0;
					  incidents.clear();
					  JsonArrayBuilder databaseError = factory.createArrayBuilder();
					  String compName = "RDBMS";
					  // RDBMS events of this host for this database, filtered by unique name, in
					  // the one-minute window.
					  ObjectBuilder.add(databaseBldr, "INCIDENTS", getIncidents(new String[][]
								{	{"data_type", "event"}, 
									{"hostname", hostName}, 
									{"component", compName}, 
									{"database", dbUniqNameDbKey}, 
									{"from", prevTimeStampStr}, 
									{"to", currTimeStampStr}, 
									{"name", ""},
									{"content", ""}, 
									{"source", ""}, 
									{"timestamp", ""}, 
									{"alertlevel", ""}, 
									{"instance", ""},
									{"collectionid", ""}, 
									{"source_path", ""}, 
									{"tracefile", ""}
								}, 
									databaseError, //json for json array section
									factory, "DATABASE"));

					  //generate mini collection based on incidents 
					  if(miniCollectionDisabled == 0 && incidents.size() > 0 && crsOnline) {
						  // Event collection for this database, under the same conditions as for
						  // CRS events.
						  TFACLogger.isalogger.info("Adding Mini Collection for DB " + dbUniqNameDbKey + " Incidents ");
						  TFAMiniCollector collector = new TFAMiniCollector(incidents, localCollectionId, "ERRORS",currentCollection);
						  if (collectionDate == null ) {collectionDate = Calendar.getInstance().getTime();}
						  TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
						  collector.start();
						  workers.add(collector);
						  addEventsToMetadata(incidents);
						  collectionStarted = 1;
						  incidents.clear();
					  }

					  JsonArrayBuilder cdbTablespaceBldr = factory.createArrayBuilder();
					  List<String> pluggableDBName = new ArrayList<String>(); //save all pdb seen in tablespace section
					  JsonObjectBuilder jsonPDBBldr = factory.createObjectBuilder();
					  JsonArrayBuilder pdbListOfAllBldr = factory.createArrayBuilder();
					  // PDBs of this container on this host. Their names decide which tablespaces
					  // go to the PDB part below.
					  List<HashMap<String, String>> pdbEntryList = TFADbUtlHelper.getIndexEntry(new String[][]{
						  {"data_type", "pdb"}, 
						  {"hostname", hostName}, 
						  {"name", ""},
						  {"state_details", ""},
						  {"backup_status", ""},
						  {"dbtimezone", ""},
						  {"container_name", dbUniqNameDbKey}
						  },
						  		true, 
						  			1000, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false);
					  if (pdbEntryList != null) {
						  for (HashMap<String, String> currentPDB : pdbEntryList) {
							  JsonObjectBuilder jsonIndividualPDBBldr = factory.createObjectBuilder();
							  pluggableDBName.add(currentPDB.get("name")); //save all pdb seen in tablespace section
							  ObjectBuilder.add(jsonIndividualPDBBldr, "PDB_NAME", currentPDB.get("name"));
							  ObjectBuilder.add(jsonIndividualPDBBldr, "STATE", currentPDB.get("state_details")); //open_mode
							  ObjectBuilder.add(jsonIndividualPDBBldr, "PDB_BACKUP_STATUS", currentPDB.get("backup_status"));
							  ObjectBuilder.add(jsonIndividualPDBBldr, "DBTIMEZONE", currentPDB.get("dbtimezone"));
                              setBlackoutStatusFor("pdb" , currentPDB);
							  ObjectBuilder.add(jsonIndividualPDBBldr, "BLACKOUT", blackoutStatus);
				              ObjectBuilder.add(jsonIndividualPDBBldr, "BLACKOUT_COMMENT", blackoutComment);
							  pdbListOfAllBldr.add(jsonIndividualPDBBldr);
						  }
					  }

					  //tablespaces of a known PDB go to the PDB section, all others to the CDB section
					  List<HashMap<String, String>> cdbTablespaceEntryList = TFADbUtlHelper.getIndexEntry(new String[][]{
							  {"data_type", "db_tablespace"}, 
							  {"hostname", hostName},
							  {dbKey, dbName},
							  {"pdb_name", ""},
							  {"tablespace", ""},
							  {"used_pct", ""}
						   	   },	
							   true, 1000, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false);
					  JsonArrayBuilder pluggableTablespaces = factory.createArrayBuilder();
					  // A tablespace USERS whose pdb_name PDB1 is in the PDB list is reported as
					  // PDB1:USERS under PDB_TABLESPACES. Any other pdb_name sends the tablespace
					  // to CDB_TABLESPACES under its plain name.
					  if ( cdbTablespaceEntryList != null){
					  cdbTablespaceEntryList.forEach((cdbTablespaceEntry) -> {
						    String pdbTbsPct = "";
						    double pdbTbsPctDoubleVal;
							JsonObjectBuilder pdbTablespaceJsonBldr = factory.createObjectBuilder();
						    if(pluggableDBName.contains(cdbTablespaceEntry.get("pdb_name"))) {
						    	pdbTbsPct = cdbTablespaceEntry.get("pdb_name");
								// A PDB named -1 keeps that name alone, without the tablespace.
								if(!pdbTbsPct.equals("-1")) pdbTbsPct += ":" + cdbTablespaceEntry.get("tablespace");
								setBlackoutStatusFor("pdb_tablespace" , cdbTablespaceEntry);
								ObjectBuilder.add(pdbTablespaceJsonBldr, "BLACKOUT", blackoutStatus);
				                ObjectBuilder.add(pdbTablespaceJsonBldr, "BLACKOUT_COMMENT", blackoutComment);
								ObjectBuilder.add(pdbTablespaceJsonBldr, "TBS_NAME", pdbTbsPct);
								String val = cdbTablespaceEntry.get("used_pct");
								try {
									// An unparsable used_pct becomes -1, here and in the CDB
									// branch.
									pdbTbsPctDoubleVal = Double.parseDouble(val);
								} catch (NumberFormatException e1) {
									pdbTbsPctDoubleVal = -1;
								}
								ObjectBuilder.add(pdbTablespaceJsonBldr, "USED_PERCENT", pdbTbsPctDoubleVal);	
								pluggableTablespaces.add(pdbTablespaceJsonBldr);
						    }
						    else {
							JsonObjectBuilder cdbIndividualTablespaceBldr = factory.createObjectBuilder();
							setBlackoutStatusFor("db_tablespace" , cdbTablespaceEntry);
							ObjectBuilder.add(cdbIndividualTablespaceBldr, "BLACKOUT", blackoutStatus);
				            ObjectBuilder.add(cdbIndividualTablespaceBldr, "BLACKOUT_COMMENT", blackoutComment);
							ObjectBuilder.add(cdbIndividualTablespaceBldr, "TBS_NAME", cdbTablespaceEntry.get("tablespace"));
							String val = cdbTablespaceEntry.get("used_pct");
							try {
								pdbTbsPctDoubleVal = Double.parseDouble(val);
							} catch (NumberFormatException e1) {
								pdbTbsPctDoubleVal = -1;
							}
							ObjectBuilder.add(cdbIndividualTablespaceBldr, "USED_PERCENT", pdbTbsPctDoubleVal);	
						    cdbTablespaceBldr.add(cdbIndividualTablespaceBldr);
						    }
						});
					  }
					  // INSTANCE here is the SID from this host's first record of the database.
					  ObjectBuilder.add(jsonPDBBldr, "INSTANCE", instanceName);
					  ObjectBuilder.add(jsonPDBBldr, "STATUS", pdbListOfAllBldr);  //list of all pdb for this instance
					  ObjectBuilder.add(jsonPDBBldr, "PDB_TABLESPACES", pluggableTablespaces);
					  ObjectBuilder.add(databaseBldr, "PLUGGABLE_DBS", jsonPDBBldr);
					  ObjectBuilder.add(databaseBldr, "CDB_TABLESPACES", cdbTablespaceBldr);

					  double fraFreeSpacePct = -1;
				      // FRA usage is queried only when the home directory exists on this host and
				      // this host is the database's last_server. Otherwise CONNECTION becomes 0
				      // and the time zone is reported as +00:00.
				      if (!dbHome.equals("") && new File(dbHome).exists() && new File(dbHome).isDirectory() && hostName.equals(lastServer)) {
				            //database home is local and current host runs the database
				            String sql = "select round(space_used*100/space_limit,2) from v\\$recovery_file_dest;";
				            // Skipped when the login probe was refused.
				            if(dbconnect != 0) {
				            	String out = "";
				            	try {
				            		// Runs the percent-used query as sysdba with a 10-second
				            		// limit.
				            		out = TFADbUtlHelper.runSql(dbHome, 
				            					instanceName, sql, "sysdba",
				            					dbOwner, 10L, TimeUnit.SECONDS);
				            		TFACLogger.isalogger.debug("Output from FRA SQL : " + out);
				            		// A "no rows selected" reply keeps -1.
				            		if(out.toLowerCase().contains("no rows selected")) {
				            			fraFreeSpacePct = -1;
				            	    }else {
				            	    	// The pattern captures digits with an optional decimal
				            	    	// point that follow whitespace, and parseDouble reads the
				            	    	// captured text. If it is not a number, the
				            	    	// NumberFormatException handler leaves CONNECTION as it
				            	    	// was.
				            	    	String val = TFADbUtlHelper.getFirstGroup("\\s+(\\d*\\.?\\d*)", out); 
				            	    	fraFreeSpacePct = Double.parseDouble(val);
				            	    }
				            		// Reached only when the query ran and its output either parsed
				            		// or had no rows, so CONNECTION 1 means the FRA query
				            		// succeeded.
				            		online = 1;
				            	} catch ( NumberFormatException e) { //output of sqlplus could not be parsed
				            		fraFreeSpacePct = -1;
				            	} catch (Exception e) {
				            		fraFreeSpacePct = -1;
				            		online = 0;
				            		TFACLogger.isalogger.debug("Exception when trying to get FRA_USED_PCT :" + e.toString());
				            	}
				            } else {
				            	online = 0;
					            fraFreeSpacePct = -1;
				            }
				      } else {
				            fraFreeSpacePct = -1;
				            online = 0;
				            dbTimeZone = "+00:00";
				      }
	
						// The query's percentage, or -1 when it was not run or not parsed.
						ObjectBuilder.add(databaseBldr, "FRA_USED_PCT", fraFreeSpacePct);
						ObjectBuilder.add(databaseBldr, "DBTIMEZONE", dbTimeZone);
						
						//get backup records from lucene
						dbBackupThreshold.clear();
						// dbBackupThreshold was cleared just above, so each database gathers only
						// its own backup alerts. Records are filtered by host and by the dbKey and
						// dbName chosen earlier.
						String[][] backupCriteria = 
							{
								   {"data_type", "db_backup"}, 
								   {"hostname", hostName},
								   {dbKey, dbName},
								   {"start_time", ""},  //2019-11-11 11:28:30 format for this one
								   {"status", ""},
								   {"type", ""}
								   };
						List<HashMap<String, String>> backupRecordList = TFADbUtlHelper.getIndexEntry(backupCriteria,
							   true, 1000, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false);
						// Every flag starts at 1 and each matching record overwrites it, so the
						// last record of each kind in the returned order decides. Status 1 is good
						// and 0 failed. Running 0 means running. Missing 0 means the backup is
						// older than its window. -1 means an unknown status.
						int cdbBackupStatus = 1;
						int cdbBackupRunning = 1;
						int cdbBackupMissing = 1;
						int arcBackupStatus  = 1;
						int arcBackupRunning  = 1;
						int arcBackupMissing  =1;
						// Set to 0 when no record exists or when a record has type -1.
						int backupTfaData = 1; //indicates if backup data is indexed in TFA
						TFACLogger.isalogger.debug("Backup Records for DB: " + dbNameDbKey + " Count: " + backupRecordList.size());
						if (backupRecordList.size() == 0 ) {
							TFACLogger.isalogger.info("No Backup Data Indexed in TFA for DB: " + dbNameDbKey);
							backupTfaData = 0;
						} else {
						for (HashMap<String, String> backUpRecord : backupRecordList) {
							String backupStartTime = backUpRecord.get("start_time");
							String backupStatus = backUpRecord.get("status");
							String backupType = backUpRecord.get("type");
							
							// An ARCHIVELOG backup started 30 minutes ago that COMPLETED gives
							// status 1, running 1 and missing 0. The same backup still RUNNING
							// gives missing 1.
							if (backupType.equalsIgnoreCase("ARCHIVELOG")) {
								TFACLogger.isalogger.debug("Processing ARCHIVELOG Backup Records for DB: " + dbNameDbKey);
								// Parsed in the JVM's default time zone and compared with the
								// local clock.
								Date startDate = bkupFormat.parse(backupStartTime);
					            Calendar cal1 = Calendar.getInstance();
					            cal1.add(Calendar.MINUTE, - 20 ); //archive log backups are expected within the last 20 mins
					            Date dateBeforeTwentyMin = cal1.getTime();
					            TFACLogger.isalogger.debug("Backup Check : ARCH : Started : " + startDate + " Check : " + dateBeforeTwentyMin + " Status: " + backupStatus.toUpperCase());
					            if (startDate.before(dateBeforeTwentyMin))
					            	arcBackupMissing =  0;  //older than 20 minutes
					            else
					            	arcBackupMissing =  1;
								if  (backupStatus.toUpperCase().startsWith("RUNNING")) {
									arcBackupStatus = 1;
									arcBackupRunning = 0;
									arcBackupMissing = 1; //a running backup is not missing
								} else if (backupStatus.toUpperCase().startsWith("COMPLETED")) {
									arcBackupStatus = 1;
									arcBackupRunning = 1;
								} else if (backupStatus.equalsIgnoreCase("FAILED")) {
									arcBackupStatus = 0;
									arcBackupRunning = 1;
								} else {
									arcBackupStatus = -1; //unknown status
									arcBackupRunning = -1;
									arcBackupMissing = -1;
								}
								
							}
							else {
								// Any type containing DB once upper-cased counts as a database
								// backup, with a 25-hour window. A FAILED one also sets missing to
								// 1.
								if (backupType.toUpperCase().contains("DB")) { //DB_INCREMENTAL, DB_FULL
								TFACLogger.isalogger.debug("Processing DB Backup Records for DB: " + dbNameDbKey);
								Date startDate = bkupFormat.parse(backupStartTime);
					            Calendar cal1 = Calendar.getInstance();
					            cal1.add(Calendar.HOUR, - 25 ); 
					            Date dateBefore25Hr = cal1.getTime();
					            TFACLogger.isalogger.debug("Backup Check : DB : Started : " + startDate + " Check : " + dateBefore25Hr + " Status: " + backupStatus.toUpperCase());
					            if (startDate.before(dateBefore25Hr))
					            	cdbBackupMissing =  0;  //older than 25 hours
					            else
					            	cdbBackupMissing =  1;
								
								if  (backupStatus.toUpperCase().startsWith("RUNNING")) {
									cdbBackupStatus = 1;
									cdbBackupRunning = 0;
									cdbBackupMissing = 1; //a running backup is not missing
								} else if (backupStatus.toUpperCase().startsWith("COMPLETED")) {
									cdbBackupStatus = 1;
									cdbBackupRunning = 1;
								} else if (backupStatus.equalsIgnoreCase("FAILED")) {
									cdbBackupStatus = 0;
									cdbBackupRunning = 1;
									cdbBackupMissing = 1;
								} else {
									cdbBackupStatus = -1; //unknown status
									cdbBackupRunning = -1;
									cdbBackupMissing = -1;
								}
								}
								else if(backupType.equalsIgnoreCase("-1")) {
									TFACLogger.isalogger.info("Unsuccessefull Backup Data Indexed in TFA for DB: " + dbNameDbKey);
									backupTfaData = 0;
								}
							}	
						} //end of backup records
						}
						
						//check backup thresholds
						checkDbBackupThreshold(dbUniqNameDbKey, "cdbbackupstatus", cdbBackupStatus, dbBackupThreshold);
						// Each flag is checked against its own configured threshold and sample
						// count. Checks that reach their count add their name to
						// dbBackupThreshold.
						checkDbBackupThreshold(dbUniqNameDbKey, "cdbbackupmissing", cdbBackupMissing, dbBackupThreshold);
						checkDbBackupThreshold(dbUniqNameDbKey, "arcbackupstatus", arcBackupStatus, dbBackupThreshold);
						checkDbBackupThreshold(dbUniqNameDbKey, "arcbackupmissing", arcBackupMissing, dbBackupThreshold);
		
                        // The backup blackout is looked up with the query criteria, whose empty
                        // fields pass as empty values. The result drives both the collection
                        // decision and the DB_BACKUP BLACKOUT fields.
                        setBlackoutStatusFor("dbbackup" , backupCriteria);
						// One DBBACKUP collection per database when any backup check reached its
						// count in this call.
						if(miniCollectionDisabled == 0 && doCollectionStatus && dbBackupThreshold.size() > 0 && crsOnline) {
							TFAMiniCollector collector = new TFAMiniCollector(null, localCollectionId, "DBBACKUP",currentCollection);
							if (collectionDate == null ) {collectionDate = Calendar.getInstance().getTime();}
							collector.setBackupAlerts(dbBackupThreshold);
							collector.setDatabase(dbNameDbKey);
							collector.setOracleHome(dbHome);
							collector.setDbOwner(dbOwner);
							collector.setOracleSid(instanceName);
							TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
							collector.start();
							workers.add(collector);
							collectionStarted = 1;
						}
						
						// DB_BACKUP reports the six flags and whether backup data exists, with the
						// blackout from the backup lookup.
						JsonObjectBuilder backupBldr = factory.createObjectBuilder();
						ObjectBuilder.add(backupBldr, "CDB_BACKUP_STATUS", cdbBackupStatus);
						ObjectBuilder.add(backupBldr, "CDB_BACKUP_RUNNING", cdbBackupRunning);
						ObjectBuilder.add(backupBldr, "CDB_BACKUP_MISSING", cdbBackupMissing);
						ObjectBuilder.add(backupBldr, "ARC_BACKUP_STATUS", arcBackupStatus);
						ObjectBuilder.add(backupBldr, "ARC_BACKUP_RUNNING",arcBackupRunning);
						ObjectBuilder.add(backupBldr, "ARC_BACKUP_MISSING", arcBackupMissing);
						ObjectBuilder.add(backupBldr, "CDB_BACKUP_TFA_DATA", backupTfaData);
						ObjectBuilder.add(backupBldr, "BLACKOUT", blackoutStatus);
						ObjectBuilder.add(backupBldr, "BLACKOUT_COMMENT", blackoutComment);
						ObjectBuilder.add(databaseBldr, "DB_BACKUP",  backupBldr); //this will be per cdb object
						ObjectBuilder.add(databaseBldr, "CONNECTION",  online);
						
						databaseBdr.add(databaseBldr);
				  } //end db name
			  } //db_instance
			  ObjectBuilder.add(builder, "DATABASE", databaseBdr);
			  
			  // The TFA section pairs each host's health record with the collector status of the
			  // same host.
			  JsonArrayBuilder healthBdr = factory.createArrayBuilder();
			  JsonObjectBuilder tfaBldr = factory.createObjectBuilder();
			  
              HashMap<Object, JsonObjectBuilder> collectorAvailObject = new HashMap<Object, JsonObjectBuilder>();

			  List<HashMap<String, String>> collectorAvailabilityEntry = TFADbUtlHelper.getIndexEntry(new String[][] 
					  { {"data_type", "collector_health"},
						{"status", ""},
						{"pid", ""},
						{"port", ""},
						{"version", ""},
						{"buildid", ""},
						{"hostname", ""} 
					  	}, true, 1000, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false);
			  
			  // A later collector_health record for the same host replaces the earlier one in the
			  // map.
			  for( HashMap<String, String> collectorAvailability :  collectorAvailabilityEntry) {

				  JsonObjectBuilder collectorAvailabilityBldr = factory.createObjectBuilder();
				  // Only a running collector reports PID, port, version and build id; any other
				  // status is reported alone.
				  if(collectorAvailability.get("status").equalsIgnoreCase("running")) {
					  ObjectBuilder.add(collectorAvailabilityBldr, "STATUS", collectorAvailability.get("status"));
					  ObjectBuilder.add(collectorAvailabilityBldr, "PID", collectorAvailability.get("pid"));
					  ObjectBuilder.add(collectorAvailabilityBldr, "PORT", collectorAvailability.get("port"));
					  ObjectBuilder.add(collectorAvailabilityBldr, "VERSION", collectorAvailability.get("version"));
					  ObjectBuilder.add(collectorAvailabilityBldr, "BUILDID", collectorAvailability.get("buildid"));					  
				  }else {
					  ObjectBuilder.add(collectorAvailabilityBldr, "STATUS", collectorAvailability.get("status"));	
				  }
				  collectorAvailObject.put(collectorAvailability.get("hostname"), collectorAvailabilityBldr);
			  }
			  
			  // Every tfa_health record gives one HEALTH entry.
			  List<HashMap<String, String>> tfaHealthEntry = TFADbUtlHelper.getIndexEntry(new String[][] 
					  { {"data_type", "tfa_health"}
					  	}, true, 1000, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), true);

			  if (tfaHealthEntry != null ) {
				  for( HashMap<String, String> tfaHealth : tfaHealthEntry) {
					  JsonObjectBuilder tfaHealthBldr = factory.createObjectBuilder();
					  ObjectBuilder.add(tfaHealthBldr, "HOSTNAME", tfaHealth.get("hostname"));
					  // These fields must hold integers. Any other value throws
					  // NumberFormatException, which ends the call in the outer catch with no JSON
					  // file written.
					  ObjectBuilder.add(tfaHealthBldr, "REPOSITORY_STATUS", Integer.parseInt(tfaHealth.get("repository_status")));
					  ObjectBuilder.add(tfaHealthBldr, "REPOSITORY_PCT_USED", Integer.parseInt(tfaHealth.get("repository_pct_used")));
					  ObjectBuilder.add(tfaHealthBldr, "HANDLER_STATUS", Integer.parseInt(tfaHealth.get("dduHandler")));
					  ObjectBuilder.add(tfaHealthBldr, "EXCEPTIONS_STATUS", Integer.parseInt(tfaHealth.get("exceptions_status")));
					  ObjectBuilder.add(tfaHealthBldr, "SCANNER_STATUS", Integer.parseInt(tfaHealth.get("scanner_status")));
					  //get collector availability and set it up
					  ObjectBuilder.add(tfaHealthBldr, "COLLECTOR", collectorAvailObject.get(tfaHealth.get("hostname")));
					  healthBdr.add(tfaHealthBldr);
				  }
			  }
			  tfaBldr.add("HEALTH", healthBdr);
			  ObjectBuilder.add(builder, "TFA", tfaBldr);
			  
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Completed section \"DATABASE\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");

			  //json structure for Service Status
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Starting section \"SERVICE\".");

			  JsonArrayBuilder serviceParent = factory.createArrayBuilder();
			  // All service resources. Each distinct name is then looked up host by host.
			  List<HashMap<String, String>> serviceAvailabilityEntry = TFADbUtlHelper.getIndexEntry(new String[][] 
					  { {"data_type", "crs_resource"},
						{"hostname", ""},
						{"type", "ora.service.type"},
						{"name", ""},
						{"state", ""},
						{"internal_state", ""},
						{"pluggable_database", ""}
						}, true, 1000, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false);
			  
			  HashMap<String, Object> servicesListSet = new HashMap<String, Object>(); //list of unique service names
			  for( HashMap<String, String> serviceAvailability :  serviceAvailabilityEntry) { 
				  String serviceResourceName = serviceAvailability.get("name");
				  // The pattern captures the word between "ora." and the next dot, so
				  // ora.db1.svc1.svc gives db1.
				  String serviceDbName = TFADbUtlHelper.getFirstGroup("ora\\.(\\w+)\\..*", serviceResourceName);
				  if(!servicesListSet.containsKey(serviceResourceName)) {
				  servicesListSet.put(serviceResourceName, "inc");
				  JsonObjectBuilder serviceIndividual = factory.createObjectBuilder();
				  ObjectBuilder.add(serviceIndividual, "NAME", serviceResourceName);
				  ObjectBuilder.add(serviceIndividual, "DATABASE", serviceDbName);	
				  JsonArrayBuilder serviceChild = factory.createArrayBuilder();
				   // Every host is looked up. A host with no record for the service adds no STATUS
				   // entry.
				   for( String hostnameForService :  listOfHosts) {
				   JsonObjectBuilder jsonServiceNode = factory.createObjectBuilder();
				   List<HashMap<String, String>> nodeResourceAvailability = TFADbUtlHelper.getIndexEntry(new String[][] 
						  {
						  	{"data_type", "crs_resource"},
						  	{"hostname", hostnameForService},
						  	{"type", "ora.service.type"},
						  	{"name", serviceResourceName},
						  	{"state", ""},
							{"internal_state", ""},
						  	{"pluggable_database", ""}
						  	} , true, 1000, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false);
				   	  for( HashMap<String, String> nodeAvailability :  nodeResourceAvailability) {
				   		  String serviceState = "";
				   		  boolean serviceOnline = ONLINE;
				   		  serviceState = nodeAvailability.get("state");
				   		  // ONLINE anywhere in the state, in any case, makes the service online;
				   		  // everything else is reported OFFLINE.
				   		  if (Pattern.compile(Pattern.quote("ONLINE"), Pattern.CASE_INSENSITIVE).matcher(serviceState).find()) {
					    	  serviceState = "ONLINE";
				   		      serviceOnline = ONLINE;
					      }else {
					    	  serviceState = "OFFLINE";
					    	  serviceOnline = OFFLINE;
					      }

                          setBlackoutStatusFor("service" , nodeAvailability);
				   		  // Service ora.db1.svc1.svc on host2 in domain sub.dom gives
				   		  // SERVICE:ora.db1.svc1.svc:host2.sub.dom.
				   		  String serviceAvailKey = "SERVICE:" + serviceResourceName + ":" + nodeMap.get(hostnameForService);
					      // Collections are made only for services on this host, and only when
					      // this key was ONLINE on an earlier call. A service first seen offline
					      // is only recorded.
					      if(doCollectionStatus && serviceState.equalsIgnoreCase("OFFLINE") && hostnameForService.equals(Global.myhostname)) {
					    	  TFACLogger.isalogger.debug("Possible Mini Collection Required for Service: " + serviceAvailKey);

					    	  if(miniCollectionDisabled == 0 && availabilityStatus.containsKey(serviceAvailKey) && availabilityStatus.get(serviceAvailKey) == ONLINE) {
					    		  TFACLogger.isalogger.info("Adding Mini Collection for Service: " + serviceAvailKey);
					    		  TFAMiniCollector collector = new TFAMiniCollector(null, localCollectionId, "SERVICE",currentCollection);
					    		  if (collectionDate == null ) {collectionDate = Calendar.getInstance().getTime();}
					    		  
					    		  // Finds an instance of the service's database whose last_server
					    		  // is this host and passes its SID. The SID stays empty when
					    		  // there is none.
					    		  List<HashMap<String, String>> serviceDBInstance = TFADbUtlHelper.getIndexEntry(
									  new String[][]{
										  {"data_type", "db_instance"},
										  {"last_server", hostnameForService},
										  {"oracle_sid", ""},
										  {"db_unique_name", serviceDbName}
										  }, true, 1, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false); 
					    		  
					    		  String sid = "";
					    		  if ((serviceDBInstance != null) && (serviceDBInstance.size() > 0) && serviceDBInstance.get(0).containsKey("oracle_sid")) {
					    			  	sid = serviceDBInstance.get(0).get("oracle_sid");
					    		  	}
					    		  // Reuses the local listener names gathered in the LSNR section,
					    		  // so that section must run first.
					    		  collector.setListeners(LocalListenerList);
						    	  collector.setOracleSidInst(sid);
						    	  collector.setDatabase(serviceDbName);
						    	  
					    		  TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
					    		  collector.start();
					    		  workers.add(collector);
					    		  collectionStarted = 1;
					    	  }
					      }
					      // Stored for every host, not only this one, so a remote service's state
					      // is also tracked.
					      availabilityStatus.put(serviceAvailKey, serviceOnline ? ONLINE : OFFLINE );
						  
					      TFACLogger.isalogger.debug("Availability Status for Service: " + serviceAvailKey + " state: " + serviceOnline);

						  ObjectBuilder.add(jsonServiceNode, "BLACKOUT", blackoutStatus);
						  ObjectBuilder.add(jsonServiceNode, "BLACKOUT_COMMENT", blackoutComment);
					      ObjectBuilder.add(jsonServiceNode, "NODE", nodeMap.get(hostnameForService));
					      ObjectBuilder.add(jsonServiceNode, "STATE", serviceState);
					      serviceChild.add(jsonServiceNode);
				   	  } //list of services on a particular node
				  } //end of services expanded per node

				  ObjectBuilder.add(serviceIndividual , "STATUS", serviceChild);
				  serviceParent.add(serviceIndividual);
				  }
			  }

			  ObjectBuilder.add(builder, "SERVICE", serviceParent);
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Completed section \"SERVICE\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");

			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Starting section \"Disk_Status\".");

			  JsonArrayBuilder diskObject = factory.createArrayBuilder();
			  // Disk records with filesystem, used percentage and mount point.
			  List<HashMap<String, String>> diskStatusList = TFADbUtlHelper.getIndexEntry(new String[][]{
					  {"data_type", "server_disk"},
					  {"hostname", blankHost},
					  {"filesystem", ""},
					  {"used_percent", ""},
					  {"mountpoint", ""},
					  }, 
				   			true, 1000, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false);
			  // Becomes 1 when any mount point is above the disk threshold in this call.
			  int diskEventStatus = 0;
			  currDiskSignature = 0;
			  for(HashMap<String, String> diskRegister : diskStatusList) {
				  String mountPoint = diskRegister.get("mountpoint");
	              setBlackoutStatusFor("OS" , diskRegister);
				  long realDiskUsedThreshold = -1;
				  JsonObjectBuilder diskStatus = factory.createObjectBuilder();
				  try {
					  // 85% becomes 85. An unparsable value gives -1.
					  realDiskUsedThreshold = Long.parseLong(diskRegister.get("used_percent").replace("%", ""));
				  } catch (NumberFormatException e) {
					  realDiskUsedThreshold = -1; //failed to get content
				  }
				  // Only a value strictly above the configured threshold counts as a breach.
				  if(Long.compare(realDiskUsedThreshold, Global.getDiskThreshold()) > 0) { //check if disk threshold breached
					  diskEventStatus = 1;
					  fileSystems.add(mountPoint);
					  //disk signature sums the hash codes of the breaching mount points
					  if (currDiskSignature == 0 ) {currDiskSignature = mountPoint.hashCode();}
					  else {
						  // A sum is order-independent, so the same set of breaching mount points
						  // gives the same signature whatever order the records arrive in, and each
						  // mount point counts. 0 means no mount point breached in this run.
						  currDiskSignature = currDiskSignature + mountPoint.hashCode();
					  }
				  }
				  ObjectBuilder.add(diskStatus, "Disk_Name", diskRegister.get("filesystem")); 
				  ObjectBuilder.add(diskStatus, "MOUNT_POINT", mountPoint);
				  ObjectBuilder.add(diskStatus, "USED_PERCENT", realDiskUsedThreshold);
				  ObjectBuilder.add(diskStatus, "BLACKOUT", blackoutStatus);
				  ObjectBuilder.add(diskStatus, "BLACKOUT_COMMENT", blackoutComment);
				  diskObject.add(diskStatus);
			  }
			  
			  // doCollectionStatus is the value from the last blackout lookup, which is the last
			  // disk record's lookup when there are any.
			  if(diskEventStatus != 0 && doCollectionStatus) {
				  // Counts consecutive calls with a breach, and assumes Global.thresholdCounters
				  // already holds a disk entry. With 3 samples, breaches in three calls give 1, 2
				  // and 3, and the third marks the disk sub-metric and restarts the count at 0.
				  int disk_lockout = Global.thresholdCounters.get("disk");
				  disk_lockout++;
				  if( disk_lockout >= Global.getDiskSamples()) {
					  metricStatus.get("disk").setMetricStatus("disk", true);
					  disk_lockout = 0;
				  }
				  Global.thresholdCounters.put("disk", disk_lockout);
			  } else {
				  // A call with no breach, or with collection blocked by a blackout, resets the
				  // count and clears both the sub-metric and the trigger latch.
				  Global.thresholdCounters.put("disk", 0);
				  metricStatus.get("disk").setMetricStatus("disk", false);
				  metricStatus.get("disk").resetStatus();
			  }
			  
			  TFACLogger.isalogger.debug("TelemetryHandler prevDiskSignature = " + prevDiskSignature);
			  TFACLogger.isalogger.debug("TelemetryHandler currDiskSignature = " + currDiskSignature);

			  if( currDiskSignature == 0 )  {
				  // With no breach the stored signature is cleared, so the same set breaching
				  // again later counts as new.
				  prevDiskSignature = 0;
			  }
			  
			  //only collect again when the set of breaching mount points changed
			  if( metricStatus.get("disk").isTriggering() && prevDiskSignature != currDiskSignature) {
				// The latch is reset right after disk is added, so isTriggering fires again next
				// call. The signature check is what stops a repeat until the breaching set
				// changes. /u01 and /u02 breaching give the same sum in any order, while adding
				// /u03 changes it and allows a new collection.
				TFACLogger.isalogger.debug("Adding disk to minicollection");
		    	osThreshold.add("disk");
		    	metricStatus.get("disk").resetStatus();
		    	prevDiskSignature = currDiskSignature;
		      }
			  
			  ObjectBuilder.add(builder, "Disk_Status", diskObject); //Add Disk status

			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Completed section \"Disk_Status\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");

			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Starting section \"OS_UTILIZATION\".");

			  JsonObjectBuilder osUtilization = factory.createObjectBuilder();

			  // hostname is the second row, which is replaced by the long name for a retry when
			  // the first query finds nothing.
			  String[][] cpuSearchQuery = new String[][]{
				  {"data_type", "server_cpu"},
				  {"hostname", hostName},
				  {"pct_user", ""},
				  {"pct_sys", ""},
				  {"pct_wio", ""},
				  {"pct_idle", ""},
				  {"pct_util", ""},
				  {"run_queue_size", ""},
				  {"load_average", ""} 
				  };
			  
			  List<HashMap<String, String>> serverCpuList = TFADbUtlHelper.getIndexEntry(cpuSearchQuery, true, 1);
			  String osHostName;
			  // A null result skips both the retry and the CPU block. An empty one retries with
			  // the long host name. osHostName ends as the name used last and also selects the
			  // memory record.
			  if ((serverCpuList != null ) && serverCpuList.size() == 0) {
				  //retry with long host name
				  osHostName = hostNameLong;
				  cpuSearchQuery[1][1] = osHostName;
				  serverCpuList = TFADbUtlHelper.getIndexEntry(cpuSearchQuery, true, 1);
			  } else {
				  osHostName = hostName;
			  }
			  
			  if (serverCpuList != null &&serverCpuList.size() != 0) {
				  HashMap<String, String> serverCpuRecord = serverCpuList.get(0);
				  double loadAvgOneMinDouble = -1;
				  double loadAvgFiveMinDouble = -1;
				  double loadAvgFifteenMinDouble = -1;
				  String loadAvgRecord = serverCpuRecord.get("load_average");
				  TFACLogger.isalogger.debug("LoadAvg Record From Lucene:" + loadAvgRecord);
				  if(loadAvgRecord != null && loadAvgRecord.length() > 0) {
					  loadAvgRecord.replace(" ","");
					  TFACLogger.isalogger.debug("LoadAvg Record From Lucene Spaces Removed:" + loadAvgRecord);

					  // Expects exactly three comma-separated values such as 1.50,0.80,0.30. Any
					  // other count leaves all three load averages at -1. parseDouble ignores
					  // surrounding spaces, so 1.50, 0.80, 0.30 parses too.
					  String loadAvgArray[] = loadAvgRecord.split(",");
					  TFACLogger.isalogger.debug("Split " + loadAvgArray.length + " Records from loadAvg:" + loadAvgRecord);

	 				  if (loadAvgArray.length == 3 ) {
						  try {
							  loadAvgOneMinDouble = Double.parseDouble(loadAvgArray[0]);
						  } catch (NumberFormatException e) {
							         loadAvgOneMinDouble = -1;
						  }	   				
						  TFACLogger.isalogger.debug("loadAvgOneMin: " + loadAvgOneMinDouble);
						  try {
							  loadAvgFiveMinDouble = Double.parseDouble(loadAvgArray[1]);
						  } catch (NumberFormatException e) {
							   loadAvgFiveMinDouble = -1;
						  }	   				
						  TFACLogger.isalogger.debug("loadAvgFiveMin: " + loadAvgFiveMinDouble);
	
							 try {
								 loadAvgFifteenMinDouble = Double.parseDouble(loadAvgArray[2]);
							 } catch (NumberFormatException e) {
								 loadAvgFifteenMinDouble = -1;
							 }	   				
							 TFACLogger.isalogger.debug("loadAvgFifteenMin: " + loadAvgFifteenMinDouble);
	 				  }
				  }
				  
				  // Each CPU percentage must be a whole number. A decimal such as 12.5 throws
				  // NumberFormatException and is reported as -1.
				  String number = serverCpuRecord.get("pct_user");
				  long longValue = -1;
				  try {
			            longValue = Long.parseLong(number); // Parse user cpu
			        } catch (NumberFormatException e) {
			            longValue = -1;
			        }
				  number = serverCpuRecord.get("pct_sys");
				  long longValueSys = -1;
				  try {
					  longValueSys = Long.parseLong(number); // Parse sys cpu
				  } catch (NumberFormatException e) {
					  longValueSys = -1;
				  }
				  number = serverCpuRecord.get("pct_wio");
				  long longValueWio = -1;
				  try {
					  longValueWio = Long.parseLong(number); // Parse iowait cpu
				  } catch (NumberFormatException e) {
					  longValueWio = -1;
				  }
				  number = serverCpuRecord.get("pct_idle");
				  long longValueIdle = -1;
				  try {
					  longValueIdle = Long.parseLong(number); // Parse idle cpu
				  } catch (NumberFormatException e) {
					  longValueIdle = -1;
				  }
				  number = serverCpuRecord.get("pct_util");
				  long longValueUtil = -1;
				  try {
					  longValueUtil = Long.parseLong(number); // Parse Utilization Cpu
				  } catch (NumberFormatException e) {
					  longValueUtil = -1;
				  }

				  // User, system and I/O wait breach when above their thresholds and idle when
				  // below; CPU_UTIL is reported but not checked. These helpers only set cpu
				  // sub-metrics and never touch osThreshold.
				  checkCpuThreshold(longValue, "cpuusr", osThreshold, "gt");
				  checkCpuThreshold(longValueSys, "cpusys", osThreshold, "gt");
				  checkCpuThreshold(longValueWio, "cpuio", osThreshold, "gt");
				  checkCpuThreshold(longValueIdle, "cpuidle", osThreshold, "lt");
				  
				  TFACLogger.isalogger.debug(metricStatus.get("cpu").toString());
				  // Adds cpu only on the call in which some cpu sub-metric has newly become true.
				  if(metricStatus.get("cpu").isTriggering()) {
					  //Add it to OS Section of Minicollection
					  osThreshold.add("cpu");
					  TFACLogger.isalogger.debug("Adding cpu to miniCollection");
				  }
				  
				  ObjectBuilder.add(osUtilization, "CPU_USR", longValue);
				  ObjectBuilder.add(osUtilization, "CPU_SYS", longValueSys);
				  ObjectBuilder.add(osUtilization, "CPU_IOWAIT", longValueWio);
				  ObjectBuilder.add(osUtilization, "CPU_IDLE", longValueIdle);
				  ObjectBuilder.add(osUtilization, "CPU_UTIL", longValueUtil);
				  
				  number = serverCpuRecord.get("run_queue_size");
				  long longValueRunQueue = -1;
				  try {
					  longValueRunQueue = Long.parseLong(number); // Parse run queue size
				  } catch (NumberFormatException e) {
					  longValueRunQueue = -1;
				  }
				  
				  ObjectBuilder.add(osUtilization, "RUN_QUEUE_SIZE", longValueRunQueue);
				  ObjectBuilder.add(osUtilization, "LOAD_AVG_1MIN", loadAvgOneMinDouble);
				  ObjectBuilder.add(osUtilization, "LOAD_AVG_5MIN", loadAvgFiveMinDouble);
				  ObjectBuilder.add(osUtilization, "LOAD_AVG_15MIN", loadAvgFifteenMinDouble);				  

	 			  } //end of if (server cpu was valid & not null)
				  
				  // Memory record for the host name the CPU lookup settled on. It is looked up
				  // even when no CPU record was found.
				  List<HashMap<String, String>> mem = TFADbUtlHelper.getIndexEntry(new String[][]{
					  {"data_type", "server_memory"},
					  {"hostname", osHostName},
					  {"total_memory", ""},
					  {"free_memory", ""},
					  {"swap_total", ""},
					  {"swap_free", ""}
					  }, 
				  			true, 1);
				  HashMap<String, String> serverMemList = new HashMap<String, String>();
				  if (mem != null && mem.size() != 0) {
					  serverMemList =  mem.get(0);
					  double memoryUtilization = -1;
					  double memFreeUtilization = -1;
					  double memSwapUtilization = -1;
					  double memSwapFreeUtilization = -1;
					  double memUtlVal = -1;
					  double memUtlPct = -1; 
					  String number1 = serverMemList.get("total_memory");
					  try {
				        	// Values end in " kB", which is stripped before parsing; an unparsable
				        	// value gives -1.
				        	memoryUtilization = Double.parseDouble(number1.replace(" kB", ""));
				        } catch (NumberFormatException e) {
				        	memoryUtilization = -1;
				        }
					  number1 = serverMemList.get("free_memory");
					  try {
				        	memFreeUtilization = Double.parseDouble(number1.replace(" kB", ""));
				        } catch (NumberFormatException e) {
				        	memFreeUtilization = -1;
				        }
					  number1 = serverMemList.get("swap_total");
					  try {
				        	memSwapUtilization = Double.parseDouble(number1.replace(" kB", ""));
					  } catch (NumberFormatException e) {
						  memSwapUtilization = -1;
				      }
					  number1 = serverMemList.get("swap_free");
					  try {
				        	memSwapFreeUtilization = Double.parseDouble(number1.replace(" kB", ""));
					  } catch (NumberFormatException e) {
						  memSwapFreeUtilization = -1;
				      }
					  // Total 16000000 kB and free 4000000 kB give 12000000 used, 0.75, 7500 after
					  // scaling and rounding, and 75.0 percent. A zero total does not throw:
					  // double division gives NaN or infinity before rounding.
					  memUtlVal = (memoryUtilization - memFreeUtilization);
					  memUtlPct = Math.round((memUtlVal/memoryUtilization ) * 10000.0 ) / 100.0; //percent rounded to 2 decimals
					    //Swap Used percent
					  double memSwapUtlPct = Math.round(((memSwapUtilization - memSwapFreeUtilization) / memSwapUtilization ) * 10000.0 ) / 100.0;
					  // The used percentages breach when above their thresholds; free memory, swap
					  // total and swap free breach when below.
					  checkMemThreshold(memUtlPct, "memutl", osThreshold, "gt");
					  checkMemThreshold(memFreeUtilization, "memfree", osThreshold, "lt");				
					  checkMemThreshold(memSwapUtilization, "memswaptotal", osThreshold, "lt");
					  checkMemThreshold(memSwapFreeUtilization, "memswapfree", osThreshold, "lt");
					  checkMemThreshold(memSwapUtlPct, "memswaputl", osThreshold, "gt");
					  
					  TFACLogger.isalogger.debug(metricStatus.get("memory").toString());
					  // Adds memory only on the call in which some memory sub-metric has newly
					  // become true.
					  if(metricStatus.get("memory").isTriggering()) {
						  //Add it to OS Section of Minicollection
						  osThreshold.add("memory");
						  TFACLogger.isalogger.debug("Adding memory to miniCollection");						  
					  }					  
					  
				      ObjectBuilder.add(osUtilization, "MEM_TOTAL_KB", memoryUtilization);
					  ObjectBuilder.add(osUtilization, "MEM_FREE_KB", memFreeUtilization);
					  ObjectBuilder.add(osUtilization, "MEM_USED_PERCENT", memUtlPct);
					  ObjectBuilder.add(osUtilization, "MEM_SWAP_TOTAL_KB", memSwapUtilization);
					  ObjectBuilder.add(osUtilization, "MEM_SWAP_FREE_KB", memSwapFreeUtilization);
					  ObjectBuilder.add(osUtilization, "MEM_SWAP_USED_PERCENT", memSwapUtlPct);
				  }

				  // The OS blackout lookup uses the memory record, or an empty map when there was
				  // none. Its result sets the OS BLACKOUT fields and decides whether the OS
				  // collection below may run.
				  setBlackoutStatusFor("OS" , serverMemList);
				  ObjectBuilder.add(osUtilization, "BLACKOUT", blackoutStatus);
				  ObjectBuilder.add(osUtilization, "BLACKOUT_COMMENT", blackoutComment);
				  ObjectBuilder.add(builder, "OS_UTILIZATION", osUtilization);	  			  
				  
				  // One OS collection covers all triggered metrics, and the breaching mount points
				  // from the disk section are passed along too.
				  if(miniCollectionDisabled == 0 && doCollectionStatus &&  osThreshold.size() > 0) {
					  TFAMiniCollector collector = new TFAMiniCollector(null, localCollectionId, "OS",currentCollection);
					  if (collectionDate == null ) {collectionDate = Calendar.getInstance().getTime();}
					  if(osThreshold.size() > 0) collector.setOsAlerts(osThreshold);
					  if(fileSystems.size() > 0) collector.setFileSystems(fileSystems);
					  TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
					  collector.start();
					  workers.add(collector);
					  collectionStarted = 1;
				  }
				  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Completed section \"OS_SECTION\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");

			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Starting section \"Dynamic Incidents\".");
			  // Cleared once for all four components, so incidents then holds the selected events
			  // of every component.
			  incidents.clear();
			  JsonArrayBuilder incidentObject = factory.createArrayBuilder();
			  ArrayList<String> componentList = new ArrayList<String>();
			  componentList.add("dbaasapi");
			  componentList.add("CHA");
			  componentList.add("ATP");
			  componentList.add("RHPFPE");
			  for (String incidentComponent: componentList) {
				  TFACLogger.isalogger.debug("Checking for Dynamic incidents for component: " + incidentComponent);
				  // getIncidents returns the array it was given, so this assignment keeps one
				  // array that gathers the events of all components.
				  incidentObject = getIncidents(new String[][]
						{	{"data_type", "event"}, 
							{"hostname", ""}, 
							{"component", incidentComponent},
							{"from", prevTimeStampStr}, 
							{"to", currTimeStampStr}, 
							{"name", ""},
							{"chaincidentstate", ""},
							{"content", ""}, 
							{"source", ""},
							{"timestamp", ""},
							{"source_path", ""},
							{"source_type", ""},
							{"alertlevel", ""}, //urgency
							{"database", ""},
							{"instance", ""},
							{"pdbname", ""},
							{"t2target", ""},
							{"t2value", ""},
							{"t2tag", ""},
							{"collectionid", ""}
						},incidentObject,	factory, "DYN");
			  }
			  
			  // No CRS condition here. doCollectionStatus was already applied to each event inside
			  // getIncidents.
			  if(miniCollectionDisabled == 0 && incidents.size() > 0) {
				  TFACLogger.isalogger.debug("Dynamic Incidents requiring Mini Collection Found: " + incidents.size());
				  TFAMiniCollector collector = new TFAMiniCollector(incidents, localCollectionId, "DYNAMIC",currentCollection);
				  if (collectionDate == null ) {collectionDate = Calendar.getInstance().getTime();}
				  TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
				  collector.start();
				  workers.add(collector);
				  addEventsToMetadata(incidents);
				  incidents.clear();
				  collectionStarted = 1;
			  }else {
				  TFACLogger.isalogger.debug("No Dynamic Incidents requiring Mini Collection Found");
			  }
			  ObjectBuilder.add(builder, "INCIDENTS", incidentObject);
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Completed section \"Dynamic Incidents\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Starting section \"Build Cstate\".");		  
			
			  // Log files of cstate transactions newly reported in this call. A non-empty set
			  // triggers a CSTATE collection.
			  Set<String> cstateLogs = new HashSet<String>();
			  JsonArrayBuilder cstateBdr =  factory.createArrayBuilder();
			  JsonObjectBuilder cstateBldr = factory.createObjectBuilder();

			  List<HashMap<String, String>> cstateAvailabilityEntry =  TFADbUtlHelper.getIndexEntry(new String[][] 
					  { 	{"data_type", "cstate"},
							{"id", ""},
							{"msg", ""},
							{"object", ""},
							{"ts", ""},
							{"status", ""},
							{"err", ""},
							{"outputfile", ""},
							{"errmsg", ""},
							{"patchnum", ""},
							{"patch_homes", ""},
							{"action", ""},
							{"operation", ""},
							{"logfile", ""},
							{"module", ""}
					    },
					   true, 1000, indexCache, new CaseInsensitiveWhitespaceAnalyzer(), false);

			  // 0 means the last reported transaction id is not yet known in memory. It is then
			  // read from this host's cstate_reported record, first by short and then by long host
			  // name.
			  if(Global.lastCstateTxn == 0 ) {
				  //get last reported cstate transaction from lucene
				  TFACLogger.isalogger.debug("Retrieving date for last cstate sent to telemetry from Lucene");
				  // The hostname value is the second row and is replaced for the retry.
				  String[][] cstateRepCriteria = { {"data_type", "cstate_reported"}, 
						   							 {"hostname", hostName}, 
						   							 {"id", ""}
				  									};
				  List<HashMap<String, String>> latestIndexedCState = TFADbUtlHelper.getIndexEntry(cstateRepCriteria, true, 1);
				  if (latestIndexedCState != null && latestIndexedCState.size() == 0) {
					  TFACLogger.isalogger.debug("Trying again with Long Hostname");
					  cstateRepCriteria[1][1] = hostNameLong;
					  latestIndexedCState = TFADbUtlHelper.getIndexEntry(cstateRepCriteria, true, 1);
				  }
				  if (latestIndexedCState != null && latestIndexedCState.size() != 0) {
					  TFACLogger.isalogger.debug("Retrieved Record for last Cstate Indexed");
					  String lastCstate =  latestIndexedCState.get(0).get("id");
					  if (lastCstate == null) lastCstate = "0";
					  TFACLogger.isalogger.debug("Last Cstate Inxdexed: " + lastCstate);
					    // Only raises the in-memory id; a stored id at or below it is ignored.
					    if (Integer.valueOf(lastCstate).intValue() > Global.lastCstateTxn ) {
						  TFACLogger.isalogger.debug("Resetting Global.lastCstateTxn to : " + Integer.valueOf(lastCstate));
						  Global.lastCstateTxn = Integer.valueOf(lastCstate);
					  }else {
						  TFACLogger.isalogger.debug("Last Cstate record " + lastCstate + " less than Global " + Global.lastCstateTxn);
					  }
				  }	  
				  
			  }  else {
				  TFACLogger.isalogger.debug("lastCstateTxn from Global: " + Global.lastCstateTxn);
			  }
			  
			  if (cstateAvailabilityEntry != null ) {
				  cstateAvailabilityEntry.forEach((cstateEntry) -> {
					   // Transactions above Global.lastCstateTxn are added, and that value moves
					   // to each added id. Entries must therefore arrive in ascending order: after
					   // id 12 is added, a later entry with id 11 in the same list is skipped.
					   String txnId=cstateEntry.get("id");
					   String msg=cstateEntry.get("msg");
					   String object=cstateEntry.get("object");
					   // ts is in seconds and is multiplied by 1000 when turned into a Date.
					   long currTs = Long.valueOf(cstateEntry.get("ts"));
					   String status=cstateEntry.get("status");
					   String errmsg=cstateEntry.get("errmsg");
					   String action=cstateEntry.get("action");
					   String operation=cstateEntry.get("operation");
					   String logfile=cstateEntry.get("logfile");
					   String module=cstateEntry.get("module");
					   //only transactions not reported yet are added
					   if(Integer.valueOf(txnId).intValue() > Global.lastCstateTxn) {
						   TFACLogger.isalogger.debug("TXN: " + txnId + " Added to telemetry");
						   ObjectBuilder.add(cstateBldr, "TXN_ID", txnId);
						   ObjectBuilder.add(cstateBldr, "MODULE", module);
						   ObjectBuilder.add(cstateBldr, "OBJECT", object);
						   ObjectBuilder.add(cstateBldr, "ACTION", action);
						   ObjectBuilder.add(cstateBldr, "OPERATION", operation);
						   ObjectBuilder.add(cstateBldr, "ERRMSG", errmsg);
						   ObjectBuilder.add(cstateBldr, "MESSAGE", msg);
						   ObjectBuilder.add(cstateBldr, "LOGFILE", logfile);
						   ObjectBuilder.add(cstateBldr, "STATUS", status);
						   Date txnDate = new Date(currTs * 1000);
						   ObjectBuilder.add(cstateBldr, "TIME", customFormat.format(txnDate));
						   cstateBdr.add(cstateBldr);
						   //set it so I can avoid duplicate updates
						   Global.lastCstateTxn = Integer.valueOf(txnId);
						   cstateLogs.add(logfile);
					   } else {
						   TFACLogger.isalogger.debug("TXN: " + txnId + " Not Added to telemetry - Already reported");
					   }
				});
			  }
			  // Needs only a collection directory; no blackout or CRS condition applies here.
			  if (miniCollectionDisabled == 0 && !cstateLogs.isEmpty()) {
				  TFACLogger.isalogger.debug("CSTATE is requiring Mini Collection Found:" + cstateLogs.size());
				  TFAMiniCollector collector = new TFAMiniCollector(null, localCollectionId, "CSTATE",currentCollection);
				  if (collectionDate == null ) {collectionDate = Calendar.getInstance().getTime();}
				  TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
				  collector.setCstateLogs(cstateLogs);
				  collector.start();
				  workers.add(collector);
				  collectionStarted = 1;				
			  }
			  
			  ObjectBuilder.add(builder, "CSTATE", cstateBdr);
			  
	          //Add last txn added to telemetry to lucene
			  HashMap<String, String> cStateLuceneEntry = new HashMap<String, String>();
			  // Stores the highest reported id, so a later call whose in-memory id is 0 can resume
			  // from it.
			  cStateLuceneEntry.put("data_type", "cstate_reported");
			  cStateLuceneEntry.put("timestamp", timestampStr);
			  cStateLuceneEntry.put("hostname", Global.myhostname);
			  cStateLuceneEntry.put("id", String.valueOf(Global.lastCstateTxn));

			  // The duplicate search ignores timestamp and id, so it finds this host's existing
			  // record whatever id it holds. The first match is deleted before the new record is
			  // indexed.
			  List<String> removeCfromCheckForDuplicate = new ArrayList<String>();
			  removeCfromCheckForDuplicate.add("timestamp");
			  removeCfromCheckForDuplicate.add("id");

			  //replace the previous record of this host, then index the new one
			  try {
				  HashMap<String, String> cStateLuceneEntrySearchDup = new HashMap<String, String>(cStateLuceneEntry);
				  removeCfromCheckForDuplicate.forEach((value) -> {
	                 cStateLuceneEntrySearchDup.remove(value);	  
				  });
			  		if (TFADbUtlHelper.existsIndexEntry(cStateLuceneEntrySearchDup)) {
			  			List<HashMap<String, String>> resourcesToDeleteTmp = TFADbUtlHelper.getIndexEntry(cStateLuceneEntrySearchDup, false, 1);
			  			TFADbUtlHelper.deleteDocument(resourcesToDeleteTmp.get(0));
			  		} 
				  if (TFADbUtlHelper.indexFields(cStateLuceneEntry)) {
					  TFACLogger.isalogger.debug("Record indexed: " +cStateLuceneEntry.toString());
				  }
				  else {
					  TFACLogger.isalogger.debug("Unable to index record : " + cStateLuceneEntry.toString());
				  } 
			  } catch(Exception e) {
				  TFACLogger.isalogger.debug("Exception while indexing record" +cStateLuceneEntry.toString()+" " +e.toString(), 1);
			  }			  
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Completed section \"Build Cstate\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Starting section \"Mini Collection\".");
			  
			  // When any collector started, the document carries the collection id and a zip
			  // thread starts. Otherwise the id is empty and the directory made earlier is
			  // removed.
			  if(collectionStarted != 0) {
				   ObjectBuilder.add(builder, "telemetrycollectionid", collectionId);
					 try {
						 // Removes an earlier zip with the same minute stamp.
						 Files.deleteIfExists(new File(zipFile).toPath());
						 //zip the mini collection in a separate thread once the collector threads finish
						 TFAZipMiniCollection  collection = new TFAZipMiniCollection(workers, localCollectionId, zipFile, metadata, collectionDate, collectionId);
						 // Again sets the process-wide default uncaught-exception handler before
						 // the zip thread starts.
						 TFAZipMiniCollection.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
						 collection.start();
					 }catch(Exception e) { 
						 e.printStackTrace();
					 }
			  } else {
				  ObjectBuilder.add(builder, "telemetrycollectionid", "");
				  // File.delete removes a directory only when it is empty, which holds here since
				  // no collector was started in this call.
				  localCollectionIdDir.delete();
			  }
			  TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + minutesStamp  + ".json . Completed section \"Mini Collection\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");

			  //json finished, push it out
			  JsonObject jsonObj = builder.build();
			  try {
			  //delete old file so the new one gets a fresh creation time
			  Files.deleteIfExists(new File(jsonFile).toPath());
			  }catch (Exception e) {
			  TFACLogger.isalogger.info("TelemetryHandler Exception new file, delete if exists ... " + e.getMessage());
			  e.printStackTrace();
			  }
			  // A failed write makes the returned text name "null".
			  if (!JSONUtil.writeJson(jsonObj, jsonFile)) jsonFile = "null";
			  else {
			   File f = new File(jsonFile);
			   //update file last modified time to the telemetry timestamp
			   f.setLastModified(NowUTC.getTime());
			  }
           
		  }catch (Exception e){
			  TFACLogger.isalogger.info("TelemetryHandler Exception ... " + e.getMessage());
			  e.printStackTrace(); 
			  // nothing was written, so no file is named
			  jsonFile = "null";
		  }
		  TFACLogger.isalogger.info("End - Generating Telemetry " + "telemetry_" + minutesStamp  + ".json (" + new Date() + ") to " + jsonFile + ".Total time taken : " + Utilities.elapsedTime(startTime) + " seconds.");
	          
		  // The caller receives a message string, not a bare path.
		  return "JsonFile to generate " + jsonFile;
	}

    /**
     * Finds a blackout that applies to the target type and record fields through the blackout
     * hierarchy, and stores the result in the three shared fields: status true, a comment in the
     * form "Target <t> : <event> - <reason> ", and whether collections are still allowed. With no
     * match it clears the status and comment and allows collection. Callers read the fields right
     * after the call, so no other blackout lookup may run in between.
     */
    private static void setBlackoutStatusFor(String targetType, HashMap<String, String> targetInformation)
    {
        Blackout.BlackoutInformation blackoutTarget = BlackoutHierarchy.getInstance().findCascadeBlackout(targetType,
    		  														           										 targetInformation);
        if(blackoutTarget != null) {
    	   blackoutStatus = true;
    	   blackoutComment = "Target " + blackoutTarget.getTarget() + " : ";
           blackoutComment += blackoutTarget.getEvent() + " - " + blackoutTarget.getReason() + " ";
     	   doCollectionStatus = blackoutTarget.doCollection();
        } else {
           blackoutStatus = false;
           blackoutComment ="";
           doCollectionStatus = true;
        }
    }

    /**
     * Has the same effect on the shared fields as setBlackoutStatusFor, but looks the blackout up
     * by event for an incident record. Each outcome is logged to the handler logger together with
     * the record fields.
     */
    private static void setBlackoutStatusForIncidents(String targetType, HashMap<String, String> targetInformation)
    {
        Blackout.BlackoutInformation blackoutTarget = BlackoutHierarchy.getInstance().findCascadeBlackoutByEvent(  targetType,
        																							             targetInformation);
        if(blackoutTarget != null) {
     	   TFACLogger.handlerlogger.debug("Telemetry: For Incident Type - " + targetType + " RecordInfo: " +
     			   						  targetInformation.toString() + " a Blackout Event was found - " + 
     			   						  "Type: " + blackoutTarget.getTargetType() + " Target: " + blackoutTarget.getTarget() +
						                  " Event: " + blackoutTarget.getEvent() + ".");
    	   blackoutStatus = true;
    	   blackoutComment = "Target " + blackoutTarget.getTarget() + " : ";
           blackoutComment += blackoutTarget.getEvent() + " - " + blackoutTarget.getReason() + " ";
     	   doCollectionStatus = blackoutTarget.doCollection();
        } else {
     	   TFACLogger.handlerlogger.debug("Telemetry: For Incident Type - " + targetType + " RecordInfo: " +
     			   						  targetInformation.toString() + " no Blackout was found.");
           blackoutStatus = false;
           blackoutComment ="";
           doCollectionStatus = true;
        }
    }

    /**
     * Turns a criteria table into the map form. Each row's first cell is the key and its second
     * cell the value, and a repeated key keeps the value of its last row.
     */
    private static void setBlackoutStatusFor(String targetType, String[][]targetInformation)
    {
    	HashMap<String, String> convertInfo = new HashMap<String, String>();
    	for(int i = 0; i < targetInformation.length; i++)
    		convertInfo.put(targetInformation[i][0], targetInformation[i][1]);
    	setBlackoutStatusFor(targetType, convertInfo);
    }

	/**
	 * Queries up to 1000 event records with the given criteria and appends one JSON object per
	 * event to incidentArray, which it returns so calls can be chained into one array. For each
	 * event it sets the incident type and severity: from the tag, or from component and name, for
	 * DYN; otherwise from Global.dbUtlIncidentTypeList. It then runs the incident blackout lookup.
	 * The event map is added to the static incidents list when collection is allowed and the
	 * mapped component is neither CHA nor RHPFPE. Callers clear incidents before the call and read
	 * it afterwards.
	 */
	private static JsonArrayBuilder getIncidents( String[][] fields, JsonArrayBuilder incidentArray, 
			   JsonBuilderFactory factory, String targetType)
	{
		String luceneHostnameType = "hostname";
		String luceneComponentType = "component";
		String luceneNameType = "name";
		String luceneContentType = "content";
		String luceneSourcePathType = "source_path";
		String luceneSourceTypeType = "source_type";
		String luceneAlertLevelType = "alertlevel";
		String luceneTimestampType = "timestamp";
		String luceneChaStateType = "chaincidentstate";
		String collectionType = "collectionid";
		String luceneInstanceType = "instance";  //for multi-instance for database
		String luceneDBType = "database"; //for multi-database
		String luceneTarget2Type = "t2target"; //for multi-Target2
		String luceneTarget2TypeValue = "t2value"; //for multi-Target2 value
		String luceneTarget2Tag = "t2tag"; //for multi-Target2 value
		String cha_incidentState = "";
		String dataString = "" , contentString="",component="", timestamp = "";
		String collectionId = "";
		String errorTypeSign = "ERRORS";
		String source_path = "";
		String source_type = "";
		String t2target = null;
		String t2value = null;
		String t2tag = null;
		String database = null;
		String instance = null;
		String pdbname = null;
		// The last event written to the output; continuation records attach to it.
		HashMap<String, String> prevRecord = null;
		List<HashMap<String, String>> indexEntry = TFADbUtlHelper.getIndexEntry(
				fields, true, 1000);
		// Events are handled in the order the index returns them, and the continuation matching
		// below depends on that order.
		for (HashMap<String, String> hashMap : indexEntry) {
			TFACLogger.isalogger.debug("Processing returned event Fields: " + hashMap);
			JsonObjectBuilder json = factory.createObjectBuilder();
			// Upper-cased because the name forms part of the DYN type and of the mapping key.
			dataString = hashMap.get(luceneNameType).toUpperCase();
			component = hashMap.get(luceneComponentType);
			contentString = hashMap.get(luceneContentType);
			String hostname = hashMap.get(luceneHostnameType);
			database = hashMap.get(luceneDBType);
			instance = hashMap.get(luceneInstanceType);
			pdbname = hashMap.get("pdbname");
			t2target = hashMap.get(luceneTarget2Type);
			t2value = hashMap.get(luceneTarget2TypeValue);
			t2tag = hashMap.get(luceneTarget2Tag);
			source_path = hashMap.get(luceneSourcePathType);
			source_type = hashMap.get(luceneSourceTypeType);
			
			String alertLevel = hashMap.get(luceneAlertLevelType);
			timestamp = hashMap.get(luceneTimestampType);
			collectionId = hashMap.get(collectionType);
			cha_incidentState = hashMap.get(luceneChaStateType);

			//An "Incident details in" record only attaches its incident file to the previous matching event
			if ((Pattern.compile(Pattern.quote("Incident details in"), Pattern.CASE_INSENSITIVE).matcher(contentString))
				.find()) {
				// Skipped unless the previous event has the same timestamp, component and
				// instance. An RDBMS event for instance i1 at time t, followed by a details record
				// with the same t, component and i1, gets the file. A details record with no such
				// predecessor is dropped.
				if(prevRecord == null || !prevRecord.get(luceneTimestampType).equals(timestamp) || !prevRecord.get(luceneComponentType).equals(component) || !prevRecord.get(luceneInstanceType).equals(hashMap.get(luceneInstanceType))) continue;
				//Extract Path
				Pattern tmpPattern = Pattern.compile("Incident details in: (.*)");
				// The text after "Incident details in: " becomes incidentfile on the previous
				// event's map. When that event was selected for collection, the same map object is
				// in incidents, so the collector receives the file path too.
				Matcher matchpattern = tmpPattern.matcher(contentString);
				if (matchpattern.find())
				{
					String incidentFile = matchpattern.group(1);
					TFACLogger.isalogger.debug("Adding incident file to previous event " + incidentFile);
					prevRecord.put("incidentfile", incidentFile.trim());
				}
				continue;
			}
			
			// A missing or empty component is treated as UNK in the output and in the mapping key.
			if(component == null || (component != null && component.length() == 0))  component = "UNK";
			
			// Only RDBMS events carry an INSTANCE field.
			if (component != null && component.equalsIgnoreCase("RDBMS") && hashMap.get(luceneInstanceType) != null) ObjectBuilder.add(json, "INSTANCE", hashMap.get(luceneInstanceType));
			
			ObjectBuilder.add(json, "INCIDENT", contentString);
			if (null != collectionId) ObjectBuilder.add(json, "COLLECTION_ID", collectionId);
			try {
				// Converts the 17-digit timestamp to the JSON time layout. An unparsable one is
				// logged and INCIDENT_TIME is left out.
				ObjectBuilder.add(json, "INCIDENT_TIME", customFormat.format(dateFormat.parse(timestamp)));
			} catch (ParseException e) {
				TFACLogger.isalogger.info("TelemetryHandler Exception INCIDENT TIME ... " + e.getMessage());
				e.printStackTrace();
			}
			String component1 = "";
			String error = "";
			String type = "";
			Integer severityVal = 0;
			if (targetType.equals("DYN"))
			{
				component1 = component;
				// Component CHA with name NODE:CPU and no t2tag gives type ERRORS.CHA.NODE.CPU. A
				// t2tag, when present, is used as the type as it stands.
				error = contentString;
				//incident type is derived from component and name unless a tag is given
				if (null == t2tag) {type = errorTypeSign + "." + component.toUpperCase() + "." + dataString.replaceAll(":",".").toUpperCase();}
				else {type = t2tag; }
 				// alertlevel must be an integer for DYN events. Otherwise Integer.valueOf throws
 				// out of this method, and generateJson ends in its outer catch.
 				severityVal = Integer.valueOf(alertLevel);
				if (null != t2target) ObjectBuilder.add(json, "T2TARGET", t2target);
				if (null != t2value) ObjectBuilder.add(json, "T2VALUE", t2value);
				JsonObjectBuilder targetBuilder = factory.createObjectBuilder();
				
				// Events without a hostname are attributed to this host.
				if (null == hostname) hostname = Global.myhostname;
				ObjectBuilder.add(targetBuilder, "hostname", hostname);
				if (null != database) ObjectBuilder.add(targetBuilder, "dbname", database);
				if (null != instance) ObjectBuilder.add(targetBuilder, "instance", instance);
				if (null != pdbname) ObjectBuilder.add(targetBuilder, "pdbname", pdbname);
				// Home path and home type are added only for RHPFPE events.
				if(component.equalsIgnoreCase("RHPFPE")) {
					if (null != source_path) ObjectBuilder.add(targetBuilder, "homepath", source_path);
					if (null != source_type) ObjectBuilder.add(targetBuilder, "home_type", source_type);
				}
				ObjectBuilder.add(json, "TARGET", targetBuilder);
				TFACLogger.isalogger.debug("Component: " + component1 + " Error: " + error + " Type: " + type + " Severity: " + severityVal);
			}  else {
				//look up incident details by component and name, then by component, then the default
				TFACLogger.isalogger.debug("Processing Mapped Incident: ");
				// Component X with name NAME1 tries X:NAME1, then X:X, then UNK:UNK. The UNK:UNK
				// entry must be present, since the getters below are called on the result.
				TFADbUtlIncidentTypeList incidentTypeList = Global.dbUtlIncidentTypeList.get(component + ":" + dataString);
				if ( incidentTypeList == null ) {
					incidentTypeList = Global.dbUtlIncidentTypeList.get(component + ":" + component);
					if (incidentTypeList == null)	incidentTypeList = Global.dbUtlIncidentTypeList.get("UNK" + ":" + "UNK");
				}
				component1 = incidentTypeList.getIncComponent();
				error = incidentTypeList.getIncError();
				type = incidentTypeList.getIncType();
				severityVal = incidentTypeList.getIncSeverity();
			}

			// Overwrites the shared blackout fields for this event, which is why callers read
			// their own blackout before calling here.
			setBlackoutStatusForIncidents(targetType , hashMap);

			ObjectBuilder.add(json, "INCIDENT_TYPE", type);
			ObjectBuilder.add(json, "SEVERITY", severityVal.intValue());
			ObjectBuilder.add(json, "ACTION", "<action_tag>");
			// CHA events also report their incident state when present.
			if (component.equalsIgnoreCase("CHA") && (null != cha_incidentState))	ObjectBuilder.add(json, "STATE", cha_incidentState);
			
			ObjectBuilder.add(json, "BLACKOUT", blackoutStatus);
			ObjectBuilder.add(json, "BLACKOUT_COMMENT", blackoutComment);
			// CHA and RHPFPE events are reported but never collected for. The check uses the
			// mapped component, which for DYN events is the raw one.
			if(doCollectionStatus && (!component1.equalsIgnoreCase("CHA") && !component1.equalsIgnoreCase("RHPFPE"))) incidents.add(hashMap);
           	// Assigned only for events written to the array, so a continuation record never
           	// becomes prevRecord.
           	prevRecord = hashMap;
			incidentArray.add(json);
		} 
		return incidentArray;
	}

	/**
	 * Appends the given events to the events list in metadata, creating that list on first use.
	 * The event references are copied into it, so clearing the caller's list afterwards leaves
	 * metadata intact.
	 */
	static private void addEventsToMetadata(List<HashMap<String, String>> currIncidents) {
		List<HashMap<String, String>> events;
		if(metadata.containsKey("events")) {
			events = (List<HashMap<String, String>>) metadata.get("events");
			events.addAll(currIncidents);
		}else {
			events = new ArrayList<HashMap<String,String>>();
			events.addAll(currIncidents);
		}
		metadata.put("events", events);
	}
	
	/**
	 * Logs the thread name and message of an uncaught exception and prints the stack trace. It is
	 * installed as the default handler before collector and zip threads start.
	 */
	private final static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			TFACLogger.isalogger.error("Exception in Thread " + t.getName() + ". Message : " + e.getMessage());
			e.printStackTrace();
    	}
	}
	
	/**
	 * Decides whether one backup flag counts as a hit and, after enough consecutive hits, adds
	 * thresholdName to dbBackupThreshold. samples and threshold come from Global for each check
	 * name. A hit needs a known value (not -1), a value different from the configured threshold,
	 * and an allowed previous value. Counters live in Global.thresholdCounters under name:db,
	 * latch at -1 once they reach samples, and go back to 0 on any non-hit. The current value is
	 * always stored as the previous value for the next call.
	 */
	private static void checkDbBackupThreshold(String dbname, String thresholdName, int backupstatus, Set<String> dbBackupThreshold ) {
		int samples = 0;
		int threshold = 0;
		int counter = 0;
		boolean checkThreshold = false;
		if(thresholdName != null)
		TFACLogger.isalogger.debug("Checking Backup Thresholds DB: " + dbname +" for :" +  thresholdName + " status: " + backupstatus);
		if (thresholdName.equals("cdbbackupstatus")) {
			  samples = Global.getCdbBackupSamples();
			  threshold = Global.getCdbBackupStatus();
		 } else if (thresholdName.equals("cdbbackupmissing")) {
			  samples = Global.getCdbBackupMissingSamples();
			  threshold = Global.getCdbBackupMissing();
		 } else if (thresholdName.equals("arcbackupstatus")) {
			  samples = Global.getArcBackupSamples();
			  threshold = Global.getArcBackupStatus();
		 } else if (thresholdName.equals("arcbackupmissing")) {
			  samples = Global.getArcBackupMissingSamples();
			  threshold = Global.getArcBackupMissing();
		 } else {
			 TFACLogger.isalogger.info("Not a valid threshold check:'" + thresholdName + "'");
		     return;
		 }
		//Check previous status before counting a threshold hit
		if  (thresholdName.equals("cdbbackupstatus") || thresholdName.equals("arcbackupstatus") ) {
			// Status checks count only when the previous value is unknown or 1; missing checks
			// count only when it is unknown or not 1. cdbbackupstatus going from 1 to 0, with
			// samples 1 and threshold 1, counts 1, reaches samples, adds the alert and latches the
			// counter at -1.
			if ((backUpPrevStatus.containsKey(thresholdName + ":" +dbname)) && backUpPrevStatus.get(thresholdName + ":" +dbname) != 1) checkThreshold = false;
			else checkThreshold = true;
		} else if (thresholdName.equals("arcbackupmissing") || thresholdName.equals("cdbbackupmissing") ) {
			if (backUpPrevStatus.containsKey(thresholdName + ":" +dbname) && backUpPrevStatus.get(thresholdName + ":" +dbname) == 1) checkThreshold = false;
				else checkThreshold = true;
		}
		TFACLogger.isalogger.debug("samples: " + samples );
		TFACLogger.isalogger.debug("threshold: " + threshold );
		if (backupstatus != -1 && backupstatus != threshold && checkThreshold) {
	        // An absent counter starts from 0.
	        if (Global.thresholdCounters.get(thresholdName + ":" +dbname) != null) counter = Global.thresholdCounters.get(thresholdName + ":" + dbname);
			// A latched -1 is not incremented, so the alert is added once until a non-hit resets
			// the counter.
			if(counter != -1) counter++;
			TFACLogger.isalogger.debug("Threshold hit for " + thresholdName + " : " + backupstatus + " Times: " + counter + " Samples: " + samples);		
			if(counter != -1 && counter >= samples) { //we have hit the sample
				dbBackupThreshold.add(thresholdName); 
				counter = -1; //-1 stops further counting until the status resets
			}
			Global.thresholdCounters.put(thresholdName + ":" + dbname, counter);
		} else {
			Global.thresholdCounters.put(thresholdName + ":" + dbname, 0); //undo
		}
		backUpPrevStatus.put(thresholdName + ":" + dbname, backupstatus);
		TFACLogger.isalogger.debug("Backup Prev Status set to name: " + thresholdName + " dbunq: " + dbname + " status" + backupstatus);
	}

	/**
	 * Counts consecutive calls in which a CPU metric breaches its threshold under the given
	 * comparison, keeping the count in Global.thresholdCounters under the metric name, which must
	 * already hold an entry. Reaching samples marks the sub-metric true on the cpu MetricStatus
	 * and restarts the count; a non-breach resets the count and marks it false. With threshold 90,
	 * samples 3 and gt, values 95, 96 and 97 give counts 1, 2 and 3, and the third sets cpuusr
	 * true. A fourth value of 98 counts 1 while the sub-metric stays true.
	 */
	private static void checkCpuThreshold(long metricVal, String thresholdName, Set<String> osThreshold, String operation ) {
		int samples = 0;
		int threshold = 0;
		int counter = 0;

		if (thresholdName.equals("cpuusr")) {
			  threshold = Global.getCpuUsrThreshold();
			  samples = Global.getCpuUsrSamples();
		 } else if (thresholdName.equals("cpusys")) {
			  threshold = Global.getCpuSysThreshold();
			  samples = Global.getCpuSysSamples();
		 } else if (thresholdName.equals("cpuio")) {
			  threshold = Global.getCpuIoThreshold();
			  samples = Global.getCpuIoSamples();
		 } else if (thresholdName.equals("cpuidle")) {
			  threshold = Global.getCpuIdleThreshold();
			  samples = Global.getCpuIdleSamples();
		 } else {
			 TFACLogger.isalogger.info("Not a valid threshold check:'" + thresholdName + "'");
		     return;
		 }
		 
		 if (compareThreshold(metricVal, threshold, operation)) {
	        counter = Global.thresholdCounters.get(thresholdName);
			 counter++;
			TFACLogger.isalogger.debug("Threshold hit for " + thresholdName + " : " + threshold + " MetricValue: " + metricVal +
							  " Times: " + counter + " Samples: " + samples + " Compare: " + operation);
			if(counter >= samples) { //we have hit the sample
				counter = 0; 
				metricStatus.get("cpu").setMetricStatus(thresholdName, true);
			}
			Global.thresholdCounters.put(thresholdName, counter);
		} else {
			Global.thresholdCounters.put(thresholdName, 0); //undo
			//Back to normal
			metricStatus.get("cpu").setMetricStatus(thresholdName, false);
		}
	}

	/**
	 * Same counting as checkCpuThreshold, applied to the five memory metrics on the memory
	 * MetricStatus, with the metric value as a double.
	 */
	private static void checkMemThreshold(double metricVal, String thresholdName, Set<String> osThreshold, String operation ) {
		int samples = 0;
		int threshold = 0;
		int counter = 0;

		if (thresholdName.equals("memutl")) {
			  threshold = Global.getMemoryUtlThreshold();
			  samples = Global.getMemoryUtlSamples();
		 } else if (thresholdName.equals("memfree")) {
			  threshold = Global.getMemFreeThreshold();
			  samples = Global.getMemFreeSamples();
		 } else if (thresholdName.equals("memswaptotal")) {
			  threshold = Global.getMemSwapTtlThreshold();
			  samples = Global.getMemSwapTtlSamples();
		 } else if (thresholdName.equals("memswapfree")) {
			  threshold = Global.getMemSwapFreeThreshold();
			  samples = Global.getMemSwapFreeSamples();
		 } else if (thresholdName.equals("memswaputl")) {
			  threshold = Global.getMemSwapUtlThreshold();
			  samples = Global.getMemSwapUtlSamples();
		 }else {
			 TFACLogger.isalogger.info("Not a valid threshold check:'" + thresholdName + "'");
		     return;
		 }
		 
		 if (compareThreshold(metricVal, threshold, operation)) {
	        counter = Global.thresholdCounters.get(thresholdName);
			 counter++;
			TFACLogger.isalogger.debug("Threshold hit for " + thresholdName + " : " + threshold + " MetricValue: " + metricVal +
							  " Times: " + counter + " Samples: " + samples + " Compare: " + operation);
			if(counter >= samples) { //we have hit the sample
				metricStatus.get("memory").setMetricStatus(thresholdName, true);
				counter = 0;
			}
			Global.thresholdCounters.put(thresholdName, counter);
		} else {
			Global.thresholdCounters.put(thresholdName, 0); //undo
			//Go back to normal
			metricStatus.get("memory").setMetricStatus(thresholdName, false);
		}
	}

	
	/**
	 * Compares a metric with an integer threshold: lt and gt are strict, eq is exact, the names
	 * ignore case, and any other operation gives false. Double.compare treats NaN as larger than
	 * every number, so a NaN metric passes gt and fails lt.
	 */
	private static boolean compareThreshold(double metricVal, int threshold, String operation) {
		boolean result = false;
		if (operation.equalsIgnoreCase("lt") ) {
			result = (Double.compare(metricVal, threshold) < 0);
		} else if (operation.equalsIgnoreCase("gt") ) {
			result = (Double.compare(metricVal, threshold) > 0);
		} else if (operation.equalsIgnoreCase("eq") ) {
			result = (Double.compare(metricVal, threshold) == 0);
		} else {
			result = false;
		}
		return result;
	}	

	/**
	 * Long form of the comparison, with the int threshold widened to long. Metric 95 against
	 * threshold 90 with gt gives true. A -1 from an unparsable value passes lt for any threshold
	 * above -1.
	 */
	private static boolean compareThreshold(long metricVal, int threshold, String operation) {
		boolean result = false;
		if (operation.equalsIgnoreCase("lt") ) {
			result = (Long.compare(metricVal, threshold) < 0);
		} else if (operation.equalsIgnoreCase("gt") ) {
			result = (Long.compare(metricVal, threshold) > 0);
		} else if (operation.equalsIgnoreCase("eq") ) {
			result = (Long.compare(metricVal, threshold) == 0);
		} else {
			result = false;
		}
		return result;
	}	

	/**
	 * Trigger state of one metric group: a map of sub-metric flags plus a latch. isTriggering
	 * reports true only on the first call after some sub-metric turned true, until all flags turn
	 * false or resetStatus clears the latch.
	 */
	private static class MetricStatus {
		
		/**
		 * The latch: true once a trigger has been reported and not reset since.
		 */
		private Boolean status;
		
		/**
		 * Maps each sub-metric name to its breached flag, as set by the threshold helpers.
		 */
		private HashMap<String, Boolean> metrics;
		
		public MetricStatus() {
			metrics = new HashMap<String, Boolean>();
			status = false;
		}
		
		/**
		 * Clears only the latch, not the sub-metric flags, so the next isTriggering reports again
		 * if any flag is still true.
		 */
		public void resetStatus() {
			status = false;
		}
		
		/**
		 * Replaces the flag of one sub-metric; a new name adds an entry.
		 */
		public void setMetricStatus(String subMetric, Boolean metricStatus) {
			metrics.put(subMetric, metricStatus);
		}
		
		//true only on the transition into a breached state
		public boolean isTriggering() {
			// With some flag true on four calls in a row it returns true, false, false, false. If
			// all flags go false in between, the next true flag triggers again. With no
			// sub-metrics set it returns false.
			boolean currentStatus = false;
			for(String submetric : metrics.keySet()) {
				currentStatus |= metrics.get(submetric); 
			}
			
			if(currentStatus == false) {
				status = false;
				TFACLogger.isalogger.debug("Metric Status- setting status to false");
			}else {
				currentStatus = currentStatus && status == false;
				if(currentStatus) {
					TFACLogger.isalogger.debug("Metric Status- setting status to true");
					status = true;
				}
			}
			
			return currentStatus;
		}
		
		/**
		 * A status line followed by one line per sub-metric in map iteration order, used in debug
		 * logs.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("Status: " ).append(status);
			
			for(String submetric : metrics.keySet()) {
				sb.append("\n").append(submetric).append(": ").append(metrics.get(submetric));
			}
			
			return sb.toString();
		}
	}
}
