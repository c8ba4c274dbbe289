package oracle.rat.tfa.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.blackoutrules.BlackoutGenericRule;
import oracle.rat.tfa.blackoutrules.BlackoutListenerRule;
import oracle.rat.tfa.blackoutrules.BlackoutPDBRule;

/**
 * Finds the blackout that covers a record: one of its own type, or of a type above it in the
 * blackout hierarchy (HOST above CRS, CRS above DATABASE, ...).
 */
public class BlackoutHierarchy {

    private static final BlackoutHierarchy instance = new BlackoutHierarchy();

    public static BlackoutHierarchy getInstance() {
        return instance;
    }

    /**
     * An availability blackout covering the record of the given type.
     */
    public Blackout.BlackoutInformation findCascadeBlackout(String type, HashMap<String, String> info) {
        return walk(type, info, false);
    }

    /**
     * A blackout of the record's event (its name) covering the record of the given type.
     */
    public Blackout.BlackoutInformation findCascadeBlackoutByEvent(String type, HashMap<String, String> info) {
        return walk(type, info, true);
    }

    private Blackout.BlackoutInformation walk(String type, HashMap<String, String> info, boolean byEvent) {
        String recordType = type.toUpperCase();
        Deque<String> levels = new ArrayDeque<String>();
        Set<String> seen = new HashSet<String>();
        levels.add(recordType);
        while (!levels.isEmpty()) {
            String level = levels.poll();
            if (!seen.add(level)) {
                continue;
            }
            Blackout.BlackoutInformation found = rule(level, recordType, info, byEvent);
            if (found != null) {
                return found;
            }
            if (Global.blackoutHierarchy != null) {
                levels.addAll(Global.blackoutHierarchy.getParents(level));
            }
        }
        return null;
    }

    /**
     * Asks the rule of a level whether a blackout of that type covers the record.
     */
    private Blackout.BlackoutInformation rule(String level, String recordType, HashMap<String, String> info, boolean byEvent) {
        switch (level) {
            case "LISTENER":
                return BlackoutListenerRule.executeRule(level, recordType, info);
            case "PDB":
                return BlackoutPDBRule.executeRule(level, recordType, info);
            default:
                String target = level.equals("HOST") ? info.get("hostname")
                    : level.equals("DATABASE") ? database(recordType, info) : info.get("name");
                target = first(target, "ALL");
                if (byEvent) {
                    return BlackoutGenericRule.getBlackoutByEventFor(level, target, info.get("name"), info.get("hostname"));
                }
                return BlackoutGenericRule.getBlackoutFor(level, target, info.get("hostname"));
        }
    }

    /**
     * The database of a record: a pdb's container, the second part of a service's name
     * (ora.<db>.<service>.svc, as BlackoutPDBRule reads it), else its db_unique_name or db_name.
     */
    private static String database(String recordType, HashMap<String, String> info) {
        switch (recordType) {
            case "PDB":
                return info.get("container_name");
            case "SERVICE":
                String[] parts = first(info.get("name"), "").split("\\.");
                return parts.length > 1 ? parts[1] : null;
            default:
                return first(info.get("db_unique_name"), info.get("db_name"));
        }
    }

    private static String first(String value, String other) {
        return value == null || value.isEmpty() ? other : value;
    }
}
