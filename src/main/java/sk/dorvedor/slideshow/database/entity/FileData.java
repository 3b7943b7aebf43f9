/*
 * Holds the schedule of one content file. Its name and its start and delete instants are fixed,
 * while an optional daily time window, a sync code and action properties are set after
 * construction.
 */
package sk.dorvedor.slideshow.database.entity;

import java.time.Instant;
import java.time.LocalTime;
import java.util.*;

/** When a content file starts, gets deleted and plays during the day, with its action properties. */
public class FileData {

    /**
     * Null until setId is called.
     */
    private Long id;
    private final String fileName;
    private final Instant startWhen, deleteWhen;
    /**
     * Starts empty and mutable; getAction returns this same map, so edits made through it change
     * the entity.
     */
    private Map<String, String> action = new HashMap<>();
    /**
     * Null unless set.
     */
    private String syncCode;
    /**
     * Both stay null unless set, and they are set independently.
     */
    private LocalTime timeFrom, timeTo;

    public FileData(String fileName, Instant startWhen, Instant deleteWhen) {
        this.fileName = fileName;
        this.startWhen = startWhen;
        this.deleteWhen = deleteWhen;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getFileName() { return fileName; }
    public Instant getStartWhen() { return startWhen; }
    public Instant getDeleteWhen() { return deleteWhen; }
    public Map<String, String> getAction() { return action; }
    public void setAction(Map<String, String> action) { this.action = action; }
    public String getSyncCode() { return syncCode; }
    public void setSyncCode(String syncCode) { this.syncCode = syncCode; }
    public LocalTime getTimeFrom() { return timeFrom; }
    public void setTimeFrom(LocalTime timeFrom) { this.timeFrom = timeFrom; }
    public LocalTime getTimeTo() { return timeTo; }
    public void setTimeTo(LocalTime timeTo) { this.timeTo = timeTo; }
}
