import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class InfoTest extends GameDriver {

    private static void readAndGoBack(String item, String text, boolean scrolls) throws Exception {
        choose(t(item));
        Phone.waitFor(item, () -> Phone.current() instanceof InfoScreen);
        InfoScreen screen = (InfoScreen) Phone.current();
        assertEquals(t(item), screen.title);
        assertTrue(((String) screen.items.elementAt(0)).indexOf(t(text)) >= 0);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(scrolls ? 2 : 0, screen.itemCount);
        Phone.key(Phone.UP);
        assertEquals(scrolls ? 1 : 0, screen.itemCount);
        assertEquals("WAP", screen.leftCommand.getLabel());
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.current() instanceof MainMenu && MainMenu.screenState == 1);
    }

    @Test
    public void instructionsAndAboutScrollAndGoBack() throws Exception {
        startGame();
        readAndGoBack("instructions", "instr_text", true);
        readAndGoBack("about", "about_text", false);
    }
}
