import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

/**
 * Sends a message on a thread of its own, so the user interface does not wait
 * for the network, then closes the connection.
 */
class SmsSender implements Runnable {
    MessageConnection connection;
    Message message;

    public void run() {
	try {
	    connection.send(message);
	} catch (IOException e) {
	    // sending errors are ignored, as in CalculatorCanvas.sendSms
	} finally {
	    try {
		connection.close();
	    } catch (IOException e) {
	    }
	}
    }
}
