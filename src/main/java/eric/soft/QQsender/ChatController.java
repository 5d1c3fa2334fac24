/*
 * Runs a phone chat client in two threads. A background thread in run() shows the activation or
 * login form, posts the login over HTTP, loads the friend list and then blocks in wait(). The UI
 * thread's commandAction methods switch screens, record outgoing text and set the screenState and
 * state codes, and they wake run() through wakeUp(). Friends and unread messages are kept in
 * parallel static vectors, and each uin's history is a single comma-joined string with the newest
 * entry first. The static accessors at the end give other classes in the package access to this
 * private state.
 */
package eric.soft.QQsender;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Implements Runnable so its run() can serve as the network thread, and both listener interfaces
 * so every Form, List, Alert and StringItem it builds reports commands back to this object.
 */
public final class ChatController implements Runnable, CommandListener, ItemCommandListener {
	/**
	 * Maps a uin to its whole history as one comma-separated string, newest entry first;
	 * loadHistory splits it again on ",".
	 */
	private Hashtable messageHistory;
	/**
	 * Maps a uin to a display name; filled only through putNickname, and getNickname falls back to
	 * the uin when none is stored.
	 */
	private Hashtable nicknames;
	private Command addFriendCmd;
	private Command sendCmd;
	private Command groupSendCmd;
	private Command writeCmd;
	private Command deleteFriendCmd;
	private Command exitCmd;
	private Command replyCmd;
	private Command aboutCmd;
	private Command backCmd;
	private Command okCmd;
	private Command cancelCmd;
	private Command searchFriendCmd;
	private Command viewCmd;
	private Command viewMessageCmd;
	private Command logoutCmd;
	private Command changeStatusCmd;
	private Command clearHistoryCmd;
	private Command settingsCmd;
	private Command saveCmd;
	private Command ignoreAllCmd;
	/**
	 * friendQQs and friendNames are parallel: index i of each describes the same friend and
	 * matches row i of friendList, with the user's own number at index 0 after refreshFriends.
	 */
	private static Vector friendQQs;
	private static Vector friendNames;
	/**
	 * The three pending vectors are parallel, one entry per unread conversation; every removal in
	 * this class takes the same index from all three so they stay aligned.
	 */
	private static Vector pendingUins;
	private static Vector pendingTypes;
	private static Vector pendingMessages;
	private List friendList;
	private List messageList;
	private List statusList;
	/**
	 * screenState records which screen or step is active and drives both run() and the ok, cancel,
	 * back and clear branches. state holds a request code (2 add, 3 delete, 4 logout, 5 send, 6
	 * reply, 7 group send, 9 status, -1 cancelled login) that this class sets but reads itself
	 * only for the cancel of a group send.
	 */
	private int state = 1,screenState;
	private TextField inputField,qqField;
	private Form form;
	/**
	 * currentFriend is the uin on the write screen (screenState 10) and currentChatUin the uin on
	 * the chat screen (screenState 12), so each screen keeps its own history key.
	 */
	private String inputText = "",currentFriend = "",currentChatUin = "";
	private int pendingIndex;
	/**
	 * pollersStarted keeps the two background threads to one start per instance, even though run()
	 * rebuilds the friend list on every pass through screenState 7.
	 */
	private boolean loggedIn, pollersStarted;
	private StringItem loginItem;
	private Command confirmCmd,loginCmd;
	private Form mainForm;
	private TextField accountField,passwordField,serverField;
	private String[] statusLabels = new String[] { "上线", "离线", "忙碌" };
	private String[] showFriendsOptions = new String[] { "仅显示在线好友", "显示全部好友" };
	private Md5Digest encoder = new Md5Digest();
	private Display display;
	private QMidlet midlet;
	private Alert alert;
	private ChoiceGroup showFriendsChoice;

