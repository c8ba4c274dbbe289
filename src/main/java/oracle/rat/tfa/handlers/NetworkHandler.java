/*
 * Collects network interface data for this host and indexes one record per interface. On Linux or
 * AIX it runs ifconfig -a through sh; on any other OS it runs echo -1, whose output matches none
 * of the interface patterns, so no record is indexed. The output is read line by line, and each
 * recognised line adds fields to the shared map hmRes. Once mac_address, ip_address, state,
 * interface and mtu are all present, the record gets virtual_interface and alive (from one ping),
 * is indexed, and then loses those per-interface keys. hostname, data_type and timestamp stay for
 * the next interface. After the loop, purgeDeletedResources receives the list that the indexing
 * calls were given.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 *
 * Collector to collect network information
 *
 */
public class NetworkHandler extends TFAQueryLucene implements TFAHandler {
    public static void execute(String contextJson) {
        try {
            // This map is handed to every indexFields call and then to purgeDeletedResources after
            // the loop. It is built up across all interfaces of this run.
            HashMap DiscoveredResList = new HashMap();
            String strcommand;
            String osname = System.getProperty("os.name").toLowerCase();

            HashMap hmCmd = new HashMap();
            HashMap hmRes = new HashMap();
            // Every interface record of one run shares this timestamp, and it is also the only id
            // field passed to the indexers.
            String timeStamp = dateFormat.format(new Date());
            strcommand = null;

            if (osname.contains("linux") || osname.contains("aix")) {
                // 2>&1 sends ifconfig's error text into the same "net" output, so a failing
                // command is parsed like any other output.
                hmCmd.put("net", new String[] { HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("ifconfig") + " -a 2>&1" });
            } else {
                strcommand = HandlersUtil.getCommandLocation("echo") + " -1";
                hmCmd.put("net", strcommand);
            }

            // exec2Cmds returns a new map keyed like hmCmd, so the command output sits under "net"
            // and hmRes is replaced rather than merged.
            hmRes = HandlersUtil.exec2Cmds(hmCmd, true);
            hmRes.put("hostname", Global.myhostname);
            hmRes.put("data_type", "server_network");
            hmRes.put("timestamp", timeStamp);
            // The regex splits on line breaks and also consumes the indentation and blank lines
            // that follow them, so continuation lines start with their keyword. If "net" is
            // missing, this throws and the catch block ends the run before the purge.
            String[] result = ((String)hmRes.get("net")).split("\\r?\\n\\s*");

            for (String line : result) {
                line = line.trim();
                TFACLogger.handlerlogger.debug("NetworkHandler trimline " + line);
                // RX, TX, collisions and inet6 lines are skipped. ip_address is set only by the
                // interface's own inet line, so a record completes once that line was read.
                if (Pattern.compile("(^RX|^TX|^collisions|^inet6).*").matcher(line).find()) {
                    continue;
                }

                Matcher match1Inetaddr = Pattern.compile("^inet addr\\:(.*?)\\s+.*$|^inet\\s+(.*?)\\s+.*$").matcher(line);
                if (match1Inetaddr.find()) {
                    if (match1Inetaddr.group(1) != null)
                        hmRes.put("ip_address", match1Inetaddr.group(1));
                    else
                       hmRes.put("ip_address", match1Inetaddr.group(2));
                } else {
                    // Older format. For "UP BROADCAST RUNNING MULTICAST  MTU:1500  Metric:1", the
                    // lazy group stops at the first whitespace before MTU, giving state "UP
                    // BROADCAST RUNNING MULTICAST" and mtu 1500.
                    Matcher match3Inetaddr = Pattern.compile("^(.*?)\\s+MTU\\:(.*?)\\s+.*$").matcher(line);
                    if (match3Inetaddr.find()) {
                        hmRes.put("state", match3Inetaddr.group(1));
                        hmRes.put("mtu", match3Inetaddr.group(2));
                    } else {
                        // For "ether 52:54:00:12:34:56  txqueuelen 1000", mac_address becomes
                        // 52:54:00:12:34:56.
                        Matcher match4Inetaddr = Pattern.compile("^ether\\s+(.*?)\\s+.*$").matcher(line);
                        if (match4Inetaddr.find()) {
                            hmRes.put("mac_address", match4Inetaddr.group(1));
                        } else {
                            // Newer header format. For "eth0: flags=4163<UP,BROADCAST,RUNNING>
                            // mtu 1500", this gives interface eth0, state "UP,BROADCAST,RUNNING"
                            // and mtu 1500. For "eth0:1: flags=...", the lazy group extends past
                            // ":1", because that colon is not followed by whitespace.
                            Matcher match2Inetaddr = Pattern.compile("^(.*?)\\:\\s+flags\\=\\d+\\<(.*?)\\>\\s*mtu\\s+(.*?)\\s*$").matcher(line);
                            if (match2Inetaddr.find()) {
                                hmRes.put("interface", match2Inetaddr.group(1));
                                hmRes.put("state", match2Inetaddr.group(2));
                                hmRes.put("mtu", match2Inetaddr.group(3));
                                // lo gets a fixed mac_address here, so its record does not depend
                                // on an ether line.
                                if (match2Inetaddr.group(1).equalsIgnoreCase("lo"))
                                    hmRes.put("mac_address", "00:00:00:00:00:00");
                            }
                            else {
                                // Older header format. For "eth0      Link encap:Ethernet  HWaddr
                                // 00:1A:2B:3C:4D:5E", this sets interface eth0 and the mac.
                                Matcher linkmacMatcher = Pattern.compile("^(.*?)\\s+Link.*HWaddr\\s+(.*)\\s*$").matcher(line);
                                if (linkmacMatcher.find()) {
                                    hmRes.put("interface", linkmacMatcher.group(1));
                                    hmRes.put("mac_address", linkmacMatcher.group(2));
                                } else {
                                    // A Link header without HWaddr, such as a loopback line, sets
                                    // only the interface.
                                    Matcher linkMatcher = Pattern.compile("^(.*?)\\s+Link.*$").matcher(line);
                                    if (linkMatcher.find())
                                        hmRes.put("interface", linkMatcher.group(1));
                                }
                            }
                        }
                    }
                }

                // waits for mac, ip address, state, interface and mtu
                if (!hmRes.containsKey("mac_address") || !hmRes.containsKey("ip_address") || !hmRes.containsKey("state") ||
                    !hmRes.containsKey("interface") || !hmRes.containsKey("mtu"))
                    continue;
                // Drops the raw command output so it is not indexed with each record. On later
                // records the key is already gone.
                hmRes.remove("net");
                // An alias name such as eth0:1 contains a colon and is flagged as virtual. A plain
                // name like eth0 is not.
                if (((String)hmRes.get("interface")).contains(":")) {
                    hmRes.put("virtual_interface", "true");
                } else {
                    hmRes.put("virtual_interface", "false");
                }

                HashMap hmCmdStatus = new HashMap();
                // Sends a single ping to the address just parsed. The address is the only
                // per-interface input to this check.
                hmCmdStatus.put("nodestatus", HandlersUtil.getCommandLocation("ping") + " -c 1 " + (String)hmRes.get("ip_address"));
                String[] preresult = ((String)HandlersUtil.execCmds(hmCmdStatus).get("nodestatus")).split("\\r?\\n");
                // alive only if some line of the ping output reports no packet loss
                hmRes.put("alive", "false");
                for (String prvline : preresult) {
                    if (Pattern.compile(".*, 0% packet loss.*").matcher(prvline).find()) {
                        hmRes.put("alive", "true");
                        break;
                    }
                }
                TFACLogger.handlerlogger.debug("NetworkHandler server_network entry : " + hmRes.entrySet());

                List idfields = new ArrayList();
                idfields.add("timestamp");

                // Both indexers use timestamp as the id field, and indexFields also records the
                // resource in DiscoveredResList.
                TFADbUtlIndexer.indexFields(hmRes, true, idfields, true, true, DiscoveredResList);
                LuceneCache.indexUniqueFields(hmRes, idfields, true);
                // Clearing the per-interface keys makes the completeness check above wait for the
                // next interface's own fields. Without this, the next parsed line would re-index
                // the previous values.
                hmRes.remove("mac_address");
                hmRes.remove("ip_address");
                hmRes.remove("state");
                hmRes.remove("interface");
                hmRes.remove("mtu");
                hmRes.remove("virtual_interface");
                hmRes.remove("alive");
            }

            // Runs after all lines are parsed, including when no record was completed.
            boolean purgeResult = TFADbUtlIndexer.purgeDeletedResources(DiscoveredResList);

            if (purgeResult) {
                TFACLogger.isalogger.debug("NetworkHandler, purgeDeletedResources() succeeded.");
            } else {
                TFACLogger.isalogger.error("NetworkHandler, purgeDeletedResources() failed. discoveredResList keys : " + DiscoveredResList.keySet());
            }

        } catch (Exception e) {
            // A null message gets only a short error and no stack trace in the debug log.
            if(e.getMessage()!=null) {
                TFACLogger.handlerlogger.error("Exception in NetworkHandler : "+e.getMessage());
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String sStackTrace = sw.toString(); // stack trace as a string
                TFACLogger.handlerlogger.debug("NetworkHandler stacktrace "+sStackTrace);
            } else
                TFACLogger.handlerlogger.error("Exception in NetworkHandler.");
        }
    }
}
