import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import com.lanlatix.libchunk.Chunk;

/**
 * ErrorReporter - the session with the game and chat server over the Internet
 */
public final class ErrorReporter extends ServerSession {
    // action codes of the requests that open and close a game on the server
    public final static int ACTION_CREATE_GAME = 807;
    public final static int ACTION_ADJOURN_GAME = 812;
    public final static int ACTION_END_GAME = 813;

    // what handleClose asks for: 808 join the invited game, 809 join the matched game, 810 resume the saved game
    public static int requestId = 809;

    // the other player's name for the next request, or null
    public static String opponentName = null;

    public ErrorReporter(GameMIDlet midlet) {
        super(midlet);
    }

    public final int getState() {
        return 3;
    }

    // opens the socket and starts the reader and the writer
    public final void connect(String url) throws IOException {
        connection = (StreamConnection) Connector.open(url);
        startStreams();
    }

    // logs in (6) or registers (7) the user on the server at url
    public final void sendRequest(int action, String url, String user, String password) throws IOException {
        // Names are sent in upper case, like the opponent names in sendGameRequest().
        userName = user.toUpperCase();
        ServerSession.password = password;
        listener = new ProgressScreen(LocalizedStrings.translate("connecting"));
        listener.setMidlet(midlet);
        GameMIDlet.display.setCurrent(listener);
        listener.startProgress(40000);

        try {
            connect(url);
        } catch (IOException e) {
            // On failure the progress screen is detached before the error is passed on.
            listener.setMidlet(null);
            throw e;
        }
        // Holding the queue lock keeps the five chunks of one request together and in order.
        synchronized (outQueue) {
            Chunk chunk = new Chunk(4, 4, 4, new Integer(action));
            outQueue.add(chunk);
            chunk.set(5, 6, userName.length(), userName);
            outQueue.add(chunk);
            chunk.set(6, 6, password.length(), password);
            outQueue.add(chunk);
            chunk.set(800, 4, 4, new Integer(4));
            outQueue.add(chunk);
            chunk.set(801, 6, GameMIDlet.appVersion.length(), GameMIDlet.appVersion);
            outQueue.add(chunk);
        }
    }

    // asks the server for a new game, inviting opponentName where set, and hands it the board
    public final int handleOpen() {
        sendGameRequest(ACTION_CREATE_GAME);
        sendSavedData();
        return 0;
    }

    // asks to join or resume the game with opponentName
    public final int handleClose() {
        sendGameRequest(requestId);
        return 0;
    }

    // the action, with the other player's name, empty where none is set
    private static void sendGameRequest(int action) {
        String name = opponentName == null ? "" : opponentName.toUpperCase();
        synchronized (outQueue) {
            Chunk chunk = new Chunk(3, 5, 8, new Long(sessionId));
            outQueue.add(chunk);
            chunk.set(4, 4, 4, new Integer(action));
            outQueue.add(chunk);
            chunk.set(8, 6, name.length(), name);
            outQueue.add(chunk);
        }
        // Cleared after every request, so a later request with no name set sends an empty name.
        opponentName = null;
    }

    // ends the Internet game when it is over, else adjourns it with its board
    public static void finishSession() {
        // Nothing is sent unless the session is connected.
        if (state != ServerSession.CLIENT_STATE_CONNECTED) {
            return;
        }
        synchronized (outQueue) {
            Chunk chunk = new Chunk(3, 5, 8, new Long(sessionId));
            outQueue.add(chunk);
            if (GameControl.mode == 2) {
                chunk.set(4, 4, 4, new Integer(ACTION_END_GAME));
                outQueue.add(chunk);
            } else {
                chunk.set(4, 4, 4, new Integer(ACTION_ADJOURN_GAME));
                outQueue.add(chunk);
                // The board goes with the adjourn request so that the game can be resumed later.
                byte[] board = SaveStore.buildState();
                chunk.set(811, 7, board.length, board);
                outQueue.add(chunk);
            }
        }
    }

    public final void close() {
        closeStreams();
        // The session id is reset so it is not reused by the next session.
        sessionId = 0;
    }
}
