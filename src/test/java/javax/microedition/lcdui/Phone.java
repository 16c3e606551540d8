package javax.microedition.lcdui;

import java.util.Vector;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless host from its JAD, in this JVM,
 * and presses its keys and soft commands as the emulator does.
 */
public final class Phone {
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Soft keys have negative codes; the directions are the digit keys 2, 4, 6 and 8 as character
     * codes.
     */
    public static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56;

    private static Display display;

    public static void start(String... extraArguments) throws Exception {
        String[] arguments = new String[extraArguments.length + 4];
        System.arraycopy(extraArguments, 0, arguments, 0, extraArguments.length);
        // Extra arguments go first; the MIDlet's class name comes last.
        arguments[extraArguments.length] = "--usesystemclassloader";
        arguments[extraArguments.length + 1] = "--propertiesjad";
        arguments[extraArguments.length + 2] = "target/max8.jad";
        arguments[extraArguments.length + 3] = "GameMIDlet";
        Headless.main(arguments);
    }

    public static void use(Display d) {
        display = d;
    }

    public static Displayable current() {
        return display.getCurrent();
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        // A 60 s deadline, polled every 20 ms; the error names what was awaited and the screen on
        // show.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing " + current());
            }
            Thread.sleep(20);
        }
    }

    // runs the action on the emulator's event thread, as the emulator delivers keys and commands,
    // then lets the screen changes it queued take place
    public static void onEventThread(final Runnable action) throws Exception {
        runQueued(action, 20000);
        // once the MIDlet has ended, nothing more runs there
        runQueued(() -> { }, 2000);
    }

    private static void runQueued(final Runnable action, long timeout) throws Exception {
        // An array, so the lambda can set it; it is also the lock. Past the timeout the wait ends
        // without an error.
        final boolean[] done = {false};
        display.callSerially(() -> {
            action.run();
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + timeout;
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }

    public static void key(final int code) throws Exception {
        // The screen is taken once, so the release goes to the one that got the press.
        final Displayable d = current();
        onEventThread(() -> d.keyPressed(code));
        Thread.sleep(60);
        onEventThread(() -> d.keyReleased(code));
    }

    // the command of the screen with the label, or null
    public static Command find(Displayable d, String label) {
        Vector commands = d.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return (Command) commands.elementAt(i);
            }
        }
        return null;
    }

    public static void command(String label) throws Exception {
        final Displayable d = current();
        final Command c = find(d, label);
        if (c == null) {
            throw new AssertionError("no command " + label + " on " + d);
        }
        onEventThread(() -> d.getCommandListener().commandAction(c, d));
    }

    // the text of a form's string items, in order
    public static String text() {
        StringBuffer text = new StringBuffer();
        Form form = (Form) current();
        // Only string items count, joined without a separator.
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText());
            }
        }
        return text.toString();
    }
}
