/*
 * Collects the health of the TFA main process on every node, and of the tfa_health cache entry on
 * each remote node, then stores the results as one batch in LuceneCache. A status line for the
 * local node is written first, and Utilities.checkTFAMainInAllNodes appends to the same writer.
 * That combined text is split into lines, and each line becomes one process record. Each remote
 * host is then asked for its tfa_health entry, which is parsed as JSON. Any node whose answer
 * fails or names no matching record still gets a record, with every status set to -1.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

public class CollectorHealthHandler extends TFAQueryLucene implements TFAHandler {

    /**
     * The datatype argument labels only the process records; the per-node health records always
     * use "tfa_health".
     */
    public static void execute(String datatype) {
        String datestr = dateFormat.format(new Date());

        List<HashMap<String, String>> ingestList = new ArrayList<>();

        //Local machine information
        String local_pid = Utilities.getPidOfTFAMain();
        // Unboxing the mapped port throws a NullPointerException if the port mapping has no entry
        // for the local hostname, so that entry must exist before this runs.
        String local_port = Integer.toString(Global.getPortMapping().get(Global.myhostname));
        String local_version = Properties.getTFABuildID();
        String local_status = InventoryRun.getInventoryStatus();

            StringWriter strWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(strWriter);
            // The line has the form CheckOK!host!pid!port!tfaVersion!buildid!status, so the parser
            // below reads field 4 as version and field 5 as buildid.
            printWriter.println("CheckOK!" + Global.myhostname + "!"
                    + local_pid + "!" + local_port + "!" + Properties.tfaVersion
                    + "!" + local_version + "!" + local_status);
            Utilities.checkTFAMainInAllNodes(printWriter);

        String result = strWriter.toString();

        TFACLogger.handlerlogger.debug("CollectorHealth: Result remote query: " + result);

        if (result != null) {
            for (String line : result.split("\n")) {
                HashMap<String, String> infoMap = new HashMap<>();
                String[] record = line.split("!");

                // A line whose first field is "checkok" in any case must have at least six fields.
                // Any other line needs at least two, because only its hostname is kept, with
                // status NOT RUNNING. A shorter line throws ArrayIndexOutOfBoundsException.
                if (record[0].equalsIgnoreCase("checkok")) {
                    infoMap.put("data_type", datatype);
                    infoMap.put("hostname", record[1]);
                    infoMap.put("status", "RUNNING");
                    infoMap.put("pid", record[2]);
                    infoMap.put("port", record[3]);
                    infoMap.put("version", record[4]);
                    infoMap.put("buildid", record[5]);
                    infoMap.put("timestamp", datestr);
                } else {
                    infoMap.put("data_type", datatype);
                    infoMap.put("hostname", record[1]);
                    infoMap.put("status", "NOT RUNNING");
                    infoMap.put("timestamp", datestr);
                }

                ingestList.add(infoMap);
            }
        }

        //Now check tfa_health is responding in all other nodes
        List<String> nodeList = TFAHost.getHostsInTFA();
        for (String node : nodeList) {

            // The local node is skipped here; only remote hosts are asked for their tfa_health
            // entry.
            if (!node.equals(Global.myhostname)) {
                HashMap<String, String> infoMap = new HashMap<>();
                boolean valid = true;

                StringWriter strWrRes = new StringWriter();
                PrintWriter pWrRes = new PrintWriter(strWrRes);
                RemoteUtil.performActionsInNode("tfa_health", pWrRes, "dumpcache", "DONE", "FAIL", true, node);

                String output = strWrRes.toString();
                TFACLogger.handlerlogger.debug("TFA_Health: Result remote query: " + output);

                // These two markers in the captured text mean there is nothing to parse, so JSON
                // parsing is skipped entirely.
                if (output.contains("Connection refused") || output.contains("not found on cache")) {
                    valid = false;
                } else {
                    try {
                        JsonReader jReader = Json.createReader(new StringReader(output));
                        JsonObject obj = jReader.readObject();
                        jReader.close();
                        // An empty tfa_health array makes getJsonObject(0) throw
                        // IndexOutOfBoundsException. The catch below handles it and marks the node
                        // as invalid.
                        if ((obj.getJsonArray("tfa_health") != null) && (obj.getJsonArray("tfa_health").getJsonObject(0) != null)) {
                            JsonArray arr = obj.getJsonArray("tfa_health");

                            for (int i = 0; i < arr.size(); i++) {
                                JsonObject record = arr.getJsonObject(i);

                                // Only the first record whose hostname matches the node is used.
                                // The -1 defaults are set first and then overwritten by whatever
                                // keys the record carries. A value that is not a JSON string makes
                                // getString throw. The catch then marks the node invalid, so the
                                // defaults are written again over any keys already copied.
                                if (record.getString("hostname").equals(node)) {
                                    infoMap.put("data_type", "tfa_health");
                                    infoMap.put("hostname", node);
                                    infoMap.put("repository_status", "-1");
                                    infoMap.put("repository_pct_used", "-1");
                                    infoMap.put("scanner_status", "-1");
                                    infoMap.put("dduHandler", "-1");
                                    infoMap.put("exceptions_status", "-1");
                                    infoMap.put("timestamp", datestr);
                                    //Now copy all other parameters
                                    record.keySet().forEach(key -> infoMap.put(key, record.getString(key)));

                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {

                        // The stack trace is turned into text so it can go into the same log line
                        // as the response that failed.
                        StringWriter exception = new StringWriter();
                        e.printStackTrace(new PrintWriter(exception));

                        TFACLogger.handlerlogger.error("TFA_Health: Node " + node + " Response: "
                                + output + " is not a valid json. StackTrace: " + exception.toString());

                        valid = false;
                    }
                }

                // On failure, or when no record names the node, the node still gets a record,
                // with every status set to -1.
                if (!valid || infoMap.isEmpty()) {
                    //Something went wrong, add:
                    infoMap.put("data_type", "tfa_health");
                    infoMap.put("hostname", node);
                    infoMap.put("repository_status", "-1");
                    infoMap.put("repository_pct_used", "-1");
                    infoMap.put("scanner_status", "-1");
                    infoMap.put("dduHandler", "-1");
                    infoMap.put("exceptions_status", "-1");
                    infoMap.put("timestamp", datestr);
                }

                ingestList.add(infoMap);
            }
        }

        // Process records and health records go into the cache together in one call.
        LuceneCache.addRecords(ingestList, null, true);
    }

}
