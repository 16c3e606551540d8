/*
 * Keeps a small high-score table in a record store as twelve records: for each of two levels and
 * three places, a score record followed by a name record. Each public accessor checks level and
 * place, opens the store, reads or writes one record and then closes the store. On first use,
 * opening the store seeds it with zero scores and a default name. Failures inside the record-store
 * work are caught, so getters fall back to defaults and setters leave the table as it was.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScoreStore {

  /**
   * Shared handle; openStore reuses it when it is already set, and closeStore nulls it after
   * closing.
   */
  private static RecordStore store = null;

  private HighScoreStore() {}

  // Records alternate score and name, three places for each of two levels.
  private static void openStore() throws RecordStoreException, IOException {
    if (store == null) {
      store = RecordStore.openRecordStore("hs.db", true);
    }

    // An empty store is seeded once; record IDs start at 1, so the twelve records get IDs 1 to 12,
    // with odd IDs for scores and even IDs for names.
    if (store.getNumRecords() == 0) {
      byte[] zero = encodeInt(0);
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);

      dataOut.writeUTF("MASTER");

      byte[] name = byteOut.toByteArray();

      // Six pairs cover two levels times three places; each name record holds the default written
      // with writeUTF.
      for (int i = 0; i < 6; i++) {
        store.addRecord(zero, 0, zero.length);
        store.addRecord(name, 0, name.length);
      }
    }
  }

  private static void closeStore() throws RecordStoreException {
    if (store != null) {
      store.closeRecordStore();
      store = null;
    }
  }

  /**
   * Produces four big-endian bytes via writeInt; decodeInt reads them back the same way.
   */
  private static byte[] encodeInt(int num) throws IOException {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteOut);
    dataOut.writeInt(num);

    return byteOut.toByteArray();
  }

  private static int decodeInt(byte[] data) throws IOException {
    int num = 0;
    ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
    DataInputStream dataIn = new DataInputStream(byteIn);
    num = (int)dataIn.readInt();

    return num;
  }

  public static int getScore(int level, int place) {
    if (level >= 1 && level <= 2) {
      if (place >= 1 && place <= 3) {
        int score = 0;

        try {
          openStore();

          // Score IDs are odd; for example, level 1 place 1 gives 1, and level 2 place 3 gives (6
          // - 1) + 6 * 1 = 11.
          int recordId = ((place * 2) - 1) + (2 * 3) * (level - 1);
          score = decodeInt(store.getRecord(recordId));

          closeStore();
        } catch (Exception ex) {
          // Any failure while opening or reading yields the initial score of 0.
          return score;
        }

        return score;
      } else {
        throw new IllegalArgumentException("Place is out of range: " + place);
      }
    } else {
      throw new IllegalArgumentException("Level of difficulty out of range: " + level);
    }
  }

  public static void setScore(int level, int place, int score) {
    if (level >= 1 && level <= 2) {
      if (place >= 1 && place <= 3) {
        try {
          openStore();
          byte[] numRecord = encodeInt(score);
          int recordId = ((place * 2) - 1) + (2 * 3) * (level - 1);

          // Replaces only the score record; the name record for that place is left unchanged.
          store.setRecord(recordId, numRecord, 0, numRecord.length);

          closeStore();
        } catch (Exception ex) {
          ;
        }
      } else {
        throw new IllegalArgumentException("Place is out of range: " + place);
      }
    } else {
      throw new IllegalArgumentException("Level of difficulty out of range: " + level);
    }
  }

  public static String getName(int level, int place) {
    if (level >= 1 && level <= 2) {
      if (place >= 1 && place <= 3) {
        String name = "MASTER";

        try {
          openStore();

          // The name ID is always the score ID plus one; for example, level 1 place 2 gives 4.
          int recordId = place * 2 + (2 * 3) * (level - 1);
          byte[] nameRecord = store.getRecord(recordId);
          ByteArrayInputStream byteIn = new ByteArrayInputStream(nameRecord);
          DataInputStream dataIn = new DataInputStream(byteIn);

          name = dataIn.readUTF();

          closeStore();
        } catch (Exception ex) {
          // If reading fails, the default name set above is returned.
          return name;
        }

        return name;
      } else {
        throw new IllegalArgumentException("Place is out of range: " + place);
      }
    } else {
      throw new IllegalArgumentException("Level of difficulty out of range: " + level);
    }
  }

  public static void setName(int level, int place, String name) {
    if (level >= 1 && level <= 2) {
      if (place >= 1 && place <= 3) {
        try {
          openStore();

          ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
          DataOutputStream dataOut = new DataOutputStream(byteOut);
          dataOut.writeUTF(name);

          byte[] nameRecord = byteOut.toByteArray();
          int recordId = place * 2 + (2 * 3) * (level - 1);

          store.setRecord(recordId, nameRecord, 0, nameRecord.length);

          closeStore();
        } catch (Exception ex) {
          ;
        }

      } else {
        throw new IllegalArgumentException("Number of place is out of range: " + place);
      }
    } else {
      throw new IllegalArgumentException("Level of difficulty out of range: " + level);
    }
  }

  /**
   * Overwrites place + 1 with this place's name and score. Place 3 has no slot below it, so
   * nothing happens. To shift several entries down, copy place 2 before place 1 so that no entry
   * is overwritten before it is copied.
   */
  public static void copyEntry(int level, int place) {
    if (place == 3) {
      return;
    }

    // Each getter and setter opens and closes the store on its own, so this line makes four
    // separate store sessions.
    setName(level, place + 1, getName(level, place));
    setScore(level, place + 1, getScore(level, place));
  }

  protected static void deleteStore() {
    try {
      // Any failure is ignored, such as the store not existing.
      RecordStore.deleteRecordStore("hs.db");
    } catch (Exception ex) {
      ;
    }
  }
}
