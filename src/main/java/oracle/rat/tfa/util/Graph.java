package oracle.rat.tfa.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A directed graph of names: an edge goes from a type to a type it stands above.
 */
public class Graph {

    private final Map<String, List<String>> parents = new HashMap<String, List<String>>();

    public void addEdge(String src, String dest) {
        parents.computeIfAbsent(dest, k -> new ArrayList<String>()).add(src);
    }

    /**
     * The nodes with an edge to the given node.
     */
    public List<String> getParents(String node) {
        return parents.getOrDefault(node, new ArrayList<String>());
    }
}
