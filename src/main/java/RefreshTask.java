import java.util.TimerTask;

/**
 * Task responsible for updating timer.
 */
final class RefreshTask extends TimerTask {

	private final PointerCanvas canvas;

	RefreshTask(PointerCanvas tcanvas) {
		canvas = tcanvas;
	}

	/**
	 * Runs on the Timer's thread each period, not the UI thread.
	 */
	public final void run() {
		canvas.tick();
	}
}
