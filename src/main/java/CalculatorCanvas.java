import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * This class implements the calculator GUI. The interface is drawn
 * directly on a {@link Canvas} object by painting all GUI elements, such as
 * buttons, the display, etc. The paint() method does the actual drawing,
 * which is requested by repaint(). The operation sequence and program logic
 * is fully implemented here, controlled by keyboard events. Command events
 * to access menu functions are handled by this class also.
 */
public class CalculatorCanvas extends Canvas implements CommandListener {
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_OPERATION = -10;
    private static final int KEY_FIRE = -5;
    private static final int KEY_UP = -1;
    private static final int KEY_CLEAR = -8;
    private static final String DOWN_LABEL = "Down";
    private static final String LEFT_LABEL = "Left";
    private static final String RIGHT_LABEL = "Right";
    private static final String UP_LABEL = "Up";
    private static final int KEY_SOFT = -50;

    /**
     * Operation step values. Defines the next computation that should be
     * executed for the corresponding operation. The operand is accumulated on
     * the first step, and computed on the second, using the pending operation.
     */
    private final byte ACC_STEP = 1;
    private final byte COM_STEP = 2;

    /**
     * Input step values. Defines what is the next entry action for the
     * corresponding event. Input resets the entry field, Digit appends a digit
     * to the entry field.
     */
    private final byte INPUT_STEP = 1;
    private final byte DIGIT_STEP = 2;

    private final byte PENDING_PERCENT = 8;

    /**
     * User interface MODE constants. These constants define the interface mode
     * currently active. The mode also influences entry processing and painting.
     * KEY_WAIT_MODE waits for the key that gets bound to the selected button.
     */
    private final byte DATA_ENTRY = 1;
    private final byte OPERATION_MODE = 2;
    private final byte KEY_WAIT_MODE = 3;

    /**
     * Operation values. These operation values are also used as indexes for
     * accessing label strings, thus they should not be changed.
     */
    private final byte OP_ADD = 1;
    private final byte OP_SUBTRACT = 2;
    private final byte OP_MULTIPLY = 3;
    private final byte OP_DIVIDE = 4;
    private final byte OP_EQUAL = 5;
    private final byte OP_CLEAR = 6;
    private final byte OP_FRACTION = 7;
    private final byte OP_PERCENT = 8;
    private final byte OP_SQROOT = 9;
    private final byte OP_SIGN = 10;
    private final byte OP_SAVEMEM = 11;
    private final byte OP_LOADMEM = 12;
    private final byte OP_ADDMEM = 13;
    private final byte OP_CLEARMEM = 14;
    private final byte OP_OPERATION = 15;

    // number of buttons on the keypad
    private final byte KEY_COUNT = 14;
    private final byte OP_LAST = 15;
    private final byte BUTTON_COUNT = 14;

    // layout of the button grid
    private static final int COLUMN_DIVISOR = 3;
    private static final int COLUMN_GAP = 2;
    private static final int BUTTONS_TOP = 31;
    private static final int ROW_HEIGHT = 18;

    // number of columns for painting keys
    private int cols;

    // number rows for painting keys (first row is glyph markers)
    private int rows;

    //number of extra rows for painting keys
    private int extraRows;

    // key marker image
    private Image glyphImage;

    // calculator operating mode
    private byte mode;

    // current: input step, operation step.
    private byte inputStep, opStep;

    // selected button in operation mode
    private byte cursor;

    // working values (variables)
    private long accumulator; // accumulator register
    private long memory; // memory register

    // StringBuffers for integer and fraction parts (easy add/remove digit)
    private StringBuffer intDigits, fracDigits;
    // operation pending on the op register
    private byte pendingOp;

    // calculator labels and key buttons positions
    private String[] keyLabels;
    private byte[] keyImages; //image index for this key number (bound to)
    // key bindings, key code to operation
    private Hashtable keyBindings;

    // colors for painting the GUI
    private int bgColor = 0xa0a3e2;
    /**
     * These initializers read bgColor, so it must stay declared above them.
     */
    private int borderLight = shadeColor(bgColor, -34);
    private int borderDark = shadeColor(bgColor, -68);

    // fonts for painting the GUI
    private Font numberFont;
    private int numberFontHeight;
    private Font labelFont;
    private int labelFontHeight;

    // entry and display state
    private boolean inFraction;
    private byte sign;

    // calculator operation strings and command strings
    private final String[] operatorLabels =
	{
	    "Add",
	    "Sub",
	    "Multiply",
	    "Divide",
	    "Equal",
	    "Clear",
	    "Decimal",
		"Percent",
		"Square root",
	    "Sign",
	    "Mem. Save",
	    "Mem. Load",
	    "Mem. Add",
	    "Mem. Clear",
	    "Focus",
	};

	// operations bound to the direction, fire and soft keys by default
	private final byte UP_DEFAULT_OP = OP_ADD;
	private final byte DOWN_DEFAULT_OP = OP_SUBTRACT;
	private final byte LEFT_DEFAULT_OP = OP_MULTIPLY;
	private final byte RIGHT_DEFAULT_OP = OP_DIVIDE;
	private final byte FIRE_DEFAULT_OP = OP_EQUAL;
	private final byte SOFT_KEY_DEFAULT_OP = OP_PERCENT;

    // help shown while choosing the button to bind
    private final String[] selectButtonHelp =
	{
	    "\u5728\u8fd9\u91cc\u53ef\u4ee5\u8bbe\u7f6e\u4f60\u7684\u5feb\u6377\u952e,",
	    "\u628a\u5149\u6807\u79fb\u52a8\u5230\u4f60\u8981\u8bbe\u7f6e\u7684\u5feb\u6377\u952e",
	    "\u4e0a,\u7136\u540e\u6309\u4e0b\u786e\u8ba4\u952e."
	};
    // help shown while waiting for the key to bind
    private final String[] pressKeyHelp =
	{
	    "\u5f53\u6309\u4e0b\u786e\u8ba4\u952e\u540e,\u518d\u6309\u4e0b",
	    "\u76f8\u5bf9\u5e94\u7684\u952e\u4ee5\u8bbe\u7f6e\u6210\u5feb\u6377\u952e.",
	    "  "
	};
    private final String emptyHistoryText =
	"\u5728\u8fd9\u91cc\u6ca1\u6709\u4fdd\u5b58\u7684\u7ed3\u679c.";
	
