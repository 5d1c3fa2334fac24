/*
 * Checks that SettingsStore's static fields round-trip through the "setting" record store, which
 * Emulator.start provides in memory. Both tests share those fields and that store, so each one
 * sets every field before acting.
 */
package eric.soft.QQsender;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsStoreTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(); // the record stores are the emulator's
    }

    /**
     * Assigns all seven fields at once, so no value from an earlier test or load leaks into the
     * case.
     */
    private static void set(String qq, String password, String server, int interval, int count, int delay, boolean auto) {
        SettingsStore.qqNumber = qq;
        SettingsStore.password = password;
        SettingsStore.serverAddress = server;
        SettingsStore.refreshInterval = interval;
        SettingsStore.showFriendsIndex = count;
        SettingsStore.sendDelay = delay;
        SettingsStore.autoStart = auto;
    }

    /**
     * Joins the fields with '|' in a fixed order that the expected strings follow.
     */
    private static String fields() {
        return SettingsStore.qqNumber + "|" + SettingsStore.password + "|" + SettingsStore.serverAddress + "|"
                + SettingsStore.refreshInterval + "|" + SettingsStore.showFriendsIndex + "|" + SettingsStore.sendDelay + "|"
                + SettingsStore.autoStart;
    }

    @Test
    public void loadGivesWhatSaveStored() {
        set("10001", "密码", "chat.example:8000", 3, 1, 7, true);
        SettingsStore.saveSettings();
        set("", "", "", 0, 0, 0, false);
        // The fields were blanked just before, so the assertion can only pass on values that
        // loadSettings read back from the store.
        SettingsStore.loadSettings();
        assertEquals("10001|密码|chat.example:8000|3|1|7|true", fields());
    }

    /** A record too short to load is replaced by one holding what was read plus the fields as they stand. */
    @Test
    public void damagedRecordIsReset() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The record holds only one UTF string, the number, and none of the fields that should
        // follow it.
        new DataOutputStream(bytes).writeUTF("10002");
        RecordStore store = RecordStore.openRecordStore("setting", true);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        set("", "pass2", "kconn.tencent.com:21001", 10, 0, 5, false);
        // This load reads "10002" and then runs out of data, and the record is rewritten with that
        // number plus pass2, the server, 10, 0, 5 and false.
        SettingsStore.loadSettings();
        set("", "", "", 0, 0, 0, false);
        // After blanking, this second load reads the rewritten record. The expected string
        // therefore mixes the stored number with the values set just before the first load.
        SettingsStore.loadSettings();
        assertEquals("10002|pass2|kconn.tencent.com:21001|10|0|5|false", fields());
    }
}
