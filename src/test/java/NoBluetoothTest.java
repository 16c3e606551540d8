/*
 * Checks that choosing Bluetooth from the multiplayer menu, in an emulator with no radio, shows
 * the turn-on message (screen state 24), and that the right soft key goes back to the multiplayer
 * menu (state 3).
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class NoBluetoothTest extends GameDriver {

    @Test
    public void withoutARadioBluetoothAsksToTurnItOn() throws Exception {
        startGame();
        openMultiplayer();
        choose(t("bluetooth"));
        Phone.waitFor("the message", () -> MainMenu.screenState == 24);
        assertEquals(t("turn_on_bt"), ((MainMenu) Phone.current()).title);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the multiplayer menu", () -> MainMenu.screenState == 3);
    }
}
