import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.lanlatix.libchunk.Chunk;
import com.lanlatix.libchunk.ChunkReader;

/**
 * A plain stand-in for MAX8's game and chat server, which can't be had here. It speaks the chunk
 * protocol of com.lanlatix.libchunk as the client (ServerSession, ErrorReporter) fixes it, and
 * keeps accounts, games, invitations, adjourned games and undelivered messages in memory while it
 * runs, relaying between the phones.
 *
 * Run: java -cp target/classes stubs/server/GameServer.java [PORT] [--update VERSION URL] [--required]
 * With --update, a client older than VERSION is offered URL at login (required with --required).
 */
public class GameServer {
    // answers and requests, as the client fixes them
    static final int LOGIN = 6, REGISTER = 7, PING = 13, LOGGED_IN = 14, OPPONENT_GONE = 15, OPPONENT_HERE = 16,
            RESUME = 17, NEW_GAME = 19, SAVED_GAMES = 23, INVITATIONS = 24, OK = 37, UPDATE_OFFERED = 38,
            UPDATE_REQUIRED = 39, MIDLET_INFO = 40, CONTACTS = 42, DEVICE_INFO = 44, CHAT = 300, ERROR = 401,
            CREATE = 807, JOIN_INVITED = 808, JOIN_MATCHED = 809, RESUME_SAVED = 810, DATA = 811,
            ADJOURN = 812, END = 813;
    // error codes: the client shows the login form for the first two, the Internet menu for the others
    static final int WRONG_PASSWORD = 412, NAME_UNKNOWN_OR_TAKEN = 413, BAD_SESSION = 414, NO_SUCH_PLAYER = 419,
            NO_GAME = 421, NO_SAVED_GAME = 422;

    final Map<String, String> accounts = new HashMap<>();
    final Map<String, Client> online = new HashMap<>();
    final List<Game> games = new ArrayList<>();
    final Map<String, List<Object[]>> undelivered = new HashMap<>();
    final Random random = new Random();
    String updateVersion, updateUrl;
    boolean updateRequired;
    ServerSocket socket;

