/*
 * A fresh start with an in-memory record store shows a zero entry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheCalculatorWithAZeroEntry() throws Exception {
	CalculatorCanvas canvas = Emulator.start();
	assertEquals("0.", Emulator.shows(canvas));
    }
}
