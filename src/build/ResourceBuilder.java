/*
 * Writes the resource files a phone game loads: each language's string table becomes a run of
 * length-prefixed UTF pairs, and game.res is one stream with no index or tags. That stream holds
 * nine sprite sets, then a font section, then three MIDI clips, so entries are told apart only by
 * their position. Every image is drawn in code with Java2D and stored as a PNG, preceded by its
 * byte length. MIDI clips are assembled byte by byte in memory so their lengths are known before
 * they are written.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

/**
 * Builds the game's resources into the MIDlet's /res/ folder: en.res and ru.res
 * from the string tables beside them (key=value lines), and game.res in the layout
 * ResManager.load reads: placeholder sprite sets, the bitmap font (printable ASCII
 * and Cyrillic) and three MIDI clips, all drawn from the parameters below.
 * Run: java ResourceBuilder.java SOURCE_DIR OUTPUT_DIR
 */
public class ResourceBuilder {

    public static void main(String[] args) throws IOException {
        // Both arguments are required; fewer throws ArrayIndexOutOfBoundsException. The result of
        // mkdirs is ignored, so an existing output folder is fine.
        File source = new File(args[0]);
        File output = new File(args[1]);
        output.mkdirs();
        for (String lang : new String[] {"en", "ru"}) {
            writeStrings(new File(source, lang + ".txt"), new File(output, lang + ".res"));
        }
        writeGameRes(new File(output, "game.res"));
    }

