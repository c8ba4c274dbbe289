package oracle.rat.tfa.blackoutrules;

import java.util.HashMap;

import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Generic interface to define the blackout rules
 */
public interface BlackoutGenericRule {

    /**
     * Common method to execute all the necessary rules on the other crash/information lifecycle.
     *
     * @param type: type of target
     * @param target: target name
     * @param params: other parameters (if any)
     */
    static Blackout.BlackoutInformation executeRule(String type, String target, HashMap<String, String> params) {
        // Always returns null. Static interface methods are not inherited, so each rule class
        // declares its own executeRule, and callers must call it through that class.
        return null;
    }

    /**
     * Get an availability blackout for a resource
     */
    static Blackout.BlackoutInformation getBlackoutFor(String type, String target, String hostname) {

        TFACLogger.handlerlogger.debug("Looking an Availability Blackout For: TargetType: " + type + " Target: " + target
                + "Hostname: " + hostname);
        // Only availability blackouts that have not yet expired are considered.
        return Blackout.getNonExpiredAvailabilityEventByTarget(type, target, hostname);
    }

    /**
     * Get an event blackout for a resource
     */
    static Blackout.BlackoutInformation getBlackoutByEventFor(String type, String target, String event, String hostname) {

        TFACLogger.handlerlogger.debug("Looking an Event Blackout For: TargetType: " + type + " Target: " + target
                + " EventStr: " + event + "Hostname: " + hostname);
        // Unlike getBlackoutFor, a match here also needs the event name.
        return Blackout.getNonExpiredEventByEventName(type, target, event, hostname);
    }
}
