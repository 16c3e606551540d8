import java.util.Vector;

/**
 * <code>ChatContact</code> is one person of the contact list and the
 * conversation held with them.
 */
public final class ChatContact
{
    public String name;
    // -1 deleted by the player, 0 known from a game or a message, 1 saved by the player
    public static final byte DELETED = -1;
    public byte status;
    // the mark the server last gave this contact
    public char mark = ' ';
    public Vector history = new Vector();

    public ChatContact(String name, byte status)
    {
        this.name = name;
        this.status = status;
    }
}
