import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import com.lanlatix.utils.MiscUtils;

// Loading and saving the saved games
public final class SaveStore {
    // keep a reference to the record store
    private static RecordStore recordStore = null;

    // methods for saving and loading the current state of the game
    public static void saveState(BoardCanvas bc, int mode) {
        // The state is built before any store is opened.
        byte[] state = buildState();
        try {
            switch (mode) {
                case 0:
                    writeRecord(state, "mpsg.db");  // MPsG
                    break;

                case 1:
                    writeRecord(state, "ssg.db");   // SSG
                    break;
            }
        } catch (RecordStoreException ex) {
        }

        // The menu is shown even when the write failed, because the exception is swallowed above.
        BoardCanvas.showingMenu = true;
    }

    /**
     * @return the saved state or null if none exists
     */
    public static byte[] loadState(int mode) {
        // create the return array
        byte[] state = null;

        try {
            if (recordStore == null) {
                switch (mode) {
                    case 0:
                        recordStore = RecordStore.openRecordStore("mpsg.db", true); // MPsG
                        break;

                    case 1:
                        recordStore = RecordStore.openRecordStore("ssg.db", true);  // SSG
                        break;
                }
            }

            // ensure that we have a record in the store
            if (recordStore.getNumRecords() != 0) {
                // Each store holds a single record, always id 1, as writeRecord keeps it.
                state = recordStore.getRecord(1);
            }

            // Closing also resets recordStore to null, so the next call opens a fresh store.
            closeRecordStore();

            return state;
        } catch (RecordStoreException ex) {
        }

        return null;
    }

