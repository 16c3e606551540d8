/*
 * Steps through the settings screen (state 5) in the emulator and checks that each choice takes
 * effect. It covers sound, vibration, language, the player name and its refusals, and who moves
 * first. It also covers reset: declined from inside a game and confirmed from the main menu, after
 * which scores, saves, volume and name are cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class SettingsTest extends GameDriver {

    /**
     * Waits for the main menu first, so it can be called just after another screen closes.
     */
    private static void openSettings() throws Exception {
        Phone.waitFor("the main menu", () -> MainMenu.screenState == 1);
        choose(t("settings"));
        Phone.waitFor("the settings", () -> MainMenu.screenState == 5);
    }

    /**
     * Expects badnick for an empty name and badname for any other refused one. It then waits for
     * the name prompt to come back, so the next attempt types into it.
     */
    private static void nameIsRefused(String name) throws Exception {
        ChatForm.nickField.setString(name);
        Phone.command("OK");
        assertEquals(t(name.length() == 0 ? "badnick" : "badname"), confirmMessage());
        Phone.waitFor("the name prompt", () -> t("player_name").equals(Phone.current().getTitle()));
    }

    @Test
    public void everySettingTakesEffect() throws Exception {
        startGame();
        openSettings();

        // sound cycles off, min, mid, max
        String[] levels = {"off", "min", "mid", "max"};
        for (int i = 1; i <= 4; i++) {
            // Each press moves the level one step round 0-3, wrapping from 3 to 0, so four presses
            // leave the volume where it began.
            int level = (SettingsStore.getVolume() + 1) % 4;
            // The item's label contains the current level, so it must be built from the value
            // before the press.
            choose(t("sound") + ":" + SettingsStore.describeLevel(SettingsStore.getVolume()));
            assertEquals(level, SettingsStore.getVolume());
            // The menu's third item (index 2) must already show the new level's word.
            assertEquals(t("sound") + ":" + t(levels[level]), ((MainMenu) Phone.current()).getItem(2));
        }
        boolean vibration = SettingsStore.isVibrationOn();
        choose(t("vibra") + ":" + SettingsStore.describeOnOff(vibration));
        assertEquals(!vibration, SettingsStore.isVibrationOn());

        String settings = t("settings");
        // Choosing the language switches to another language: "settings" must now translate
        // differently, and the open menu is retitled at once.
        String language = SettingsStore.getLanguage();
        choose(t("lang") + ":" + t(language));
        assertNotEquals(language, SettingsStore.getLanguage());
        assertNotEquals(settings, t("settings"));
        assertEquals(t("settings"), ((MainMenu) Phone.current()).title);

        choose(t("player_name"));
        Phone.waitFor("the name prompt", () -> t("player_name").equals(Phone.current().getTitle()));
        nameIsRefused("");
        nameIsRefused("ann b");
        // A lowercase name with a dash is accepted and stored in upper case, as the assertion
        // below shows.
        ChatForm.nickField.setString("zed-9");
        Phone.command("OK");
        Phone.waitFor("the settings", () -> Phone.current() instanceof MainMenu && MainMenu.screenState == 5);
        // as a person would, wait until the name's thread has shown the settings: a key pressed while it waits
        // for their paint holds the event thread on the MIDlet's lock, and neither goes on
        Phone.waitFor("the name's thread", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith("NickPromptListener")));
        assertEquals("ZED-9", SaveStore.loadPlayerName());

        // player 2 moves first in the next game
        choose(t("first_move"));
        Phone.waitFor("the first move menu", () -> MainMenu.screenState == 12);
        choose(t("player2"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the settings", () -> MainMenu.screenState == 5);
        Phone.key(Phone.RIGHT_SOFT);
        choose(t("singleplayer"));
        Phone.waitFor("the difficulty menu", () -> MainMenu.screenState == 4);
        choose(t("easy"));
        showsBoard();
        // The phone's opening move shows up as a nonzero opponent score, with the turn back at
        // mode 0 and the board no longer dirty, while the player still has 0.
        Phone.waitFor("the phone's first move", () -> GameControl.opponentScore != 0 && GameControl.mode == 0 && !GameControl.dirty);
        assertEquals(0, GameControl.playerScore);

        // in a game Settings has no player name, and its last item still asks to reset
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the in-game menu", () -> MainMenu.screenState == 6);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the more menu", () -> MainMenu.screenState == 8);
        choose(t("settings"));
        Phone.waitFor("the settings", () -> MainMenu.screenState == 5);
        choose(t("reset"));
        Phone.waitFor("the confirmation", () -> Phone.current() instanceof ConfirmScreen);
        // Right soft declines the reset, so the game in progress survives and "continue" brings
        // its board back.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the settings", () -> Phone.current() instanceof MainMenu && MainMenu.screenState == 5);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the more menu", () -> MainMenu.screenState == 8);
        choose(t("continue"));
        showsBoard();

        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the in-game menu", () -> MainMenu.screenState == 6);
        choose(t("save_game"));
        Phone.waitFor("the saved notice", () -> MainMenu.screenState == 20 && Phone.current() instanceof MainMenu);
        // The planted score of 99 for entry 1,1 lets the later getScore(1, 1) == 0 show that the
        // reset cleared scores.
        HighScoreStore.setScore(1, 1, 99);
        Phone.key(Phone.RIGHT_SOFT);
        showsBoard();
        finishGame();
        Phone.waitFor("the single player menu", () -> MainMenu.screenState == 2);
        Phone.key(Phone.RIGHT_SOFT);

        // reset, once confirmed, empties scores, saves and settings
        openSettings();
        // Volume 1 differs from the starting 3, so the later check for 3 shows that the reset
        // restored it.
        SettingsStore.setVolume(1);
        choose(t("reset"));
        Phone.waitFor("the confirmation", () -> Phone.current() instanceof ConfirmScreen);
        // Left soft confirms the reset this time.
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the settings", () -> Phone.current() instanceof MainMenu);
        assertEquals(0, HighScoreStore.getScore(1, 1));
        assertFalse(SaveStore.hasSavedState(1));
        assertEquals(3, SettingsStore.getVolume());
        assertEquals("", SaveStore.loadPlayerName());
    }
}
