/*
 * MIDlet entry point that builds the shared screens and stores when constructed, then moves the
 * user between the menu canvas, the game board, info screens and network forms through one
 * Display. Most of its state is static (game mode, current board, pending action, session flags)
 * and is read and written by other classes too. A board is only replaced through switchState,
 * which first stops and joins any running board thread. Network results arrive through onMessage
 * and receiveChatMessage. When needed, startConnect starts a login request on a background thread,
 * and continueFlow later runs whatever action pendingAction holds.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

public class GameMIDlet extends MIDlet
{
  /**
   * Selects the play path: 2 is set when Bluetooth play starts in handleNetCommand, and 3 takes
   * the server-session branches. 0 and 1 only pick menu screens in quitGame and onBackKey. The
   * starting value is 1.
   */
  public static int gameMode = 1;
  /**
   * The single live board. switchState and destroyApp stop and join its thread through
   * shutdownGame before it is replaced or dropped.
   */
  public static BoardCanvas currentGame = null;
  public IntroCanvas intro = null;
  protected static Display display = null;
  public MainMenu gameCanvas = null;
  public static int level = 0;
  public static String playerName = null;
  /**
   * Set when offerHighScore opens the name form. InfoScreen's back command then starts the next
   * game and clears the flag.
   */
  public static boolean joinPending = false;
  /**
   * Network transport: a BluetoothConnection in mode 2, otherwise an ErrorReporter built by
   * startConnect. onMessage casts it to ServerSession to reach its listener.
   */
  public Connection2 connection = null;
  public UrlListScreen serverList = null;
  public ChatForm formScreen = null;
  // action to run once the network session is ready
  public static int pendingAction;
  private OrderForm orderForm = null;
  /**
   * Decided once, in the constructor, by probing for the Bluetooth API class.
   */
  public static boolean bluetoothSupported = true;
  public static int difficulty;
  protected static ChatStore chatStore;
  public static String appVersion = "";
  public static String appUrl = null;

  /**
   * Order matters here: the display is obtained before SoundManager receives it, and strings are
   * loaded before the forms are built with translated titles.
   */
  public GameMIDlet()
  {
    try
    {
      // A failure here leaves appVersion at its empty default.
      appVersion = getAppProperty("MIDlet-Version");
    }

    catch (Exception e)
    {
      e.printStackTrace();
    }

    difficulty = SettingsStore.getDifficulty();

    try
    {
      // Loading succeeds only where the javax.bluetooth API is present; any exception marks
      // Bluetooth as unsupported.
      Class.forName("javax.bluetooth.LocalDevice");

      bluetoothSupported = true;
    }

    catch (Exception e)
    {
      bluetoothSupported = false;
    }

    display = Display.getDisplay(this);
    SoundManager.setDisplay(display);
    LocalizedStrings.loadStrings(this, SettingsStore.getLanguage());

    GameControl.available = new int[8][8];
    GameControl.weights = new int[8][8];
    ResManager.load(this);
    BoardCanvas.initGame();
    playerName = SaveStore.loadPlayerName();
    intro = new IntroCanvas(this);
    gameCanvas = new MainMenu(this);
    formScreen = new ChatForm(this, 1, LocalizedStrings.translate("login"));
    GameMIDlet.chatStore = new ChatStore(this);
  }

  protected void startApp()
    throws MIDletStateChangeException
  {
    // The intro is shown only on the first start, when nothing is on screen yet. A resume after
    // pauseApp keeps whatever screen was current.
    if (GameMIDlet.display.getCurrent() == null)
    {
      this.intro.resetStage();
      GameMIDlet.display.setCurrent(this.intro);
      IntroCanvas.requestExit();
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
  {
    // The display is cleared first. A running board thread is then stopped and joined before
    // resources are released.
    GameMIDlet.display = null;

    if (currentGame != null)
    {
      shutdownGame();
    }

    ResManager.releaseResources();
  }

  /**
   * The thread reference is read before stopThread and then joined, so no board thread is still
   * running when currentGame is dropped. An interrupt just ends the wait early.
   */
  private synchronized static void shutdownGame()
  {
    Thread gThread = BoardCanvas.gameThread;

    BoardCanvas.stopThread();

    try
    {
      gThread.join();
    }

    catch (InterruptedException e)
    {
    }

    currentGame = null;
    System.gc();
  }

  /**
   * Replaces the board with state 9 in mode 2, or 11 in mode 3 after putting up the waiting
   * screen, then sends command byte 9 to the connection. Any other mode passes -1, which
   * switchState handles in its default branch.
   */
  public final void requestSave()
  {
    int toSwitch = -1;
    ServerSession.opponentPresent = false;

    switch (gameMode)
    {
      case 2:
        toSwitch = 9;
        break;

      case 3:
        gameCanvas.showWaitingTurn();
        showCanvas();
        toSwitch = 11;
    }

    switchState(toSwitch);

    byte[] message = {9};
    connection.handleCommand(message);
  }

  /**
   * Counterpart of requestSave, using states 10 or 12 and command byte 10. continueFlow calls it
   * for pendingAction 1.
   */
  public final void requestLoad()
  {
    int toSwitch = -1;
    ServerSession.opponentPresent = false;

    switch (gameMode)
    {
      case 2:
        toSwitch = 10;
        break;

      case 3:
        toSwitch = 12;
    }

    switchState(toSwitch);

    byte[] message = {10};
    connection.handleCommand(message);
  }

  public final void switchState(int state)
  {
    // The old board's thread is stopped and joined before a new board is built.
    if (currentGame != null)
    {
      shutdownGame();
    }

    // An Error while building or starting the board is swallowed. If the constructor itself
    // throws, currentGame stays null, because it was already null or shutdownGame cleared it.
    try
    {
      currentGame = new BoardCanvas(this, state);
      currentGame.startNewGame();
      currentGame.startThread();
    }

    catch (Error e)
    {
    }

    // The follow-up screen depends on the state: 9 returns to the menu, 11 enters the board, 12
    // clears GameControl's available grid and 10 changes nothing. Any other state shows the loaded
    // notice, but only while BoardCanvas.showingInfo is set.
    switch (state)
    {
      default:

        if (BoardCanvas.showingInfo)
        {
          gameCanvas.showLoadedNotice();
          showCanvas();
        }

        break;

      case 9:
        gameCanvas.resetAnchor();
        showCanvas();

        break;

      case 10:
        break;

      case 11:
        MainMenu.enterGame();
        showBoard();

        break;

      case 12:
        GameControl.clearAvailable();
        break;
    }
  }

  /**
   * Builds one text block with a section per difficulty table (1 easy, 2 hard), each holding three
   * name and score rows. The block is shown on an InfoScreen that has only a back command.
   */
  public final void showHighScores()
  {
    StringBuffer buffer = new StringBuffer();

    for (int i = 1; i <= 2; i++)
    {
      switch (i)
      {
        default:
          break;

        case 1:
          buffer.append(LocalizedStrings.translate("easy") + ":");

          break;

        case 2:
          buffer.append(LocalizedStrings.translate("hard") + ":");
          break;
      }

      for (int j = 1; j <= 3; j++)
      {
        buffer.append("\n     ");

        String name = HighScoreStore.getName(i, j);
        int score = HighScoreStore.getScore(i, j);
        // number of spaces that right-aligns the score
        int spaces = (216 - MenuScreen.fontSet.stringWidth("     " + name + score + "     ")) / MenuScreen.fontSet.charWidth(' ');
        buffer.append(name);

        // Example: on the 216-pixel line, a row measuring 160 pixels with 4-pixel spaces gets 14
        // spaces. A row wider than the line gives a negative count and no padding.
        for (int space = 0; space < spaces; space++)
        {
          buffer.append(" ");
        }

        buffer.append(score);
      }

      buffer.append("\n\n");
    }

    InfoScreen infoScreen = new InfoScreen(this, LocalizedStrings.translate("high_scores"), buffer.toString(), LocalizedStrings.translate("back"), null);

    display.setCurrent(infoScreen);
  }

  /**
   * Walks up from slot 3 while the score beats the stored one, calling copyEntry before
   * overwriting each beaten slot. A score beating slots 3 and 2 but not slot 1 is written into 3,
   * then into 2, and the loop stops; the updated table is then shown.
   */
  public final void recordScore(String nick, int score)
  {
    for (int i = 3; (i >= 1) && (score > HighScoreStore.getScore(BoardCanvas.playMode, i)); i--)
    {
      HighScoreStore.copyEntry(BoardCanvas.playMode, i);
      HighScoreStore.setName(BoardCanvas.playMode, i, nick);
      HighScoreStore.setScore(BoardCanvas.playMode, i, score);
    }

    showHighScores();
  }

  public final void showInstructions()
  {
    // The link label adds InfoScreen's OK command, which opens a web page.
    InfoScreen infoScreen = new InfoScreen(this, LocalizedStrings.translate("instructions"), LocalizedStrings.translate("instr_text") + "\n\n" + LocalizedStrings.translate("control") + " " + LocalizedStrings.translate("controld") + LocalizedStrings.translate("instr_net") + LocalizedStrings.translate("instr_net1") + LocalizedStrings.translate("instr_net2"), LocalizedStrings.translate("back"), "WAP");

    display.setCurrent(infoScreen);
  }

  public final void showAbout()
  {
    InfoScreen infoScreen = new InfoScreen(this, LocalizedStrings.translate("about"), "MAX8\nVER. " + appVersion + LocalizedStrings.translate("about_text"), LocalizedStrings.translate("back"), "WAP");
    display.setCurrent(infoScreen);
  }

  public final void exitApp()
  {
    // A live Bluetooth link is closed before shutdown.
    if ((gameMode == 2) && (BoardCanvas.connected))
    {
      connection.close();
    }

    try
    {
      // destroyApp is called by hand because notifyDestroyed does not call it.
      destroyApp(true);
      notifyDestroyed();
    }
    catch (MIDletStateChangeException e)
    {
    }
  }

  public final synchronized void showCanvas()
  {
    if (display.getCurrent() != gameCanvas)
    {
      display.setCurrent(gameCanvas);
    }

    // serviceRepaints blocks until the queued repaint is painted, so the menu is drawn before this
    // method returns.
    gameCanvas.repaint();
    gameCanvas.serviceRepaints();
  }

  public static void showBoard()
  {
    // The board is registered as the return screen before it becomes current.
    BoardCanvas.setReturnScreen(currentGame);
    display.setCurrent(currentGame);
  }

  public final void showConfirm(int mode)
  {
    ConfirmScreen
      confirmScreen = new ConfirmScreen(mode, this);

    display.setCurrent(confirmScreen);
  }

  public final synchronized void quitGame()
  {
    // Board flags are set before leaving the game. The menu screen then depends on the mode: 7 for
    // mode 0 and 2 for mode 1. Mode 2 gives 9 or 3, depending on whether a connection exists, and
    // mode 3 gives 18 after the session is finished.
    BoardCanvas.busy = true;
    BoardCanvas.wasPaused = true;
    BoardCanvas.fullRepaint = true;
    BoardCanvas.repaintBoard = true;
    MainMenu.leaveGame();

    switch (gameMode)
    {
      case 0:
        gameCanvas.showScreen(7);

        break;

      case 1:
        gameCanvas.showScreen(2);

        break;

      case 2:
        if (connection != null) connection.close();
        gameCanvas.showScreen(connection != null ? 9 : 3);

        break;

      case 3:
        ErrorReporter.finishSession();
        gameCanvas.showScreen(18);
    }

    GameControl.mode = 3;
    BoardCanvas.connected = false;
  }

  public final void offerHighScore()
  {
    // Play modes above 2 never record a score.
    if (BoardCanvas.playMode > 2)
    {
      return;
    }

    // The entry is the winning margin, e.g. a 40 to 25 result gives 15, which must beat slot 3 to
    // open the name form. Otherwise the next game starts at once.
    int lead = GameControl.playerScore - GameControl.opponentScore;

    if (lead > HighScoreStore.getScore(BoardCanvas.playMode, 3))
    {
      joinPending = true;
      HighScoreForm scoresForm = new HighScoreForm(this, BoardCanvas.myName, lead);
      display.setCurrent(scoresForm);
    }
    else
    {
      currentGame.startNewGame();
    }
  }

  public final void setPlayerName(String name)
  {
    playerName = name;

    // Outside server mode the name also becomes the session user name.
    if (gameMode != 3)
    {
      ServerSession.userName = playerName;
    }

    if (currentGame != null)
    {
      // Under playMode 10 the local player sits in slot two. This matches onMessage, which puts
      // the own user name there for that mode.
      if (BoardCanvas.playMode == 10)
      {
        setSlotTwoName(playerName);
      }
      else
      {
        setSlotOneName(playerName);
      }
    }

    SaveStore.savePlayerName(playerName);

    // Bluetooth play returns to menu screen 9. Otherwise menu screen 5 is redrawn if it is
    // showing, else the board is shown.
    if (gameMode == 2)
    {
      gameCanvas.showScreen(9);
    }
    else
    {
      if (MainMenu.screenState == 5)
      {
        gameCanvas.showScreen(5);
      }
      else
      {
        showBoard();
      }
    }
  }

  public static void setLevelIndex(int index)
  {
    level = index;
  }

  public static void setSlotOneName(String nickname)
  {
    // Names are cut to 8 characters and uppercased, e.g. playerone1 becomes PLAYERON.
    if (nickname.length() > 8)
    {
      BoardCanvas.myName = nickname.substring(0, 8);
    }
    else
    {
      BoardCanvas.myName = nickname;
    }

    BoardCanvas.myName = BoardCanvas.myName.toUpperCase();
  }

  public static void setSlotTwoName(String nickname)
  {
    // Same 8-character, upper-case rule as setSlotOneName, applied to the remote player's name.
    if (nickname.length() > 8)
    {
      BoardCanvas.remotePlayerName = nickname.substring(0, 8);
    }
    else
    {
      BoardCanvas.remotePlayerName = nickname;
    }

    BoardCanvas.remotePlayerName = BoardCanvas.remotePlayerName.toUpperCase();
  }

  public final void applyName(String nickname)
  {
    // Play modes 9 and 11 put the name in slot two, and modes 10 and 12 put it in slot one. Other
    // modes leave both names unchanged.
    switch (BoardCanvas.playMode)
    {
      case 9:
      case 11:
        setSlotTwoName(nickname);
        break;

      case 10:
      case 12:
        setSlotOneName(nickname);
    }
  }

  public final void showUrlList(Vector keys, final Vector urls)
  {
    if (serverList != null)
    {
      serverList = null;
    }

    // keys gives the labels and urls the matching entries. Each entry is a Vector of url strings,
    // which UrlListScreen keeps statically and tries in order.
    serverList = new UrlListScreen(this, keys, urls);
    serverList.reset();
    display.setCurrent(serverList);
  }

  public final void handleNetCommand(int command)
  {
    // Command 2 starts Bluetooth play. If creating the connection throws, connection is cleared
    // and a turn-on-Bluetooth message is shown. Command 3 opens menu screen 18; other commands do
    // nothing.
    switch (command)
    {
      case 2:

        try
        {
          gameMode = 2;
          startBluetooth();
        }

        catch (Exception e)
        {
          connection = null;
          gameCanvas.showMessage(LocalizedStrings.translate("turn_on_bt"), 3);
        }

        break;

      case 3:
        gameCanvas.showScreen(18);
    }
  }

  public final void receiveChatMessage(String from, String text, String time)
  {
    // In Bluetooth mode the message is stored, and it is shown in place only when the chat form is
    // open in mode 5. Otherwise the ticker animation announces it.
    switch (gameMode)
    {
      case 2:
        ChatStore.addMessage(from, text, false, time);

        if ((display.getCurrent() != formScreen) || (ChatForm.mode != 5))
        {
          gameCanvas.startTicker(ResManager.getAnimSet(4), 0, 0);
        }
        else
        {
          ChatStore.showBtMessage(from, text, time);
        }
        break;

      default:

        // In other modes the message is shown only when the chat form is open on the sender's
        // contact. In every other case it is stored with the flag set to true and the ticker runs.
        // Menu screen 26 is redrawn if it is on screen.
        if ((display.getCurrent() == formScreen) && (ChatForm.mode == 5))
        {
          int index = ChatStore.getContactId(from);

          if (ChatStore.currentContact != index)
          {
            ChatStore.addChatMessage(from, text, true, false, time);
            gameCanvas.startTicker(ResManager.getAnimSet(4), 0, 0);
          }
          else
          {
            ChatStore.addChatMessage(from, text, false, false, time);
            ChatStore.showMessage(from, text, time);
          }
        }
        else
        {
          ChatStore.addChatMessage(from, text, true, false, time);
          gameCanvas.startTicker(ResManager.getAnimSet(4), 0, 0);
        }

        if (display.getCurrent() == gameCanvas)
        {
          switch (MainMenu.screenState)
          {
            case 26:
              gameCanvas.showScreen(26);
          }
        }

        break;
    }

    // Every incoming message also plays the title music and vibrates.
    SoundManager.playTitleMusic();
    SoundManager.vibrate();
  }

  public final void onMessage(byte[] message)
  {
    int errorCode = -1;

    // message[0] is the packet type; unknown types are ignored.
    switch (message[0])
    {
      default:

        break;

      case 1:

        // Restores the state packet and marks the board as networked (10 in mode 2, 12 in mode 3).
        // It then detaches the session listener from the MIDlet and enters the board. The own user
        // name goes to slot two, and the restored myName is recorded as opponent and chat contact.
        SaveStore.restoreState(message);

        switch (gameMode)
        {
          case 2:
            BoardCanvas.playMode = 10;

            break;

          case 3:
            BoardCanvas.playMode = 12;
        }

        if (((ServerSession)connection).listener != null)
        {
          ((ServerSession)connection).listener.setMidlet(null);
        }

        setSlotTwoName(ServerSession.userName);
        ServerSession.currentOpponent = BoardCanvas.myName;
        ChatStore.addContact(ServerSession.currentOpponent, (byte) 0);
        ServerSession.sendArrival();
        BoardCanvas.endState = 0;
        MainMenu.enterGame();
        BoardCanvas.setReturnScreen(currentGame);
        display.setCurrent(currentGame);
        BoardCanvas.repaintBoard = true;

        break;

      case 2:
        // Like type 1, but the restored playMode is kept and the remote player's name becomes the
        // opponent.
        SaveStore.restoreState(message);
        ServerSession.currentOpponent = BoardCanvas.remotePlayerName;
        ChatStore.addContact(ServerSession.currentOpponent, (byte) 0);

        ServerSession.sendArrival();

        BoardCanvas.repaintBoard = true;
        BoardCanvas.endState = 0;

        if (((ServerSession)connection).listener != null)
        {
          ((ServerSession)connection).listener.setMidlet(null);
        }

        MainMenu.enterGame();
        BoardCanvas.setReturnScreen(currentGame);
        display.setCurrent(currentGame);

        break;

      case 12:

        // Connection state 3 only refreshes the status bar. State 2 marks the game as disconnected
        // and sets the client state to match.
        switch (connection.getState())
        {
          default:

            break;

          case 3:
            BoardCanvas.repaintStatus = true;

            break;

          case 2:
            BoardCanvas.connected = false;
            BoardCanvas.repaintBoard = true;
            BoardCanvas.repaintStatus = true;
            GameControl.mode = 2;
            ServerSession.state = ServerSession.CLIENT_STATE_DISCONNECTED;
        }

        break;

      case 17:

        // little-endian status code in bytes 1..4
        errorCode = message[1] & 0xFF | (message[2] & 0xFF) << 8 | (message[3] & 0xFF) << 16 | (message[4] & 0xFF) << 24;

        // Example: bytes 1..4 of 0x9C, 0x01, 0, 0 give 156 + 256 = 412, which closes the
        // connection and reopens login. 414 also closes it before showing menu screen 18. 419, 421
        // and 422 only show that screen, and other codes are ignored.
        switch (errorCode)
        {
          case 412:
          case 413:
            connection.close();
            showLogin();

            break;

          case 414:

            connection.close();

            // falls through
          case 419:
          case 421:
          case 422:
            gameCanvas.showScreen(18);

            break;
        }

        break;

      case 18:

        try
        {
          // Failures to store the login data are ignored, so the flow still continues.
          formScreen.saveLoginData();
        }

        catch (RecordStoreException e)
        {
        }

        catch (IOException e)
        {
        }

        if (((ServerSession)connection).listener != null)
        {
          ((ServerSession)connection).listener.setMidlet(null);
        }

        // After login the device info is sent and the stored pendingAction runs.
        ServerSession.sendDeviceInfo();
        continueFlow();
        break;

      case 13:

        // Byte 1 carries the cursor target.
        CursorController.setTarget(message[1]);
        CursorController.checkTarget();

        break;

      case 11:

        // In server mode the opponent becomes a chat contact and the arrival is signalled. The
        // name then goes into its slot, and if menu screen 25 is showing, the board is entered.
        if (gameMode == 3)
        {
          ChatStore.addContact(ServerSession.currentOpponent, (byte) 0);
          SoundManager.vibrate();
          SoundManager.playTitleMusic();
        }

        applyName(ServerSession.currentOpponent);

        if (MainMenu.screenState == 25)
        {
          MainMenu.enterGame();
          display.setCurrent(currentGame);
        }

        BoardCanvas.repaintStatus = true;
        BoardCanvas.repaintBoard = true;
    }
  }

  public final void resumeFromNet()
  {
    playerName = SaveStore.loadPlayerName();

    if (playerName == "")
    {
      formScreen.showNickPrompt();
    }
    else if ((gameMode == 2) && !BoardCanvas.connected)
    {
      gameCanvas.showScreen(9);
    }
    else
    {
      showBoard();
    }
  }

  public final void showLogin()
  {
    // A fresh login form is built on every call.
    formScreen = new ChatForm(this, 1, LocalizedStrings.translate("login"));
    display.setCurrent(formScreen);
  }

  public final void startConnect()
  {
    // Bluetooth play needs no login, so the pending action runs at once.
    if (gameMode == 2)
    {
      continueFlow();

      return;
    }

    try
    {
      // A new ErrorReporter replaces the connection unless the existing one reports state 3.
      if (connection == null)
      {
        connection = new ErrorReporter(this);
      }
      else if (connection.getState() != 3)
      {
        connection = new ErrorReporter(this);
      }

      connection.setMidlet(this);

      // Login is requested only when the session is not connected or has no session id; otherwise
      // continueFlow runs directly.
      if ((ServerSession.state != ServerSession.CLIENT_STATE_CONNECTED) || (ServerSession.sessionId == 0L))
      {
        ServerSession.userName = formScreen.getUserData(1).toUpperCase();
        ServerSession.password = formScreen.getUserData(2);

        // An empty user name or password diverts to the agreement form instead of logging in.
        if ((ServerSession.userName.length() == 0) || (ServerSession.password.length() == 0))
        {
          showAgree();

          return;
        }

        // The request runs on its own thread, so startConnect returns before the network call
        // ends. A failure stops waiting and shows a connection error together with screen 18.
        Thread login = new Thread()
        {
          private final GameMIDlet midlet;

          {
            midlet = GameMIDlet.this;
          }

          public final void run()
          {
            try
            {
              String address = "socket://" + midlet.formScreen.getUserData(3) + ":" + midlet.formScreen.getUserData(4);
              ((ErrorReporter)midlet.connection).sendRequest(6, address, ServerSession.userName, ServerSession.password);
            }

            catch (Exception e)
            {
              midlet.stopWaiting();
              midlet.gameCanvas.showMessage(LocalizedStrings.translate("con_error"), 18);
            }
          }
        };

        login.start();
      }
      else
      {
        continueFlow();
      }
    }

    catch (Exception e)
    {
    }
  }

  public final void continueFlow()
  {
    // pendingAction is not reset here, so each call runs the stored action again.
    switch (pendingAction)
    {
      case 0:
        showCreateGame();

        break;

      case 1:
        requestLoad();

        break;

      case -1:

        gameCanvas.showMessagesMenu(MainMenu.screenState);

        break;

      case 2:
        ChatStore.sendOutgoingMessage();

        switch (gameMode)
        {
          case 2:
            formScreen.showChatLog();

            break;

          default:
            formScreen.openChat(ChatStore.currentContact);
        }

        break;

      case 3:
        ServerSession.requestNewGame();

        break;

      case 4:
        ServerSession.requestInvitations();

        break;

      case 5:
        ServerSession.requestSavedGames();

        break;

      case 6:
        switch (gameMode)
        {
          case 2:
            showBoard();

            break;

          default:
            // Every contact gets a slot, with an empty string where the contact or its name is
            // null. The array length therefore always equals the contact count.
            String[] users = new String[ChatStore.contacts.size()];
            String str = null;

            for (int i = 0; i < users.length; i++)
            {
              users[i] = "";

              ChatContact contact;

              if ((i >= 0) && (i < ChatStore.contacts.size()))
              {
                contact = ChatStore.getContact(i);

                if (contact != null)
                {
                  str = contact.name;

                  if (str != null)
                  {
                    users[i] = str;
                  }
                }
              }
            }

            ServerSession.sendStrings(users);
            ProgressScreen progressScreen = new ProgressScreen(LocalizedStrings.translate("connecting"));
            display.setCurrent(progressScreen);
            progressScreen.startProgress(40000);

            break;
        }

        break;

      case 7:
        ServerSession.reportFailure();

        break;

      default:

        break;
    }
  }

  public final void showCreateGame()
  {
    formScreen = new ChatForm(this, 2, LocalizedStrings.translate("create_game_label"));
    display.setCurrent(formScreen);
  }

  public final void showJoinGame()
  {
    formScreen = new ChatForm(this, 3, LocalizedStrings.translate("join_game"));
    display.setCurrent(formScreen);
  }

  public final void showNetSettings()
  {
    formScreen = new ChatForm(this, 4, LocalizedStrings.translate("net_settings"));
    display.setCurrent(formScreen);
  }

  public final void showOrderForm(int layout, Displayable previous)
  {
    String str = "";

    // Only layout 2 gets the sending caption; all other layouts pass an empty string.
    switch (layout)
    {
      case 2:
        str = LocalizedStrings.translate("sms_sending");

        break;

      default:
    }

    orderForm = new OrderForm(this, previous, layout, str);
    display.setCurrent(orderForm);
  }

  private void startBluetooth()
    throws Exception
  {
    // Construction may throw; handleNetCommand catches that and reports it.
    connection = new BluetoothConnection(this);

    // The local name is set and the opponent cleared before resumeFromNet picks the next screen.
    ServerSession.setUserName(playerName);
    ServerSession.setCurrentOpponent("");
    connection.setMidlet(this);
    resumeFromNet();
  }

  public final void stopWaiting()
  {
    // Closes the link, then returns to a menu screen through onBackKey.
    connection.close();
    onBackKey();
  }

  public final void resetLanguage()
  {
    String lang = SettingsStore.getLanguage();
    // Flips between en and ru and saves the choice, then reloads strings and redraws menu screen
    // 5.
    lang = SettingsStore.toggleLanguage(lang);

    LocalizedStrings.loadStrings(this, lang);
    System.gc();
    gameCanvas.showScreen(5);
  }

  public final void onAction(int key)
  {
    // Bluetooth play opens the chat log only while an opponent is present.
    if (gameMode == 2)
    {
      if (ServerSession.opponentPresent)
      {
        formScreen.showChatLog();
      }
    }
    else if (ChatStore.unreadContacts.isEmpty())
    {
      // With no unread contacts, a live session shows menu screen 26. Without a session,
      // pendingAction 6 makes continueFlow send the contact list after login.
      if ((ServerSession.state == ServerSession.CLIENT_STATE_CONNECTED) && (ServerSession.sessionId != 0L))
      {
        gameCanvas.showScreen(26);
      }
      else
      {
        pendingAction = 6;
        startConnect();
      }
    }
    else
    {
      // Unread chats take priority: the chat of the first unread contact opens.
      formScreen.openChat(((Integer)ChatStore.unreadContacts.elementAt(0)).intValue());
    }
  }

  public final void showAgree()
  {
    formScreen = new ChatForm(this, 10, LocalizedStrings.translate("agree"));

    display.setCurrent(formScreen);
  }

  protected static void cleanupStores()
  {
    // Deletes the save, high score, settings and chat stores.
    SaveStore.deleteAllStores();
    HighScoreStore.deleteStore();
    SettingsStore.deleteStore();
    ChatStore.deleteStore();
  }

  public final void openUrl()
  {
    try
    {
      // Nothing happens without appUrl. After the request the app exits, and any failure is
      // ignored.
      if (appUrl != null)
      {
        platformRequest(appUrl);
        exitApp();
      }
    }
    catch (Exception e)
    {
    }
  }

  public final void onBackKey()
  {
    switch (gameMode)
    {
      case 1:

        // In mode 1, a list opened from a running game returns to the board, otherwise to menu
        // screen 2. Mode 3 returns to screen 18, and other modes do nothing.
        if (OptionListScreen.inGame)
        {
          showBoard();

          return;
        }

        gameCanvas.showScreen(2);

        break;

      case 3:

        gameCanvas.showScreen(18);
    }
  }
}
