/*
 * Tests the Bluetooth game on two emulated radios in one process. The game's threads share a
 * default radio, set up once in start, and the test thread gets a radio of its own and acts as the
 * other phone. As a joiner, the test thread finds the game's host with the same inquiry and
 * service search, and with the same wait and notify handshake, that the game uses. As a host, it
 * opens its own notifier. The two tests share one running game, and each one ends back on the
 * Bluetooth menu, where the next one starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Phone;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The game on one emulated phone; the test's thread is the other phone, with a radio of its own.
 */
public class BluetoothTest extends GameDriver implements DiscoveryListener {
    /**
     * Must match the game's service UUID, or the service search finds no host.
     */
    private static final UUID GAME = new UUID("4d415838000000000000000000000000", false);
    /**
     * Never cleared, so the single-URL check in joinTheHost holds only because each run calls it
     * once.
     */
    private final Vector urls = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        System.setProperty("bluecove.stack", "emulator");
        // the game's radio: a device that every thread without one of its own uses
        final Object[] radio = new Object[1];
        // The thread opens a new emulated radio, publishes its stack ID, and then waits on radio;
        // nothing notifies it again.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                LocalDevice.getLocalDevice();
                synchronized (radio) {
                    radio[0] = BlueCoveImpl.getThreadBluetoothStackID();
                    radio.notifyAll();
                    radio.wait();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        synchronized (radio) {
            // If the thread has already published its ID, the loop does not wait; otherwise it
            // sleeps until the notify.
            while (radio[0] == null) {
                radio.wait();
            }
        }
        // Every thread without a radio of its own, the game's threads among them, now uses this
        // device.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(radio[0]);
        // the other phone's radio: this thread's own
        EmulatorTestsHelper.useThreadLocalEmulator();
        startGame();
        openMultiplayer();
        choose(t("bluetooth"));
        nameThePlayer("ann");
        // Screen state 9 is the Bluetooth menu; both tests start there and return there.
        Phone.waitFor("the Bluetooth menu", () -> MainMenu.screenState == 9 && Phone.current() instanceof MainMenu);
    }

    // the other phone looks for the game's host and joins it
    private NetPlayer joinTheHost() throws Exception {
        DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        Vector devices = new Vector();
        // The callbacks are synchronized on this object, so they cannot notify before wait has
        // released the lock.
        synchronized (this) {
            agent.startInquiry(DiscoveryAgent.GIAC, this);
            wait();
        }
        // Devices come from the inquiry's cache, which is why deviceDiscovered does nothing.
        RemoteDevice[] found = agent.retrieveDevices(DiscoveryAgent.CACHED);
        for (int i = 0; found != null && i < found.length; i++) {
            synchronized (this) {
                agent.searchServices(null, new UUID[] {GAME}, found[i], this);
                wait();
            }
        }
        assertEquals(1, urls.size());
        return new NetPlayer((StreamConnection) Connector.open((String) urls.elementAt(0)));
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass type) {
    }

    public synchronized void inquiryCompleted(int type) {
        notifyAll();
    }

    public void servicesDiscovered(int transaction, ServiceRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            urls.addElement(records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
        }
    }

    public synchronized void serviceSearchCompleted(int transaction, int response) {
        notifyAll();
    }

    private static void backToTheBluetoothMenu() throws Exception {
        Phone.waitFor("the Bluetooth menu", () -> MainMenu.screenState == 9 && Phone.current() instanceof MainMenu);
    }

