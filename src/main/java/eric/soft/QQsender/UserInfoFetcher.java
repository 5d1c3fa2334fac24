/*
 * Runs on its own thread and looks up the nickname of the UIN returned by getCurrentChatUin. It
 * loops forever. Whenever that UIN has no nickname and the screen state is 12, it posts a GetInfo
 * request. A reply containing RES=20 marks the session logged out, and the text after &NK= is
 * stored as the nickname before refreshChatOf is called.
 */
package eric.soft.QQsender;

final class UserInfoFetcher implements Runnable {
    private ChatController chat;

    UserInfoFetcher(ChatController chat) {
        this.chat = chat;

    }

    public final void run() {
        System.out.println("启动自动请求用户资料");
        for (;;) {

            // Once a nickname is stored the first test fails, so the request is not repeated for
            // that UIN.
            if (!ChatController.getNicknames(chat).containsKey(ChatController.getCurrentChatUin(chat))
                    && ChatController.getScreenState(chat) == 12) {
                System.out.println("请求用户资料");

                String content = ChatController.httpPost("VER=1.1&CMD=GetInfo&SEQ=" + SettingsStore.nextSequence()
                        + "&UIN=" + SettingsStore.qqNumber + "&LV=2&UN=" + ChatController.getCurrentChatUin(chat));

                if (content.indexOf("RES=20") != -1) {
                    // 响应含RES=20时标记为未登录

                    ChatController.setLoggedIn(chat, false);

                }
                int nkIndex = content.indexOf("&NK=");

                if (nkIndex != -1) {

                    ChatController.putNickname(chat, ChatController.getCurrentChatUin(chat), content
                            .substring(nkIndex + 4));
                    ChatController.refreshChatOf(chat);
                }
                System.out.println(content);

            }

        }

    }

}