	/**
	 * Runs on the caller's thread and only prepares data, commands and the message list; no screen
	 * is shown until run() starts.
	 */
	public ChatController(Display display, QMidlet midlet) {
		this.display = display;
		this.midlet = midlet;
		messageHistory = new Hashtable();
		nicknames = new Hashtable();
		// The stored counter drops by one on each construction and is saved right away, so it
		// counts down across launches; run() shows the activation form once it reaches 0 unless
		// autoStart is set.
		SettingsStore.loadSettings();
        if (SettingsStore.sendDelay > 0) {
        	SettingsStore.sendDelay--;
        	SettingsStore.saveSettings();
        }
		// The vectors are static, so constructing a second controller replaces the lists seen by
		// every holder of the old ones.
		friendQQs = new Vector();
		friendNames = new Vector();
		alert = new Alert("");
		pendingUins = new Vector();
		pendingTypes = new Vector();
		pendingMessages = new Vector();
		loggedIn = false;
        confirmCmd = new Command("确认", Command.ITEM, 3);
        saveCmd = new Command("保存", Command.ITEM, 1);
        settingsCmd = new Command("设置", Command.ITEM, 1);
        viewCmd = new Command("查看", Command.ITEM, 1);
        loginCmd = new Command("登陆", Command.ITEM, 2);
		okCmd = new Command("确定", Command.OK, 1);
		cancelCmd = new Command("取消", Command.CANCEL, 10);
		exitCmd = new Command("退出", Command.EXIT, 20);
		viewMessageCmd = new Command("查看消息", Command.ITEM, 1);
		addFriendCmd = new Command("添加好友", Command.ITEM, 3);
		searchFriendCmd = new Command("查找好友", Command.ITEM, 4);
		deleteFriendCmd = new Command("删除好友", Command.ITEM, 5);
		ignoreAllCmd = new Command("全部忽略", Command.ITEM, 6);
		changeStatusCmd = new Command("改变状态", Command.ITEM, 7);
		aboutCmd = new Command("关于说明", Command.ITEM, 8);
		logoutCmd = new Command("注销登录", Command.ITEM, 9);
		writeCmd = new Command("写新消息", Command.ITEM, 0);
		replyCmd = new Command("回复", Command.ITEM, 1);
		clearHistoryCmd = new Command("清空记录", Command.ITEM, 20);
		sendCmd = new Command("发送", Command.OK, 1);
		backCmd = new Command("返回", Command.BACK, 1);
		groupSendCmd = new Command("群发", Command.ITEM, 2);
		messageList = new List("消息管理", List.IMPLICIT);
	}

	/**
	 * index is a row of messageList, which showMessageList fills in pendingUins order, so the row
	 * number is also the pending index.
	 */
	private void openChat(int index) {
		screenState = 12;
		inputField = new TextField("输入内容:", "", 1000, TextField.ANY);
		form = new Form("正在聊天");
		form.append(inputField);
		// With no pending entries currentChatUin keeps whatever value it had before, and the
		// history shown is that uin's.
		if (pendingUins.size() > 0) {
			currentChatUin = pendingUins.elementAt(index).toString();
			form.append(new StringBuffer().append("与").append(getNickname(currentChatUin)).append("聊天中").append('\n').toString());
		}
		String[] history = loadHistory(currentChatUin);
		for (int k = 0; k < history.length; k++) {
			System.out.println(new StringBuffer().append("记录:").append(history[k]).toString());
			form.append(history[k] + '\n');
		}
		form.addCommand(replyCmd);
		form.addCommand(clearHistoryCmd);
		form.addCommand(backCmd);
		form.setCommandListener(this);
		display.setCurrent(form);
		// Once a conversation is shown it is no longer unread, so its entry leaves all three
		// pending vectors together.
		pendingIndex = pendingUins.indexOf(currentChatUin);
		if (pendingIndex != -1) {
			pendingUins.removeElementAt(pendingIndex);
			pendingTypes.removeElementAt(pendingIndex);
			pendingMessages.removeElementAt(pendingIndex);
			pendingIndex = -1;
		}
	}

	private String getNickname(String uin) {
		String nickname = uin;
		if (nicknames.containsKey(uin)) {
			nickname = (String)nicknames.get(uin);
		}
		return nickname;
	}

	/**
	 * New text goes in front of the old, e.g. adding "b" after "a" stores "b,a". A comma inside a
	 * message would split it in two, which is why the send, reply and group-send paths turn ","
	 * into a full-width comma first.
	 */
	private void addMessage(String uin, String message) {
		if (!messageHistory.containsKey(uin)) {
			messageHistory.put(uin, message);
			return;
		}
		String old = (String)messageHistory.get(uin);
		messageHistory.put(uin, new StringBuffer().append(message).append(",").append(old).toString());
	}

