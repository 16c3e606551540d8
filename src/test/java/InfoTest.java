/*
 * Checks the text pages. Instructions and About each open an InfoScreen holding the translated
 * text, which scrolls only when long enough; WAP goes to platformRequest, and the page goes back
 * to the main menu. A second test reads TextPageCanvas's private lines to check how a long word is
 * split.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Phone;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class InfoTest extends GameDriver {

    private static void readAndGoBack(String item, String text, boolean scrolls) throws Exception {
        choose(t(item));
        Phone.waitFor(item, () -> Phone.current() instanceof InfoScreen);
        InfoScreen screen = (InfoScreen) Phone.current();
        assertEquals(t(item), screen.title);
        assertTrue(((String) screen.items.elementAt(0)).indexOf(t(text)) >= 0);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // itemCount follows the scroll position: on a long page two Down presses reach 2 and one
        // Up gives 1, while a page that fits stays at 0.
        assertEquals(scrolls ? 2 : 0, screen.itemCount);
        Phone.key(Phone.UP);
        assertEquals(scrolls ? 1 : 0, screen.itemCount);
        assertEquals("WAP", screen.leftCommand.getLabel());
        // WAP hands the game's site to the phone, which keeps the game running
        final String[] asked = new String[1];
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // A JDK dynamic proxy wraps the real emulator: every call except platformRequest goes to
        // it, while platformRequest records its argument and returns false.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(InfoTest.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("platformRequest")) {
                        return method.invoke(phone, args);
                    }
                    asked[0] = (String) args[0];
                    return Boolean.FALSE;
                }));
        Phone.key(Phone.LEFT_SOFT);
        // The real emulator is restored right after the key press and before the assertion, so a
        // failing check leaves no proxy behind.
        MIDletBridge.setMicroEmulator(phone);
        assertEquals("http://wap.example", asked[0]);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.current() instanceof MainMenu && MainMenu.screenState == 1);
    }

    @Test
    public void instructionsAndAboutScrollAndGoBack() throws Exception {
        startGame();
        readAndGoBack("instructions", "instr_text", true);
        readAndGoBack("about", "about_text", false);
    }

    @Test(timeout = 120000)
    public void aWordWiderThanTheLineBreaksWhereTheLineIsFull() throws Exception {
        startGame();
        String text = "Get it at http://wap.example/max8/midp2/download/max8.jad today";
        InfoScreen screen = new InfoScreen(null, t("about"), text, t("back"), null);
        Field field = TextPageCanvas.class.getDeclaredField("lines");
        field.setAccessible(true);
        Vector lines = (Vector) field.get(screen);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = ((TextItem) lines.elementAt(i)).text;
            // Each line must be nonempty and, trimmed, at most 240 - 12 - 12 = 216 pixels wide in
            // the menu font.
            assertTrue(line, line.length() > 0 && MenuScreen.fontSet.stringWidth(line.trim()) <= 240 - 12 - 12);
            joined.append(line);
        }
        // Joining the lines gives the text back, so breaking the long word neither drops nor adds
        // characters, spaces included.
        assertEquals(text, joined.toString());
    }
}
