/*
 * Gives the persistent store's primary indexes from a String key to BlackoutEntity or FileEntity
 * records. Each pIdx is fetched when its holder is created, so the store of DbManager must be open
 * by then.
 */
package oracle.rat.tfa.db;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.BlackoutEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;

/**
 * The primary indexes of the stored entities.
 */
public class DataAccessor {

    public static class BlackoutEntityDA {
        public PrimaryIndex<String, BlackoutEntity> pIdx =
            DbManager.getInstance().getStore().getPrimaryIndex(String.class, BlackoutEntity.class);
    }

    public static class FileEntityDA {
        public PrimaryIndex<String, FileEntity> pIdx =
            DbManager.getInstance().getStore().getPrimaryIndex(String.class, FileEntity.class);
    }
}
