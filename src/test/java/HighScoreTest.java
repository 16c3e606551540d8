/*
 * Checks the high-score tables. A rigged win on hard enters the player's name, and direct calls to
 * recordScore keep a table in descending order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Phone;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest extends GameDriver {

    @BeforeClass
    public static void start() throws Exception {
        startGame();
    }

    @Test
    public void aWinBeatingThirdPlaceAsksForANameAndEntersTheTable() throws Exception {
        choose(t("singleplayer"));
        Phone.waitFor("the difficulty menu", () -> MainMenu.screenState == 4);
        choose(t("high_scores"));
        Phone.waitFor("the table", () -> Phone.current() instanceof InfoScreen);
        String table = (String) ((InfoScreen) Phone.current()).items.elementAt(0);
        // Before any win, the hard table is headed by the name MASTER.
        assertTrue(table.indexOf(t("hard") + ":\n     MASTER") >= 0);
        Phone.key(Phone.RIGHT_SOFT);

        Phone.waitFor("the difficulty menu", () -> Phone.current() instanceof MainMenu);
        choose(t("hard"));
        nameThePlayer("ann");
        showsBoard();
        // A single number, 7, so one move ends the game with a win worth 7.
        rigBoard(new int[][] {{1, 4, 7}});
        takeNumber();
        Phone.waitFor("the win", () -> BoardCanvas.endState == 1);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the high score form", () -> Phone.current() instanceof HighScoreForm);
        Phone.command(t("ok"));
        Phone.waitFor("the table", () -> Phone.current() instanceof InfoScreen);
        // Table 2 is the hard table; the win took place 1.
        assertEquals("ANN", HighScoreStore.getName(2, 1));
        assertEquals(7, HighScoreStore.getScore(2, 1));
    }

    @Test
    public void scoresAreInsertedInOrderAndPushTheLowerPlacesDown() throws Exception {
        GameMIDlet midlet = ChatForm.midlet;
        // playMode 1 makes recordScore write table 1.
        BoardCanvas.playMode = 1;
        midlet.recordScore("BOB", 5);
        midlet.recordScore("CAT", 9);
        midlet.recordScore("DAN", 7);
        // At -2, EVE ranks below the three kept places and is not entered.
        midlet.recordScore("EVE", -2);
        String[] names = {"CAT", "DAN", "BOB"};
        int[] scores = {9, 7, 5};
        for (int place = 1; place <= 3; place++) {
            assertEquals(names[place - 1], HighScoreStore.getName(1, place));
            assertEquals(scores[place - 1], HighScoreStore.getScore(1, place));
        }
        // Recording scores shows the table, which Right soft then closes.
        Phone.waitFor("the table", () -> Phone.current() instanceof InfoScreen);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the screen before", () -> !(Phone.current() instanceof InfoScreen));
    }
}
