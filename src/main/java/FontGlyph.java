import javax.microedition.lcdui.Image;

/**
 * <code>FontGlyph</code> holds one range of characters of the bitmap font:
 * the glyphs stand side by side in one strip, each <code>width</code> pixels
 * wide, and each has its own horizontal advance.
 */
public final class FontGlyph
{
    public Image bitmap;
    public int[] advances;
    public int firstChar, lastChar;
    public int width, height;

    public FontGlyph(Image bitmap, int[] advances, int firstChar, int lastChar, int width, int height)
    {
        this.bitmap = bitmap;
        this.advances = advances;
        this.firstChar = firstChar;
        this.lastChar = lastChar;
        this.width = width;
        this.height = height;
    }

    public final boolean holds(char c)
    {
        return c >= firstChar && c <= lastChar;
    }
}
