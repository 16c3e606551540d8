/*
 * Covers games set up for a named opponent, with NetPlayer objects playing the other side over the
 * test server. ANN gets the server's error for an unknown name, then creates a game that BOB lists
 * and joins. BOB then invites ANN, who joins from the Invited list and, with ten invitations
 * waiting, by typing the name. joinsBob adjourns each joined game, so every step starts again from
 * the Internet menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class InviteTest extends NetDriver {

    private static NetPlayer bob;

    // BOB creates a game for ANN with a fresh board
    private static void invitesAnn(NetPlayer bob, String name) throws Exception {
        // Builds a full 8 by 8 board: every cell is available and weighted by its first index plus
        // 1, so weights[7][0] is 8, as joinsBob checks.
        GameServer.Board board = new GameServer.Board();
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                board.available[x][y] = 1;
                board.weights[x][y] = x + 1;
            }
        }
        board.names = new String[] {name, ""};
        // The board goes out with mode 11, yet joinsBob expects 12 on ANN's side once she joins.
        board.playMode = 11;
        // The invitation is two messages: the invited name, then the board's bytes.
        bob.send(807, "ANN");
        bob.send(811, board.bytes());
    }

    private static void openInvitations() throws Exception {
        choose(t("invited"));
        showsInvitations();
    }

    /**
     * After joining, ANN's screen shows BOB as myName and ANN as the remote player, since she
     * plays the inviter's board; BOB is then sent her name.
     */
    private static void joinsBob() throws Exception {
        showsBoard();
        Phone.waitFor("BOB's board", () -> "BOB".equals(BoardCanvas.myName));
        assertEquals("ANN", BoardCanvas.remotePlayerName);
        assertEquals(12, BoardCanvas.playMode);
        assertEquals(8, GameControl.weights[7][0]);
        assertEquals("ANN", bob.expect(16, 1)[0]);
        adjourn();
    }

    @Test
    public void gamesForANamedPlayerAreListedJoinedAndRefusedForAnUnknownName() throws Exception {
        bob = startWithBob();
        choose(t("invited"));
        agreeAndFill("ann", "pw", true);
        showsInvitations();

        // a game for an unknown player: the server's error, then the Internet menu
        choose(t("create_game"));
        Phone.waitFor("the opponent form", () -> t("create_game_label").equals(Phone.current().getTitle()));
        ((TextField) form().get(0)).setString("nobody");
        Phone.command("OK");
        assertTrue(confirmMessage().endsWith("419: No player NOBODY"));
        Phone.waitFor("the Internet menu", () -> MainMenu.screenState == 18 && Phone.current() instanceof MainMenu);

        // ANN creates a game for BOB, who finds it among his invitations and joins it
        openInvitations();
        choose(t("create_game"));
        Phone.waitFor("the opponent form", () -> t("create_game_label").equals(Phone.current().getTitle()));
        ((TextField) form().get(0)).setString("bob");
        Phone.command("OK");
        showsBoard();
        Phone.waitFor("the game on the server", () -> server.games.size() == 1 && server.games.get(0).board != null);
        bob.send(24, new Integer(4), "1.0.0");
        // BOB's listing answers with three values: 1, ANN's name and true.
        assertArrayEquals(new Object[] {new Integer(1), "ANN", Boolean.TRUE}, bob.expect(24, 3));
        bob.send(808, "ANN");
        assertEquals("ANN", GameServer.Board.parse((byte[]) bob.expect(811, 1)[0]).names[0]);
        bob.send(16, "BOB");
        Phone.waitFor("BOB's name", () -> "BOB".equals(BoardCanvas.remotePlayerName));
        adjourn();

        // BOB's game for ANN is listed under Invited, and joined from there
        invitesAnn(bob, "BOB");
        openInvitations();
        assertEquals("BOB", ((MainMenu) Phone.current()).getItem(0));
        choose("BOB");
        joinsBob();

        // and joined by typing BOB's name, where the list is too long to show it
        invitesAnn(bob, "BOB");
        // Nine more players each log in on their own connection and invite ANN, ten invitations in
        // all.
        for (int i = 0; i < 9; i++) {
            NetPlayer other = new NetPlayer(server.socket.getLocalPort());
            other.logIn(7, "P" + i, "pw");
            invitesAnn(other, "P" + i);
        }
        openInvitations();
        choose(t("enter_name"));
        Phone.waitFor("the name form", () -> t("join_game").equals(Phone.current().getTitle()));
        ((TextField) form().get(0)).setString("bob");
        Phone.command("OK");
        joinsBob();
        bob.close();
    }
}
