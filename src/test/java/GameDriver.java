import javax.microedition.lcdui.Phone;

/**
 * Starts the game as the emulator does and plays it through its keys.
 */
public class GameDriver {

    static String t(String key) {
        return LocalizedStrings.translate(key);
    }

    // starts the MIDlet and answers the sound question
    static void startGame() throws Exception {
        Phone.start();
        Phone.waitFor("the display", () -> GameMIDlet.display != null);
        Phone.use(GameMIDlet.display);
        Phone.waitFor("the sound question", () -> Phone.current() instanceof ConfirmScreen);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.current() instanceof MainMenu && MainMenu.screenState == 1);
    }

    static void openMultiplayer() throws Exception {
        choose(t("multiplayer"));
        Phone.waitFor("the multiplayer menu", () -> MainMenu.screenState == 3);
    }

    // moves the selection of the menu on show to the item and selects it
    static void choose(String item) throws Exception {
        OptionListScreen menu = (OptionListScreen) Phone.current();
        // At most 20 presses; an item further down, or missing, fails the test.
        for (int i = 0; i < 20; i++) {
            if (menu.getItem(menu.getSelected()).equals(item)) {
                Phone.key(Phone.FIRE);
                return;
            }
            Phone.key(Phone.DOWN);
        }
        throw new AssertionError("no item " + item);
    }

    static void showsBoard() throws Exception {
        Phone.waitFor("the board", () -> Phone.current() instanceof BoardCanvas && !BoardCanvas.wasPaused);
    }

    // the player on turn moves the cursor to a free cell of their line and takes it
    static void takeNumber() throws Exception {
        // In mode 0 the player moves down the column at cursorX; otherwise along the row at
        // cursorY.
        final int mover = GameControl.mode;
        int cell = -1;
        // Takes the first free cell of that line.
        for (int i = 0; i < 8 && cell < 0; i++) {
            if (mover == 0 ? GameControl.available[CursorController.cursorX][i] == 1 : GameControl.available[i][CursorController.cursorY] == 1) {
                cell = i;
            }
        }
        final int target = cell;
        while ((mover == 0 ? CursorController.cursorY : CursorController.cursorX) != target) {
            Phone.key(mover == 0 ? Phone.DOWN : Phone.RIGHT);
            // Each slide must end before the next key is pressed.
            Phone.waitFor("the cursor", () -> !CursorController.moving && CursorController.slideX == 0 && CursorController.slideY == 0);
        }
        Phone.key(Phone.FIRE);
        // The turn is over once the mode has changed and the board is no longer dirty.
        Phone.waitFor("the end of the turn", () -> GameControl.mode != mover && !GameControl.dirty);
    }

    // the in-game menu's Finish, confirmed
    static void finishGame() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the in-game menu", () -> MainMenu.screenState == 6);
        choose(t("finish"));
        Phone.waitFor("the confirmation", () -> Phone.current() instanceof ConfirmScreen);
        Phone.key(Phone.LEFT_SOFT);
    }

    // a board of three numbers, handed to the other phone as the game's board
    static void rigAndHandOver() {
        // The free cells are (1,3) with 4, (5,3) with 2 and (0,0) with 8.
        rigBoard(new int[][] {{1, 3, 4}, {5, 3, 2}, {0, 0, 8}});
        ((ServerSession) ChatForm.midlet.connection).sendSavedData();
    }

    // the rigged game played to its end: a number each, and player 1 wins
    static void playRiggedGame(NetPlayer other) throws Exception {
        takeNumber();
        // The move reaches the other phone as chunk 811, and the other phone answers with its own
        // move in the same kind of chunk.
        org.junit.Assert.assertArrayEquals(new byte[] {13, 3}, (byte[]) other.expect(811, 1)[0]);
        other.send(811, new byte[] {13, 5});
        Phone.waitFor("the result", () -> GameControl.mode == 2 && BoardCanvas.endState == 1);
    }

    // waits for a message box, checks its text and confirms it
    static String confirmMessage() throws Exception {
        return confirmMessage(t("error"));
    }

    static String confirmMessage(final String title) throws Exception {
        Phone.waitFor("a message", () -> title.equals(Phone.current().getTitle()));
        String text = Phone.text();
        // read it first: the thread that shows it waits for OK only once it is on show
        Thread.sleep(300);
        Phone.command("OK");
        // the thread that showed the message goes on to its next screen
        Thread.sleep(500);
        return text;
    }

    // gives the player a name where none is saved yet
    static void nameThePlayer(String name) throws Exception {
        // Only asked when no name has been saved yet.
        if (GameMIDlet.playerName.length() == 0) {
            Phone.waitFor("the name prompt", () -> Phone.current() instanceof javax.microedition.lcdui.Form);
            ChatForm.nickField.setString(name);
            Phone.command("OK");
        }
    }

    // leaves on the board only the given cells: x, y, number
    static void rigBoard(int[][] cells) {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                GameControl.available[x][y] = 0;
            }
        }
        for (int i = 0; i < cells.length; i++) {
            GameControl.available[cells[i][0]][cells[i][1]] = 1;
            GameControl.weights[cells[i][0]][cells[i][1]] = cells[i][2];
        }
        // Forces the changed board to be drawn again.
        BoardCanvas.repaintBoard = true;
    }

    // plays the player's turns until the game is over
    static void playToEnd(boolean bothPlayers) throws Exception {
        while (GameControl.mode != 2) {
            if (GameControl.mode == 0 || bothPlayers) {
                takeNumber();
            } else {
                Phone.waitFor("the phone's move", () -> GameControl.mode != 1 && !GameControl.dirty);
            }
        }
    }
}
