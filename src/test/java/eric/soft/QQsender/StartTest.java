package eric.soft.QQsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** The start shows the login form and counts the trial down by one, once. */
    @Test
    public void startShowsLoginFormAndCountsTrialDown() throws Exception {
        Displayable login = Emulator.screen("ＱＱ");
        String text = Emulator.text(login);
        assertTrue(text, text.contains("帐号|") && text.contains("密码|") && text.contains("|登陆"));
        assertTrue(Emulator.labels(login).containsAll(java.util.Arrays.asList("设置", "退出", "登陆")));
        SettingsStore.sendDelay = 0;
        SettingsStore.loadSettings(); // what the record store holds
        assertEquals(19, SettingsStore.sendDelay);

        // a pause and a resume start no second controller, which would count the trial down again
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        SettingsStore.loadSettings();
        assertEquals(19, SettingsStore.sendDelay);
    }
}
