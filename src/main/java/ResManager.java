import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The <code>ResManager</code> class stores MIDI files, graphics, and other
 * game resources. The classes referencing this class should not care about
 * storing the resources.
 */
public final class ResManager
{
    // pre-allocated instances of the graphics and fonts used in the game
    private static SpriteAnimation[] animSets = new SpriteAnimation[9];
    /**
     * Array sizes must match the counts read by load and freed by releaseResources: 9, 1 and 3.
     */
    private static RenderFlags[] fontSets = new RenderFlags[1];
    private static Player[] players = new Player[3];
    
    /**
     * Indexes into players, in the order loadPlayers reads them.
     */
    public static int SLOT_MENU = 0;
    public static int SLOT_GAME = 1;
    public static int SLOT_EVENT = 2;
    
    /**
     * Loads the game resources from the disk.
     * @param midlet MIDlet instance used to locate the resource file
     */
    public static void load(GameMIDlet midlet)
    {
        DataInputStream input = null;
        
        input = new DataInputStream
              (
                  midlet.getClass().getResourceAsStream(resourcePath("game.res"))
              );
        
        // The resource file holds 9 animation sets, then 1 font, then 3 players; reordering these
        // calls misreads the rest of the file.
        readAnimSets(input);
        readFonts(input);
        loadPlayers(input);
        try
        {
            input.close();
        }
        catch (IOException e)
        {
        }
    }
    
    private static void loadPlayers(DataInputStream input)
    {
        players[ResManager.SLOT_MENU] = readPlayer(input);
        players[ResManager.SLOT_GAME] = readPlayer(input);
        players[ResManager.SLOT_EVENT] = readPlayer(input);
    }

    // reads the stream at the current position for a new player and returns that player if any
    private static Player readPlayer(DataInputStream input)
    {
        Player player = null;
        try
        {
        // Player record: type byte, loop-count byte, int length, then that many data bytes.
        byte type = input.readByte();
        byte numLoop = input.readByte();
        // The data is consumed before the type check, so an unknown type still leaves the stream
        // positioned at the next record.
        byte data[] = readBytes(input, input.readInt());     // reads raw data bytes from the stream
        ByteArrayInputStream str = new ByteArrayInputStream(data);
        // create a player according to the specified type
        switch (type)
        {
            case 0:
                player = Manager.createPlayer(str, "audio/midi");
                player.realize();
                // The signed byte is passed as is, so a stored 0xFF gives -1, which loops
                // indefinitely.
                player.setLoopCount(numLoop);
                VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
                volume.setLevel(SettingsStore.getVolume());
                break;
            default:
                throw new IllegalArgumentException ("Unknown sound type: " + type);
        }
        }
        catch (Exception e)
        {        
        }
        return player;
    }
    
    private static void readAnimSets(DataInputStream input)
    {
        for(int i = 0; i < 9; ++i)
        {
            animSets[i] = readAnimSet(input);
        }
    }
    
    private static void readFonts(DataInputStream input)
    {
        int i;
        for(i = 0; i < 1; ++i)
        {
            fontSets[i] = readFont(input);
        }
    }
    
    private static SpriteAnimation readAnimSet(DataInputStream input)
    {
        SpriteAnimation ret = null;
        
        try
        {
            // Animation record: frame count byte, state count byte, then an image record.
            byte numFrames = input.readByte();
            byte numStates = input.readByte();
            
            ret = new SpriteAnimation(readImage(input), numFrames, numStates);
        }
        catch(IOException e)
        {
        }
        
        return ret;
    }
    
    /**
     * Returns a path to the resource with the given name. It is actually a
     * concatenation of the "/res/" prefix and resource name.
     * @param name resource name
     * @return full resource name
     */
    public static String resourcePath(String name)
    {
        return "/res/" + name;
    }
    
    private static RenderFlags readFont(DataInputStream input)
    {
        RenderFlags ret = new RenderFlags();
        
        try
        {
            // Font record: set count byte; each set holds four shorts, then one advance byte per
            // code from glyphId to glyphSign, then an image. For example, 32 and 126 give 95
            // advances.
            int glyphSets = input.readByte();
            int glyphSign = 0;
            int glyphId = 0;
            int glyphWidth = 0;
            int glyphHeight = 0;
            int[] glyphHAdvances = null;
            Image glyphBitmap;
            while(glyphSets-- > 0)
            {
                glyphId = input.readShort();
                glyphSign = input.readShort();
                glyphWidth = input.readShort();
                glyphHeight = input.readShort();
                glyphHAdvances = readIntArray(input, glyphSign - glyphId + 1);
                
                glyphBitmap = readImage(input);
                
                ret.add(new FontGlyph(glyphBitmap, glyphHAdvances,
                                      glyphId, glyphSign,
                                      glyphWidth, glyphHeight));
            }
        }
        catch(IOException e)
        {
        }
        
        return ret;
    }
    
    private static Image readImage(DataInputStream input)
    {
        Image ret = null;
        
        try
        {
            // Image record: int length followed by that many encoded image bytes.
            int byteSize = input.readInt();
            ret = Image.createImage(readBytes(input, byteSize), 0, byteSize);
        }
        catch(IOException e)
        {
        }
        
        return ret;
    }
    
    private static byte[] readBytes(DataInputStream input, int byteSize)
    {
        byte[] ret = new byte[byteSize];
        
        try
        {
            int cnt = 0;
            int read;
            
            do
            {
                // read returns -1 at end of stream, which ends the loop; unread bytes stay zero.
                read = input.read(ret, cnt, byteSize - cnt);
                cnt += read;
            }
            while(read >= 0 && cnt < ret.length);
        }
        catch(IOException e)
        {
        }
        
        return ret;
    }
    
    private static int[] readIntArray(DataInputStream input, int size)
    {
        int[] ret = new int[size];
        
        int i = 0;
        try
        {
            while(size-- > 0)
                ret[i++] = input.readByte();
        }
        catch(IOException e)
        {
        }
        
        return ret;
    }
    
    /**
     * Returns a private copy of animation set with specified index.
     * @param animIndex animation set identifier
     * @return animation set instance
     */
    public static SpriteAnimation getAnimSet(int animIndex)
    {
        // Each caller gets its own copy; valid only between load and releaseResources.
        return animSets[animIndex].copy();
    }
    
    /**
     * Returns a specified font.
     * @param fontIndex font identifier
     * @return font
     */
    public static RenderFlags getFont(int fontIndex)
    {
        return fontSets[fontIndex];
    }
    
    /**
     * Returns a music player instance for particular game element.
     * @param playerIndex player identifier
     * @return music player
     */
    public static Player getPlayer(int playerIndex)
    {
        return players[playerIndex];
    }
    
    /**
     * Releases memory by losing references to resource instances.
     */
    public static void releaseResources()
    {
        System.out.println("ResManager.releaseResources()");
        int i;
        for(i = 0; i < 9; ++i)
        {
            animSets[i] = null;
        }
        
        fontSets[0] = null;
        
        for(i = 0; i < 3; ++i)
        {
            try
            {
                // An empty slot throws here; the catch covers it and still clears the slot.
                players[i].close();
            }
            catch(Exception e)
            {
            }
            
            players[i] = null;
        }
    }
}
