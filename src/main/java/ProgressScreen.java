/*
 * Shows a title over the background with a bar that grows by fixed steps and wraps to empty,
 * driven by its own thread for a set time before telling the midlet to stop waiting. startProgress
 * resets the elapsed time and starts run, which advances the bar every 1.5 s and counts time in
 * 1500 ms steps. paint draws into the offscreen buffer when one exists and copies it to the
 * screen.
 */
import com.lanlatix.utils.MiscUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ProgressScreen extends MenuScreen implements Runnable {
  private int barOffset;
  
  private int barStep;
  
  private int stepCount;
  
  private int targetTime;
  
  private int elapsed;
  
  private GameMIDlet midlet = null;
  
  public ProgressScreen(String titleText) {
    super(titleText);
    this.barOffset = 0;
    this.stepCount = 20;
    // 20 steps over the 180-pixel bar gives 9 pixels a step.
    this.barStep = 180 / this.stepCount;
  }
  
  public final void setMidlet(GameMIDlet midlet) {
    this.midlet = midlet;
  }
  
  public static void setScreenSize() {
    screenWidth = 240;
    screenHeight = 320;
  }
  
  public final void advanceBar() {
    this.barOffset += this.barStep;
    // Only widths past 180 wrap, so with step 9 the bar goes 171, 180, then 0.
    if (this.barOffset > 180)
      this.barOffset = 0; 
    repaint();
  }
  
  public final void startProgress(int duration) {
    this.elapsed = 0;
    this.targetTime = duration;
    (new Thread(this)).start();
  }
  
  final void fire() {}
  
  final void moveCursor(int step) {}
  
  final void refresh() {}
  
  final void commandAction(Command command, Displayable displayable) {}
  
  public final synchronized void paint(Graphics g) {
    Graphics screen = null;
    if (this.offscreenBuffer != null) {
      screen = g;
      g = this.offscreenBuffer.getGraphics();
    } 
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    if (OptionListScreen.backgroundImage != null)
      g.drawImage(OptionListScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT); 
    BoardCanvas.drawTwoMessages(g, this.title, "");
    g.setColor(6606616);
    g.fillRect(28, BoardCanvas.boardOrigin.y + 8 + MiscUtils.midpoint(BoardCanvas.mesgY, 0), this.barOffset, 6);
    if (screen != null)
      screen.drawImage(this.offscreenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT); 
  }
  
  public final void run() {
    // advance the bar every 1.5 s until the target time has passed
    while (this.elapsed < this.targetTime) {
      advanceBar();
      try {
        synchronized (this) {
          wait(1500L);
        }
      } catch (Exception exception) {}
      // Time is counted, not measured: a duration of 4000 advances the bar three times (at 0, 1500
      // and 3000 elapsed), even if a notify ends a wait early.
      this.elapsed += 1500;
    } 
    if (this.midlet != null)
      this.midlet.stopWaiting(); 
  }
}
