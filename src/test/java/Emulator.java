import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts MainMidlet in MicroEmulator's headless runner, as a phone would, and works its canvas. */
class Emulator {
    private static CalculatorCanvas started;

    /** A fresh start, with a record store in memory. */
    static CalculatorCanvas start() throws Exception {
	return start("memory");
    }

    /**
     * Starts with the record store "memory" or "file" (under user.home, kept across starts). The
     * MIDlet of an earlier start is released first, so it saves nothing into the new record store.
     */
    static CalculatorCanvas start(String rms) throws Exception {
	if (started != null && kept(started, "intDigits") != null) {
	    try {
		destroy();
	    } catch (AssertionError e) {
		started.release(); // a failed test left its event thread dead
	    }
	    MainMidlet.midlet = null;
	}
	Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
		"--propertiesjad", "Calculator.jad", "MainMidlet"});
	for (int i = 0; i < 500 && MainMidlet.midlet == null; i++) {
	    Thread.sleep(10);
	}
	started = (CalculatorCanvas) current();
	return started;
    }

    /** Destroys the running MIDlet on its event thread, as the emulator does when the user leaves it. */
    static void destroy() throws InterruptedException {
	onEventThread(new Runnable() {
	    public void run() {
		MainMidlet.midlet.destroyApp(true);
	    }
	});
    }

    /** Runs r on the emulator's event thread, after the events queued before it, as keys and commands run. */
    static void onEventThread(Runnable r) throws InterruptedException {
	final Runnable job = r;
	final Object done = new Object();
	final boolean[] ran = {false};
	synchronized (done) {
	    MainMidlet.display.callSerially(new Runnable() {
		public void run() {
		    try {
			job.run();
		    } finally {
			synchronized (done) {
			    ran[0] = true;
			    done.notify();
			}
		    }
		}
	    });
	    for (int i = 0; i < 50 && !ran[0]; i++) {
		done.wait(100);
	    }
	}
	if (!ran[0]) {
	    throw new AssertionError("the emulator's event thread does not answer");
	}
    }

    /** The screen shown once the events queued so far have run. */
    static Displayable current() throws InterruptedException {
	onEventThread(new Runnable() {
	    public void run() {
	    }
	});
	return MainMidlet.display.getCurrent();
    }

    /**
     * Delivers keys to the canvas with the default key codes: digits, '#' and '*' as they are,
     * '+' Up, '-' Down, 'x' Left, '/' Right, '=' Fire, 'C' clear, 'M' operation mode, '%' percent.
     */
    static void press(final CalculatorCanvas canvas, final String keys) throws InterruptedException {
	onEventThread(new Runnable() {
	    public void run() {
		for (int i = 0; i < keys.length(); i++) {
		    int k = "+-x/=".indexOf(keys.charAt(i));
		    if (k >= 0) {
			canvas.keyPressed(-1 - k);
		    } else if (keys.charAt(i) == 'C') {
			canvas.keyPressed(-8);
		    } else if (keys.charAt(i) == 'M') {
			canvas.keyPressed(-10);
		    } else if (keys.charAt(i) == '%') {
			canvas.keyPressed(-50);
		    } else {
			canvas.keyPressed(keys.charAt(i));
		    }
		}
	    }
	});
    }

    /** Delivers a command to the canvas's listener, as the emulator does for a screen's command. */
    static void command(final CalculatorCanvas canvas, String name, final Displayable screen) throws Exception {
	final Command c = (Command) kept(canvas, name);
	onEventThread(new Runnable() {
	    public void run() {
		canvas.commandAction(c, screen);
	    }
	});
    }

    /** What the calculator's display shows. */
    static String shows(CalculatorCanvas canvas) throws Exception {
	Method m = CalculatorCanvas.class.getDeclaredMethod("formatNumber");
	m.setAccessible(true);
	return (String) m.invoke(canvas);
    }

    /** A field that the calculator keeps. */
    static Object kept(CalculatorCanvas canvas, String name) throws Exception {
	Field f = CalculatorCanvas.class.getDeclaredField(name);
	f.setAccessible(true);
	return f.get(canvas);
    }
}