	private final String exitText = "\u9000\u51fa";
	private final String inputOutputText = "\u8f93\u51fa/\u8f93\u5165";
	private final String outputText = "\u8f93\u51fa";
	private final String okText = "\u786e\u8ba4";
	private final String cancelText = "\u53d6\u6d88";
	private final String keyBindText = "\u6309\u952e\u8bbe\u7f6e";
	private final String restoreDefaultText = "\u6062\u590d\u9ed8\u8ba4";
    private final String historyText = "\u5386\u53f2\u8bb0\u5f55";
	private final String clearText = "\u6e05\u9664";
	private final String themeText = "\u8c03\u8272\u677f";
	private final String aboutText = "\u5173\u4e8e";
	private final String systemText = "\u7cfb\u7edf";
	private final String blueText = "\u84dd\u8272";
	private final String purpleText = "\u7d2b\u8272";
	private final String greenText = "\u7eff\u8272";
	private final String whiteText = "\u767d\u8272";
	private final String grayText = "\u7070\u8272";
	private final String brownText = "\u8910\u8272";
	
	private final String versionText = "Version";
	private final String backText = "\u8fd4\u56de";
	
	private final String smsText = "\u4ee5\u77ed\u4fe1\u53d1\u9001";
	private final String sendText = "\u53d1\u9001\u4fe1\u606f";
	
    private final Command exitCommand =
	new Command(exitText, Command.EXIT, 1);
	
    private final Command inputOutputCommand =
	new Command(inputOutputText, Command.SCREEN, 3);
	
    private final Command outputCommand =
	new Command(outputText, Command.SCREEN, 3);
	
    private final Command okCommand =
	new Command(okText, Command.BACK, 1);
	
    private final Command cancelCommand =
	new Command(cancelText, Command.CANCEL, 1);

    private final Command keyBindCommand = 
	new Command(keyBindText, Command.SCREEN, 4);
	
    private final Command restoreCommand = 
		new Command(restoreDefaultText, Command.SCREEN, 2);
    private final Command historyCommand = 
		new Command(historyText, Command.SCREEN, 2);
	
    private final Command clearHistoryCommand = 
		new Command(clearText, Command.SCREEN, 3);
	
    private final Command themeCommand =
		new Command(themeText, Command.SCREEN, 4);

    private final Command aboutCommand = 
		new Command(aboutText, Command.SCREEN, 5);
	
    private final Command backCommand =
	new Command(backText, Command.BACK, 1);

    private final Command smsCommand =
	new Command("SMS",smsText, Command.SCREEN, 3);

    private final Command sendCommand =
	new Command("Send", sendText, Command.SCREEN, 3);

    // digits before and after the dot
    private final byte DIGITS_MAX = 8;
    private final byte DIGITS_FRAC_MAX = 6;

    // static list of available colors for the theme selector item
    private final int[] themeColors =
	{
	    0xa0a3e2,
	    0xc789b5,
	    0x85b88d,
	    0xb58b66, // Brown
	    0xacacac, // Gray
	    0xffffff, // White
		0xa0a3e2,
	};

    // theme index for saving state
    private byte themeIndex;

    // number formatting is fixed for these separators all over
    private char decimalSeparator = '.';
    private char thousandsSeparator = ',';

    // control whether the user is binding keys for a shortcut
    private boolean bindingMode;

    // stored results for the history
    private Vector history;

    // text box whose content is sent by SMS
    private TextBox smsBox;

