/*
 * Handles the nick prompt built by ChatForm.showNickPrompt. Cancel returns to the game canvas. OK
 * checks ChatForm.nickField on a new thread and, if it passes, stores the uppercased name through
 * setPlayerName.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class NickPromptListener implements CommandListener {

	private final Command cancelCommand;
	private final Command okCommand;
	
	NickPromptListener( ChatForm c, Command backCmd, Command okCmd ) {
		cancelCommand = backCmd;
		okCommand = okCmd;		
	}
	
	public final void commandAction( final Command c, final Displayable d ) {
		
		if ( c == cancelCommand ) {
			ChatForm.midlet.showCanvas();
		} else if ( c == okCommand ) {

			Thread nameCheck = new Thread() {
				public final void run() {					
					// The empty check comes first because isValidName reads the first character
					// before testing the length. Both cases pass validation, and only the stored
					// name is uppercased.
					if ( ChatForm.nickField.size() == 0 ) {
						new MessageBox( 
								GameMIDlet.display, 
								LocalizedStrings.translate("error"), 
								LocalizedStrings.translate("badnick")
								);
						return;
					}
					
					if ( !ChatForm.isValidName( ChatForm.nickField.getString() ) ) {
						new MessageBox( 
								GameMIDlet.display, 
								LocalizedStrings.translate("error"), 
								LocalizedStrings.translate("badname")
								);
						return;
					}

					ChatForm.midlet.setPlayerName( 
							ChatForm.nickField.getString().toUpperCase() );
					}					
			};
			nameCheck.start();
		}
	}
}
