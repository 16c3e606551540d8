/*
 * Acts as the second phone in the network tests. It opens a socket to a local port or wraps a
 * Bluetooth StreamConnection, then writes each request as one ChunkQueue. Reads skip chunks until
 * a wanted directive arrives. logIn has to run before any request that needs a session, because
 * send adds the session chunk only once session is nonzero. close releases both streams and then
 * the link.
 */
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.StreamConnection;

import com.lanlatix.libchunk.Chunk;
import com.lanlatix.libchunk.ChunkQueue;
import com.lanlatix.libchunk.ChunkReader;

/**
 * The other player of the Internet and Bluetooth tests: a phone speaking the game's chunk protocol
 * with the game's own chunk classes, over a socket or a Bluetooth connection.
 */
public class NetPlayer {
    /**
     * The object closed last to drop the connection: the socket itself, or an adapter that closes
     * the StreamConnection.
     */
    private final Closeable link;
    private final InputStream in;
    private final OutputStream out;
    /**
     * Zero until logIn stores the value that follows directive 14; while it is zero, send leaves
     * out the session chunk.
     */
    long session;

    NetPlayer(int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        // Reads block for at most 60 seconds, so a silent peer fails the test with a
        // SocketTimeoutException instead of hanging it.
        socket.setSoTimeout(60000);
        link = socket;
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    NetPlayer(final StreamConnection connection) throws IOException {
        link = new Closeable() {
            public void close() throws IOException {
                connection.close();
            }
        };
        in = connection.openInputStream();
        out = connection.openOutputStream();
    }

    // sends an action and its parameters: Integer, Long, String or byte[]
    void send(int action, Object... params) throws IOException {
        ChunkQueue queue = new ChunkQueue();
        // One Chunk object is re-set and re-added for every part. This works only because the
        // queue keeps each value as it was when added, which RulesTest checks.
        Chunk chunk = new Chunk(3, 5, 8, new Long(session));
        // The login request itself goes out with no session chunk, because session is still 0
        // then.
        if (session != 0) {
            queue.add(chunk);
        }
        chunk.set(4, 4, 4, new Integer(action));
        queue.add(chunk);
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof Integer) {
                chunk.set(8, 4, 4, p);
            } else if (p instanceof Long) {
                chunk.set(8, 5, 8, p);
            } else if (p instanceof String) {
                chunk.set(8, 6, 0, p);
            } else {
                // Anything that is not an Integer, Long or String is cast to byte[] and sent with
                // id 811, so any other type throws ClassCastException.
                chunk.set(811, 7, ((byte[]) p).length, p);
            }
            queue.add(chunk);
        }
        queue.writeTo(out);
        out.flush();
    }

    // reads until the directive comes and returns its next count values
    Object[] expect(int directive, int count) throws IOException {
        while (true) {
            Chunk chunk = ChunkReader.readChunk(in);
            if (chunk == null) {
                throw new IOException("closed before " + directive);
            }
            // Chunks before the wanted one are skipped, including other type-4 directives, and the
            // value of a type-4 chunk is taken as an Integer.
            if (chunk.type == 4 && ((Integer) chunk.value).intValue() == directive) {
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    // The next count chunks are returned whatever their ids; if the stream ends
                    // among them, readChunk's null makes this line throw NullPointerException
                    // rather than the IOException above.
                    values[i] = ChunkReader.readChunk(in).value;
                }
                return values;
            }
        }
    }

    void logIn(int action, String name, String password) throws IOException {
        send(action, name, password, new Integer(4), "1.0.0");
        // The first value after directive 14 must be a Long, and it becomes the session that every
        // later send carries.
        session = ((Long) expect(14, 2)[0]).longValue();
    }

    void close() throws IOException {
        // The streams are closed before the link that opened them.
        in.close();
        out.close();
        link.close();
    }
}
