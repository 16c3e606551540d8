/*
 * Loads key–value text pairs into one static table from a resource picked by the first two letters
 * of a language code, and falls back to the "ru" resource when the first can't be opened;
 * translate then looks keys up in that table.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class LocalizedStrings {

    private static Hashtable cache = new Hashtable();

    // загружаем строки из файлов ресурсов, в зависимости от языка
    public static void loadStrings(GameMIDlet midlet, String language) {
      String localizedName;
      // For example "en-GB" gives "en"; a code shorter than two characters makes substring throw
      // StringIndexOutOfBoundsException.
      if (language!=null) localizedName = language.substring(0, 2);
      else  localizedName="ru";

      // The fallback runs only when the stream is missing, because a failed read still returns
      // true.
      if (!loadResourceFile(midlet,ResManager.resourcePath(localizedName+".res"))) loadResourceFile(midlet,ResManager.resourcePath("ru.res"));

    }

    private static boolean loadResourceFile(GameMIDlet midlet,String path) {
    	InputStream i = midlet.getClass().getResourceAsStream(path);
        if (i==null)
        {
            return false;
        }
        else
        {
            try {
                DataInputStream stream = new DataInputStream(i);
                String key = null;
                String value = null;

                // readUTF never returns null, so the loop ends on EOFException, and an unpaired
                // last key is dropped.
                while ((key = stream.readUTF()) != null && (value = stream.readUTF()) != null) {
                    cache.put(key, value);
                }
                return true;
            } catch (EOFException e) {
                return true;
            } catch (IOException e) {
                return true;
            } finally {
                try {
                    i.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static String translate(String key) {
        String result = (String) cache.get(key);
        if (result == null) {
            // A missing key "error" gives "NOTFOUND:error".
            return "NOTFOUND:" + key;
        } else return result;
    }

}
