/*
 * Plays against the phone at easy and then at hard. playAgainstThePhone picks a level, names the
 * player, takes one number and waits for the phone's reply. It can then play to the end and check
 * that the higher score wins. The test dismisses the result, passing through the high score form
 * and table only after a win, and after finishGame starts the hard game, checking that the name
 * was kept in upper case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class SinglePlayerTest extends GameDriver {

    private void playAgainstThePhone(String level, int playMode, boolean toTheEnd) throws Exception {
        Phone.waitFor("the difficulty menu", () -> MainMenu.screenState == 4);
        choose(t(level));
        nameThePlayer("ann");
        showsBoard();
        assertEquals(playMode, BoardCanvas.playMode);
        // The opponent is named after the level, in upper case.
        assertEquals(t(level).toUpperCase(), BoardCanvas.remotePlayerName);
        int before = GameControl.playerScore;
        takeNumber();
        assertTrue(GameControl.playerScore != before);
        // The wait ends once the turn has left mode 1 and the board is settled; by then either the
        // phone has scored or the game is over (mode 2).
        Phone.waitFor("the phone's answer", () -> GameControl.mode != 1 && !GameControl.dirty);
        assertTrue(GameControl.opponentScore != 0 || GameControl.mode == 2);
        if (toTheEnd) {
            playToEnd(false);
            Phone.waitFor("the result", () -> BoardCanvas.endState == 1 || BoardCanvas.endState == 2);
            // endState is 1 for a player win and 2 otherwise, a tie included, as RulesTest also
            // expects.
            assertEquals(GameControl.playerScore > GameControl.opponentScore ? 1 : 2, BoardCanvas.endState);
        }
    }

    @Test
    public void playsEasyAndHardToTheEndAndAKeyStartsTheNextGame() throws Exception {
        startGame();
        choose(t("singleplayer"));
        playAgainstThePhone("easy", 1, true);
        // Read before FIRE moves on from the result.
        boolean won = BoardCanvas.endState == 1;
        Phone.key(Phone.FIRE);
        if (won) {
            // a win beating the table asks for a name, then shows the table
            Phone.waitFor("the high score form", () -> Phone.current() instanceof HighScoreForm);
            Phone.command(t("ok"));
            Phone.waitFor("the high scores", () -> Phone.current() instanceof InfoScreen);
            Phone.command(t("back"));
        }
        // The next game shows as a fresh board, with both scores 0 and the game no longer over.
        Phone.waitFor("the next game", () -> GameControl.mode != 2 && GameControl.playerScore == 0 && GameControl.opponentScore == 0);
        showsBoard();
        finishGame();
        playAgainstThePhone("hard", 2, false);
        assertEquals("ANN", BoardCanvas.myName);
    }
}
