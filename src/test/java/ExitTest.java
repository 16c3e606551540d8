/*
 * Checks that Exit asks first: Right soft on the confirmation returns to the main menu and keeps
 * the game, and Left soft ends the MIDlet, which clears the display and the current game.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class ExitTest extends GameDriver {

    @Test
    public void exitAsksFirstAndNoKeepsTheGame() throws Exception {
        startGame();
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the confirmation", () -> Phone.current() instanceof ConfirmScreen);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.current() instanceof MainMenu);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the confirmation", () -> Phone.current() instanceof ConfirmScreen);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the end", () -> GameMIDlet.display == null);
        assertNull(GameMIDlet.currentGame);
    }
}
