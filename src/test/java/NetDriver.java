import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.TextField;

/**
 * Drives the game's Internet part against the stand-in server, started on a free loopback port.
 */
public class NetDriver extends GameDriver {
    static GameServer server;

    /**
     * Takes its arguments in pairs, update version then URL; a later pair overwrites an earlier
     * one, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    static int startServer(String... args) throws Exception {
        server = new GameServer();
        for (int i = 0; i < args.length; i += 2) {
            server.updateVersion = args[i];
            server.updateUrl = args[i + 1];
        }
        // Port 0 lets the system pick a free port; the one actually bound is read back below.
        server.start(0);
        return server.socket.getLocalPort();
    }

    // the server, BOB logged in on it, and the game at the Internet menu pointed at it
    static NetPlayer startWithBob() throws Exception {
        int port = startServer();
        NetPlayer bob = new NetPlayer(port);
        bob.logIn(7, "BOB", "secret");
        startGame();
        openInternet();
        setServer("localhost", port);
        return bob;
    }

    static void openInternet() throws Exception {
        openMultiplayer();
        choose(t("inet"));
        Phone.waitFor("the Internet menu", () -> MainMenu.screenState == 18 && Phone.current() instanceof MainMenu);
    }

    // Internet > Settings: host and port of the next connection
    static void setServer(String host, int port) throws Exception {
        choose(t("settings"));
        Phone.waitFor("the server settings", () -> t("net_settings").equals(Phone.current().getTitle()));
        ChatForm.hostField.setString(host);
        ChatForm.portField.setString(String.valueOf(port));
        Phone.command("OK");
        Phone.waitFor("the Internet menu", () -> Phone.current() instanceof MainMenu);
    }

    // the invitations on show, their list made: the thread that received them ends it with Create game
    static void showsInvitations() throws Exception {
        Phone.waitFor("the invitations", () -> MainMenu.screenState == 22 && Phone.current() instanceof MainMenu
                && ((MainMenu) Phone.current()).items.contains(t("create_game")));
    }

    // the server drops the player's connection with a reset, as a broken line does
    static void resetLine(String player) throws Exception {
        // The server keys players by their upper-cased name; a player who is not online gives a
        // NullPointerException here.
        java.net.Socket line = server.online.get(player).socket;
        // Linger on with a zero timeout makes close() send a TCP reset instead of an orderly
        // shutdown.
        line.setSoLinger(true, 0);
        line.close();
    }

    static Form form() {
        return (Form) Phone.current();
    }

    // agrees to the terms and fills the login form
    static void agreeAndFill(String name, String password, boolean register) throws Exception {
        Phone.waitFor("the terms", () -> t("agree").equals(Phone.current().getTitle()));
        ChatForm.getAgreeChoice().setSelectedIndex(0, true);
        Phone.command("OK");
        fillLogin(name, password, register);
    }

    static void fillLogin(String name, String password, boolean register) throws Exception {
        // The form's items 2, 3 and 4 are the name, the password and the choice whose first entry
        // asks to register.
        Phone.waitFor("the login form", () -> t("login").equals(Phone.current().getTitle()));
        ((TextField) form().get(2)).setString(name);
        ((TextField) form().get(3)).setString(password);
        ((ChoiceGroup) form().get(4)).setSelectedIndex(0, register);
        Phone.command("OK");
    }

    // the in-game menu's Adjourn, confirmed: back to the Internet menu
    static void adjourn() throws Exception {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the in-game menu", () -> MainMenu.screenState == 21);
        choose(t("adjourn"));
        Phone.waitFor("the confirmation", () -> Phone.current() instanceof ConfirmScreen);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the Internet menu", () -> MainMenu.screenState == 18 && Phone.current() instanceof MainMenu);
    }

}
