/*
 * MIDlet entry point: on start while no canvas is set, it shows a SplashCanvas and runs it on its
 * own thread; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Timer5800 extends MIDlet {
    PointerCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            SplashCanvas splash = new SplashCanvas(this);
            Display.getDisplay(this).setCurrent(splash);
            new Thread(splash).start();

        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
