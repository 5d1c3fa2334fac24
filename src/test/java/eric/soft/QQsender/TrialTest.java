package eric.soft.QQsender;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrialTest {
    @BeforeClass
    public static void start() throws Exception {
        SettingsStore.sendDelay = 1; // the new record store takes this: the trial has one start left
        Emulator.start();
    }

    /** The last start shows the trial-over screen, which refuses an empty and a wrong code. */
    @Test
    public void trialOverRefusesEmptyAndWrongCodes() throws Exception {
        Emulator.screen("试用期已到");
        Emulator.press("确认");
        assertEquals("请输入验证码", Emulator.alert());
        Emulator.press("OK");
        Emulator.screen("试用期已到");
        Emulator.type("验证码", "123456");
        Emulator.type("激活码", "0000");
        Emulator.press("确认");
        assertEquals("注册码错误", Emulator.alert());
        Emulator.press("OK");
        Emulator.screen("试用期已到");
        assertEquals(0, SettingsStore.sendDelay);
    }
}
