/*
 * Stand-in for the com.sleepycat.je key/value store (not the maker's code): a small working
 * replacement with only the members this project calls. See README, "Stand-ins".
 */
package com.sleepycat.je;

import java.io.File;

/**
 * A transactional store home: a folder that holds one file per primary index.
 */
public class Environment {

    private final File home;

    public Environment(File home) {
        this.home = home;
        home.mkdirs();
    }

    public File getHome() {
        return home;
    }

    /**
     * Starts a transaction; the parent and the configuration are not used by this stand-in.
     */
    public Transaction beginTransaction(Transaction parent, Object config) {
        return new Transaction();
    }
}
