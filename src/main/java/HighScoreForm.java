import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * <code>HighScoreForm</code> provides an interface for recording the user
 * name.
 */
public final class HighScoreForm extends Form
                                 implements CommandListener
{
    private GameMIDlet midlet;
    // score achieved by the player
    private static int score;
    private TextField nameField;
    
    /**
     * Creates a new high score form with the specified name and score.
     * @param midlet MIDlet that records the score
     * @param name initial player name
     * @param score score achieved
     */
    public HighScoreForm(GameMIDlet midlet, String name, int score)
    {
        super(LocalizedStrings.translate("congrat"));

        this.midlet = midlet;
        HighScoreForm.score = score;
        append(LocalizedStrings.translate("hs_title") + "\n   " + score);
        nameField = new TextField(LocalizedStrings.translate("hs_name"),
                                  name, 8, TextField.URL);
        append(nameField);
        addCommand(new Command(LocalizedStrings.translate("ok"), Command.CANCEL, 1));
        setCommandListener(this);
    }
    
    /**
     * Records the entered name, in upper case, together with the score.
     */
    public final void commandAction(Command command, Displayable d)
    {
        midlet.recordScore(nameField.getString().toUpperCase(), score);
    }
}
