/*
 * Holds the timing shared by playlist and screen layout schedules, and subclasses add only the id
 * of what is scheduled. Every field is a plain mutable value, with no check between fields, such
 * as timeFrom before timeTo or dateFrom before dateTo.
 */
package sk.dorvedor.slideshow.database.entity;

import java.time.LocalDate;
import java.time.LocalTime;

/** When a schedule applies: time of day (null means the whole day), weekdays, dates, recurrence and priority. */
public abstract class Schedule {

    /**
     * Null until set; nothing requires both to be set together.
     */
    private LocalTime timeFrom, timeTo;
    /**
     * One flag per weekday, all false until set.
     */
    private boolean monday, tuesday, wednesday, thursday, friday, saturday, sunday;
    /**
     * All three start at 0; recurrenceInterval and indexInMonth are stored as given, with no range
     * check.
     */
    private int priority, recurrenceInterval, indexInMonth;
    /**
     * Null until set.
     */
    private LocalDate dateFrom, dateTo;

    public LocalTime getTimeFrom() { return timeFrom; }
    public void setTimeFrom(LocalTime timeFrom) { this.timeFrom = timeFrom; }
    public LocalTime getTimeTo() { return timeTo; }
    public void setTimeTo(LocalTime timeTo) { this.timeTo = timeTo; }
    public boolean isMonday() { return monday; }
    public void setMonday(boolean monday) { this.monday = monday; }
    public boolean isTuesday() { return tuesday; }
    public void setTuesday(boolean tuesday) { this.tuesday = tuesday; }
    public boolean isWednesday() { return wednesday; }
    public void setWednesday(boolean wednesday) { this.wednesday = wednesday; }
    public boolean isThursday() { return thursday; }
    public void setThursday(boolean thursday) { this.thursday = thursday; }
    public boolean isFriday() { return friday; }
    public void setFriday(boolean friday) { this.friday = friday; }
    public boolean isSaturday() { return saturday; }
    public void setSaturday(boolean saturday) { this.saturday = saturday; }
    public boolean isSunday() { return sunday; }
    public void setSunday(boolean sunday) { this.sunday = sunday; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public int getRecurrenceInterval() { return recurrenceInterval; }
    public void setRecurrenceInterval(int recurrenceInterval) { this.recurrenceInterval = recurrenceInterval; }
    public int getIndexInMonth() { return indexInMonth; }
    public void setIndexInMonth(int indexInMonth) { this.indexInMonth = indexInMonth; }
    public LocalDate getDateFrom() { return dateFrom; }
    public void setDateFrom(LocalDate dateFrom) { this.dateFrom = dateFrom; }
    public LocalDate getDateTo() { return dateTo; }
    public void setDateTo(LocalDate dateTo) { this.dateTo = dateTo; }
}
