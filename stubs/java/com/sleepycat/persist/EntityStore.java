/*
 * Stand-in for the com.sleepycat.persist entity store (not the maker's code): a small working
 * replacement with only the members this project calls. See README, "Stand-ins".
 */
package com.sleepycat.persist;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.sleepycat.je.Environment;

/**
 * A named store in an environment, with one primary index per entity class.
 */
public class EntityStore {

    private final Environment env;

    private final String name;

    private final Map<Class<?>, PrimaryIndex<?, ?>> indexes = new HashMap<Class<?>, PrimaryIndex<?, ?>>();

    public EntityStore(Environment env, String name) {
        this.env = env;
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public synchronized <K, E> PrimaryIndex<K, E> getPrimaryIndex(Class<K> keyClass, Class<E> entityClass) {
        return (PrimaryIndex<K, E>) indexes.computeIfAbsent(entityClass, c -> new PrimaryIndex<K, E>(
                new File(env.getHome(), name + "-" + entityClass.getSimpleName() + ".db"), entityClass));
    }
}
