package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * One blacked-out event of a target: when it starts and ends, why, and whether collections still
 * run during it.
 */
public class BlackoutEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String event;
    private Date startDate;
    private Date endDate;
    private String reason;
    private boolean docollection;

    public BlackoutEvent(String event, Date startDate, Date endDate, String reason, boolean docollection) {
        this.event = event;
        this.startDate = startDate;
        this.endDate = endDate;
        this.reason = reason;
        this.docollection = docollection;
    }

    public String getEvent() {
        return event;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getReason() {
        return reason;
    }

    public boolean doCollection() {
        return docollection;
    }

    /**
     * An event is expired once its end date has passed.
     */
    public boolean isExpired() {
        return new Date().after(endDate);
    }

    @Override
    public String toString() {
        return event + "[" + startDate + " - " + endDate + "]";
    }
}
