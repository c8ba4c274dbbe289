package oracle.rat.tfa.entity;

import java.io.Serializable;

import com.sleepycat.persist.model.PrimaryKey;

/**
 * A watched file, stored under its name, with the component and database it belongs to.
 */
public class FileEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @PrimaryKey
    private String fileName;
    private String component;
    private String database;

    public FileEntity(String fileName, String component, String database) {
        this.fileName = fileName;
        this.component = component;
        this.database = database;
    }

    public String getComponent() {
        return component;
    }

    public String getDatabase() {
        return database;
    }
}
