/*
 * Tests messaging against the test server, with BOB logged in through a NetPlayer. The first test
 * goes through Messages: an unread message, writing, templates, saving and cleaning a contact,
 * server marks, typed names and deletion. The second calls ChatStore directly to check how one
 * contact per name, status, and the unread, server and saved marks combine.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessagesTest extends NetDriver {
    private static NetPlayer bob;

    @BeforeClass
    public static void start() throws Exception {
        int port = startServer();
        bob = new NetPlayer(port);
        bob.logIn(7, "BOB", "secret");
        startGame();
        choose(t("settings"));
        Phone.waitFor("the settings", () -> MainMenu.screenState == 5);
        choose(t("player_name"));
        nameThePlayer("ann");
        Phone.waitFor("the settings", () -> Phone.current() instanceof MainMenu);
        Phone.key(Phone.RIGHT_SOFT);
        openInternet();
        setServer("localhost", port);
    }

    /**
     * Waits for the contact list and returns its labels, each a mark character followed by the
     * name, such as " BOB" or "+BOB".
     */
    private static String[] contactList() throws Exception {
        Phone.waitFor("the contact list", () -> MainMenu.screenState == 26 && Phone.current() instanceof MainMenu);
        MainMenu menu = (MainMenu) Phone.current();
        String[] items = new String[menu.items.size()];
        menu.items.copyInto(items);
        return items;
    }

    /**
     * Waits until the conversation screen titled with the contact shows exactly the given lines,
     * newest first, each ended by a newline; with no lines it waits for an empty log.
     */
    private static void conversation(String with, String... lines) throws Exception {
        Phone.waitFor("the conversation with " + with, () -> with.equals(Phone.current().getTitle()) && ChatForm.mode == 5);
        StringBuffer expected = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            expected.append(lines[i]).append('\n');
        }
        Phone.waitFor(expected.toString(), () -> expected.toString().equals(Phone.text()));
    }

    private static void send(String text) throws Exception {
        Phone.waitFor("the message box", () -> Phone.current() == ChatForm.messageBox);
        ChatForm.messageBox.setString(text);
        Phone.command(t("send"));
    }

    @Test
    public void contactsConversationsTemplatesAndAnUnreadMessage() throws Exception {
        choose(t("msgs"));
        agreeAndFill("ann", "pw", true);
        assertEquals(0, contactList().length);

        // a message while elsewhere: the blinking sign, and Messages opens it first
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the Internet menu", () -> MainMenu.screenState == 18);
        bob.send(300, "ANN", new Long(1000L), "hello ann");
        Phone.waitFor("the sign", () -> MainMenu.ticker != null);
        assertEquals(1, ChatStore.unreadContacts.size());
        choose(t("msgs"));
        conversation("BOB", "BOB hello ann");
        assertTrue(ChatStore.unreadContacts.isEmpty());
        assertNull(MainMenu.ticker);

        // write to the contact, then a template
        Phone.command(t("write"));
        send("hi bob");
        Object[] line = bob.expect(300, 3);
        // BOB receives three values; the sender and the text are compared, and the middle value is
        // skipped.
        assertArrayEquals(new Object[] {"ANN", "hi bob"}, new Object[] {line[0], line[2]});
        conversation("BOB", "ANN hi bob", "BOB hello ann");
        Phone.command(t("shablons"));
        Phone.waitFor("the templates", () -> Phone.current() instanceof List);
        ((List) Phone.current()).setSelectedIndex(1, true);
        Phone.command(t("send"));
        assertEquals(t("shablon1"), bob.expect(300, 3)[2]);
        conversation("BOB", "ANN " + t("shablon1"), "ANN hi bob", "BOB hello ann");

        // save the contact, clean its log; it stays when the game starts again
        Phone.command(t("save_contact"));
        conversation("BOB", "ANN " + t("shablon1"), "ANN hi bob", "BOB hello ann");
        // Saving raises the contact's status to 1; cleaning the log then empties the conversation
        // but keeps the contact.
        assertEquals(1, ChatStore.getContact(ChatStore.getContactId("BOB")).status);
        Phone.command(t("clean_log"));
        conversation("BOB");
        // Emptying the in-memory contacts and building a new ChatStore reloads them as a restart
        // would, so finding BOB again shows that the saved contact was kept.
        ChatStore.contacts.removeAllElements();
        new ChatStore(ChatForm.midlet);
        assertNotNull(ChatStore.getContact(ChatStore.getContactId("BOB")));

        // the contact list with the server's marks; a new message to a typed name
        Phone.command(t("back"));
        assertArrayEquals(new String[] {" BOB"}, contactList());
        // key 1 asks the server for the contacts' marks
        Phone.key(49);
        // The server's '+' mark replaces the blank before BOB's name.
        Phone.waitFor("the marks", () -> ChatStore.getContact(ChatStore.getContactId("BOB")).mark == '+');
        assertArrayEquals(new String[] {"+BOB"}, contactList());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the new message", () -> t("new_msg").equals(Phone.current().getTitle()));
        TextField name = (TextField) form().get(0);
        TextField text = (TextField) form().get(1);
        text.setString("again");
        Phone.command(t("send"));
        // An empty name gives badlogin, a name with a space gives badname, and one's own name is
        // refused; only bob is sent.
        assertEquals(t("badlogin"), confirmMessage());
        name.setString("b b");
        Phone.command(t("send"));
        assertEquals(t("badname"), confirmMessage());
        name.setString("ann");
        Phone.command(t("send"));
        assertEquals("Do not write to yourself!", confirmMessage());
        name.setString("bob");
        Phone.command(t("send"));
        assertEquals("again", bob.expect(300, 3)[2]);
        conversation("BOB", "ANN again");

        // delete the contact
        Phone.command(t("del_contact"));
        assertEquals(0, contactList().length);
        assertEquals(-1, ChatStore.getContactId("BOB"));
    }

    @Test
    public void theContactStoreKeepsOneContactANameAndItsUnreadMarks() throws Exception {
        // Empties the store first so this test does not depend on what the other test left behind.
        ChatStore.deleteStore();
        int carl = ChatStore.addContact("CARL", (byte) 0);
        // Adding a known name returns its id; status rises from 0 to 1, and a later add with 0
        // does not lower it.
        assertEquals(carl, ChatStore.addContact("CARL", (byte) 1));
        assertEquals(1, ChatStore.getContact(carl).status);
        assertEquals(carl, ChatStore.addContact("CARL", (byte) 0));
        assertEquals(1, ChatStore.getContact(carl).status);

        // Two messages from a new name make one contact with status 0 and a single unread entry,
        // shown as '*' before the name.
        ChatStore.addChatMessage("DORA", "one", true, false, null);
        ChatStore.addChatMessage("DORA", "two", true, false, null);
        int dora = ChatStore.getContactId("DORA");
        assertEquals(0, ChatStore.getContact(dora).status);
        assertEquals(1, ChatStore.unreadContacts.size());
        assertArrayEquals(new String[] {" CARL", "*DORA"}, ChatStore.getContactNames());
        // setItems gives CARL a '+', but DORA keeps '*' instead of '-', so the unread mark wins
        // over the server's.
        ChatStore.setItems(new String[] {"+CARL", "-DORA"});
        assertArrayEquals(new String[] {"+CARL", "*DORA"}, ChatStore.getContactNames());

        ChatStore.deleteContact(dora);
        assertFalse(ChatStore.hasContact(dora));
        assertTrue(ChatStore.unreadContacts.isEmpty());
        assertArrayEquals(new String[] {"+CARL"}, ChatStore.getContactNames());

        // only saved contacts come back
        ChatStore.addChatMessage("EVE", "hi", false, false, null);
        ChatStore.contacts.removeAllElements();
        new ChatStore(ChatForm.midlet);
        // CARL returns with a blank, so the server's '+' is not kept across the reload, and EVE is
        // gone.
        assertArrayEquals(new String[] {" CARL"}, ChatStore.getContactNames());

        // Settings > Reset empties them
        GameMIDlet.cleanupStores();
        ChatStore.contacts.removeAllElements();
        new ChatStore(ChatForm.midlet);
        assertEquals(0, ChatStore.getContactNames().length);
    }
}
