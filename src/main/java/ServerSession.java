/*
 * Base for a client session that exchanges typed chunks with a game server over one
 * StreamConnection. Nearly all session state is static (streams, connection, outgoing queue,
 * session id, state, names), so every instance shares it. Senders add chunk sequences to outQueue
 * while holding its lock. The writer body, which startStreams runs in its own thread, drains the
 * queue every 200 ms and queues a ping after 20 s without writing. The reader, run, loops
 * processIncoming, which dispatches each type-4 chunk on its integer value and reads the follow-up
 * chunks that value carries. A timeout thread reconnects once lastActivity is 120 s old.
 */
import com.lanlatix.libchunk.Chunk;
import com.lanlatix.libchunk.ChunkQueue;
import com.lanlatix.libchunk.ChunkReader;
import com.lanlatix.utils.MiscUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/**
 *
 * ServerSession - base IO class
 */

public abstract class ServerSession implements Connection2, Runnable {
    // константы состояния соединения
    protected final static int CLIENT_STATE_DISCONNECTED = 1;
    /**
     * The reader, writer and timeout loops each run only while state equals this value;
     * closeStreams sets state back to disconnected.
     */
    protected final static int CLIENT_STATE_CONNECTED = 2;

    /**
     * Set true by directive 16, and false by a matching directive 15 and by closeStreams.
     */
    public static boolean opponentPresent = false;
    /**
     * Taken from the directive-14 reply; most outgoing sequences begin with a chunk carrying it.
     */
    public static long sessionId = 0;
    public static int state;
    /**
     * Replaced by startStreams on each connection; every add site locks it, so sequences from
     * different senders don't interleave.
     */
    public static ChunkQueue outQueue;
    /**
     * Stored upper-case by directive 16 and compared with an upper-cased name by directive 15.
     */
    public static String currentOpponent = "";
    public static String userName;

    /**
     * Receives onMessage notifications; the constructor leaves it null, so it stays null until
     * setMidlet is called.
     */
    protected GameMIDlet sender = null;
    public ProgressScreen listener;
    public static GameMIDlet midlet;

    /**
     * Epoch millis of the last chunk read in state 3. The timeout thread reconnects once this is
     * 120 s old, and the failure paths backdate it by 120 s to force that.
     */
    public static long lastActivity;
    public static String password = null;

    /**
     * The active connection's streams; run and processIncoming each capture this value to tell
     * whether their connection has since been replaced.
     */
    public static InputStream inputStream = null;
    public static OutputStream outputStream = null;
    /**
     * startStreams runs this object's run body through new Thread(writerThread), so the object
     * itself only supplies the code and the monitor its wait uses.
     */
    public static Thread writerThread = null;
    /**
     * Created by startTimeoutWatch; the failure paths notify it to cut its 20 s wait short.
     */
    public Thread timeoutThread = null;

    /**
     * Must be set before openStreams, which casts it to an input connection and an output
     * connection.
     */
    public static StreamConnection connection;

    // тип сессии
    public abstract int getState();


