/*
 * Starts JavaFX and the database once. It checks which schedule is active at a fixed Tuesday 10:00
 * and which layout is shown, which content-folder files form the default playlist, and how a
 * playlist panel plays web pages.
 */
package sk.dorvedor.slideshow.gui;

import static java.util.Map.of;
import static org.junit.jupiter.api.Assertions.*;
import static sk.dorvedor.slideshow.FileConstants.CONTENT_PATH;
import static sk.dorvedor.slideshow.gui.AbstractGuiCreator.*;

import java.io.File;
import java.nio.file.*;
import java.time.*;
import java.util.*;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.frame.Frame;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.*;
import sk.dorvedor.slideshow.database.entity.*;
import sk.dorvedor.slideshow.enums.*;
import sk.dorvedor.slideshow.item.FileDataChecker;
import sk.dorvedor.slideshow.settings.UserSettings;

/** The schedule choice, the content-folder playlist and web pages in a panel (UserInputTest shows images). */
class PlayerScreenTest {

    /**
     * A Tuesday at 10:00, which is also the third Tuesday of its month.
     */
    private static final LocalDateTime TUESDAY = LocalDateTime.of(2026, 12, 15, 10, 0);

    static {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
        }
        DatabaseManager.loadDatabase();
    }

    private static ScreenLayoutSchedule schedule(int layoutId, int priority, boolean tuesday) {
        var s = new ScreenLayoutSchedule();
        s.setScreenLayoutId(layoutId);
        s.setPriority(priority);
        s.setTuesday(tuesday);
        return s;
    }

    private static DisplayItemThread thread() {
        return new PlaylistPanel(new PanelItem(0, "P", null, 0, 0, 1, 1, false, TransitionType.NONE, 0, null)).getItemThread();
    }

    @Test
    void scheduleChoice() throws Exception {
        var s = schedule(1, 0, true);
        // Only Tuesday is enabled, so Wednesday is off.
        assertFalse(isActive(s, TUESDAY.plusDays(1)));
        s.setDateFrom(TUESDAY.toLocalDate().plusDays(1));
        assertFalse(isActive(s, TUESDAY));
        s.setDateFrom(null);
        s.setTimeFrom(LocalTime.of(8, 0));
        s.setTimeTo(LocalTime.of(10, 0));
        // A window of 8:00 to 10:00 excludes 10:00 itself, so the end is exclusive.
        assertFalse(isActive(s, TUESDAY));
        s.setTimeFrom(LocalTime.of(22, 0));
        // A window of 22:00 to 10:00 runs across midnight: 9:59 is in and 11:00 is out.
        assertTrue(isActive(s, TUESDAY.minusMinutes(1)) && !isActive(s, TUESDAY.plusHours(1)));
        var t = TUESDAY.minusMinutes(1);
        s.setRecurrenceInterval(2);
        s.setDateFrom(t.toLocalDate().minusWeeks(1));
        // Every second week counted from a start one week back, so this week is off.
        assertFalse(isActive(s, t));
        s.setDateFrom(t.toLocalDate().minusWeeks(2));
        s.setIndexInMonth(3); // the third Tuesday
        // Counted from two weeks back it is on; index 3 also requires the month's third Tuesday,
        // which the reference day is and the day two weeks earlier is not.
        assertTrue(isActive(s, t) && !isActive(s, t.minusWeeks(2)));
        // The highest priority among active schedules wins: layouts 2 and 3 tie at 5 and the first
        // listed is chosen, while layout 4's priority 9 is off on Tuesdays.
        assertEquals(2, choose(List.of(schedule(1, 1, true), schedule(2, 5, true), schedule(3, 5, true), schedule(4, 9, false)), TUESDAY).getScreenLayoutId());

        var layouts = ScreenLayoutDao.getInstance();
        int main = layouts.create(new ScreenLayout("Main", of(), 0, false, false));
        int saver = layouts.create(new ScreenLayout("Saver", of(), 0, false, false));
        layouts.setScreenSaver(saver);
        ScreenLayoutScheduleDao.getInstance().updateAll(List.of(schedule(main, 1, true)));
        assertEquals(main, getLayoutIdToShow(TUESDAY));
        // Main is scheduled only on Tuesdays, so Wednesday falls back to the screen saver.
        assertEquals(saver, getLayoutIdToShow(TUESDAY.plusDays(1)));
        layouts.delete(List.of((long) main, (long) saver));
    }

    @Test
    void contentFolderPlaylist() throws Exception {
        var names = List.of("g-b.png", "g-a.jpg", "g-c.txt", "g-d.mp4", "g-e.mp3", "g/f.png", "g/g.png");
        new File(CONTENT_PATH, "g").mkdirs();
        for (String name : names) {
            Files.write(Path.of(CONTENT_PATH, name), new byte[] {1});
        }
        // A start 99 s ahead keeps g/f.png out of the list for now.
        FileDataDao.getInstance().create(List.of(new FileData("g/f.png", Instant.now().plusSeconds(99), null)));
        FileDataChecker.refresh();
        try {
            // Sorted by name, and "-" sorts before "/", so the g- files come before g/g.png. The
            // text file is left out, images get 10 and video or audio get 0.
            assertEquals("[g-a.jpg IMAGE 10, g-b.png IMAGE 10, g-d.mp4 VIDEO 0, g-e.mp3 AUDIO 0, g/g.png IMAGE 10]", DisplayItemThread.getContentFolderItems().stream()
                    .filter(c -> names.contains(c.getFirst().getFileName())).map(c -> c.getFirst().getFileName() + " " + c.getFirst().getType() + " " + c.getSecond()).toList().toString());
        } finally {
            FileDataDao.getInstance().deleteByFileName("g/f.png");
            names.forEach(name -> new File(CONTENT_PATH, name).delete());
        }
    }

    /** Plays a web page; returns the browser's zoom. */
    private static double play(DisplayItemThread t, String url, int seconds, Map<String, String> properties) throws Exception {
        var item = new Item(url, ItemType.WEB_PAGE, "");
        item.setProperties(properties);
        assertTrue(t.play(item, seconds));
        // The zoom is read from the web view's private browser.
        var f = JxWebView.class.getDeclaredField("browser");
        f.setAccessible(true);
        return ((Browser) f.get(t.panel.webView)).zoom().level().value();
    }

    @Test
    void webPageInPanel() throws Exception {
        Engine.acceptLicenseForTests();
        var thread = thread();
        try {
            assertEquals(2.0, play(thread, "data:text/html,x", 1, of("zoom", "200", "javascript", "step()")));
            // The javascript property ran exactly once.
            assertEquals(List.of("step()"), Frame.executedScripts(), "once");
            UserSettings.WEB_VIEW_ZOOM.setValue(150);
            // Without a zoom property the WEB_VIEW_ZOOM setting applies, so 150 gives 1.5.
            assertEquals(1.5, play(thread, "data:text/html,y", 1, of()));

            long start = System.nanoTime();
            play(thread, "file:///none", 1, of("allowedDomains", "example.org"));
            // A missing page with allowed domains set still plays for its full second.
            assertTrue(System.nanoTime() - start >= 1e9, "stopped");
            // A subdomain of the allowed domain passes, while a host that merely ends in the same
            // letters does not.
            assertTrue(thread.panel.webView.isDomainAllowed("https://www.example.org/") && !thread.panel.webView.isDomainAllowed("https://badexample.org/"));
            start = System.nanoTime();
            play(thread, "file:///none", 30, of());
            // A 30 s item on a missing page without allowed domains ends within 10 s.
            assertTrue(System.nanoTime() - start < 10e9, "failed");
        } finally {
            UserSettings.WEB_VIEW_ZOOM.setValue(100);
        }
    }
}
