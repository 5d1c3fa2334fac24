/*
 * Holds the program's settings in static fields and stores them in record 1 of the "setting"
 * record store. saveSettings writes the fields in a fixed order, and loadSettings reads them back
 * in the same order, so the two methods must change together. If loading fails for any reason, the
 * store is rebuilt and filled with the current field values.
 */
package eric.soft.QQsender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
    public static String qqNumber = "";
    public static String password = "";
    public static String serverAddress = "kconn.tencent.com:21001";
    public static int refreshInterval = 10;
    public static int showFriendsIndex = 0;
    public static int sendDelay = 20;
    public static boolean autoStart = false;

    public SettingsStore() {

    }

    /**
     * @return 由当前时间生成的SEQ（0-255）
     */
    public static int nextSequence() {
        // The cast binds to the time before the shift, so >>> 1 clears the sign bit and the
        // remainder lies in 0..255. For example, a truncated time of -2 gives 0x7FFFFFFF, and
        // 2147483647 % 256 is 255.
        return ((int) new Date().getTime() >>> 1) % 256;
    }

    public static void loadSettings() {
        try {
            RecordStore record = RecordStore.openRecordStore("setting", true);
            // A missing record 1 or a record too short for all seven reads throws, which sends
            // control to the rebuild below.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record.getRecord(1)));
            qqNumber = in.readUTF();
            password = in.readUTF();
            serverAddress = in.readUTF();
            refreshInterval = in.readInt();
            showFriendsIndex = in.readInt();
            sendDelay = in.readInt();
            autoStart = in.readBoolean();
            in.close();
            record.closeRecordStore();

        } catch (Exception ex) {
            try {
                // Deleting first drops any mismatched data; a failure here, for example when no
                // store exists, is ignored.
                RecordStore.deleteRecordStore("setting");
            } catch (Exception e) {
            }

            try {
                RecordStore record = RecordStore.openRecordStore("setting", true);

                byte[] b = new byte[0];
                // Seven empty records are added; in the fresh store the first gets ID 1, which
                // saveSettings then overwrites.
                record.addRecord(b, 0, b.length);
                record.addRecord(b, 0, b.length);
                record.addRecord(b, 0, b.length);
                record.addRecord(b, 0, b.length);
                record.addRecord(b, 0, b.length);
                record.addRecord(b, 0, b.length);
                record.addRecord(b, 0, b.length);
                record.closeRecordStore();
                // The fields still hold their defaults or whatever values were read before the
                // failure.
                saveSettings();

            } catch (Exception e) {

            }
        }
    }

    public static void saveSettings() {
        try {

            RecordStore record = RecordStore.openRecordStore("setting", true);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);

            out.writeUTF(qqNumber);
            out.writeUTF(password);
            out.writeUTF(serverAddress);
            out.writeInt(refreshInterval);
            out.writeInt(showFriendsIndex);
            out.writeInt(sendDelay);
            out.writeBoolean(autoStart);

            byte[] b = bout.toByteArray();

            out.close();
            bout.close();

            // setRecord needs record 1 to exist; otherwise the exception is swallowed and nothing
            // is stored.
            record.setRecord(1, b, 0, b.length);
            record.closeRecordStore();

        } catch (Exception ex) {
        }
    }

}
