/*
 * Plays a hot seat game for two players sharing one phone. After the menus and the first player's
 * name, it rigs a small board and takes one number for each side, then checks both scores. Once
 * Fire dismisses the result, it waits for a fresh game with the scores back at zero.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class HotSeatTest extends GameDriver {

    @Test
    public void twoPlayersTakeTurnsOnOnePhoneToAResult() throws Exception {
        startGame();
        openMultiplayer();
        choose(t("hot_seat"));
        Phone.waitFor("the hot seat menu", () -> MainMenu.screenState == 7);
        choose(t("new_game"));
        nameThePlayer("ann");
        showsBoard();
        assertEquals(0, BoardCanvas.playMode);
        assertEquals(t("player2").toUpperCase(), BoardCanvas.remotePlayerName);
        rigBoard(new int[][] {{1, 3, 4}, {5, 3, 2}, {0, 0, 8}});
        takeNumber();
        assertEquals(1, GameControl.mode);
        takeNumber();
        assertEquals(2, GameControl.mode);
        assertEquals(4, GameControl.playerScore);
        assertEquals(2, GameControl.opponentScore);
        Phone.waitFor("the result", () -> BoardCanvas.endState == 1);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the next game", () -> GameControl.mode == 0 && GameControl.available[0][0] == 1 && GameControl.playerScore == 0);
    }
}
