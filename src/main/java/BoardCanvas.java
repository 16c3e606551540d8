/*
 * Runs a turn-based 8x8 board game on a full-screen canvas. A worker thread started by startThread
 * advances game state and repaints, with each loop pass taking at least 20 ms. Key presses and
 * taps change shared static flags and cursor state, which the loop and paint read; paint redraws
 * only the layers those flags mark. A tapped cell gets a negative value in GameControl.available,
 * and drawCell counts it back up to zero over many calls; at zero the turn is evaluated and
 * GameControl.mode switches between 0 and 1. In network game modes the tapped index is sent to the
 * peer, and after a game ends a key press restarts, switches screens or quits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.lanlatix.utils.MiscUtils;

public final class BoardCanvas extends Canvas implements Runnable {

    /**
     * Minimum length of one loop pass; run waits out whatever part of these 20 ms the update and
     * repaint did not use.
     */
    private static final int FRAME_MIN_MILLIS = 20;

    /**
     * Values of endState; resultStyled makes keyPressed ignore every key except star, and
     * keyPressed also uses the value 3, which startNewGame keeps.
     */
    private static final int resultWin = 1, resultLose = 2, resultStyled = 4;

    /**
     * Board geometry in pixels and cells, plus playMode values used for network roles; with 8 rows
     * of 28 pixels the board is 224 pixels tall, which gives mesgY 226.
     */
    private static final int cellSize = 28, boardRows = 8, boardCols = 8, cellPadding = 2, phaseWait = 9, phaseConnect = 10, phaseRemote = 11;

    public static boolean wasPaused;
    public static boolean busy;
    /**
     * paint clears this after drawBoard has run; set it to force the next frame to redraw all
     * cells.
     */
    public static boolean repaintBoard = true;
    /**
     * paint clears this after drawHud; set whenever a score or the side to move changes.
     */
    public static boolean repaintStatus = true;
    public static boolean selectionActive;
    public static int idleTicks;
    /**
     * Set by queueAction and startNewGame; while true, each loop pass moves the cursor by
     * lastKeyCode.
     */
    public static boolean wasHidden;
    /**
     * Set by initGame, showNotify and startThread; paint then blanks the screen and forces a board
     * redraw.
     */
    public static boolean fullRepaint;
    public static boolean showingMenu;
    public static boolean showingInfo;
    public static boolean connected = false;
    public static int endState;
    public static int screenW = 240, screenH = 320;
    protected static Thread gameThread;
    public static GameMIDlet midlet = null;
    private static Displayable returnDisplay = null;
    public static RenderFlags smallFont = ResManager.getFont(0);
    public static RenderFlags largeFont = ResManager.getFont(0);
    public static int playMode;
    /**
     * Shared by every cell's opening animation; only one cell animates at a time because
     * GameControl.dirty blocks new taps.
     */
    public static int frameCounter = 0;
    public static int lastKeyCode;
    public static BoardPoint boardOrigin;
    public static BoardPoint hoverCell;
    public static BoardPoint lastSelection;
    /**
     * Height of the board area, used to centre message boxes over the board.
     */
    public static int mesgY = 0;
    public static String myName = null;
    public static String remotePlayerName = null;
    /**
     * Created on first capture and reused for every later one.
     */
    private static Image screenCopy = null;
    protected static SpriteAnimation numberAnim = null;
    protected static SpriteAnimation scoreAnim = null;
    protected static SpriteAnimation turnAnim = null;
    protected static SpriteAnimation selectionAnim = null;
    public static boolean resetPending = true;

    /**
     * Stores the midlet and play mode in statics, loads resources and makes this canvas the screen
     * that keyPressed falls back to.
     */
    public BoardCanvas(GameMIDlet midlet, int mode) {
        BoardCanvas.midlet = midlet;
        playMode = mode;
        initGame();
        setReturnScreen(this);
        this.setFullScreenMode(true);
    }

    /**
     * Loads the animation sets and resets board positions; hover and last selection start at
     * -10,-10, so paint's lastSelection.x >= 0 check skips them.
     */
    public static void initGame() {
        numberAnim = ResManager.getAnimSet(0);
        scoreAnim = ResManager.getAnimSet(7);
        turnAnim = ResManager.getAnimSet(6);
        selectionAnim = ResManager.getAnimSet(8);
        mesgY = cellSize * 8 + 2;
        fullRepaint = true;
        boardOrigin = new BoardPoint();
        boardOrigin.x = 7;
        boardOrigin.y = 41;
        hoverCell = new BoardPoint();
        hoverCell.x = -10;
        hoverCell.y = -10;
        lastSelection = new BoardPoint();
        lastSelection.x = -10;
        lastSelection.y = -10;
    }

    /**
     * On becoming visible again, forces the next paint to clear and redraw everything, and drops
     * any held selection.
     */
    protected final void showNotify() {
        fullRepaint = true;
        selectionActive = false;
    }

    /**
     * Loops until gameThread no longer refers to this thread: stopThread sets it to null and
     * startThread replaces it.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        try {
            while (gameThread == thread) {
                long startTime = System.currentTimeMillis();
                // Holds the same lock that paint and keyPressed hold, so they never see a
                // half-updated state.
                synchronized (this) {
                    if (this.isShown() && !wasPaused) {
                        GameControl.advanceState();
                        if (showingMenu) midlet.gameCanvas.showSavedNotice();
                        if (showingInfo) midlet.gameCanvas.showLoadedNotice();
                        if (wasHidden) CursorController.move(lastKeyCode);
                    }
                }
                repaint();
                // serviceRepaints returns only after the pending paint has run, so the measured
                // time includes drawing.
                this.serviceRepaints();
                // For example, an 8 ms pass waits 12 ms; a 25 ms pass gives -5 and only yields.
                long delta = FRAME_MIN_MILLIS - (System.currentTimeMillis() - startTime);
                if (delta > 0) {
                    synchronized (this) {
                        // wait releases the canvas lock, so key events can be handled during the
                        // pause.
                        wait(delta);
                    }
                } else Thread.yield();
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Draws in layers: optional full clear, board, HUD, footer, the opening cell, the cursor, then
     * either an error or result overlay or the blinking highlight. Nothing is drawn while paused.
     */
    public final synchronized void paint(Graphics g) {
        if (wasPaused) return;
        if (fullRepaint) {
            clearScreen(g);
            fullRepaint = false;
            // After a full clear the cells are gone, so the board has to be redrawn as well.
            repaintBoard = true;
        }
        if (repaintBoard) drawBoard(g, true);
        if (repaintStatus) {
            drawHud(g);
            repaintStatus = false;
        }

        drawFooter(g);

        // Drawing the opening cell each frame is what advances its animation and, at its end,
        // finishes the turn.
        if (lastSelection.x >= 0) drawCell(g, lastSelection.x, lastSelection.y);

        // drawCell can leave a narrowed clip when an animation ends, so the full screen clip is
        // restored before drawing the cursor.
        g.setClip(0, 0, screenW, screenH);

        // In game mode 3 the cursor stays hidden until an opponent name has been set.
        if ((GameMIDlet.gameMode != 3) || (remotePlayerName != ""))
            CursorController.draw(g);

        // Game modes 2 and 3 first show a connection error if the session is disconnected;
        // otherwise they fall into mode 0's check, which shows the winner once GameControl.mode is
        // 2.
        switch (GameMIDlet.gameMode) {
            case 2:
            case 3:
                if (ServerSession.state == ServerSession.CLIENT_STATE_DISCONNECTED) {
                    drawMessage(g, LocalizedStrings.translate("con_error"));
                    g.drawLine(-1, -1, -1, -1);
                    return;
                }
                // falls through to the result check
            case 0:
                if (GameControl.mode == 2) {
                    drawResult(g);
                    g.drawLine(-1, -1, -1, -1);
                    return;
                }
                break;
            case 1:
                // Game mode 1 shows its own win or lose text; other end states draw no overlay and
                // fall through to the highlight.
                if (GameControl.mode == 2) {

                    switch (endState) {
                        case resultWin:
                            drawMessage(g, LocalizedStrings.translate("you_win"));
                            g.drawLine(-1, -1, -1, -1);
                            return;
                        case resultLose:
                            drawTwoMessages(g, LocalizedStrings.translate("loose"),
                                    LocalizedStrings.translate("try_again"));
                            g.drawLine(-1, -1, -1, -1);
                            return;
                    }
                }
                break;
            default:
                break;
        }

        // Reached only when no overlay message was drawn.
        drawHighlight(g, 133, 301);

        g.drawLine(-1, -1, -1, -1);
    }

    /**
     * The star key shows a state dialog; other keys are dropped in resultStyled or while a cell
     * opens. After a game ends, a key picks the next step per game mode; otherwise it closes a
     * notice, resumes from pause or becomes a move, fire or menu action.
     */
    protected final synchronized void keyPressed(int keyCode) {

        if (keyCode == Canvas.KEY_STAR) {
            // The dialog is built on its own thread, so keyPressed returns at once and releases
            // the canvas lock.
            Thread onStar = new Thread() {
                public final void run() {
                    new MessageBox(GameMIDlet.display,
                            "GS = " + GameControl.mode + "\n" +
                            "GM = " + GameMIDlet.gameMode + "\n" +
                            "DF = " + playMode + "\n" +
                            "SS = " + ServerSession.state + "\n" +
                            "US = " + endState + "\n" +
                            "OC = " + connected + "\n" +
                            "\n",
                            false);
                }
            };
            onStar.start();
            return;
        }

        if (endState == resultStyled) return;

        idleTicks = 0;

        selectionActive = true;

        // selectionActive is still set above, but no action runs while a cell's opening animation
        // is in progress.
        if (GameControl.dirty) return;

        // Mode 2 means the game is over.
        if (GameControl.mode == 2) {
            switch (GameMIDlet.gameMode) {
                case 0:
                case 2:
                    if (connected) {
                        switch (playMode) {
                            // phaseWait restarts and sends the saved data to the peer.
                            case phaseWait:
                                this.startNewGame();
                                midlet.connection.sendSavedData();
                                break;
                            // phaseConnect marks endState 3, which startNewGame keeps, shows a
                            // waiting message and returns to gameCanvas instead of this canvas.
                            case phaseConnect:
                                endState = 3;
                                midlet.gameCanvas.showMessage(LocalizedStrings.translate("wait_opp"), 9);
                                setReturnScreen(midlet.gameCanvas);
                                break;
                            default:
                                this.startNewGame();
                                break;
                        }
                        // returnDisplay is this canvas unless the phaseConnect branch replaced it.
                        GameMIDlet.display.setCurrent(returnDisplay);
                    } else midlet.quitGame();
                    break;
                case 1:
                    switch (endState) {
                        case resultWin:
                            midlet.offerHighScore();
                            break;
                        case resultLose:
                            this.startNewGame();
                            break;
                    }
                    break;

                case 3:
                    midlet.quitGame();
                    break;
            }
            return;
        } else if (this.isShown() && (showingMenu || showingInfo)) {
            fullRepaint = true;
            showingMenu = false;
            showingInfo = false;
            return;
        }
        if (wasPaused) {
            midlet.showCanvas();
            return;
        }
        // directions passed to queueAction: 0 up, 1 right, 2 down, 3 left
        switch (keyCode) {
            // Key code -7 opens the in-game menu and -6 goes back; 5 and -5 fire.
            case -7:
                openMainMenu();
                break;

            case -6:
                goBack();
                break;

            case -5:
            case Canvas.KEY_NUM5:
                fire();
                break;

            // In mode 0 only vertical moves are taken, and not for playMode phaseConnect or 12; in
            // mode 1 only horizontal ones, for playMode 0, phaseConnect or 12.
            case Canvas.KEY_NUM2:
                if (GameControl.mode == 0 && playMode != phaseConnect && playMode != 12) {
                    queueAction(0);
                    selectionActive = true;
                }
                break;

            case Canvas.KEY_NUM4:
                if (GameControl.mode == 1 && (playMode == 0 || playMode == phaseConnect || playMode == 12)) {
                    queueAction(3);
                    selectionActive = true;
                }
                break;

            case Canvas.KEY_NUM6:
                if (GameControl.mode == 1 && (playMode == 0 || playMode == phaseConnect || playMode == 12)) {
                    queueAction(1);
                    selectionActive = true;
                }
                break;

            case Canvas.KEY_NUM8:
                if (GameControl.mode == 0 && playMode != phaseConnect && playMode != 12) {
                    queueAction(2);
                    selectionActive = true;
                }
                break;

            default:
                // getGameAction throws IllegalArgumentException for a key code that is not valid,
                // and the catch below drops the key.
                try {
                    switch (getGameAction(keyCode)) {
                        case Canvas.UP:
                            if (GameControl.mode == 0 && playMode != phaseConnect && playMode != 12) {
                                queueAction(0);
                                selectionActive = true;
                            }
                            break;

                        case Canvas.LEFT:
                            if (GameControl.mode == 1 && (playMode == 0 || playMode == phaseConnect || playMode == 12)) {
                                queueAction(3);
                                selectionActive = true;
                            }
                            break;

                        case Canvas.RIGHT:
                            if (GameControl.mode == 1 && (playMode == 0 || playMode == phaseConnect || playMode == 12)) {
                                queueAction(1);
                                selectionActive = true;
                            }
                            break;

                        case Canvas.DOWN:
                            if (GameControl.mode == 0 && playMode != phaseConnect && playMode != 12) {
                                queueAction(2);
                                selectionActive = true;
                            }
                            break;

                        default:
                            break;
                    }
                }
                catch (IllegalArgumentException ignored)
                { }
                break;
        }
        // Brings the chosen screen back to the front if a notice or menu replaced it.
        if (GameMIDlet.display.getCurrent() != returnDisplay) GameMIDlet.display.setCurrent(returnDisplay);
    }

    /**
     * Releasing any key drops the selection and sets lastKeyCode to -1, which run keeps passing to
     * CursorController.move while wasHidden is true.
     */
    protected final void keyReleased(int keyCode) {
        selectionActive = false;

        lastKeyCode = -1;
    }

    protected final void pointerReleased(int x, int y) { }

    /**
     * Accepted only when the cursor is not sliding, no cell is opening and the cursor cell's
     * available value is 1. The cell is set to -14 (cellSize / 2) to start its animation and
     * stored as lastSelection so paint keeps drawing it. The shot is then scored.
     */
    public static synchronized void handleTap() {
        if ((CursorController.slideX != 0) || (CursorController.slideY != 0)) return;
        if (GameControl.dirty) return;
        if (GameControl.available[CursorController.cursorX][CursorController.cursorY] != 1) return;

        GameControl.dirty = true;
        selectionActive = false;

        // a negative value starts the cell's opening animation
        GameControl.available[CursorController.cursorX][CursorController.cursorY] = 0 - (cellSize / 2);

        SoundManager.playGameMusic();

        CursorController.target = -10;
        lastSelection.x = CursorController.cursorX;
        lastSelection.y = CursorController.cursorY;

        // In network game modes the player whose turn it is sends byte 13 and the index, e.g. mode
        // 0 as phaseWait with cursorY 5 sends {13, 5}; the other roles only vibrate.
        if ((GameMIDlet.gameMode == 2) || (GameMIDlet.gameMode == 3)) switch (GameControl.mode) {
            case 0:
                if (playMode != phaseWait && playMode != phaseRemote) {
                    SoundManager.vibrate();
                    break;
                }
                byte[] request = {13, (byte) CursorController.cursorY};
                midlet.connection.sendBytes(request);
                break;

            case 1:
                if (playMode != phaseConnect && playMode != 12) {
                    SoundManager.vibrate();
                    break;
                }
                byte[] req = {13, (byte) CursorController.cursorX};
                midlet.connection.sendBytes(req);
                break;

            default:
                break;
        }
        GameControl.scoreShot();
        repaintStatus = true;
    }

    /**
     * A new Thread replaces gameThread, so any older loop sees the mismatch and exits at its next
     * check.
     */
    public final synchronized void startThread() {
        gameThread = new Thread(this);
        fullRepaint = true;
        gameThread.start();
    }

    /**
     * Whatever the current state, gameThread ends up null, which stops run; paint and state
     * updates then stop until wasPaused is cleared.
     */
    public static synchronized void stopThread() {
        if ((wasPaused == false) || (gameThread != null))
            gameThread = null;

        wasPaused = true;
        repaintBoard = true;
    }

    /**
     * Directions are 0 up, 1 right, 2 down and 3 left; mode 0 drops horizontal ones, mode 1
     * vertical ones, and any other mode takes all of them. An accepted direction is applied on
     * every loop pass.
     */
    public static void queueAction(int keyCode) {
        switch (GameControl.mode) {
            case 0:
                if (keyCode == 3 || keyCode == 1) return;
                break;
            case 1:
                if (keyCode == 0 || keyCode == 2) return;
                break;
        }

        wasHidden = true;
        lastKeyCode = keyCode;
    }

    /**
     * Clears the screen, redraws the HUD, then draws all 64 cells, or the waiting text while game
     * mode 3 has no opponent. captureScreen passes false to leave the text out.
     */
    private void drawBoard(Graphics g, boolean b) {
        clearScreen(g);
        drawHud(g);

        if ((GameMIDlet.gameMode == 3) && (remotePlayerName == "")) {
            if (b) drawTwoMessages(g, LocalizedStrings.translate("wait_opp"), "");
        } else for (int x = 0; x < boardCols; x++)
            for (int y = 0; y < boardRows; y++)
                drawCell(g, x, y);

        repaintBoard = false;

    }

    /**
     * Resets cursor, board, scores and input flags. An endState of 3 survives the reset; any other
     * value becomes 0. Level 2 takes the starting side from MiscUtils.randomUpTo; other levels use
     * the level as GameControl.mode. Names are chosen per play mode, then passed to the midlet.
     */
    public final synchronized void startNewGame() {
        CursorController.init();

        GameControl.resetBoard();
        resetPending = true;
        if (endState != 3) endState = 0;

        if (GameMIDlet.gameMode != 3) {
            midlet.resumeFromNet();
            connected = true;
        }

        wasPaused = false;
        busy = false;
        selectionActive = false;
        showingMenu = false;
        wasHidden = true;
        this.hasPointerEvents();
        lastKeyCode = -1;

        GameControl.opponentScore = 0;
        GameControl.playerScore = 0;

        if (GameMIDlet.level == 2) GameControl.mode = MiscUtils.randomUpTo(1, 1);
        else GameControl.mode = GameMIDlet.level;

        myName = GameMIDlet.playerName;
        switch (playMode) {
            case 0:
                remotePlayerName = LocalizedStrings.translate("player2");
                break;
            case 1:
                remotePlayerName = LocalizedStrings.translate("easy");
                break;
            case 2:
                remotePlayerName = LocalizedStrings.translate("hard");
                break;

            // Play mode 8 restores the saved state for the current game mode and sets showingInfo,
            // so run shows the loaded notice.
            case 8: {
                myName = "";
                remotePlayerName = "";
                byte[] s = SaveStore.loadState(GameMIDlet.gameMode);
                SaveStore.restoreState(s);
                showingInfo = true;
                break;
            }

            case phaseWait:
                remotePlayerName = "";
                break;
            case phaseConnect:
                remotePlayerName = GameMIDlet.playerName;
                myName = "";
                break;
            // Both remote roles always start with mode 0.
            case phaseRemote:
                myName = ServerSession.userName;
                remotePlayerName = "";
                GameControl.mode = 0;
                break;
            case 12:
                myName = "";
                remotePlayerName = ServerSession.userName;
                GameControl.mode = 0;
                break;

        }
        GameMIDlet.setSlotOneName(myName);
        GameMIDlet.setSlotTwoName(remotePlayerName);
    }

    private static void clearScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenW, screenH);
    }

    /**
     * Blanks the strip above the board (41 pixels) and draws the score panel; the turn marker sits
     * next to the side given by GameControl.mode. Each line is name:score, placed in a 90-pixel
     * slot starting at x 18 or 134. Play mode 12 prefixes the own line with + or - for
     * opponentPresent; phaseRemote does so for the opponent line.
     */
    private static void drawHud(Graphics g) {

        String prefix = "";

        g.setColor(0x000000);
        g.setClip(0, 0, screenW, screenH);
        g.fillRect(0, 0, screenW, boardOrigin.y);

        g.setColor(0xffffff);

        scoreAnim.drawFrame(g, 0, 0);

        if (GameControl.mode == 0) {
            turnAnim.setState(0);
            turnAnim.drawFrame(g, 0, 9);
        }
        if (playMode == 12) prefix = ServerSession.opponentPresent ? "+" : "-";
        String scoreLine = prefix + myName + ":" + GameControl.playerScore;

        if (smallFont != null) smallFont.drawString(g, 18 + MiscUtils.halfAbsDiff(smallFont.stringWidth(scoreLine), 90), 13, scoreLine);

        String opponentPrefix = "";
        if (GameControl.mode == 1) {
            turnAnim.setState(1);
            turnAnim.drawFrame(g, 118, 9);
        }
        if (playMode == phaseRemote) opponentPrefix = ServerSession.opponentPresent ? "+" : "-";
        scoreLine = opponentPrefix + remotePlayerName + ":" + GameControl.opponentScore;

        if (smallFont != null) smallFont.drawString(g, 134 + MiscUtils.halfAbsDiff(smallFont.stringWidth(scoreLine), 90), 13, scoreLine);

        g.setClip(0, 0, screenW, screenH);

    }

    /**
     * Draws the bottom strip at y 270 with two labels at y 291, placed in slots from x 18 (95
     * wide) and x 169 (53 wide).
     */
    private static void drawFooter(Graphics g) {

        selectionAnim.drawFrame(g, 0, 270);

        if (largeFont != null) {
            String mess = LocalizedStrings.translate("msgs");
            int msgWidth = largeFont.stringWidth(mess);
            largeFont.drawString(g, 18 + MiscUtils.halfAbsDiff(msgWidth, 95), 291, mess);
        }

        if (largeFont != null) {
            String mess = LocalizedStrings.translate("menu");
            int menWidth = largeFont.stringWidth(mess);
            largeFont.drawString(g, 169 + MiscUtils.halfAbsDiff(menWidth, 53), 291, mess);
        }
    }

    /**
     * Stacks two background frames around the middle of the board area, state 3 above and state 5
     * below, and draws line1 in the upper one and line2 in the lower one, each centred across
     * screenW.
     */
    public static void drawTwoMessages(Graphics g, String line1, String line2) {
        MenuScreen.background.setState(3);
        MenuScreen.background.drawFrame(g, 20, boardOrigin.y + MiscUtils.halfAbsDiff(mesgY, 0) - MenuScreen.background.frameHeight);
        MenuScreen.background.setState(5);
        MenuScreen.background.drawFrame(g, 20, boardOrigin.y + MiscUtils.midpoint(mesgY, 0));
        if (largeFont != null)
            largeFont.drawString(g, MiscUtils.halfAbsDiff(screenW, largeFont.stringWidth(line1)), boardOrigin.y + MiscUtils.halfAbsDiff(mesgY, 0) - largeFont.stringHeight(line1), line1);
        if (largeFont != null)
            largeFont.drawString(g, MiscUtils.halfAbsDiff(screenW, largeFont.stringWidth(line2)), boardOrigin.y + MiscUtils.midpoint(mesgY, 0), line2);

    }

    /**
     * Draws one background frame and one text line, both placed by MiscUtils.halfAbsDiff against
     * mesgY.
     */
    private static void drawMessage(Graphics g, String msg) {
        MenuScreen.background.setState(2);

        MenuScreen.background.drawFrame(g, 20, boardOrigin.y + MiscUtils.halfAbsDiff(mesgY, MenuScreen.background.frameHeight));
        if (largeFont != null) largeFont.drawString(g, MiscUtils.halfAbsDiff(screenW, largeFont.stringWidth(msg)), boardOrigin.y + MiscUtils.halfAbsDiff(mesgY, largeFont.stringHeight(msg)), msg);
    }

    /**
     * Shows the winner's name with the win text; any endState other than win or lose draws
     * nothing.
     */
    private static void drawResult(Graphics g) {
        String result = null;
        switch (endState) {
            case resultWin:
                result = myName;
                break;
            case resultLose:
                result = remotePlayerName;
                break;
            default:
                break;
        }
        if (result != null) {
            drawTwoMessages(g, result, LocalizedStrings.translate("win"));
        }
    }

    /**
     * Draws only while the menu ticker exists and its blink is on, so the highlight flashes.
     */
    public static void drawHighlight(Graphics g, int x, int y) {
        if (MainMenu.ticker == null || !MainMenu.blinkOn) return;
        MainMenu.ticker.drawFrame(g, x, y);
    }

    /**
     * Draws a 2-pixel border and a black 26x26 inside; cell (x, y) starts at (7 + 28x, 42 + 28y),
     * e.g. cell (1, 2) at (35, 98). It then steps any opening animation and draws the cell's
     * weight.
     */
    public static void drawCell(Graphics g, int x, int y) {
        g.setColor(0x0f0f0f0);
        g.fillRect(boardOrigin.x + x * cellSize, boardOrigin.y + 1 + y * cellSize, cellSize + cellPadding, cellPadding);
        g.fillRect(boardOrigin.x + x * cellSize, boardOrigin.y + 1 + cellSize + y * cellSize, cellSize + cellPadding, cellPadding);

        g.fillRect(boardOrigin.x + x * cellSize, boardOrigin.y + 1 + y * cellSize, cellPadding, cellSize + cellPadding);

        g.fillRect(boardOrigin.x + cellSize + x * cellSize, boardOrigin.y + 1 + y * cellSize, cellPadding, cellSize + cellPadding);

        g.setColor(0x000000);
        g.fillRect(boardOrigin.x + cellPadding + x * cellSize, boardOrigin.y + 3 + y * cellSize, cellSize - cellPadding, cellSize - cellPadding);

        // a negative value is an opening cell; it counts up to zero, then the turn ends
        if (GameControl.available[x][y] < 0) {
            // The clip is a band about the cell's middle, 27 pixels tall at -14 and 1 pixel at -1.
            g.setClip(boardOrigin.x + 1 + x * cellSize, boardOrigin.y + (cellPadding) + y * cellSize + (cellSize / 2) + GameControl.available[x][y], cellSize, (GameControl.available[x][y] * -2) - 1);
            // The value rises by one every fifth call, so going from -14 to 0 takes about 70
            // calls.
            if (frameCounter == 5) {
                GameControl.available[x][y]++;
                frameCounter = 0;

            }
            frameCounter++;
            // At zero the turn ends: the selection and dirty flag are cleared, the turn is
            // evaluated, the side to move switches and the HUD is marked for redraw.
            if (GameControl.available[x][y] == 0) {
                lastSelection.x = -10;
                lastSelection.y = -10;
                GameControl.dirty = false;

                GameControl.evaluateTurn();

                switch (GameControl.mode) {
                    case 0:
                        GameControl.mode = 1;
                        break;
                    case 1:
                        GameControl.mode = 0;
                        break;
                }

                endState = 0;
                repaintStatus = true;
            }

        }

        // Negative weights use state 1 and positive ones state 0; the frame is |weight| - 1, e.g.
        // weight -3 draws frame 2 of state 1.
        if (GameControl.available[x][y] != 0) {
            if (GameControl.weights[x][y] < 0) numberAnim.setState(1);
            if (GameControl.weights[x][y] > 0) numberAnim.setState(0);

            numberAnim.setFrame(Math.abs(GameControl.weights[x][y]) - 1);
            numberAnim.drawFrame(g, boardOrigin.x + cellPadding + x * cellSize, boardOrigin.y + 3 + y * cellSize);

            // Restores the full clip, which the animation band may have narrowed.
            g.setClip(0, 0, screenW, screenH);
        }

    }


    /**
     * Fire is dropped when this device's role is not the side to move, in game mode 1 for side 1,
     * and while game mode 3 has no opponent.
     */
    private static void fire() {
        if ((GameControl.mode == 0) && (playMode == phaseConnect || playMode == 12)) return;
        if ((GameControl.mode == 1) && (playMode == phaseWait || playMode == phaseRemote || GameMIDlet.gameMode == 1)) return;
        if ((GameMIDlet.gameMode == 3) && (remotePlayerName == "")) return;

        handleTap();
    }

    /**
     * In game modes 1 and 3 the board is first captured as background for the next screen.
     */
    private void goBack() {
        switch (GameMIDlet.gameMode) {
            case 1:
            case 3:
                OptionListScreen.setBackgroundImage(captureScreen());
                break;
        }

        midlet.onAction(0);
    }

    /**
     * Sets the board snapshot as background, opens the menu screen for the game mode and makes
     * gameCanvas the return screen, so the last check in keyPressed shows gameCanvas.
     */
    private void openMainMenu() {
        OptionListScreen.setBackgroundImage(captureScreen());
        switch (GameMIDlet.gameMode) {
            case 0:
                midlet.gameCanvas.showScreen(11);
                break;

            case 1:
                midlet.gameCanvas.showScreen(6);
                break;

            case 2:
                midlet.gameCanvas.showScreen(13);
                break;

            case 3:
                midlet.gameCanvas.showScreen(21);
                break;
        }
        setReturnScreen(midlet.gameCanvas);
    }

    public static void setReturnScreen(Displayable d) {
        returnDisplay = d;
    }

    public static void connectTo(String url) throws Exception {
        midlet.connection.connect(url);
    }

    /**
     * Redraws board, footer and cursor into the reused 240x320 image for use as a menu background.
     */
    private Image captureScreen() {
        if (screenCopy == null) screenCopy = Image.createImage(240, 320);
        Graphics g2 = screenCopy.getGraphics();

        drawBoard(g2, false);
        selectionAnim.drawFrame(g2, 0, 270);
        if ((GameMIDlet.gameMode != 3) || (remotePlayerName != ""))
            CursorController.draw(g2);

        return screenCopy;
    }
}