    CalculatorCanvas() {
	numberFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
				  Font.SIZE_LARGE);
	labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				 Font.SIZE_SMALL);
	// pushResult keeps ten results
	history = new Vector(10);
	keyBindings = new Hashtable();
	resetBindings();
	addMainCommands();
	setCommandListener(this);
	intDigits = new StringBuffer(DIGITS_MAX);
	fracDigits = new StringBuffer(DIGITS_FRAC_MAX);
	numberFontHeight = numberFont.getHeight();
	labelFontHeight = labelFont.getHeight();
	// resetEntry writes into intDigits and fracDigits, so they must be created first.
	resetEntry(true);
	try {
	    glyphImage = Image.createImage("/glyphs.png");
	} catch (IOException e) {
	}
	mode = DATA_ENTRY;
	cols = 5;
	rows = 2;
	extraRows = 4;

	if (extraRows > 0) {
	    rows++;
	}
	// Loading replaces the default bindings, so the labels are rebuilt only afterwards.
	loadState();
	rebuildLabels();
    }

    void release() {
	// State is saved before the buffers are dropped; paint and saveState test intDigits for null
	// after this.
	saveState();
	glyphImage = null;
	numberFont = null;
	intDigits = fracDigits = null;
	labelFont = null;
	keyLabels = null;
	history = null;
	keyBindings = null;
    }

    /** Erase current key bindings and set defaults.
     * The direction and fire keys select add, subtract, multiply, divide and
     * equal; the remaining keys are mapped to the other operations.
     */
    private void resetBindings() {
	keyBindings.clear();
	bindKey(KEY_CLEAR, OP_CLEAR);
	bindKey(KEY_OPERATION, OP_OPERATION);
	bindKey('*', OP_SIGN);
	bindKey('#', OP_FRACTION);
	bindKey(KEY_UP, UP_DEFAULT_OP);
	bindKey(KEY_DOWN, DOWN_DEFAULT_OP);
	bindKey(KEY_LEFT, LEFT_DEFAULT_OP);
	bindKey(KEY_RIGHT, RIGHT_DEFAULT_OP);
	bindKey(KEY_FIRE, FIRE_DEFAULT_OP);
	bindKey(KEY_SOFT, SOFT_KEY_DEFAULT_OP);
	bindKey('7', OP_SQROOT);
	bindKey('2', OP_SAVEMEM);
	bindKey('5', OP_LOADMEM);
	bindKey('8', OP_ADDMEM);
	bindKey('0', OP_CLEARMEM);
    }

    private void addMainCommands() {
	addCommand(exitCommand);
	addCommand(historyCommand);
	addCommand(keyBindCommand);
	addCommand(inputOutputCommand);
	addCommand(themeCommand);
	addCommand(aboutCommand);
    }

    /** Rebuild the key labels based on the current key bindings.
     * Creates an array of key labels indexed by cursor position. The labels are
     * built according to the source key currently bound to that cursor
     * position.
     */
    private void rebuildLabels() {
	keyLabels = new String[KEY_COUNT];
	// One extra entry past the labels holds the glyph for KEY_OPERATION, drawn by drawDigitMarker.
	keyImages = new byte[keyLabels.length + 1];
	for (int i = 0; i < keyLabels.length; i++) {
	    // Slots are 1-based operation values. keyForSlot returns 0 when no key is bound, and that
	    // slot keeps a null label and is painted without one.
	    byte key = keyForSlot(i + 1);
	    if (key != 0) {
		try {
		    keyImages[i] = keyImageFor(key);
		    String s = getKeyName(key);
		    // Canvas.getKeyName throws IllegalArgumentException for codes without a name; the
		    // catch then leaves the label null.
		    if (s.endsWith(" key")) {
			// Remove " key" from key names to gain screen space
			s = s.substring(0, s.length() - 4);
		    }
		    keyLabels[i] = s;
		} catch (RuntimeException e) {	//Some keys don't have name map to
		    // them
		}
	    }
	}
	keyImages[keyLabels.length] = keyImageFor(KEY_OPERATION);
    }

    protected void hideNotify() {
	saveState();
    }

    protected void showNotify() {
	// Entry 6 is the system theme and is refreshed from the platform highlight color each time the
	// canvas is shown; setTheme then reapplies it in case it is selected.
	themeColors[6] = MainMidlet.display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
	setTheme(themeIndex);
    }

    /** Bind a key to a cursor position.
     * Map the keys on the cursor positions so the corresponding operations will
     * be executed when that key is pressed.
     *
     * @param key the code of the source key.
     * @param slot the destination position on the cursor table.
     */
    private void bindKey(int key, int slot) {
	// Both the key code and the slot are stored as bytes, and every lookup applies the same cast
	// so keys match.
	keyBindings.put(new Byte((byte) key), new Byte((byte) slot));
    }

    /** Maps cursor position to key values. Finds the button's key bound to this
     * cursor position.
     *
     * @param slot the cursor position.
     * @return the source key for the bound cursor position.
     */
    private byte keyForSlot(int slot) {
	// Linear search that returns the first key found for the slot, or 0 if none.
	Enumeration keys = keyBindings.keys();
	while (keys.hasMoreElements()) {
	    Byte key = (Byte) keys.nextElement();
	    if (((Byte) keyBindings.get(key)).byteValue() == slot) {
		return key.byteValue();
	    }
	}
	return 0;
    }

    protected void paint(Graphics g) {
	if (intDigits == null)
	    return; // not initialized or already released
	int width = getWidth();
	int height = getHeight();
	int x0, y0, y1;

	// white frame around the background
	g.setColor(0xffffff);
	g.fillRect(0, 0, width, height);
	g.setColor(bgColor);
	g.fillRect(1, 1, width - 2, height - 2);

	// paint number display
	y0 = numberFontHeight;
	if (!bindingMode) {
	    drawButton(g, 4, 4, width - 8, y0 + 4, 0xffffff);
	    g.setFont(numberFont);
	    String number = formatNumber();
	    // Characters are removed from the end until the text fits, so the right-aligned number
	    // loses its trailing characters first.
	    while (numberFont.stringWidth(number) > width - 15) {
		// crop number by remove extra digits
		number = number.substring(0, number.length() - 1);
	    }
	    g.drawString(number, width - 8, 9, Graphics.RIGHT | Graphics.TOP);

	    drawButton(g, 4, y0 + 8, 13, 13, 0xffffff);
	    if (pendingOp != 0) {
		// Operation values start at 1 and glyph rows at 0, so pending operation n uses glyph n -
		// 1.
		drawGlyph(g, pendingOp - 1, 7, y0 + 11);
	    }
	    drawButton(g, 17, y0 + 8, 13, 13, 0xffffff);
	    if (memory != 0) {
		drawGlyph(g, 14, 20, y0 + 11);
	    }
	    drawButton(g, 40, y0 + 12, 13, 13, 0xffffff);
	    drawGlyph(g, 15, 43, y0 + 15);
	    g.setFont(labelFont);
	    drawDigitMarker(g, 60, 14, false, y0);
	} else {
	    // print keys help
	    g.setFont(labelFont);
	    g.setColor(0x000000);
	    // The first help text is shown while choosing the button, the second while waiting for the
	    // key.
	    String help[] =
		(mode == OPERATION_MODE ? selectButtonHelp : pressKeyHelp);
	    for (int i = 0; i < help.length; i++) {
		g.drawString(help[i], 4, 4 + (i * labelFontHeight),
			     Graphics.LEFT | Graphics.TOP);
	    }
	}

	// paint buttons
	int columnWidth = (width / COLUMN_DIVISOR) - COLUMN_GAP;
	int x = 0, index = 0;
	int selectedCol = 0, selectedX = 0;
	for (int i = 0; (i < rows) && (index < keyLabels.length); i++) {
	    for (int j = 0; (j < cols) && (index < keyLabels.length);
				     j++, index++) {
		x0 = 4 + x;
		y1 = y0 + BUTTONS_TOP + ROW_HEIGHT * j;
		drawButton(g, x0, y1, 13, 13, 0xffffff);
		drawGlyph(g, index, x0 + 3, y1 + 3);
		String label = keyLabels[index];
		if (label != null) {
		    byte glyph = keyImages[index];
		    if (glyph != -1) {
			drawGlyph(g, glyph, x0 + 18, y1 + 3);
		    } else {
			if (Character.isDigit(label.charAt(0))) {
			    // underline digits
			    drawDigitMarker(g, x0 + 18, 33 + ROW_HEIGHT * j, true, y0);
			    g.drawString(label, x0 + 31, y1 + 2,
					 Graphics.LEFT | Graphics.TOP);
			} else {
			    g.drawString(label, x0 + 18, y1 + 2,
					 Graphics.LEFT | Graphics.TOP);
			}
		    }
		}
		if (mode == OPERATION_MODE || mode == KEY_WAIT_MODE) {
		    if (index == cursor) {
			selectedCol = j;
			selectedX = x;
		    }
		}
	    }
	    x += columnWidth;
	}
	if (mode == OPERATION_MODE || mode == KEY_WAIT_MODE) {
	    g.setFont(labelFont);
	    g.setColor(0x000000);
	    // The selection frame sits one pixel inside the 13x13 button at the selected column and
	    // row.
	    g.drawRect(5 + selectedX, y0 + 32 + (selectedCol * ROW_HEIGHT), 11, 11);
	    if (!bindingMode && mode == OPERATION_MODE) {
		// The cursor indexes operatorLabels directly because a button's index is its operation
		// value minus one.
		int w = labelFont.stringWidth(operatorLabels[cursor]) + 6;
		int labelX;
		// The tooltip goes to the right of buttons on the left half and to the left of the others,
		// keeping it on screen.
		if (selectedX < (width / 2)) {
		    labelX = 22 + selectedX;
		} else {
		    labelX = selectedX - w;
		}
		drawButton(g, labelX, y0 + BUTTONS_TOP + (selectedCol * ROW_HEIGHT),
			   6 + labelFont.stringWidth(operatorLabels[cursor]),
			   labelFontHeight + 4, 0xffffdd);
		g.setColor(0x000000);
		g.drawString(operatorLabels[cursor], labelX + 4, y0 + 35 + (selectedCol * ROW_HEIGHT),
			     Graphics.LEFT | Graphics.TOP);
	    }
	}
    }

    private void drawDigitMarker(Graphics g, int x, int y, boolean underline, int y0) {
	drawGlyph(g, keyImages[keyLabels.length], x, y0 + y + 1);
    }

    private String formatNumber() {
	// intDigits is not normalized, use an overwrite offset based on the
	// fact that in groups of 3 comma is inserted
	int length = intDigits.length();
	// There is one separator per full group of three digits except the leftmost group. 7 digits
	// take 2 (1,234,567), 6 digits take 1 (123,456), and 1 to 3 digits take none.
	int commas = length / 3;
	if ((length % 3) == 0) {
	    commas--;
	}
	int newLength = length + commas;
	StringBuffer buf = new StringBuffer(newLength);
	buf.setLength(newLength);
	int i = length - 1;
	int j = newLength - 1;
	for (int count = 0; i >= 0; i--, j--, count++) {
	    // Counting digits from the right, a separator is written before every third one; the j--
	    // in the call skips the extra position.
	    if (count != 0 && count % 3 == 0) {
		buf.setCharAt(j--, thousandsSeparator);
	    }
	    buf.setCharAt(j, intDigits.charAt(i));
	}
	// The decimal separator is always appended, so an integer entry shows as "12.";
	// showOutputEditor strips it.
	return (sign < 0 ? "-" : "") + buf + decimalSeparator + fracDigits;
    }

    /**
     * Adds value to each RGB channel, clamped to 0..255 so no channel spills into the next;
     * 0xa0a3e2 with -34 gives 0x7e81c0.
     */
    private int shadeColor(int color, int value) {
	int r = ((color & 0xff0000) >> 16) + value;
	int g = ((color & 0x00ff00) >> 8) + value;
	int b = ((color & 0x0000ff)) + value;
	if (r < 0) {
	    r = 0;
	} else if (r > 255) {
	    r = 255;
	}
	if (g < 0) {
	    g = 0;
	} else if (g > 255) {
	    g = 255;
	}
	if (b < 0) {
	    b = 0;
	} else if (b > 255) {
	    b = 255;
	}
	return (r << 16) + (g << 8) + b;
    }

    private void drawButton(Graphics g, int x, int y, int w, int h, int color) {
	// shadow edges first, then the filled face with a black outline
	g.setColor(borderLight);
	// The shadow rectangles are offset by 4 and 2 and then mostly covered by the face, leaving
	// only their right and bottom edges visible.
	g.drawRect(x + 4, y + 4, w - 2, h - 2);
	g.setColor(borderDark);
	g.drawRect(x + 2, y + 2, w - 1, h - 1);
	g.setColor(color);
	g.fillRect(x, y, w, h);
	g.setColor(0x000000);
	g.drawRect(x, y, w, h);
    }

    //---------------------------------------------------------------------------
    // Engine
    //---------------------------------------------------------------------------
    private boolean isZeroEntry() {
	return intDigits.length() == 1 && intDigits.charAt(0) == '0' && fracDigits.length() == 0;
    }

    private void resetEntry(boolean fullcleanup) {
	// A clear on a non-zero entry only resets the entry. A second clear, now on "0", also drops
	// the pending operation and returns to the accumulate step.
	if (fullcleanup || isZeroEntry()) {
	    opStep = ACC_STEP;
	    pendingOp = 0;
	}
	inputStep = INPUT_STEP;
	// The integer part is never left empty; "0" is its empty state.
	intDigits.setLength(1);
	intDigits.setCharAt(0, '0');
	fracDigits.setLength(0);
	sign = 1;
    }

    protected void keyPressed(int keyCode) {
	if (mode == DATA_ENTRY) {
	    if (keyCode >= '0' && keyCode <= '9') {
		char digit = (char) keyCode;
		switch (inputStep) {
		case INPUT_STEP: {
		    // The first digit after an operation or reset replaces the display and starts a new
		    // entry.
		    intDigits.setLength(1);
		    intDigits.setCharAt(0, digit);
		    fracDigits.setLength(0);
		    inFraction = false;
		    sign = 1;
		    inputStep++;
		    break;
		}
		case DIGIT_STEP: {
		    if (inFraction) {
			if (fracDigits.length() < DIGITS_FRAC_MAX) {
			    fracDigits.append(digit);
			} else {
			    AlertType.ERROR.playSound(Display.
										  getDisplay(MainMidlet.midlet));
			}
		    } else {
			// A lone leading zero is replaced rather than extended, so 0 then 5 shows 5, not 05.
			if (intDigits.length() == 1 && intDigits.charAt(0) == '0') {
			    intDigits.setCharAt(0, digit);
			} else {
			    // Entry is capped at DIGITS_MAX integer and DIGITS_FRAC_MAX fraction digits; extra
			    // digits only sound an error.
			    if (intDigits.length() < DIGITS_MAX) {
				intDigits.append(digit);
			    } else {
					AlertType.ERROR.playSound(Display.
											  getDisplay(MainMidlet.midlet));
			    }
			}
		    }
		    break;
		}
		}
	    } else {
		// key bindings translate to cursor position shortcuts
		Byte v = (Byte) keyBindings.get(new Byte((byte) keyCode));
		if (v != null) {
		    applyOp(v.byteValue());
		}
	    }
	} else if (mode == OPERATION_MODE) {
	    // The key bound to OP_OPERATION is checked first so it switches mode even while selecting
	    // or binding.
	    if (!handleBound(keyCode)) {
		// Outside binding, a digit key leaves the selection and runs the operation bound to it;
		// the digit itself is not entered.
		if (!bindingMode && (keyCode >= '0' && keyCode <= '9')) {
		    // switch back to entry mode and apply op as key shortcut
		    mode = DATA_ENTRY;
		    Byte v = (Byte) keyBindings.get(new Byte((byte)
														 keyCode));
		    if (v != null) {
			applyOp(v.byteValue());
		    }
		} else {
			// Buttons are laid out in columns of cols buttons, so up and down step by one and left
			// and right by a whole column. The cursor then wraps over the 14 buttons 0 to 13:
			// right from 12 gives 17 and wraps to 0, left from 2 gives -3 and wraps to 13.
		    switch (getGameAction(keyCode)) {
		    case UP:
			cursor--;
			break;
		    case DOWN:
			cursor++;
			break;
		    case RIGHT:
			cursor += cols;
			break;
		    case LEFT:
			cursor -= cols;
			break;
		    case FIRE:
			if (bindingMode) {
			    // wait for key shortcut
			    applyOp(OP_OPERATION); // repaint
			} else {
			    // apply the selected operation and switch back to
			    // entry mode
			    mode = DATA_ENTRY;
			    applyOp(cursor + 1);
			}
			break;
		    } 
			// wrap the cursor around the buttons
			if (cursor < 0) {
				cursor = 13;
			} else if (cursor > 13) {
				cursor = 0;
			}
		}
	    }
	} else if (mode == KEY_WAIT_MODE && !handleBound(keyCode)) {
		// when assigning a key shortcut to the keyboard, proceed to 
		// replace the keys
		int slot = cursor + 1;
		// The slot's previous key and the pressed key's previous slot are both dropped, so each
		// slot keeps one key and each key one slot.
		byte oldKey = keyForSlot(slot); // discard the key for this slot
		keyBindings.remove(new Byte(oldKey));
		// discard the slot linked to the key
		keyBindings.remove(new Byte((byte) keyCode));
		bindKey(keyCode, slot);
		// repopulate the labels
		rebuildLabels();
		// Leave binding mode
		applyOp(OP_OPERATION);
	}

	repaint();
    }

    private boolean handleBound(int keyCode) {
	Byte v = (Byte) keyBindings.get(new Byte((byte) keyCode));
	if (v != null && (v.byteValue() == OP_OPERATION)) {
	    applyOp(v.byteValue());
	    return true;
	}
	return false;
    }

    private void applyOp(int op) {
	switch (op) {
	case OP_FRACTION: {
	    // Fraction entry starts here. Right after an operation it begins a new entry at 0, so
	    // typed digits go after the separator.
	    inFraction = true;
	    if (inputStep == INPUT_STEP) {
		inputStep++;
		if (!isZeroEntry()) {
		    // start the new entry from zero
		    intDigits.setLength(1);
		    intDigits.setCharAt(0, '0');
		    fracDigits.setLength(0);
		    sign = 1;
		}
	    }
	    break;
	}
	case OP_CLEAR: {
	    resetEntry(false);
	    break;
	}
	case OP_ADD:
	case OP_SUBTRACT:
	case OP_MULTIPLY:
	case OP_DIVIDE: {
	    // After a percent result the accumulator still holds the first operand, so + or - combines
	    // them at once. For example 200 + 10 % shows the percentage of 200, and the following +
	    // adds it to 200 through computeOp.
	    if (pendingOp == OP_PERCENT && inputStep == INPUT_STEP &&
		(op == OP_ADD || op == OP_SUBTRACT)) {
		// a percent result followed by + or - is computed at once
		opStep = COM_STEP;
		inputStep = DIGIT_STEP;
		pendingOp = (byte) op;
	    }
	    // The first operator only arms the computation. Later operators compute the pending one
	    // only when a new number was typed (DIGIT_STEP), so pressing + twice does not add twice,
	    // and the last operator pressed replaces the pending one.
	    if (opStep == ACC_STEP) {
		opStep++;
	    } else if (inputStep == DIGIT_STEP) {
		computeOp();
	    }
	    switch (op) {
		case OP_ADD: {
		    pendingOp = OP_ADD;
		    break;
		}
		case OP_SUBTRACT: {
		    pendingOp = OP_SUBTRACT;
		    break;
		}
		case OP_MULTIPLY: {
		    pendingOp = OP_MULTIPLY;
		    break;
		}
		case OP_DIVIDE: {
		    pendingOp = OP_DIVIDE;
		    break;
		}
	    }
	    // save accumulator to reuse digit fields 
	    accumulator = FixedMath.parse(currentText());
	    inputStep = INPUT_STEP;
	    break;
	}
	case OP_EQUAL:
	case OP_PERCENT: {
	    if (opStep == COM_STEP) {
		if (op == OP_PERCENT) {
		    pendingOp = OP_PERCENT;
		}
		computeOp();
	    }
	    opStep = ACC_STEP;
	    inputStep = INPUT_STEP;
	    // After = the pending marker becomes OP_EQUAL, but after % it stays OP_PERCENT so the +
	    // and - case above can recognise it.
	    if (op != OP_PERCENT) {
		pendingOp = OP_EQUAL;
	    }
	    break;
	}
	case OP_SIGN: {
	    // Zero is never negated, so "-0" cannot be shown.
	    if (!isZeroEntry()) {
		sign *= -1;
	    }
	    break;
	}
	case OP_ADDMEM: {
	    memory = FixedMath.add(memory, FixedMath.parse(currentText()));
	    inputStep = INPUT_STEP;
	    break;
	}
	case OP_SAVEMEM: {
	    memory = FixedMath.parse(currentText());
	    inputStep = INPUT_STEP;
	    break;
	}
	case OP_LOADMEM: {
	    pushResult(memory);
	    inputStep = INPUT_STEP;
	    break;
	}
	case OP_CLEARMEM: {
	    memory = 0;
	    inputStep = INPUT_STEP;
	    break;
	}
	case OP_SQROOT: {
	    // A negative entry raises an alert and leaves the entry and input step unchanged.
	    if (sign < 0) {
		MainMidlet.display.setCurrent(new Alert("Error",
								"Square root of a negative number is undefined in real numbers.",
								null, AlertType.ERROR), this);
		break;
	    }
	    pushResult(FixedMath.sqrt(FixedMath.parse(currentText())));
	    inputStep = INPUT_STEP;
	    break;
	}
	
	case OP_OPERATION: {
	    // Entry and key-wait go to button selection. Selection during binding goes to waiting for
	    // the key, and selection otherwise returns to entry.
	    if (mode == DATA_ENTRY || mode == KEY_WAIT_MODE) {
		mode = OPERATION_MODE;
	    } else if (mode == OPERATION_MODE && bindingMode) {
		mode = KEY_WAIT_MODE;
	    } else {
		mode = DATA_ENTRY;
	    }
	    break;
	    }
	
	} 
	repaint();
		
    }
	
	/**
	* Perform a calculator binary operations: add, subtract, multiply, divide
	* and percent.
	*/
	private void computeOp() {
	long val = FixedMath.parse(currentText());
	long res = 0;
	switch (pendingOp) {
	case OP_ADD: {
	    res = FixedMath.add(accumulator, val);
	    break;
	}
	case OP_SUBTRACT: {
	    res = FixedMath.subtract(accumulator, val);
	    break;
	}
	case OP_PERCENT:
	case OP_MULTIPLY: {
	    try {
		// The expected sign is the product of the operands' signs, with zero counting as positive;
		// a non-zero result with the other sign is treated as overflow.
		byte expectedSign = (byte) (signOf(accumulator) * signOf(val));
		res = FixedMath.multiply(accumulator, val);		
		// catch overflow
		if (res != 0 && expectedSign != signOf(res)) {
		    throw new ArithmeticException();
		}

		if (pendingOp == OP_PERCENT) {
		    // divide by 100 now
		    res = FixedMath.divide(res, FixedMath.toFixed(100L));
		}
	    } catch (ArithmeticException e) {
			// An arithmetic error clears the entry and the pending operation and returns before
			// pushResult, so neither history nor display gets a partial result.
			resetEntry(true);
			Alert alert = new Alert("Error", "Result too large to display.",
									null, AlertType.ERROR);
			MainMidlet.display.setCurrent(alert, this);
			return;	//entry already reset
		}
	    break;
	}
	case OP_DIVIDE: {
	    try {
		res = FixedMath.divide(accumulator, val);
	    } catch (ArithmeticException e) {
		resetEntry(true);		
		Alert alert = new Alert("Error", "Division by Zero",
								null, AlertType.ERROR);
		Display.getDisplay(MainMidlet.midlet).setCurrent(alert, this);
		return;	//entry already reset
	    }
	    break;
	}
	}
	pushResult(res);
    }

    private void pushResult(long res) {
	// Keeps at most 10 results, newest at index 0; trimming to 9 before the insert leaves 10.
	if (history.size() > 9) {
	    history.setSize(9);
	}
	history.insertElementAt(new Long(res), 0);
	sign = signOf(res);
	setNumberText(FixedMath.format(FixedMath.normalize(res),
				       DIGITS_FRAC_MAX));
    }

    /**
     * Scans from the right, dropping trailing zeros until the first other character, then fills
     * fracDigits up to the decimal separator and intDigits after it. For example "12.500000" gives
     * 12 and 5, and "3.000000" gives 3 and an empty fraction. Text without a separator would lose
     * its trailing integer zeros, which is why parseInput appends one.
     */
    private void setNumberText(String number) {
	// trailing zeros of the fraction are dropped, the rest is split at the
	// decimal separator
	intDigits.setLength(0);
	fracDigits.setLength(0);
	boolean leadingZero = true;
	StringBuffer buf = fracDigits;
	for (int i = number.length() - 1; i >= 0; i--) {
	    char c = number.charAt(i);
	    if (leadingZero && c != '0') {
		leadingZero = false;
	    }
	    if (!leadingZero) {
		if (c == decimalSeparator) {
		    buf = intDigits;
		} else {
		    buf.insert(0, c);
		}
	    }
	}
    }

    private byte signOf(long v) {
	if (v == 0) {
	    return 1; // zero counts as positive
	} else {
	    return (FixedMath.compare(v, 0L) < 0) ? (byte) -1 :
		   (byte) 1;
	}
    }

    private String currentText() {
	return (sign < 0 ? "-" : "") + intDigits + decimalSeparator + fracDigits;
    }

    //---------------------------------------------------------------------------
    // GUI Control
    //---------------------------------------------------------------------------
    public void commandAction(Command c, Displayable dp) {
	// OK, cancel and back are shared by several screens. Binding mode takes priority; otherwise
	// only the input/output editor, recognised by its title, has its text parsed.
	if (c == okCommand || c == cancelCommand || c == backCommand) {
	    try {
		if (bindingMode) {
		    // conclude the binding operation
		    bindingMode = false;
		    removeCommand(okCommand);
		    removeCommand(restoreCommand);
		    // themeCommand was added during binding and is added again by addMainCommands.
		    removeCommand(themeCommand);
		    addMainCommands();
		    mode = DATA_ENTRY;
		    repaint();
		} else if (inputOutputText.equals(dp.getTitle())) {
		    parseOutput(dp);
		}
		// Not reached when parseOutput throws, so its alert stays on screen and returns to the
		// editor.
		MainMidlet.display.setCurrent(this);
	    } catch (RuntimeException e) {
		// errors are already notified by parseOutput
	    }
	} else if (c == smsCommand) {
	    showSmsForm(dp);
	} else if (c == sendCommand) {
	    sendSms(dp);
	} else if (c == exitCommand) {
	    MainMidlet.midlet.destroyApp(false);
	    MainMidlet.midlet.notifyDestroyed();
	} else if (c == inputOutputCommand) {
	    showOutputEditor();
	} else if (c == keyBindCommand) {
	    startBinding();
	} else if (c == restoreCommand) {
	    resetBindings();
	    rebuildLabels();
	    repaint();
	} else if (c == historyCommand) {
	    showHistory();
	} else if (c == clearHistoryCommand) {
	    // The emptied history is shown again as the empty form.
	    history.setSize(0); // clear the list				
	    showHistory();
	} else if (c == aboutCommand) {
	    showAbout();
	} else if (c == themeCommand) {
	    showThemePicker();
	} else if (c == outputCommand) {
	    showOutputText(dp);
	} else if (c == List.SELECT_COMMAND) {
	    List list = (List) dp;
	    if (themeText.equals(list.getTitle())) {
		setTheme(list.getSelectedIndex());
	    } else {
		try {
		    parseInput(list.getString(list.getSelectedIndex()));
		} catch (RuntimeException e) {
		    // the entry is kept; the alert returns to the calculator
		    MainMidlet.display.setCurrent(new Alert("Information",
						"The number's integer part cannot be " +
						"longer than " + DIGITS_MAX +
						" digits.", null, AlertType.INFO), this);
		    return;
		}
	    }
	    MainMidlet.display.setCurrent(this);
	}
    }

    private void showSmsForm(Displayable dp) {
	TextField tf;
	Form f;
	// Kept so sendSms can read the text after the form replaces this box.
	smsBox = (TextBox) dp;
	f = new Form(smsText);
	tf = new TextField(
		"\u6536\u4ef6\u4eba: ", "", 30, TextField.PHONENUMBER);
	f.append(tf);
	f.append(smsBox.getString());
	f.addCommand(sendCommand);
	f.addCommand(cancelCommand);
	f.setCommandListener(this);
	MainMidlet.display.setCurrent(f);
    }

    private void sendSms(Displayable dp) {
	Form f = (Form) dp;
	MessageConnection con = null;
	try {
	    // The recipient field is the first item of the form built in showSmsForm.
	    String addressee = ((TextField) f.get(0)).getString();
	    con = (MessageConnection)
		  Connector.open("sms://" + addressee);
	    TextMessage m = (TextMessage) con.newMessage(MessageConnection.TEXT_MESSAGE);
			m.setAddress("sms://" + addressee);
			m.setPayloadText(smsBox.getString());

			// the message is sent on a separate thread
			SmsSender snd = new SmsSender();
			snd.connection = con;
			snd.message = m;
			new Thread(snd).start();
		} catch (Throwable th) {
			// sending errors are ignored
		}
		MainMidlet.display.setCurrent(this);
	}
	
	private void showAbout() {
	Form f = new Form(aboutText);
	MIDlet m = MainMidlet.midlet;
	f.append(withLayout(new StringItem(m.getAppProperty("MIDlet-Name"), null),
			    Item.LAYOUT_NEWLINE_AFTER));
	f.append(new StringItem("\u7248\u672c: ", null));
	f.append(withLayout(new StringItem(null, m.getAppProperty("MIDlet-Version")),
			    Item.LAYOUT_NEWLINE_AFTER));
	f.append(withLayout(new StringItem(null, " "), Item.LAYOUT_NEWLINE_AFTER));
	f.append(withLayout(new StringItem(m.getAppProperty("MIDlet-Vendor"),
					   null), Item.LAYOUT_NEWLINE_AFTER));
	f.append(withLayout(new StringItem(
		    "developer@mail.example",
		    null)
		, Item.LAYOUT_NEWLINE_AFTER));
		f.append(withLayout(new StringItem(null, " "), Item.LAYOUT_NEWLINE_AFTER));
		f.append(withLayout(new StringItem(
					"\u672c\u8f6f\u4ef6\u7531:", "Sample Translator"
					), Item.LAYOUT_NEWLINE_AFTER));
	f.addCommand(backCommand);
	f.setCommandListener(this);
	MainMidlet.display.setCurrent(f);
	}
	
	private Item withLayout(Item item, int layout) {
	item.setLayout(layout);
	return item;
    }

    // Theme Colors Picker
    private void setTheme(int id) {
	// id must be 0 to 6, the range of themeColors and of the picker's items.
	themeIndex = (byte) id;
	bgColor = themeColors[themeIndex];
	borderLight = shadeColor(bgColor, -34);
	borderDark = shadeColor(bgColor, -68);
    }

    private void showThemePicker() {
	List l = new List(themeText, List.IMPLICIT);
	
	l.append(blueText, createSwatch(themeColors[0]));
	l.append(purpleText, createSwatch(themeColors[1]));
	l.append(greenText, createSwatch(themeColors[2]));
	l.append(brownText, createSwatch(themeColors[3]));
	l.append(grayText, createSwatch(themeColors[4]));
	l.append(whiteText, createSwatch(themeColors[5]));
	l.append(systemText, createSwatch(themeColors[6]));
	l.setSelectedIndex(themeIndex, true);
	l.addCommand(List.SELECT_COMMAND);
	l.addCommand(cancelCommand);
	l.setCommandListener(this);
	MainMidlet.display.setCurrent(l);
    }

    private Image createSwatch(int color) {
	int w = MainMidlet.display.getBestImageWidth(Display.LIST_ELEMENT);
	int h =
	    MainMidlet.display.getBestImageHeight(Display.LIST_ELEMENT);
	// A display may name no best size (0); the swatch then takes the label font's height.
	if (w <= 0 || h <= 0) {
	    w = h = labelFontHeight;
	}
	Image img = Image.createImage(w, h);
	Graphics g = img.getGraphics();
	g.setColor(color);
	g.fillRect(0, 0, img.getWidth(), img.getHeight());
	g.setColor(0x000000);
	g.drawRect(1, 0, img.getWidth() - 3, img.getHeight() - 1);
	// Image.createImage(Image) returns an immutable copy of the drawn swatch.
	return Image.createImage(img);
    }

    private void showHistory() {
	Displayable dp;
	if (history.size() > 0) {
	    List l = new List(historyText, List.IMPLICIT);
	StringBuffer buf = new StringBuffer(20);
	for (int i = 0, hsize = history.size(); i < hsize; i++) {
	    String s = FixedMath.format(((Long) history.elementAt(i)).longValue(),
					DIGITS_FRAC_MAX);
	    buf.setLength(0);
	    buf.append(s);
		    // remove trailing zeros
		    while (buf.charAt(buf.length() - 1) == '0') {
			buf.setLength(buf.length() - 1);
		    }
		    if (buf.charAt(buf.length() - 1) == decimalSeparator) {
			buf.setLength(buf.length() - 1);
		    }
		    l.append(buf.toString(), null);
	}
	dp = l;
	l.addCommand(List.SELECT_COMMAND);
	l.addCommand(outputCommand);
	l.addCommand(clearHistoryCommand);
    } else {
	Form f = new Form(historyText,
	new Item[] { new StringItem(null, emptyHistoryText), });	
	
	dp = f;
    }
	

	dp.addCommand(okCommand);
	dp.setCommandListener(this);
	MainMidlet.display.setCurrent(dp);
    }

    private void startBinding() {
	bindingMode = true;
	// Binding reuses operation mode to choose a button, and the help text replaces the number
	// display while bindingMode is set.
	mode = OPERATION_MODE;
	removeCommand(exitCommand);
	removeCommand(inputOutputCommand);
	removeCommand(keyBindCommand);
	removeCommand(historyCommand);
	removeCommand(themeCommand);
	removeCommand(aboutCommand);
	addCommand(okCommand);
	addCommand(restoreCommand);
	addCommand(themeCommand);
	repaint();
    }
	
	private void showOutputEditor() {
	Displayable box;
	String currentText;
	// A zero entry opens the editor empty.
	if (isZeroEntry()) {
	    currentText = "";
	} else {
	    currentText = formatNumber();
	    // ignore decimal separator for empty fractional parts
	    if (currentText.charAt(currentText.length() - 1) ==
		decimalSeparator) {
		currentText = currentText.substring(0,
						    currentText.length() - 1);
	    }
	}
	box = new TextBox(
			inputOutputText,
			currentText, 32767, TextField.ANY);
	
	box.addCommand(smsCommand);
	box.addCommand(okCommand);
	box.setCommandListener(this);
	MainMidlet.display.setCurrent(box);
    }

    private void showOutputText(Displayable dp) {
	StringBuffer buf = new StringBuffer();
	List l = (List) dp;
	for (int i = 0; i < l.size(); i++) {
	    buf.append(l.getString(i));
	    buf.append('\n');
	}
	Displayable box = new TextBox(
			outputText, buf.toString(),
			32767, TextField.ANY);
	box.addCommand(smsCommand);
	box.addCommand(backCommand);
	box.setCommandListener(this);
	MainMidlet.display.setCurrent(box);
    }

    private void parseOutput(Displayable dp) {
	String text = ((TextBox) dp).getString();
	try {
	    parseInput(text);
	} catch (RuntimeException e) {
	    MainMidlet.display.setCurrent(new Alert("Information",
						"The number's integer part cannot be " +
						"longer than " + DIGITS_MAX + 
						" digits.", null, AlertType.INFO), dp);
	    // Rethrown so commandAction skips returning to the canvas.
	    throw e;
	}
    }

    /**
     * Keeps digits, the first decimal separator, and a minus only in first place, so "-1,234.5x"
     * becomes "-1234.5". Text with none of these leaves the entry unchanged.
     */
    private void parseInput(String text) {
	// filter numeric data from input, prepare for processing
	StringBuffer buf = new StringBuffer(text.length());
	boolean fracSep = false;
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    if (Character.isDigit(c)) {
		buf.append(c);
	    } else if (!fracSep && c == decimalSeparator) {
		buf.append(c);
		fracSep = true;
	    } else if (c == '-' && buf.length() == 0) {
		// keep a leading minus sign
		buf.append(c);
	    }
	}
	// do nothing if no valid input is left after filtering
	if (buf.length() > 0) {
	    String oldIntDigits = intDigits.toString();
	    String oldFracDigits = fracDigits.toString();
	    byte oldSign = sign;
	    if (!fracSep) {
		// setNumberText trims trailing zeros back to the decimal separator, so a plain "100" would
		// become 1; the appended ".0" gives it a separator to stop at.
		buf.append(".0");
	    }
	    if (buf.charAt(0) == '-') {
		sign = -1;
		buf.deleteCharAt(0);
	    } else {
		sign = 1;
	    }
	    if (buf.charAt(0) == decimalSeparator) {
		// A leading separator would leave intDigits empty; the inserted zero keeps the integer
		// part at least one digit long.
		buf.insert(0, '0');
	    }
	    setNumberText(buf.toString());
	    // restore the previous value if the integer part is too long
	    if (intDigits.length() > DIGITS_MAX) {
		intDigits.setLength(0);
		intDigits.append(oldIntDigits);
		fracDigits.setLength(0);
		fracDigits.append(oldFracDigits);
		sign = oldSign;
		throw new RuntimeException();
	    }
			if (fracDigits.length() > DIGITS_FRAC_MAX) {
				fracDigits.setLength(DIGITS_FRAC_MAX);
			}
	    }
		
	}
	
	private void drawGlyph(Graphics g, int index, int dx, int dy) {
	// The glyph image is a vertical strip of 8x8 cells, so the clip is set to one cell and the
	// image is shifted up by index * 8; index 3 is drawn 24 pixels higher. clipRect only narrows
	// the clip, so the full clip is restored afterwards.
	g.clipRect(dx, dy, 8, 8);
	g.drawImage(glyphImage, dx, dy - (index * 8), Graphics.TOP | Graphics.LEFT);
	g.setClip(0, 0, getWidth(), getHeight());
    }

    //---------------------------------------------------------------------------
    // Data Manipulation
    //---------------------------------------------------------------------------
    private void saveState() {
	if (intDigits == null) return; // not initialized or already released
	try {			
	    // The layout written here must match the read order in loadState field for field; counts
	    // are written as single bytes.
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bos);
	    byte[] data;
	    try {
		//------ entry and display state
		dos.writeByte(inputStep);
		dos.writeByte(opStep);
		dos.writeByte(cursor);
		dos.writeLong(accumulator);
		dos.writeLong(memory);
		dos.writeUTF(intDigits.toString());
		dos.writeUTF(fracDigits.toString());
		dos.writeByte(pendingOp);
		dos.writeBoolean(inFraction);
		dos.writeByte(sign);
		// preferences (themes and key bindings)
				dos.writeByte(themeIndex);		
		dos.writeByte(keyBindings.size());
		Enumeration keys = keyBindings.keys();
		while (keys.hasMoreElements()) {
		    Byte key = (Byte) keys.nextElement();
		    Byte val = (Byte) keyBindings.get(key);
		    dos.writeByte(key.byteValue());
		    dos.writeByte(val.byteValue());
		}
		// history
		dos.writeByte(history.size());
				for (int i = 0, hsize = history.size(); i < hsize; i++) {
		    dos.writeLong(((Long) history.elementAt(i)).longValue());
		}
	    } finally {
		dos.flush();
		data = bos.toByteArray();
				dos.close();
	    }
				
		// A single record in store "s" holds the state; it is replaced if present and added
		// otherwise.
		RecordStore rs = RecordStore.openRecordStore("s", true);
		try {
		    RecordEnumeration renum =
			rs.enumerateRecords(null, null, false);
		    if (!renum.hasNextElement()) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(renum.nextRecordId(), data, 0, data.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	} catch (Exception e) { // state is not saved on errors
		}
	}

    private void loadState() {
	try {
				RecordStore rs = RecordStore.openRecordStore("s", true);
				byte[] data;
				try {
					RecordEnumeration renum = rs.enumerateRecords(null, null, false);
					// Without a saved record the constructor defaults stay.
					if (!renum.hasNextElement()) {return;}
					data = renum.nextRecord();
				} finally {
					rs.closeRecordStore();
				}
				final ByteArrayInputStream bis = new ByteArrayInputStream(data);
				final DataInputStream dis = new DataInputStream(bis);
				
				try {
					inputStep = dis.readByte();
					opStep = dis.readByte();
					cursor = dis.readByte();
					accumulator = dis.readLong();
					memory = dis.readLong();
					intDigits.setLength(0);
					intDigits.append(dis.readUTF());
					// Stored digits are cut to the entry limits.
					if (intDigits.length() > DIGITS_MAX) {
					    intDigits.setLength(DIGITS_MAX);
					}
					fracDigits.setLength(0);
					fracDigits.append(dis.readUTF());
					if (fracDigits.length() > DIGITS_FRAC_MAX) {
					    fracDigits.setLength(DIGITS_FRAC_MAX);
					}
					pendingOp = dis.readByte();
					inFraction = dis.readBoolean();
					sign = dis.readByte();
					// setTheme also derives the border colors from the stored theme.
					setTheme(dis.readByte());
					byte nsize = dis.readByte();
					// Stored bindings replace the defaults entirely.
					keyBindings.clear();
					for (int i = 0; i < nsize; i++) {
					    Byte key = new Byte(dis.readByte());
					    Byte val = new Byte(dis.readByte());
					    keyBindings.put(key, val);
					}
					nsize = dis.readByte();
					history.setSize(nsize);
					for (int i = 0; i < nsize; i++) {
					    Long val = new Long(dis.readLong());
					    history.setElementAt(val, i);
					}
				} finally {
					dis.close();
				}
			} 
				catch (Exception e) {		//in case of error, reset and continue
					// Fields read before the failure keep their loaded values; only the entry is
					// reset.
					resetEntry(true);
				}
			}


    //---------------------------------------------------------------------------
    // Return Key Nice Name Wrapper
    //---------------------------------------------------------------------------

    public String getKeyName(int keyCode) {
	// Direction keys, * and # get fixed short names; other codes are named by the platform.
	if (keyCode == KEY_DOWN) {
	    return DOWN_LABEL;
	} else if (keyCode == KEY_UP) {
	    return UP_LABEL;
	} else if (keyCode == KEY_RIGHT) {
	    return RIGHT_LABEL;
	} else if (keyCode == KEY_LEFT) {
	    return LEFT_LABEL;
	} else if (keyCode == '*') {
		return "*";
	} else if (keyCode == '#') {
		return "#";
	} else {
		return super.getKeyName(keyCode);
	}
    }

    /**
     * -1 means no glyph, and the key's name is drawn instead.
     */
    public byte keyImageFor(int keyCode) {
	if (keyCode == KEY_CLEAR) {
	    return 5;
	} else if (keyCode == KEY_OPERATION) {
	    return 21;
	} else if (keyCode == KEY_FIRE) {
	    return 20;
	} else if (keyCode == KEY_RIGHT) {
	    return 19;
	} else if (keyCode == KEY_LEFT) {
	    return 18;
	} else if (keyCode == KEY_DOWN) {
	    return 17;
	} else if (keyCode == KEY_UP) {
	    return 16;
	} else {
	    return -1;
	}
    }
}
