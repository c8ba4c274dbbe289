/*
 * Holds the four columns of one row of the incident-type table. Globals.loadTables builds these
 * and files them by "component:NAME". All fields are final, set once by the constructor and only
 * read after that.
 */
package oracle.rat.tfa;

/**
 * How an incident of a component is reported: its component, error, type and severity.
 */
public class TFADbUtlIncidentTypeList {

    private final String incComponent;
    private final String incError;
    private final String incType;
    /**
     * Boxed; loadTables fills it with Integer.valueOf, so a non-numeric severity fails there.
     */
    private final Integer incSeverity;

    public TFADbUtlIncidentTypeList(String incComponent, String incError, String incType, Integer incSeverity) {
        this.incComponent = incComponent;
        this.incError = incError;
        this.incType = incType;
        this.incSeverity = incSeverity;
    }

    public String getIncComponent() {
        return incComponent;
    }

    public String getIncError() {
        return incError;
    }

    public String getIncType() {
        return incType;
    }

    public Integer getIncSeverity() {
        return incSeverity;
    }
}
