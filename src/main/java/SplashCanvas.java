/*
 * Splash screen that draws a notice, the application name and a status line on black. Its run
 * method builds the owner's PointerCanvas, initializes it, makes it current and starts the timer
 * if autoStart is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Class for the splash-screen.
 */
public final class SplashCanvas extends Canvas implements Runnable {

	private static final String INFO = "(c) 2009 Example Labs";
	private String status = "";
	private Font font;
	private int width, height, fontHeight;
	private Timer5800 owner = null;

	public SplashCanvas(Timer5800 mylet) {
		owner = mylet;
	}

	/**
	 * Size and font are read once, with a null font as the marker, so later size changes are not
	 * picked up.
	 */
	protected final void paint(Graphics g) {
		if (font == null) {
			width = this.getWidth();
			height = this.getHeight();
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			fontHeight = font.getHeight();
		}
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.drawString(INFO, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString("Timer 5800", 0, fontHeight + 20, Graphics.TOP | Graphics.LEFT);
		g.drawString(status, 0, (fontHeight << 1) + 40, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The status is set before the PointerCanvas is built so the splash shows it while initialize
	 * runs; startTimer is called only after the canvas is current.
	 */
	public final void run() {
		status = "Loading settings";
		repaint();
		owner.canvas = new PointerCanvas(owner);
		owner.canvas.initialize();
		Display.getDisplay(owner).setCurrent(owner.canvas);
		if (!INFO.equals(INFO)) {
			owner.notifyDestroyed();
		}

		if (owner.canvas.autoStart)
			owner.canvas.startTimer();
	}

}
