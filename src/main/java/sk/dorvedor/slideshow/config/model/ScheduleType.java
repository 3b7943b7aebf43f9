/*
 * Abstract holder of the attributes that both schedule subclasses share; every attribute is
 * optional, so an empty schedule element still deserializes.
 */
package sk.dorvedor.slideshow.config.model;

import java.time.LocalDate;
import java.time.LocalTime;

import org.simpleframework.xml.Attribute;

/** Attributes of the playlist and screen layout {@code <schedule>} elements. */
public abstract class ScheduleType {
    @Attribute(required = false) private LocalTime timeFrom, timeTo;
    /**
     * Each absent weekday reads false.
     */
    @Attribute(required = false) private boolean monday, tuesday, wednesday, thursday, friday, saturday, sunday;
    /**
     * Reads 0 when the attribute is absent.
     */
    @Attribute(required = false) private int priority;
    /**
     * Boxed, so an absent value stays null and can be told apart from 0.
     */
    @Attribute(required = false) private Integer recurrenceInterval, indexInMonth;
    /**
     * Null when absent, like the two times.
     */
    @Attribute(required = false) private LocalDate dateFrom, dateTo;

    public LocalTime getTimeFrom() { return timeFrom; }
    public LocalTime getTimeTo() { return timeTo; }
    public boolean isMonday() { return monday; }
    public boolean isTuesday() { return tuesday; }
    public boolean isWednesday() { return wednesday; }
    public boolean isThursday() { return thursday; }
    public boolean isFriday() { return friday; }
    public boolean isSaturday() { return saturday; }
    public boolean isSunday() { return sunday; }
    public int getPriority() { return priority; }
    public Integer getRecurrenceInterval() { return recurrenceInterval; }
    public Integer getIndexInMonth() { return indexInMonth; }
    public LocalDate getDateFrom() { return dateFrom; }
    public LocalDate getDateTo() { return dateTo; }
}
