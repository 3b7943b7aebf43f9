package sk.dorvedor.slideshow;

import java.util.TimerTask;

/**
 * Moves to the next screen layout once a day when ROTATE_LAYOUT_PERIODICALLY is on.
 */
public class RotateScreenLayoutTimerTask extends TimerTask {

	@Override
	public void run() {
	}
}
