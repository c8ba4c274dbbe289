/*
 * Persistent record of one node's blackouts, keyed by node name. It holds a map from target-type
 * name to BlackoutTargetType, which nests BlackoutTarget and BlackoutEvent objects, so the whole
 * tree is saved as one value.
 */
package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.Map;

import com.sleepycat.persist.model.PrimaryKey;

/**
 * The blackouts of one node, stored under the node name.
 */
public class BlackoutEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @PrimaryKey
    private String node;
    /**
     * Kept as passed in, not copied, so a caller that later changes the map changes this entity.
     */
    private Map<String, BlackoutTargetType> targetTypes;

    public BlackoutEntity(String node, Map<String, BlackoutTargetType> targetTypes) {
        this.node = node;
        this.targetTypes = targetTypes;
    }

    public String getNode() {
        return node;
    }

    public Map<String, BlackoutTargetType> getTargetTypes() {
        return targetTypes;
    }

    public void setTargetTypes(Map<String, BlackoutTargetType> targetTypes) {
        this.targetTypes = targetTypes;
    }
}
