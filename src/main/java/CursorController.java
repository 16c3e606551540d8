/*
 * Moves a highlight cursor over an 8×8 board of 28-pixel cells, animates each step as a slide and
 * steers the computer's turn. move() steps the cursor with wrap-around and sets a 28-pixel offset
 * back toward the old cell. drawCursor() draws at that offset and updateSlide() shrinks it, and
 * drawSelection() ends the step once the offset reaches zero. chooseMove() picks a column in the
 * cursor's row into target, and checkTarget() queues one step toward it per call until it can tap.
 */
import javax.microedition.lcdui.Graphics;

public final class CursorController {
  public static int cursorX;
  public static int cursorY;
  private static int originX;
  private static int originY;
  public static int slideX = 0;
  public static int slideY = 0;
  public static boolean moving = false;
  public static int target = -10;
  private static int phase;
  private static int animFrame;

  protected static SpriteAnimation cellSprite = null;

  public CursorController() {
  }

  public static void init() {
    cellSprite = ResManager.getAnimSet(5);
    originX = 7;
    originY = BoardCanvas.boardOrigin.y + 1;
    
    if (originX < 0) {
      originX = 0;
    }
    
    if (originY < 0) {
      originY = 0;
    }
    
    cursorX = 1;
    cursorY = 1;
    slideX = 0;
    slideY = 0;
    moving = false;
    target = -10;
    phase = 0;
    animFrame = 27;
  }

  public static void move(int key) {
    // Calls made while idleTicks is from 6 to 24 are ignored.
    ++BoardCanvas.idleTicks;
    if (BoardCanvas.idleTicks <= 5 || BoardCanvas.idleTicks >= 25) {
      // A step starts only once the last slide is over; hoverCell keeps the cell being left so
      // draw() can repaint it during the slide.
      if (!moving) {
        BoardCanvas.hoverCell.x = cursorX;
        BoardCanvas.hoverCell.y = cursorY;
        if (BoardCanvas.selectionActive) {
          switch (key) {
            case 0:
              --cursorY;
              // The offset points back at the old cell, here 28 pixels down after stepping up;
              // leaving row 0 wraps to row 7.
              slideY = 0x1C;
              if (cursorY < 0) {
                cursorY = 7;
              }
              break;
            case 1:
              ++cursorX;
              slideX = -28;
              if (cursorX >= 8) {
                cursorX = 0;
              }
              break;
            case 2:
              ++cursorY;
              slideY = -28;
              if (cursorY >= 8) {
                cursorY = 0;
              }
              break;
            case 3:
              --cursorX;
              slideX = 0x1C;
              if (cursorX < 0) {
                cursorX = 7;
              }
          }

          moving = true;
        } else {
          BoardCanvas.lastKeyCode = -1;
        }
      }
    }
  }

  public static void draw(Graphics g) {
    // hoverCell.x is -10 between steps; during a step both the old and the new cell are redrawn
    // under the sliding cursor.
    if (BoardCanvas.hoverCell.x >= 0) {
      drawSelection(g);
      BoardCanvas.drawCell(g, cursorX, cursorY);
    }

    drawCursor(g);
  }

  private static void drawSelection(Graphics g) {
    BoardCanvas.drawCell(g, BoardCanvas.hoverCell.x, BoardCanvas.hoverCell.y);
    if (slideX == 0 && slideY == 0) {
      moving = false;
      BoardCanvas.hoverCell.x = -10;
      BoardCanvas.hoverCell.y = -10;
    }
  }

  public static synchronized void chooseMove() {
    if (target < 0) {
      int bestWeight = -100;
      int freeInColumnOne = 0;
      int freeInRow = 0;

      int z;
      for (z = 0; z <= 7; ++z) {
        freeInColumnOne += GameControl.available[1][z];
        freeInRow += GameControl.available[z][cursorY];
      }

      // If the cursor's row holds the last free cell of column 1 and its weight brings
      // opponentScore level with or above playerScore, that cell is taken at once.
      if (freeInColumnOne == 1 && GameControl.available[1][cursorY] == 1 && GameControl.opponentScore + GameControl.weights[1][cursorY] >= GameControl.playerScore) {
        setTarget(1);
        return;
      }

      switch (BoardCanvas.playMode) {
        case 1:
          if (target < 0) {
            for (z = 0; z <= 7; ++z) {
              // Greedy pick: the heaviest free cell in the row, passing over the last free cell of
              // column 1 while the row has another free cell.
              if (GameControl.available[z][cursorY] == 1 && GameControl.weights[z][cursorY] > bestWeight && (z != 1 || freeInColumnOne != 1 || freeInRow <= 1)) {
                bestWeight = GameControl.weights[z][cursorY];
                setTarget(z);
              }
            }
          }
          break;
        case 2:
          if (target < 0) {
            for (z = 0; z <= 7; ++z) {
              // Each cell scores its weight minus the best other free weight left in its column,
              // so a 9 with 6 left scores 3 and a 5 with -2 left scores 7, and the second wins.
              if (GameControl.available[z][cursorY] == 1 && GameControl.weights[z][cursorY] - bestScoreExcluding(z, cursorY) > bestWeight && (z != 1 || freeInColumnOne != 1 || freeInRow <= 1)) {
                bestWeight = GameControl.weights[z][cursorY] - bestScoreExcluding(z, cursorY);
                setTarget(z);
              }
            }
          }
      }

    }
  }

