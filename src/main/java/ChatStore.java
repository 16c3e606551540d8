import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * <code>ChatStore</code> keeps the contacts and their conversations, the
 * Bluetooth chat log and the unread marks. Saved contacts live in a record
 * store, so they stay when the game restarts.
 */
public final class ChatStore
{
    private static final String STORE_NAME = "chat.db";

    /**
     * Set by the constructor and used by the static methods that open screens or send messages.
     */
    private static GameMIDlet midlet;

    // ChatContact by id; a deleted contact keeps its place and its name, for the Bluetooth chat log
    public static Vector contacts = new Vector();
    // ChatMessage lines of the Bluetooth chat
    public static Vector messageLog = new Vector();
    // Integer ids of the contacts with unread messages, oldest first
    public static Vector unreadContacts = new Vector();
    /**
     * An index into contacts; -1 means no contact.
     */
    public static int currentContact = -1;
    public static int selectedContact = -1;
    // the text the next sendOutgoingMessage() sends
    public static String outgoingMessage = "";

    public ChatStore(GameMIDlet m)
    {
        midlet = m;
        load();
    }

    /**
     * Returns the index of the name, skipping deleted entries, so a deleted name is not found and
     * addContact() appends a new entry for it. Returns -1 when the name is unknown.
     */
    public static int getContactId(String name)
    {
        for (int i = 0; i < contacts.size(); i++)
        {
            ChatContact contact = (ChatContact)contacts.elementAt(i);
            if (contact.status != ChatContact.DELETED && contact.name.equals(name))
            {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasContact(int id)
    {
        // False for ids out of range, as well as for deleted contacts.
        return getContact(id) != null && getContact(id).status != ChatContact.DELETED;
    }

    public static ChatContact getContact(int id)
    {
        if (id < 0 || id >= contacts.size())
        {
            return null;
        }
        return (ChatContact)contacts.elementAt(id);
    }

    // adds the name unless it is known; a saved status is never lost
    public static int addContact(String name, byte status)
    {
        // A null or empty name adds nothing and gives -1.
        if (name == null || name.length() == 0)
        {
            return -1;
        }
        int id = getContactId(name);
        if (id < 0)
        {
            contacts.addElement(new ChatContact(name, status));
            id = contacts.size() - 1;
        }
        else if (status > getContact(id).status)
        {
            getContact(id).status = status;
        }
        // Only a call that saves the contact writes the store.
        if (status == 1)
        {
            save();
        }
        return id;
    }

    public static void saveContact()
    {
        // currentContact must be a valid id here.
        addContact(getContact(currentContact).name, (byte)1);
    }

    public static int selectContact()
    {
        selectedContact = currentContact;
        return selectedContact;
    }

    public static void deleteContact(int id)
    {
        if (hasContact(id))
        {
            // The entry keeps its index, so the ids of later contacts and those held in messageLog
            // stay valid. Only the name survives; the history is dropped.
            contacts.setElementAt(new ChatContact(getContact(id).name, ChatContact.DELETED), id);
            // Removal compares by value, so a new Integer with the same id removes the stored
            // mark.
            unreadContacts.removeElement(new Integer(id));
            save();
        }
    }

    public static void clearHistory(int id)
    {
        if (hasContact(id))
        {
            getContact(id).history.removeAllElements();
            save();
        }
    }

    public static Vector getHistory(int id)
    {
        // The id must be valid; an unknown id has no contact to read.
        return getContact(id).history;
    }

    // one mark character, then the name: '*' unread, else the server's mark
    public static String[] getContactNames()
    {
        Vector names = new Vector();
        for (int i = 0; i < contacts.size(); i++)
        {
            ChatContact contact = getContact(i);
            if (contact.status != ChatContact.DELETED)
            {
                // For example, an unread contact BOB is listed as "*BOB".
                char mark = unreadContacts.contains(new Integer(i)) ? '*' : contact.mark;
                names.addElement(mark + contact.name);
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    // the server's answer to the contact list: a mark character, then a name
    public static void setItems(String[] items)
    {
        for (int i = 0; i < items.length; i++)
        {
            // The first character is the mark, so an item "#ANN" sets ANN's mark to '#'. Names
            // that are not known are ignored.
            int id = getContactId(items[i].substring(1));
            if (id >= 0)
            {
                getContact(id).mark = items[i].charAt(0);
            }
        }
    }

    public static void addChatMessage(String from, String text, boolean unread, boolean outgoing, String time)
    {
        // An unknown sender is added as an unsaved contact, with status 0.
        int id = addContact(from, (byte)0);
        getContact(id).history.addElement(new ChatMessage(id, text, outgoing));
        if (unread && !unreadContacts.contains(new Integer(id)))
        {
            unreadContacts.addElement(new Integer(id));
        }
        // Only saved contacts have their history written.
        if (getContact(id).status == 1)
        {
            save();
        }
    }

    public static void addMessage(String from, String text, boolean outgoing, String time)
    {
        messageLog.addElement(new ChatMessage(addContact(from, (byte)0), text, outgoing));
    }

    public static void showMessage(String from, String text, String time)
    {
        midlet.formScreen.openChat(currentContact);
    }

    public static void showBtMessage(String from, String text, String time)
    {
        midlet.formScreen.showChatLog();
    }

    public static String getTemplate(int kind, int index)
    {
        return LocalizedStrings.translate("shablon" + index);
    }

    // sends the outgoing message to the current contact and records it
    public static void sendOutgoingMessage()
    {
        // In game mode 2 the line goes to the shared messageLog under the current opponent.
        // Otherwise it goes to the current contact's history, already read.
        if (GameMIDlet.gameMode == 2)
        {
            ((ServerSession)midlet.connection).sendChatMessage(ServerSession.userName, System.currentTimeMillis(), outgoingMessage);
            addMessage(ServerSession.currentOpponent, outgoingMessage, true, ServerSession.userName);
        }
        else
        {
            ChatContact contact = getContact(currentContact);
            ((ServerSession)midlet.connection).sendChatMessage(contact.name, System.currentTimeMillis(), outgoingMessage);
            addChatMessage(contact.name, outgoingMessage, false, true, null);
        }
    }

    private static void load()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0)
            {
                // The whole store is kept in the single record 1.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                int count = in.readInt();
                for (int i = 0; i < count; i++)
                {
                    // Every loaded contact is saved, and ids are given in the order the contacts
                    // were stored.
                    ChatContact contact = new ChatContact(in.readUTF(), (byte)1);
                    int lines = in.readInt();
                    for (int j = 0; j < lines; j++)
                    {
                        boolean outgoing = in.readBoolean();
                        // The contact is added after its lines, so contacts.size() is still its
                        // own id at this point.
                        contact.history.addElement(new ChatMessage(contacts.size(), in.readUTF(), outgoing));
                    }
                    contacts.addElement(contact);
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // Contacts read before a failure are kept.
            MessageBox.appendLog("ChatStore.load: " + e.toString());
        }
    }

    // writes the saved contacts and their conversations
    private static void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record format: an int count, then for each contact its UTF name and an int line
            // count, and for each line a boolean for outgoing followed by the UTF text. load()
            // reads in this order. Ids are not stored, so after a restart the saved contacts are
            // renumbered from 0.
            Vector saved = new Vector();
            for (int i = 0; i < contacts.size(); i++)
            {
                if (getContact(i) != null && getContact(i).status == 1)
                {
                    saved.addElement(getContact(i));
                }
            }
            out.writeInt(saved.size());
            for (int i = 0; i < saved.size(); i++)
            {
                ChatContact contact = (ChatContact)saved.elementAt(i);
                out.writeUTF(contact.name);
                out.writeInt(contact.history.size());
                for (int j = 0; j < contact.history.size(); j++)
                {
                    ChatMessage line = (ChatMessage)contact.history.elementAt(j);
                    out.writeBoolean(line.outgoing);
                    out.writeUTF(line.text);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try
            {
                // Once record 1 exists it is overwritten, never appended.
                if (store.getNumRecords() > 0)
                {
                    store.setRecord(1, data, 0, data.length);
                }
                else
                {
                    store.addRecord(data, 0, data.length);
                }
            }
            finally
            {
                // The store is closed even when the write fails.
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            MessageBox.appendLog("ChatStore.save: " + e.toString());
        }
    }

    protected static void deleteStore()
    {
        contacts.removeAllElements();
        messageLog.removeAllElements();
        unreadContacts.removeAllElements();
        try
        {
            // A failure is ignored here, for example when there is no store yet.
            RecordStore.deleteRecordStore(STORE_NAME);
        }
        catch (Exception e)
        {
        }
    }
}
