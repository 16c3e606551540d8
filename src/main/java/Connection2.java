import java.io.IOException;

/**
 * <code>Connection2</code> is the game's link to the other player, over
 * Bluetooth or through the Internet server; <code>ServerSession</code>
 * implements it.
 */
public interface Connection2
{
    // session kind: 2 Bluetooth, 3 Internet
    int getState();

    // 9 opens a game, 10 joins one
    int handleCommand(byte[] data);

    void setMidlet(GameMIDlet midlet);

    void connect(String url) throws IOException;

    void sendSavedData();

    void sendBytes(byte[] bytes);

    void close();
}
