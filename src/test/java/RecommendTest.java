/*
 * Drives the recommend form twice. Sending to a number must write exactly one tab-separated line
 * to the file named by the sms.outbox property, and an empty number must end in the failure title
 * without writing anything. recommendTo fills the form's second item, sends it, checks that a
 * Gauge shows progress, waits for the result title and returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Phone;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class RecommendTest extends GameDriver {

    private static void recommendTo(String number, String result) throws Exception {
        choose(t("recommend"));
        Phone.waitFor("the form", () -> t("sms_sending").equals(Phone.current().getTitle()));
        ((TextField) ((Form) Phone.current()).get(1)).setString(number);
        Phone.command(t("send"));
        Phone.waitFor("the progress", () -> t("order_progress").equals(Phone.current().getTitle()));
        assertEquals(Gauge.class, ((Form) Phone.current()).get(0).getClass());
        Phone.waitFor(result, () -> t(result).equals(Phone.current().getTitle()));
        Phone.command(t("back"));
        Phone.waitFor("the main menu", () -> Phone.current() instanceof MainMenu);
    }

    @Test
    public void aRecommendationGoesToTheOutboxAndAnEmptyNumberFails() throws Exception {
        File outbox = File.createTempFile("outbox", ".txt");
        // Only the unique path is kept, and the file is deleted, so anything found there
        // afterwards was written by the game.
        outbox.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        startGame();
        recommendTo("+15550100", "order_sended_title");
        assertEquals("+15550100\tZaceni igru: http://wap.example/max8 (demka - besplatnaja)\n",
                new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
        recommendTo("", "order_failed_title");
        // Still one line, so the failed send appended nothing.
        assertEquals(1, Files.readAllLines(outbox.toPath()).size());
    }
}
