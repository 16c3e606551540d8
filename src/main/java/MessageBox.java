import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * <code>MessageBox</code> class provides an easy way of message boxes by
 * offering its own constructor.
 */
public final class MessageBox
{
    public Displayable previous = null;
    private static String log =""; 
    
    /**
     * Creates a message box with the specified message and heading and
     * waits until it is confirmed.
     * @param d display to use for rendering
     * @param title message heading
     * @param text message contents
     */
    public MessageBox(Display d, String title, String text)
    {
        showAndWait(d, title, text);
    }
    
    /**
     * Shows a debug message, optionally appending it to the log first.
     */
    public MessageBox(Display d, String text, boolean log)
    {
    	if (log)
    	{
    		appendLog(text);
    		showAndWait(d,"Debug", this.log);
    	}
    	else
    	{
    		showAndWait(d,"Debug", this.log + text);
    	}
    }
    
    public static void appendLog(String entry)
    {
    	log = log + "\n" + entry;
    }
    
    private void showAndWait(Display d, String title, String text)
    {
        previous = d.getCurrent();
        final Form f = new Form(title);
        f.append(text);
        final Command ok = new Command("OK", Command.OK, 1);
        f.addCommand(ok);
        f.setCommandListener(new CommandListener()
        {
            public void commandAction(Command c, Displayable s)
            {
                if(c == ok)
                {
                    synchronized(MessageBox.this)
                    {
                        MessageBox.this.notifyAll();
                    }
                }
            }
        });
        d.setCurrent(f);
        try
        {
            synchronized(this)
            {
                wait();
            }
        }
        catch(Exception e)
        {
        }
        d.setCurrent(previous);
    }
}
