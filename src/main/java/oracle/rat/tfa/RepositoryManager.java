package oracle.rat.tfa;

import java.io.File;

import oracle.rat.tfa.util.Properties;

/**
 * The repository: the folder where this node keeps its stores, index and collections.
 */
public class RepositoryManager {

    private static final RepositoryManager instance = new RepositoryManager();

    private final String directory;

    private RepositoryManager() {
        String dir = Properties.path("repository");
        directory = dir.isEmpty() ? new File(Properties.tfaHome, "repository").getPath() : dir;
        new File(directory).mkdirs();
    }

    public static RepositoryManager getInstance() {
        return instance;
    }

    public String getDirectory() {
        return directory;
    }
}
