import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * <code>MenuScreen</code> is the base class for all forms and menus that are
 * used in this game.
 */
public abstract class MenuScreen extends Canvas
{
    /**
     * Offset of the screen origin in the physical screen coordinates.
     */
    protected int originX, originY;
    
    /**
     * Heading of the menu/form.
     */
    protected String title;
    
    /**
     * Spacing between two neighbouring items (for grid-kind layout).
     */
    protected int spacing;
    
    /**
     * Index of the menu item/form element to control.
     */
    protected int cursor;     // index of the current selection to control
    
    /**
     * Number of pixels to scroll any entity on the screen per pulse.
     */
    protected int pageOffset; // number of pixels to scroll per pulse
    
    /**
     * Number of the pixels before final scroll position is reached.
     */
    protected int pageSize;   // number of pixels to go before scrolled a page
    
    /**
     * Index of the menu item that the user have selected.
     */
    protected int selected;
    
    /**
     * The height and width of the physical screen.
     */
    public static int screenWidth, screenHeight;
    
    /**
     * Number of the GUI components (menu items, form fields) held by this
     * menu screen.
     */
    protected int itemCount;
    
    /**
     * Index of the menu item to display beginning from the top of the menu.
     */
    protected int scrollIndex;
    
    /**
     * Off-screen buffer for double-buffered rendering if the screen is not
     * buffered by the MIDlet itself.
     */
    protected Image offscreenBuffer = null;
    
    /**
     * Collection of the items strung to this menu screen.
     */
    protected Vector items;
    
    /**
     * One Boolean flag per entry in items, at the same index; every add, insert and remove updates
     * both vectors together.
     */
    protected Vector itemFlags;
    
    /**
     * Special soft buttons available for this screen.
     */
    protected Command leftCommand, rightCommand;
    
    /**
     * Background image shared by all menu screens.
     */
    protected static SpriteAnimation background = null;
    
    /**
     * Common font set shared by all the forms and menu screens.
     */
    public static RenderFlags fontSet = ResManager.getFont(0);
    
    /**
     * Font-related measures used frequently by the paint() routines.
     */
    protected static int fontHeight, fontBaseline;
    
    /**
     * Information command handler.
     */
    protected Command infoCommand;
    
    /**
     * Creates a new menu screen.
     * @param title form header
     */
    public MenuScreen(String title)
    {
        setFullScreenMode(true);
        // Every new screen replaces the shared background with a fresh copy from ResManager.
        background = ResManager.getAnimSet(3);
        // Fixed dimensions are set on every construction, whatever the device reports; the buffer
        // below depends on them.
        screenWidth = 240;
        screenHeight = 320;
        leftCommand = null;
        rightCommand = null;
        infoCommand = new Command("", Command.SCREEN, 2);
        items = new Vector();
        itemFlags = new Vector();
        itemCount = 0;
        // fontSet is read once when the class first initializes, so ResManager.load must run
        // before any MenuScreen exists, or fontSet is null here.
        fontHeight = fontSet.getHeight();
        fontBaseline = fontSet.getHeight();
        // allocate an off-screen buffer if the device does not double-buffer the canvas
        if(!isDoubleBuffered())
        {
            // Sized from the fixed 240x320 set above, so these assignments must come first.
            offscreenBuffer = Image.createImage(screenWidth, screenHeight);
        }
        
        // setTitle calls the abstract refresh(), which runs before the subclass constructor body,
        // so subclass fields are still unset at that point.
        setTitle(title);
    }
    
    /**
     * Standard key event handler invoked each time the user presses the key.
     * This MenuScreen class recognizes ordinary movement and fire keys and
     * calls the corresponding methods.
     * @param keyCode key code of the key pressed
     */
    protected synchronized void keyPressed(int keyCode)
    {
	 // The star key shows a status box built on its own thread, outside this synchronized handler,
	 // and consumes the key.
	 if (keyCode == KEY_STAR) 
	 {
	 	Thread t = new Thread()
	 	{
			public void run()
			{
				MessageBox infoMessage = new MessageBox(GameMIDlet.display,
				"GS = " + GameControl.mode + "\n" +
				"GM = " + GameMIDlet.gameMode + "\n" +
				"DF = " + BoardCanvas.playMode + "\n" +
				"SS = " + ServerSession.state + "\n" +
				"US = " + BoardCanvas.endState + "\n" +
				"OC = " + BoardCanvas.connected + "\n" +
				"CV = " + MainMenu.screenState + "\n" +
				"\n",
				false);
			}
	 	};
		t.start();
		return;
	 }
        switch(keyCode)
        {
            // Raw soft key codes are checked before game actions; numeric keys are also mapped
            // directly so they work without game-action mapping.
            case -7:
                // activate right command
                commandAction(rightCommand, this);
                return;
            case -6:
                // activate left soft button
                commandAction(leftCommand, this);
                return;
            case -5:
                fire();
                return;
            // Key 1 acts only while screenState is 26; otherwise it is consumed with no effect.
            case KEY_NUM1:
                switch(MainMenu.screenState)
                {
                    case 26:
                        commandAction(infoCommand, this);
                        return;
                }
                return;
            case KEY_NUM2:
                moveCursor(UP);
                return;
            case KEY_NUM4:
                moveCursor(LEFT);
                return;
            case KEY_NUM5:
                fire();
                return;
            case KEY_NUM6:
                moveCursor(RIGHT);
                return;
            case KEY_NUM8:
                moveCursor(DOWN);
                return;
        }
        
        // getGameAction throws IllegalArgumentException for a code that is not a valid key, and
        // such keys are ignored.
        try
        {
            switch(getGameAction(keyCode))
            {
                case Canvas.DOWN:
                    moveCursor(DOWN);
                    return;
                case Canvas.UP:
                    moveCursor(UP);
                    return;
                case Canvas.FIRE:
                    fire();
                    return;
            }
        }
        catch(IllegalArgumentException i)
        {
            return;
        }
    }
    
