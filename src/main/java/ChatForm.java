/*
 * Drives one Form whose items and commands change with a shared static mode: login, opponent name,
 * server settings, terms agreement, chat log, message writing, template list and new-message
 * entry. The constructor builds the first layout from newMode. Later, showChatLog, openChat,
 * showShablons, showWriteScreen, openWriteTo and showNewMessage each set mode and rebuild the
 * commands, and commandAction dispatches each command on that mode. User name, password, host,
 * port and opponent name live in five records of the "user.db" record store, which is opened and
 * closed around every access. Fields are static, so each new ChatForm replaces the fields that
 * earlier instances used.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.lanlatix.utils.MiscUtils;

public final class ChatForm extends Form implements CommandListener {

	// form mode
	protected static int mode = 1;
	
	/**
	 * Non-null only between openStore and closeStore, because every read or write reopens the
	 * store.
	 */
	private static RecordStore recordStore = null;
	
	// reference to parent application
	protected static GameMIDlet midlet;

	// login fields 
	private static TextField userField;
	static TextField nickField;
	private static TextField passField;
	public static TextField hostField;
	public static TextField portField;

	// chat contact name field
	protected static TextField nameField;

	/**
	 * Its single entry, when checked, makes submitLogin send request code 7 (register) instead of
	 * 6 (login).
	 */
	private static ChoiceGroup registerChoice;

	// command objects 
	private Command okCommand;
	private Command backCommand;
	private Command writeCommand;
	private Command saveContactCommand;
	private Command cleanLogCommand;
	private Command sendCommand;
	private Command shablonsCommand;
	private Command delContactCommand;

	// message input box
	protected static TextBox messageBox = new TextBox("", "", 255, TextField.ANY);
	
	// shablons - predefined chat messages
	private static List shablonList;
	
	// terms of use agreement 
	private static ChoiceGroup agreeChoice;
	
	// message field
	private static TextField messageField;
	
	// previous screen on back command
	private int returnState = MainMenu.screenState;
	
	

	
	/**
	 * Modes 2 and 3 share one layout and differ only in what OK does. A mode outside the switch
	 * leaves the form holding nothing but the OK and Back commands.
	 */
	public ChatForm( GameMIDlet m, int newMode, String title ) {
		
		super(title);		
		midlet = m;
		mode = newMode;
			
		switch ( mode ) {
		case 1: createLoginForm();
        break;
		
		case 2: createOpponentForm();
        break;
		
		case 3: createOpponentForm();
        break;
		
		case 4: createServerFields( true );
        break;
		
		case 10: createAgreementForm();
        break;
        
		}
		
		okCommand = new Command("OK", Command.OK, 1);
		backCommand = new Command( LocalizedStrings.translate("back"), Command.BACK, 2);
		// the emulator's removeCommand fails on null: until createCommands makes them, the others stand as Back
		writeCommand = saveContactCommand = cleanLogCommand = sendCommand = shablonsCommand = delContactCommand = backCommand;
		
		// Only OK and Back exist on the form at first. The chat commands are attached later, after
		// createCommands gives them their own instances.
		this.addCommand(okCommand);
		this.addCommand(backCommand);
		this.setCommandListener( this );
	}

	/**
	 * Uses its own Form and listener rather than this form's modes. The field is prefilled with
	 * the current player name and capped at 8 characters, and NickPromptListener does the
	 * validation.
	 */
	public final void showNickPrompt() {
		
		Form nickPrompt = new Form( LocalizedStrings.translate("player_name") );
		
		nickPrompt.append( LocalizedStrings.translate("badname") );
		
		nickField = new TextField( 
			LocalizedStrings.translate("hs_name"), 
			GameMIDlet.playerName, 
			8, TextField.URL);
		
		nickPrompt.append(nickField);
		
		Command backCmd = new Command(LocalizedStrings.translate("cancel"), Command.CANCEL, 1);
		Command okCmd = new Command("OK", Command.OK, 1);
		nickPrompt.addCommand(okCmd);
		nickPrompt.addCommand(backCmd);

		nickPrompt.setCommandListener( new NickPromptListener( this, backCmd, okCmd ) );

		GameMIDlet.display.setCurrent( nickPrompt );
	}
	
	
	/**
	 * User name and password are prefilled from records 1 and 2. Any exception is logged and
	 * leaves whatever items were already appended.
	 */
	private void createLoginForm() {
		try {
			append( LocalizedStrings.translate("reg_warn") );
			
			append( LocalizedStrings.translate("login_text") );
		
		
		userField = new TextField( 
			LocalizedStrings.translate("u_name"), 
			getUserData( 1 ), 
			8, TextField.URL);
		
		passField = new TextField( 
			LocalizedStrings.translate("pswd"), 
			getUserData( 2 ), 
			10, TextField.PASSWORD );
			
		registerChoice = new ChoiceGroup( null, ChoiceGroup.MULTIPLE);
		
		registerChoice.append( 
			LocalizedStrings.translate("reg_new_u"), 
			null );
		
		append( userField );
		append( passField );
		append( registerChoice );
		
		// Host and port fields are built but not appended, so submitLogin can still read them and
		// saveLoginData can still store them.
		createServerFields( false );
		
		} catch ( Exception ex ) {
			MessageBox.appendLog( "CreateLoginForm failed - " + ex.toString() );
		}		
	}
	
	
	/**
	 * The name field starts empty rather than prefilled from record 5. This also switches the
	 * display to the midlet's formScreen.
	 */
	private void createOpponentForm() {

		nameField = new TextField( 
			LocalizedStrings.translate("opp_desc"), 
			"", 
			8, TextField.URL);
		
		append( nameField );
		GameMIDlet.display.setCurrent( midlet.formScreen );
	}
		
		
	/**
	 * Checks run in this order: empty user or password, then the host and port defaults, then the
	 * character rules on the user name. Only after all of them does it build the URL and send the
	 * request.
	 */
	public final void submitLogin() {

		if ( userField.size() == 0 || passField.size() == 0 ) {
			
			new MessageBox( 
					GameMIDlet.display, 
					LocalizedStrings.translate("error"),
					LocalizedStrings.translate("badlogin")
					);
			return;
		}
		
		// If either field is empty, both are reset to the defaults, which also overwrites a
		// non-empty one.
		if ( hostField.size() == 0 || portField.size() == 0 ) {
			hostField.setString("chat.host.example");
			portField.setString("6077");
		}
		
		// validate user login
		if ( !isValidName( userField.getString() ) ) {
			new MessageBox( 
					GameMIDlet.display, 
					LocalizedStrings.translate("error"),
					LocalizedStrings.translate("badname")
					);
			return;
		}	
				
		try {

			String url = "socket://";
			url += hostField.getString();
			url += ":";
			url += portField.getString();
			
			
			
			if ( registerChoice.isSelected(0) ) {
				// new user registration
				((ErrorReporter)midlet.connection).sendRequest(
						7, url, userField.getString(), passField.getString() );

			} else {
				// regular login
				((ErrorReporter)midlet.connection).sendRequest(
						6, url, userField.getString(), passField.getString() );
			
			}
		} catch ( IOException ioex ) {
			
			// On a connection failure the listener's midlet link is cleared before the error is
			// shown and this form comes back.
			if ( ((ErrorReporter)midlet.connection).listener != null ) {
				(((ErrorReporter)midlet.connection).listener).setMidlet( null );
			}
			new MessageBox( 
					GameMIDlet.display, 
					LocalizedStrings.translate("error"),
					LocalizedStrings.translate("con_error")
					+ ": " + ioex.toString()
					);		
			GameMIDlet.display.setCurrent( this );

		}		
	}
	
		
	/**
	 * openStore guarantees five records, so the count test passes and record IDs 1 to 4 are the
	 * user, password, host and port slots seeded there.
	 */
	public final void saveLoginData() throws RecordStoreException, java.io.IOException {
		openStore();
		if ( recordStore.getNumRecords() > 0 ) {
			
			byte[]	data;
			
			data = MiscUtils.toUtfBytes( userField.getString() );
			recordStore.setRecord( 1, data, 0, data.length );

			data = MiscUtils.toUtfBytes( passField.getString() );
			recordStore.setRecord( 2, data, 0, data.length );
			
			data = MiscUtils.toUtfBytes( hostField.getString() );
			recordStore.setRecord( 3, data, 0, data.length );
			
			data = MiscUtils.toUtfBytes( portField.getString() );
			recordStore.setRecord( 4, data, 0, data.length );			
		}
		
		closeStore();
	}

	
	/**
	 * Record 5 holds the opponent name.
	 */
	public final void saveOpponentName() throws RecordStoreException, java.io.IOException {
		openStore();
		if ( recordStore.getNumRecords() > 0 ) {
			byte[]	data = MiscUtils.toUtfBytes( nameField.getString() );
			recordStore.setRecord( 5, data, 0, data.length );
		}
		closeStore();		
	}
	
	
	// index - 1 for username, 2 - for password, 3 - host, 4 - port, 5 - opponent name
	public final String getUserData( int index ) {
		
		// Starts empty, so an empty store or any failure yields "". Each call opens and closes the
		// store once, so building the login form reopens it four times.
		String data = new String();
		
		try {
			openStore();
			if ( recordStore.getNumRecords() != 0 ) {				
				data = MiscUtils.fromUtfBytes( recordStore.getRecord(index) );				
			}
			closeStore();
		} catch ( RecordStoreException ex ) {
			return "";
		} catch ( Exception e ) {
			MessageBox.appendLog( "getUserData failed - " + e.toString() );
			return "";
		}
		
		return data;
	}
	
	
	/**
	 * Opens or creates "user.db" on demand. A store with no records is seeded with five: empty
	 * user, empty password, default host, default port and empty opponent name. In a fresh store
	 * these get IDs 1 to 5, the indexes getUserData and the save methods use.
	 */
	private static void openStore() throws RecordStoreException, java.io.IOException {
		if ( recordStore == null ) {
			recordStore = RecordStore.openRecordStore("user.db", true );
		}
		
		if ( recordStore.getNumRecords() == 0 ) {
			
			byte[]	data;
			data = MiscUtils.toUtfBytes("");
			
			// add user and password fields
			recordStore.addRecord( data, 0, data.length );
			recordStore.addRecord( data, 0, data.length );
			
			// If the conversion throws NullPointerException, data keeps the empty bytes from
			// before, so a record is still added and the five slots stay aligned.
			try {
				data = MiscUtils.toUtfBytes("chat.host.example");
			} catch ( NullPointerException ex ) {	}			
			recordStore.addRecord( data, 0, data.length );
			
			try {
				data = MiscUtils.toUtfBytes("6077");
			} catch ( NullPointerException ex ) {	}
			recordStore.addRecord( data, 0, data.length );
			
			data = MiscUtils.toUtfBytes("");
			recordStore.addRecord( data, 0, data.length );
		}
	}
	
	
	/**
	 * Clearing the reference makes the next openStore open the store again.
	 */
	private static void closeStore() throws RecordStoreException {
		if ( recordStore != null ) {
			recordStore.closeRecordStore();
			recordStore = null;
		}
	}

	
	/**
	 * Accepts only ASCII letters, digits and '-', and stops at the first other character. For
	 * example, "AB-1" gives true, while "A_B" gives false at index 1. The first character is read
	 * before any length test, so callers check for an empty string first.
	 */
	public static boolean isValidName( String username ) {
		
		boolean correct = true;
		int i = 0;
		
		do {
			if ( username.charAt(i) != '-' && (username.charAt(i) < '0' || username.charAt(i) > '9') 
					&& (username.charAt(i) < 'A' || username.charAt(i) > 'Z') 
						&& (username.charAt(i) < 'a' || username.charAt(i) > 'z')) {
				correct = false;
			} 
			i++;
		} while (i < username.length() && correct == true);
				
		return correct;
	}

	
	/**
	 * The OK work runs on a new thread, so network and record store calls stay out of the UI
	 * callback. Exceptions inside that thread are dropped.
	 */
	public final void commandAction(final Command c, final Displayable d) {
		
		// OK command
		if ( c == okCommand ) {
			Thread sflusher = new Thread() {

				public final void run() {
			try {

				switch ( mode ) {
				case 1:		
					submitLogin();
				break;

				// Mode 2 always asks the midlet to save. A valid non-empty name is also stored as
				// the opponent first, while an invalid one aborts.
				case 2:
					if ( nameField.size() > 0 ) {
						
						if ( !isValidName( nameField.getString() ) ) {
							new MessageBox( 
									GameMIDlet.display, 
									LocalizedStrings.translate("error"),
									LocalizedStrings.translate("badname")
									);
							return;
						}						
						
						ErrorReporter.opponentName = nameField.getString();						
						try {
							saveOpponentName();
						} catch ( RecordStoreException ex ) {
						} catch ( java.io.IOException iex ) { }
					}
					midlet.requestSave();
				break;

				// Unlike mode 2, mode 3 asks the midlet to load only when a valid name was
				// entered.
				case 3:
					if ( nameField.size() > 0 ) {
						
						if ( !isValidName( nameField.getString() ) ) {
							new MessageBox( 
									GameMIDlet.display, 
									LocalizedStrings.translate("error"),
									LocalizedStrings.translate("badname")
									);
							return;
						}						
						
						ErrorReporter.opponentName = nameField.getString();
						try {
							saveOpponentName();
						} catch ( RecordStoreException ex ) {
						} catch ( java.io.IOException iex ) { }
						midlet.requestLoad();
					}
				break;

				case 4:
					// The same default host and port fallback as submitLogin, applied before the
					// values are stored.
					if ( hostField.size() == 0 || portField.size() == 0 ) {
						hostField.setString("chat.host.example");
						portField.setString("6077");
					}

					try {
						saveServerSettings();
					} catch ( RecordStoreException ex ) {
					} catch ( java.io.IOException iex ) { }
					
					midlet.gameCanvas.showScreen( 18 );
				break;
				
				// In the chat log, the BACK-typed command is okCommand (see showChatLog and
				// openChat), so leaving the log is handled here.
				case 5:

					switch ( GameMIDlet.gameMode ) {

					case 2:


						GameMIDlet.showBoard();

					break;
					default:
						midlet.onAction( MainMenu.screenState );
					break;
					}
					
				break;

				case 6:
					openChat( ChatStore.currentContact );
				break;
					
				case 7:
					if ( messageBox.size() == 0 ) {
						new MessageBox( 
								GameMIDlet.display, 
								LocalizedStrings.translate("error"),
								LocalizedStrings.translate("badnick")
								);
						return;
					}
					
					// The text is uppercased and written back before validation, so the contact is
					// stored and shown in upper case.
					messageBox.setString( messageBox.getString().toUpperCase() );
					if ( !isValidName( messageBox.getString() ) ) {
						new MessageBox( 
								GameMIDlet.display, 
								LocalizedStrings.translate("error"),
								LocalizedStrings.translate("badname")
								);
						return;
					}
					
					// The contact is added with status 1, and openChat offers Save contact only
					// for status 0, so contacts added here never show that command.
					ChatStore.addContact( messageBox.getString(), (byte)1 );
					ChatStore.currentContact = ChatStore.getContactId( messageBox.getString() );					
					midlet.gameCanvas.showScreen( 26 );
				break;
				
				case 10:
					if ( getAgreeChoice().isSelected(0) ) {
						midlet.showLogin();
					} else {
						midlet.onBackKey();
					}						
				break;
				
				}				
			} catch ( Exception ex ) { };				
				} };
				sflusher.start();
				
		} else if ( c == backCommand ) {
			
			switch ( mode ) {

			// Mode 5 has no backCommand on screen, and its back navigation goes through the OK
			// branch instead.
			case 5:
				return;
			
			case 6:
				// If the current contact still exists, Back returns to its chat. Otherwise it goes
				// to the chat log in game mode 2, or to screen 26.
				if ( ChatStore.hasContact( ChatStore.currentContact ) ) {
					openChat( ChatStore.currentContact);
					return;
				}				
				
				switch ( GameMIDlet.gameMode ) {
				case 2:
					showChatLog();
				break;
				
				default:	
					midlet.gameCanvas.showScreen( 26 );
				break;
				}
				
			break;
			
			case 7:
			case 8:
				midlet.gameCanvas.showScreen( 26 );
			break;
			
			case 9:
				switch ( GameMIDlet.gameMode ) {
				case 2:
					showChatLog();
				break;
				
				default:	
					openChat( ChatStore.currentContact);
				break;
				}
				
			break;
			
			case 10:
				midlet.onBackKey();
			break;
			
			default:
				midlet.gameCanvas.showScreen( returnState );
			break;
			
			}
			
		} else if ( c == writeCommand ) {

			// Game mode 2 opens a blank write box. Other modes write to the contact picked by
			// ChatStore.selectContact.
			switch ( GameMIDlet.gameMode ) {
			
			case 2:
				showWriteScreen();
			break;
			
			default:
				openWriteTo( ChatStore.getContact( ChatStore.selectContact() ).name );
			break;
			}
					
		} else if ( c == saveContactCommand ) {

			ChatStore.saveContact();
			openChat( ChatStore.currentContact);
			
		} else if ( c == sendCommand ) {
				
			// Each send stores the text in ChatStore.outgoingMessage, sets pendingAction 2 and
			// starts a connection. Modes 6 and 7 send the write box, mode 9 sends the chosen
			// template, and mode 8 and any other mode use the name and message form.
			switch ( mode ) {
			case 6:
			case 7:
				ChatStore.outgoingMessage = messageBox.getString();
				GameMIDlet.pendingAction = 2;
				midlet.startConnect();				
			break;				
			case 9:				
				ChatStore.outgoingMessage = ChatStore.getTemplate( 83, shablonList.getSelectedIndex() );
				GameMIDlet.pendingAction = 2;
				midlet.startConnect();				
			break;

			default:
				Thread flusher = new Thread() {
					public final void run() {
					try {
						if ( nameField.size() == 0 ) {
							new MessageBox( 
									GameMIDlet.display, 
									LocalizedStrings.translate("error"),
									LocalizedStrings.translate("badlogin")
									);
							return;
						}
					
						// The name is uppercased before validation and before the comparison with
						// playerName, so the match is made on the upper-case form.
						nameField.setString( nameField.getString().toUpperCase() );
						if ( !isValidName( nameField.getString() ) ) {
							new MessageBox( 
									GameMIDlet.display, 
									LocalizedStrings.translate("error"),
									LocalizedStrings.translate("badname")
									);
							return;
						}

						// disallow write to yourself
						if ( nameField.getString().equals( GameMIDlet.playerName ) ) {
							new MessageBox( 
									GameMIDlet.display, 
									LocalizedStrings.translate("error"),
									"Do not write to yourself!"
									);
							return;
						}

						// The recipient becomes a contact before sending, and currentContact
						// points at it.
						ChatStore.addContact( nameField.getString(), (byte)1 );
						ChatStore.currentContact = ChatStore.getContactId( nameField.getString() );
						
						ChatStore.outgoingMessage = getMessageField().getString();
						
						GameMIDlet.pendingAction = 2;						
						midlet.startConnect();
					} catch ( Exception ex ) { }				
					};
				};
				flusher.start();
			}
		
		} else if ( c == shablonsCommand ) {
			
			showShablons();
		
		} else if ( c == cleanLogCommand ) {

			ChatStore.clearHistory( ChatStore.currentContact );
			openChat( ChatStore.currentContact);
			
		} else if ( c == delContactCommand ) {
			
			ChatStore.selectedContact = ChatStore.selectContact(); 
			ChatStore.deleteContact( ChatStore.selectedContact);
			
			midlet.gameCanvas.showScreen( 26 );

		} else if ( c == List.SELECT_COMMAND ) {
			
			switch ( mode ) {
			case 9:
				commandAction( sendCommand, this );
			break;
			}
			
		}
	}

	
	/**
	 * Both fields are always created, so login and mode 4 can read them. They are shown only when
	 * the flag is true. The port takes at most 5 decimal digits.
	 */
	private void createServerFields( boolean sendNickField ) {
		hostField = new TextField( 
				LocalizedStrings.translate("serverA"), 
				getUserData( 3 ), 
				64, TextField.URL );

		portField = new TextField( 
				LocalizedStrings.translate("port"), 
				getUserData( 4 ), 
				5, TextField.DECIMAL );
		
		if ( sendNickField ) {
			append( hostField );
			append( portField );
		}
	}
	
	
	/**
	 * Writes only records 3 and 4, leaving the login and opponent slots as they were.
	 */
	public final void saveServerSettings() throws RecordStoreException, java.io.IOException {
		openStore();
		if ( recordStore.getNumRecords() > 0 ) {
			
			byte[]	data;
			
			data = MiscUtils.toUtfBytes( hostField.getString() );
			recordStore.setRecord( 3, data, 0, data.length );
			
			data = MiscUtils.toUtfBytes( portField.getString() );
			recordStore.setRecord( 4, data, 0, data.length );			
		}		
		closeStore();
	}

	
	protected final void addLogLine( String nick, String msg ) {
		
		// Inserting at index 0 puts the newest line at the top, the same order that showChatLog
		// and openChat produce.
		insert( 0, new StringItem(
				null,
				nick + " " + msg + "\n"));		
	}
	
	
	protected final void addLogEntry( String nick, String msg ) {
		// Builds the same line as addLogLine and also inserts it at the top.
		insert( 0, new StringItem(
				null,
				nick + " " + msg + "\n"));		
	}
	
	
	/**
	 * The log is walked from the last element to the first, so the newest message is appended
	 * first. Lines get the own user name or the contact name depending on direction.
	 */
	public final void showChatLog() {
		
		MainMenu.ticker = null;
		mode = 5;
		
		deleteAll();
		this.setTitle( LocalizedStrings.translate("bt_chat") );
		
		String line = null;
		
		// scan message log
		for ( int i = ChatStore.messageLog.size() - 1; i >= 0; i-- ) {
			ChatMessage msg = (ChatMessage)ChatStore.messageLog.elementAt(i);
			
			if ( msg.outgoing ) {
				line = ServerSession.userName + " " + msg.text + "\n";
			} else {

				// put contact name and message to chat log
				line =  ChatStore.getContact( msg.contactId ).name + " " + msg.text + "\n";
			}
			append( line );
		}

		removeAllCommands();
		// OK is recreated with a Back label and BACK type, so pressing it runs the mode 5 branch
		// of the OK handler.
		okCommand = new Command( LocalizedStrings.translate("back"), Command.BACK, 1);
		createCommands();
		
		this.addCommand(okCommand);
		this.addCommand(writeCommand );
		
		this.addCommand(shablonsCommand );
		
		GameMIDlet.display.setCurrent( this );
	}
	
	
	protected final void openChat( int id ) {		

		try {
			String peerName =  ChatStore.getContact(id).name;

			ChatStore.currentContact = id;        	
			Vector history = ChatStore.getHistory( id );
			// Vector.removeElement matches by equals, so a new Integer with the same id removes
			// the unread entry. The ticker is cleared only when no unread contacts remain.
			ChatStore.unreadContacts.removeElement( new Integer(id) );
			if ( ChatStore.unreadContacts.isEmpty() ) { 				
				MainMenu.ticker = null;
			}

	        mode = 5;
			
			deleteAll();
			this.setTitle( peerName );
			
			String line = null;
			
			// scan message log
			for ( int i = history.size() - 1; i >= 0; i-- ) {
				ChatMessage msg = (ChatMessage)history.elementAt(i);
				
				if ( msg.outgoing ) {
					line = ServerSession.userName + " " + msg.text + "\n";
				} else {

					// put contact name and message to chat log
					line =  peerName + " " + msg.text + "\n";
				}
				append( line );
			}

			removeAllCommands();
			okCommand = new Command( LocalizedStrings.translate("back"), Command.BACK, 1);		
			createCommands();
			
			this.addCommand(okCommand );
			this.addCommand(writeCommand );
			this.addCommand(shablonsCommand );
			
			this.addCommand(cleanLogCommand );
			this.addCommand(delContactCommand );
			
			// Save contact is offered only for contacts with status 0.
			if ( ChatStore.getContact(id).status == (byte)0 ) {
				this.addCommand(saveContactCommand );
			}		
			
			GameMIDlet.display.setCurrent( this );

		} catch ( Exception ex ) {
			new MessageBox( GameMIDlet.display, "setMSgLOG.EXCEPTION", ex.toString() );
		}
	}
	
	
	/**
	 * Removes every command from both this form and messageBox. Removal matches by instance, so
	 * this must run before createCommands replaces the references, or the old instances would stay
	 * attached.
	 */
	private void removeAllCommands() {
		
		this.removeCommand(backCommand );
		this.removeCommand(okCommand );
		this.removeCommand(writeCommand );
		this.removeCommand(saveContactCommand );
		this.removeCommand(cleanLogCommand );
		this.removeCommand(sendCommand );
		this.removeCommand(shablonsCommand );
		this.removeCommand(delContactCommand );
		
		messageBox.removeCommand(backCommand );
		messageBox.removeCommand(okCommand );
		messageBox.removeCommand(writeCommand );
		messageBox.removeCommand(saveContactCommand );
		messageBox.removeCommand(cleanLogCommand );
		messageBox.removeCommand(sendCommand );
		messageBox.removeCommand(shablonsCommand );
		messageBox.removeCommand(delContactCommand );
	}
	
	
	private void createCommands() {
		// Clears the current instances first, for the reason given on removeAllCommands.
		removeAllCommands();
		writeCommand =  new Command( LocalizedStrings.translate("write"), Command.ITEM, 2);
		saveContactCommand = new Command( LocalizedStrings.translate("save_contact"), Command.SCREEN, 2);
		cleanLogCommand = new Command( LocalizedStrings.translate("clean_log"), Command.SCREEN, 2);
		sendCommand = new Command( LocalizedStrings.translate("send"), Command.OK, 1);
		shablonsCommand = new Command( LocalizedStrings.translate("shablons"), Command.SCREEN, 1);
		delContactCommand = new Command( LocalizedStrings.translate("del_contact"), Command.SCREEN, 1);
	}

	
	/**
	 * Rebuilds the commands, then shows a new list of nine entries read from the keys "shablon0"
	 * to "shablon8". This form is the list's listener, so both Send and a selection arrive in mode
	 * 9.
	 */
	private void showShablons() {
		mode = 9;
		deleteAll();
		removeAllCommands();
		createCommands();
		
		shablonList = new List( LocalizedStrings.translate("shablons"), List.IMPLICIT);  

		for ( int i = 0; i < 9; i++ ) {			
			shablonList.append( 
					LocalizedStrings.translate("shablon" + i),					 
					null);
		}
		
		shablonList.addCommand(backCommand);
		shablonList.addCommand(sendCommand);
		shablonList.setCommandListener(this);		
		GameMIDlet.display.setCurrent( shablonList );
	}
	
	
	/**
	 * Commands are removed before messageBox is replaced, so they come off the old box.
	 * backCommand is recreated here with priority 1.
	 */
	private void showWriteScreen() {
		mode = 6;
		removeAllCommands();

		messageBox = new TextBox( 
				LocalizedStrings.translate("write_to") + " ",
				"", 255, TextField.ANY);
		
		messageBox.setCommandListener( this );
		
		backCommand = new Command( LocalizedStrings.translate("back"), Command.BACK, 1);
		
		createCommands();
		
		messageBox.addCommand(sendCommand);
		messageBox.addCommand(backCommand);
		messageBox.addCommand(shablonsCommand );
		
		GameMIDlet.display.setCurrent( messageBox );		
	}
	
	
	/**
	 * currentContact is set from the nick first, so Send, and Back through its mode 6 check, both
	 * refer to this contact.
	 */
	protected final void openWriteTo( final String nick ) {
		
		ChatStore.currentContact = ChatStore.getContactId( nick );
        
        mode = 6;
        removeAllCommands();

		messageBox = new TextBox( 
				LocalizedStrings.translate("write_to") + " " + nick,
				"", 255, TextField.ANY);
		
		backCommand = new Command( LocalizedStrings.translate("back"), Command.BACK, 1);
		
		createCommands();
		
		messageBox.addCommand(sendCommand );
		messageBox.addCommand(backCommand );
		messageBox.addCommand(shablonsCommand );
		messageBox.setCommandListener(this);	
		
		GameMIDlet.display.setCurrent( messageBox );
	}
	
		
	/**
	 * In mode 10, OK opens the login only if this box is checked, and otherwise acts like Back.
	 */
	private void createAgreementForm() {
		try {
			append( LocalizedStrings.translate("agree_txt") );
		
			agreeChoice = new ChoiceGroup( null, ChoiceGroup.MULTIPLE);		
			agreeChoice.append( 
				LocalizedStrings.translate("agree_cnfrm"), 
				null );
			
			append( agreeChoice );		
			
		} catch ( Exception ex ) {
			MessageBox.appendLog( "CreateAgreementForm failed - " + ex.toString() );
		}		
	}
	
	/**
	 * Mode 8 sends through the default branch of the Send handler, which validates the name on its
	 * own thread. Back from here goes to screen 26.
	 */
	protected final void showNewMessage() {
		mode = 8;
		
		deleteAll();
		removeAllCommands();
		this.setTitle( LocalizedStrings.translate("new_msg") );
		
		nameField = new TextField( 
				LocalizedStrings.translate("name") + ":", 
				null, 
				8, TextField.URL);
		
		messageField = new TextField( 
				LocalizedStrings.translate("message") + ":", 
				null, 
				255, TextField.ANY);
		
		backCommand = new Command( 
			LocalizedStrings.translate("back"), Command.BACK, 1);

			createCommands();
			addCommand( sendCommand );
			addCommand( backCommand );

			append( nameField );
			append( messageField );

			GameMIDlet.display.setCurrent( this );
		}

	/**
	 * @return the agreeChoice
	 */
	static ChoiceGroup getAgreeChoice() {
		return agreeChoice;
	}

	/**
	 * @return the messageField
	 */
	static TextField getMessageField() {
		return messageField;
	}
}
