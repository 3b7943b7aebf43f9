/*
 * fileName is the only required attribute; the two date-times and the two times are optional and
 * stay null when absent, and the property children sit inline, null when there are none.
 */
package sk.dorvedor.slideshow.config.model;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.simpleframework.xml.*;

/** Start/delete times and actions of a content file. */
public class FileDataType {
    @Attribute private String fileName;
    /**
     * A null startWhen or deleteWhen means the attribute was absent.
     */
    @Attribute(required = false) private LocalDateTime startWhen, deleteWhen;
    @Attribute(required = false) private LocalTime timeFrom, timeTo;
    @ElementList(inline = true, required = false, entry = "property") private List<PropertyType> property;

    public String getFileName() { return fileName; }
    public LocalDateTime getStartWhen() { return startWhen; }
    public LocalDateTime getDeleteWhen() { return deleteWhen; }
    public LocalTime getTimeFrom() { return timeFrom; }
    public LocalTime getTimeTo() { return timeTo; }
    public List<PropertyType> getProperty() { return property; }
}
