/*
 * Drives the calculator's menu commands end to end in the emulator: each test starts a MainMidlet,
 * delivers commands by the name of the canvas field that holds them, and checks the screen then
 * shown along with private canvas fields read by reflection. A command is delivered with whatever
 * screen is current, so each step must run while its own screen is showing. The last two tests use
 * the "file" record store, so a second start reads what the first one saved when destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Jobs 9 to 16: the canvas's commands and the screens they open. */
public class MenuTest {
    private CalculatorCanvas canvas;

    /**
     * Looks up the named Command field and passes it with the screen now shown, as the emulator
     * does when the user picks that command.
     */
    private void command(String name) throws Exception {
	Emulator.command(canvas, name, Emulator.current());
    }

    /**
     * Selects the entry and delivers SELECT_COMMAND in one event-thread job, so no queued key or
     * command can run between the two.
     */
    private void select(final List list, final int index) throws Exception {
	Emulator.onEventThread(new Runnable() {
	    public void run() {
		list.setSelectedIndex(index, true);
		canvas.commandAction(List.SELECT_COMMAND, list);
	    }
	});
    }

    /**
     * Runs on the event thread, so the text is already set when the next command runs.
     */
    private void edit(final TextBox box, final String text) throws Exception {
	Emulator.onEventThread(new Runnable() {
	    public void run() {
		box.setString(text);
	    }
	});
    }

    @Test
    public void historyListsLoadsOutputsAndClears() throws Exception {
	canvas = Emulator.start();
	command("historyCommand");
	// An empty history shows a message Form instead of a List.
	assertTrue(Emulator.current() instanceof Form); // the empty history's message
	command("okCommand");
	// Gives results 3, then 3x3 = 9, then 9 - 0.5 = 8.5; the list is newest first and drops the
	// trailing dot.
	Emulator.press(canvas, "1+2=3x3=-#5=");
	command("historyCommand");
	List list = (List) Emulator.current();
	assertEquals("8.5 9 3", list.getString(0) + " " + list.getString(1) + " " + list.getString(2));
	select(list, 1);
	assertEquals("9.", Emulator.shows(canvas));
	command("historyCommand");
	// From the history list this gives a TextBox with one value per line, each line ending in a
	// newline.
	command("outputCommand");
	assertEquals("8.5\n9\n3\n", ((TextBox) Emulator.current()).getString());
	command("historyCommand");
	command("clearHistoryCommand");
	assertTrue(Emulator.current() instanceof Form);
	assertEquals(0, ((java.util.Vector) Emulator.kept(canvas, "history")).size());
    }

    @Test
    public void editorLoadsTheEditedNumberUpToEightDigits() throws Exception {
	canvas = Emulator.start();
	Emulator.press(canvas, "1234#5");
	command("inputOutputCommand");
	TextBox box = (TextBox) Emulator.current();
	assertEquals("1,234.5", box.getString());
	// The stray 'x' and the group separators are dropped; the canvas takes -1,234.56 from this
	// text.
	edit(box, "-1,234.5x6");
	command("okCommand");
	assertEquals("-1,234.56", Emulator.shows(canvas));
	assertEquals(canvas, Emulator.current());
	command("inputOutputCommand");
	// Nine digits is more than the editor loads, so an Alert appears and the entry keeps
	// -1,234.56.
	edit((TextBox) Emulator.current(), "123456789");
	command("okCommand");
	assertTrue(Emulator.current() instanceof Alert);
	assertEquals("-1,234.56", Emulator.shows(canvas));
    }

    @Test
    public void smsSendsTheEditorsText() throws Exception {
	canvas = Emulator.start();
	Emulator.press(canvas, "42");
	command("inputOutputCommand");
	command("smsCommand");
	Form form = (Form) Emulator.current();
	((TextField) form.get(0)).setString("5550100");
	// The stub SMS Connection prints the message to standard output, so that output is captured
	// and then restored.
	PrintStream out = System.out;
	ByteArrayOutputStream sent = new ByteArrayOutputStream();
	System.setOut(new PrintStream(sent, true));
	try {
	    command("sendCommand");
	    // Waits up to 100 x 20 ms = 2 s for the sender thread to print.
	    for (int i = 0; i < 100 && sent.size() == 0; i++) {
		Thread.sleep(20); // SmsSender runs on a thread of its own
	    }
	} finally {
	    System.setOut(out);
	}
	assertEquals("SMS to sms://5550100: 42", sent.toString().trim());
	assertEquals(canvas, Emulator.current());
    }

