/*
 * Middle level of the blackout tree, between BlackoutTargetType and BlackoutEvent. It holds one
 * target's name and its events keyed by event name, and is saved inside the node's BlackoutEntity.
 */
package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * A blacked-out target and its events by event name.
 */
public class BlackoutTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    private String target;
    private Map<String, BlackoutEvent> events;

    public BlackoutTarget(String target, Map<String, BlackoutEvent> events) {
        this.target = target;
        this.events = events;
    }

    public String getTarget() {
        return target;
    }

    public Map<String, BlackoutEvent> getEvents() {
        return events;
    }

    /**
     * Replaces the whole event map with the one given, without copying it.
     */
    public void setEvents(Map<String, BlackoutEvent> events) {
        this.events = events;
    }
}
