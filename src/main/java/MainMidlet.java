import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the JAD starts. It shows the calculator canvas and has it save
 * its state when the MIDlet is destroyed.
 */
public class MainMidlet extends MIDlet {
    // the running MIDlet and its display, used by the canvas and its screens
    static MainMidlet midlet;
    static Display display;

    private CalculatorCanvas canvas;

    protected void startApp() {
	midlet = this;
	display = Display.getDisplay(this);
	// startApp runs again after a pause; the canvas is kept
	if (canvas == null) {
	    canvas = new CalculatorCanvas();
	}
	display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
	if (canvas != null) {
	    canvas.release();
	}
    }
}
