/*
 * Walks through the board's in-game menu during an easy single player game: Continue, Save game,
 * Load game, the More submenu, New game and Finish. SaveStore.buildState captures the state as
 * bytes right after saving. After a later move and a load, the state must match those bytes
 * exactly. Finish is refused once and then confirmed, and the test ends by checking which save
 * slots remain.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class InGameMenuTest extends GameDriver {

    /**
     * Waits for the board, then the right soft key opens the menu; screen is the screenState the
     * menu must reach, which is 6 for this game.
     */
    private static void openMenu(int screen) throws Exception {
        showsBoard();
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the in-game menu", () -> MainMenu.screenState == screen);
    }

    /**
     * Copies the current MainMenu's labels into an array so whole menus can be compared with
     * assertArrayEquals; the cast fails if another screen is on show.
     */
    private static String[] items() {
        MainMenu menu = (MainMenu) Phone.current();
        String[] items = new String[menu.items.size()];
        menu.items.copyInto(items);
        return items;
    }

    @Test
    public void continuesSavesLoadsFinishesAndShowsMore() throws Exception {
        startGame();
        choose(t("singleplayer"));
        Phone.waitFor("the difficulty menu", () -> MainMenu.screenState == 4);
        choose(t("easy"));
        nameThePlayer("ann");
        showsBoard();
        takeNumber();
        // Waits until the opponent's reply has been played and dirty is cleared, so the menu opens
        // on a settled board.
        Phone.waitFor("the phone's answer", () -> GameControl.mode == 0 && !GameControl.dirty);

        openMenu(6);
        assertArrayEquals(new String[] {t("continue"), t("new_game"), t("save_game"), t("finish")}, items());
        choose(t("continue"));
        openMenu(6);
        choose(t("save_game"));
        Phone.waitFor("the saved notice", () -> MainMenu.screenState == 20 && Phone.current() instanceof MainMenu);
        assertEquals(t("saved"), ((MainMenu) Phone.current()).title);
        byte[] saved = SaveStore.buildState();
        Phone.key(Phone.RIGHT_SOFT);
        takeNumber();

        openMenu(6);
        // Load game is picked here although the first listing lacked it, so the menu is expected
        // to offer it once a save exists.
        choose(t("load_game"));
        Phone.waitFor("the loaded notice", () -> MainMenu.screenState == 19 && Phone.current() instanceof MainMenu);
        assertEquals(t("loaded"), ((MainMenu) Phone.current()).title);
        Phone.key(Phone.RIGHT_SOFT);
        showsBoard();
        assertArrayEquals(saved, SaveStore.buildState());
        assertEquals("ANN", BoardCanvas.myName);
        assertEquals(t("easy").toUpperCase(), BoardCanvas.remotePlayerName);

        openMenu(6);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("more", () -> MainMenu.screenState == 8);
        assertArrayEquals(new String[] {t("continue"), t("settings"), t("instructions"), t("recommend"), t("about")}, items());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the in-game menu", () -> MainMenu.screenState == 6);
        choose(t("new_game"));
        Phone.waitFor("the difficulty menu", () -> MainMenu.screenState == 4);
        choose(t("easy"));
        openMenu(6);
        choose(t("finish"));
        Phone.waitFor("the confirmation", () -> Phone.current() instanceof ConfirmScreen);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the in-game menu", () -> Phone.current() instanceof MainMenu);
        choose(t("continue"));
        openMenu(6);
        choose(t("finish"));
        Phone.waitFor("the confirmation", () -> Phone.current() instanceof ConfirmScreen);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the single player menu", () -> MainMenu.screenState == 2);

        // the hot seat keeps a save of its own
        assertTrue(SaveStore.hasSavedState(1));
        assertFalse(SaveStore.hasSavedState(0));
    }
}
