/*
 * Runs the game between two phones over Bluetooth. The host makes itself discoverable, registers a
 * serial-port service under SERVICE_UUID, and waits on a background thread for one phone to
 * connect; it then sends its board and shows it. The joiner runs an inquiry and then a service
 * search of each device found, on this same object as the DiscoveryListener, and hands the names
 * and URLs it finds to the list screen, from which connect opens the stream. The search thread
 * waits on searchLock and the completion callbacks wake it.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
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

/**
 * BluetoothConnection - the session with the other phone over Bluetooth
 */
public final class BluetoothConnection extends ServerSession implements DiscoveryListener {
    // the game's service on the host phone
    private final static UUID SERVICE_UUID = new UUID("4d415838000000000000000000000000", false);

    /**
     * Static so that the static cancel can close it; closing it ends the host's wait.
     */
    private static StreamConnectionNotifier notifier = null;

    private LocalDevice localDevice;
    /**
     * Refilled on each search; names and urls grow in step, so the name at index i goes with the
     * one-element Vector of URLs at the same index in urls.
     */
    private Vector devices = new Vector();
    private Vector names = new Vector();
    private Vector urls = new Vector();
    /**
     * Held from the start of each inquiry or service search until the wait begins. The completion
     * callbacks must take it to notify, so a search that ends at once cannot send its signal
     * before the searching thread is waiting.
     */
    private final Object searchLock = new Object();

    // fails where Bluetooth is off
    public BluetoothConnection(GameMIDlet midlet) throws BluetoothStateException {
        super(midlet);
        localDevice = LocalDevice.getLocalDevice();
    }

    public final int getState() {
        // 2 is the Bluetooth kind in Connection2's numbering.
        return 2;
    }

    // joins the host at url
    public final void connect(String url) throws IOException {
        connection = (StreamConnection) Connector.open(url);
        startStreams();
    }

    // the host offers the game and waits for a phone to join; then it sends the board and shows it
    public final int handleOpen() {
        new Thread() {
            public void run() {
                try {
                    // GIAC makes the host visible to a general inquiry, the kind that search runs.
                    localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                    notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE_UUID + ";name=MAX8");
                    // Blocks until a phone connects; when cancel closes the notifier, the wait
                    // ends with an IOException that is only logged.
                    connection = notifier.acceptAndOpen();
                    startStreams();
                    sendSavedData();
                    // the joiner learns the host's name as the host learns the joiner's
                    sendArrival();
                    MainMenu.enterGame();
                    GameMIDlet.showBoard();
                } catch (IOException e) {
                    MessageBox.appendLog("Bluetooth host: " + e.toString());
                }
            }
        }.start();
        return 0;
    }

    // searches for the phones that offer the game and lists them
    public final int handleClose() {
        new Thread() {
            public void run() {
                ProgressScreen progress = new ProgressScreen(LocalizedStrings.translate("connecting"));
                GameMIDlet.display.setCurrent(progress);
                progress.startProgress(40000);
                try {
                    search();
                } catch (BluetoothStateException e) {
                    MessageBox.appendLog("Bluetooth search: " + e.toString());
                }
                // Names stay empty when no device offers the game or when the search threw; either
                // case shows the connection error and returns to screen 9.
                if (names.isEmpty()) {
                    new MessageBox(GameMIDlet.display, LocalizedStrings.translate("error"), LocalizedStrings.translate("err_conn"));
                    midlet.gameCanvas.showScreen(9);
                } else {
                    midlet.showUrlList(names, urls);
                }
            }
        }.start();
        return 0;
    }

    private void search() throws BluetoothStateException {
        DiscoveryAgent agent = localDevice.getDiscoveryAgent();
        // Cleared first so that a repeated search does not list the hosts of the last one again.
        devices.removeAllElements();
        names.removeAllElements();
        urls.removeAllElements();
        synchronized (searchLock) {
            agent.startInquiry(DiscoveryAgent.GIAC, this);
            waitForSearch();
        }
        // One service search per device, each awaited before the next begins.
        for (int i = 0; i < devices.size(); i++) {
            synchronized (searchLock) {
                agent.searchServices(null, new UUID[] {SERVICE_UUID}, (RemoteDevice) devices.elementAt(i), this);
                waitForSearch();
            }
        }
    }

    private void waitForSearch() {
        try {
            searchLock.wait();
        } catch (InterruptedException e) {
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        devices.addElement(device);
    }

    public void inquiryCompleted(int discType) {
        synchronized (searchLock) {
            searchLock.notifyAll();
        }
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            // A record without a usable URL is left out of the list.
            if (url == null) {
                continue;
            }
            String name;
            try {
                name = records[i].getHostDevice().getFriendlyName(false);
            } catch (IOException e) {
                // A failed name lookup still lists the host, under its Bluetooth address.
                name = records[i].getHostDevice().getBluetoothAddress();
            }
            Vector deviceUrls = new Vector();
            deviceUrls.addElement(url);
            names.addElement(name);
            urls.addElement(deviceUrls);
        }
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        synchronized (searchLock) {
            searchLock.notifyAll();
        }
    }

    // stops the host's wait for a phone
    public static void cancel() {
        try {
            if (notifier != null) {
                notifier.close();
            }
        } catch (IOException e) {
        }
        // Cleared even when close fails, so a second cancel does nothing.
        notifier = null;
    }

    public final void close() {
        closeStreams();
        cancel();
    }
}