    /**
     * Resets the shared state and builds the writer body, but opens nothing and starts no thread;
     * startStreams does both.
     */
    public ServerSession(GameMIDlet sender) {
        midlet = sender;
        // первоначально не подключено
        state = ServerSession.CLIENT_STATE_DISCONNECTED;
        // установим отправителя
        this.sender = null;

        // создадим очередь для исходящих пакетов
        outQueue = new ChunkQueue();
        // создадим поток для отправки исходящих пакетов
        writerThread = new Thread() {
            public void run() {
                // Starts the 20 s idle count when the writer begins, so the first ping can't go
                // out sooner.
                long lastSent = System.currentTimeMillis();
                try {
                    while (state == ServerSession.CLIENT_STATE_CONNECTED) {
                        synchronized (this) {
                            // Each pass waits up to 200 ms on the writer object, so a queued chunk
                            // can sit that long before it is written.
                            wait(200);
                        }
                        // отошлем пинг, если с последней отправки прошло больше 20 секунд
                        if (System.currentTimeMillis() - lastSent > 20000L) {
                            // The ping is queued before the queue check below, so it is written in
                            // this same pass and resets lastSent.
                            ServerSession.sendPing();
                        }
                        // lastSent moves only when something is written, so steady outgoing
                        // traffic keeps pings from being queued.
                        if (outQueue.size() > 0 && outputStream != null) {
                            ServerSession.outQueue.writeTo(ServerSession.outputStream);
                            ServerSession.outputStream.flush();
                            lastSent = System.currentTimeMillis();
                        }
                        // Set by closeStreams; the writer then ends at the close of its current
                        // pass.
                        if (stopped) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Any write or ping failure ends the writer. Backdating lastActivity by 120 s
                    // and waking the timeout thread makes that thread see a timeout at once and
                    // reconnect if state is still connected.
                    MessageBox.appendLog(e.toString());
                    lastActivity = System.currentTimeMillis() - 120000L;
                    try {
                        // Failures here, such as no timeout thread having been started yet, are
                        // only logged.
                        synchronized (ServerSession.this.timeoutThread) {
                            ServerSession.this.timeoutThread.notifyAll();
                        }

                    } catch (Exception ee) {
                        MessageBox.appendLog(ee.toString());
                    }
                }
            }
        };
        outputStream = null;
        // Cleared so the writer body can loop once startStreams starts it.
        stopped = false;
    }


    // установим указатель на отправителя, если он поступит в качестве null,
    // то сбрасываем текущего отправителя
    public final void setMidlet(GameMIDlet midlet) {
        // Passing null stops the directive handlers that check sender from notifying anyone.
        sender = midlet;
    }

    // пересылает на сервер сейвфайл
    public final void sendSavedData() {
        // Built before the queue lock is taken, so the lock is held only while chunks are added.
        byte[] board = SaveStore.buildState();
        synchronized (outQueue) {
            // Queues the session id, then the action value 811, then the payload, whose first
            // field is also 811 and whose length is the byte count. The same Chunk object is reset
            // with set before each add.
            Chunk chunk = new Chunk(3, 5, 8, new Long(sessionId));
            outQueue.add(chunk);

            chunk.set(4, 4, 4, new Integer(811));
            outQueue.add(chunk);

            chunk.set(811, 7, board.length, board);
            outQueue.add(chunk);
        }
    }


    /**
     * Queues the same three-chunk sequence as sendSavedData, but for caller-supplied bytes; a null
     * array throws NullPointerException at bytes.length.
     */
    public final void sendBytes(byte[] bytes) {
        synchronized (outQueue) {
            Chunk chunk = new Chunk(3, 5, 8, new Long(sessionId));
            outQueue.add(chunk);

            chunk.set(4, 4, 4, new Integer(811));
            outQueue.add(chunk);

            chunk.set(811, 7, bytes.length, bytes);
            outQueue.add(chunk);
        }
    }


    // asks the server for a new game (19), with the client's version
    public static void requestNewGame() {
        // These three requests queue no session-id chunk. Each queues only the action value, a
        // chunk tagged 800 holding 4, and the app version tagged 801.
        synchronized (outQueue) {
            Chunk chunk = new Chunk(4, 4, 4, new Integer(19));
            outQueue.add(chunk);
            chunk.set(800, 4, 4, new Integer(4));
            outQueue.add(chunk);
            chunk.set(801, 6, GameMIDlet.appVersion.length(), GameMIDlet.appVersion);
            outQueue.add(chunk);
        }
    }

    // asks the server for the player's invitations (24)
    public static void requestInvitations() {
        // Same sequence as requestNewGame, with action value 24.
        synchronized (outQueue) {
            // сообщаем код действия
            Chunk chunk = new Chunk(4, 4, 4, new Integer(24));
            outQueue.add(chunk);
            chunk.set(800, 4, 4, new Integer(4));
            outQueue.add(chunk);
            chunk.set(801, 6, GameMIDlet.appVersion.length(), GameMIDlet.appVersion);
            outQueue.add(chunk);
        }
    }

    // asks the server for the player's saved games (23)
    public static void requestSavedGames() {
        // Same sequence as requestNewGame, with action value 23.
        synchronized (outQueue) {
            Chunk chunk = new Chunk(4, 4, 4, new Integer(23));
            outQueue.add(chunk);
            chunk.set(800, 4, 4, new Integer(4));
            outQueue.add(chunk);
            chunk.set(801, 6, GameMIDlet.appVersion.length(), GameMIDlet.appVersion);
            outQueue.add(chunk);
        }
    }


    // обрабатывает команды от клиента
    public final int handleCommand(byte[] data) {
        // Dispatches on the first byte only: 9 opens, 10 closes, and any other value returns 0. An
        // empty array throws ArrayIndexOutOfBoundsException.
        int result = 0;

        switch (data[0]) {
            case 9:
                result = handleOpen();
                break;

            case 10:
                result = handleClose();
                break;
        }
        return result;
    }


    // при поступлении новых пакетов обрабатываем их
    public final int processIncoming() throws Exception {
        // the stream of this reader's connection, not that of a later one
        InputStream inputStream = ServerSession.inputStream;
        // Stays 0 unless there is no input stream, in which case it becomes 15.
        int result = 0;

        if (inputStream != null) {
            // Each directive reads its own fixed count of follow-up chunks through readPacket, so
            // the loop's next readPacket lands on the next directive. A value of an unexpected
            // class throws ClassCastException, which ends this call and the reader in run.
            for (Chunk packet = readPacket(inputStream); packet != null; packet = readPacket(inputStream)) {


                // Only chunks of type 4 are acted on; a chunk of any other type is skipped as a
                // single chunk.
                switch (packet.type) {
                    //   директивные пакеты
                    case 4:
                        switch (((Integer) packet.value).intValue()) {
                            case 14:
                                // Marks the session connected before reading its id and then a
                                // sub-code. Sub-code 37 starts the timeout watch. 38 and 39 each
                                // read a URL into GameMIDlet.appUrl, call setMidlet(null) on the
                                // listener, and show confirm 5 or 6. Other sub-codes do nothing.
                                state = ServerSession.CLIENT_STATE_CONNECTED;
                                sessionId = ((Long) readPacket(inputStream).value).longValue();
                                switch (((Integer) readPacket(inputStream).value).intValue()) {
                                    case 37:
                                        startTimeoutWatch();
                                        break;
                                    case 38:
                                        GameMIDlet.appUrl = (String) readPacket(inputStream).value;
                                        if (((ServerSession) ServerSession.midlet.connection).listener != null) {
                                            ((ServerSession) ServerSession.midlet.connection).listener.setMidlet(null);
                                        }
                                        midlet.showConfirm(5);
                                        break;
                                    case 39:
                                        GameMIDlet.appUrl = (String) readPacket(inputStream).value;
                                        if (((ServerSession) ServerSession.midlet.connection).listener != null) {
                                            ((ServerSession) ServerSession.midlet.connection).listener.setMidlet(null);
                                        }
                                        midlet.showConfirm(6);
                                        break;
                                    default:
                                }
                                break;

                            case 15:
                                // Only a name equal to currentOpponent after upper-casing clears
                                // opponentPresent and sends {12}. setCurrentOpponent stores names
                                // as given, so a name set there matches only if it is already
                                // upper-case.
                                String codeName = (String) readPacket(inputStream).value;
                                if (codeName.toUpperCase().equals(ServerSession.currentOpponent)) {
                                    ServerSession.opponentPresent = false;
                                    byte[] deauthorizedMsg = new byte[] {12};
                                    if (sender != null) {
                                        sender.onMessage(deauthorizedMsg);
                                    }
                                }
                                break;

                            case 16:
                                // Stored upper-cased so that a later directive 15 can match the
                                // name case-insensitively.
                                currentOpponent = ((String) readPacket(inputStream).value).toUpperCase();
                                opponentPresent = true;
                                byte[] authorizedMsg = new byte[] {11};
                                if (sender != null) {
                                    sender.onMessage(authorizedMsg);
                                }
                                break;

                            case 17:
                                if (((ServerSession) ServerSession.midlet.connection).listener != null) {
                                    ((ServerSession) ServerSession.midlet.connection).listener.setMidlet(null);
                                }
                                // The next chunk holds the saved bytes. The board fields are set
                                // after restoring and before the game is entered and the board is
                                // shown.
                                SaveStore.restoreState((byte[]) readPacket(inputStream).value);

                                BoardCanvas.remotePlayerName = userName;
                                BoardCanvas.playMode = 12;
                                BoardCanvas.repaintBoard = true;
                                MainMenu.enterGame();

                                GameMIDlet.showBoard();

                                break;

                            case 18:
                                // Forwards the raw payload chunk to sender unchanged, as directive
                                // 811 does below.
                                byte[] dataReceived = (byte[]) readPacket(inputStream).value;
                                sender.onMessage(dataReceived);
                                break;

                            case 19:
                                // A following value of 0 calls requestSave; any other value sets
                                // request id 809 and calls requestLoad.
                                if (((Integer) readPacket(inputStream).value).intValue() == 0) {
                                    ServerSession.midlet.requestSave();

                                } else {
                                    ErrorReporter.requestId = 809;
                                    ServerSession.midlet.requestLoad();
                                }
                                break;

                            case 23:
                                // Reads count pairs of a name and a Boolean, and prefixes each
                                // name with "+" for true or "-" for false. For example, count 2
                                // with ("a", true) and ("b", false) gives {"+a", "-b"}, which is
                                // what showSavedOnServer receives.
                                int count = ((Integer) readPacket(inputStream).value).intValue();
                                Vector markedItems = new Vector();
                                Vector markedStatuses = new Vector();
                                for (int i = 0; i < count; i++) {
                                    String item = (String) readPacket(inputStream).value;
                                    Chunk delivered = readPacket(inputStream);
                                    if (((Boolean) delivered.value).booleanValue()) {
                                        item = "+" + item;
                                    } else {
                                        item = "-" + item;
                                    }
                                    markedItems.addElement(item);
                                    markedStatuses.addElement(delivered.value);
                                }
                                String[] text = new String[markedItems.size()];
                                markedItems.copyInto(text);
                                boolean[] statuses = new boolean[markedStatuses.size()];
                                for (int i = 0; i < statuses.length; i++) {
                                    statuses[i] = ((Boolean) markedStatuses.elementAt(i)).booleanValue();
                                }
                                ErrorReporter.requestId = 810;
                                midlet.gameCanvas.showSavedOnServer(text);
                                break;

                            case 24:
                                // Reads _count pairs but keeps only the first value of each pair;
                                // a count of 0 shows an empty list.
                                int _count = ((Integer) readPacket(inputStream).value).intValue();
                                Vector messages = new Vector();
                                for (int i = 0; i < _count; i++) {
                                    messages.addElement(readPacket(inputStream).value);
                                    // второй пакет пары пропускаем
                                    readPacket(inputStream);
                                }
                                String[] textMessage = new String[messages.size()];
                                messages.copyInto(textMessage);

                                ErrorReporter.requestId = 808;
                                midlet.gameCanvas.showInvitations(textMessage);

                                break;

                            case 40:
                                sendMidletInfo();
                                break;

                            case 42:
                                // Reads listSize values into ChatStore before switching to screen
                                // 26.
                                int listSize = ((Integer) readPacket(inputStream).value).intValue();
                                Vector listItems = new Vector();
                                for (int i = 0; i < listSize; i++) {
                                    listItems.addElement(readPacket(inputStream).value);
                                }
                                String[] items = new String[listItems.size()];
                                listItems.copyInto(items);
                                ChatStore.setItems(items);
                                midlet.gameCanvas.showScreen(26);
                                break;

                            case 300:
                                // Reads the sender's name, a timestamp formatted by MiscUtils, and
                                // the text. Any failure, including a null sender, is swallowed so
                                // the reader keeps running.
                                try {
                                    String from = (String) readPacket(inputStream).value;
                                    String time = MiscUtils.formatDateTime(((Long) readPacket(inputStream).value).longValue());
                                    String message = (String) readPacket(inputStream).value;
                                    sender.receiveChatMessage(from, message, time);
                                } catch (Exception e) {
                                }
                                break;

                            case 401:
                                // Reads the error code and text and shows both in a MessageBox. It
                                // then passes sender a five-byte message: marker 17, followed by
                                // the code least significant byte first.
                                int errorCode = ((Integer) readPacket(inputStream).value).intValue();
                                String errorText = (String) readPacket(inputStream).value;

                                if (((ServerSession) ServerSession.midlet.connection).listener != null) {
                                    ((ServerSession) ServerSession.midlet.connection).listener.setMidlet(null);
                                }

                                new MessageBox(GameMIDlet.display, LocalizedStrings.translate("error"), errorCode + ": " + errorText);
                                byte[] interprocess = new byte[5];
                                interprocess[0] = 17;
                                // For example, code 258 (0x102) gives {17, 2, 1, 0, 0}. The
                                // unsigned shift keeps the top byte's value correct for negative
                                // codes.
                                interprocess[1] = (byte) (errorCode & 0x000000ff);
                                interprocess[2] = (byte) ((errorCode & 0x0000ff00) >>> 8);
                                interprocess[3] = (byte) ((errorCode & 0x00ff0000) >>> 16);
                                interprocess[4] = (byte) ((errorCode & 0xff000000) >>> 24);

                                sender.onMessage(interprocess);
                                break;

                            case 811:
                                dataReceived = (byte[]) readPacket(inputStream).value;
                                sender.onMessage(dataReceived);
                                break;

                            default:
                        }
                        break;

                    default:
                }
            }
            // после завершения считывания данных проверим, все ли нормально с соединением
            if (state == ServerSession.CLIENT_STATE_CONNECTED) {
                // The loop ends when readPacket returns null; if the session still counts as
                // connected, sender is told {12}.
                byte[] disconnected = new byte[] {12};
                if (sender != null) sender.onMessage(disconnected);
            }
        } else {
            result = 15;
        }
        return result;
    }


    // этот код предназначен для потока чтения сокета
    public void run() {
        // a reader ends with its connection: a new connection has a reader of its own
        InputStream stream = inputStream;
        // The stream captured just above ties this reader to one connection. Once closeStreams or
        // a new connection changes the static field, the loop stops, and the return below leaves
        // the new connection to its own reader.
        try {
            // цикл кодов сборки данных от сервера
            while (state == ServerSession.CLIENT_STATE_CONNECTED && stream == inputStream) {
                // Each call reads until readPacket returns null; any exception is logged and ends
                // the reader.
                processIncoming();
            }
        } catch (Exception e) {
        	MessageBox.appendLog(e.toString());
        }
        if (stream != inputStream) {
            return;
        }
        // Reacts only when the connection ended while the session still counts as connected. In
        // state 2 it sends {16} to sender. In state 3 it backdates lastActivity by 120 s and wakes
        // the timeout thread, which then reconnects.
        if (this.getState() == 2) {
            if (state == ServerSession.CLIENT_STATE_CONNECTED) {
                byte[] deauthorized = new byte[] {16};
                if (sender != null) {
                    sender.onMessage(deauthorized);
                }
            }
        } else if (this.getState() == 3) {
            if (state == ServerSession.CLIENT_STATE_CONNECTED) {
                // сбросим время последнего сообщения.
                lastActivity = System.currentTimeMillis() - 120000L;

                try {
                    synchronized (timeoutThread) {
                        timeoutThread.notifyAll();
                    }

                } catch (Exception ee) {
                	MessageBox.appendLog(ee.toString());
                }
            }
        }
    }


    // соединяется с сервером, в списке аргументов параметры
    public abstract void connect(String host) throws IOException;

    public abstract void close();


    public abstract int handleOpen();

    public abstract int handleClose();

    /**
     * Returns 15 without queuing when not connected. Otherwise it queues five chunks (session id,
     * action 300, name tagged 302, time tagged 303, text tagged 304) and returns 0. Lengths come
     * from String.length(), which counts chars.
     */
    public final int sendChatMessage(String name,long time,String text)
    {
        if (state!=ServerSession.CLIENT_STATE_CONNECTED)
        {
            return 15;
        }
        synchronized(outQueue)
        {
            Chunk chunk=new Chunk(3,5,5,new Long(sessionId));
            outQueue.add(chunk);

            // сообщаем код действия
            chunk.set(4,4,4,new Integer(300));
            outQueue.add(chunk);

            chunk.set(302,6,name.length(),name);
            outQueue.add(chunk);

            chunk.set(303,5,8,new Long(time));
            outQueue.add(chunk);

            chunk.set(304,6,text.length(),text);
            outQueue.add(chunk);
        }
        return 0;
    }

    // послать серверу пинг - отправляется автоматически, если с последней отправки прошло больше 20 секунд
    protected static void sendPing() {
        // Queues two chunks: the session id and the action value 13.
        synchronized (outQueue) {
            Chunk chunk = new Chunk(3, 5, 8, new Long(sessionId));
            outQueue.add(chunk);
            // сообщаем код действия
            chunk.set(4, 4, 4, new Integer(13));
            outQueue.add(chunk);
        }
    }


    // tells the other player (16) that this player, by name, has arrived
    public static void sendArrival() {
        // Queues nothing while userName is null; otherwise it queues the action value 16 and the
        // name tagged 8, with no session-id chunk.
        synchronized (outQueue) {
            if (userName != null) {
                Chunk action = new Chunk(4, 4, 4, new Integer(16));
                outQueue.add(action);
                Chunk name = new Chunk(8, 6, userName.length(), userName);
                outQueue.add(name);
            }
        }
    }


    // keeps this player's name for the server and the other player
    public static void setUserName(String name) {
        userName = name;
    }

    // keeps the name of the other player of the game
    public static void setCurrentOpponent(String name) {
        currentOpponent = name;
    }

    // открывает потоки ввода/вывода соединения
    public static void openStreams() throws IOException {
        // A null connection throws NullPointerException here; if the output stream fails to open,
        // the input stream stays assigned.
        inputStream = ((InputConnection) connection).openInputStream();
        outputStream = ((OutputConnection) connection).openOutputStream();
        // Zeroed so that a byte count left over from an earlier stream is not applied to the new
        // one.
        ChunkReader.bytesRemaining = 0;
    }

    // opens the streams and starts the reader and the writer; the writer's body runs in a thread
    // of its own, so that a session can connect again
    protected final void startStreams() throws IOException {
        // Order matters. The streams are opened before the reader captures inputStream, and the
        // fresh queue and cleared stopped flag are in place before the writer starts. State is set
        // to connected before either thread checks its loop condition.
        openStreams();
        // what a failed write left unsent carries the old session's id
        outQueue = new ChunkQueue();
        stopped = false;
        state = ServerSession.CLIENT_STATE_CONNECTED;
        new Thread(this).start();
        new Thread(writerThread).start();
    }

    // ends the session: closes its streams and its connection
    protected static void closeStreams() {
        // State and stopped change before anything is closed, so failures the reader, writer or
        // timeout thread see afterwards trigger no reconnect.
        state = ServerSession.CLIENT_STATE_DISCONNECTED;
        stopped = true;
        opponentPresent = false;
        try {
            // An IOException from an earlier close skips the later closes, but all three fields
            // are nulled regardless.
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
            if (connection != null) connection.close();
        } catch (IOException e) {
            MessageBox.appendLog(e.toString());
        }
        inputStream = null;
        outputStream = null;
        connection = null;
    }

    public static void sendStrings(String[] strings) {

        // Queues action 42, then the count tagged 43, then each string tagged 8; an empty array
        // sends just the first two chunks.
        synchronized (outQueue) {
            // сообщаем код действия
            Chunk action = new Chunk(4, 4, 4, new Integer(42));
            outQueue.add(action);

            // общее количество сообщений, которые будут отправлены на сервер
            action.set(43, 4, 4, new Integer(strings.length));
            outQueue.add(action);

            for (int i = 0; i < strings.length; i++) {

                action.set(8, 6, strings[i].length(), strings[i]);
                outQueue.add(action);
            }

        }

    }

    public static void sendDeviceInfo() {
        String phone;
        try {
            // A null property becomes the text "null"; if getProperty throws, the error text is
            // sent in its place.
            phone = System.getProperty("microedition.platform");
        } catch (Exception e) {
            phone = "error obtaining platform: " + e.toString();
        }
        if (phone == null) {
            phone = "null";
        }
        synchronized (outQueue) {


            // Queues the session id, action 44, two fixed handset strings tagged 21 and 22, the
            // platform tagged 45, then 800 holding 4, and finally the app version tagged 801.
            Chunk chunk = new Chunk(3, 5, 8, new Long(sessionId));
            outQueue.add(chunk);
            // сообщаем код действия
            chunk.set(4, 4, 4, new Integer(44));
            outQueue.add(chunk);

            String handsetInfo = "Nokia";
            chunk.set(21, 6, handsetInfo.length(), handsetInfo);
            outQueue.add(chunk);
            handsetInfo = "6270";
            chunk.set(22, 6, handsetInfo.length(), handsetInfo);
            outQueue.add(chunk);


            handsetInfo = phone;
            chunk.set(45, 6, handsetInfo.length(), handsetInfo);
            outQueue.add(chunk);

            chunk.set(800, 4, 4, new Integer(4));
            outQueue.add(chunk);
            handsetInfo = GameMIDlet.appVersion;
            chunk.set(801, 6, handsetInfo.length(), handsetInfo);
            outQueue.add(chunk);

        }
    }

    /**
     * Shared by closeStreams and the writer: true makes the writer return after its current pass,
     * and startStreams clears it.
     */
    public static boolean stopped;

    private void sendMidletInfo() {
        // Answers directive 40 with three chunks: the session id, action 40, then the info text
        // tagged 41.
        String data = getMidletInfo();
        synchronized (outQueue) {
            Chunk chunk = new Chunk(3, 5, 8, new Long(sessionId));
            outQueue.add(chunk);
            // сообщаем код действия
            chunk.set(4, 4, 4, new Integer(40));
            outQueue.add(chunk);

            chunk.set(41, 6, data.length(), data);
            outQueue.add(chunk);

        }
    }


    public static String getMidletInfo() {
        // Null properties appear as "null" through string concatenation. On an exception, the text
        // built so far is kept and a note is appended.
        String result = "";
        try {
            result += "Port: Nokia 6270 V." + midlet.getAppProperty("MIDlet-Version");

            result += "\nPlatform: " + System.getProperty("microedition.platform");
            result += "\nMIDlet-Jar-URL: " + midlet.getAppProperty("MIDlet-Jar-URL");
            result += "\nMIDlet-Jar-Size: " + midlet.getAppProperty("MIDlet-Jar-Size");
            result += "\nFriend-Text: " + midlet.getAppProperty("Friend-Text");
        } catch (Exception e) {
            result += "\n Error while obtaining midlet info: " + e.toString() + ". Answer data may be incomplete";
        }
        return result;
    }


    private synchronized void resetSession() throws Exception {

        // Synchronized on this session, so two triggers can't interleave closing and reconnecting.
        // close runs before pendingAction is set to 7 and startConnect is called.
        close();
        GameMIDlet.pendingAction = 7;
        midlet.startConnect();

    }

    protected static void reportFailure() {
        // Any failure, including midlet.connection not being an ErrorReporter, shows the localized
        // "con_error" message instead.
        try {
            ErrorReporter.opponentName = ServerSession.currentOpponent;
            ErrorReporter.requestId = 810;
            ((ErrorReporter) midlet.connection).handleClose();
        } catch (Exception e) {
            midlet.gameCanvas.showMessage(LocalizedStrings.translate("con_error"), 18);
        }

    }

    public final void startTimeoutWatch() {

        // sender must be non-null here, because the {18} notification is sent before the watch
        // thread starts.
        byte[] controlbyte = new byte[]{18};
        sender.onMessage(controlbyte);


        // запускаем поток контроля таймаута соединения с сервером
        timeoutThread = new Thread() {
            public void run() {
                // Resets lastActivity so the 120 s count starts from now rather than from an
                // earlier session.
                lastActivity = System.currentTimeMillis();
                // Rechecks every 20 s, or sooner when woken. With the last chunk at t = 0 and no
                // wakeup, the loop exits on the first check at or after 120 s, so a reconnect
                // comes between 120 and 140 s later.
                while (state == ServerSession.CLIENT_STATE_CONNECTED && System.currentTimeMillis() - lastActivity < 120000L) {

                    synchronized (this) {
                        try {
                            wait(20000L);
                        } catch (Exception e) {
                        	MessageBox.appendLog(e.toString());
                        }
                    }
                }

                // Only a session that is still connected reconnects; after closeStreams, the
                // thread just ends.
                if (state == ServerSession.CLIENT_STATE_CONNECTED) {
                    try {
                    	MessageBox.appendLog("Timeout receiving data - reconnecting");
                        reconnect(ServerSession.this);
                    } catch (Exception f) {
                    	MessageBox.appendLog("Error of reconnecting:\n" + f.toString());
                    }


                }
            }
        };
        timeoutThread.start();
    }

    /**
     * Static entry point that lets the timeout thread reach the private resetSession.
     */
    static void reconnect(ServerSession session) throws Exception {
        session.resetSession();
    }


    private Chunk readPacket(InputStream inputStream) throws Exception {
        Chunk packet = null;
        // In state 3 the read holds the stream's monitor and polls available() once a second, so
        // readChunk is entered only while ChunkReader.bytesRemaining is nonzero. Other states
        // block in readChunk directly and never refresh lastActivity.
        if (this.getState() == 3) {
            synchronized (inputStream) {
                // ждём поступления данных
                while (ChunkReader.bytesRemaining == 0) {
                    ChunkReader.bytesRemaining = inputStream.available();
                    if (ChunkReader.bytesRemaining == 0) {
                        try {
                            inputStream.wait(1000);
                        } catch (Exception e) {e.printStackTrace();
                        	MessageBox.appendLog(e.toString());}
                    }
                }
                packet = ChunkReader.readChunk(inputStream);
                // only a chunk read shows that the connection lives
                if (packet != null) {
                    lastActivity = System.currentTimeMillis();
                }
            }
        } else {
            packet = ChunkReader.readChunk(inputStream);
        }

        return packet;
    }


}
