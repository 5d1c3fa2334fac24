/*
 * Drives the settings form as a user would and checks that saved values survive a 退出 and a restart
 * from the launcher. It then checks that a saved refresh interval of 0 is shown as 1. Finally it
 * checks that with 显示全部好友 the login lists offline friends, and that the saved server address
 * reaches the gateway.
 */
package eric.soft.QQsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** 保存 keeps the settings for the next start; 取消 goes back. */
    @Test
    public void settingsAreThereAtTheNextStart() throws Exception {
        Emulator.screen("ＱＱ");
        Emulator.press("设置");
        Emulator.screen("设置");
        Emulator.press("取消");
        Emulator.screen("ＱＱ");
        Emulator.press("设置");
        Form settings = (Form) Emulator.screen("设置");
        Emulator.type("服务器地址", "chat.example:8000");
        ((javax.microedition.lcdui.ChoiceGroup) settings.get(1)).setSelectedIndex(1, true); // 显示全部好友
        Emulator.type("QQ刷新频率(秒)", "2");
        Emulator.press("保存");
        Emulator.screen("ＱＱ");

        // The Launcher screen exists because Emulator.start registered a MIDletEntry. Start
        // relaunches in the same JVM, so the in-memory record store still holds what 保存 wrote.
        Emulator.press("退出");
        Emulator.await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof QMidlet));
        Emulator.screen("Launcher");
        Emulator.press("Start");
        Emulator.await("the MIDlet to start again", () -> MIDletBridge.getCurrentMIDlet() instanceof QMidlet);
        Emulator.screen("ＱＱ");
        Emulator.press("设置");
        String shown = Emulator.text(Emulator.screen("设置"));
        assertTrue(shown, shown.contains("服务器地址|chat.example:8000") && shown.contains("QQ刷新频率(秒)|2"));
        // 保存 keeps the 显示好友 choice it shows, and a refresh interval of 0, which the poller divides by, becomes 1
        Emulator.type("QQ刷新频率(秒)", "0");
        Emulator.press("保存");
        Emulator.screen("ＱＱ");
        Emulator.press("设置");
        shown = Emulator.text(Emulator.screen("设置"));
        assertTrue(shown, shown.contains("QQ刷新频率(秒)|1"));
        Emulator.press("取消");

        // with 显示全部好友 the offline friends are listed too
        Emulator.login("10001", "pass1");
        // Three entries: oneself plus the two friends that are not logged in at the gateway,
        // listed by number.
        Emulator.screen("我的好友(3)");
        assertEquals("1.[我自己]\n2.10002\n3.10003\n", Emulator.text(Emulator.current()));
        // The gateway logs the X-Online-Host header before each body, so this entry shows that the
        // saved address travels as that header on the List request.
        assertTrue(Emulator.gatewayLog.contains("chat.example:8000 VER=1.1&CMD=List&SEQ=&UIN=10001&TN=300&UN=0"));
    }
}
