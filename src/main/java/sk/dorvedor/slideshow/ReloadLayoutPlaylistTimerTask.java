package sk.dorvedor.slideshow;

/**
 * Applies a change of the scheduled layout or of a panel's scheduled playlist.
 */
public class ReloadLayoutPlaylistTimerTask implements Runnable {

	@Override
	public void run() {
	}
}
