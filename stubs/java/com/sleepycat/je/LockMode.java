/*
 * Stand-in for the com.sleepycat.je key/value store (not the maker's code): a small working
 * replacement with only the members this project calls. See README, "Stand-ins".
 */
package com.sleepycat.je;

/**
 * Read modes of the stand-in store. Every read sees the latest write, committed or not.
 */
public enum LockMode {
    DEFAULT,
    READ_UNCOMMITTED
}