    public static void main(String[] args) throws IOException {
        int port = 6077;
        GameServer server = new GameServer();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--update")) {
                server.updateVersion = args[++i];
                server.updateUrl = args[++i];
            } else if (args[i].equals("--required")) {
                server.updateRequired = true;
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        server.start(port);
        System.out.println("MAX8 stand-in server on port " + server.socket.getLocalPort());
        // serves until the process is stopped
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // listens on the port (0: any free one) in a thread of its own
    public void start(int port) throws IOException {
        socket = new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Client client = new Client(socket.accept());
                    new Thread(client::serve).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** A game between a host (slot 1) and a guest (slot 2), open, playing or adjourned. */
    static class Game {
        String host, invited, guest;
        Board board;
        boolean adjourned;
        final List<String> present = new ArrayList<>();

        boolean has(String name) {
            return name.equals(host) || name.equals(guest);
        }

        String other(String name) {
            return name.equals(host) ? guest : host;
        }
    }

    /** The board bytes of SaveStore.buildState, read so that moves can be followed and slots swapped. */
    static class Board {
        int[][] available = new int[8][8], weights = new int[8][8];
        int[] scores = new int[2];
        int cursorX, cursorY, mode, playMode;
        String[] names = {"", ""};

        static Board parse(byte[] state) {
            Board b = new Board();
            int index = 1;
            for (int i = 0; i < 8; i++, index++) {
                for (int j = 0; j < 8; j++) {
                    b.available[i][j] = (state[index] >> (7 - j)) & 1;
                }
            }
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j += 2, index++) {
                    b.weights[i][j] = nibble(state[index] & 0x0F);
                    b.weights[i][j + 1] = nibble((state[index] >> 4) & 0x0F);
                }
            }
            for (int p = 0; p < 2; p++, index += 2) {
                b.scores[p] = (short) ((state[index] & 0xFF) | ((state[index + 1] & 0xFF) << 8));
            }
            b.cursorX = state[index] & 0x07;
            b.cursorY = (state[index] & 0x38) >> 3;
            b.mode = (state[index] & 0xC0) >> 6;
            int[] lengths = {state[++index] & 0x0F, (state[index] & 0xF0) >> 4};
            b.playMode = state[++index];
            for (int p = 0; p < 2; p++) {
                StringBuilder name = new StringBuilder();
                for (int i = 0; i < lengths[p]; i++) {
                    name.append((char) (((state[++index] & 0xFF) << 8) | (state[++index] & 0xFF)));
                }
                b.names[p] = name.toString();
            }
            return b;
        }

        static int nibble(int n) {
            return n == 0 ? -1 : n >= 9 ? n - 17 : n;
        }

        byte[] bytes() {
            byte[] state = new byte[88];
            int index = 0;
            state[index++] = 1;
            for (int i = 0; i < 8; i++) {
                int line = 0;
                for (int j = 0; j < 8; j++) {
                    line = (line << 1) | available[i][j];
                }
                state[index++] = (byte) line;
            }
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j += 2) {
                    state[index++] = (byte) (((weights[i][j] + 17) % 17 & 0x0F) | ((weights[i][j + 1] + 17) % 17 & 0x0F) << 4);
                }
            }
            for (int p = 0; p < 2; p++) {
                state[index++] = (byte) scores[p];
                state[index++] = (byte) (scores[p] >> 8);
            }
            state[index++] = (byte) (cursorX | cursorY << 3 | mode << 6);
            state[index++] = (byte) (names[0].length() | names[1].length() << 4);
            state[index++] = (byte) playMode;
            for (String name : names) {
                for (char c : name.toCharArray()) {
                    state[index++] = (byte) (c >> 8);
                    state[index++] = (byte) c;
                }
            }
            return state;
        }

        // the move {13, cell} of the player on turn, by the game's rule
        void move(int cell) {
            int x = mode == 0 ? cursorX : cell, y = mode == 0 ? cell : cursorY;
            cursorX = x;
            cursorY = y;
            scores[mode] += weights[x][y];
            available[x][y] = 0;
            boolean empty = true;
            for (int i = 0; i < 8; i++) {
                if (mode == 0 ? available[i][y] == 1 : available[x][i] == 1) {
                    empty = false;
                }
            }
            mode = empty ? 2 : 1 - mode;
        }

        // the same game seen with the players' slots swapped
        Board swapped() {
            Board b = new Board();
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    b.available[y][x] = available[x][y];
                    b.weights[y][x] = weights[x][y];
                }
            }
            b.scores = new int[] {scores[1], scores[0]};
            b.cursorX = cursorY;
            b.cursorY = cursorX;
            b.mode = mode == 2 ? 2 : 1 - mode;
            b.playMode = playMode;
            b.names = new String[] {names[1], names[0]};
            return b;
        }
    }

    /** One phone's connection. */
    class Client {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        Chunk pushedBack;
        String name;
        long session;
        Game game;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        Chunk read() throws IOException {
            Chunk chunk = ChunkReader.readChunk(in);
            if (chunk == null) {
                throw new IOException("connection closed");
            }
            return chunk;
        }

        Object param() throws IOException {
            return read().value;
        }

        void params(int count) throws IOException {
            for (int i = 0; i < count; i++) {
                read();
            }
        }

        // sends chunks: Integer as int, Long as long, String, Boolean, byte[]
        synchronized void send(Object... values) {
            try {
                for (int i = 0; i < values.length; i++) {
                    Object v = values[i];
                    int id = i == 0 ? 4 : 5;
                    Chunk chunk = v instanceof Integer ? new Chunk(id, 4, 4, v) : v instanceof Long ? new Chunk(id, 5, 8, v)
                            : v instanceof Boolean ? new Chunk(id, 1, 1, v) : v instanceof String ? new Chunk(id, 6, 0, v)
                            : new Chunk(id, 7, ((byte[]) v).length, v);
                    out.write(chunk.serialize());
                }
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void error(int code, String text) {
            send(ERROR, code, text);
        }

        void serve() {
            try {
                while (true) {
                    Chunk chunk = read();
                    if (chunk.chunkId == 3 && chunk.type == 5) {
                        if (((Long) chunk.value).longValue() != session) {
                            error(BAD_SESSION, "Session is not valid");
                        }
                    } else if (chunk.chunkId == 4 && chunk.type == 4) {
                        synchronized (GameServer.this) {
                            act(((Integer) chunk.value).intValue());
                        }
                    }
                }
            } catch (IOException e) {
                synchronized (GameServer.this) {
                    leave();
                }
            }
        }

        void act(int action) throws IOException {
            switch (action) {
                case LOGIN:
                case REGISTER:
                    logIn(action, ((String) param()).toUpperCase(), (String) param(), param(), (String) param());
                    break;
                case NEW_GAME:
                    params(2);
                    send(NEW_GAME, openGame(null) != null ? 1 : 0);
                    break;
                case CREATE:
                    create(((String) param()).toUpperCase());
                    break;
                case JOIN_INVITED:
                    join(openGame((String) param()));
                    break;
                case JOIN_MATCHED:
                    param();
                    join(openGame(null));
                    break;
                case RESUME_SAVED:
                    resume((String) param());
                    break;
                case DATA:
                    data((byte[]) param());
                    break;
                case ADJOURN:
                    adjourn((byte[]) param());
                    break;
                case END:
                    end();
                    break;
                case OPPONENT_HERE:
                    String here = (String) param();
                    if (game != null && game.other(name) != null) {
                        tell(game.other(name), OPPONENT_HERE, here);
                    }
                    break;
                case PING:
                    send(PING);
                    break;
                case INVITATIONS:
                    params(2);
                    list(INVITATIONS, false);
                    break;
                case SAVED_GAMES:
                    params(2);
                    list(SAVED_GAMES, true);
                    break;
                case CONTACTS:
                    int count = ((Integer) param()).intValue();
                    Object[] answer = new Object[count + 2];
                    answer[0] = CONTACTS;
                    answer[1] = count;
                    for (int i = 0; i < count; i++) {
                        String contact = (String) param();
                        answer[i + 2] = (online.containsKey(contact) ? "+" : "-") + contact;
                    }
                    send(answer);
                    break;
                case DEVICE_INFO:
                    params(5);
                    break;
                case MIDLET_INFO:
                    params(1);
                    break;
                case CHAT:
                    String to = ((String) param()).toUpperCase();
                    Long time = (Long) param();
                    String text = (String) param();
                    if (!accounts.containsKey(to)) {
                        error(NO_SUCH_PLAYER, "No player " + to);
                    } else if (online.containsKey(to)) {
                        online.get(to).send(CHAT, name, time, text);
                    } else {
                        undelivered.computeIfAbsent(to, k -> new ArrayList<>()).add(new Object[] {name, time, text});
                    }
                    break;
                default:
                    break;
            }
        }

        void logIn(int action, String user, String password, Object protocol, String version) {
            if (action == REGISTER) {
                if (accounts.containsKey(user)) {
                    error(NAME_UNKNOWN_OR_TAKEN, "The name " + user + " is taken");
                    return;
                }
                accounts.put(user, password);
            } else if (!accounts.containsKey(user)) {
                error(NAME_UNKNOWN_OR_TAKEN, "No user " + user);
                return;
            } else if (!accounts.get(user).equals(password)) {
                error(WRONG_PASSWORD, "Wrong password");
                return;
            }
            name = user;
            session = random.nextLong() & Long.MAX_VALUE;
            Client previous = online.put(name, this);
            if (previous != null && previous != this) {
                // the same player again, on a new connection: the old one is gone
                game = previous.game;
                if (game != null) {
                    game.present.remove(name);
                }
                previous.close();
            }
            if (updateVersion != null && older(version, updateVersion)) {
                send(LOGGED_IN, session, updateRequired ? UPDATE_REQUIRED : UPDATE_OFFERED, updateUrl);
            } else {
                send(LOGGED_IN, session, OK);
            }
            List<Object[]> waiting = undelivered.remove(name);
            if (waiting != null) {
                for (Object[] message : waiting) {
                    send(CHAT, message[0], message[1], message[2]);
                }
            }
        }

        // the oldest open game this player may join: for the named host's invitation, or any uninvited one
        Game openGame(String hostName) {
            for (Game g : games) {
                if (!g.adjourned && g.guest == null && !g.host.equals(name) && online.containsKey(g.host)
                        && (hostName == null ? g.invited == null : g.host.equals(hostName.toUpperCase()) && name.equals(g.invited))) {
                    return g;
                }
            }
            return null;
        }

        void create(String invited) {
            if (invited.length() > 0 && !accounts.containsKey(invited)) {
                error(NO_SUCH_PLAYER, "No player " + invited);
                return;
            }
            leaveGame();
            game = new Game();
            game.host = name;
            game.invited = invited.length() > 0 ? invited : null;
            game.present.add(name);
            games.add(game);
        }

        void join(Game g) {
            if (g == null || g.board == null) {
                error(NO_GAME, "No game to join");
                return;
            }
            leaveGame();
            game = g;
            g.guest = name;
            g.present.add(name);
            send(DATA, g.board.bytes());
            send(OPPONENT_HERE, g.host);
        }

        // a player comes back to an adjourned game, or to the game they lost the connection to
        void resume(String other) {
            other = other.toUpperCase();
            for (Game g : games) {
                if (g.has(name) && other.equals(g.other(name)) && g.board != null && (g.adjourned || !g.present.contains(name))) {
                    leaveGame();
                    game = g;
                    g.adjourned = false;
                    g.present.add(name);
                    // the client takes a resumed game as player 2
                    Board mine = g.board.names[1].equals(name) ? g.board : g.board.swapped();
                    send(RESUME, mine.bytes());
                    if (g.present.contains(other) && online.containsKey(other)) {
                        send(OPPONENT_HERE, other);
                        tell(other, OPPONENT_HERE, name);
                    }
                    return;
                }
            }
            error(NO_SAVED_GAME, "No saved game with " + other);
        }

        void data(byte[] bytes) {
            if (game == null || game.adjourned) {
                return;
            }
            if (bytes[0] == 1) {
                Board board = Board.parse(bytes);
                game.board = game.board == null || board.names[0].equals(game.board.names[0]) ? board : board.swapped();
            } else if (bytes[0] == 13 && game.board != null) {
                game.board.move(bytes[1]);
            }
            if (game.other(name) != null && game.present.contains(game.other(name))) {
                tell(game.other(name), DATA, bytes);
            }
        }

        void adjourn(byte[] board) {
            if (game == null) {
                return;
            }
            if (game.guest == null) {
                end();
                return;
            }
            Board b = Board.parse(board);
            game.board = b.names[0].equals(game.host) ? b : b.swapped();
            game.adjourned = true;
            Game g = game;
            leaveGame();
            g.present.clear();
        }

        void end() {
            if (game != null) {
                games.remove(game);
                leaveGame();
            }
        }

        // the player leaves their game; the other player hears it
        void leaveGame() {
            if (game != null) {
                game.present.remove(name);
                if (game.other(name) != null && game.present.contains(game.other(name))) {
                    tell(game.other(name), OPPONENT_GONE, name);
                }
                if (game.guest == null && !game.adjourned) {
                    games.remove(game);
                }
            }
            game = null;
        }

        void leave() {
            if (name != null && online.get(name) == this) {
                online.remove(name);
                leaveGame();
            }
            close();
        }

        // invitations (names of the hosts) or adjourned games (names of the other players), each with a flag
        void list(int answer, boolean saved) {
            List<Object> items = new ArrayList<>();
            for (Game g : games) {
                if (saved ? g.guest != null && g.has(name) && (g.adjourned || !g.present.contains(name))
                        : !g.adjourned && g.guest == null && name.equals(g.invited)) {
                    String other = saved ? g.other(name) : g.host;
                    items.add(other);
                    items.add(Boolean.valueOf(online.containsKey(other)));
                }
            }
            Object[] values = new Object[items.size() + 2];
            values[0] = answer;
            values[1] = items.size() / 2;
            for (int i = 0; i < items.size(); i++) {
                values[i + 2] = items.get(i);
            }
            send(values);
        }

        void tell(String player, Object... values) {
            Client client = online.get(player);
            if (client != null) {
                client.send(values);
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    // compares dotted version numbers
    static boolean older(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0, y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }
}
