/*
 * Holds the schedule children directly; getSchedule returns null, not an empty list, when there
 * are none.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

/** Section {@code <audioSchedule>}: the audio's playlist schedules. */
public class AudioScheduleType {
    @ElementList(inline = true, required = false, entry = "schedule") private List<PlaylistScheduleType> schedule;

    public List<PlaylistScheduleType> getSchedule() { return schedule; }
}
