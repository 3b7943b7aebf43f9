package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

/** Section {@code <audioSchedule>}: playlist schedules of the audio (no panel). */
public class AudioScheduleType {
    @ElementList(inline = true, required = false, entry = "schedule") private List<PlaylistScheduleType> schedule;

    public List<PlaylistScheduleType> getSchedule() { return schedule; }
}