    /**
     * Standard key event handler invoked when the user continuously holds the
     * key pressed. This implementation calls <code>keyPressed()</code> on
     * receiving this event.
     * @param keyCode key code of the key pressed
     */
    protected void keyRepeated(int keyCode)
    {
        int code = getGameAction(keyCode);
        // Only vertical movement repeats; keys 4 and 6 do not repeat.
        if(keyCode == KEY_NUM2 || keyCode == KEY_NUM8 || code == DOWN || code == UP)
            keyPressed(keyCode);
    }
    
    /**
     * Associates the <code>command</code> with one of the soft buttons
     * depending on its priority.
     * @param command command handler to add
     */
    public final void setCommand(Command command)
    {
        // An EXIT command always takes the right slot and replaces whatever was there.
        if(command.getCommandType() == Command.EXIT)
        {
            rightCommand = command;
            refresh();
            return;
        }
        
        // Otherwise the right slot is filled first, then the left; a third command is dropped.
        if(rightCommand == null)
            rightCommand = command;
        else if(leftCommand == null)
            leftCommand = command;
        
        refresh();
    }
    
    /**
     * Sets the coordinates to display the menu/form at.
     * @param originX horizontal coordinate of the screen origin
     * @param originY vertical coordinate of the screen origin
     */
    public final void setOrigin(int originX, int originY)
    {
        this.originX = originX;
        this.originY = originY;
    }
    
    /**
     * Determines the class of the item at <code>index</code> and returns
     * 1 for an image, 0 for a string and -1 otherwise.
     * @param index index of the item to check
     * @return item identifier
     */
    protected final int itemType(int index)
    {
        Object item = items.elementAt(index);
        String className = item.getClass().getName();
        // Matches on the class name, so java.lang.String gives 0 and
        // javax.microedition.lcdui.Image gives 1.
        if(className.indexOf("Image") >= 0)
            return 1;
        else if(className.indexOf("String") >= 0)
            return 0;
        else
            return -1;
    }
    
    /**
     * The standard purpose of this method is to determine the width of the 
     * given item depending on the item type.
     * @param index index of the item to check
     * @return width of the item
     */
    protected final int itemWidth(int index)
    {
        switch(itemType(index))
        {
            case 1:
                return ((Image)items.elementAt(index)).getWidth();
            case 0:
                return fontSet.stringWidth((String)items.elementAt(index));
            default:
                // Callers must handle -1 for any other item type.
                return -1;
        }
    }
    
    /**
     * Changes title of the menu screen.
     * @param title new title text
     */
    public final void setTitle(String title)
    {
        this.title = title;
        refresh();
    }
    
    /**
     * Adds the specified string and/or image to the end of this menu screen's
     * items list and issues a repaint event.
     * @param addString string item to be added, may be null
     * @param addImage image item to be added, may be null
     * @param advance flag stored with the added items
     */
    public final void addItem(String addString, Image addImage, boolean advance)
    {
    	// A string and an image passed together become two entries, string first, each with the
    	// same flag and its own refresh.
    	if (addString != null)
    	{
            items.addElement(addString);
            itemFlags.addElement(new Boolean(advance));
            refresh();
    	}
    	
    	if (addImage != null)
    	{
            items.addElement(addImage);
            itemFlags.addElement(new Boolean(advance));
            refresh();
    	}
    	
    }
    
    /**
     * Removes the item at the given index from the menu screen's list of items.
     * Issues a repaint event.
     * @param index index of the item to remove
     */
    public final void removeItem(int index)
    {
        // An index out of range is ignored without error.
        if(index >= 0 && index < items.size())
        {
            items.removeElementAt(index);
            itemFlags.removeElementAt(index);
            refresh();
        }
    }
    
    /**
     * Inserts an item into the list of shown items at the specified position.
     * @param index insert index
     * @param insertString string item to insert, may be null
     * @param insertImage image item to insert, may be null
     */
    public final void insertItem(int index, String insertString, Image insertImage)
    {
        // index equal to size appends; anything outside 0..size is ignored. Inserted flags are
        // always false.
        if(index < 0 || index > items.size())
            return;
        
    	if (insertString != null)
    	{
            items.insertElementAt(insertString, index);
            itemFlags.insertElementAt(new Boolean(false), index);
            refresh();
    	}
    	
    	if (insertImage != null)
    	{
            // after the string, as addItem puts them
            if (insertString != null)
                index++;
            items.insertElementAt(insertImage, index);
            itemFlags.insertElementAt(new Boolean(false), index);
            refresh();
    	}
    }
    
    /**
     * Moves the cursor in the content area.
     * @param direction a cursor control constant
     */
    abstract void moveCursor(int direction);
    
    /**
     * Default reaction script for the fire/select button.
     */
    abstract void fire();
    
    /**
     * Repaints the menu screen's content.
     */
    abstract void refresh();
    
    /**
     * Interacts with the right and left soft command keys.
     * @param command command handler
     * @param canvas menu screen (<code>Canvas</code> instance)
     */
    abstract void commandAction(Command command, Displayable canvas);
}
