/*
 * Decides which screen layout and which playlists apply at a given moment, for the platform GUI
 * creators to build. isActive tests one schedule against a date-time, choose keeps the
 * highest-priority active one, and the getters read all schedules through the DAOs and pass them
 * to choose. With periodic rotation on, the layout comes instead from a counter that rotate()
 * bumps, used as an index into all layout ids. The counter is static, so every creator shares one
 * rotation position.
 */
package sk.dorvedor.slideshow.gui;

import java.sql.SQLException;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import sk.dorvedor.slideshow.database.dao.*;
import sk.dorvedor.slideshow.database.entity.*;
import sk.dorvedor.slideshow.screensaver.ScreenSaverService;
import sk.dorvedor.slideshow.settings.UserSettings;

/** Builds the screen layout's panels on a platform's root view; chooses the layout and playlists by schedule. */
public abstract class AbstractGuiCreator<T> {

    /** Daily rotations so far (RotateScreenLayoutTimerTask). */
    private static final AtomicInteger ROTATION = new AtomicInteger();

    /** A display's resolution and rotation in degrees. */
    public record ResolutionRotation(int width, int height, int rotation) { }

    /**
     * Whether the schedule applies: date range, weekday, time window (one ending before its start spans midnight),
     * recurrence in weeks from dateFrom's (or the epoch's), week of the month (0: any).
     */
    static boolean isActive(Schedule s, LocalDateTime time) {
        // Without dateFrom, recurrence weeks are counted from the epoch's week, so the phase of
        // the recurrence stays fixed.
        LocalDate d = time.toLocalDate(), start = Objects.requireNonNullElse(s.getDateFrom(), LocalDate.EPOCH);
        // An interval below 1 is treated as every week, which also keeps the modulo below from
        // dividing by zero.
        int n = Math.max(s.getRecurrenceInterval(), 1), k = s.getIndexInMonth();
        LocalTime t = time.toLocalTime(), from = s.getTimeFrom(), to = s.getTimeTo();
        // Indexed by ISO day of week minus one, so Monday (1) is index 0 and Sunday (7) is index
        // 6.
        boolean[] days = {s.isMonday(), s.isTuesday(), s.isWednesday(), s.isThursday(), s.isFriday(), s.isSaturday(), s.isSunday()};
        // The start time is inclusive and the end time exclusive, and a missing bound is open.
        boolean afterFrom = from == null || !t.isBefore(from), beforeTo = to == null || t.isBefore(to);
        // (day + 6) / 7 is the week of the month: days 1–7 give 1, day 8 gives 2, day 29 gives 5.
        // Weeks are counted between the Mondays of both weeks, so with interval 2 and dateFrom on
        // a Wednesday, the next week's dates fail and the week after passes. A window from 22:00
        // to 06:00 passes at 23:00 and at 05:00 but not at 12:00.
        return (s.getDateFrom() == null || !d.isBefore(s.getDateFrom())) && (s.getDateTo() == null || !d.isAfter(s.getDateTo()))
                && days[time.getDayOfWeek().getValue() - 1] && (k < 1 || (d.getDayOfMonth() + 6) / 7 == k)
                && ChronoUnit.WEEKS.between(start.with(DayOfWeek.MONDAY), d.with(DayOfWeek.MONDAY)) % n == 0
                && (from != null && to != null && from.isAfter(to) ? afterFrom || beforeTo : afterFrom && beforeTo);
    }

    /** The applying schedule of the highest priority (the first of equal ones), or null. */
    static <S extends Schedule> S choose(List<S> schedules, LocalDateTime time) {
        // reduce keeps a unless b is strictly higher, so with priorities 1, 3, 3 the first
        // schedule with priority 3 wins.
        return schedules.stream().filter(s -> isActive(s, time)).reduce((a, b) -> b.getPriority() > a.getPriority() ? b : a).orElse(null);
    }

    /** With ROTATE_LAYOUT_PERIODICALLY the layout the rotation reached, else the scheduled one, or null. */
    public static Integer getScheduledLayoutId(LocalDateTime time) throws SQLException {
        // Rotation overrides the schedule whenever any layout exists; with no layouts it falls
        // through to the schedule.
        if (UserSettings.ROTATE_LAYOUT_PERIODICALLY.getBoolean()) {
            List<Long> ids = ScreenLayoutDao.getInstance().getAllIds();
            if (!ids.isEmpty()) {
                // The counter only grows and wraps over the current ids, so 5 rotations with 3
                // layouts pick index 2. Adding or removing a layout shifts which one is shown.
                return ids.get(ROTATION.get() % ids.size()).intValue();
            }
        }
        ScreenLayoutSchedule s = choose(ScreenLayoutScheduleDao.getInstance().getAll(), time);
        return s == null ? null : s.getScreenLayoutId();
    }

    /** The layout to show: the scheduled one, else the screensaver; null for one full main panel. */
    static Integer getLayoutIdToShow(LocalDateTime time) throws SQLException {
        Integer id = getScheduledLayoutId(time);
        return id != null ? id : ScreenSaverService.getLayoutId();
    }

    /** The playlist scheduled at the time for the panel (null: the audio schedule), or null. */
    static Long getScheduledPlaylistId(Long panelId, LocalDateTime time) throws SQLException {
        PlaylistSchedule s = choose(PlaylistScheduleDao.getInstance().getAllForPanel(panelId), time);
        return s == null ? null : s.getPlaylistId();
    }

    /**
     * Only bumps the shared counter; nothing changes on screen until getScheduledLayoutId is read
     * again, for example by GuiCreatorImpl.reload.
     */
    public static void rotate() {
        ROTATION.incrementAndGet();
    }
}
