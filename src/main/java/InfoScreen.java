/*
 * Scrolling text page with an optional back command and an optional link command. The back command
 * normally returns to the menu canvas.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class InfoScreen extends TextPageCanvas
  implements CommandListener
{
  public GameMIDlet owner;

  public InfoScreen(GameMIDlet midlet, String title, String text, String backLabel, String linkLabel)
  {
    super(title);
    this.owner = midlet;

    this.addItem(text, null, false);
    alignment = 0;
    this.setMargins(12, 34, 12);

    if (backLabel != null)
    {
      this.setCommand(new Command(backLabel, Command.CANCEL, 1));
    }

    if (linkLabel != null)
    {
      this.setCommand(new Command(linkLabel, Command.OK, 2));
    }
  }

  public final void commandAction(Command command, Displayable screen)
  {
    switch (command.getCommandType())
    {
      default:

        break;

      case Command.CANCEL:

        // While a high-score name entry is pending, back starts the next game and clears the flag
        // instead.
        if (GameMIDlet.joinPending)
        {
          GameMIDlet.currentGame.startNewGame();
          GameMIDlet.joinPending = false;

          return;
        }

        owner.showCanvas();

        break;

      case Command.OK:

        try
        {
          // platformRequest returns true when the MIDlet must exit before the request can proceed,
          // so the app exits in that case. A missing handler is ignored.
          if (this.owner.platformRequest("http://wap.example"))
          {
            this.owner.exitApp();
          }
        }

        catch (ConnectionNotFoundException e)
        {
        }
    }
  }
}
