/*
 * Keeps vibration, volume, difficulty and language in one record store, using record ids 1 to 4,
 * and opens and closes the store around every read or write. On first open, an empty store is
 * seeded with one byte each from defaults indices 0, 2 and 3, plus the device locale code as
 * record 4. Every public getter and setter swallows failures. Reads then fall back to off, 0, 1 or
 * "ru".
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore
{
  /**
   * Index 0 marks vibration on and index 1 off; indices 2 and 3 seed volume and difficulty.
   */
  private static final byte[] defaults = new byte[] { 84, 70, 3, 1 };
  private static byte[] localeCache = null;
  private static RecordStore store = null;

  private static void openStore()
    throws RecordStoreException
  {
    if (store == null)
    {
      store = RecordStore.openRecordStore("Settings_M8", true);
    }

    // Seeding happens only for an empty store. The record ids follow the order of the adds: 1, 2,
    // 3, then 4 for the locale.
    if (store.getNumRecords() == 0)
    {
      store.addRecord(defaults, 0, 1);
      store.addRecord(defaults, 2, 1);
      store.addRecord(defaults, 3, 1);

      localeCache = readLocale();
      store.addRecord(localeCache, 0, localeCache.length);
    }
  }

  private static void closeStore()
    throws RecordStoreException
  {
    if (store != null)
    {
      store.closeRecordStore();
      store = null;
    }
  }

  private static byte[] readLocale()
  {
    String locale = null;
    String output = null;

    if ((output = System.getProperty("microedition.locale")) != null)
    {
      // Keeps the first two characters of the locale, e.g. en-US gives en. Without the property
      // the code falls back to ru.
      locale = output.substring(0, 2);
    }
    else
    {
      locale = "ru";
    }

    return locale.getBytes();
  }

  public static boolean isVibrationOn()
  {
    try
    {
      // Vibration counts as on only when record 1 equals defaults[0]. Any other byte, or any
      // failure, reads as off.
      return readSetting(1) == defaults[0];
    }

    catch (Exception e)
    {
      return false;
    }
  }

  public static int getDifficulty()
  {
    try
    {
      // Difficulty falls back to 1 when the store cannot be read.
      return readSetting(3);
    }

    catch (Exception e)
    {
      return 1;
    }
  }

  public static int getVolume()
  {
    try
    {
      return readSetting(2);
    }

    catch (Exception e)
    {
    }

    return 0;
  }

  public static String getLanguage()
  {
    String lang = "ru";

    try
    {
      openStore();

      byte[] rec = null;

      // Record 4 is decoded with the platform's default charset; a missing or empty record keeps
      // ru.
      if (((rec = store.getRecord(4)) != null) && (rec.length > 0))
      {
        lang = new String(rec);
      }

      closeStore();

      return lang;
    }

    catch (RecordStoreException e)
    {
    }

    catch (Exception e)
    {
    }

    catch (Throwable t)
    {
    }

    return lang;
  }

  public static void setVibration(boolean enable)
  {
    try
    {
      writeSetting(1, enable, 1);
    }

    catch (Exception e)
    {
    }
  }

  public static void setDifficulty(int difficulty)
  {
    try
    {
      writeSetting(3, false, difficulty);
    }

    catch (Exception e)
    {
    }
  }

  public static void setVolume(int volume)
  {
    try
    {
      writeSetting(2, false, volume);
    }

    catch (Exception e)
    {
    }
  }

  private static void saveLanguage(String lang)
  {
    try
    {
      openStore();

      byte[] data = lang.getBytes();

      store.setRecord(4, data, 0, data.length);
      closeStore();
    }

    catch (RecordStoreException e)
    {
    }

    catch (Exception e)
    {
    }
  }

  /**
   * Values are cast to one byte, so only the low 8 bits survive, e.g. 300 is stored as 44. An
   * unknown id closes the store and throws, and the public setters swallow that.
   */
  private static void writeSetting(int id, boolean enable, int value)
    throws RecordStoreException
  {
    openStore();

    switch (id)
    {
      case 1:

        if (enable)
        {
          store.setRecord(id, defaults, 0, 1);
        }
        else
        {
          store.setRecord(id, defaults, 1, 1);

          break;
        }

        break;

      case 2:
        store.setRecord(id, new byte[] { (byte)value }, 0, 1);

        break;

      case 3:
        store.setRecord(id, new byte[] { (byte)value }, 0, 1);

        break;

      default:
        closeStore();

        throw new IllegalArgumentException("SettingsStore.setValue invalid id: " + id);
    }

    closeStore();
  }

  private static int readSetting(int id)
    throws RecordStoreException
  {
    // Reads 1 unless the record exists and holds exactly one byte. Bytes are signed, so a stored
    // 200 reads back as -56.
    int value = 1;

    openStore();

    switch (id)
    {
      case 1:
      case 2:
      case 3:

        byte[] rec = null;

        if (((rec = store.getRecord(id)) != null) && (rec.length == 1))
        {
          value = rec[0];
        }

        closeStore();

        return value;

      default:
        closeStore();

        throw new IllegalArgumentException("SettingsStore.getValue invalid id: " + id);
    }
  }

  public static String toggleLanguage(String lang)
  {
    // Any language other than en switches to en; the result is saved before it is returned.
    if (lang.equals("en"))
    {
      lang = "ru";
    }
    else
    {
      lang = "en";
    }

    saveLanguage(lang);

    return lang;
  }

  public static String describeLevel(int level)
  {
    // Levels 0 to 3 map to translated labels; any other level gives an empty string.
    switch (level)
    {
      case 0:
        return LocalizedStrings.translate("off");
      case 1:
        return LocalizedStrings.translate("min");
      case 2:
        return LocalizedStrings.translate("mid");
      case 3:
        return LocalizedStrings.translate("max");
    }

    return "";
  }

  public static String describeOnOff(boolean isOn)
  {
    if (isOn)
    {
      return LocalizedStrings.translate("on");
    }

    return LocalizedStrings.translate("off");
  }

  protected static void deleteStore()
  {
    try
    {
      RecordStore.deleteRecordStore("Settings_M8");
    }

    catch (Exception e)
    {
    }
  }
}
