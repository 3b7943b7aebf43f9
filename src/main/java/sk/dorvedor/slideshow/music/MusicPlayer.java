/*
 * Wraps one JavaFX MediaPlayer at a time for an ItemThread: play replaces any current player,
 * pause and stop act on the current one, and all three hold the instance lock.
 */
package sk.dorvedor.slideshow.music;

import java.io.File;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Plays audio files for an item thread through JavaFX media; the end of a file or a playback error ends
 * the thread's item.
 */
public class MusicPlayer {

    private static final Logger LOG = LoggerFactory.getLogger(MusicPlayer.class);

    private final ItemThread itemThread;
    private MediaPlayer player;

    public MusicPlayer(ItemThread itemThread) {
        this.itemThread = itemThread;
    }

    /** Plays the file at DEFAULT_VOLUME; a file that can't be opened throws MediaException. */
    public synchronized void play(File file, int playId) {
        stop();
        player = new MediaPlayer(new Media(file.toURI().toString()));
        // The handlers use this local copy, so an error reports the player that failed even after
        // a later play has replaced the field.
        MediaPlayer p = player;
        // DEFAULT_VOLUME is a percentage: 75 gives 0.75 on MediaPlayer's 0 to 1 scale.
        p.setVolume(UserSettings.DEFAULT_VOLUME.getInteger() / 100.0);
        // Both the end and the error handler pass this call's playId to interruptIfPlayId.
        p.setOnEndOfMedia(() -> itemThread.interruptIfPlayId(playId));
        p.setOnError(() -> {
            LOG.warn("Can't play '{}': {}", file, p.getError().getMessage());
            itemThread.interruptIfPlayId(playId);
        });
        p.play();
    }

    public synchronized void pause(boolean pause) {
        if (player != null) {
            if (pause) {
                player.pause();
            } else {
                player.play();
            }
        }
    }

    public synchronized void stop() {
        if (player != null) {
            player.dispose();
            player = null;
        }
    }
}
