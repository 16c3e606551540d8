/*
 * Keeps the scores, the turn mode and the 8×8 grids of free cells and cell weights, and steps the
 * game on each call to advanceState(). Modes 0 and 1 are the two sides' turns, in which the cursor
 * is steered toward a target; in mode 1 the computer first picks a target in play modes 1 and 2.
 * Mode 2 ends the game and chooses the end state and the music.
 */
import com.lanlatix.utils.MiscUtils;

public final class GameControl {
  public static int mode;
  public static int playerScore;
  public static int opponentScore;
  public static boolean dirty;
  public static int[][] available;
  public static int[][] weights;

  public GameControl() {}

  public static void advanceState() {
    switch (mode) {
      case 0:
        if (BoardCanvas.lastSelection.x < 0) {
          CursorController.checkTarget();
        }

        break;
      case 1:
        if (BoardCanvas.lastSelection.x < 0) {
          if (BoardCanvas.playMode == 1 ||
            BoardCanvas.playMode == 2) {
            CursorController.chooseMove();
          }

          CursorController.checkTarget();
        }

        break;
      case 2:
        // A tie falls through to the second player's branch.
        if (playerScore > opponentScore) {
          // первый игрок выигрывает
          BoardCanvas.endState = 1;
          // Only the listed play modes play the alert music; any other mode returns without it.
          switch (BoardCanvas.playMode) {
            case 0:
            case 1:
            case 2:
              break;
            case 9:
            case 11:
              if (ServerSession.state == ServerSession.CLIENT_STATE_DISCONNECTED) {
                BoardCanvas.resetPending = false;
              }
              break;
            default:
              return;
          }
          SoundManager.playAlertMusic();
          return;
        }

        // второй игрок выигрывает
        BoardCanvas.endState = 2;
        switch (BoardCanvas.playMode) {
          case 0:
            break;
          case 10:
          case 12:
            if (ServerSession.state == ServerSession.CLIENT_STATE_DISCONNECTED) {
              BoardCanvas.resetPending = false;
            }
            break;
          default:
            return;
        }

        SoundManager.playAlertMusic();

        break;
      case 3:
        if (BoardCanvas.busy) {
          BoardCanvas.wasPaused = true;
        }
    }
  }

  /**
   * Adds the weight under the cursor to the mover's score; in other modes only the status repaint
   * is requested.
   */
  public static void scoreShot() {
    switch (mode) {
      case 0:
        playerScore += weights[CursorController.cursorX][CursorController.cursorY];
        break;
      case 1:
        opponentScore += weights[CursorController.cursorX][CursorController.cursorY];
        break;
    }

    BoardCanvas.repaintStatus = true;
  }

  /**
   * The game ends when the line the current mover plays along has no free cell: the cursor's row
   * in mode 0, its column in mode 1.
   */
  public static void evaluateTurn() {
    boolean empty = true;

    for (int i = 0; i < 8; i++) {
      if (available[i][CursorController.cursorY] == 1 && mode == 0) {
        empty = false;
      }

      if (available[CursorController.cursorX][i] == 1 && mode == 1) {
        empty = false;
      }
    }

    if (empty == true) {
      mode = 2;
      if (playerScore > opponentScore) {
        BoardCanvas.endState = 1;
      } else {
        BoardCanvas.endState = 2;
      }
    }
  }

  public static synchronized void resetBoard() {
    for (int col = 0; col <= 7; col++) {
      for (int row = 0; row <= 7; row++) {
        available[col][row] = 1;
      }
    }

    for (int col = 0; col <= 7; col++) {
      for (int row = 0; row <= 7; row++) {
        // Non-positive results are lowered by one, so no cell ever weighs zero: a raw 7 becomes
        // -1, while an 8 stays 1.
        int num = MiscUtils.randomUpTo(4, 15) - 7;

        if (num <= 0) {
          num--;
        }

        weights[col][row] = num;
      }
    }

    BoardCanvas.repaintBoard = true;
    GameControl.dirty = false;
  }

  protected static synchronized void clearAvailable() {
    for (int col = 0; col <= 7; col++) {
      for (int row = 0; row <= 7; row++) {
        available[col][row] = 0;
      }
    }
  }
}
