/*
 * Drives the game's menus as one list screen whose rows and commands are rebuilt for each numbered
 * screen state. showScreen and the other show methods store the old state in previousState, set
 * screenState, clear the list, add localized rows and commands, and ask the midlet to show the
 * canvas. commandAction acts on the highlighted row, mostly by its translated text and, for the
 * invitation, saved-game, settings and contact lists, by screenState. handleBack maps each state
 * to the screen that Back leads to. screenState, previousState and the blink fields are static and
 * are shared with OptionListScreen.inGame and BoardCanvas flags.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu extends OptionListScreen implements CommandListener {
  /**
   * The blink task now scheduled; startTicker cancels it before making a new one, so at most one
   * task started here toggles blinkOn.
   */
  private static TimerTask refreshTask;
  // one timer runs every blink task in turn
  private static Timer refreshTimer;
  
  /**
   * Animation passed to startTicker, with its state and frame set there before blinking starts.
   */
  public static SpriteAnimation ticker = null;
  
  /**
   * startTicker sets this true, but the task's first run comes at once (delay 0) and flips it,
   * then it flips every second.
   */
  public static boolean blinkOn = false;
  
  /**
   * Number of the screen now built; it starts at 1, the home list, and is set to 0 when a game is
   * entered or resumed onto the board.
   */
  protected static int screenState = 1;
  
  /**
   * Screen to go back to: most show methods store the old screenState here, but showMessage and
   * showMessagesMenu store a caller-given state instead. handleBack reads it for states 17 and 26.
   */
  protected static int previousState;
  
  protected GameMIDlet midlet;
  
  /**
   * Count of leading rows that are names on the invitation (22) and saved-game (23) lists;
   * commandAction treats a selected index below it as a name.
   */
  private static int inviteCount = 0;
  
  public MainMenu(GameMIDlet midlet) {
    super(null);
    this.midlet = midlet;
    // Sets the shared screenWidth and screenHeight to 240 by 320.
    ProgressScreen.setScreenSize();
  }
  
  /**
   * Only the first call while no game is active moves to state 0; later calls leave screenState as
   * it is.
   */
  public static synchronized void enterGame() {
    if (!OptionListScreen.inGame) {
      OptionListScreen.inGame = true;
      screenState = 0;
    } 
  }
  
  public static synchronized void leaveGame() {
    // The background is set back to sheet 2 even when no game was active.
    OptionListScreen.backgroundImage = ResManager.getAnimSet(2).getSheet();
    if (OptionListScreen.inGame)
      OptionListScreen.inGame = false; 
  }
  
  /**
   * Home is the in-game menu (8) during a game and the main menu (1) otherwise.
   */
  private void showHome() {
    if (OptionListScreen.inGame) {
      showScreen(8);
    } else {
      showScreen(1);
    } 
  }
  
  /**
   * Load goes in at position 2 only when a save exists for the current mode.
   */
  private void addLoadOption() {
    if (SaveStore.hasSavedState(GameMIDlet.gameMode))
      insertItem(2, LocalizedStrings.translate("load_game"), null); 
  }
  
  /**
   * Mode 0 (hot seat) enters the game and switches the midlet to state 0, mode 1 (single player)
   * shows the difficulty list, and mode 3 (internet) records pending action 3 and starts a
   * connection. Mode 2 falls through with nothing done.
   */
  private void startNewGame() {
    switch (GameMIDlet.gameMode) {
      case 0:
        enterGame();
        this.midlet.switchState(0);
        break;
      case 1:
        showScreen(4);
        break;
      case 3:
        GameMIDlet.pendingAction = 3;
        this.midlet.startConnect();
        break;
    } 
  }
  
  /**
   * Saves the current game for this mode, then adds the Load row, selects the first row and
   * returns to play.
   */
  private void saveGame() {
    SaveStore.saveState(GameMIDlet.currentGame, GameMIDlet.gameMode);
    addLoadOption();
    select(0, true);
    resumeGame();
  }
  
  private void resumeGame() {
    OptionListScreen.backgroundImage = ResManager.getAnimSet(2).getSheet();
    // With BoardCanvas.endState 3 the wait-for-opponent notice is shown with 9 stored as previous
    // state; otherwise the board is shown and the state becomes 0. Both repaint flags are set in
    // either case so the board is redrawn in full.
    if (BoardCanvas.endState == 3) {
      showMessage(LocalizedStrings.translate("wait_opp"), 9);
    } else {
      GameMIDlet.showBoard();
      screenState = 0;
    } 
    BoardCanvas.fullRepaint = true;
    BoardCanvas.repaintBoard = true;
  }
  
  /**
   * Enters the game first; Easy switches the midlet to state 1 and stores difficulty 1, Hard to
   * state 2 and difficulty 2, and the value is then saved.
   */
  private void setDifficulty(String item) {
    enterGame();
    if (item == LocalizedStrings.translate("easy")) {
      this.midlet.switchState(1);
      GameMIDlet.difficulty = 1;
    } else if (item == LocalizedStrings.translate("hard")) {
      this.midlet.switchState(2);
      GameMIDlet.difficulty = 2;
    } 
    SettingsStore.setDifficulty(GameMIDlet.difficulty);
  }
  
  /**
   * The game menus 6, 11 and 13 label their BACK command More, so it lands here and opens the
   * shared menu 8; Back from 8 returns to the game menu of the current mode (0 to 11, 1 to 6, 2 to
   * 13, 3 to 21). State 0 does nothing and state 1 asks the midlet for confirmation 2.
   */
  private void handleBack() {
    switch (screenState) {
      case 0:
        break;
      case 2:
      case 3:
      case 4:
        showHome();
        break;
      case 9:
      case 18:
        showScreen(3);
        break;
      // Settings opened during an internet game return to that game's menu (21).
      case 5:
        if (GameMIDlet.gameMode == 3) {
          showScreen(21);
        } else {
          showHome();
        } 
        break;
      // The messages menu returns to the screen stored when it opened; 22 leads to 18, as
      // showScreen(22) rebuilds the inet screen anyway.
      case 17:
        switch (previousState) {
          case 21:
            showScreen(21);
            break;
          case 13:
            showScreen(13);
            break;
          case 18:
            showScreen(18);
            break;
          case 0:
            resumeGame();
            break;
          case 9:
            showScreen(9);
            break;
          case 22:
            showScreen(18);
            break;
        } 
        break;
      case 8:
        switch (GameMIDlet.gameMode) {
          case 0:
            showScreen(11);
            break;
          case 1:
            showScreen(6);
            break;
          case 2:
            showScreen(13);
            break;
          case 3:
            showScreen(21);
            break;
        } 
        break;
      case 10:
        // The Bluetooth link is cancelled before going back to the Bluetooth list.
        BluetoothConnection.cancel();
        showScreen(9);
        break;
      case 6:
      case 11:
      case 13:
        showScreen(8);
        break;
      case 1:
        this.midlet.showConfirm(2);
        break;
      case 7:
        showScreen(3);
        break;
      case 12:
        // Leaving the first-move list is what stores the choice: the focused row (0 player 1, 1
        // player 2, 2 random) becomes the level index.
        GameMIDlet.setLevelIndex(getFocusIndex());
        showScreen(5);
        break;
      case 19:
        // The notice's flag is cleared before the board comes back.
        BoardCanvas.showingInfo = false;
        resumeGame();
        break;
      case 20:
        BoardCanvas.showingMenu = false;
        resumeGame();
        break;
      case 21:
        resumeGame();
        break;
      case 24:
        this.midlet.quitGame();
        break;
      case 25:
        this.midlet.quitGame();
      // Invitation and saved-game lists go back to the inet screen (18).
      case 22:
      case 23:
        showScreen(18);
        break;
      case 26:
        // The contact list returns to the board when opened from it, else to the stored screen.
        switch (previousState) {
          case 0:
            GameMIDlet.showBoard();
            break;
          default:
            showScreen(previousState);
            break;
        } 
        break;
    } 
  }
  
  public final void commandAction(Command command, Displayable displayable) {
    // The info command starts a connection with pending action 6; the right command acts as Back.
    if (command == this.infoCommand) {
      GameMIDlet.pendingAction = 6;
      this.midlet.startConnect();
    } else if (command == this.rightCommand) {
      handleBack();
    } else if (command == List.SELECT_COMMAND || command == this.leftCommand) {
      int i = getSelected();
      String str = getItem(i);
      // On the invitation and saved-game lists a row below inviteCount is a name; a saved-game row
      // drops its first character, so a row "Xname" sends "name". Pending action 1 then starts the
      // connection.
      if (screenState == 22 || screenState == 23) {
        if (i < inviteCount) {
          ErrorReporter.opponentName = str;
          if (screenState == 23)
            ErrorReporter.opponentName = str.substring(1, str.length()); 
          GameMIDlet.pendingAction = 1;
          this.midlet.startConnect();
        } else if (str.equals(LocalizedStrings.translate("enter_name"))) {
          this.midlet.showJoinGame();
        } else if (str.equals(LocalizedStrings.translate("create_game")) && screenState == 22) {
          GameMIDlet.pendingAction = 0;
          this.midlet.startConnect();
        } 
        return;
      } 
      if (screenState == 5) {
        // The count is taken before the handlers run and written back after select, so the field
        // ends with its value from before the handlers.
        int j = this.itemCount;
        // in a game the list has no player name, so its fifth item is Reset
        switch (OptionListScreen.inGame && i == 4 ? 5 : i) {
          case 0:
            showScreen(12);
            break;
          case 1:
            this.midlet.resetLanguage();
            break;
          case 2: {
            // step to the next sound level and apply it
            int volume = SettingsStore.getVolume();
            // Once the list is rebuilt with the new label, a level of 0 also stops any playback.
            int nextVolume = SoundManager.nextIndex(volume);
            SettingsStore.setVolume(nextVolume);
            SoundManager.setVolume(nextVolume);
            showScreen(5);
            if (nextVolume == 0)
              SoundManager.stopPlayback(); 
            break;
          }
          case 3:
            // Flips vibration and rebuilds the list so its row shows the new value.
            SettingsStore.setVibration(!SettingsStore.isVibrationOn());
            showScreen(5);
            break;
          case 4:
            // Reached only outside a game, since in a game index 4 is mapped to Reset.
            this.midlet.formScreen.showNickPrompt();
            break;
          case 5:
            this.midlet.showConfirm(4);
            break;
        } 
        // Puts the highlight back on the row acted on, as showScreen(5) rebuilt the list.
        select(i, true);
        this.itemCount = j;
        repaint();
        serviceRepaints();
        return;
      } 
      if (screenState == 26) {
        if (command == this.leftCommand) {
          // a fresh form, as a reused one may show its fields with none selected
          this.midlet.formScreen = new ChatForm(this.midlet, 8, LocalizedStrings.translate("new_msg"));
          this.midlet.formScreen.showNewMessage();
        } else {
          // Contact rows drop their first character before lookup; a known id opens that chat, any
          // other name opens a form to write to it.
          String str1 = str.substring(1, str.length());
          int j;
          if (ChatStore.hasContact(j = ChatStore.getContactId(str1))) {
            this.midlet.formScreen.openChat(j);
          } else {
            this.midlet.formScreen.openWriteTo(str1);
          } 
        } 
        return;
      } 
      // Every other screen dispatches on the row's translated text, so a row such as Continue acts
      // the same on every menu that holds it.
      if (str.equals(LocalizedStrings.translate("new_game"))) {
        startNewGame();
      } else if (str.equals(LocalizedStrings.translate("singleplayer"))) {
        showScreen(2);
      } else if (str.equals(LocalizedStrings.translate("continue"))) {
        resumeGame();
      } else if (str.equals(LocalizedStrings.translate("finish"))) {
        this.midlet.showConfirm(1);
      } else if (str.equals(LocalizedStrings.translate("adjourn"))) {
        this.midlet.showConfirm(3);
      } else if (str.equals(LocalizedStrings.translate("multiplayer"))) {
        showScreen(3);
      } else if (str.equals(LocalizedStrings.translate("save_game"))) {
        saveGame();
      } else if (str.equals(LocalizedStrings.translate("load_game"))) {
        enterGame();
        this.midlet.switchState(8);
      } else if (str.equals(LocalizedStrings.translate("high_scores"))) {
        this.midlet.showHighScores();
      } else if (str.equals(LocalizedStrings.translate("settings"))) {
        // From the home, in-game or internet game menus Settings opens the settings list; from the
        // inet screen it opens network settings.
        switch (screenState) {
          case 1:
          case 8:
          case 21:
            showScreen(5);
            break;
          case 18:
            this.midlet.showNetSettings();
            break;
        } 
      } else if (str.equals(LocalizedStrings.translate("instructions"))) {
        this.midlet.showInstructions();
      } else if (str.equals(LocalizedStrings.translate("about"))) {
        this.midlet.showAbout();
      } else if (str.equals(LocalizedStrings.translate("bluetooth"))) {
        // Does nothing on a device without Bluetooth support.
        if (GameMIDlet.bluetoothSupported) {
          this.midlet.handleNetCommand(2);
          repaint();
          serviceRepaints();
        } 
      } else if (str.equals(LocalizedStrings.translate("inet"))) {
        this.midlet.handleNetCommand(3);
      } else if (str.equals(LocalizedStrings.translate("create_game"))) {
        this.midlet.requestSave();
      } else if (str.equals(LocalizedStrings.translate("join_game"))) {
        this.midlet.requestLoad();
      } else if (str.equals(LocalizedStrings.translate("hot_seat"))) {
        showScreen(7);
      } else if (str.equals(LocalizedStrings.translate("invited"))) {
        GameMIDlet.pendingAction = 4;
        this.midlet.startConnect();
      } else if (str.equals(LocalizedStrings.translate("saved_on_serv"))) {
        GameMIDlet.pendingAction = 5;
        this.midlet.startConnect();
      } else if (str.equals("ENTER NAME")) {
        this.midlet.showJoinGame();
      } else if (str.equals(LocalizedStrings.translate("easy")) || str.equals(LocalizedStrings.translate("hard"))) {
        setDifficulty(str);
      } else if (str.equals(LocalizedStrings.translate("player1"))) {
        // These rows only move the focus mark; the choice is stored when Back leaves the list.
        setFocusIndex(0);
        repaint();
      } else if (str.equals(LocalizedStrings.translate("player2"))) {
        setFocusIndex(1);
        repaint();
      } else if (str.equals(LocalizedStrings.translate("rnd"))) {
        setFocusIndex(2);
        repaint();
      } else if (str.equals(LocalizedStrings.translate("msgs"))) {
        this.midlet.onAction(screenState);
      } else if (str.equals(LocalizedStrings.translate("recommend"))) {
        (new Thread() {
            private final Displayable screen = MainMenu.this;
            
            public final void run() {
              MainMenu.this.midlet.showOrderForm(2, this.screen);
            }
          }).start();
      } 
    } 
  }
  
  public final void resetAnchor() {
    // Builds a bare wait-for-opponent notice in state 10; Back from it cancels the Bluetooth link.
    previousState = screenState;
    screenState = 10;
    clear();
    this.title = LocalizedStrings.translate("wait_opp");
    setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
    setLayoutMode(1);
  }
  
  public final void showWaitingTurn() {
    // Same notice in state 25; Back from it calls quitGame.
    previousState = screenState;
    screenState = 25;
    clear();
    this.title = LocalizedStrings.translate("wait_opp");
    setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
    setLayoutMode(1);
  }
  
  public final void showMessage(String message, int returnState) {
    // Stores the caller's returnState rather than the current screen; Back from state 24 calls
    // quitGame.
    previousState = returnState;
    screenState = 24;
    clear();
    this.title = message;
    setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
    setLayoutMode(1);
    this.midlet.showCanvas();
  }
  
  public final void showMessagesMenu(int previousMode) {
    previousState = previousMode;
    screenState = 17;
    clear();
    this.title = LocalizedStrings.translate("msgs");
    addItem(LocalizedStrings.translate("read"), null, false);
    // The Write row's third argument is true only in mode 2 when ServerSession reports no opponent
    // present.
    if (!ServerSession.opponentPresent && GameMIDlet.gameMode == 2) {
      addItem(LocalizedStrings.translate("write"), null, true);
    } else {
      addItem(LocalizedStrings.translate("write"), null, false);
    } 
    addItem(LocalizedStrings.translate("msg_his"), null, false);
    addItem(LocalizedStrings.translate("msg_arch"), null, false);
    setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
    setCommand(new Command(LocalizedStrings.translate("select"), Command.SCREEN, 2));
    select(0, true);
    this.midlet.showCanvas();
  }
  
  public final void showLoadedNotice() {
    // OK is a BACK command, so pressing it runs handleBack for state 19, which clears showingInfo
    // and resumes the game.
    previousState = screenState;
    screenState = 19;
    clear();
    this.title = LocalizedStrings.translate("loaded");
    setCommand(new Command(LocalizedStrings.translate("ok"), Command.BACK, 1));
    this.midlet.showCanvas();
  }
  
  public final void showSavedNotice() {
    // As for the loaded notice, but state 20 clears showingMenu.
    previousState = screenState;
    screenState = 20;
    clear();
    this.title = LocalizedStrings.translate("saved");
    setCommand(new Command(LocalizedStrings.translate("ok"), Command.BACK, 1));
    this.midlet.showCanvas();
  }
  
  /**
   * Names fill at most visibleRows - 1 rows, keeping one row for Create Game. With visibleRows 8
   * and 12 names: 7 names are added, the 7th is swapped for Enter Name, so 6 names, Enter Name and
   * Create Game fill 8 rows. With exactly 10 names and visibleRows 12 all fit and Enter Name is
   * added; with visibleRows 11 the 10th name is swapped for it. Null names leave only Create Game.
   */
  public final void showInvitations(String[] names) {
    int i = 0;
    previousState = screenState;
    screenState = 22;
    clear();
    this.title = LocalizedStrings.translate("invited");
    inviteCount = 0;
    if (names != null) {
      if (names.length < this.visibleRows - 1) {
        i = names.length;
      } else {
        i = this.visibleRows - 1;
      } 
      for (int row = 0; row < i; row++) {
        addItem(names[row], null, false);
        inviteCount++;
      } 
    } 
    if (names != null && names.length > this.visibleRows - 1) {
      removeItem(i - 1);
      inviteCount--;
      addItem(LocalizedStrings.translate("enter_name"), null, false);
    } 
    if (names != null && names.length == 10)
      if (this.visibleRows - 1 > 10) {
        addItem(LocalizedStrings.translate("enter_name"), null, false);
      } else if (this.visibleRows - 1 == 10) {
        removeItem(i - 1);
        inviteCount--;
        addItem(LocalizedStrings.translate("enter_name"), null, false);
      }  
    addItem(LocalizedStrings.translate("create_game"), null, false);
    setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
    setCommand(new Command(LocalizedStrings.translate("select"), Command.SCREEN, 2));
    this.midlet.showCanvas();
  }
  
  /**
   * As showInvitations but names may use all visibleRows and no Create Game row is added. With
   * visibleRows 8 and 9 names: 8 are added, the 8th is replaced by Enter Name, leaving 7 names.
   */
  public final void showSavedOnServer(String[] names) {
    int i = 0;
    previousState = screenState;
    screenState = 23;
    clear();
    this.title = LocalizedStrings.translate("saved_on_serv");
    inviteCount = 0;
    if (names != null) {
      if (names.length < this.visibleRows) {
        i = names.length;
      } else {
        i = this.visibleRows;
      } 
      for (int row = 0; row < i; row++) {
        addItem(names[row], null, false);
        inviteCount++;
      } 
    } 
    if (names != null && names.length > this.visibleRows) {
      removeItem(i - 1);
      inviteCount--;
      addItem(LocalizedStrings.translate("enter_name"), null, false);
    } 
    if (names != null && names.length == 10)
      if (this.visibleRows > 10) {
        addItem(LocalizedStrings.translate("enter_name"), null, false);
      } else if (this.visibleRows == 10) {
        removeItem(i - 1);
        inviteCount--;
        addItem(LocalizedStrings.translate("enter_name"), null, false);
      }  
    setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
    setCommand(new Command(LocalizedStrings.translate("select"), Command.SCREEN, 2));
    this.midlet.showCanvas();
  }
  
  /**
   * The animation is fixed at the given state and frame; only the blink flag changes over time.
   */
  public final void startTicker(SpriteAnimation animation, int state, int frame) {
    ticker = animation;
    ticker.setState(state);
    ticker.setFrame(frame);
    blinkOn = true;
    if (refreshTask != null)
      refreshTask.cancel(); 
    // toggles the blink flag and repaints once a second
    refreshTask = new TimerTask() {
        private final MainMenu menu = MainMenu.this;
        
        public final void run() {
          MainMenu.blinkOn = !MainMenu.blinkOn;
          menu.repaint();
        }
      };
    // Any exception from creating or scheduling the timer is caught and dropped, leaving no blink
    // task running.
    try {
      if (refreshTimer == null)
        refreshTimer = new Timer();
      refreshTimer.scheduleAtFixedRate(refreshTask, 0L, 1000L);
    } catch (Exception exception) {}
  }
  
  public final void showScreen(int state) {
    // previousState changes only on a real change of state, so rebuilding the same screen
    // (settings after a toggle) keeps the screen Back returns to.
    if (screenState != state) {
      previousState = screenState;
      screenState = state;
    } 
    clear();
    switch (state) {
      case 1:
        // States 1 and 2 set mode 1, 7 sets mode 0, 9 sets mode 2 and 18 sets mode 3, so reaching
        // a menu also picks the mode.
        GameMIDlet.gameMode = 1;
        addItem(LocalizedStrings.translate("singleplayer"), null, false);
        addItem(LocalizedStrings.translate("multiplayer"), null, false);
        addItem(LocalizedStrings.translate("settings"), null, false);
        addItem(LocalizedStrings.translate("instructions"), null, false);
        addItem(LocalizedStrings.translate("recommend"), null, false);
        addItem(LocalizedStrings.translate("about"), null, false);
        setCommand(new Command(LocalizedStrings.translate("exit"), Command.BACK, 1));
        break;
      case 2:
        GameMIDlet.gameMode = 1;
        this.title = LocalizedStrings.translate("singleplayer");
        if (SaveStore.hasSavedState(GameMIDlet.gameMode)) {
          addItem(LocalizedStrings.translate("new_game"), null, false);
          addItem(LocalizedStrings.translate("load_game"), null, false);
          setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
        } else {
          // With no single-player save the list is skipped and a game starts at once (the
          // difficulty list); the return keeps this call from adding commands and showing the
          // canvas after that nested call.
          startNewGame();
          return;
        } 
        break;
      case 3:
        this.title = LocalizedStrings.translate("multiplayer");
        addItem(LocalizedStrings.translate("inet"), null, false);
        addItem(LocalizedStrings.translate("bluetooth"), null, !GameMIDlet.bluetoothSupported);
        addItem(LocalizedStrings.translate("hot_seat"), null, false);
        setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
        break;
      case 4:
        this.title = LocalizedStrings.translate("difficulty");
        addItem(LocalizedStrings.translate("easy"), null, false);
        addItem(LocalizedStrings.translate("hard"), null, false);
        addItem(LocalizedStrings.translate("high_scores"), null, false);
        setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
        break;
      case 5:
        this.title = LocalizedStrings.translate("settings");
        // Row order must match the index switch in commandAction; the player-name row is left out
        // in a game, so Reset moves from index 5 to 4.
        addItem(LocalizedStrings.translate("first_move"), null, false);
        String str3 = LocalizedStrings.translate(SettingsStore.getLanguage());
        addItem(LocalizedStrings.translate("lang") + ":" + str3, null, false);
        String str2 = SettingsStore.describeLevel(SettingsStore.getVolume());
        addItem(LocalizedStrings.translate("sound") + ":" + str2, null, false);
        String str1 = SettingsStore.describeOnOff(SettingsStore.isVibrationOn());
        addItem(LocalizedStrings.translate("vibra") + ":" + str1, null, false);
        if (!OptionListScreen.inGame)
          addItem(LocalizedStrings.translate("player_name"), null, false); 
        addItem(LocalizedStrings.translate("reset"), null, false);
        setLayoutMode(1);
        setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
        break;
      case 6:
        addItem(LocalizedStrings.translate("continue"), null, false);
        addItem(LocalizedStrings.translate("new_game"), null, false);
        addItem(LocalizedStrings.translate("save_game"), null, false);
        if (SaveStore.hasSavedState(GameMIDlet.gameMode))
          addItem(LocalizedStrings.translate("load_game"), null, false); 
        addItem(LocalizedStrings.translate("finish"), null, false);
        setCommand(new Command(LocalizedStrings.translate("more"), Command.BACK, 1));
        break;
      case 7:
        GameMIDlet.gameMode = 0;
        this.title = LocalizedStrings.translate("hot_seat");
        addItem(LocalizedStrings.translate("new_game"), null, false);
        if (SaveStore.hasSavedState(GameMIDlet.gameMode))
          addItem(LocalizedStrings.translate("load_game"), null, false); 
        setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
        break;
      case 8:
        addItem(LocalizedStrings.translate("continue"), null, false);
        addItem(LocalizedStrings.translate("settings"), null, false);
        addItem(LocalizedStrings.translate("instructions"), null, false);
        addItem(LocalizedStrings.translate("recommend"), null, false);
        addItem(LocalizedStrings.translate("about"), null, false);
        setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
        break;
      case 9:
        GameMIDlet.gameMode = 2;
        this.title = LocalizedStrings.translate("bluetooth");
        addItem(LocalizedStrings.translate("create_game"), null, false);
        addItem(LocalizedStrings.translate("join_game"), null, false);
        setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
        break;
      case 11:
        addItem(LocalizedStrings.translate("continue"), null, false);
        addItem(LocalizedStrings.translate("save_game"), null, false);
        if (SaveStore.hasSavedState(GameMIDlet.gameMode))
          addItem(LocalizedStrings.translate("load_game"), null, false); 
        addItem(LocalizedStrings.translate("finish"), null, false);
        setCommand(new Command(LocalizedStrings.translate("more"), Command.BACK, 1));
        break;
      case 12:
        this.title = LocalizedStrings.translate("first_move");
        addItem(LocalizedStrings.translate("player1"), null, false);
        addItem(LocalizedStrings.translate("player2"), null, false);
        addItem(LocalizedStrings.translate("rnd"), null, false);
        // The focus mark starts on the stored level.
        setFocusIndex(GameMIDlet.level);
        setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
        break;
      case 13:
        addItem(LocalizedStrings.translate("continue"), null, false);
        addItem(LocalizedStrings.translate("msgs"), null, false);
        addItem(LocalizedStrings.translate("finish"), null, false);
        setCommand(new Command(LocalizedStrings.translate("more"), Command.BACK, 1));
        break;
      case 18:
        GameMIDlet.gameMode = 3;
        this.title = LocalizedStrings.translate("inet");
        addItem(LocalizedStrings.translate("new_game"), null, false);
        addItem(LocalizedStrings.translate("invited"), null, false);
        addItem(LocalizedStrings.translate("saved_on_serv"), null, false);
        addItem(LocalizedStrings.translate("msgs"), null, false);
        addItem(LocalizedStrings.translate("settings"), null, false);
        setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
        break;
      case 21:
        addItem(LocalizedStrings.translate("adjourn"), null, false);
        addItem(LocalizedStrings.translate("msgs"), null, false);
        addItem(LocalizedStrings.translate("settings"), null, false);
        addItem(LocalizedStrings.translate("instructions"), null, false);
        addItem(LocalizedStrings.translate("recommend"), null, false);
        addItem(LocalizedStrings.translate("about"), null, false);
        setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
        break;
      case 22:
        // State 22 has no list of its own here; it rebuilds the inet screen, which leaves 22 as
        // previous state.
        showScreen(18);
        break;
      case 26:
        this.title = LocalizedStrings.translate("contact_list");
        String[] contacts = ChatStore.getContactNames();
        for (int i = 0; i < contacts.length; i++)
          addItem(contacts[i], null, false); 
        setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
        setCommand(new Command(LocalizedStrings.translate("new_msg2"), Command.SCREEN, 1));
        break;
    } 
    // Every state built here also gets a Select command.
    setCommand(new Command(LocalizedStrings.translate("select"), Command.SCREEN, 2));
    setLayoutMode(1);
    reset();
    // on the difficulty screen, preselect the current difficulty
    if (state == 4) {
      this.itemCount = 0;
      // Difficulty 1 or 2 maps to row 0 or 1.
      select(GameMIDlet.difficulty - 1, true);
    } 
    this.midlet.showCanvas();
  }
}
