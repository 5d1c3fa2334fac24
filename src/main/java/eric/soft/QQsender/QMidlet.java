package eric.soft.QQsender;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the chat controller on its own thread so startApp returns without blocking.
 */
public class QMidlet extends MIDlet {
	private Display display = Display.getDisplay(this); // 获取Display类

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		ChatController chatViewer = new ChatController(display, this); // 启动聊天控制器
		new Thread(chatViewer).start(); // 启动聊天线程
	}

}
