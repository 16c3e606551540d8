/*
 * Lists server entries by label and, when one is selected, connects to it. Each entry owns a
 * Vector of url strings held in a static field. connectToEntry shows a progress screen on one
 * thread while a second thread tries the entry's urls in order and stops at the first that
 * connects. If every url fails, each failure is logged, an error box appears and the menu returns
 * to screen 9.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class UrlListScreen extends OptionListScreen
  implements CommandListener
{
  /**
   * Static, so it holds the midlet passed to the most recently built list.
   */
  public static GameMIDlet owner;
  private static Vector urls;
  private static Command selectCommand = new Command(LocalizedStrings.translate("select"), Command.SCREEN, 1);

  public UrlListScreen(GameMIDlet midlet, Vector labels, Vector urlLists)
  {
    super(LocalizedStrings.translate("select"));
    owner = midlet;
    urls = urlLists;
    this.clear();
    this.title = LocalizedStrings.translate("select");

    for (int i = 0; i < labels.size(); i++)
    {
      this.addItem((String)labels.elementAt(i), null, false);
    }

    this.setLayoutMode(1);
    this.setCommand(new Command(LocalizedStrings.translate("back"), Command.BACK, 1));
    this.setCommand(selectCommand);
    this.reset();
  }

  private static void connectToEntry(final int position)
  {
    Thread progress = new Thread()
    {
      public final void run()
      {
        ProgressScreen progressScreen = new ProgressScreen(LocalizedStrings.translate("connecting"));
        GameMIDlet.display.setCurrent(progressScreen);
        progressScreen.startProgress(40000);
      }
    };

    progress.start();

    Thread connector = new Thread()
    {
      private final int index;

      {
        index = position;
      }

      public final void run()
      {
        Vector items = UrlListScreen.getUrls();
        int i = 0;

        // try each url of the selected entry until one connects
        while (i < ((Vector)items.elementAt(index)).size())
        {
          try
          {
            BoardCanvas.connectTo((String)((Vector)items.elementAt(index)).elementAt(i));
          }

          catch (Exception e)
          {
            // i is advanced before logging, so elementAt(i - 1) names the url that just failed.
            i++;
            MessageBox.appendLog("Connect by url: " + ((Vector)items.elementAt(index)).elementAt(i - 1) + " failed!\n" + e.toString());
            continue;
          }

          break;
        }

        // i reaches the size only when every url threw.
        if (i >= ((Vector)items.elementAt(index)).size())
        {
          new MessageBox(GameMIDlet.display, LocalizedStrings.translate("err_conn") + "\n", false);

          owner.gameCanvas.showScreen(9);
        }
      }
    };
    connector.start();
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    // Any command other than the select command or the list's implicit select returns to the menu
    // canvas.
    if ((command != selectCommand) && (command != List.SELECT_COMMAND))
    {
      owner.showCanvas();
      return;
    }

    connectToEntry(getSelected());
  }

  static Vector getUrls()
  {
    return urls;
  }
}
