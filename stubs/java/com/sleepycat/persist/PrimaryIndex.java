/*
 * Stand-in for the com.sleepycat.persist entity store (not the maker's code): a small working
 * replacement with only the members this project calls. See README, "Stand-ins".
 */
package com.sleepycat.persist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * Entities of one class by key, kept serialized in a file. get returns a copy, so a change is
 * stored only by put. A write without a transaction is saved at once; under a transaction it is
 * saved on commit and undone on abort.
 */
public class PrimaryIndex<K, E> implements Transaction.Participant {

    private final File file;

    private final Field keyField;

    private HashMap<K, byte[]> data = new HashMap<K, byte[]>();

    @SuppressWarnings("unchecked")
    PrimaryIndex(File file, Class<E> entityClass) {
        this.file = file;
        Field key = null;
        for (Field f : entityClass.getDeclaredFields()) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                key = f;
                key.setAccessible(true);
            }
        }
        if (key == null) {
            throw new IllegalArgumentException("No @PrimaryKey field in " + entityClass.getName());
        }
        this.keyField = key;
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
                data = (HashMap<K, byte[]>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    public synchronized E get(K key) {
        byte[] bytes = data.get(key);
        return bytes == null ? null : copy(bytes);
    }

    @SuppressWarnings("unchecked")
    public synchronized void put(Transaction txn, E entity) {
        try {
            K key = (K) keyField.get(entity);
            // Entities are stored here by plain Java serialization, so each must implement
            // Serializable, which the library's own entity binding does not require.
            changed(txn, key, data.put(key, bytes(entity)));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean delete(Transaction txn, K key) {
        byte[] old = data.remove(key);
        changed(txn, key, old);
        return old != null;
    }

    /**
     * This stub copies every entity when the cursor is opened, so the cursor is a fixed snapshot;
     * the library's cursor reads records as it moves.
     */
    public synchronized EntityCursor<E> entities() {
        List<E> all = new ArrayList<E>();
        for (byte[] bytes : data.values()) {
            all.add(copy(bytes));
        }
        return new EntityCursor<E>(all);
    }

    private void changed(Transaction txn, K key, byte[] old) {
        if (txn == null) {
            save();
            return;
        }
        txn.record(this, () -> {
            synchronized (this) {
                if (old == null) {
                    data.remove(key);
                } else {
                    data.put(key, old);
                }
            }
        });
    }

    @Override
    public synchronized void save() {
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(tmp.toPath()))) {
            out.writeObject(data);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    private static byte[] bytes(Object entity) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(entity);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private E copy(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (E) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
