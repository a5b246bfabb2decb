import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts MainMidlet in MicroEmulator's headless runner, as a phone would, and reads the calculator. */
class Emulator {
    static CalculatorCanvas start() throws Exception {
	MainMidlet.midlet = null;
	Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
		"--propertiesjad", "Calculator.jad", "MainMidlet"});
	for (int i = 0; i < 500 && !(current() instanceof CalculatorCanvas); i++) {
	    Thread.sleep(10);
	}
	return (CalculatorCanvas) current();
    }

    static Displayable current() {
	return MainMidlet.midlet == null ? null : MainMidlet.display.getCurrent();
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