    /**
     * @return the name of the player
     */
    public static String loadPlayerName() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("plname.db", true);
            }

            // An empty store yields an empty name.
            if (recordStore.getNumRecords() == 0) {
                closeRecordStore();
                return "";
            }

            byte[] pName = recordStore.getRecord(1);
            closeRecordStore();

            // reconstruct string from the serialized data (length, name)
            int index = 0;
            String name = "";
            // The layout is one length byte, then two bytes per character, high byte first. For
            // example, "AB" is 2, 0, 65, 0, 66.
            int length = pName[index++];

            for (int i = 0; i < length; i++) {
                name += (char) ((pName[index++] << 8) + pName[index++]);
            }

            return name.toUpperCase();
        } catch (RecordStoreException ex) {
        }

        return "";
    }

    // save the name of the player
    public static void savePlayerName(String name) {

        name.toUpperCase();

        int index = 0;
        // 64 bytes fit the length byte plus 31 two-byte characters.
        byte[] pName = new byte[64];

        // serialize the name(length, name)
        pName[index++] = (byte) name.length();
        for (int i = 0; i < name.length(); i++) {
            pName[index++] = (byte) (name.charAt(i) >> 8);
            pName[index++] = (byte) name.charAt(i);
        }

        try {
            writeRecord(pName, "plname.db");
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Keeps exactly one record: record 1 is overwritten if it exists, otherwise the first record
     * is added.
     */
    private static void writeRecord(byte[] data, String tableName) throws RecordStoreException {
        try {
            recordStore = RecordStore.openRecordStore(tableName, true);
        } catch (RecordStoreException AtE) {
        }

        try {
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } finally {
            // The store is closed even when the write throws. The exception then reaches the
            // caller.
            closeRecordStore();
        }
    }

    private static void closeRecordStore() throws RecordStoreException {
        if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
        }
    }

    // check if the given saved game is available
    public static boolean hasSavedState(int mode) {
        // Opening with create set to true means a check also creates an empty store.
        try {
            switch (mode) {
                case 0:
                    recordStore = RecordStore.openRecordStore("mpsg.db", true); // MPsG
                    break;

                case 1:
                    recordStore = RecordStore.openRecordStore("ssg.db", true);  // SSG
                    break;
            }

            if (recordStore.getNumRecords() != 0) {
                closeRecordStore();
                return true;
            } else {
                closeRecordStore();
            }
        } catch (RecordStoreException ex) {
        }

        return false;
    }

    /**
     * Restores the game to its saved state
     * @param state the game state byte array
     */
    public static void restoreState(byte[] state) {

        // A null state skips the restore but still flags a repaint and a reset.
        if (state != null) {
            // Byte 0 is the marker written by buildState.
            int index = 1;

            // rebuild the board array
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    // Column j is bit 7-j, so column 0 is the most significant bit, matching the
                    // left shifts in buildState.
                    GameControl.available[i][j] = (state[index] & (MiscUtils.intPow(2, 7 - j))) / (MiscUtils.intPow(2, 7 - j));
                }
                index++;
            }

            // rebuild the weights
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j += 2) {
                    // Nibble 1..8 is positive, 9..15 becomes -8..-2 by subtracting 17, and 0 means
                    // -1. For example, -3 is stored as 14, and 14-17 gives -3.
                    GameControl.weights[i][j] = state[index] & 0x0F;        // lower 4-bits

                    if (GameControl.weights[i][j] >= 9) {
                        GameControl.weights[i][j] -= 17;
                    }

                    if (GameControl.weights[i][j] == 0) {
                        GameControl.weights[i][j] = -1;
                    }

                    GameControl.weights[i][j + 1] = (state[index] >> 4) & 0x0F;    // upper four-bits

                    if (GameControl.weights[i][j + 1] >= 9) {
                        GameControl.weights[i][j + 1] -= 17;
                    }

                    if (GameControl.weights[i][j + 1] == 0) {
                        GameControl.weights[i][j + 1] = -1;
                    }

                    index++;
                }
            }

            // get the score for player 1
            GameControl.playerScore = ((state[index] & 0xFF) | ((state[index + 1] & 0xFF) << 8));

            if (GameControl.playerScore > 256) {
                GameControl.playerScore -= 65536;
            }

            index += 2;

            // get the score for player 2
            GameControl.opponentScore = ((state[index] & 0xFF) | ((state[index + 1] & 0xFF) << 8));

            if (GameControl.opponentScore > 256) {
                GameControl.opponentScore -= 65536;
            }

            // get the cursor's position for player
            index += 2;
            // The packed byte holds cursorX in bits 0-2, cursorY in bits 3-5 and mode in bits 6-7.
            CursorController.cursorX = (int) (state[index] & 0x07);
            CursorController.cursorY = (int) ((state[index] & 0x38) >> 3);

            GameControl.mode = (int) ((state[index] & 0xC0) >> 6);

            // The low nibble is the player name length and the high nibble the opponent's, each 0
            // to 15.
            int pNameLength = (int) ((state[++index]) & 0x0F);
            int oNameLength = (int) ((state[index] & 0xF0) >> 4);

            // get the play mode
            BoardCanvas.playMode = (int) state[++index];

            // get the name for player
            BoardCanvas.myName = "";
            for (int i = 0; i < pNameLength; i++) {
                // Two bytes per character, high byte first.
                BoardCanvas.myName += (char) ((state[++index] << 8) + state[++index]);
            }
            GameMIDlet.setSlotOneName(BoardCanvas.myName);

            // get the name of opponent
            BoardCanvas.remotePlayerName = "";
            for (int i = 0; i < oNameLength; i++) {
                BoardCanvas.remotePlayerName += (char) ((state[++index] << 8) + state[++index]);
            }
            GameMIDlet.setSlotTwoName(BoardCanvas.remotePlayerName);
        }

        BoardCanvas.repaintBoard = true;
        BoardCanvas.resetPending = true;
    }

    /**
     * Get the current state of the game
     */
    public static byte[] buildState() {
        // The fixed part is 48 bytes: marker 1, board 8, weights 32, scores 4, packed 1, lengths 1
        // and play mode 1. That leaves 40 bytes, or 20 characters, for both names together.
        byte[] state = new byte[88];
        int index = 0;

        // leading marker byte
        state[index++] = (byte) 1;

        // store the board position
        for (int i = 0; i < 8; i++) {
            byte line = 0;

            for (int j = 0; j < 8; j++) {
                // Shifting before the OR places column 0 in bit 7 after eight steps. Each
                // available value is expected to be 0 or 1.
                line = (byte) ((line << 1) & 0xFF);
                line |= GameControl.available[i][j];
            }

            state[index++] = line;
        }

        // store the weights, two per byte
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j += 2) {
                byte weight = 0;
                byte weight1 = 0;
                byte weight2 = 0;

                // encode negative weights in four bits
                weight1 = GameControl.weights[i][j] > 0 ? (byte) (GameControl.weights[i][j]) : (byte) (0x0F & (GameControl.weights[i][j] + 17));
                weight2 = GameControl.weights[i][j + 1] > 0 ? (byte) (GameControl.weights[i][j + 1] << 4)
                        : (byte) ((GameControl.weights[i][j + 1] + 17) << 4);

                weight = (byte) (weight1 | weight2);
                state[index++] = weight;
            }
        }

        // store the scores for each player
        state[index++] = (byte) (GameControl.playerScore & 0x00FF);
        // The mask and unsigned shift give the high byte of the 16-bit score.
        state[index++] = (byte) ((GameControl.playerScore & 0xFF00) >>> 8);

        state[index++] = (byte) (GameControl.opponentScore & 0x00FF);
        state[index++] = (byte) ((GameControl.opponentScore & 0xFF00) >>> 8);

        // store the cursor's position for player and the mode
        state[index++] = (byte) (((byte) (CursorController.cursorX) | (byte) (CursorController.cursorY) << 3) | (byte) ((GameControl.mode) << 6));

        // store the lengths of both names
        byte lengths = (byte) (BoardCanvas.myName.length());
        // Each name length must stay under 16 to fit its nibble.
        lengths |= ((BoardCanvas.remotePlayerName.length()) << 4);
        state[index++] = lengths;

        // store the play mode
        state[index++] = (byte) BoardCanvas.playMode;

        // store the names
        for (int i = 0; i < BoardCanvas.myName.length(); i++) {
            state[index++] = (byte) (BoardCanvas.myName.charAt(i) >> 8);
            state[index++] = (byte) BoardCanvas.myName.charAt(i);
        }
        for (int i = 0; i < BoardCanvas.remotePlayerName.length(); i++) {
            state[index++] = (byte) (BoardCanvas.remotePlayerName.charAt(i) >> 8);
            state[index++] = (byte) BoardCanvas.remotePlayerName.charAt(i);
        }

        return state;
    }

    /**
     * Attempt to delete all the game data
     */
    protected static void deleteAllStores() {
        try {
            RecordStore.deleteRecordStore("ssg.db");
        } catch (Exception ex) {
        }
        try {
            RecordStore.deleteRecordStore("mpsg.db");
        } catch (Exception ex) {
        }
        try {
            RecordStore.deleteRecordStore("plname.db");
        } catch (Exception ex) {
        }
    }
}
