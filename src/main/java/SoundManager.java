import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * <code>SoundManager</code> class takes care of controlling the sound
 * preferences played by the game.
 */
public final class SoundManager
{
    // display the current object will vibrate upon
    private static Display display = null;
    
    // sound player thread
    private static MusicPlayerThread player = null;
    /**
     * Below every priority used here (2 and 3), so the first play always wins.
     */
    private static int currentPriority = -1;
    
    private SoundManager()
    {
    }
    
    /**
     * Sets the display object to be used as the current display.
     * @param display display object
     */
    public static void setDisplay(Display display)
    {
        SoundManager.display = display;
    }
    
    /**
     * Wrapper for the stop playback routine.
     */
    public static void stopPlayback()
    {
        if(player != null) player.stopCurrent();
    }
    
    /**
     * Prepares the title screen music.
     */
    public static void playTitleMusic()
    {
        play(ResManager.getPlayer(ResManager.SLOT_MENU),
             2);
    }
    
    /**
     * Prepares the in-game background music.
     */
    public static void playGameMusic()
    {
        play(ResManager.getPlayer(ResManager.SLOT_GAME),
             2);
    }
    
    /**
     * Prepares the alert music.
     */
    public static void playAlertMusic()
    {
    	// The alert plays only while resetPending is set, and the flag is cleared either way, so
    	// each set plays it at most once.
    	if (BoardCanvas.resetPending)
    	{
    		play(ResManager.getPlayer(ResManager.SLOT_EVENT),
    				3);
    		
    	}
    	BoardCanvas.resetPending = false;
    }
    
    /**
     * Launches the vibration motor as long as it is supported and the user has
     * not disabled the corresponding option.
     */
    public static void vibrate()
    {
        if(display != null && SettingsStore.isVibrationOn())
            display.vibrate(300);
    }
    
    /**
     * Sets the MIDI and audio volume for the game music and sound effects
     * respectively.
     * @param newVolume volume level from 0 (muted) to 3 (full volume)
     */
    public static void setVolume(int newVolume)
    {
        int i;
        
        for(i = 0; i < 3; ++i)
            applyVolume(newVolume, ResManager.getPlayer(i));
    }
    
    // scales the volume level to the 0..100 range of the volume control
    private static void applyVolume(int volume, Player player)
    {
        // Multiplying before dividing keeps low levels nonzero: 1 gives 33, 2 gives 66 and 3 gives
        // 100.
        volume = 100 * volume / 3;
        
        // Only realized or later players can return a VolumeControl.
        if(player != null && player.getState() != Player.CLOSED
           && player.getState() != Player.UNREALIZED)
        {
            VolumeControl midiControl = (VolumeControl)player.getControl("VolumeControl");
            if(midiControl != null)
                midiControl.setLevel(volume);
        }
    }
    
    // start playing a new audio segment instead of the current one
    private static void play(Player p, int priority)
    {
        // When muted, the current playback is left untouched.
        if (SettingsStore.getVolume() == 0) return;  // don't do anything if muted
        if (player == null)
        {
            // The first call creates the playback thread; later calls reuse it.
            currentPriority = priority;
            player = new MusicPlayerThread(p);
            return;
        }
        // A request of equal or lower priority is dropped while something plays; for example, game
        // music cannot replace title music.
        if (!player.isPlaying() || priority > currentPriority)
        {
            currentPriority = priority;
            player.setPending(p);
        }
    }
    
    /**
     * Returns the next index from a cyclic queue of four.
     */
    public static int nextIndex(int current)
    {
        // Cycles 0, 1, 2, 3 and back to 0.
        return (++current) % 4;
    }
}
