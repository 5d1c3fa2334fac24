package eric.soft.QQsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One session of 10001 (阿明) in the emulator, step by step in name order, while the test posts as
 * 10002 (小红) and 10003 (老王) to the stand-in. Each step starts and ends on the friend list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.screen("ＱＱ");
        Emulator.press("设置");
        Emulator.screen("设置");
        Emulator.type("QQ刷新频率(秒)", "1");
        Emulator.press("保存");
        logIn("10002", "pass2");
    }

    private static String post(String command) {
        return ChatController.httpPost("VER=1.1&CMD=" + command);
    }

    /** Logs the account in at the stand-in, as its own client would. */
    private static void logIn(String number, String password) {
        post("Login&SEQ=1&UIN=" + number + "&PS=" + new Md5Digest().digest(password) + "&M5=1&LG=utf8");
    }

    /** 删除好友 on the entry that holds this text, up to its confirmation. */
    private static void askToDelete(String entry) throws Exception {
        Emulator.select(entry);
        Emulator.press("删除好友");
        Emulator.screen("删除好友");
    }

    /** Polls the stand-in as 10002 until a message or notice from 10001 with this text arrives. */
    private static void received(String text) throws InterruptedException {
        Emulator.await("10002 to receive " + text, () -> {
            String reply = post("GetMsgEx&SEQ=1&UIN=10002");
            int un = reply.indexOf("&UN="), mg = reply.indexOf("&MG=");
            if (mg < 0) {
                return false;
            }
            String[] from = reply.substring(un + 4, mg).split(","), texts = reply.substring(mg + 4).split(",");
            for (int i = 0; i < from.length; i++) {
                if (from[i].equals("10001") && texts[i].equals(text)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Waits for the current screen to show the text: the pollers rebuild a chat's form while it is open. */
    private static void shows(String text) throws InterruptedException {
        Emulator.await(text, () -> Emulator.text(Emulator.current()).contains(text));
    }

    private static void writeTo10002() throws Exception {
        Emulator.select("小红");
        Emulator.press("写新消息");
        Emulator.screen("写新消息");
    }

    private static Displayable friendList() throws InterruptedException {
        Emulator.await("the friend list", () -> Emulator.current().getTitle().matches("我的好友\\(\\d+\\)|有新消息\\d+"));
        return Emulator.current();
    }

    /** A wrong password brings the login form back; the right one lists the online friends. */
    @Test
    public void step01Login() throws Exception {
        Displayable form = Emulator.screen("ＱＱ");
        Emulator.login("10001", "wrong");
        Emulator.await("a new login form", () -> Emulator.current() != form && "ＱＱ".equals(Emulator.current().getTitle()));
        Emulator.login("10001", "pass1");
        assertEquals("1.[我自己]\n2.小红\n", Emulator.text(Emulator.screen("我的好友(2)")));
    }

    /** 写新消息 on a friend, 发送: the friend receives it and it stands in the history. */
    @Test
    public void step02WriteAndSend() throws Exception {
        writeTo10002();
        Emulator.type("输入内容", "你好,小红");
        Emulator.press("发送");
        shows("[我自己]:你好，小红");
        received("你好，小红");
        Emulator.press("返回");
        friendList();
    }

    /** After 返回 from a write screen: a message raises 有新消息1 and opens in its chat, with the sender's nickname. */
    @Test
    public void step03Receive() throws Exception {
        writeTo10002();
        Emulator.press("返回");
        friendList();
        post("CLTMSG&SEQ=1&UIN=10002&UN=10001&MG=在吗,阿明");
        Emulator.screen("有新消息1");
        Emulator.press("查看消息");
        assertEquals("10002\n", Emulator.text(Emulator.screen("消息管理(1)")));
        Emulator.press("查看");
        Emulator.screen("正在聊天");
        shows("在吗，阿明");
        shows("与小红聊天中");
    }

    /** 回复 in the opened chat reaches the partner and stands in the history. */
    @Test
    public void step04Reply() throws Exception {
        Emulator.type("输入内容:", "收到");
        Emulator.press("回复");
        shows("[我自己]:收到");
        received("收到");
    }

    /** 清空记录 empties the chat's history. */
    @Test
    public void step05ClearHistory() throws Exception {
        Emulator.press("清空记录");
        String chat = Emulator.text(Emulator.screen("正在聊天"));
        assertFalse(chat, chat.contains("收到") || chat.contains("在吗"));
        Emulator.press("返回");
        friendList();
    }

    /** 群发 sends to every friend in the list, showing 正在发给…. */
    @Test
    public void step06GroupSend() throws Exception {
        writeTo10002();
        Emulator.type("输入内容", "大家好");
        Emulator.press("群发");
        Displayable sending = Emulator.screen("正在群发");
        Emulator.await("正在发给…", () -> Emulator.text(sending).contains("正在发给"));
        friendList();
        received("大家好");
        assertTrue(Emulator.gatewayLog.stream().anyMatch(l -> l.contains("UIN=10001&UN=10001&MG=大家好")));
    }

    /** 全部忽略 empties the message list (here the group message sent to oneself). */
    @Test
    public void step07IgnoreAll() throws Exception {
        Emulator.screen("有新消息1");
        Emulator.press("查看消息");
        Emulator.screen("消息管理(1)");
        Emulator.press("全部忽略");
        Emulator.screen("我的好友(2)");
        Emulator.press("查看消息");
        assertEquals("", Emulator.text(Emulator.screen("消息管理(0)")));
        Emulator.press("返回");
        friendList();
    }

    /** A friend coming online joins the list, a busy one is marked, one going offline leaves. */
    @Test
    public void step08FriendsStatus() throws Exception {
        logIn("10003", "pass3");
        shows("3.10003\n");
        post("Change_Stat&SEQ=1&UIN=10003&ST=30");
        shows("\n10003[忙碌]\n");
        post("Logout&SEQ=1&UIN=10003");
        Emulator.await("10003 offline", () -> Emulator.text(Emulator.current()).equals("1.[我自己]\n2.小红\n"));
    }

    /** 改变状态 → 忙碌 sends ST=30, which the friends see. */
    @Test
    public void step09ChangeStatus() throws Exception {
        Emulator.press("改变状态");
        ((List) Emulator.screen("设置")).setSelectedIndex(2, true);
        Emulator.press("确定");
        friendList();
        received("30");
    }

    /** A number shorter than 5 digits is refused; a longer one is added and listed. */
    @Test
    public void step10AddFriend() throws Exception {
        Emulator.press("添加好友");
        Emulator.screen("添加好友");
        Emulator.type("输入对方QQ号", "1234");
        Emulator.press("确定");
        assertEquals("请输入正确的QQ号", Emulator.alert());
        Emulator.press("OK");
        Emulator.screen("添加好友");
        Emulator.type("输入对方QQ号", "30000");
        Emulator.press("确定");
        shows(".30000\n");
        assertTrue(post("List&SEQ=&UIN=10001").endsWith("&UN=10002,10003,30000"));
    }

    /** 删除好友, then 取消 keeps the friend; 确定 deletes it here and at the server. */
    @Test
    public void step11DeleteFriend() throws Exception {
        askToDelete("30000");
        Emulator.press("取消");
        assertTrue(Emulator.text(friendList()).contains(".30000\n"));
        askToDelete("30000");
        Emulator.press("确定");
        Emulator.await("30000 deleted", () -> !Emulator.text(Emulator.current()).contains("30000"));
        assertTrue(post("List&SEQ=&UIN=10001").endsWith("&UN=10002,10003"));

        // a delete that the server refuses (here the session has ended) is sent once, and the friend stays
        post("Logout&SEQ=1&UIN=10001");
        askToDelete("小红");
        Emulator.press("确定");
        String delete = "CMD=DelFromList&SEQ=&UIN=10001&UN=10002";
        Emulator.await("DelFromList", () -> Emulator.gatewayLog.stream().anyMatch(l -> l.endsWith(delete)));
        Thread.sleep(1000);
        logIn("10001", "pass1");
        assertEquals(1, Emulator.gatewayLog.stream().filter(l -> l.endsWith(delete)).count());
        assertTrue(Emulator.text(friendList()).contains(".小红\n"));
    }

    /** A match is selected in the list; no match gets an alert. */
    @Test
    public void step12Search() throws Exception {
        Emulator.press("查找好友");
        Emulator.screen("搜索好友");
        Emulator.type("好友名称或QQ号", "小红");
        Emulator.press("确定");
        List list = (List) friendList();
        assertEquals("2.小红", list.getString(list.getSelectedIndex()));
        Emulator.press("查找好友");
        Emulator.screen("搜索好友");
        Emulator.type("好友名称或QQ号", "nobody");
        Emulator.press("确定");
        assertEquals("Sorry!找不到该好友", Emulator.alert());
        Emulator.press("OK");
        Emulator.screen("搜索好友");
        Emulator.press("返回");
        friendList();
    }

    /** 关于说明 shows its alert. */
    @Test
    public void step13About() throws Exception {
        Emulator.press("关于说明");
        assertTrue(Emulator.alert().contains("QQ12345678"));
        Emulator.press("OK");
        friendList();
    }

    /** 注销登录 logs out and shows the login form again; the next login keeps the one poller. */
    @Test
    public void step14Logout() throws Exception {
        Emulator.press("注销登录");
        Emulator.screen("ＱＱ");
        assertTrue(Emulator.gatewayLog.stream().anyMatch(l -> l.endsWith("CMD=Logout&SEQ=&UIN=10001")));
        Emulator.login("10001", "pass1");
        friendList();
        // two pollers would both send a message, or both delete at the selected index
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(s -> Arrays.toString(s).contains("MessagePoller.run")).count());
        Emulator.press("注销登录");
        Emulator.screen("ＱＱ");
    }

    /** 退出 ends the MIDlet. */
    @Test
    public void step15Exit() throws Exception {
        Emulator.press("退出");
        Emulator.await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof QMidlet));
    }
}
