/*
 * Stand-in for the com.sleepycat.persist entity store (not the maker's code): a small working
 * replacement with only the members this project calls. See README, "Stand-ins".
 */
package com.sleepycat.persist;

import java.util.Iterator;
import java.util.List;

import com.sleepycat.je.LockMode;

/**
 * The entities of an index as they were when the cursor was opened, each a copy of its own.
 */
public class EntityCursor<E> {

    private final List<E> entities;

    EntityCursor(List<E> entities) {
        this.entities = entities;
    }

    public Iterator<E> iterator(LockMode lockMode) {
        return entities.iterator();
    }

    /**
     * Lets go of the entities read.
     */
    public void close() {
        entities.clear();
    }
}
