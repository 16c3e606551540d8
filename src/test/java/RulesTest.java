/*
 * Exercises the game's rules and save format directly on static state, with no emulator. It covers
 * the end of a turn, the phone's choice of move at two difficulties, a save and restore round
 * trip, and the chunk queue's encoding. Each test starts from emptyBoard, because the board, the
 * scores and the target live in static fields that would otherwise carry over between tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

import com.lanlatix.libchunk.Chunk;
import com.lanlatix.libchunk.ChunkQueue;
import com.lanlatix.libchunk.ChunkReader;

/**
 * The rules the jobs rest on, without the emulator.
 */
public class RulesTest {

    @Before
    public void emptyBoard() {
        GameControl.available = new int[8][8];
        GameControl.weights = new int[8][8];
        GameControl.playerScore = 0;
        GameControl.opponentScore = 0;
        // -10 lies outside the 0-7 board, so a target set by chooseMove can be told apart from the
        // reset value.
        CursorController.target = -10;
    }

    /**
     * Marks a cell as still open and gives it a weight.
     */
    private void put(int x, int y, int weight) {
        GameControl.available[x][y] = 1;
        GameControl.weights[x][y] = weight;
    }

    @Test
    public void aTurnEndsTheGameOnlyWhenTheNextPlayersLineIsEmptyAndTheHigherScoreWins() {
        // Cell (4,3), with weight 2, is open on row 3, where the cursor stands, so evaluateTurn is
        // expected to leave mode at 0 and the game goes on.
        put(4, 3, 2);
        CursorController.cursorX = 2;
        CursorController.cursorY = 3;
        GameControl.mode = 0;
        GameControl.evaluateTurn();
        assertEquals(0, GameControl.mode);

        // Emptying that cell leaves row 3 with nothing open. The game ends (mode 2), and 5 against
        // 3 gives endState 1.
        GameControl.available[4][3] = 0;
        GameControl.playerScore = 5;
        GameControl.opponentScore = 3;
        GameControl.evaluateTurn();
        assertEquals(2, GameControl.mode);
        assertEquals(1, BoardCanvas.endState);

        // player 2 ends it on a column; a tie goes to player 2
        put(2, 6, 1);
        // The cell is put and emptied at once, so column 2, the cursor's x, has no open cell; with
        // mode 1 and the scores now 5 to 5, endState must be 2.
        GameControl.available[2][6] = 0;
        GameControl.mode = 1;
        GameControl.opponentScore = 5;
        GameControl.evaluateTurn();
        assertEquals(2, GameControl.mode);
        assertEquals(2, BoardCanvas.endState);
    }

    @Test
    public void thePhoneTakesTheHighestNumberWhenEasyAndWeighsThePlayersAnswerWhenHard() {
        // Row 3 holds an 8 at x=2 and a 5 at x=6, and (2,5) is another 8 off that row, which
        // matters only to the hard choice.
        CursorController.cursorY = 3;
        put(2, 3, 8);
        put(2, 5, 8);
        put(6, 3, 5);
        GameControl.mode = 1;

        // Easy (playMode 1) must take the highest weight on the line, the 8 at x=2.
        BoardCanvas.playMode = 1;
        CursorController.chooseMove();
        assertEquals(2, CursorController.target);

        CursorController.target = -10;
        // At hard the test data makes x=6 the better pick once the player's reply counts. Taking
        // x=2 gains 8 but leaves the 8 at (2,5) in column 2 for the player (net 0), while x=6
        // gains 5 and leaves column 6 empty (net 5).
        BoardCanvas.playMode = 2;
        CursorController.chooseMove();
        assertEquals(6, CursorController.target);
    }

