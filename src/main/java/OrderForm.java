/*
 * Builds a form that either explains a purchase (mode 1) or asks for a friend's phone number (mode
 * 2), offering an OK command only when SMS messaging is available. commandAction routes by label:
 * buy opens a confirmation form, whose OK starts a background send through SmsSender using the
 * static friendName and friendText; send first fills those from the form and the Friend-Text app
 * property. The sending thread shows a progress gauge for up to 60 seconds, then a success or
 * failure form whose back command returns to returnScreen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

public final class OrderForm extends Form implements CommandListener {

    /**
     * Kept as fields because commandAction matches command labels against these same String
     * objects.
     */
    private final String back = LocalizedStrings.translate("back");
    private final String buy = LocalizedStrings.translate("buy");
    private final String send = LocalizedStrings.translate("send");

    /**
     * Shared by all forms; in mode 1 they go into the purchase text, and sendOrder uses them as
     * the SMS recipient and message.
     */
    protected static String friendText = "xxx";
    protected static String friendName = "yyy";
    protected static String warnText = "...";

    protected static boolean sms = true;

    private static TextField phoneTextView;
    private int mode;
    public GameMIDlet midlet;

    protected static Displayable returnScreen = null;

    public OrderForm(GameMIDlet midlet, Displayable back, int mode, String title) {
        super(title);
        this.midlet = midlet;
        returnScreen = back;
        this.mode = mode;

        // The OK command is offered only if SMS is enabled and the messaging API classes are
        // present.
        boolean canSMS = sms && hasSMS();

        switch (this.mode) {
            case 1:
                addWarnText(canSMS);
                break;
            case 2:
                addFriendText(canSMS);
                break;
            default:
                break;
        }

        setCommandListener(this);
    }

    /**
     * Joins the text parts with spaces; the press prompt appears only when SMS can be sent.
     */
    private void addWarnText(boolean canSMS) {
        StringBuffer text = new StringBuffer();
        text.append(LocalizedStrings.translate("game_buy_1"));

        if (canSMS) {
            text.append(' ');
            text.append(LocalizedStrings.translate("game_buy_press"));
        }
        text.append(' ');
        text.append(LocalizedStrings.translate("game_buy_2"));

        text.append(' ');
        text.append(friendText);

        text.append(' ');
        text.append(LocalizedStrings.translate("game_buy_3"));

        text.append(' ');
        text.append(friendName);
        text.append(".\n");

        this.append(text.toString());
        this.append(warnText);

        if (canSMS) this.addCommand(new Command(buy, Command.OK, 1));
        this.addCommand(new Command(back, Command.BACK, 1));
    }

    private void addFriendText(boolean canSMS) {

        // Takes at most 12 characters with the phone number input constraint.
        phoneTextView = new TextField(LocalizedStrings.translate("friend_label"), "", 12, TextField.PHONENUMBER);

        this.append(LocalizedStrings.translate("friend_text"));
        this.append(phoneTextView);
        if (canSMS) this.addCommand(new Command(send, Command.OK, 1));
        this.addCommand(new Command(back, Command.BACK, 1));
    }

    /**
     * The confirmation form uses this OrderForm as listener, so its OK reaches sendOrder and its
     * back returns to returnScreen.
     */
    private void showWarning() {
        Form f = new Form(LocalizedStrings.translate("order_warn_title"));
        f.append(LocalizedStrings.translate("order_warn"));

        f.addCommand(new Command("OK", Command.OK, 1));
        f.addCommand(new Command(back, Command.BACK, 2));
        f.setCommandListener(this);

        GameMIDlet.display.setCurrent(f);
    }

    public final void showSent() {
        Form form = new Form(LocalizedStrings.translate("order_sended_title"));
        form.append(LocalizedStrings.translate("order_sended1"));

        form.addCommand(new Command(back, Command.BACK, 1));
        form.setCommandListener(this);

        GameMIDlet.display.setCurrent(form);
    }

    public final void showFailed() {
        Form form = new Form(LocalizedStrings.translate("order_failed_title"));
        form.append(LocalizedStrings.translate("order_failed"));

        form.addCommand(new Command(back, Command.BACK, 1));
        form.setCommandListener(this);

        GameMIDlet.display.setCurrent(form);
    }

    /**
     * Runs on a new thread so commandAction returns while the progress form counts seconds on a
     * 60-step gauge.
     */
    private void sendOrder() {
        new Thread() {
            public final void run() {
                Form f1 = new Form(LocalizedStrings.translate("order_progress"));
                Gauge stat = new Gauge("", false, 60, 0);
                f1.append(stat);
                GameMIDlet.display.setCurrent(f1);

                SmsSender sender = new SmsSender(friendName, friendText);
                sender.send();

                int secs = 0;
                // wait up to 60 seconds for the sender to finish
                while (secs++ < 60) {
                    try {
                        synchronized (this) {
                            wait(1000);
                        }
                    }
                    catch (InterruptedException e) {
                        break;
                    }

                    stat.setValue(secs);

                    // Stops early only once the sender thread has finished and its sent flag is
                    // set; the success form then depends on succeeded.
                    if (sender.isAlive() == false) {
                        if (sender.sent) break;
                    }
                }


                if (sender.succeeded) showSent();
                else showFailed();
            }
        }.start();

    }

    /**
     * Probes for the wireless messaging Message class; any exception from the lookup means no SMS
     * support.
     */
    private static boolean hasSMS() {
        boolean exist = true;
        try {
            Class.forName("javax.wireless.messaging.Message");
        }
        catch (Exception e)
        { exist = false; }

        return exist;
    }

    /**
     * Back returns to the stored screen, buy asks for confirmation, OK sends with the current
     * recipient and text, and send reads both from the form first.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c.getLabel() == back) GameMIDlet.display.setCurrent(returnScreen);
        else if (c.getLabel() == buy) showWarning();
        else if (c.getLabel() == "OK") sendOrder();
        else if (c.getLabel() == send) {
            friendText = midlet.getAppProperty("Friend-Text");
            if (friendText == null) friendText = "Zaceni igru: http://wap.example/max8 (demka - besplatnaja)";
            // The trimmed number becomes the SMS recipient.
            friendName = phoneTextView.getString().trim();
            sendOrder();
        }

    }


}
