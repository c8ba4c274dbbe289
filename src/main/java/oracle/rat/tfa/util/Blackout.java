/*
 * Keeps per-host blackout records in a Berkeley DB JE store, nested as host, then target type,
 * then target name, then event, with type, target and event keys upper-cased on the way in. It
 * also decides whether an incoming event or availability alert falls under one of those records.
 * add and delete change single events inside a transaction and prune levels that become empty,
 * while removeExpired sweeps every host and drops events whose end lies more than four hours in
 * the past. The print methods serialize records as "!"-separated fields joined by "_TFANEWLINE_".
 * updateNode parses that form back through add, which is how syncBlackoutInCluster exchanges
 * blackouts with every other node. The static size counter is shared: add and delete adjust it and
 * removeExpired overwrites it with a recount of host entries.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.BlackoutEntityDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.BlackoutEntity;
import oracle.rat.tfa.entity.BlackoutEvent;
import oracle.rat.tfa.entity.BlackoutTarget;
import oracle.rat.tfa.entity.BlackoutTargetType;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Blackout class with main functions to take care of all the pieces
 * related with blackout.
 */
public class Blackout
{
    /**
     * Count of host entries in the blackout store; add raises it when it builds a new host entity,
     * delete lowers it when it removes one, and removeExpired replaces it with its own recount.
     */
    public static int size = 0;
    /**
     * Known target type names, written in upper case, the same form add uses for type keys; filled
     * once by the static block below.
     */
    public static Set<String> blackoutTypes = new HashSet<String>();
    static
    {
        blackoutTypes.add("HOST");
        blackoutTypes.add("CRS");
        blackoutTypes.add("ASM");
        blackoutTypes.add("ASMDG");
        blackoutTypes.add("APX");
        blackoutTypes.add("IOS");
        blackoutTypes.add("DATABASE");
        blackoutTypes.add("LISTENER");
        blackoutTypes.add("SERVICE");
        blackoutTypes.add("OS");
        blackoutTypes.add("PDB");
        blackoutTypes.add("DBBACKUP");
        blackoutTypes.add("PDB_TABLESPACE");
        blackoutTypes.add("DB_TABLESPACE");
    }

    /**
     * Adds the given events to the blackout of a host, creating the host entry if needed.
     * 
     * @param host
     * @param type
     * @param targetName
     * @param events, this could be a comma separated values
     * @param startDate
     * @param endDate
     * @param reason
     * @param doCollection
     * @return true once the Blackout is added
     */
    public static boolean add(String host, String type, String targetName, String events, Date startDate, Date endDate, String reason, boolean doCollection)
    {
        boolean added = false;
        Transaction txn = null;
        // Type, target and events are upper-cased so that the lookups in delete, isValidBlackout
        // and the getNonExpired methods, which upper-case too, find the same keys. type and events
        // must not be null, since both are dereferenced before the try block and a null would
        // throw to the caller instead of returning false.
        String targetType = type.toUpperCase();

        if (targetName != null)
        {
            targetName = targetName.toUpperCase();
        }

        if (events != null)
        {
            events = events.toUpperCase();
        }


        // Each event name gets its own BlackoutEvent sharing the same dates, reason and collection
        // flag; the map is keyed by name, so a name repeated in the list keeps one entry.
        Map<String, BlackoutEvent> bevents = new HashMap<String, BlackoutEvent>();
        if (events.indexOf(",") != -1)
        {
            // Example: "cpu, ora-600" becomes the keys "CPU" and "ORA-600" after trimming, while a
            // single name with no comma is stored exactly as given, untrimmed.
            String[] eventList = events.split(",");

            for (String eventObj : eventList)
            {
                bevents.put(eventObj.trim(), new BlackoutEvent(eventObj.trim(), startDate, endDate, reason, doCollection));
            }
        }
        else
        {
            bevents.put(events, new BlackoutEvent(events, startDate, endDate, reason, doCollection));
        }

        // This target wraps all parsed events; it is inserted as it stands only when the host has
        // no entry for this target name yet.
        BlackoutTarget blackoutTarget = new BlackoutTarget(targetName, bevents);

        try
        {
            // The read, merge and put run under one transaction so the host entity is replaced as
            // a whole; txn is set to null after commit so the catch block aborts only a
            // transaction that was never committed.
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            BlackoutEntityDA da = new BlackoutEntityDA();
            // Entities are keyed by host name; a missing entity means this is the host's first
            // blackout, so the full type, target and event nesting is built from scratch.
            BlackoutEntity bEntity = da.pIdx.get(host);
            if (bEntity == null)
            {
                Map<String, BlackoutTarget> targetNameToBeventsMap = new HashMap<String, BlackoutTarget>();
                targetNameToBeventsMap.put(targetName, blackoutTarget);
                Map<String, BlackoutTargetType> tt = new HashMap<String, BlackoutTargetType>();
                tt.put(targetType, new BlackoutTargetType(targetType, targetNameToBeventsMap));
                bEntity = new BlackoutEntity(host, tt);
                size++;
            }
            else
            {
                Map<String, BlackoutTargetType> targetTypes = bEntity.getTargetTypes();
                Map<String, BlackoutTarget> targets;
                if (targetTypes.containsKey(targetType))
                {
                    targets = targetTypes.get(targetType).getTargets();
                    if (targets.containsKey(targetName))
                    {
                        // Events merge into the existing target: a new name is added and an
                        // existing name is overwritten. Example: a stored CPU event ending at
                        // 10:00, re-added with an end of 12:00, keeps only the 12:00 window.
                        BlackoutTarget tobj = targets.get(targetName);
                        tobj.getEvents().putAll(bevents);
                        targets.put(targetName, tobj);
                    }
                    else
                    {
                        targets.put(targetName, blackoutTarget);
                    }

                }
                else
                {
                    targets = new HashMap<String, BlackoutTarget>();
                    targets.put(targetName, blackoutTarget);
                    targetTypes.put(targetType, new BlackoutTargetType(targetType, targets));
                }

                //put back the modified things in BlackoutEntity
                targetTypes.get(targetType).setTargets(targets);
                // The nested maps are handed back through the setters, the target map just above,
                // before put writes the entity; JE's persistence layer stores entity objects by
                // value, so edits reach the database only through that put.
                bEntity.setTargetTypes(targetTypes);
            }

            da.pIdx.put(txn, bEntity);
            txn.commit();
            txn = null;
            // added turns true only after commit, so a failure in get, put or commit leads to a
            // false return.
            added = true;

            TFACLogger.handlerlogger.info("Blackout Added : Host : " + host
                + ", Type : " + targetType
                + ", Target : " + targetName
                + ", Event : " + bevents.keySet());
        }
        catch (Exception ex)
        {
            // The exception is logged with its full stack trace and not rethrown; the caller sees
            // only the false return.
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));

