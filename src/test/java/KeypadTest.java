import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2 to 8: entry, arithmetic, percent, operation mode, square root, memory and errors. */
public class KeypadTest {
    private CalculatorCanvas canvas;

    @Before
    public void start() throws Exception {
	canvas = Emulator.start();
    }

    private String after(String keys) throws Exception {
	Emulator.press(canvas, keys);
	return Emulator.shows(canvas);
    }

    private String alert() throws Exception {
	Object current = Emulator.current();
	return current instanceof Alert ? ((Alert) current).getString() : null;
    }

    @Test
    public void entryGroupsDigitsAndCapsTheirCount() throws Exception {
	assertEquals("1,234.5", after("1234#5"));
	assertEquals("-1,234.5", after("*"));
	assertEquals("-1,234.567891", after("678912"));
	assertEquals("12,345,678.", after("+123456789"));
	// one clear resets the entry only, the second also drops the pending addition
	assertEquals("0.", after("C"));
	assertEquals(1, ((Byte) Emulator.kept(canvas, "pendingOp")).intValue());
	assertEquals("0.", after("C"));
	assertEquals(0, ((Byte) Emulator.kept(canvas, "pendingOp")).intValue());
	assertEquals("0.", after("*")); // zero is not negated
	assertEquals("5.", after("5="));
    }

    @Test
    public void zeroPointFiveIsNoZeroEntry() throws Exception {
	assertEquals("-0.5", after("#5*"));
	assertEquals("0.", after("CC9+#5C")); // one clear on 0.5 keeps the pending addition
	assertEquals("10.", after("1="));
	assertEquals("0.5", after("C1/2="));
	assertEquals("0.3", after("#3")); // '#' after the result 0.5 starts a new entry
	Emulator.press(canvas, "C1/2=");
	Emulator.command(canvas, "inputOutputCommand", canvas);
	assertEquals("0.5", ((TextBox) Emulator.current()).getString());
    }

    @Test
    public void chainsComputeThePendingOperator() throws Exception {
	assertEquals("8.", after("5+3x"));
	assertEquals("-6.", after("3/6-10="));
	assertEquals("6.", after("5+3-2="));
	assertEquals("-2.", after("3-5="));
	assertEquals("0.125", after("1/8="));
	assertEquals("0.", after("5*x0=")); // a negative times zero is no overflow
	assertEquals(null, alert());
	// exact fixed-point values where a plain long product or quotient would overflow
	assertEquals("1,222,222,122.", after("12345678x99="));
	assertEquals("2,500,000.", after("10000000/4="));
	assertEquals("0.3", after("#1+#2="));
	assertEquals("0.333333", after("1/3="));
	assertEquals(java.util.Arrays.asList(333333L, 300000L, 2500000000000L, 1222222122000000L,
		0L, 125000L, -2000000L, 6000000L, 8000000L, -6000000L).toString(),
		Emulator.kept(canvas, "history").toString()); // the last 10, newest first
    }

    @Test
    public void percentOfTheFirstOperandThenAddedToIt() throws Exception {
	assertEquals("20.", after("200+10%"));
	assertEquals("220.", after("+"));
	assertEquals("0.", after("5*x0%"));
	assertEquals(null, alert());
    }

    @Test
    public void operationModeSelectsAndRunsButtons() throws Exception {
	Emulator.press(canvas, "6M-");
	assertEquals(2, ((Byte) Emulator.kept(canvas, "mode")).intValue());
	assertEquals(1, ((Byte) Emulator.kept(canvas, "cursor")).intValue()); // Down
	Emulator.press(canvas, "/+");
	assertEquals(5, ((Byte) Emulator.kept(canvas, "cursor")).intValue()); // Right, Up
	Emulator.press(canvas, "x+");
	assertEquals(13, ((Byte) Emulator.kept(canvas, "cursor")).intValue()); // Left and Up wrap
	Emulator.press(canvas, "--=");  // Down wraps to 0 and goes on to Sub; Fire runs it
	assertEquals(1, ((Byte) Emulator.kept(canvas, "mode")).intValue());
	assertEquals("4.", after("2="));
	assertEquals("3.", after("9M7")); // a digit runs its bound operation: square root
    }

    @Test
    public void squareRootAndMemory() throws Exception {
	assertEquals("4.", after("16M7"));
	assertEquals("1.414213", after("2M7"));
	Emulator.press(canvas, "M2"); // save
	assertEquals("3.", after("3M8")); // add
	assertEquals("4.414213", after("M5")); // load
	Emulator.press(canvas, "M0"); // clear
	assertEquals(0L, ((Long) Emulator.kept(canvas, "memory")).longValue());
	assertEquals("0.", after("M5"));
    }

    @Test
    public void errorsShowAlerts() throws Exception {
	assertEquals("-4.", after("4*M7"));
	assertTrue(alert().startsWith("Square root of a negative number"));
	assertEquals("0.", after("8/0="));
	assertEquals("Division by Zero", alert());
	assertEquals("0.", after("99999999x99999999="));
	assertEquals("Result too large to display.", alert());
    }
}
