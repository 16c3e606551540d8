import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class InternetGameTest extends NetDriver {

    /**
     * shared between bobJoins and the test, which logs BOB in through startWithBob
     */
    private static NetPlayer bob;

    // BOB asks for a new game and is matched with ANN's
    private static GameServer.Board bobJoins() throws Exception {
        // BOB announces his version and expects 1 back before asking for a game
        bob.send(19, new Integer(4), "1.0.0");
        assertEquals(new Integer(1), bob.expect(19, 1)[0]);
        bob.send(809, "");
        GameServer.Board board = GameServer.Board.parse((byte[]) bob.expect(811, 1)[0]);
        assertEquals("ANN", board.names[0]);
        // the server passes ANN's name to BOB, and BOB answers with his own
        assertEquals("ANN", bob.expect(16, 1)[0]);
        bob.send(16, "BOB");
        Phone.waitFor("BOB's name", () -> "BOB".equals(BoardCanvas.remotePlayerName));
        return board;
    }

    private static void newGame() throws Exception {
        choose(t("new_game"));
        showsBoard();
        Phone.waitFor("the game on the server", () -> server.games.size() == 1 && server.games.get(0).board != null);
    }

    @Test
    public void matchedGameAdjournedResumedAndRejoinedAfterASilence() throws Exception {
        bob = startWithBob();
        choose(t("new_game"));
        agreeAndFill("ann", "pw", true);
        showsBoard();
        Phone.waitFor("the game on the server", () -> server.games.size() == 1 && server.games.get(0).board != null);
        // no opponent yet, so no remote name
        assertEquals("", BoardCanvas.remotePlayerName);

        // a short game: ANN's board, rigged and handed to the server again
        rigAndHandOver();
        // the rigged board has reached the server only once this cell reads as taken
        Phone.waitFor("the rigged board", () -> server.games.get(0).board.available[1][1] == 0);
        bobJoins();
        playRiggedGame(bob);
        assertEquals(4, GameControl.playerScore);
        assertEquals(2, GameControl.opponentScore);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the Internet menu", () -> MainMenu.screenState == 18 && Phone.current() instanceof MainMenu);
        Phone.waitFor("the game's end on the server", () -> server.games.isEmpty());

        // adjourned after a move each, then resumed by both
        newGame();
        bobJoins();
        takeNumber();
        // the line ANN took from, which BOB's move uses
        int cell = CursorController.cursorY;
        bob.expect(811, 1);
        int free = 0;
        // BOB takes the first cell still available on that line; the loop expects one to be left
        while (GameControl.available[free][cell] == 0) {
            free++;
        }
        bob.send(811, new byte[] {13, (byte) free});
        Phone.waitFor("BOB's move", () -> GameControl.mode == 0 && !GameControl.dirty);
        // kept for comparison after the resume, which must restore this very board
        byte[] adjourned = SaveStore.buildState();
        int annScore = GameControl.playerScore, bobScore = GameControl.opponentScore;
        adjourn();
        assertEquals("ANN", bob.expect(15, 1)[0]);

        bob.send(23, new Integer(4), "1.0.0");
        // BOB sees one saved game, ANN's
        assertArrayEquals(new Object[] {new Integer(1), "ANN", Boolean.TRUE}, bob.expect(23, 3));
        choose(t("saved_on_serv"));
        Phone.waitFor("the saved games", () -> MainMenu.screenState == 23 && Phone.current() instanceof MainMenu);
        // the saved game is listed under BOB's name with the server's + mark in front
        choose("+BOB");
        showsBoard();
        // the slots are swapped, so BOB's score now shows as the player's
        Phone.waitFor("the resumed board", () -> GameControl.playerScore == bobScore);
        // ANN comes back as player 2: the same game with the slots swapped
        assertEquals("BOB", BoardCanvas.myName);
        assertEquals("ANN", BoardCanvas.remotePlayerName);
        assertEquals(annScore, GameControl.opponentScore);
        assertArrayEquals(GameServer.Board.parse(adjourned).swapped().available, GameControl.available);
        bob.send(23, new Integer(4), "1.0.0");
        assertArrayEquals(new Object[] {new Integer(1), "ANN", Boolean.TRUE}, bob.expect(23, 3));
        // BOB resumes the same game and gets the board as ANN adjourned it, unswapped
        bob.send(810, "ANN");
        GameServer.Board bobs = GameServer.Board.parse((byte[]) bob.expect(17, 1)[0]);
        assertArrayEquals(GameServer.Board.parse(adjourned).available, bobs.available);
        // the server tells BOB that ANN is there
        bob.expect(16, 1);
        Phone.waitFor("BOB back", () -> ServerSession.opponentPresent);

        // the ping is answered, which keeps the session
        final long pinged = System.currentTimeMillis();
        // one minute back, so the answer moving lastActivity to pinged or later shows the ping was
        // answered
        ServerSession.lastActivity = pinged - 60000L;
        ServerSession.sendPing();
        Phone.waitFor("the answer to the ping", () -> ServerSession.lastActivity >= pinged);

        // the server goes quiet for two minutes: the client reconnects and rejoins its game
        long session = ServerSession.sessionId;
        // one millisecond past two minutes of silence
        ServerSession.lastActivity = System.currentTimeMillis() - 120001L;
        Thread watch = ((ServerSession) ChatForm.midlet.connection).timeoutThread;
        synchronized (watch) {
            // wakes the watching thread so it checks the silence now instead of at its next round
            watch.notifyAll();
        }
        assertEquals("ANN", bob.expect(16, 1)[0]);
        // a session that differs from the old one and is not 0 means the client logged in again
        Phone.waitFor("a new session", () -> ServerSession.sessionId != session && ServerSession.sessionId != 0);
        showsBoard();
        assertEquals(annScore, GameControl.opponentScore);
        assertEquals("ANN", BoardCanvas.remotePlayerName);

        // the server resets the line: the next write fails, and the client logs in again and rejoins
        final long reset = ServerSession.sessionId;
        resetLine("ANN");
        // pings of the reset session until one fails: the first may still go out before the reset arrives
        Phone.waitFor("a new session", () -> {
            if (ServerSession.sessionId == reset) {
                ServerSession.sendPing();
            }
            return ServerSession.sessionId != reset && ServerSession.sessionId != 0;
        });
        assertEquals("ANN", bob.expect(16, 1)[0]);
        showsBoard();
        assertEquals("ANN", BoardCanvas.remotePlayerName);
        bob.close();
    }
}
