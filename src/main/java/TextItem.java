/*
 * Holds an optional image and text for a TextPageCanvas row, along with the row's height.
 */
import javax.microedition.lcdui.Image;

final class TextItem {
  public Image image = null;
  public String text = null;
  public int height = 0;

  public TextItem(TextPageCanvas outer, Image i, String t) {
    this.image = i;
    this.text = t;
    if (this.image != null) {
      this.height = this.image.getHeight();
    }
    // Text adds 5 pixels only when the font is taller than the image; for example, image 10 and
    // font 12 give 17.
    if (this.text != null && outer.fontHeight > this.height) {
      this.height = outer.fontHeight + 5;
    }
  }
}