            TFACLogger.handlerlogger.error("Blackout Add: An exception has been reach"
                + " - Message: " + ex.getMessage()
                + " StackTrace: " + errors.toString());

            if (txn != null)
            {
                txn.abort();
            }
        }

        return added;
    }

    /**
     * Removes one event from a host's blackout and cascades upward: an emptied target leaves its
     * type, an emptied type leaves the host, and a host with no types left is deleted from the
     * store, lowering size. A missing host, target or event changes nothing and returns false, and
     * the transaction is still committed with no writes in it.
     */
    public static boolean delete(String host, String type,String targetName,String eventName)
    {
        boolean removed = false;
        Transaction txn = null;

        // Same upper-casing as add, so the keys line up with what was stored.
        String targetType = type.toUpperCase();

        if (targetName != null)
        {
            targetName = targetName.toUpperCase();
        }

        if (eventName != null)
        {
            eventName = eventName.toUpperCase();
        }


        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            BlackoutEntityDA da = new BlackoutEntityDA();
            BlackoutEntity bEntity = da.pIdx.get(host);
            if (bEntity != null)
            {
                Map<String, BlackoutTargetType> targetTypes = bEntity.getTargetTypes();
                Map<String, BlackoutTarget> targets = targetTypes.get(targetType).getTargets();
                BlackoutTarget tobj = targets.get(targetName);
                if (tobj != null)
                {
                    TFACLogger.handlerlogger.debug("Blackout remove Target : "+ tobj.getTarget() +", Events : " + tobj.getEvents());
                    // Only an existing event starts the cascade; any other case skips straight to
                    // the commit.
                    if(tobj.getEvents().get(eventName)!= null)
                    {
                        tobj.getEvents().remove(eventName);
                        removed = true;
                        TFACLogger.handlerlogger.info("Blackout Removed : Type " + targetType
                            + ", Target : " + targetName
                            + ", Event : " + eventName
                            + ", Host " + host);

                        TFACLogger.handlerlogger.debug("Target : " + tobj.getTarget() + ", Event Size : "+tobj.getEvents().size() +" from Host " + host);

                        // Each level is checked for emptiness from the bottom up so that no empty
                        // target, type or host is left behind in the store.
                        if(tobj.getEvents().size() == 0)
                        {
                            TFACLogger.handlerlogger.info("Removed Target : " + tobj.getTarget() + " Type : " + targetType +" from Host " + host);
                            targets.remove(tobj.getTarget());
                        }
                        else
                        {
                            TFACLogger.handlerlogger.debug("Updated Target : " + tobj.getTarget() + " Type : " + targetType + " from Host " + host);
                            targets.put(tobj.getTarget(), tobj);
                        }


                        TFACLogger.handlerlogger.debug("Target Type : " + targetType +", Target Size : "+targets.size()+" from Host "+host);

                        if(targets.size() == 0)
                        {
                            TFACLogger.handlerlogger.info("Removed Type : " + targetType + " from Host "+ host);
                            targetTypes.remove(targetType);
                        }
                        else
                        {
                            TFACLogger.handlerlogger.debug("Updated Type : " + targetType + " from Host "+ host);

                            //put back the modified things in BlackoutEntity
                            targetTypes.get(targetType).setTargets(targets);
                        }

                        TFACLogger.handlerlogger.debug("Host : " + host + ", TargetTypes Size : " + targetTypes.size());					
                        // Deleting the host key, rather than putting an empty entity, keeps size
                        // in step with the number of host keys in the store.
                        if(targetTypes.size() == 0)
                        {
                            TFACLogger.handlerlogger.info("Removed Blackout Host : "+ host);
                            da.pIdx.delete(txn, host);
                            size--;
                        }
                        else
                        {
                            TFACLogger.handlerlogger.debug("Updated Blackout Host : "+host);
                            bEntity.setTargetTypes(targetTypes);
                            da.pIdx.put(txn, bEntity);    
                        }
                    }
                }
            }
            // The commit is reached on every path that does not throw, including when nothing
            // matched.
            txn.commit();
            txn = null;

        }
        catch (Exception ex)
        {
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));

            TFACLogger.handlerlogger.error("Blackout Delete: An exception has been reach"
                + " - Message: " + ex.getMessage()
                + " StackTrace: " + errors.toString());

            if (txn != null)
            {
                txn.abort();
            }
        }
        return removed;
    }

    /**
     * Rebuilds Global.blackoutHierarchy from the edge elements of tfactlblackouthierarchy.xml in
     * the resources folder under Properties.tfaHome, each src and dest attribute pair becoming one
     * edge of a new Graph. The graph is replaced before parsing starts, and on any failure it is
     * set to null instead of keeping the edges added so far.
     */
    @SuppressWarnings("rawtypes")
    private static void readBlackoutHierarchy()
    {
        try
        {
            Global.blackoutHierarchy = new Graph();
            File file = new File(Properties.tfaHome
                + File.separator
                + "resources"
                + File.separator
                + "tfactlblackouthierarchy.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // With this parser feature, parse fails on any document that carries a DOCTYPE
            // declaration, which rules out external entities and entity expansion; that failure
            // lands in the catch and leaves the hierarchy null.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);
            // normalize merges adjacent text nodes; only attributes are read below, so it has no
            // effect on the edges.
            doc.getDocumentElement().normalize();

            NodeList hierListNodes = doc.getElementsByTagName("edge");
            for (int temp = 0; temp < hierListNodes.getLength(); temp++)
            {
                Node nNode = hierListNodes.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element eElement = (Element) nNode;
                    // getAttribute returns an empty string for a missing attribute, so such an
                    // edge is added with an empty endpoint rather than skipped.
                    String src = eElement.getAttribute("src");
                    String dest = eElement.getAttribute("dest");
                    Global.blackoutHierarchy.addEdge(src, dest);
                    TFACLogger.handlerlogger.debug("Blackout ReadHierarchy: Adding edge src: " + src + " dest: " + dest);
                }
            }
        }
        catch (Exception e)
        {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            TFACLogger.isalogger.error("Global,"
                + " exception : "
                + e.getMessage()
                + " when reading BlackoutHierarchy."
                + " Stacktrace: "
                + errors.toString());
            Global.blackoutHierarchy = null;
        }
    }

    /**
     * For each TFA host other than this one, pulls its blackouts to replace the locally stored
     * copy, then pushes this host's own blackouts to it. The hierarchy is reloaded first. The
     * local string is built once before the loop, so every peer receives the same snapshot even
     * though records from earlier peers are merged locally meanwhile.
     */
    public static void syncBlackoutInCluster()
    {
        TFACLogger.handlerlogger.info("Blackout Sync: Starting Synchronization  ");
        readBlackoutHierarchy();
        try
        {
            // The marker prefix is what updateNode strips; with no local blackouts the string is
            // the marker alone.
            String localBlackouts = "_TFABLACKOUTSYNC_" + Blackout.printLocalBlackouts();
            // The try wraps the whole loop, so an exception for one peer ends the sync for all
            // peers after it.
            for (String node : TFAHost.getHostsInTFA())
            {
                if (!node.equals(Global.myhostname))
                {
                    TFACLogger.handlerlogger.info("Blackout Sync: Synchronizing node " + node);
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    // The peer's print output goes into sw and is read on the next line, before
                    // the second call writes more into the same pw.
                    RemoteUtil.performActionsInNode("print", pw, "blackout", "DONE", "FAIL", true, node);
                    // updateNode deletes whatever is stored under the peer's name, then re-adds
                    // the records from the reply.
                    Blackout.updateNode("_TFABLACKOUTSYNC_" + sw.toString(), node);
                    // Sends this node's snapshot to the peer, naming this host as the node the
                    // records come from.
                    RemoteUtil.performActionsInNode("update -info " + localBlackouts + " -nodes " + Global.myhostname, pw, "blackout", "DONE", "FAIL", false, node);
                }
            }
        }
        catch (Exception ex)
        {
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));

            TFACLogger.handlerlogger.error("Blackout Sync: An exception has been reach"
                + " - Message: " + ex.getMessage()
                + " StackTrace: " + errors.toString());
        }
    }

    /**
     * Replaces the blackouts stored for a node with the remote information received from it.
     */
    public static void updateNode(String remoteInfo, String hostname)
    {
        TFACLogger.handlerlogger.info("Blackout UpdateNode: Updating " + hostname + " remoteInfo: [" + remoteInfo + "]");
        // The pattern matches Date.toString(), which the print methods use when they append start
        // and end dates. Date.toString() writes English names whatever the default locale.
        DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

        // A null reply or one containing "Connection refused" returns before anything is deleted,
        // so the blackouts already stored for an unreachable peer are kept.
        if (remoteInfo == null)
        {
            return;
        }

        if (remoteInfo.contains("Connection refused"))
        {
            return;
        }   

        Transaction txn = null;

        try
        {
            // The deletion has its own transaction and commits before any record is re-added; each
            // add then commits on its own, so a failure partway leaves the host with just the
            // records added until then.
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            BlackoutEntityDA da = new BlackoutEntityDA();            
            BlackoutEntity bEntity = da.pIdx.get(hostname);
            if (bEntity!=null)
            {
                da.pIdx.delete(txn,hostname);
            }
            txn.commit();
            txn = null;
        }
        catch (Exception ex)
        {
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));

            TFACLogger.handlerlogger.error("Blackout UpdateNode:"
                + " An exception has been reach"
                + " - Message: " + ex.getMessage()
                + " StackTrace: " + errors.toString());

            if (txn != null)
            {
                txn.abort();
            }
        }

        // Once the marker is removed, an empty remainder means the peer reported no blackouts, and
        // the deletion above stands.
        remoteInfo = remoteInfo.replaceFirst("_TFABLACKOUTSYNC_", "");
        if (!remoteInfo.isEmpty())
        {
            String[] blackoutInfos = remoteInfo.split("_TFANEWLINE_");
            for (String blackoutInfo : blackoutInfos)
            {
                boolean docollection = false;
                // Fields by position are 0 type, 1 target, 2 event, 3 start, 4 end, 5
                // doCollection, 6 reason, 7 host, the order in which the print methods append
                // them. Example: "CRS!ALL!ALL!<start>!<end>!false!patching!node1" stores an ALL
                // event on target ALL of type CRS for node1.
                String[] blinfo = blackoutInfo.trim().split("!");
                // Only the exact text "true" turns collection on; anything else leaves it off.
                docollection = blinfo[5].equals("true") ? true : false;
                // Both dates default to now; if parsing fails they keep that value, and when only
                // the end fails the parsed start is kept with the end still set to now.
                Date start = new Date();
                Date end = new Date();

                try
                {
                    start = formatter.parse(blinfo[3]);
                    end = formatter.parse(blinfo[4]);
                }
                catch (ParseException pe)
                {
                    StringWriter errors = new StringWriter();
                    pe.printStackTrace(new PrintWriter(errors));

                    TFACLogger.handlerlogger.error("Blackout Update:"
                        + " An exception has been reach"
                        + " - Message: " + pe.getMessage()
                        + " StackTrace: " + errors.toString());
                }
               
                TFACLogger.handlerlogger.info("Blackout Update: Adding new Blackout for Host: " + blinfo[7]
                    +" Type: " + blinfo[0] + " Target: " + blinfo[1]
                    + " Event: " + blinfo[2]);

                // The record's own host field, not the hostname argument, picks the entity the
                // event is stored under.
                Blackout.add(blinfo[7], blinfo[0], blinfo[1], blinfo[2], start, end, blinfo[6], docollection);
            }
        }	

    }

    /**
     * Writes every blackout event of the given hosts as one line, each record
     * "type!target!event!start!end!doCollection!reason!host" and records joined by "_TFANEWLINE_";
     * dates go through Date.toString, the form updateNode parses. first spans all hosts, so no
     * separator leads the line, and nothing is printed when no host has events. A failed read for
     * one host is logged and the other hosts are still printed.
     */
    public static void printBlackouts(PrintWriter pw, List<String> hosts)
    {
        StringBuilder resultString = new StringBuilder("");
        boolean first = true;
        for (String otherHost : hosts)
        {
            try
            {
                // Each host is read without a transaction.
                BlackoutEntityDA da = new BlackoutEntityDA();
                BlackoutEntity bEntity = da.pIdx.get(otherHost);
                if(bEntity !=null)
                {
                    for (BlackoutTargetType bTargetType : bEntity.getTargetTypes().values())
                    {
                        for (BlackoutTarget bTarget : bTargetType.getTargets().values())
                        {
                            for (BlackoutEvent bEvent : bTarget.getEvents().values())
                            {
                                if (!first)
                                {
                                    resultString.append("_TFANEWLINE_");
                                }
                                resultString.append(bTargetType.getTargetType()).append("!");
                                resultString.append(bTarget.getTarget()).append("!");
                                resultString.append(bEvent.getEvent()).append("!");
                                resultString.append(bEvent.getStartDate()).append("!");
                                resultString.append(bEvent.getEndDate()).append("!");
                                resultString.append(bEvent.doCollection()).append("!");
                                resultString.append(bEvent.getReason()).append("!");
                                resultString.append(bEntity.getNode());
                                first = false;
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                StringWriter errors = new StringWriter();
                ex.printStackTrace(new PrintWriter(errors));

                TFACLogger.handlerlogger.error("Blackout PrintBlackouts: An exception has been reach"
                    + " - Message: " + ex.getMessage()
                    + " StackTrace: " + errors.toString());
            }
        }
        if (resultString.length() > 0)
        {
            pw.println(resultString.toString());
        }
    }

    /**
     * Builds the same record format as printBlackouts, but only for Global.myhostname, and returns
     * it instead of printing; the result is empty when there are no events or the read fails.
     */
    public static String printLocalBlackouts()
    {
        StringBuilder resultString = new StringBuilder("");
        boolean first = true;

        try
        {
            BlackoutEntityDA da = new BlackoutEntityDA();
            BlackoutEntity bEntity = da.pIdx.get(Global.myhostname);
            if (bEntity != null)
            {
                for (BlackoutTargetType bTargetType : bEntity.getTargetTypes().values())
                {
                    for (BlackoutTarget bTarget : bTargetType.getTargets().values())
                    {
                        for (BlackoutEvent bEvent : bTarget.getEvents().values())
                        {
                            if (!first)
                            {
                                resultString.append("_TFANEWLINE_");
                            }
                            resultString.append(bTargetType.getTargetType()).append("!");
                            resultString.append(bTarget.getTarget()).append("!");
                            resultString.append(bEvent.getEvent()).append("!");
                            resultString.append(bEvent.getStartDate()).append("!");
                            resultString.append(bEvent.getEndDate()).append("!");
                            resultString.append(bEvent.doCollection()).append("!");
                            resultString.append(bEvent.getReason()).append("!");
                            resultString.append(bEntity.getNode());
                            first = false;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));

            TFACLogger.handlerlogger.error("Blackout PrintLocalBlackouts: An exception has been reach"
                + " - Message: " + ex.getMessage()
                + " StackTrace: " + errors.toString());
        }
        return resultString.toString();
    }

    /**
     * The recount comes from removeExpired, which deletes expired events as it counts.
     */
    public static void setSize()
    {
        Blackout.removeExpired();
    }

    /**
     * Sweeps every host entity in one transaction, deleting expired events and pruning targets,
     * types and hosts left empty, then recounts size. Entities are read through a cursor with
     * READ_UNCOMMITTED; edits are made on the loaded objects through iterator remove and written
     * back with put or delete.
     */
    public static void removeExpired()
    {
        int tmpSize = 0;
        Transaction txn = null;
        EntityCursor<BlackoutEntity> cursor = null;
        try
        {
            txn=DbManager.getInstance().getEnvironment().beginTransaction(null,null);
            BlackoutEntityDA da = new BlackoutEntityDA();
            cursor = da.pIdx.entities();
            // The map iterators below are used for removal so that entries can be dropped while
            // each map is being walked.
            Iterator<BlackoutEntity> itr = cursor.iterator(LockMode.READ_UNCOMMITTED);

            Calendar calendar = Calendar.getInstance();
            Date currentDate = new Date();
            calendar.setTime(currentDate);
            // Example: at 14:30 the cutoff is 10:30, so an event that ended at 10:00 is removed,
            // while one that ended at 11:00 stays until a sweep after 15:00.
            calendar.add(Calendar.HOUR, -4);
            // only blackouts that ended more than 4 hours ago are removed
            Date currentTime = calendar.getTime();
            
            TFACLogger.handlerlogger.debug("Current Date [-4 Hours] for Expiry in Blackout : " + currentTime);

            while (itr.hasNext())
            {
                BlackoutEntity blckObj = itr.next();
                // An entity with no type map is deleted outright, and continue skips the count
                // below, so it is not counted.
                if (blckObj.getTargetTypes() == null)
                {
                    TFACLogger.handlerlogger.info("Removing Key " + blckObj.getNode()
                        + " from Blackout Entity as Target Type is null");
                    da.pIdx.delete(txn, blckObj.getNode());
                    continue;
                }

                Map<String, BlackoutTargetType> targetTypes = blckObj.getTargetTypes();
                Iterator<String> tt = targetTypes.keySet().iterator();
                while (tt.hasNext())
                {
                    BlackoutTargetType blTypeObj = targetTypes.get(tt.next());
                    Map<String, BlackoutTarget> targets = blTypeObj.getTargets();
                    Iterator<String> t = targets.keySet().iterator();
                    while (t.hasNext())
                    {
                        boolean blTargetChanged = false;
                        BlackoutTarget blObj = targets.get(t.next());
                        Map<String, BlackoutEvent> bevents = blObj.getEvents();
                        Iterator<String> bl = bevents.keySet().iterator();

                        while (bl.hasNext())
                        {
                            BlackoutEvent bevent = bevents.get(bl.next());
                            // after is strict, so an event ending exactly at the cutoff is kept
                            // for this sweep.
                            if (currentTime.after(bevent.getEndDate()))
                            {
                                TFACLogger.handlerlogger.info("Removing Expired Blackout - Hostname: " + blckObj.getNode()
                                        + " Type : " + blTypeObj.getTargetType()
                                        + ", Target " + blObj.getTarget()
                                        + ", Event " + bevent.getEvent()
                                        + ", End Date : " + bevent.getEndDate());

                                bl.remove();
                                blTargetChanged = true;
                            }

                        }

                        // Only a target that lost an event leads to any write; a host whose events
                        // are all current is never put.
                        if (blTargetChanged)
                        {
                            TFACLogger.handlerlogger.debug("RemoveExpired - Target : "+ blObj.getTarget() +", Events Size : " + bevents.size());

                            // Removing through the keySet iterator removes the entry from targets
                            // itself.
                            if(bevents.isEmpty())
                            {
                                t.remove();
                            }
                            else
                            {
                                // setEvents and setTargets receive the same map objects that were
                                // already edited in place.
                                targets.get(blObj.getTarget()).setEvents(bevents);
                            }

                            TFACLogger.handlerlogger.debug("RemoveExpired - Hostname: " + blckObj.getNode() + " Target Type : " +blTypeObj.getTargetType() + ", Target Size : " + targets.size());
                            if(targets.isEmpty())
                            {
                                TFACLogger.handlerlogger.debug("Removed Blackout Type in removeExpired : "+blTypeObj.getTargetType()+" Hostname: "+blckObj.getNode());
                                tt.remove();
                            }
                            else
                            {

                                TFACLogger.handlerlogger.debug("Updated Blackout Type in removeExpired : "+blTypeObj.getTargetType()+" Hostname: "+blckObj.getNode());
                                targetTypes.get(blTypeObj.getTargetType()).setTargets(targets);	
                            }

                            TFACLogger.handlerlogger.debug("RemoveExpired - Hostname: " + blckObj.getNode() + " Target Type size : " + targetTypes.size());
                            // Losing the last type deletes the whole host key rather than storing
                            // an empty entity.
                            if(targetTypes.isEmpty())
                            {
                                TFACLogger.handlerlogger.debug("Removed Blackout Entity in removeExpired :  Hostname: "+blckObj.getNode());
                                da.pIdx.delete(txn, blckObj.getNode());
                                tmpSize -= 1; 
                                continue;
                            }
                            TFACLogger.handlerlogger.debug("Updated Blackout Entity in removeExpired :  Hostname: "+blckObj.getNode());
                            // put runs after each changed target, so a host with several changed
                            // targets is written several times within the one transaction.
                            da.pIdx.put(txn, blckObj);
                        }

                    }
                }
                // counted once per host entry; a deleted one was taken off above
                tmpSize += 1; 
            }
            // The cursor is closed before the commit; on failure the catch closes it before
            // aborting.
            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
            TFACLogger.handlerlogger.debug("Blackout Size : "+tmpSize);	
        }
        catch (Exception ex)
        {
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));

            TFACLogger.handlerlogger.error("Blackout RemovedExpired: An exception has been reach"
                + " - Message: " + ex.getMessage()
                + " StackTrace: " + errors.toString());

            if (cursor != null)
            {
                cursor.close();
            }
            if (txn != null)
            {
                txn.abort();
            }
        }
        // size is set after the try, so a pass that failed still overwrites it with the count
        // reached so far.
        size = tmpSize;
    }

    /**
     * Returns whether mapEntity is a part of a valid blackout. 
     * It marks if there is non-expired blackout registered for 
     * the respective component/database the mapEntity corresponds to and the blackout is active when event alert or incident occurs. 
     * @param entity
     * @return boolean isValidBlackout 
     */
    public static boolean isValidBlackout(EventMapEntity entity)
    {
        boolean isValidBlackout = false;
        String str = null;
        String component = null;
        String database = null;
        if (entity == null)
        {
            TFACLogger.handlerlogger.debug("EventMapEntity is null in isValidBlackout.");
            return isValidBlackout;
        }

        // The sweep runs first so that stale events and size are refreshed before the lookup;
        // every call therefore writes to the store.
        removeExpired(); // modifies size
        try
        {          
            // Component and database come from the FileEntity stored under the event's file name;
            // with no file name both stay null and only targets named "ALL" can match.
            if (entity.getFileName() != null)
            {
                FileEntityDA foDA = new FileEntityDA();
                FileEntity fo=foDA.pIdx.get(entity.getFileName());   
                component = fo.getComponent();
                database = fo.getDatabase();
            }
            
            TFACLogger.handlerlogger.debug("EventMapEntity Component : " + component);
            TFACLogger.handlerlogger.debug("EventMapEntity Database : " + database);
            
            // Update component in case of Database
            if (component != null && component.equalsIgnoreCase("RDBMS"))
            {
                // An RDBMS component is looked up under the DATABASE type key.
                component = "DATABASE";
                TFACLogger.handlerlogger.debug("Component updated to : " + component);
            }
            
            BlackoutEntityDA da = new BlackoutEntityDA();
            // Only this host's entity is consulted, whichever host the event came from.
            BlackoutEntity bEntity = da.pIdx.get(Global.myhostname);            
            BlackoutTargetType tType = bEntity.getTargetTypes().get("HOST");
            // The HOST targets are copied into a new list so that adding the component type's
            // targets does not alter the stored map.
            List<BlackoutTarget> targets = new ArrayList<BlackoutTarget>(tType == null ? List.of() : tType.getTargets().values());
            
            // Types are stored upper case, so the host type is looked up as HOST. Its targets are
            // tried first, then those of the component's type, upper-cased the same way.
            if (component != null && bEntity.getTargetTypes().get(component.toUpperCase()) != null)
            {
                tType = bEntity.getTargetTypes().get(component.toUpperCase());
                targets.addAll(tType.getTargets().values());
            }
            
            // tType is null only when the host has neither a HOST type nor a type for the
            // component.
            if (tType == null)
            {
                TFACLogger.handlerlogger.debug("Unable to find blackout details in TFA");
                return isValidBlackout;
            }
          
            TFACLogger.handlerlogger.debug("Found Blackout - Type : " + tType.getTargetType());
            
            Iterator<BlackoutTarget> bTargetItr = targets.iterator();
            while (bTargetItr.hasNext())
            {
                BlackoutTarget blackoutTarget = bTargetItr.next();
                TFACLogger.handlerlogger.debug("Found Blackout - Target : " + blackoutTarget.getTarget());

                // A target applies when it is "ALL" or equals the upper-cased component or
                // database. Example: an event from a file whose database is "orcl" is checked
                // against a target "ORCL" under HOST or DATABASE.
                if (blackoutTarget.getTarget().equals("ALL") 
                       || (component != null && blackoutTarget.getTarget().equals(component.toUpperCase()))
                       || (database != null && blackoutTarget.getTarget().equals(database.toUpperCase()))) 
                {
                                    
                    str = entity.getStr();
                    TFACLogger.handlerlogger.debug("Event String : " + str);
                    TFACLogger.handlerlogger.debug("Blackout Events : " + blackoutTarget.getEvents().keySet());
                    
                    Iterator<BlackoutEvent> bEventItr = blackoutTarget.getEvents().values().iterator();
                    while (bEventItr.hasNext())
                    {
                        BlackoutEvent bevent = bEventItr.next();
                        TFACLogger.handlerlogger.debug("Blackout Event : " + bevent.getEvent() +", End Date : "+bevent.getEndDate());

                        // Only an event from the blackout's start up to its end counts.
                        if (!entity.getTimestamp().before(bevent.getStartDate()) && entity.getTimestamp().before(bevent.getEndDate()))
                        {
                          // The test is a substring match on the upper-cased event string: a
                          // stored "ORA-00600" matches "... ora-00600 internal error ...", and a
                          // stored "ALL" matches any string.
                          if (str.toUpperCase().indexOf(bevent.getEvent()) != -1 || bevent.getEvent().equals("ALL"))
                          {
                            TFACLogger.handlerlogger.debug("Map Event String matches Blackout Event : "+bevent.getEvent());
                            TFACLogger.handlerlogger.debug("Blackout docollection flag : "+bevent.doCollection());
                            // The result becomes true as soon as a matching in-window event has
                            // collection off; a match with collection on sets false but the search
                            // goes on, so a later match with collection off still wins.
                            if (!bevent.doCollection())
                            {
                                isValidBlackout = true;
                                break;
                            }
                            else
                            {
                                TFACLogger.handlerlogger.debug("Setting status to false as docollection is true");
                                isValidBlackout = false;
                            }
                          }
                        }	
                    }
                    
                    // A hit stops the scan of the remaining targets as well.
                    if (isValidBlackout)
                    {
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception during the lookup yields false.
            isValidBlackout = false;
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));

            TFACLogger.handlerlogger.error("Blackout isValidBlackout: An exception has been reach"
                + " - Message: " + ex.getMessage()
                + " StackTrace: " + errors.toString());
        }

        if (isValidBlackout)
            TFACLogger.handlerlogger.info("Blackout is set for event string : "+entity.getStr());
        else
            TFACLogger.handlerlogger.debug("Blackout not set for event string : "+entity.getStr());

        return isValidBlackout;
    }

    /**
    * Get Blackout by Event Name
    * @param type
    * @param targetName
    * @param eventStr
    * @param hostname
    * @return
    */
   public static BlackoutInformation getNonExpiredEventByEventName(String type,String targetName,String eventStr, String hostname)
   {
       // Looks on hostname for a non-expired event under the given type and target whose name
       // occurs in eventStr, then under the type's "ALL" target, and returns the first hit with
       // the target it was found under, or null. Defaults are type HOST, target ALL and event "",
       // so with no eventStr only events named "ALL" can match, since indexOf of a non-empty name
       // in "" is -1. Expiry is left to BlackoutEvent.isExpired and no sweep runs here.
       BlackoutInformation blackoutInfo = null;
       BlackoutEntityDA da = new BlackoutEntityDA();

       String targetType = type != null ? type.toUpperCase() :"HOST";

       String target = targetName != null ? targetName.toUpperCase() : "ALL";
       String event = eventStr != null ? eventStr.toUpperCase() : "";

       // A null hostname falls back to this host, with an info log line.
       if (hostname == null)
       {
           hostname=Global.myhostname; 
           TFACLogger.handlerlogger.info("Blackout: GetEventByEventName: Host might not be Null, setting by default as localhost"
               + ".Type: "+targetType
               +" Target: "+target
               + "EventStr: "+event
               + " Hostname: "+hostname);
       } 
       try
       {
           BlackoutEntity entity = da.pIdx.get(hostname);                       
           if (entity != null)
           {
               BlackoutTargetType tType = entity.getTargetTypes().get(targetType);

               if (tType != null)
               {
                   BlackoutTarget blackoutTarget = tType.getTargets().get(target);

                   if (blackoutTarget != null)
                   {
                       Iterator<BlackoutEvent> blackoutEvents = blackoutTarget.getEvents().values().iterator();
                       while (blackoutEvents.hasNext())
                       {
                           BlackoutEvent blackoutEvent = blackoutEvents.next();

                           // Example: a stored "CPU" matches an eventStr of "HIGH CPU USAGE"; with
                           // several matches, the first in the events map's iteration order is
                           // returned.
                           if (((event.indexOf(blackoutEvent.getEvent()) != -1) || blackoutEvent.getEvent().equals("ALL")) && !blackoutEvent.isExpired())
                           {
                               TFACLogger.handlerlogger.debug("Blackout: Found incident event: "+"Type: "+targetType
                                   + " Target: "+target
                                   + " Hostname: "+hostname
                                   + " Event: "+blackoutEvent.getEvent());

                               blackoutInfo = new BlackoutInformation(blackoutEvent,target,targetType);
                               break;
                           }
                       }
                   }
                   // The "ALL" target is checked only when the named one gave nothing, and a match
                   // here reports ALL.
                   blackoutTarget = blackoutInfo == null ? tType.getTargets().get("ALL") : null;
                   // When target is already "ALL" and gave no hit, this scans the same target a
                   // second time with the same test.
                   if (blackoutTarget != null)
                   {
                       Iterator<BlackoutEvent> blackoutEvents = blackoutTarget.getEvents().values().iterator();
                       while (blackoutEvents.hasNext())
                       {
                           BlackoutEvent blackoutEvent = blackoutEvents.next();
                           if (((event.indexOf(blackoutEvent.getEvent()) != -1) || blackoutEvent.getEvent().equals("ALL")) && !blackoutEvent.isExpired())
                           {
                               TFACLogger.handlerlogger.debug("Blackout: Found incident event: "+"Type: "+ targetType
                                   + " Target: "+target
                                   + " Hostname: "+hostname
                                   + " Event: "+blackoutEvent.getEvent());
                               
                               blackoutInfo = new BlackoutInformation(blackoutEvent,"ALL",targetType);
                               break;
                           }
                       }
                   }
               }
           }
       }
       catch (Exception ex)
       {
           StringWriter errors = new StringWriter();
           ex.printStackTrace(new PrintWriter(errors));

           TFACLogger.handlerlogger.error("Blackout getBlackoutByEventName: An exception has been reach"
               + " - Message: " + ex.getMessage()
               + " StackTrace: " + errors.toString());
       }
       return blackoutInfo;
   }

   /**
    * Get Non Expired Blackout
    * @param type
    * @param targetName
    * @param hostname
    * @return
    */
   public static BlackoutInformation getNonExpiredAvailabilityEventByTarget(String type,String targetName, String hostname)
   {
       // Uses the same two-step lookup as getNonExpiredEventByEventName, but an event matches only
       // when it is not expired and is named "ALL" or "AVAILABILITY". The fallback reads the host
       // entity again and checks the type's "ALL" target, reporting ALL as the target of any hit.
       BlackoutInformation blackoutInfo = null;
       BlackoutEntityDA da = new BlackoutEntityDA();
       
       String targetType = type != null ? type.toUpperCase() :"HOST";
       String target = targetName != null ? targetName.toUpperCase() : "ALL";

       if (hostname == null)
       {
           hostname=Global.myhostname; 
           TFACLogger.handlerlogger.info("Blackout: GetAvailabilityEvent: Host might not be Null, setting by default as localhost"
               + ".Type: "+targetType
               +" Target: "+target
               +" Hostname: "+hostname);
       } 
       
       try
       {
           BlackoutEntity entity = da.pIdx.get(hostname);                       
           if (entity != null)
           {
               BlackoutTargetType tType = entity.getTargetTypes().get(targetType);
               if (tType != null)
               {
                   BlackoutTarget blackoutTarget = tType.getTargets().get(target);
                   if (blackoutTarget != null)
                   {
                       Iterator<BlackoutEvent> blackoutEvents = blackoutTarget.getEvents().values().iterator();
                       while (blackoutEvents.hasNext())
                       {
                           BlackoutEvent blackoutEvent = blackoutEvents.next();
                           if (!blackoutEvent.isExpired() && (blackoutEvent.getEvent().equals("ALL") || blackoutEvent.getEvent().equals("AVAILABILITY")))
                           {
                               TFACLogger.handlerlogger.debug("Blackout: Found availability event: "+"Type: "+targetType
                                   + " Target: "+target
                                   + " Hostname: "+hostname
                                   + " Event: "+blackoutEvent.getEvent());
                           
                               blackoutInfo = new BlackoutInformation(blackoutEvent,target,targetType);
                               break;
                           }
                       }
                   }
               }
           }
           
           // If availability event is not found check if blackout for ALL is present
           if (blackoutInfo == null)
           {
               // The second read uses the same key as the first.
               BlackoutEntity entity1 = da.pIdx.get(hostname);                       
               if (entity1 != null)
               {
                   BlackoutTargetType tType = entity1.getTargetTypes().get(targetType);
                   if (tType != null)
                   {
                       BlackoutTarget blackoutTarget = tType.getTargets().get("ALL");
                       if (blackoutTarget != null)
                       {
                           Iterator<BlackoutEvent> blackoutEvents = blackoutTarget.getEvents().values().iterator();
                           while (blackoutEvents.hasNext())
                           {
                               BlackoutEvent blackoutEvent = blackoutEvents.next();
                               if (!blackoutEvent.isExpired() && (blackoutEvent.getEvent().equals("ALL") || blackoutEvent.getEvent().equals("AVAILABILITY")))
                               {
                                   TFACLogger.handlerlogger.debug("Blackout: Found availability event: "+"Type: "+targetType
                                       + " Target: ALL "
                                       + " hostname: "+hostname
                                       + " Event: "+blackoutEvent.getEvent());
                               
                                   blackoutInfo = new BlackoutInformation(blackoutEvent,"ALL",targetType);
                                   break;
                               }
                           }
                       }
                   }
               }    
           }
       }
       catch (Exception ex)
       {
           StringWriter errors = new StringWriter();
           ex.printStackTrace(new PrintWriter(errors));

           TFACLogger.handlerlogger.error("Blackout getAvailabilityBlackout: An exception has been reach"
               + " - Message: " + ex.getMessage()
               + " StackTrace: " + errors.toString());
       }
       return blackoutInfo;
   }
   
    /**
     * Carries a found event's name, dates, reason and collection flag together with the type and
     * target it was found under, so callers can tell a match on the named target from one on the
     * "ALL" fallback.
     */
    public static class BlackoutInformation extends BlackoutEvent
    {
        private String targetType;
        private String target;
        
        /**
         * The event's fields are copied into the superclass through its getters; target and
         * targetType are the keys the event was found under.
         */
        BlackoutInformation (BlackoutEvent blackoutEvent,String target, String targetType) 
        {
            super(blackoutEvent.getEvent(), blackoutEvent.getStartDate(), blackoutEvent.getEndDate(), blackoutEvent.getReason(), blackoutEvent.doCollection());
            this.target = target;
            this.targetType = targetType;
        }
        
        /**
         * Builds the same object from separate values instead of an existing event.
         */
        BlackoutInformation (String event, Date start, Date end, String reason, boolean docollection,String target, String targetType) 
        {
            super(event, start, end, reason, docollection);
            this.target = target;
            this.targetType = targetType;
        }
        
        public String getTargetType()
        {
            return targetType;
        }
        
        public String getTarget()
        {
            return target;
        }
    }   
}
