/*
 * Lays out and paints a scrollable page of text and images in a framed panel, with a title and two
 * soft-key labels. refresh() measures the fonts and soft keys, sets textWidth and the visible row
 * count, then buildLines() turns new items into TextItem lines, wrapping text via wrapLine().
 * itemCount serves as the index of the first shown line and scrollIndex as the number of rows that
 * fit. moveCursor() keeps itemCount in range, and paint() draws that window and a scroll thumb.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.lanlatix.utils.MiscUtils;

public abstract class TextPageCanvas extends MenuScreen {
  private int leftMargin;
  private int topMargin;
  private int rightMargin;
  private int textWidth;
  private int trackHeight;
  private int scrollThumbY;
  private int firstLineY;

  private int parsedCount;
  private Vector lines = null;

  protected static int alignment = 0;
  private static Image backgroundImage = null;

  /**
   * refresh() must run before the first paint, since lines stays null until buildLines() and
   * paint() reads its size.
   */
  public TextPageCanvas(String title) {
    super(title);
    backgroundImage = OptionListScreen.backgroundImage;
    setMargins(12, 35, 12);

    this.scrollThumbY = this.topMargin;
    this.firstLineY = this.topMargin;
    this.parsedCount = 0;
  }

  public final void setMargins(int left, int top, int right) {
    this.leftMargin = left;
    this.topMargin = top;
    this.rightMargin = right;
  }

  final void fire() {
  }

  /**
   * A tap in the bottom strip, pageOffset high, within 6 + pageSize pixels of either side fires
   * that side's command; the right command fires only when it is set.
   */
  protected void pointerPressed(int x, int y) {
    if (y >= screenHeight - pageOffset &&
      (x <= 6 + pageSize ||
      x >= screenWidth - pageSize - 6)) {
      if (x > screenWidth - pageSize - 6) {
        if (this.rightCommand == null) {
          return;
        }
        
        this.commandAction(this.rightCommand, this);
      } else {
        this.commandAction(this.leftCommand, this);
      }
    }
  }

  /**
   * Parses only the entries added since the last call, from parsedCount on; the line list is
   * emptied only when parsedCount has been reset to 0.
   */
  private void buildLines() {
    TextItem previous = null;

    if (lines == null) {
      lines = new Vector();
    } else if (parsedCount == 0) {
      lines.removeAllElements();
    }

    for (int i = parsedCount; i < items.size(); i++) {
      if (itemType(i) == 1) {
        previous = new TextItem(this, (Image)items.elementAt(i), "");
        lines.addElement(previous);
      } else if (lines.size() > 0) {
        previous = (TextItem)lines.lastElement();
        // text following an image continues on the image's line
        if ((previous.image != null) && previous.text == "") {
          int imageWidth = previous.image.getWidth();
          wrapLine(i, previous);
        } else {
          wrapLine(i, null);
        }
      } else {
        wrapLine(i, null);
      }
    }
    parsedCount = items.size();
  }
  
  /**
   * UP and DOWN scroll by one line; DOWN stops once the last line is on screen, so with 20 lines
   * and 12 visible rows itemCount stops at 8.
   */
  final void moveCursor(int direction) {
    switch (direction) {
      case Canvas.UP:
        itemCount--;
        if (itemCount < 0) {
          itemCount = 0;
        }
        break;
      case Canvas.DOWN:
        itemCount++;
        if (itemCount + scrollIndex > lines.size()) {
          if (lines.size() > scrollIndex) {
            itemCount = lines.size() - scrollIndex;
          } else {
            itemCount = 0;
          }
        }
        break;
      default:
        break;
    }
    repaint();
    serviceRepaints();
  }

  final void refresh() {
    int maxWidth = 0;
    
    if (title != null) {
      // selected holds the title's x, cursor the row height and pageOffset the height of the
      // soft-key strip; pageSize becomes the width of the wider soft-key label, which
      // pointerPressed() uses.
      selected = MiscUtils.halfAbsDiff(screenWidth, fontSet.stringWidth(title));
    }
    cursor = fontHeight + 5;
    pageOffset = fontBaseline + 2;

    if (leftCommand != null) {
      maxWidth = fontSet.stringWidth(leftCommand.getLabel());
    }
    if (rightCommand != null && fontSet.stringWidth(rightCommand.getLabel()) > maxWidth) {
      maxWidth = fontSet.stringWidth(rightCommand.getLabel());
    }
    pageSize = maxWidth;
    textWidth = screenWidth - leftMargin - rightMargin;
    trackHeight = (screenHeight - topMargin - pageOffset) - (3 * cursor);

    buildLines();

    int remainder = (screenHeight - topMargin - pageOffset) - (3 * cursor);
    // Rows that fit, rounded up: with screenHeight 320, topMargin 35, pageOffset 14 and cursor 20
    // the space is 211, which gives 10 rows plus 1 for the remainder, so 11.
    scrollIndex = (remainder / cursor) + (remainder % cursor > 0? 1:0);

    repaint();
    serviceRepaints();
  }

  // Splits an item's text into lines no wider than textWidth, breaking at a newline or the last space.
  private void wrapLine(int itemNumber, TextItem lastTextItem) {
    TextItem textItem = lastTextItem;
    int segmentStartPosition = 0;
    int segmentEndPosition = 0;
    int segmentLength = 0;
    String segment;
    int position = 0, len = ((String)items.elementAt(itemNumber)).length();

    // segmentEndPosition marks where the next line starts; textItem receives only the first line,
    // so text after an image joins the image's line and later lines get new TextItems.
    for (position = 0; position < len;) {
      segment = ((String)items.elementAt(itemNumber)).substring(segmentEndPosition, position);

      // Adds character widths until they pass textWidth, so the run ends one character past what
      // fits.
      for(segmentLength = 0; position < len && segmentLength <= textWidth; position++) {
        segmentLength += fontSet.charWidth(((String)items.elementAt(itemNumber)).charAt(position));
      }

      segment = ((String)items.elementAt(itemNumber)).substring(segmentEndPosition, position);
      segmentStartPosition = segmentEndPosition;

      int temp;
      // A newline in the run ends the line there, and the newline itself is skipped.
      if ((temp = segment.indexOf("\n")) > -1) {
        segmentEndPosition = temp + segmentStartPosition;

        segment = ((String)items.elementAt(itemNumber)).substring(segmentStartPosition, segmentEndPosition);

        if (textItem == null) {
          textItem = new TextItem(this, null, segment);
        } else {
          textItem.text = segment;
        }

        if (!lines.contains(textItem)) {
          lines.addElement(textItem);
        }
        textItem = null;
        segmentEndPosition++;
        position = segmentEndPosition;
      } else {
        String delimiter;
        int lineEnd = position;
        // Unless the text ends in this run, back up to just after the last space, which stays at
        // the end of this line: "hello world" overflowing at the r becomes "hello " and "world".
        while ((position > segmentStartPosition) && (position < ((String)items.elementAt(itemNumber)).length()) &&
          !(delimiter = ((String)items.elementAt(itemNumber)).substring(position - 1, position)).equals(" ")) {
          position--;
        }
        // a word wider than the line breaks where the line is full
        if (position == segmentStartPosition) {
          position = lineEnd - 1;
        }

        segment = ((String)items.elementAt(itemNumber)).substring(segmentStartPosition, position);

        if (textItem == null) {
          textItem = new TextItem(this, null, segment);
        } else {
          textItem.text = segment;
        }

        if (!lines.contains(textItem)) {
          lines.addElement(textItem);
        }

        textItem = null;
        segmentEndPosition = position;
      }

    } 
  }

  public synchronized void paint(Graphics g) {
    Graphics screen = null;
    if (offscreenBuffer != null) {
      screen = g;
      g = offscreenBuffer.getGraphics();
    }
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (backgroundImage != null) {
      int imageWidth = backgroundImage.getWidth();
      int imageHeight = backgroundImage.getHeight();
    
      g.drawImage(backgroundImage, 
        MiscUtils.halfAbsDiff(screenWidth, imageWidth), MiscUtils.halfAbsDiff(screenHeight, imageHeight), Graphics.TOP | Graphics.LEFT);
      }

    drawTitle(g);

    drawGridLines(g);

    int y = firstLineY;
    TextItem line;
    int x;

    // Draws at most scrollIndex lines, starting at line itemCount; a line's image comes first and
    // its text follows to the right.
    int upperLimit = scrollIndex < lines.size()? scrollIndex : lines.size();

    RenderFlags.active = false;

    for (int row = 0; row < upperLimit; row++) {
      line = (TextItem)lines.elementAt(row + itemCount);
      switch (alignment) {
        case 2:
          // Alignment 2 centres each line within 240 pixels less the margins; any other value
          // draws from leftMargin.
          x = leftMargin + MiscUtils.halfAbsDiff(fontSet.stringWidth(line.text), 240 - leftMargin - rightMargin);
          break;
        default:
          x = leftMargin;
      }
      if (line.image != null) {
        g.drawImage(line.image, x, y, Graphics.TOP | Graphics.LEFT);
        x += line.image.getWidth();
      }
      if (line.text != null) {
        fontSet.drawString(g, x, y, line.text);
      }
      y += line.height;
    }
  
    RenderFlags.active = false;

    // The thumb is drawn only when lines overflow the rows, and its 10 pixels travel over
    // trackHeight: trackHeight 211, 20 lines, 12 rows and itemCount 4 give 4 × 201 / 8 = 100, so y
    // 135, and itemCount 8 gives 236.
    if (lines.size() - scrollIndex > 0) {
      scrollThumbY = itemCount * (trackHeight - 10) /
        (lines.size() - scrollIndex) + topMargin;
  
      g.setColor(0xffffff);
      g.fillRect(234, scrollThumbY, 3, 10);
    }

    drawSoftKeys(g);

    if (screen != null) {
      screen.drawImage(offscreenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    g.drawLine(-1, -1, -1, -1);
  }

  private void drawTitle(Graphics g) {
    if (title != null) {
      background.setState(2);
      background.drawFrame(g, 20, 0);
      fontSet.drawString(g, selected, 5, title);
    }
  }

  private void drawSoftKeys(Graphics g) {
    // In game the labels sit at y 291 in fixed slots starting at x 18 and 169, offset by
    // halfAbsDiff of the widths of the translated "msgs" and "menu"; otherwise they sit at y 310
    // against the left and right edges.
    if (OptionListScreen.inGame) {
      if (this.leftCommand != null) {
        if (fontSet != null) {
          fontSet.drawString(g, 18 + MiscUtils.halfAbsDiff(fontSet.stringWidth(LocalizedStrings.translate("msgs")), 95), 291, this.leftCommand.getLabel());
        }
      }

      if (this.rightCommand != null) {
        if (fontSet != null) {
          fontSet.drawString(g, 169 + MiscUtils.halfAbsDiff(fontSet.stringWidth(LocalizedStrings.translate("menu")), 53), 291, this.rightCommand.getLabel());
        }
      }
    } else {
      if (this.leftCommand != null) {
        if (fontSet != null) {
          fontSet.drawString(g, 0, 310, this.leftCommand.getLabel());
        }
      }

      if (this.rightCommand != null) {
        if (fontSet != null) {
          fontSet.drawString(g, screenWidth - fontSet.stringWidth(this.rightCommand.getLabel()), 310, this.rightCommand.getLabel());
        }
      }
    }
  }

  /**
   * Builds the panel from background frames: a top band (state 3), then one band per text line
   * (state 4) up to the rows left after three band heights and one font height, then a bottom cap
   * (state 5). Each band is drawn in two halves clipped to either side of the screen, with the
   * right half taken from the frame shifted to x 40.
   */
  private void drawGridLines(Graphics g) {
    background.setState(3);

    g.setClip(0, background.frameHeight, screenWidth >> 1, background.frameHeight);
    background.drawFrame(g, 0, background.frameHeight);
    g.setClip(screenWidth >> 1, background.frameHeight, screenWidth >> 1, background.frameHeight);
    background.drawFrame(g, 40, background.frameHeight);

    background.setState(4);

    int y = background.frameHeight << 1;
    int count;
    int limit = (screenHeight - (3 * background.frameHeight) - fontSet.getHeight()) / background.frameHeight;
    count = (limit < lines.size())? limit : lines.size();

    for (int i = 0; i < count; i++) {
      g.setClip(0, y, screenWidth >> 1, background.frameHeight);
      background.drawFrame(g, 0, y);
      g.setClip(screenWidth >> 1, y, screenWidth >> 1, background.frameHeight);
      background.drawFrame(g, 40, y);
      y += background.frameHeight;
    }

    background.setState(5);

    g.setClip(0, y, screenWidth >> 1, background.frameHeight);
    background.drawFrame(g, 0, y);
    g.setClip(screenWidth >> 1, y, screenWidth >> 1, background.frameHeight);
    background.drawFrame(g, 40, y);
  }
}
