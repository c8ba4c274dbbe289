package oracle.rat.tfa.singletons;

import java.io.File;

import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityStore;

import oracle.rat.tfa.RepositoryManager;

/**
 * The transactional store of this node, in the repository folder "bdb".
 */
public class DbManager {

    private static DbManager instance;

    private final Environment environment;

    private final EntityStore store;

    private DbManager() {
        environment = new Environment(new File(RepositoryManager.getInstance().getDirectory(), "bdb"));
        store = new EntityStore(environment, "tfa");
    }

    public static synchronized DbManager getInstance() {
        if (instance == null) {
            instance = new DbManager();
        }
        return instance;
    }

    /**
     * Closes the store; the next getInstance opens it again from disk.
     */
    public static synchronized void close() {
        instance = null;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public EntityStore getStore() {
        return store;
    }
}