    @Test
    public void aHostWaitsIsJoinedPlaysToAResultStartsTheNextGameAndSeesTheOtherLeave() throws Exception {
        choose(t("create_game"));
        Phone.waitFor("the wait", () -> MainMenu.screenState == 10);
        assertEquals(t("wait_opp"), ((MainMenu) Phone.current()).title);
        NetPlayer bob = joinTheHost();
        // Chunk 811 carries the board; the host's name, given as ann, arrives as ANN.
        GameServer.Board board = GameServer.Board.parse((byte[]) bob.expect(811, 1)[0]);
        assertEquals("ANN", board.names[0]);
        showsBoard();
        // Chunk 16 carries a player's name; the host stores BOB and answers with its own.
        bob.send(16, "BOB");
        Phone.waitFor("BOB's name", () -> "BOB".equals(BoardCanvas.remotePlayerName));
        assertEquals("ANN", bob.expect(16, 1)[0]);

        // the chat of the game: the shared log, Write and Templates
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the in-game menu", () -> MainMenu.screenState == 13);
        choose(t("msgs"));
        Phone.waitFor("the chat", () -> t("bt_chat").equals(Phone.current().getTitle()));
        Phone.command(t("write"));
        Phone.waitFor("the message box", () -> Phone.current() == ChatForm.messageBox);
        ChatForm.messageBox.setString("hi bob");
        Phone.command(t("send"));
        // A chat line has three fields: the sender, a field this test leaves unchecked, and the
        // text.
        Object[] line = bob.expect(300, 3);
        assertEquals("ANN", line[0]);
        assertEquals("hi bob", line[2]);
        // Kept so that the wait below can tell when the screen has been given a new Templates
        // command.
        final javax.microedition.lcdui.Command templates = Phone.find(Phone.current(), t("shablons"));
        bob.send(300, "BOB", new Long(0L), "hello ann");
        // the thread that receives it shows the log again, then gives it new commands
        Phone.waitFor("the log", () -> {
            javax.microedition.lcdui.Command now = Phone.find(Phone.current(), t("shablons"));
            return "BOB hello ann\nANN hi bob\n".equals(Phone.text()) && now != null && now != templates;
        });
        Phone.command(t("shablons"));
        Phone.waitFor("the templates", () -> Phone.current() instanceof javax.microedition.lcdui.List);
        Phone.command(t("send"));
        assertEquals(t("shablon0"), bob.expect(300, 3)[2]);
        Phone.waitFor("the log", () -> Phone.text().startsWith("ANN " + t("shablon0")));
        Phone.command(t("back"));
        showsBoard();
        // BOB deleted from the Internet contacts stays in this log
        ChatStore.deleteContact(ChatStore.getContactId("BOB"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the in-game menu", () -> MainMenu.screenState == 13);
        choose(t("msgs"));
        Phone.waitFor("the chat", () -> t("bt_chat").equals(Phone.current().getTitle()));
        assertTrue(Phone.text().endsWith("BOB hello ann\nANN hi bob\n"));
        Phone.command(t("back"));
        showsBoard();

        rigAndHandOver();
        bob.expect(811, 1);
        playRiggedGame(bob);

        // a key on the host starts the next game on both phones
        Phone.key(Phone.FIRE);
        board = GameServer.Board.parse((byte[]) bob.expect(811, 1)[0]);
        // All 64 cells are free again on the new board.
        assertEquals(64, count(board.available));
        Phone.waitFor("the next game", () -> GameControl.mode == 0 && GameControl.available[0][0] == 1);

        bob.close();
        // State 1 together with mode 2 shows that the lost link ended the game.
        Phone.waitFor("the connection error", () -> ServerSession.state == 1 && GameControl.mode == 2);
        Phone.key(Phone.FIRE);
        backToTheBluetoothMenu();

        // Back stops the wait
        choose(t("create_game"));
        Phone.waitFor("the wait", () -> MainMenu.screenState == 10);
        // Back on the wait closes the host's notifier and returns to the Bluetooth menu.
        Phone.key(Phone.RIGHT_SOFT);
        backToTheBluetoothMenu();
    }

    /**
     * Each cell of available is 0 or 1, so the sum is the number of free cells.
     */
    private static int count(int[][] available) {
        int n = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                n += available[x][y];
            }
        }
        return n;
    }

    @Test
    public void aJoinerListsTheHostsGetsTheBoardAndFailsWhereNoneAnswers() throws Exception {
        // nothing found
        choose(t("join_game"));
        // No host offers the game yet, so the search lists nothing and an error is shown.
        assertEquals(t("err_conn"), confirmMessage());
        backToTheBluetoothMenu();

        // a host that stops offering the game before the phone connects
        StreamConnectionNotifier host = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + GAME + ";name=MAX8");
        choose(t("join_game"));
        Phone.waitFor("the list of hosts", () -> Phone.current() instanceof UrlListScreen);
        // The host closes after it has been listed, so connecting to it fails, and a message
        // titled Debug quotes the error.
        host.close();
        Phone.key(Phone.FIRE);
        assertTrue(confirmMessage("Debug").indexOf(t("err_conn")) >= 0);
        backToTheBluetoothMenu();

        // a host that takes the phone in and sends its board
        host = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + GAME + ";name=MAX8");
        choose(t("join_game"));
        Phone.waitFor("the list of hosts", () -> Phone.current() instanceof UrlListScreen);
        Phone.key(Phone.FIRE);
        NetPlayer bob = new NetPlayer(host.acceptAndOpen());
        GameServer.Board board = new GameServer.Board();
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                board.available[x][y] = 1;
                board.weights[x][y] = y + 1;
            }
        }
        board.names = new String[] {"BOB", ""};
        // The host sends playMode 9, and the joiner takes mode 10, as checked below.
        board.playMode = 9;
        bob.send(811, board.bytes());
        assertEquals("ANN", bob.expect(16, 1)[0]);
        showsBoard();
        assertEquals("BOB", BoardCanvas.myName);
        assertEquals("ANN", BoardCanvas.remotePlayerName);
        assertEquals(10, BoardCanvas.playMode);
        // Each weight is y + 1, so the cell at y 7 holds 7 + 1 = 8.
        assertEquals(8, GameControl.weights[3][7]);
        bob.close();
        host.close();
        Phone.waitFor("the connection error", () -> ServerSession.state == 1 && GameControl.mode == 2);
        Phone.key(Phone.FIRE);
        backToTheBluetoothMenu();
    }
}