    @Test
    public void keyBindingMovesAnOperationToAnotherKey() throws Exception {
	canvas = Emulator.start();
	command("keyBindCommand");
	// Binds the selected operation to key 3, so slot 8 of keyLabels shows "3" and key 7 no longer
	// runs square root.
	Emulator.press(canvas, "/---="); // Right, Down three times: square root; Fire
	Emulator.press(canvas, "3");
	command("okCommand");
	assertEquals("3", ((String[]) Emulator.kept(canvas, "keyLabels"))[8]);
	Emulator.press(canvas, "9M3");
	assertEquals("3.", Emulator.shows(canvas));
	Emulator.press(canvas, "M7");
	assertEquals("3.", Emulator.shows(canvas)); // 7 runs nothing now
	command("keyBindCommand");
	command("restoreCommand");
	command("okCommand");
	assertEquals("7", ((String[]) Emulator.kept(canvas, "keyLabels"))[8]);
	Emulator.press(canvas, "16M7");
	assertEquals("4.", Emulator.shows(canvas));
    }

    @Test
    public void themeColoursTheBackground() throws Exception {
	canvas = Emulator.start();
	command("themeCommand");
	select((List) Emulator.current(), 2);
	// Theme entry 2 sets a fixed colour; entry 6 takes the display's highlighted background
	// colour.
	assertEquals(0x85b88d, ((Integer) Emulator.kept(canvas, "bgColor")).intValue());
	command("themeCommand");
	select((List) Emulator.current(), 6);
	assertEquals(MainMidlet.display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND),
		((Integer) Emulator.kept(canvas, "bgColor")).intValue());
	assertEquals(canvas, Emulator.current());
    }

    @Test
    public void aboutShowsTheJadsNameVersionAndVendor() throws Exception {
	canvas = Emulator.start();
	command("aboutCommand");
	Form form = (Form) Emulator.current();
	StringBuffer text = new StringBuffer();
	for (int i = 0; i < form.size(); i++) {
	    text.append(form.get(i).getLabel()).append('|').append(((StringItem) form.get(i)).getText()).append('|');
	}
	assertTrue(text.toString(), text.toString().startsWith(
		"Calculator|null|\u7248\u672c: |null|null|1.0.0|null| |Calculator Developers|"));
    }

    /**
     * Most fields are compared by their String.valueOf text; the key bindings are compared with
     * equals.
     */
    private java.util.List savedFields() throws Exception {
	String[] fields = {"intDigits", "fracDigits", "sign", "memory", "accumulator", "pendingOp",
		"opStep", "themeIndex", "bgColor", "history"};
	java.util.List values = new java.util.ArrayList();
	for (int i = 0; i < fields.length; i++) {
	    values.add(String.valueOf(Emulator.kept(canvas, fields[i])));
	}
	values.add(Emulator.kept(canvas, "keyBindings")); // compared as a map: its order may change
	return values;
    }

    @Test
    public void aNewStartGetsTheSavedStateBack() throws Exception {
	canvas = Emulator.start("file");
	command("keyBindCommand");
	command("restoreCommand");
	Emulator.press(canvas, "=3"); // the selected button on 3
	command("okCommand");
	int selected = ((Byte) Emulator.kept(canvas, "cursor")).intValue();
	command("themeCommand");
	select((List) Emulator.current(), 3);
	// Memory becomes 25; "1-" leaves a pending subtraction on 1; "#25*" makes the entry -0.25.
	Emulator.press(canvas, "CC5x5=M21-#25*"); // memory 25, pending subtraction, entry -0.25
	java.util.List before = savedFields();
	// destroyApp has the canvas save its state to the file record store before the new start reads
	// it.
	Emulator.destroy();
	canvas = Emulator.start("file");
	assertEquals(before, savedFields());
	assertEquals("-0.25", Emulator.shows(canvas));
	assertEquals("3", ((String[]) Emulator.kept(canvas, "keyLabels"))[selected]);
    }

    @Test
    public void exitDestroysTheMidletAndSavesItsState() throws Exception {
	canvas = Emulator.start("file");
	Emulator.press(canvas, "CC42");
	command("exitCommand");
	// Release clears intDigits, which shows that exitCommand destroyed the MIDlet.
	assertNull(Emulator.kept(canvas, "intDigits")); // released
	canvas = Emulator.start("file");
	assertEquals("42.", Emulator.shows(canvas));
    }
}
