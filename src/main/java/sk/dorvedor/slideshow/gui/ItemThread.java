/*
 * Base of the per-panel and audio players: loop runs on a daemon thread, reads the scheduled
 * playlist on each pass and plays its items through the subclass's show and end. One semaphore
 * carries every wake-up: interrupt, previous, stop and playlist changes release a permit, and
 * play's timed wait or the loop's pauses acquire it. The thread field doubles as the stop signal,
 * because loop runs only while it still equals the running thread. playId grows with each item, so
 * interruptIfPlayId can ignore late callbacks from an older item.
 */
package sk.dorvedor.slideshow.gui;

import java.io.File;
import java.sql.SQLException;
import java.util.*;
import java.util.concurrent.*;

import org.slf4j.*;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.database.dao.*;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.music.MusicPlayer;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

/** Plays the items of the scheduled playlist one after another on its own thread. */
public abstract class ItemThread {

    private static final Logger LOG = LoggerFactory.getLogger(ItemThread.class);

    private final String name;
    /**
     * A permit means move on now, and play drains stale ones before each item.
     */
    private final Semaphore next = new Semaphore(0);
    private volatile Thread thread;
    private volatile boolean stopped, back, paused;
    /**
     * playlistId is what plays now and scheduled is the last schedule seen; the two differ while a
     * manual playlist plays.
     */
    private volatile Long playlistId, scheduled;
    /**
     * Epoch milliseconds until which a manual playlist beats an unchanged schedule: 0 means no
     * manual playlist, and Long.MAX_VALUE means no time limit.
     */
    private volatile long manualUntil;
    /**
     * Created on the first audio item and reused for later ones.
     */
    private MusicPlayer musicPlayer;
    /**
     * Incremented only by play, on the item thread.
     */
    volatile int playId;

    protected ItemThread(String name) { this.name = name; }

    public synchronized void start() {
        stopped = false;
        // Each start makes a fresh thread, and stopped is cleared first so play doesn't refuse the
        // first item.
        thread = new Thread(this::loop, name);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        stopped = true;
        // Clearing thread makes the loop exit at its next check, and the released permit cuts the
        // current wait short.
        thread = null;
        next.release();
    }

    /** Ends the current item, so the next one plays. */
    public void interrupt() { next.release(); }

    public void interruptIfPlayId(int playId) {
        if (this.playId == playId) {
            interrupt();
        }
    }

    public void previous() {
        // loop reads back after play returns and steps the index back.
        back = true;
        interrupt();
    }

    /**
     * Toggles the flag and forwards it to pause; play clears the flag at the next item.
     */
    public void pauseResume() { pause(paused = !paused); }

    /** Plays the playlist instead of the scheduled one until the schedule changes or MANUAL_PLAYLIST_TIMEOUT s (if > 0) pass. */
    public synchronized void playPlaylist(long playlistId) {
        int timeout = UserSettings.MANUAL_PLAYLIST_TIMEOUT.getInteger();
        // A timeout of 300 lets the manual playlist run for 5 minutes, while 0 or less keeps it
        // until the schedule changes.
        manualUntil = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : Long.MAX_VALUE;
        this.playlistId = playlistId;
        interrupt();
    }

    /** Applies the playlist scheduled now; a change ends the current item. */
    public synchronized void updatePlaylist() throws SQLException {
        Long id = getScheduledPlaylistId();
        // Returns early only while the schedule is unchanged and the manual period lasts; a
        // changed schedule or an expired period hands control back to the schedule.
        if (Objects.equals(id, scheduled) && System.currentTimeMillis() < manualUntil) {
            return;
        }
        manualUntil = 0;
        scheduled = id;
        // Only a different id ends the current item, so re-reading the same schedule doesn't
        // restart playback.
        if (!Objects.equals(id, playlistId)) {
            LOG.info("{}: playlist {} scheduled", name, id);
            playlistId = id;
            interrupt();
        }
    }

    protected abstract Long getScheduledPlaylistId() throws SQLException;

    /** The items of the playlist (null when none is scheduled) with their lengths in seconds. */
    protected List<Couple<Item, Integer>> getItems(Long playlistId) throws SQLException {
        return playlistId == null ? List.of() : ContentDao.getInstance().getContent(playlistId);
    }

    /** Starts the item; false when it can't be played. */
    protected abstract boolean show(Item item, int playId);

    protected abstract void end(Item item);

