/*
 * Parses a blackout command from the message's argument text and carries it out through Blackout.
 * The first word picks the action, and options() splits the rest into named values. add and remove
 * act only on this node's blackouts (Global.myhostname). After add, and after a remove that
 * deleted something, the cluster is synchronized. print lists the blackouts of the chosen hosts,
 * and update hands received records for a node to Blackout.updateNode.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Blackout;

/**
 * Handles blackout messages:
 * add -targettype T -target N -event E[,E] -timeout Nh|Nd -reason R [-c],
 * remove -targettype T -target N -event E, print [-nodes a,b|all], update -info RECORDS -nodes HOST.
 * add and remove then synchronize the cluster.
 */
public class BlackoutMessageHandler extends TFAMessageHandler {

    /**
     * A flag counts only as a whole word, with the start or whitespace before it and whitespace or
     * the end after it. So '-cfoo' is no flag, but a lone ' -c ' inside a reason is one. Group 1
     * is the name without the dash.
     */
    private static final Pattern OPTION = Pattern.compile("(?:^|\\s)-(targettype|target|event|timeout|reason|nodes|info|c)(?=\\s|$)");

    public BlackoutMessageHandler(String line, String remoteHost, PrintWriter out) {
        super(line, remoteHost, out);
    }

    @Override
    void processCommand() {
        String args = getArgs().trim();
        // With limit 2 this takes the first word; empty args give an empty action, which reaches
        // the default branch.
        String action = args.split("\\s+", 2)[0];
        Map<String, String> options = options(args.substring(action.length()));
        switch (action) {
            case "add":
            case "remove":
                // The type is upper-cased before the check, so 'host' matches HOST; a missing
                // option gives an empty type.
                String type = options.getOrDefault("targettype", "").toUpperCase();
                if (!Blackout.blackoutTypes.contains(type)) {
                    printWriter.println("Invalid target type '" + type + "'. Valid target types: " + Blackout.blackoutTypes);
                    return;
                }
                // A missing target or event defaults to ALL.
                String target = options.getOrDefault("target", "ALL");
                String events = options.getOrDefault("event", "ALL");
                if (action.equals("add")) {
                    add(type, target, events, options);
                } else if (Blackout.delete(Global.myhostname, type, target, events)) {
                    printWriter.println("Blackout removed: " + type + " " + target + " " + events);
                } else {
                    printWriter.println("No blackout found: " + type + " " + target + " " + events);
                    return;
                }
                // Reached after every add, whatever Blackout.add returned, and after a remove that
                // found its blackout.
                Blackout.syncBlackoutInCluster();
                break;
            case "print":
                String nodes = options.get("nodes");
                // No -nodes means this node only, and 'all' in any letter case means the
                // configured cluster nodes. Any other value is split on commas as given, with no
                // trimming.
                List<String> hosts = nodes == null ? Arrays.asList(Global.myhostname)
                    : nodes.equalsIgnoreCase("all") ? TFAHost.getHostsInTFA() : Arrays.asList(nodes.split(","));
                Blackout.printBlackouts(printWriter, hosts);
                break;
            case "update":
                // Both values are passed as raw strings, and either is null when its option is
                // absent.
                Blackout.updateNode(options.get("info"), options.get("nodes"));
                break;
            default:
                printWriter.println("Invalid blackout action '" + action + "'. Use add, remove, print or update.");
        }
    }

    private void add(String type, String target, String events, Map<String, String> options) {
        // The whole value must be digits then h or d, e.g. 3d; matches() rejects '2 h' or '1.5h'.
        // An absent timeout means 24h.
        Matcher timeout = Pattern.compile("(\\d+)([hd])").matcher(options.getOrDefault("timeout", "24h"));
        if (!timeout.matches()) {
            printWriter.println("Invalid timeout '" + options.get("timeout") + "'. Use <n>h or <n>d.");
            return;
        }
        // Example: '3d' gives 3*24 = 72 hours, so end is start plus 72*3600*1000 = 259,200,000 ms.
        long hours = Long.parseLong(timeout.group(1)) * (timeout.group(2).equals("d") ? 24 : 1);
        Date start = new Date();
        Date end = new Date(start.getTime() + hours * 3600 * 1000);
        // A -c flag sets docollection whatever value follows it; the reason defaults to empty.
        if (Blackout.add(Global.myhostname, type, target, events, start, end, options.getOrDefault("reason", ""), options.containsKey("c"))) {
            printWriter.println("Blackout added: " + type + " " + target + " " + events + " until " + end);
        } else {
            printWriter.println("Failed to add the blackout");
        }
    }

    /**
     * Each value is the trimmed text between the end of one flag and the start of the next.
     * Example: ' -target db1 -reason patch night -c' gives target=db1, reason='patch night' and
     * c=''. A repeated flag keeps its last value, and text before the first flag is dropped.
     */
    private static Map<String, String> options(String text) {
        Map<String, String> options = new HashMap<String, String>();
        Matcher m = OPTION.matcher(text);
        String name = null;
        int from = 0;
        while (m.find()) {
            if (name != null) {
                options.put(name, text.substring(from, m.start()).trim());
            }
            name = m.group(1);
            from = m.end();
        }
        if (name != null) {
            options.put(name, text.substring(from).trim());
        }
        return options;
    }
}
