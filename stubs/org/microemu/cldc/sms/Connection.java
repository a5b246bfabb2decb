/*
 * Stand-in for the phone's SMS radio, a device that the emulator does not have.
 * MicroEmulator's Connector.open("sms://...") instantiates this class by its name;
 * send() delivers a text message by printing its recipient and text to standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
	return this;
    }

    public Message newMessage(String type) {
	return new Text();
    }

    public void send(Message msg) throws IOException {
	TextMessage m = (TextMessage) msg;
	System.out.println("SMS to " + m.getAddress() + ": " + m.getPayloadText());
    }

    public void close() {
    }

    private static class Text implements TextMessage {
	private String address;
	private String text;

	public String getAddress() {
	    return address;
	}

	public void setAddress(String address) {
	    this.address = address;
	}

	public String getPayloadText() {
	    return text;
	}

	public void setPayloadText(String data) {
	    text = data;
	}
    }
}
