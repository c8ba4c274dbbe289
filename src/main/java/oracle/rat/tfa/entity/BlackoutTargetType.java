/*
 * Upper level of a node's blackout tree, stored as a value in BlackoutEntity's map. It pairs a
 * target-type name with its targets keyed by target name, each a BlackoutTarget holding that
 * target's events.
 */
package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * A target type (HOST, DATABASE, ...) and its blacked-out targets by name.
 */
public class BlackoutTargetType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String targetType;
    private Map<String, BlackoutTarget> targets;

    public BlackoutTargetType(String targetType, Map<String, BlackoutTarget> targets) {
        this.targetType = targetType;
        this.targets = targets;
    }

    public String getTargetType() {
        return targetType;
    }

    public Map<String, BlackoutTarget> getTargets() {
        return targets;
    }

    /**
     * Replaces the whole target map with the one given, without copying it.
     */
    public void setTargets(Map<String, BlackoutTarget> targets) {
        this.targets = targets;
    }
}
