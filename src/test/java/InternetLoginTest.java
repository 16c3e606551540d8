import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

import com.lanlatix.libchunk.Chunk;
import com.lanlatix.libchunk.ChunkReader;

public class InternetLoginTest extends NetDriver {

    @Test
    public void settingsTermsLoginAndRegistrationAgainstTheServer() throws Exception {
        int port = startServer();
        NetPlayer bob = new NetPlayer(port);
        bob.logIn(7, "BOB", "secret");
        // a port opened and closed at once, so nothing listens on it and the connection must fail
        ServerSocket closed = new ServerSocket(0);
        int closedPort = closed.getLocalPort();
        closed.close();

        startGame();
        openInternet();
        setServer("localhost", closedPort);
        // user data 3 holds the server's host
        assertEquals("localhost", ChatForm.midlet.formScreen.getUserData(3));

        // the terms: Back leaves them
        choose(t("new_game"));
        Phone.waitFor("the terms", () -> t("agree").equals(Phone.current().getTitle()));
        Phone.command(t("back"));
        Phone.waitFor("the Internet menu", () -> Phone.current() instanceof MainMenu);

        // no server on the port: the connection error, then the login form again
        choose(t("new_game"));
        agreeAndFill("ann", "pw", true);
        // the connection error is the start of the message, with more after it
        assertTrue(confirmMessage().startsWith(t("con_error")));
        Phone.waitFor("the login form", () -> t("login").equals(Phone.current().getTitle()));
        Phone.command(t("back"));

        setServer("localhost", port);
        choose(t("new_game"));
        // an empty name is refused on the phone as a bad login
        agreeAndFill("", "pw", false);
        assertEquals(t("badlogin"), confirmMessage());
        // a name with a space is refused as a bad name
        fillLogin("a b", "pw", false);
        assertEquals(t("badname"), confirmMessage());
        fillLogin("bob", "wrong", false);
        // a wrong password is refused by the server, whose code and text end the message
        assertTrue(confirmMessage().endsWith("412: Wrong password"));
        fillLogin("ann", "pw", true);

        // registered and logged in: the new game waits for an opponent
        showsBoard();
        assertEquals(11, BoardCanvas.playMode);
        assertEquals("ANN", BoardCanvas.myName);
        assertEquals("", BoardCanvas.remotePlayerName);
        // user data 1 keeps the name as typed, while the board shows it in upper case
        assertEquals("ann", ChatForm.midlet.formScreen.getUserData(1));

        // the next request does not ask again
        adjourn();
        choose(t("invited"));
        showsInvitations();
        // the first item is the entry to create a game, with no invitation above it
        assertEquals(t("create_game"), ((MainMenu) Phone.current()).getItem(0));
        bob.close();

        // the server is gone: the request cannot be sent, and the saved login cannot reach it
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the Internet menu", () -> MainMenu.screenState == 18);
        server.stop();
        // with the server stopped, the reset line makes the next request reconnect, and that fails
        resetLine("ANN");
        choose(t("invited"));
        Phone.waitFor("the connection error", () -> Phone.current() instanceof MainMenu && t("con_error").equals(((MainMenu) Phone.current()).title));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the Internet menu", () -> MainMenu.screenState == 18 && Phone.current() instanceof MainMenu);
    }

    // a session id is a long and may be negative; a chunk cut short by the end of the line is none
    @Test
    public void aChunkKeepsItsNegativeLongAndIsLostWithItsEnd() throws Exception {
        byte[] bytes = new Chunk(3, 5, 8, new Long(-2L)).serialize();
        assertEquals(new Long(-2L), ChunkReader.readChunk(new ByteArrayInputStream(bytes)).value);
        // one byte short, reading gives no chunk at all rather than part of one
        assertNull(ChunkReader.readChunk(new ByteArrayInputStream(bytes, 0, bytes.length - 1)));
    }
}
