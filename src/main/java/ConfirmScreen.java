import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * <code>ConfirmScreen</code> provides the yes-or-no alternatives for the
 * immediate game operations.
 */
public final class ConfirmScreen extends TextPageCanvas
                                 implements CommandListener
{
    private GameMIDlet midlet;
    // message type
    private int mode;
    
    /**
     * Creates a yes-or-no message with the specified type. The screen
     * dimensions are assumed to be known.
     * @param mode message type
     * @param midlet MIDlet instance handling the chosen action
     */
    public ConfirmScreen(int mode, GameMIDlet midlet)
    {
        // No title is passed up; the heading chosen below is stored as an item instead.
        super(null);
        
        this.midlet = midlet;
        this.mode = mode;
        // depending on the message type, set the header text
        switch(mode)
        {
            // A mode outside 0 to 6 leaves title null, so addItem below adds no item.
            case 0:
                title = LocalizedStrings.translate("enable_sound");
                break;
            case 1:
                title = LocalizedStrings.translate("exit_current");
                break;
            case 2:
                title = LocalizedStrings.translate("exit_midlet");
                break;
            case 3:
                title = LocalizedStrings.translate("adjourn_conf");
                break;
            case 4:
                title = LocalizedStrings.translate("reset_set");
                break;
            case 5:
                title = LocalizedStrings.translate("reg_update_t");
                break;
            case 6:
                title = LocalizedStrings.translate("crit_update_t");
                break;
        }
        
        addItem(title, null, false);
        // The heading now lives only in the item list, and the title field is cleared.
        title = null;
        
        alignment = 2;
        
        // add soft commands
        setCommand(new Command(LocalizedStrings.translate("no"), Command.SCREEN, 2));
        setCommand(new Command(LocalizedStrings.translate("yes"), Command.BACK, 1));
    }
    
    /**
     * User interface interaction handler invoked upon pressing any of the soft
     * command keys. This implementation handles the soft buttons available for
     * this screen.
     * @param command command selected from the <i>command menu</i>
     * @param canvas current display
     * @see javax.microedition.lcdui.CommandListener
     */
    public final void commandAction(Command command, Displayable canvas)
    {
        int volume;
        switch(mode)
        {
            // Yes keeps the stored volume; no stores zero and mutes every player.
            case 0:
                if(command == leftCommand)
                {
                    volume = SettingsStore.getVolume();
                    SoundManager.setVolume(volume);
                    midlet.gameCanvas.showScreen(1);
                }
                else if(command == rightCommand)
                {
                    SettingsStore.setVolume(0);
                    SoundManager.setVolume(0);
                    midlet.gameCanvas.showScreen(1);
                }
                break;
            // Modes 3 and 1 share the same yes/no handling.
            case 3:
            case 1:
                if(command == leftCommand)
                    midlet.quitGame();
                else if(command == rightCommand)
                    midlet.showCanvas();
                break;
            case 2:
                if(command == leftCommand)
                    midlet.exitApp();
                else if(command == rightCommand)
                    midlet.showCanvas();
                break;
            case 4:
                // Only yes clears the stores, but screen 5 is shown for either key.
                if(command == leftCommand)
                    GameMIDlet.cleanupStores();
                midlet.gameCanvas.showScreen(5);
                break;
            case 5:
            	if (command == leftCommand)
            	{
                    midlet.openUrl();
            	}
            	else if (command == rightCommand)
            	{
            		((ServerSession)midlet.connection).startTimeoutWatch();
            	}
            	break;
            case 6:
            	if (command == leftCommand)
            	{
                    midlet.openUrl();
            	}
            	else if (command == rightCommand)
            	{
                            // After closing, only game modes 1 and 3 change the screen; any other
                            // mode leaves the display as it is.
                            midlet.connection.close();
                            switch (GameMIDlet.gameMode)
                            {
                        case 1:
                        if (OptionListScreen.inGame) 
                        {
                            GameMIDlet.showBoard();
                        }
                        else 
                        {
                            midlet.gameCanvas.showScreen(2);
                        }
                        break;
                        case 3:
                        midlet.gameCanvas.showScreen(18);
                        break;
                            }
                }
            	break;
        }
    }
}