	/**
	 * Returns an empty array for a uin with no history, so callers can loop without a null check.
	 */
	private String[] loadHistory(String uin) {
		String[] parts = new String[0];
		if (messageHistory.containsKey(uin)) {
			String history = (String)messageHistory.get(uin);
			System.out.println(new StringBuffer().append("his:").append(history).toString());
			parts = StringSplitter.split(history, ",");
		}
		return parts;
	}
	/**
	 * Posts a full-list request and an online-status request, rebuilds both friend vectors from
	 * the replies, and sets screenState to 7 or clears loggedIn depending on whether either reply
	 * carries "RES=20".
	 */
	private void refreshFriends() {
		friendQQs.removeAllElements();
		friendNames.removeAllElements();
        alert.setString("正在获取好友列表...");
		String allReply = httpPost(new StringBuffer().append("VER=1.1&CMD=List&SEQ=&UIN=").append(SettingsStore.qqNumber).append("&TN=300&UN=0").toString());
		System.out.println(new StringBuffer().append("全部好友:").append(allReply).toString());
		String onlineReply = httpPost(new StringBuffer().append("VER=1.1&CMD=Query_Stat&SEQ=").append(SettingsStore.nextSequence()).append("&UIN=").append(SettingsStore.qqNumber).append("&TN=50&UN=0").toString());
		System.out.println(new StringBuffer().append("在线好友:").append(onlineReply).toString());
		// The +4 offsets below skip the four characters of "&UN=" and "&NK=". A marker has to
		// appear after position 0 to count, so a reply that starts with it is treated as having no
		// list.
		int allUnIndex = allReply.indexOf("&UN=");
		int onlineUnIndex = onlineReply.indexOf("&UN=");
		int onlineNkIndex = onlineReply.indexOf("&NK=");
		int allResIndex = allReply.indexOf("RES=20");
		int onlineResIndex = onlineReply.indexOf("RES=20");
		String allQQs = "";
		String onlineQQs = "";
		String onlineNames = "";
		if (allUnIndex > 0) {
			allQQs = allReply.substring(allUnIndex + 4);
		}
		// In the online reply the numbers run from "&UN=" up to "&NK=" and the names come after
		// "&NK=", so the i-th name belongs to the i-th number.
		if (onlineUnIndex > 0 && onlineNkIndex > 0) {
			onlineQQs = onlineReply.substring(onlineUnIndex + 4, onlineNkIndex);
		}
		if (onlineNkIndex > 0) {
			onlineNames = onlineReply.substring(onlineNkIndex + 4);
		}
		System.out.println(onlineQQs);
		String[] allArr = StringSplitter.split(allQQs, ",");
		System.out.println(allArr.length);
		String[] onlineArr = StringSplitter.split(onlineQQs, ",");
		String[] onlineNameArr = StringSplitter.split(onlineNames, ",");
		for (int i = 0; i < onlineArr.length; i++) {
			// Entries of two characters or fewer, including empty pieces from a trailing comma,
			// are skipped as not being friend numbers.
			if (onlineArr[i].length() > 2) {
				friendQQs.addElement(onlineArr[i]);
				// A friend with an empty nickname is listed under its number instead.
				if (!onlineNameArr[i].equals("")) {
					friendNames.addElement(onlineNameArr[i]);
				} else {
					friendNames.addElement(onlineArr[i]);
				}

			}
		}
		// option 1 also lists the friends that are offline
		if (SettingsStore.showFriendsIndex == 1) {
			for (int i = 0; i < allArr.length; i++) {
				// The indexOf check keeps a friend who is already listed as online from being
				// added a second time.
				if (friendQQs.indexOf(allArr[i]) == -1 && allArr[i].length() > 2) {
					friendQQs.addElement(allArr[i]);
					friendNames.addElement(allArr[i]);
				}
			}
		}
		// The user's own number is inserted at index 0 of both vectors in the same step, so row 0
		// of the list is always "[我自己]" and the indices stay aligned.
		friendQQs.insertElementAt(SettingsStore.qqNumber, 0);
		friendNames.insertElementAt("[我自己]", 0);
		System.out.println(friendQQs);
		// Because httpPost returns "" after an IOException, empty replies also contain no "RES=20"
		// and lead to screenState 7 with only the user's own entry.
		if (allResIndex == -1 && onlineResIndex == -1) {
			screenState = 7;
		} else {
			loggedIn = false;
		}
	}

	/**
	 * Redraws the chat screen for currentChatUin in place, reusing form and inputField, which
	 * openChat must have created before.
	 */
	private void refreshChat() {
		screenState = 12;
		if (form.size() > 0) {
			form.deleteAll();
		}
		form.append(inputField);
		form.append(new StringBuffer().append("与").append(getNickname(currentChatUin)).append("聊天中:").append('\n').toString());
		System.out.println(messageHistory);
		String[] history = loadHistory(currentChatUin);
		for (int i = 0; i < history.length; i++) {
			System.out.println(new StringBuffer().append("记录:").append(history[i]).toString());
			form.append(history[i] + '\n');
		}
		// As in openChat, showing the conversation clears its unread entry from the three pending
		// vectors.
		pendingIndex = pendingUins.indexOf(currentChatUin);
		if (pendingIndex != -1) {
			pendingUins.removeElementAt(pendingIndex);
			pendingTypes.removeElementAt(pendingIndex);
			pendingMessages.removeElementAt(pendingIndex);
			pendingIndex = -1;
		}
	}

	/**
	 * Rebuilds the rows from friendNames and numbers them from 1, e.g. "1.[我自己]"; the title count
	 * comes from the list after the rebuild.
	 */
	private void showFriendList() {
		// Delete and about are offered only when friendQQs has any entries, so deleteFriendCmd
		// never indexes an empty vector.
		if (friendQQs.size() > 0) {
			friendList.addCommand(deleteFriendCmd);
			friendList.addCommand(aboutCmd);
		} else {
			friendList.removeCommand(deleteFriendCmd);
			friendList.removeCommand(aboutCmd);
		}
		if (friendList.size() > 0) {
			friendList.deleteAll();
		}
		for (int i = 0; i < friendNames.size(); i++) {
			friendList.append(new StringBuffer().append(i + 1).append(".").append(friendNames.elementAt(i).toString()).toString(), null);
		}
		friendList.setTitle(new StringBuffer().append("我的好友(").append(friendList.size()).append(")").toString());
		System.out.println(friendQQs);
	}

