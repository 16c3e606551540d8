/*
 * Starts the emulator directly and checks the first screens: the intro canvas, then a confirmation
 * about sound. Left soft on that screen leads to the main menu, which must have six translated
 * items, an exit command on the right, and volume 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class StartTest extends GameDriver {

    @Test
    public void showsTheIntroThenTheSoundQuestionThenTheMainMenu() throws Exception {
        Phone.start();
        // GameMIDlet.display must be set before Phone.use, because Phone.current reads the current
        // screen from it.
        Phone.waitFor("the display", () -> GameMIDlet.display != null);
        Phone.use(GameMIDlet.display);
        Phone.waitFor("the intro", () -> Phone.current() instanceof IntroCanvas);
        Phone.waitFor("the sound question", () -> Phone.current() instanceof ConfirmScreen);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.current() instanceof MainMenu);
        MainMenu menu = (MainMenu) Phone.current();
        String[] items = {"singleplayer", "multiplayer", "settings", "instructions", "recommend", "about"};
        assertEquals(items.length, menu.items.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(t(items[i]), menu.getItem(i));
        }
        assertEquals(t("exit"), menu.rightCommand.getLabel());
        assertEquals(3, SettingsStore.getVolume());
    }
}
