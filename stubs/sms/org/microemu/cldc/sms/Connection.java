package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * A plain stand-in for the phone's SMS: MicroEmulator's own sms:// connection of the same name
 * (in microemu-jsr-120) sends nothing. This one takes each text message and appends its number and
 * text, a line each message, to the outbox file named by the system property sms.outbox
 * (sms-outbox.txt in the working folder where unset). A message without a number is refused.
 */
public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are sent here");
        }
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no messages arrive here");
    }

    public void send(Message message) throws IOException {
        String number = message.getAddress() == null ? "" : message.getAddress().substring("sms://".length());
        if (number.length() == 0) {
            throw new IOException("no number");
        }
        Writer outbox = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true), "UTF-8");
        try {
            outbox.write(number + "\t" + ((TextMessage) message).getPayloadText() + "\n");
        } finally {
            outbox.close();
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("no messages arrive here");
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String address, text;
        private final Date timestamp = new Date();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