    // each key and value as writeUTF pairs, read by LocalizedStrings
    static void writeStrings(File table, File res) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(table), "UTF-8"));
             DataOutputStream out = new DataOutputStream(new FileOutputStream(res))) {
            // Lines starting with # and lines without '=' are skipped. The split is at the first
            // '=', so a value may itself contain '='. A line like "=x" writes an empty key.
            for (String line; (line = in.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) continue;
                out.writeUTF(line.substring(0, eq));
                // A literal backslash-n in the table becomes a real newline. writeUTF throws if a
                // key or value encodes to more than 65535 bytes.
                out.writeUTF(line.substring(eq + 1).replace("\\n", "\n"));
            }
        }
    }

    static void writeGameRes(File res) throws IOException {
        // The order of these calls is the file format; moving or dropping one shifts every later
        // entry.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(res))) {
            // sprite sets: frames, states, PNG
            animSet(out, 8, 2, numbers());
            animSet(out, 1, 1, logo());
            animSet(out, 1, 1, background());
            animSet(out, 1, 7, menuFrames());
            animSet(out, 2, 1, markers());
            animSet(out, 4, 1, cursor());
            animSet(out, 1, 2, turnMarker());
            animSet(out, 1, 1, bar(240, 41, false));
            animSet(out, 1, 1, bar(240, 50, true));
            font(out);
            // MIDI clips: menu, move, end of game
            clip(out, new int[] {72, 76, 79, 84});
            clip(out, new int[] {67});
            clip(out, new int[] {60, 64, 67, 72, 67, 72});
        }
    }

    static void animSet(DataOutputStream out, int frames, int states, BufferedImage image) throws IOException {
        // writeByte keeps only the low 8 bits, so frame and state counts must stay below 256. For
        // example, numbers() is 208x52 with 8 frames and 2 states, which gives 26x26 cells.
        out.writeByte(frames);
        out.writeByte(states);
        png(out, image);
    }

    static void png(DataOutputStream out, BufferedImage image) throws IOException {
        // The PNG is encoded in memory first so its size can be written as a 4-byte big-endian int
        // ahead of the data.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }

    static Graphics2D canvas(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        // Text antialiasing is turned off, so glyphs are drawn as solid pixels with no partly
        // transparent edges.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static void centred(Graphics2D g, String text, int x, int y, int w, int h) {
        FontMetrics m = g.getFontMetrics();
        // This centres the text box and places the baseline at the ascent. For example, with w=26
        // and a text 18 wide, the text starts at x+4.
        g.drawString(text, x + (w - m.stringWidth(text)) / 2, y + (h - m.getHeight()) / 2 + m.getAscent());
    }

    // 0: the numbers 1 to 8, positive and negative, 26x26
    static BufferedImage numbers() {
        BufferedImage image = new BufferedImage(8 * 26, 2 * 26, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas(image);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        for (int state = 0; state < 2; state++) {
            for (int n = 1; n <= 8; n++) {
                int x = (n - 1) * 26, y = state * 26;
                g.setColor(state == 0 ? new Color(0x1d5a2a) : new Color(0x6a1e1e));
                g.fillRect(x, y, 26, 26);
                g.setColor(Color.WHITE);
                // State 1 puts a minus sign before the number, so row 1 holds -1 to -8 below row
                // 0's 1 to 8.
                centred(g, (state == 0 ? "" : "-") + n, x, y, 26, 26);
            }
        }
        return image;
    }

    // 1: the intro logo
    static BufferedImage logo() {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas(image);
        g.setColor(new Color(0x3060a0));
        g.setStroke(new BasicStroke(3));
        g.drawRect(2, 2, 195, 95);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        centred(g, "MAX8", 0, 0, 200, 100);
        return image;
    }

    // 2: the menu background (also the second intro image), blank
    static BufferedImage background() {
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(image);
        for (int y = 0; y < 320; y++) {
            // The blue channel rises one step every 8 rows, from 16 at the top to 55 at y=319.
            g.setColor(new Color(0, 0, 16 + y / 8));
            g.drawLine(0, y, 239, y);
        }
        return image;
    }

    // 3: menu frames 200x26: item, selected item, title, top, middle, bottom, disabled item
    static BufferedImage menuFrames() {
        int w = 200, h = 26;
        int[] fill = {0x1c2a40, 0x3466a8, 0x5a2424, 0x202830, 0x202830, 0x202830, 0x202020};
        int[] edge = {0x4a6a90, 0xffffff, 0xb06060, 0x4a6a90, 0x202830, 0x4a6a90, 0x505050};
        BufferedImage image = new BufferedImage(w, h * fill.length, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas(image);
        for (int s = 0; s < fill.length; s++) {
            g.setColor(new Color(fill[s]));
            g.fillRect(0, s * h, w, h);
            g.setColor(new Color(edge[s]));
            // drawRect covers width+1 pixels, so w-1 and h-1 keep each border inside its own
            // 26-pixel band. Frame 3 draws only a top edge, frame 5 only a bottom edge, and frame
            // 4 no edge, so stacked top, middle and bottom frames form one box.
            if (s < 3 || s == 6) g.drawRect(0, s * h, w - 1, h - 1);
            if (s == 3) g.drawLine(0, s * h, w - 1, s * h);
            if (s == 5) g.drawLine(0, s * h + h - 1, w - 1, s * h + h - 1);
        }
        return image;
    }

    // 4: the new-message sign (frame 0) and the list marker (frame 1), 16x16
    static BufferedImage markers() {
        BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas(image);
        g.setColor(Color.YELLOW);
        g.drawRect(1, 3, 13, 9);
        g.drawLine(1, 3, 8, 8);
        g.drawLine(14, 3, 8, 8);
        // This triangle sits in the second 16-pixel cell (x 16 to 31), so it is frame 1.
        g.fillPolygon(new int[] {20, 29, 20}, new int[] {3, 8, 13}, 3);
        return image;
    }

    // 5: the cursor, 28x28, four frames of a pulsing square
    static BufferedImage cursor() {
        BufferedImage image = new BufferedImage(4 * 28, 28, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas(image);
        // The fourth shade repeats the second, so cycling frames 0 to 3 fades out and back.
        int[] shade = {0xffff00, 0xffd000, 0xffa000, 0xffd000};
        for (int f = 0; f < 4; f++) {
            g.setColor(new Color(shade[f]));
            g.drawRect(f * 28, 0, 27, 27);
            // Two nested rectangles give a 2-pixel border inside each 28-pixel cell.
            g.drawRect(f * 28 + 1, 1, 25, 25);
        }
        return image;
    }

    // 6: the turn marker around a player's score, player 1 and player 2
    static BufferedImage turnMarker() {
        BufferedImage image = new BufferedImage(122, 2 * 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas(image);
        g.setColor(Color.YELLOW);
        for (int s = 0; s < 2; s++) {
            g.drawRect(1, s * 24, 119, 23);
        }
        return image;
    }

    // 7: the score bar; 8: the soft-key bar
    static BufferedImage bar(int w, int h, boolean keys) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(image);
        g.setColor(new Color(0x202830));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x4a6a90));
        if (keys) {
            g.drawRect(14, 17, 103, 24);
            g.drawRect(165, 17, 61, 24);
        } else {
            g.drawLine(0, h - 1, w - 1, h - 1);
            // This divider splits the score bar at x=120 and leaves 4 pixels clear at each end.
            g.drawLine(w / 2, 4, w / 2, h - 5);
        }
        return image;
    }

    // the font: glyph ranges of printable ASCII and Cyrillic, white on transparent
    static void font(DataOutputStream out) throws IOException {
        int[][] ranges = {{32, 126}, {0x400, 0x45f}};
        // If this font is not installed, Java substitutes its default font, which changes the
        // metrics and the layout.
        Font font = new Font("DejaVu Sans", Font.BOLD, 11);
        FontMetrics m = canvas(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getFontMetrics(font);
        // Leading is left out, so the cell height is ascent plus descent.
        int height = m.getAscent() + m.getDescent();
        out.writeByte(ranges.length);
        for (int[] range : ranges) {
            int count = range[1] - range[0] + 1;
            int width = 0;
            // The cell width is the widest advance in the range, so every glyph fits its cell. A
            // glyph's index times the width gives its x. The printable ASCII range holds 95
            // characters and the Cyrillic range holds 96.
            for (int c = range[0]; c <= range[1]; c++) width = Math.max(width, m.charWidth((char) c));
            BufferedImage strip = new BufferedImage(width * count, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = canvas(strip);
            g.setFont(font);
            g.setColor(Color.WHITE);
            out.writeShort(range[0]);
            out.writeShort(range[1]);
            out.writeShort(width);
            out.writeShort(height);
            for (int c = range[0]; c <= range[1]; c++) {
                g.drawString(String.valueOf((char) c), (c - range[0]) * width, m.getAscent());
                // Each range is written as first, last, cell width and height as shorts, then one
                // advance byte per character, then the strip PNG.
                out.writeByte(m.charWidth((char) c));
            }
            png(out, strip);
        }
    }

    // a one-track MIDI file playing the notes in turn
    static void clip(DataOutputStream out, int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            // Each note is a note-on at delta 0 and velocity 100, then a note-off 0x60 ticks
            // later. With the header's 0x60 ticks per quarter, every note lasts one quarter note.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
            track.write(new byte[] {0x60, (byte) 0x80, (byte) note, 0});
        }
        // This is the end-of-track meta event, which a MIDI track requires.
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(midi);
        m.writeBytes("MThd");
        m.writeInt(6);
        // Format 0 with one track.
        m.writeShort(0);
        m.writeShort(1);
        m.writeShort(0x60);
        m.writeBytes("MTrk");
        m.writeInt(track.size());
        track.writeTo(m);
        out.writeByte(0);
        out.writeByte(1);
        out.writeInt(midi.size());
        midi.writeTo(out);
    }
}
