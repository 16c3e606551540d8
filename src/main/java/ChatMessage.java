/**
 * <code>ChatMessage</code> is one line of a conversation.
 */
public final class ChatMessage
{
    public int contactId;
    public String text;
    public boolean outgoing;

    public ChatMessage(int contactId, String text, boolean outgoing)
    {
        this.contactId = contactId;
        this.text = text;
        this.outgoing = outgoing;
    }
}
