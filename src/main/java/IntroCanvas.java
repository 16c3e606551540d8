import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.lanlatix.utils.MiscUtils;

/**
 * Shows the intro images one after another, each for its own time limit. All state is static, so
 * every instance shares the stage, the thread and the images.
 */
public final class IntroCanvas extends Canvas implements Runnable {
    // The canvas class that displays the intro images

    private static int timeLimits[] = new int[2];
    private static boolean started = false;
    private static boolean exitRequested = false;
    private static long frameStart;
    private static GameMIDlet midlet;
    private static Image images[] = new Image[2];
    protected static Thread thread;
    private static int stage = 0;
    private static boolean needsRepaint = true;

    public IntroCanvas(GameMIDlet gmi) {
        super.setFullScreenMode(true);

        midlet = gmi;

        // 1.5 sec for each intro image
        timeLimits[0] = 1500;
        timeLimits[1] = 1500;
        for (int i = 0; i < 2; i++) {
            // load the intro images
            images[i] = ResManager.getAnimSet(i + 1).getSheet();
        }
    }

    //do drawing...
    public final void run() {
        Thread current = Thread.currentThread();
        frameStart = System.currentTimeMillis();
        // The loop ends once thread is replaced by startThread or cleared by finishIntro.
        while (IntroCanvas.thread == current) {
            if (needsRepaint) {
                super.repaint();
                super.serviceRepaints();      // force paint to the display
            }
            // When nextStage reaches stage 2, finishIntro clears thread first, so the loop exits
            // before timeLimits[2] is read.
            if (System.currentTimeMillis() - frameStart > timeLimits[stage]) // continue after the image's time is up
            {
                nextStage();
            }
        }
    }

    /**
     * Starts again from the first image on a new thread. An older thread stops because it no
     * longer matches thread.
     */
    public final void resetStage() {
        stage = 0;
        startThread();
    }

    private void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing thread stops the run loop. With volume 0, sound is muted and screen 1 is shown;
     * otherwise the confirm dialog opens.
     */
    private static synchronized void finishIntro() {
        IntroCanvas.thread = null;
        if (SettingsStore.getVolume() == 0) {
            SoundManager.setVolume(0);
            midlet.gameCanvas.showScreen(1);
        } else {
            midlet.showConfirm(0);
        }
    }

    public static void requestExit() {
        exitRequested = true;
        if (started) {
            finishIntro();
        }
    }

    //Display next screen from the image list
    private static synchronized void nextStage() {
        stage++;
        needsRepaint = true;
        frameStart = System.currentTimeMillis();
        // Stage 2 is past the last image, so the intro ends.
        switch (stage) {
            case 2: // time to move on
                finishIntro();
                break;
        }
    }

    // paint each image
    public final synchronized void paint(Graphics g) {
        Image image;
        // Past the last image nothing is drawn and needsRepaint stays set.
        if (stage < images.length && (image = images[stage]) != null) {
            int imageWidth = image.getWidth();
            int screenWidth = super.getWidth();
            int screenHeight = super.getHeight();

            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // center the logo
            g.drawImage(image, MiscUtils.halfAbsDiff(screenWidth, imageWidth),
                    MiscUtils.halfAbsDiff(screenHeight, image.getHeight()), Graphics.TOP | Graphics.LEFT);

            // Cleared so the run loop stops repainting until nextStage sets it again.
            needsRepaint = false;
        }
    }

    // if a key is pressed, we advance onto the next screen
    public final void keyPressed(int i) {
        // A key on the first image skips to the second. On the second image a key ends the intro
        // only after an exit request; otherwise the timer decides.
        switch (stage) {
            case 0: // skip ahead from the first logo screen
                nextStage();
                break;

            case 1: // finish the intro if an exit was requested
                if (exitRequested) {
                    finishIntro();
                }
                break;
        }
    }
}