  /**
   * Gives -100 when the column has no other free cell, which makes the caller's score weight +
   * 100.
   */
  private static int bestScoreExcluding(int column, int y) {
    int bestWeight = -100;

    for (int z = 0; z <= 7; ++z) {
      if (GameControl.available[column][z] == 1 && GameControl.weights[column][z] > bestWeight && z != y) {
        bestWeight = GameControl.weights[column][z];
      }
    }

    return bestWeight;
  }

  /**
   * Each offset moves 2 pixels per call and is clamped at zero, so a 28-pixel slide lasts 14
   * calls; animFrame wraps to stay in 0..27.
   */
  private static void updateSlide() {
    if (slideX > 0) {
      slideX -= 2;
      if (slideX < 0) {
        slideX = 0;
      }
    }

    if (slideX < 0) {
      slideX += 2;
      if (slideX > 0) {
        slideX = 0;
      }
    }

    if (slideY > 0) {
      slideY -= 2;
      if (slideY < 0) {
        slideY = 0;
      }
    }

    if (slideY < 0) {
      slideY += 2;
      if (slideY > 0) {
        slideY = 0;
      }
    }

    if (phase == 1) {
      ++animFrame;
      phase = 0;
    }

    ++phase;
    if (animFrame > 27) {
      animFrame -= 28;
    }

  }

  public static void setTarget(int n) {
    BoardCanvas.endState = 4;
    target = n;
  }

  /**
   * Mode 0 treats target as a row and mode 1 as a column; the action codes equal move()'s keys (0
   * up, 1 right, 2 down, 3 left).
   */
  public static void checkTarget() {
    if (target != -10) {
      switch (GameControl.mode) {
        case 0:
          if (cursorY < target) {
            BoardCanvas.selectionActive = true;
            BoardCanvas.queueAction(2);
          }

          if (cursorY > target) {
            BoardCanvas.selectionActive = true;
            BoardCanvas.queueAction(0);
          }

          if (cursorY == target) {
            BoardCanvas.handleTap();
          }
          break;
        case 1:
          if (cursorX < target) {
            BoardCanvas.selectionActive = true;
            BoardCanvas.queueAction(1);
          }

          if (cursorX > target) {
            BoardCanvas.selectionActive = true;
            BoardCanvas.queueAction(3);
          }

          if (cursorX == target) {
            BoardCanvas.handleTap();
          }
      }

    }
  }

  private static void drawCursor(Graphics g) {
    g.setClip(originX, originY, BoardCanvas.mesgY, BoardCanvas.mesgY);
    // After a wrap, a second copy one board width away slides out past the far edge: stepping
    // right from column 7 leaves cursorX 0 and slideX -28, so the copy starts at column 7's spot.
    if (cursorX == 0 && slideX < 0) {
      cellSprite.drawFrame(g, originX + slideX + (cursorX + 8) * 28, originY + slideY + cursorY * 28);
    }

    if (cursorX == 7 && slideX > 0) {
      cellSprite.drawFrame(g, originX + slideX + (cursorX - 8) * 28, originY + slideY + cursorY * 28);
    }

    if (cursorY == 0 && slideY < 0) {
      cellSprite.drawFrame(g, originX + slideX + cursorX * 28, originY + slideY + (cursorY + 8) * 28);
    }

    if (cursorY == 7 && slideY > 0) {
      cellSprite.drawFrame(g, originX + slideX + cursorX * 28, originY + slideY + (cursorY - 8) * 28);
    }

    g.setClip(originX, originY, BoardCanvas.mesgY, BoardCanvas.mesgY);
    cellSprite.drawAndAdvance(g, originX + slideX + cursorX * 28, originY + slideY + cursorY * 28);
    updateSlide();
  }
}
