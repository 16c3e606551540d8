import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class UrlListScreen extends OptionListScreen
  implements CommandListener
{
  public static GameMIDlet owner;
  private static Vector urls;
  private static Command selectCommand = new Command(LocalizedStrings.translate("select"), 1, 1);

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
    this.setCommand(new Command(LocalizedStrings.translate("back"), 2, 1));
    this.setCommand(selectCommand);
    this.reset();
  }

  private static void layoutByMode(final int position)
  {
    Thread thread01 = new Thread()
    {
      public final void run()
      {
        ProgressScreen progressScreen = new ProgressScreen(LocalizedStrings.translate("connecting"));
        GameMIDlet.display.setCurrent(progressScreen);
        progressScreen.startProgress(40000);
      }
    };

    thread01.start();

    Thread thread00 = new Thread()
    {
      private final int index;

      {
        index = position;
      }

      public final void run()
      {
        Vector items = UrlListScreen.refreshItems();
        int i = 0;

        // try each url of the selected entry until one connects
        while (i < ((Vector)items.elementAt(index)).size())
        {
          try
          {
            BoardCanvas.sendMessage((String)((Vector)items.elementAt(index)).elementAt(i));
          }

          catch (Exception e)
          {
            i++;
            MessageBox.appendLog(new StringBuffer().append("Connect by url: ").append((String)((Vector)items.elementAt(index)).elementAt(i - 1)).append(" failed!\n").append(e.toString()).toString());
            continue;
          }

          break;
        }

        if (i >= ((Vector)items.elementAt(index)).size())
        {
          MessageBox messageBox = new MessageBox(GameMIDlet.display, new StringBuffer().append(LocalizedStrings.translate("err_conn")).append("\n").toString(), false);

          owner.gameCanvas.showScreen(9);
        }
      }
    };
    thread00.start();
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    if ((command != selectCommand) && (command != List.SELECT_COMMAND))
    {
      owner.showCanvas();
      return;
    }

    layoutByMode(getSelected());
  }

  static Vector refreshItems()
  {
    return urls;
  }
}
