/*
 * Stand-in for the com.sleepycat.je key/value store (not the maker's code): a small working
 * replacement with only the members this project calls. See README, "Stand-ins".
 */
package com.sleepycat.je;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Writes made under a transaction are seen at once by readers; commit writes the touched indexes
 * to disk, abort undoes the writes in reverse order.
 */
public class Transaction {

    /**
     * What an index must do to keep or undo a transaction's writes.
     */
    public interface Participant {
        void save();
    }

    private final Deque<Runnable> undo = new ArrayDeque<Runnable>();

    private final Set<Participant> touched = new LinkedHashSet<Participant>();

    public synchronized void record(Participant index, Runnable undoAction) {
        touched.add(index);
        undo.push(undoAction);
    }

    public synchronized void commit() {
        for (Participant index : touched) {
            index.save();
        }
        touched.clear();
        undo.clear();
    }

    public synchronized void abort() {
        while (!undo.isEmpty()) {
            undo.pop().run();
        }
        touched.clear();
    }
}
