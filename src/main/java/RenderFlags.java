import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * <code>RenderFlags</code> is the game's bitmap font, made of the glyph
 * ranges read from the resource file.
 */
public final class RenderFlags
{
    // set by the text pages around the lines they draw
    public static boolean active = false;

    private Vector ranges = new Vector();
    private int height = 0;

    public final void add(FontGlyph glyphs)
    {
        ranges.addElement(glyphs);
        if (glyphs.height > height)
        {
            height = glyphs.height;
        }
    }

    private FontGlyph rangeOf(char c)
    {
        for (int i = 0; i < ranges.size(); i++)
        {
            FontGlyph glyphs = (FontGlyph)ranges.elementAt(i);
            if (glyphs.holds(c))
            {
                return glyphs;
            }
        }
        return null;
    }

    public final int getHeight()
    {
        return height;
    }

    public final int stringHeight(String s)
    {
        return height;
    }

    public final int charWidth(char c)
    {
        FontGlyph glyphs = rangeOf(c);
        if (glyphs == null)
        {
            // an unknown character takes the room of a space
            return c == ' ' ? height / 3 : charWidth(' ');
        }
        return glyphs.advances[c - glyphs.firstChar];
    }

    public final int stringWidth(String s)
    {
        int w = 0;
        for (int i = 0; i < s.length(); i++)
        {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    // draws the string with its top left corner at x, y
    public final void drawString(Graphics g, int x, int y, String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            FontGlyph glyphs = rangeOf(c);
            if (glyphs != null && glyphs.bitmap != null)
            {
                g.drawRegion(glyphs.bitmap, (c - glyphs.firstChar) * glyphs.width, 0,
                             glyphs.width, glyphs.height, Sprite.TRANS_NONE, x, y,
                             Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(c);
        }
    }
}
