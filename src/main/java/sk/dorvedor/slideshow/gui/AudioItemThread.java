/*
 * Runs the audio-only player: ItemThread's loop asks it for the playlist scheduled without a
 * panel, then calls show and end for each item. Items that aren't audio return false, so the loop
 * logs and skips them.
 */
package sk.dorvedor.slideshow.gui;

import java.sql.SQLException;
import java.time.LocalDateTime;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;

/**
 * Plays the audio schedule (the playlist schedules without a panel) through the platform's MusicPlayer;
 * items that aren't audio are skipped.
 */
public class AudioItemThread extends ItemThread {

    public AudioItemThread() {
        super("AudioItemThread");
    }

    @Override
    protected Long getScheduledPlaylistId() throws SQLException {
        // A null panel id selects the schedules that have no panel.
        return AbstractGuiCreator.getScheduledPlaylistId(null, LocalDateTime.now());
    }

    @Override
    protected boolean show(Item item, int playId) {
        if (item.getType() != ItemType.AUDIO) {
            return false;
        }
        playAudio(item, playId);
        return true;
    }

    @Override
    protected void end(Item item) {
        stopAudio();
    }
}