    protected void pause(boolean pause) {
        if (musicPlayer != null) {
            musicPlayer.pause(pause);
        }
    }

    protected void playAudio(Item item, int playId) {
        if (musicPlayer == null) {
            musicPlayer = PlatformDependentFactory.getMusicPlayer(this);
        }
        musicPlayer.play(new File(FileConstants.CONTENT_PATH, item.getFileName()), playId);
    }

    protected void stopAudio() { musicPlayer.stop(); }

    /** Called when the thread ends. */
    protected void exit() { }

    /** Plays the item for length s (0: until interrupted), paused time not counted; false when it can't be played. */
    boolean play(Item item, int length) throws InterruptedException {
        // Without the drain, a permit left from the previous item, such as a late interrupt, would
        // end this item at once.
        next.drainPermits();
        back = paused = false;
        // Checked after the drain, so a stop() from now on leaves its permit for the wait below.
        if (stopped) {
            return false;
        }
        try {
            // playId is incremented before show, so callbacks created in show carry this item's
            // id.
            if (!show(item, ++playId)) {
                return false;
            }
        } catch (RuntimeException ex) {
            LOG.warn("{}: can't play '{}'", name, item.getFileName(), ex);
            return false;
        }
        ItemCounter.count(item.getFileName());
        try {
            // A length of 0 or less waits until a permit arrives; 10 s becomes 10,000,000,000 ns.
            long left = length > 0 ? TimeUnit.SECONDS.toNanos(length) : Long.MAX_VALUE;
            long t = System.nanoTime();
            // The wait is cut into 100 ms slices so a pause takes effect. Paused time isn't
            // subtracted, so a 10 s image paused for 3 s stays on screen for 13 s.
            while (left > 0 && !next.tryAcquire(Math.min(left, 100_000_000L), TimeUnit.NANOSECONDS)) {
                long now = System.nanoTime();
                if (!paused) {
                    left -= now - t;
                }
                t = now;
            }
        } finally {
            // end runs even when the wait is interrupted, so the item's media is released before
            // the thread exits.
            end(item);
        }
        return true;
    }

    private void loop() {
        Thread self = Thread.currentThread();
        try {
            while (thread == self) {
                long start = System.currentTimeMillis();
                // Read before updatePlaylist, so if that call fails the check at the bottom
                // compares against the playlist that was current.
                Long id = playlistId;
                try {
                    updatePlaylist();
                    id = playlistId;
                    List<Couple<Item, Integer>> items = getItems(id);
                    // The loop stops as soon as the thread is replaced or the playlist changes, so
                    // a new playlist starts from its first item.
                    for (int i = 0; i < items.size() && thread == self && Objects.equals(id, playlistId); i++) {
                        Couple<Item, Integer> content = items.get(i);
                        if (!play(content.getFirst(), content.getSecond())) {
                            LOG.warn("{}: skipping '{}'", name, content.getFirst().getFileName());
                        } else if (back) {
                            // Together with the loop's i++ this steps back one item, so i = 3 goes
                            // to 2. From the first item it wraps to the last: i becomes size − 2,
                            // then size − 1.
                            i = (i == 0 ? items.size() : i) - 2;
                        }
                    }
                    // After a PLAY_ONCE playlist the scheduled one plays; a scheduled one waits for the schedule to change.
                    if (id != null && id.equals(playlistId) && !items.isEmpty() && PlaylistDao.getInstance().get(id).getAction() == PlaylistAction.PLAY_ONCE) {
                        manualUntil = 0;
                        // Polls every 2 s, or sooner on a permit; updatePlaylist changes
                        // playlistId only when the schedule moves on, which ends the wait.
                        for (updatePlaylist(); thread == self && id.equals(playlistId); updatePlaylist()) {
                            next.tryAcquire(2, TimeUnit.SECONDS);
                        }
                    }
                } catch (SQLException | RuntimeException ex) {
                    LOG.error("{}: can't play", name, ex);
                }
                // An empty or failing playlist is retried after a pause instead of spinning.
                if (thread == self && Objects.equals(id, playlistId) && System.currentTimeMillis() - start < 2000) {
                    next.tryAcquire(2, TimeUnit.SECONDS);
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, and exit still runs afterwards.
            Thread.currentThread().interrupt();
        }
        // Runs on the loop thread after it stops; DisplayItemThread uses it to dispose the panel's
        // web view.
        exit();
    }
}
