/*
 * Runs a never-ending background loop that does a chat client's network work, driven by a state
 * code it reads from and writes to the shared controller every 100 ms. State 1 is idle: it polls
 * the server now and then with GetMsgEx, parses the reply's MT, UN and MG lists, queues chat
 * messages, applies friend status changes and then redraws the current screen. Each other handled
 * state code asks for one action (send, reply, delete, broadcast, add, logout or status change).
 * The branch posts the request, and every branch except logout then sets the state back to 1. Any
 * reply containing RES=20 marks the controller as logged out, and every friend change updates the
 * QQ and name vectors together so they stay parallel by index.
 */
package eric.soft.QQsender;

final class MessagePoller implements Runnable {
	/**
	 * The controller whose state, screens and shared vectors this loop reads and changes.
	 */
	private ChatController sender;
	
	MessagePoller(ChatController sender) {
		this.sender = sender;
	}

	/**
	 * The loop has no exit. Once logout sets state -1 no branch matches, so only the pending-count
	 * title update runs each pass.
	 */
	public final void run() {

		// Counts 100 ms passes in every state, but it is only tested while idle.
		int count = 0;

		while (true) {
			count++;
			String tempResult;
			if (ChatController.getState(sender) == 1) {

				// 轮询消息部分
				String messages[] = new String[0];
				String type[] = new String[0];
				String from[] = new String[0];

				// The loop sleeps 100 ms per pass, so a poll runs about every refreshInterval
				// seconds. With refreshInterval 3 it fires at count 30, 60, 90 and 120.
				if (count % (SettingsStore.refreshInterval * 10) == 0) {
					tempResult = ChatController.httpPost("VER=1.1&CMD=GetMsgEx&SEQ=" + SettingsStore.nextSequence() + "&UIN=" + SettingsStore.qqNumber);
					
					System.out.println("登陆消息:" + tempResult);

					if (tempResult.indexOf("RES=20") != -1) {
						ChatController.setLoggedIn(sender, false);
					}

					// 如果有消息了
					int MT = tempResult.indexOf("&MT=");
					int UN = tempResult.indexOf("&UN=");
					int MG = tempResult.indexOf("&MG=");

					// The slices assume the markers come in the order MT, UN, MG. For
					// "&MT=9,99&UN=111,222&MG=hi,10", type gets "9,99", from gets "111,222" and
					// messages gets "hi,10".
					if (MT != -1 && UN != -1 && MG != -1) {
						type = StringSplitter.split(tempResult.substring(MT + 4, UN), ",");
						from = StringSplitter.split(tempResult.substring(UN + 4, MG), ",");
						messages = StringSplitter.split(tempResult.substring(MG + 4), ",");
						
					}


					// Entry i is read from all three arrays, so from and messages must have at
					// least as many entries as type.
					for (int i = 0; i < type.length; i++) {

						if (type[i].equals("9")) {
							// Inserting at 0 puts the newest message first in each of the three
							// parallel pending vectors.
							ChatController.getPendingTypes().insertElementAt(ChatController.replaceComma(type[i]), 0);
							ChatController.getPendingUins().insertElementAt(ChatController.replaceComma(from[i]), 0);
							ChatController.getPendingMessages().insertElementAt(ChatController.replaceComma(messages[i]), 0);

							ChatController.addMessageOf(sender, from[i], ChatController.replaceComma(messages[i]));
						}
						
						if (type[i].equals("99")) {
							// The index is looked up once, before any change below, and -1 means
							// the sender is not a listed friend.
							int friendIndex = ChatController.getFriendQQs().indexOf(from[i]);
							// Code 10 is sign-on. An unknown sender is added with its number also
							// used as its name.
							if (messages[i].equals("10")) {
								if (friendIndex == -1) {
									ChatController.getFriendQQs().addElement(from[i]);
									ChatController.getFriendNames().addElement(from[i]);
									ChatController.showFriendListOf(sender);
								}
								System.out.println(from[i] + "好友上线");
							}
							if (messages[i].equals("20") && friendIndex != -1) {
								ChatController.getFriendQQs().removeElementAt(friendIndex);
								ChatController.getFriendNames().removeElementAt(friendIndex);
								ChatController.showFriendListOf(sender);
							}
							
							if (messages[i].equals("30")&& friendIndex != -1) {
								// This only rewrites the visible list entry. The name vector keeps
								// the plain name, so the next showFriendListOf drops the busy tag.
								ChatController.getFriendList(sender).set(friendIndex, ChatController.getFriendNames().elementAt(friendIndex).toString() + "[忙碌]", null);
								System.out.println(from[i] + "好友忙碌");
							}
						}
					}

					// Count is reset only after a poll, which keeps it small. With refreshInterval 3,
					// count 120 goes back to 0 and the next poll comes at 30.
					if (count > 100) {
						count = 0;
					}
					
					//如果有人说话并且自己在聊天界面则更新聊天记录
					
					if (ChatController.getScreenState(sender) == 12) {
						ChatController.refreshChatOf(sender);
					} else if (ChatController.getScreenState(sender) == 10) {
						ChatController.refreshReplyChatOf(sender);
					} else if (ChatController.getScreenState(sender) == 9) {
						ChatController.showMessageListOf(sender);
					}

				}

			} else if (ChatController.getState(sender) == 5) {
				System.out.println("正在发送");
				tempResult = ChatController.httpPost("VER=1.1&CMD=CLTMSG&SEQ=" + SettingsStore.nextSequence() + "&UIN=" + SettingsStore.qqNumber + "&UN=" + ChatController.getCurrentFriend(sender) + "&MG=" + ChatController.getInputText(sender));
				
				if (tempResult.indexOf("RES=20") != -1) {
					ChatController.setLoggedIn(sender, false);
				}

				// Returning to 1 makes each send happen once and resumes polling.
				ChatController.setState(sender, 1);
			} else if (ChatController.getState(sender) == 6) {
				System.out.println("正在回复");
				// A reply goes to the current chat partner, while state 5 sends to the current
				// friend.
				tempResult = ChatController.httpPost("VER=1.1&CMD=CLTMSG&SEQ=" + SettingsStore.nextSequence() + "&UIN=" + SettingsStore.qqNumber + "&UN=" + ChatController.getCurrentChatUin(sender) + "&MG=" + ChatController.getInputText(sender));
				if (tempResult.indexOf("RES=20") != -1) {
					ChatController.setLoggedIn(sender, false);
				}
				System.out.println(tempResult);
				ChatController.setState(sender, 1);

			} else if (ChatController.getState(sender) == 3) {

				// The list's selected index is used directly as a vector index, which relies on
				// the list order matching friendQQs.
				tempResult = ChatController.httpPost("VER=1.0&CMD=DelFromList&SEQ=&UIN=" + SettingsStore.qqNumber + "&UN=" + ChatController.getFriendQQs().elementAt(ChatController.getFriendList(sender).getSelectedIndex()).toString());

				System.out.println(tempResult);

				if (tempResult.indexOf("RES=20") != -1) {
					ChatController.setLoggedIn(sender, false);
				}

				// Without RES=0 nothing is removed; either way the delete is sent once.
				if (tempResult.indexOf("RES=0") != -1) {
					ChatController.getFriendQQs().removeElementAt(ChatController.getFriendList(sender).getSelectedIndex());
					// The selected index is read again here, and it is unchanged because the list
					// is not rebuilt until showFriendListOf.
					ChatController.getFriendNames().removeElementAt(ChatController.getFriendList(sender).getSelectedIndex());
					
					int indexAt = ChatController.getFriendList(sender).getSelectedIndex();
					ChatController.showFriendListOf(sender);
					
					// After the rebuild, selection moves to the item above. Deleting item 3
					// selects item 2, and deleting item 0 leaves the list's default.
					if (indexAt > 0) {
						ChatController.getFriendList(sender).setSelectedIndex(indexAt - 1, true);	
					}
				}
				ChatController.setState(sender, 1);

			} else if (ChatController.getState(sender) == 7) {
				
				System.out.println("正在群发");
				
				// The size is re-read on each pass and the form shows only the friend currently
				// being sent to.
				for (int i = 0; i < ChatController.getFriendQQs().size(); i++) {
					if (ChatController.getForm(sender).size() > 0) {
						ChatController.getForm(sender).deleteAll();
					}
					ChatController.getForm(sender).append("正在发给" + ChatController.getFriendQQs().elementAt(i).toString());
					tempResult = ChatController.httpPost("VER=1.1&CMD=CLTMSG&SEQ=" + SettingsStore.nextSequence() + "&UIN=" + SettingsStore.qqNumber + "&UN=" + ChatController.getFriendQQs().elementAt(i).toString() + "&MG=" + ChatController.getInputText(sender));
					// Another thread changing the state during the post stops the broadcast after
					// the current friend.
					if (ChatController.getState(sender) != 7) {
						break;
					}
				}
				
				// Whether the broadcast finished or stopped, the friend list is shown and the loop
				// goes back to idle.
				ChatController.setScreenState(sender, 7);
				ChatController.getDisplay(sender).setCurrent(ChatController.getFriendList(sender));
				ChatController.setState(sender, 1);
				
				
			} else if (ChatController.getState(sender) == 2) {
				System.out.println("正在添加" + ChatController.getQqField(sender).getString());
				System.out.println("VER=1.1&CMD=AddToList&SEQ=&UIN=" + SettingsStore.qqNumber + "&UN=" + ChatController.getQqField(sender).getString());

				tempResult = ChatController.httpPost("VER=1.1&CMD=AddToList&SEQ=&UIN=" + SettingsStore.qqNumber + "&UN=" + ChatController.getQqField(sender).getString());
				System.out.println(tempResult);
				if (tempResult.indexOf("RES=20") != -1) {
					ChatController.setLoggedIn(sender, false);
				}

				// The friend is added locally once the server accepts it, unless it is listed already.
				if (tempResult.indexOf("RES=0") != -1 && ChatController.getFriendQQs().indexOf(ChatController.getQqField(sender).getString()) == -1) {
					ChatController.getFriendQQs().insertElementAt(ChatController.getQqField(sender).getString(), 0);
					ChatController.getFriendNames().insertElementAt(ChatController.getQqField(sender).getString(), 0);
				}
				ChatController.setState(sender, 1);

				ChatController.showFriendListOf(sender);

			} else if (ChatController.getState(sender) == 4) {

				System.out.println("正在注销");
				tempResult = ChatController.httpPost("VER=1.1&CMD=Logout&SEQ=&UIN=" + SettingsStore.qqNumber);
				System.out.println(tempResult);
				ChatController.setState(sender, -1);
				ChatController.setLoggedIn(sender, false);
				sender.wakeUp();

			} else if (ChatController.getState(sender) == 9) {
				System.out.println("改变状态");
				// Selections 0, 1 and 2 map to status 10, 20 and 30, and any other index sends an
				// empty ST.
				int at = ChatController.getStatusList(sender).getSelectedIndex();
				String status = "";
				if (at == 0)
					status = "10";
				if (at == 1)
					status = "20";
				if (at == 2)
					status = "30";
				tempResult = ChatController.httpPost("VER=1.1&CMD=Change_Stat&SEQ=" + SettingsStore.nextSequence() + "&UIN=" + SettingsStore.qqNumber + "&ST=" + status);
				System.out.println(tempResult);
				if (tempResult.indexOf("RES=20") != -1) {
					ChatController.setLoggedIn(sender, false);
				}
				ChatController.setState(sender, 1);
			}

			// 刷新字段
			if (ChatController.getPendingUins().size() > 0) {
				ChatController.getFriendList(sender).setTitle("有新消息" + ChatController.getPendingUins().size());

			}



			// This sleep sets the pass length that the poll timing depends on. An interrupt or
			// other exception is ignored and the loop carries on.
			try {
				Thread.sleep(100);
			} catch (Exception e) {

			}

		}
	}
}
