package oracle.rat.tfa.entity;

import java.util.Date;

/**
 * An event found in a file: the file's name, the event text and when it happened.
 */
public class EventMapEntity {

    private String fileName;
    private String str;
    private Date timestamp;

    public EventMapEntity(String fileName, String str, Date timestamp) {
        this.fileName = fileName;
        this.str = str;
        this.timestamp = timestamp;
    }

    public String getFileName() {
        return fileName;
    }

    public String getStr() {
        return str;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
