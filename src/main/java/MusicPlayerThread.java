import javax.microedition.media.Player;

/**
 * <code>MusicPlayerThread</code> starts music players on a background thread.
 */
public final class MusicPlayerThread implements Runnable
{
    private boolean stopped = false;
    
    private Player playing = null, pending = null;
    
    private Object lock = new Object();
    
    /**
     * Creates new <code>MusicPlayerThread</code> object.
     */
    public MusicPlayerThread(Player player)
    {
        this.pending = player;
        
        try
        {
            Thread thread = new Thread(this);
            thread.start();
        }
        catch(Exception e)
        {
        }
    }
    
    // sets pending so that the thread in run() can actually start the player
    public final void setPending(Player player)
    {
        synchronized (lock)
        {
            pending = player;
            lock.notify();
        }
    }
    
    // interrupt the player
    public final synchronized void stopCurrent()
    {
        if (isPlaying())
        {
            try
            {
                playing.stop();
                wait(50);
            }
            catch (Exception e)
            {
            }
        }
    }
    
    // returns true if playing
    public final boolean isPlaying()
    {
        return playing == null ? false : playing.getState() == Player.STARTED;
    }
    
    // starts each pending player until the thread is stopped
    public final void run()
    {
        while (!stopped)
        {
            synchronized (lock)
            {
                if (pending != null)
                {
                    stopCurrent(); // stop the current player
                    playing = pending;
                    pending = null;
                    try
                    {
                        playing.start();
                    }
                    catch (Exception e)
                    {
                    }
                }
                // wait until a new player is pending
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        // make sure all objects are destroyed
        stopCurrent();
        playing = null;
        pending = null;
    }
}
