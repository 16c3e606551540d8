import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread {
  private final String address;
  
  private final String payload;
  
  boolean sent = false;
  
  boolean succeeded = false;
  
  public SmsSender(String phone, String message) {
    this.address = "sms://" + phone;
    this.payload = message;
  }
  
  public final void send() {
    start();
  }
  
  public final void run() {
    TextMessage msg;
    boolean ok = true;
    MessageConnection con = null;
    try {
      con = (MessageConnection)Connector.open(this.address);
      msg = (TextMessage)con.newMessage("text");
      msg.setAddress(this.address);
      msg.setPayloadText(this.payload);
      con.send(msg);
    } catch (Throwable t) {
      // Any Throwable, a failed cast included, counts as a failed send.
      ok = false;
    } 
    if (con != null)
      try {
        con.close();
      } catch (IOException ignored) {} 
    this.succeeded = ok;
    // sent is set last, after succeeded holds the outcome.
    this.sent = true;
  }
}
