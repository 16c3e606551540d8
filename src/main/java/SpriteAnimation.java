/*
 * Animates a sprite sheet laid out as a grid whose columns are frames and whose rows are states.
 * Each cell is the sheet size divided by the frame and state counts. drawFrame clips to one cell
 * and offsets the whole sheet so that the chosen cell lands at (x, y). drawAndAdvance then steps
 * frameIndex according to the play mode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
  private int playMode;
  private boolean wrapped;
  private boolean movingBack;
  public int frameWidth;
  public int frameHeight;
  public int frameCount;
  public int stateCount;
  public int frameIndex;
  public int stateIndex;
  private Image sheet = null;

  public SpriteAnimation(Image img, int frames, int states) {
    this.sheet = img;
    this.init(frames, states);
  }

  private void init(int frames, int states) {
    this.movingBack = false;
    this.wrapped = false;
    this.frameCount = frames;
    this.stateCount = states;
    // Integer division; for example, a 96-pixel-wide sheet with 4 frames gives 24-pixel cells, and
    // any remainder pixels are never shown.
    this.frameWidth = this.sheet.getWidth() / frames;
    this.frameHeight = this.sheet.getHeight() / states;
    this.frameIndex = 0;
    this.setState(0);
    this.setMode(0);
  }

  /**
   * The copy shares the same Image and restarts at frame 0, state 0 and mode 0.
   */
  public final SpriteAnimation copy() {
    return new SpriteAnimation(this.getSheet(), this.frameCount, this.stateCount);
  }

  public final Image getSheet() {
    return this.sheet;
  }

  private void advance() {
    switch (this.playMode) {
      case 0:
        // Mode 0 loops; with 4 frames the sequence is 0, 1, 2, 3, 0.
        this.frameIndex = ++this.frameIndex % this.frameCount;
        break;
      case 1:
        // Mode 1 plays once and holds; after frame 3 of 4 the index wraps to 0, wrapped is set,
        // and the index is put back to 3.
        this.frameIndex = ++this.frameIndex % this.frameCount;
        this.wrapped = (this.frameIndex == 0);
        if (this.wrapped) {
          this.frameIndex = this.frameCount - 1;
        }
        break;
      case 2:
        // Mode 2 bounces between the ends, for example 0, 1, 2, 3, 2, 1, 0, 1.
        if (this.movingBack) {
          this.frameIndex--;
          if (this.frameIndex == 0) {
            this.movingBack = false;
          }
        } else {
          this.frameIndex++;
          if (this.frameIndex == this.frameCount - 1) {
            this.movingBack = true;
          }
        }
        break;
      default:
        break;
    }

  }

  public final void setFrame(int n) throws NumberFormatException {
    if (n >= 0 && n <= this.frameCount - 1) {
      this.frameIndex = n;
    } else {
      throw new NumberFormatException("Image number out of range: " + n);
    }
  }

  public final void setState(int s) throws NumberFormatException {
    if (s >= 0 && s <= this.stateCount - 1) {
      this.stateIndex = s;
    } else {
      throw new NumberFormatException("State number out of range: " + s);
    }
  }

  public final void drawFrame(Graphics g, int x, int y) {
    g.clipRect(x, y, this.frameWidth, this.frameHeight);
    // For 24x32 cells at frame 2 and state 1, the sheet is drawn at (x - 48, y - 32).
    g.drawImage(this.sheet, x - (this.frameWidth * this.frameIndex), y - (this.frameHeight * this.stateIndex), Graphics.TOP | Graphics.LEFT);
    // Resets the clip to the full screen size rather than to the clip that was set before the
    // call.
    g.setClip(0, 0, BoardCanvas.screenW, BoardCanvas.screenH);
  }

  public final void drawAndAdvance(Graphics g, int x, int y) {
    this.drawFrame(g, x, y);
    this.advance();
  }

  private void setMode(int m) {
    switch (m) {
      case 0:
        this.playMode = 0;
        break;
      case 1:
        this.playMode = 1;
        break;
      case 2:
        this.playMode = 2;
        break;
      default:
        this.playMode = 0;
    }

  }
}