    @Test
    public void aSavedBoardRestoresWithScoresCursorTurnModeAndNames() {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // (x*8+y)%17-8 runs from -8 to 8, and 0 is replaced by 8, so every weight is
                // nonzero and both signs occur. The next line then empties each cell whose (x+y)%3
                // is 0.
                int weight = (x * 8 + y) % 17 - 8;
                put(x, y, weight == 0 ? 8 : weight);
                GameControl.available[x][y] = (x + y) % 3 == 0 ? 0 : 1;
            }
        }
        int[][] available = copy(GameControl.available);
        int[][] weights = copy(GameControl.weights);
        // A negative score makes the round trip carry a sign.
        GameControl.playerScore = -12;
        GameControl.opponentScore = 30;
        CursorController.cursorX = 5;
        CursorController.cursorY = 6;
        GameControl.mode = 1;
        BoardCanvas.playMode = 0;
        BoardCanvas.myName = "ANN";
        BoardCanvas.remotePlayerName = "BOB";

        byte[] state = SaveStore.buildState();
        assertEquals(1, state[0]);
        // Every value is then set to something else, so each assertion below can pass only if
        // restoreState wrote it.
        emptyBoard();
        BoardCanvas.playMode = 2;
        BoardCanvas.myName = "";
        BoardCanvas.remotePlayerName = "";
        SaveStore.restoreState(state);

        for (int x = 0; x < 8; x++) {
            assertArrayEquals(available[x], GameControl.available[x]);
            assertArrayEquals(weights[x], GameControl.weights[x]);
        }
        assertEquals(-12, GameControl.playerScore);
        assertEquals(30, GameControl.opponentScore);
        assertEquals(5, CursorController.cursorX);
        assertEquals(6, CursorController.cursorY);
        assertEquals(1, GameControl.mode);
        assertEquals(0, BoardCanvas.playMode);
        assertEquals("ANN", BoardCanvas.myName);
        assertEquals("BOB", BoardCanvas.remotePlayerName);
    }

    /**
     * Each row is cloned, so the expected values don't follow later writes to the board's own row
     * arrays.
     */
    private static int[][] copy(int[][] board) {
        int[][] copy = new int[8][];
        for (int x = 0; x < 8; x++) {
            copy[x] = (int[]) board[x].clone();
        }
        return copy;
    }

    @Test
    public void queuedChunksKeepTheValueTheyHadAndReadBackInOrder() throws Exception {
        ChunkQueue queue = new ChunkQueue();
        // One Chunk is re-set and re-added six times, so the read-back below passes only if the
        // queue keeps each value as it was when added.
        Chunk chunk = new Chunk(3, 5, 8, new Long(1234567890123L));
        queue.add(chunk);
        chunk.set(4, 4, 4, new Integer(-811));
        queue.add(chunk);
        chunk.set(8, 6, 4, "Игрок-1");
        queue.add(chunk);
        chunk.set(811, 7, 3, new byte[] {13, 5, -1});
        queue.add(chunk);
        chunk.set(9, 1, 1, Boolean.TRUE);
        queue.add(chunk);
        chunk.set(10, 3, 2, new Short((short) -300));
        queue.add(chunk);
        assertEquals(6, queue.size());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        queue.writeTo(out);
        // Writing drains the queue.
        assertEquals(0, queue.size());

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        // null marks the byte[] entry, which is checked with assertArrayEquals because arrays are
        // not compared by equals.
        Object[] expected = {new Long(1234567890123L), new Integer(-811), "Игрок-1", null, Boolean.TRUE, new Short((short) -300)};
        int[] ids = {3, 4, 8, 811, 9, 10};
        for (int i = 0; i < ids.length; i++) {
            Chunk read = ChunkReader.readChunk(in);
            assertEquals(ids[i], read.chunkId);
            if (expected[i] == null) {
                assertArrayEquals(new byte[] {13, 5, -1}, (byte[]) read.value);
            } else {
                assertEquals(expected[i], read.value);
            }
        }
        // After the last chunk readChunk gives null at the end of the stream; NetPlayer.expect
        // treats that null as a closed connection.
        assertNull(ChunkReader.readChunk(in));
    }
}
