package eric.soft.QQsender;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the chat controller on its own thread so startApp returns without blocking.
 */
public class QMidlet extends MIDlet {
	private Display display = Display.getDisplay(this); // 获取Display类
	private ChatController chatController;

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		if (chatController == null) { // a resume after pauseApp goes on with the running controller
			chatController = new ChatController(display, this); // 启动聊天控制器
			new Thread(chatController).start(); // 启动聊天线程
		}
	}

}
