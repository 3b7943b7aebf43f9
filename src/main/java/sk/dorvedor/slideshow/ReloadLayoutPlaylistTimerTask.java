/*
 * On each periodic run, rebuilds the GUI when a layout is scheduled for now and differs from the
 * one shown; otherwise it only refreshes each panel's playlist. The audio playlist is refreshed in
 * both cases.
 */
package sk.dorvedor.slideshow;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.gui.AbstractGuiCreator;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;

/**
 * Applies a change of the scheduled (or rotated) layout, else of the playlists scheduled for the panels
 * and the audio. ScreenSaverService handles the times when no layout is scheduled.
 */
public class ReloadLayoutPlaylistTimerTask implements Runnable {

	private static final Logger LOG = LoggerFactory.getLogger(ReloadLayoutPlaylistTimerTask.class);

	@Override
	public void run() {
		try {
			GuiCreatorImpl gui = GuiCreatorImpl.getInstance();
			Integer layoutId = AbstractGuiCreator.getScheduledLayoutId(LocalDateTime.now());
			// For example, with layout 4 shown, a scheduled 7 causes a reload, while a scheduled 4
			// or no scheduled layout only refreshes playlists.
			if (layoutId != null && !layoutId.equals(gui.getLayoutId())) {
				gui.reload();
			} else {
				for (var panel : gui.getAllItemThreads()) {
					panel.getSecond().updatePlaylist();
				}
			}
			PlatformDependentFactory.getAudioItemThread().updatePlaylist();
		} catch (Exception ex) {
			// An exception would end the fixed-delay schedule, so failures are only logged.
			LOG.error("Can't reload the layout or playlists", ex);
		}
	}
}
