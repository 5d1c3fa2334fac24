package eric.soft.QQsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** Job 1: the start shows the login form and counts the trial down by one. */
    @Test
    public void startShowsLoginFormAndCountsTrialDown() throws Exception {
        Displayable login = Emulator.screen("ＱＱ");
        String text = Emulator.text(login);
        assertTrue(text, text.contains("帐号|") && text.contains("密码|") && text.contains("|登陆"));
        assertTrue(Emulator.labels(login).containsAll(java.util.Arrays.asList("设置", "退出", "登陆")));
        RecordStore store = RecordStore.openRecordStore("setting", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readInt();
        in.readInt();
        assertEquals(19, in.readInt());
        store.closeRecordStore();
    }
}