	private void showMessageList() {
		// When no messages are pending the old rows are not cleared here; the viewMessageCmd
		// branch deletes them itself in that case.
		if (pendingUins.size() > 0) {
			messageList.deleteAll();
		}
		for (int i = 0; i < pendingUins.size(); i++) {
			messageList.append(getNickname(pendingUins.elementAt(i).toString()), null);
		}
		// Rows are added in pendingUins order, so the selected index passed to openChat matches
		// the pending index.
		if (messageList.size() > 0) {
			messageList.addCommand(ignoreAllCmd);
			messageList.addCommand(viewCmd);
			messageList.setSelectCommand(viewCmd);
		}
		messageList.setTitle(new StringBuffer().append("消息管理(").append(messageList.size()).append(")").toString());
		System.out.println(friendQQs);
	}

	/**
	 * Synchronized so the thread holds this object's monitor while it works and releases it only
	 * inside wait(). A wakeUp() from the UI thread therefore blocks until this loop reaches
	 * wait(), for example until a login request has returned.
	 */
	public final synchronized void run() {
		while (true) {
			// Every time the loop finds the user logged out it rebuilds the activation or login
			// screen and sleeps until a command calls wakeUp().
			if (!loggedIn) {
				try {
					try {
						System.out.println(new StringBuffer().append("num=").append(SettingsStore.sendDelay).toString());
						// The activation form appears only when the launch counter is used up and
						// autoStart was never set by a successful activation.
						if (SettingsStore.sendDelay <= 0 && !SettingsStore.autoStart) {
							form = new Form("试用期已到");
							inputField = new TextField("验证码", "", 6, TextField.NUMERIC);
							qqField = new TextField("激活码", "", 4, TextField.NUMERIC);
							form.append("\n QQ12345678");
							form.addCommand(confirmCmd);
							form.addCommand(exitCmd);
							form.append(inputField);
							form.append(qqField);
							form.setCommandListener(this);
							display.setCurrent(form);
						} else {
							loginItem = new StringItem("", "登陆", StringItem.BUTTON);
							accountField = new TextField("帐号", SettingsStore.qqNumber, 13, TextField.NUMERIC);
							passwordField = new TextField("密码", SettingsStore.password, 50, TextField.PASSWORD);
							mainForm = new Form("ＱＱ");
							mainForm.append(accountField);
							mainForm.append(passwordField);
							mainForm.addCommand(settingsCmd);
							loginItem.setDefaultCommand(loginCmd);
							loginItem.setItemCommandListener(this);
							mainForm.append(loginItem);
							mainForm.append("\n");
							mainForm.addCommand(exitCmd);
							mainForm.setCommandListener(this);
							display.setCurrent(mainForm);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// screenState 4 is set by the login button just before it wakes this thread; the
			// account fields are read again and saved before the request is sent.
			if (screenState == 4) {
				wakeUp();
				SettingsStore.qqNumber = accountField.getString();
				SettingsStore.password = passwordField.getString();
				SettingsStore.saveSettings();
                alert.setString("正在登陆...");
                alert.setTimeout(Alert.FOREVER);
                alert.addCommand(cancelCmd);
                alert.setCommandListener(this);
                display.setCurrent(alert);
                // The password is sent through encoder.digest rather than as typed, together with
                // the M5=1 flag.
                String loginResponse = httpPost(new StringBuffer().append("VER=1.1&CMD=Login&SEQ=").append(
						SettingsStore.nextSequence()).append("&UIN=").append(SettingsStore.qqNumber).append(
						"&PS=").append(encoder.digest(SettingsStore.password)).append(
						"&M5=1&LG=utf8&LC=LICENSE_CODE_PLACEHOLDER").toString());
				System.out.println(new StringBuffer("登陆信息:").append(loginResponse).toString());
                // Success needs "RS=0" after position 0 and no "RES=20". screenState 5 then makes
                // the next check in this same pass load the friend list.
                if (loginResponse.indexOf("RS=0") > 0 && loginResponse.indexOf("RES=20") == -1) {
					loggedIn = true;
					screenState = 5;
                } else {
					loggedIn = false;
                }
			}
            if (screenState == 5) {
            	refreshFriends();
            }
			// Reached after a good friend-list load; it builds a new friendList with all its
			// commands and then sleeps again until woken.
			if (screenState == 7) {
				try {
					friendList = new List("我的好友", List.IMPLICIT);
					friendList.addCommand(addFriendCmd);
					friendList.addCommand(searchFriendCmd);
					friendList.addCommand(viewMessageCmd);
					friendList.addCommand(writeCmd);
					friendList.addCommand(logoutCmd);
					friendList.addCommand(changeStatusCmd);
					friendList.setCommandListener(this);
					friendList.setSelectCommand(writeCmd);
					display.setCurrent(friendList);
					// Both threads receive this controller, so they can reach its state through
					// the static accessors below.
					if (!pollersStarted) {
						pollersStarted = true;
						new Thread(new MessagePoller(this)).start();
						new Thread(new UserInfoFetcher(this)).start();
					}
					showFriendList();
					state = 1;
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Synchronized because notify() requires the monitor; called from the UI thread it waits for
	 * run() to be inside wait().
	 */
	public final synchronized void wakeUp() {
		notify();
	}

	// requests go through the WAP gateway proxy (host:port in the system property qqsender.gateway,
	// 10.0.0.172:80 by default); the real host is passed in X-Online-Host
	public static String httpPost(String str) {
		HttpConnection hc = null;
		OutputStream os = null;
		InputStream is = null;
		String resultStr = "";
		StringBuffer sb = new StringBuffer();
		// Static and free of instance fields, so any class can send a request; the body is
		// form-encoded text such as "VER=1.1&CMD=List&...".
		String gateway = System.getProperty("qqsender.gateway");
		try {
            hc = (HttpConnection)Connector.open("http://" + (gateway == null ? "10.0.0.172:80" : gateway) + "/");
            hc.setRequestProperty("X-Online-Host", SettingsStore.serverAddress);
            hc.setRequestProperty("Accept", "*/*");
            hc.setRequestMethod("POST");
            // Content-Length is the number of chars in str, while the body is written below as its
            // UTF-8 bytes.
            hc.setRequestProperty("Content-Length", Integer.toString(str.length()));
            hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            os = hc.openOutputStream();
            os.write(str.getBytes("UTF-8"));
            is = hc.openInputStream();
            InputStreamReader sr = new InputStreamReader(is, "utf-8");
			try {
				// Reads the reply one char at a time as UTF-8. A failure partway through keeps the
				// text read so far and appends a newline and the exception text.
				for (int ch = 0; (ch = sr.read()) != -1;) {
					sb.append((char)ch);
				}
			} catch (Exception e) {
    			sb.append("\n");
				sb.append(e.toString());
			}
            resultStr = sb.toString();
		} catch (IOException e) {
		} finally {
			// Closes the connection first and then the streams; a failure while closing is only
			// printed and does not change the result.
			try {
				if (hc != null) {
					hc.close();
				}
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Returns "" when opening, writing or reading the streams throws an IOException, so
		// callers test the text and never receive null.
		return resultStr;
	}

	/**
	 * The alert has no listener, so it is closed with the platform's default dismiss command,
	 * which returns to the screen shown before it.
	 */
	private void showAlert(String text) {
		Alert a = new Alert("系统提示");
		a.setString(text);
		a.setTimeout(Alert.FOREVER);
		display.setCurrent(a);
	}

	/**
	 * Routes ok and cancel back to commandAction, where screenState decides what they mean, e.g. 2
	 * for a friend deletion.
	 */
	private void showAlert(String text, String title, Command ok, Command cancel) {
		Alert a = new Alert(title);
		a.setString(text);
		a.addCommand(ok);
		a.addCommand(cancel);
		a.setCommandListener(this);
		display.setCurrent(a);
	}

	/**
	 * Selects the first friend whose name or number contains keyword as a substring. Because
	 * friendList rows follow friendNames, the match index can be selected directly.
	 */
	private void findFriend(String keyword) {
		System.out.println(keyword);
		int found = -1;
		for (int i = 0; i < friendNames.size(); i++) {
			if (friendNames.elementAt(i).toString().indexOf(keyword) != -1 || friendQQs.elementAt(i).toString().indexOf(keyword) != -1) {
				found = i;
				break;
			}
		}
		if (found > -1) {
			display.setCurrent(friendList);
			friendList.setSelectedIndex(found, true);
		} else {
			showAlert("Sorry!找不到该好友");
		}
	}

	/**
	 * Same redraw as refreshChat but keyed by currentFriend, the uin used by the write screen.
	 */
	private void refreshReplyChat() {
		if (form.size() > 0) {
			form.deleteAll();
		}
		form.append(inputField);
		form.append(new StringBuffer().append("与").append(getNickname(currentFriend)).append("聊天中:").append('\n').toString());
		System.out.println(messageHistory);
		String[] history = loadHistory(currentFriend);
		for (int i = 0; i < history.length; i++) {
			System.out.println(new StringBuffer().append("记录:").append(history[i]).toString());
			form.append(history[i] + '\n');
		}
		pendingIndex = pendingUins.indexOf(currentFriend);
		if (pendingIndex != -1) {
			pendingUins.removeElementAt(pendingIndex);
			pendingTypes.removeElementAt(pendingIndex);
			pendingMessages.removeElementAt(pendingIndex);
			pendingIndex = -1;
		}
	}

	/**
	 * Returns null if any argument is null. Example: replaceAll(",", "，", "a,b") appends "a" and
	 * "，", keeps "b" as the rest and returns "a，b".
	 */
	private static String replaceAll(String find, String newReplace, String sourceStr) {
		if (sourceStr == null || find == null || newReplace == null) {
			return null;
		}
		StringBuffer newString = new StringBuffer();
		int index;
		while ((index = sourceStr.indexOf(find)) != -1) {
			newString.append(sourceStr.substring(0, index)).append(newReplace);
			sourceStr = sourceStr.substring(index + find.length());
		}
		newString.append(sourceStr);
		return newString.toString();
	}

	/**
	 * Opens the write screen (screenState 10) for the friend selected in friendList, whose row
	 * index is also its index in friendQQs.
	 */
	private void openWriteScreen() {
		// The text "null" is the uin used when there are no friends to select.
		currentFriend = "null";
		screenState = 10;
		if (friendQQs.size() > 0) {
			currentFriend = friendQQs.elementAt(friendList.getSelectedIndex()).toString();
		}
		form = new Form("写新消息");
		inputField = new TextField("输入内容", "", 1000, TextField.ANY);
		form.append(inputField);
		form.append(new StringBuffer().append("与").append(getNickname(currentFriend)).append("聊天中:").append('\n').toString());
		System.out.println(messageHistory);
		String[] history = loadHistory(currentFriend);
		for (int i = 0; i < history.length; i++) {
			System.out.println(new StringBuffer().append("记录:").append(history[i]).toString());
			form.append(history[i] + '\n');
		}
		form.addCommand(sendCmd);
		form.addCommand(groupSendCmd);
		form.addCommand(clearHistoryCmd);
		form.addCommand(backCmd);
		display.setCurrent(form);
		form.setCommandListener(this);
	}

	/**
	 * Runs on the UI thread. Most branches only build a screen and set screenState or state; the
	 * network work is left to run() and the other threads.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == addFriendCmd) {
			screenState = 1;
			form = new Form("添加好友");
			qqField = new TextField("输入对方QQ号", "", 13, TextField.NUMERIC);
			form.append(qqField);
			form.addCommand(okCmd);
			form.addCommand(cancelCmd);
			form.setCommandListener(this);
			display.setCurrent(form);
		} else if (c == confirmCmd) {
			// These fields belong to the activation form built in run(), the only screen that
			// carries confirmCmd.
			String inputNum = inputField.getString();
			String qqNum = qqField.getString();
			if (inputNum.equals("")) {
				showAlert("请输入验证码");
			} else if(qqNum.equals("")){
				showAlert("请输入激活码");
			} else {
				String qqNum0 = qqNum;
				String inputNum0 = inputNum;
				boolean valid = false;
				// the activation code digits, shifted by +1/-1 and reordered, must match the first four digits of the verification code
				if (inputNum0.length() == 6 && qqNum0.length() == 4) {
					int x1 = Integer.parseInt(qqNum0.substring(0, 1)) + 1;
					int x2 = Integer.parseInt(qqNum0.substring(1, 2)) - 1;
					int x3 = Integer.parseInt(qqNum0.substring(2, 3)) + 1;
					int x4 = Integer.parseInt(qqNum0.substring(3, 4)) - 1;
					String truth1 = String.valueOf(x3);
					String truth2 = new StringBuffer().append(truth1).append(String.valueOf(x4)).toString();
					String truth3 = new StringBuffer().append(truth2).append(String.valueOf(x2)).toString();
					String truth4 = new StringBuffer().append(truth3).append(String.valueOf(x1)).toString();
					if (inputNum0.substring(0, 4).equals(truth4)) {
						valid = true;
					}
				}
				// A valid code resets the counter and sets autoStart, so the next launch skips the
				// activation form.
				if (valid) {
					SettingsStore.sendDelay = 0;
					SettingsStore.autoStart = true;
					SettingsStore.saveSettings();
					showAlert("注册成功，请重新启动本程序");
				} else {
					showAlert("注册码错误");
				}
			}
		} else if (c == settingsCmd) {
            screenState = 15;
            serverField = new TextField("服务器地址", SettingsStore.serverAddress, 50, TextField.URL);
            qqField = new TextField("QQ刷新频率(秒)", String.valueOf(SettingsStore.refreshInterval), 50, TextField.NUMERIC);
            showFriendsChoice = new ChoiceGroup("显示好友", Choice.POPUP, showFriendsOptions, null);
            showFriendsChoice.setSelectedIndex(SettingsStore.showFriendsIndex, true);
            form = new Form("设置");
            form.append(serverField);
            form.append(showFriendsChoice);
            form.append(qqField);
            form.addCommand(saveCmd);
            form.addCommand(cancelCmd);
            form.setCommandListener(this);
            display.setCurrent(form);
		} else if (c == saveCmd) {
			// an empty field keeps the interval, and below 1 the poller would divide by 0
			try {
				SettingsStore.refreshInterval = Math.max(1, Integer.parseInt(qqField.getString()));
			} catch (NumberFormatException e) {
			}
			// The server address is saved without checks and becomes the X-Online-Host header of
			// every later httpPost.
			SettingsStore.serverAddress = serverField.getString();
			SettingsStore.showFriendsIndex = showFriendsChoice.getSelectedIndex();
			SettingsStore.saveSettings();
            display.setCurrent(mainForm);
		} else if (c == viewCmd) {
			openChat(messageList.getSelectedIndex());
		} else if (c == okCmd) {
			if (screenState == 1) {
				// Numbers shorter than 5 digits are rejected before state 2 is set.
				if (qqField.getString().length() < 5) {
					showAlert("请输入正确的QQ号");
					return;
				}
				state = 2;
                display.setCurrent(friendList);
			} else if (screenState == 2) {
                display.setCurrent(friendList);
				state = 3;
			} else if (screenState == 8) {
				findFriend(inputField.getString());
			} else if (screenState == 14) {
                state = 9;
                display.setCurrent(friendList);	
			}
		} else if (c == cancelCmd) {
			// Cancelling during login (4) or the friend load (5) sets state -1 and returns to the
			// login form; the settings screen (15) also returns there, and any other screen
			// returns to the friend list.
			if (screenState == 4 || screenState == 5) {
				state = -1;
				display.setCurrent(mainForm);
			} else if(screenState == 15){
                display.setCurrent(mainForm);
			} else {
                display.setCurrent(friendList);
			}
            // State 7 is a pending group send; cancelling it clears it back to state 1 and marks
            // the friend list as the current screen.
            if (state == 7) {
            	screenState = 7;
            	state = 1;
            }
		} else if (c == deleteFriendCmd) {
			// The alert text and the friend to delete both come from the selected row, which lines
			// up with friendNames and friendQQs.
			screenState = 2;
			showAlert(new StringBuffer().append(friendNames.elementAt(friendList.getSelectedIndex()).toString()).append("(").append(friendQQs.elementAt(friendList.getSelectedIndex()).toString()).append(")").append('\n').append("确定删除该好友?").toString(), "删除好友", okCmd, cancelCmd);
		} else if (c == searchFriendCmd) {
			screenState = 8;
			form = new Form("搜索好友");
			inputField = new TextField("好友名称或QQ号", "", 50, TextField.ANY);
			form.append(inputField);
			form.addCommand(okCmd);
			form.addCommand(backCmd);
			display.setCurrent(form);
			form.setCommandListener(this);
		} else if (c == logoutCmd) {
			state = 4;
		} else if (c == writeCmd) {
			openWriteScreen();
		} else if (c == sendCmd) {
			state = 5;
			inputText = inputField.getString();
			// Commas are replaced before storing because addMessage joins history entries with
			// ",".
			inputText = replaceAll(",", "，", inputText);
			addMessage(currentFriend, new StringBuffer().append("[我自己]:").append(inputText).toString());
			inputField.setString("");
			refreshReplyChat();
		} else if (c == clearHistoryCmd) {
			// Clearing stores an empty string for the uin rather than removing it, then redraws
			// the matching screen.
			if (screenState == 12) {
				messageHistory.put(currentChatUin, "");
				refreshChat();
			} else if (screenState == 10) {
				messageHistory.put(currentFriend, "");
				refreshReplyChat();
			}
		} else if (c == groupSendCmd) {
			// Only stores the text and sets state 7; this branch adds nothing to any history.
			state = 7;
			inputText = inputField.getString();
			inputText = replaceAll(",", "，", inputText);
			inputField.setString("");
			form = new Form("正在群发");
			form.addCommand(cancelCmd);
			form.setCommandListener(this);
			display.setCurrent(form);
		} else if (c == replyCmd) {
			inputText = inputField.getString();
			inputText = replaceAll(",", "，", inputText);
			state = 6;
			addMessage(currentChatUin, new StringBuffer().append("[我自己]:").append(inputText).toString());
			inputField.setString("");
			refreshChat();
		} else if (c == ignoreAllCmd) {
			// Empties all three pending vectors together, keeping them aligned.
			if (pendingUins.size() > 0) {
				pendingUins.removeAllElements();
				pendingTypes.removeAllElements();
				pendingMessages.removeAllElements();
			}
			screenState = 7;
            display.setCurrent(friendList);	
			showFriendList();
		} else if (c == backCmd) {
			// From the chat screen, back goes to the message list while unread conversations
			// remain; every other form and the message list return to the friend list.
			if (d == form) {
				if (form.size() > 0) {
					form.deleteAll();
				}
				if (screenState == 12) {
					if (pendingUins.size() > 0) {
						display.setCurrent(messageList);
						showMessageList();
					} else {
						screenState = 7;
						display.setCurrent(friendList);
						showFriendList();
					}
				} else {
					screenState = 7;
					display.setCurrent(friendList);
					showFriendList();
				}
			} else if (d == messageList) {
				screenState = 7;
				display.setCurrent(friendList);
				showFriendList();
			}
		} else if (c == aboutCmd) {
			showAlert("\n QQ12345678");
		} else if (c == viewMessageCmd) {
			// screenState 9 marks the message list. With nothing pending its old rows and commands
			// are removed, since showMessageList does not clear it when empty.
			screenState = 9;
			if (pendingUins.size() > 0) {
				messageList.addCommand(viewCmd);
				messageList.addCommand(ignoreAllCmd);
				messageList.setSelectCommand(viewCmd);
			} else {
				messageList.removeCommand(ignoreAllCmd);
				messageList.removeCommand(viewCmd);
				if (messageList.size() > 0) {
					messageList.deleteAll();
				}
			}
			messageList.addCommand(backCmd);
			messageList.setCommandListener(this);
			display.setCurrent(messageList);
			showMessageList();
		} else if (c == changeStatusCmd) {
			// A new status list is built each time; its selection leads to okCmd with screenState
			// 14, which sets state 9.
			screenState = 14;
			statusList = new List("设置", List.IMPLICIT, statusLabels, null);
			statusList.addCommand(okCmd);
			statusList.addCommand(cancelCmd);
			statusList.setSelectCommand(okCmd);
			statusList.setCommandListener(this);
			display.setCurrent(statusList);
		} else if (c == exitCmd) {
			midlet.notifyDestroyed();
		}
		// Prints the heap sizes after every command.
		System.out.println(Runtime.getRuntime().totalMemory());
		System.out.println(Runtime.getRuntime().freeMemory());
	}

	/**
	 * Handles commands from items: the login button and the write and view commands when they come
	 * from an item.
	 */
	public final void commandAction(Command c, Item item) {
		if (c == loginCmd) {
			// Clears loggedIn and sets screenState 4 before waking run(), so the thread takes the
			// login path when it resumes.
			loggedIn = false;
			screenState = 4;
			System.out.println("开始登陆");
			wakeUp();
			SettingsStore.qqNumber = accountField.getString();
			SettingsStore.password = passwordField.getString();
			SettingsStore.saveSettings();
		} else if (c == writeCmd) {
			openWriteScreen();
		} else if (c == viewCmd) {
			openChat(messageList.getSelectedIndex());
		}
	}

	/**
	 * The static methods below let other classes in the package read and change this controller's
	 * private fields and call its private redraw methods; the vector getters hand out the shared
	 * vectors themselves.
	 */
	static Hashtable getNicknames(ChatController c) {
		return c.nicknames;
	}

	static String getCurrentChatUin(ChatController c) {
		return c.currentChatUin;
	}

	static int getScreenState(ChatController c) {
		return c.screenState;
	}

	static void setLoggedIn(ChatController c, boolean loggedIn) {
		c.loggedIn = loggedIn;
	}

	static void putNickname(ChatController c, String uin, String nickname) {
		System.out.println(uin);
		System.out.println(nickname);
		c.nicknames.put(uin, nickname);
	}

	static void refreshChatOf(ChatController c) {
		c.refreshChat();
	}

	static int getState(ChatController c) {
		return c.state;
	}

	static Vector getPendingTypes() {
		return pendingTypes;
	}

	/**
	 * Turns the URL-encoded comma "%2c" into a full-width comma, so the text cannot split a
	 * comma-joined history entry.
	 */
	static String replaceComma(String text) {
		return replaceAll("%2c", "，", text);
	}

	static Vector getPendingUins() {
		return pendingUins;
	}

	static Vector getPendingMessages() {
		return pendingMessages;
	}

	/**
	 * Adds content to qq's history through the same newest-first join as a sent message.
	 */
	static void addMessageOf(ChatController c, String qq, String content) {
		c.addMessage(qq, content);
	}

	static Vector getFriendQQs() {
		return friendQQs;
	}

	static Vector getFriendNames() {
		return friendNames;
	}

	static void showFriendListOf(ChatController c) {
		c.showFriendList();
	}

	static List getFriendList(ChatController c) {
		return c.friendList;
	}

	static void refreshReplyChatOf(ChatController c) {
		c.refreshReplyChat();
	}

	static void showMessageListOf(ChatController c) {
		c.showMessageList();
	}

	static String getCurrentFriend(ChatController c) {
		return c.currentFriend;
	}

	static String getInputText(ChatController c) {
		return c.inputText;
	}

	static void setState(ChatController c, int state) {
		c.state = state;
	}

	static Form getForm(ChatController c) {
		return c.form;
	}

	static void setScreenState(ChatController c, int state) {
		c.screenState = state;
	}

	static Display getDisplay(ChatController c) {
		return c.display;
	}

	static TextField getQqField(ChatController c) {
		return c.qqField;
	}

	static List getStatusList(ChatController c) {
		return c.statusList;
	}
}
