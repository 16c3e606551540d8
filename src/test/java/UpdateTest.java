/*
 * Runs the game against a local server that reports 9.9 as the latest version, and checks both
 * kinds of update at login. An offered update can be declined and the invitations still show. A
 * required one, raised after the session's inactivity watch is triggered, returns to the Internet
 * menu when declined and ends the MIDlet when accepted.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class UpdateTest extends NetDriver {

    private static void updateQuestion(String title) throws Exception {
        Phone.waitFor("the update question", () -> Phone.current() instanceof ConfirmScreen);
        // Besides the title, the URL from the server must be kept in GameMIDlet.appUrl.
        assertEquals(t(title), ((ConfirmScreen) Phone.current()).items.elementAt(0));
        assertEquals("http://localhost/max8.jad", GameMIDlet.appUrl);
    }

    @Test
    public void anOfferedUpdateMayBeSkippedARequiredOneEndsTheSession() throws Exception {
        int port = startServer("9.9", "http://localhost/max8.jad");
        startGame();
        openInternet();
        setServer("localhost", port);
        choose(t("invited"));
        agreeAndFill("ann", "pw", true);
        updateQuestion("reg_update_t");
        Phone.key(Phone.RIGHT_SOFT);
        showsInvitations();
        Phone.key(Phone.RIGHT_SOFT);

        // From here on the test expects the critical update question instead of the offer.
        server.updateRequired = true;
        choose(t("saved_on_serv"));
        Phone.waitFor("the saved games", () -> MainMenu.screenState == 23);
        // Moves lastActivity 120001 ms into the past and wakes the session's watch thread, so the
        // test need not wait out the inactivity. notifyAll may only be called while holding the
        // thread object's monitor, hence the synchronized block.
        ServerSession.lastActivity = System.currentTimeMillis() - 120001L;
        Thread watch = ((ServerSession) ChatForm.midlet.connection).timeoutThread;
        synchronized (watch) {
            watch.notifyAll();
        }
        updateQuestion("crit_update_t");
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the Internet menu", () -> MainMenu.screenState == 18 && Phone.current() instanceof MainMenu);
        assertEquals(1, ServerSession.state);

        choose(t("invited"));
        updateQuestion("crit_update_t");
        // Left soft accepts the required update, and the MIDlet is expected to end, leaving
        // GameMIDlet.display null.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the end", () -> GameMIDlet.display == null);
    }
}
