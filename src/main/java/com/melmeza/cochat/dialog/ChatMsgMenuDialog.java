/*
 * Builds and runs the long-press menu for a chat message in the chat screen. The constructor
 * derives the menu entries from the message body, its type, its direction and its status, then
 * shows an AlertDialog with a custom layout. render() then fills that layout with one tappable
 * item per entry. A shared click listener reads each item's EMMenu.Type tag and runs the matching
 * action, such as copy, forward, favourite, delete, recall, multi-select, add to emoji or
 * download, then closes the dialog. Actions work through the owning ChatActivity and its adapter,
 * and refresh the list when they finish.
 */
package com.melmeza.cochat.dialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.bodyui.NormalFileMsgUI;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.body.NewsRichtextListMsgBody;
import com.melmeza.function.body.NewsRichtextMsgBody;
import com.melmeza.function.body.NormalFileMessageBody;
import com.melmeza.function.body.RichTextMsgBody;
import com.melmeza.function.body.TextMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.favorite.manager.FavoritesManager;
import com.melmeza.function.favorite.service.FavDataService;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天Item长按对话框
 */
public class ChatMsgMenuDialog {

	private static final String TAG = ChatMsgMenuDialog.class.getSimpleName();

	/**
	 * Layout used by the three-argument constructor; it must contain the name TextView and the
	 * ll_menu_container LinearLayout that render() fills.
	 */
	private final static int DEFAULT_MENU_LAYOUT = R.layout.chat_view_longclick_menu;
	private ChatActivity activity;
	private EMMessage message;
	/**
	 * Adapter position of the pressed message. It is passed to activity.refresh after deletes,
	 * recorded in transPostion on forward, and used as the index into a news list when
	 * favouriting.
	 */
	private int position;
	private LinearLayout ll_menu_container;
	private List<EMMenu> menuList;
	private AlertDialog dialog;

	/**
	 * Shows the dialog with the default layout; render() must still be called afterwards to add
	 * the menu items.
	 */
	public ChatMsgMenuDialog(ChatActivity activity, EMMessage message, int position) {
		this(activity, DEFAULT_MENU_LAYOUT, message, position);
	}

	public ChatMsgMenuDialog(ChatActivity activity, int layoutResID, EMMessage message, int position) {
		this.activity = activity;
		this.message = message;
		this.position = position;
		// The menu list is built before any view work so that render() can rely on it, including
		// when the dialog is never shown.
		menuList = createMenuList();

		dialog = new AlertDialog.Builder(activity, R.style.myDialogTheme).create();
		dialog.setCanceledOnTouchOutside(true);
		View layout = View.inflate(activity, layoutResID, null);
		((TextView) layout.findViewById(R.id.name)).setText(EMSessionManager.getLoginInfo().getName());
		// The container is looked up before the finishing check, so render() and close() still
		// work when show() is skipped.
		ll_menu_container = (LinearLayout) layout.findViewById(R.id.ll_menu_container);

		// If the activity is finishing, the dialog is created but never shown, which avoids
		// showing a window for a closing activity.
		if (activity.isFinishing()) {
			return;
		}
		dialog.show();
		// The content view is set after show() so that it replaces the layout that AlertDialog
		// installs when it is first shown.
		dialog.setContentView(layout);
	}

	/** 创建菜单 */
	private List<EMMenu> createMenuList() {
		// Entries keep insertion order, and render() shows them in that order: the body's own menu
		// types first, then DOWNLOAD for file messages, then BACK. For example, a recent sent file
		// that was delivered gets its body types plus DOWNLOAD plus BACK, with BACK last.
		List<EMMenu> menuList = new ArrayList<EMMenu>();
		EMMenu.Type[] types = message.getBody().getMenuTypes();
		EMMessage.Type type = message.getType();
		for (EMMenu.Type e : types) {
			EMMenu menu = new EMMenu(EMMenu.getMenuName(e), e);
			menuList.add(menu);
		}

		// Only the file type adds an entry here; every other type falls through without a change.
		switch (type) {
		case file:
			menuList.add(new EMMenu(EMMenu.getMenuName(EMMenu.Type.DOWNLOAD), EMMenu.Type.DOWNLOAD));
			break;
		}

		// Recall is offered only for messages this user sent that reached SUCCESS and that
		// DateUtils.isCanBack still accepts for their send time.
		if (message.getDirect() == EMMessage.Direct.SEND) {
			if (message.status.equals(EMMessage.Status.SUCCESS) && DateUtils.isCanBack(message.getMsgTime())) {
				menuList.add(new EMMenu(EMMenu.getMenuName(EMMenu.Type.BACK), EMMenu.Type.BACK));
			}
		}

		return menuList;
	}

	/**
	 * 下载文件
	 * 
	 * @param message
	 *            消息
	 */
	private void downFile(EMMessage message) {
		// The cast assumes that only file messages reach this method, which holds because DOWNLOAD
		// is only added for the file type in createMenuList.
		NormalFileMessageBody fileMessageBody = (NormalFileMessageBody) message.getBody();
		String fileId = fileMessageBody.getRemoteUrl();
		// The download URL is the HTTP server base plus "newsfile/" plus the body's remote URL
		// value, used here as a file id.
		String url = ServiceContext.getHttpServer() + "newsfile/" + fileId;
		// The file is downloaded to the body's localPath.
		File localFile = new File(fileMessageBody.localPath);
		ShortConnection.download(url, localFile, new HttpPostProgressHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				Log.i(TAG, "下载成功。。" + url);
				// Handler callbacks are posted to the UI thread before they touch views or the
				// adapter.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NormalFileMsgUI.Holder fileHolder = new NormalFileMsgUI.Holder();
						View convertView;
						if (fileMessageBody.isReceived()) {
							convertView = View.inflate(activity, R.layout.row_received_file, null);
						} else {
							convertView = View.inflate(activity, R.layout.row_sent_file, null);
						}
						fileHolder.tv_file_download_state = (TextView) convertView.findViewById(R.id.tv_file_state);
						fileHolder.tv_file_download_state.setText("已下载");
						activity.getAdapter().notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				Log.i(TAG, "下载失败。。" + url);
				// On failure the only feedback is a short toast posted on the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.shortMsg("文件下载失败");
					}
				});
			}

			@Override
			public void onProgress(long percent) {
				Log.i(TAG, "下载失败。。" + url);
			}
		});
	}

	/**
	 * 撤回消息
	 * 
	 * @param message
	 *            消息
	 * @param activity
	 *            聊天页面
	 */
	public void backMessage(final EMMessage message, final ChatActivity activity) {
		final EMMessage msg = message;
		// Status is read under the message's monitor. Anything not in SUCCESS returns at once,
		// with no loading dialog and no server call.
		synchronized (msg) {
			if (msg.status != EMMessage.Status.SUCCESS) {
				return;
			}
		}

		// The loading dialog opened here is dismissed in the success, error and timeout callbacks.
		activity.showLoadingDlg("撤回中...");
		EMChatManager.getInstance().recallMessage(msg, new EMCallBack() {
			@Override
			public void onSuccess() {
				activity.cancelLoadingDlg();

				// After a successful recall the message is set to SUCCESS, its view is refreshed,
				// and the message is saved through EMMessageManager.
				msg.status = EMMessage.Status.SUCCESS;
				updateSendedView(msg, activity);
				EMMessageManager.getInstance().updateMessage(msg);
			}

			@Override
			public void onError(int code, String error) {
				activity.cancelLoadingDlg();
				activity.showShortMsg(error);
				// The message is also saved on error, after the server's error text is shown.
				EMMessageManager.getInstance().updateMessage(msg);
			}

			public void onProgress(int progress, String status) {
			}

			@Override
			public void onTimeout(String message) {
				activity.cancelLoadingDlg();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
					}
				});
				// Timeout handling beyond dismissing the loader is left to the EMCallBack base
				// implementation.
				super.onTimeout(message);
			}
		});

	}

	/**
	 * Runs on the UI thread and always notifies the adapter. Only FAIL adds a long message, built
	 * by joining the send-fail string with the connection-failure string.
	 */
	private void updateSendedView(final EMMessage message, final ChatActivity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (message.status == EMMessage.Status.SUCCESS) {
				} else if (message.status == EMMessage.Status.FAIL) {
					activity.showLongMsg(activity.getString(com.melmeza.base.R.string.send_fail) + activity.getString(R.string.connect_failuer_toast));
				}
				activity.getAdapter().notifyDataSetChanged();
			}
		});
	}

	/**
	 * 将gif图片添加到经常使用图片表情中去
	 */
	private void addToEmoji() {
		// The cast assumes the message body is an image; the GIF thumbnail path is the source
		// file.
		ImageMessageBody bo = (ImageMessageBody) message.getBody();
		String ss = bo.getLocalThumbPathgif();

		File oldfile = new File(ss);
		// File.length() is 0 for both an empty file and a missing file, so either case skips the
		// copy.
		if (oldfile.length() > 0) {
			try {
				// The copy keeps the source file name inside the GIF storage folder, so adding the
				// same file twice targets the same path.
				String path = StorageHelper.getInstance().getGifPath() + "/" + oldfile.getName();
				FileUtils.copyFile(oldfile, new File(path));
				// The GIF pager is refreshed only after the copy returns without throwing; any
				// exception is only logged.
				activity.refreshGifPager();
			} catch (Exception e) {
				EMLog.i(TAG, e.toString());
			}
		}
	}

	/** 多选操作 */
	private void doMore() {
		// Pre-selects the pressed message and switches the adapter into multi-select mode. It then
		// replaces the click listeners on the activity's bottom bar, so each call overwrites the
		// earlier handlers.
		activity.getAdapter().doSelect(message.getMsgId());
		activity.getAdapter().setIsMoreOperate(true);// 设置对话框进入多选聊天操作模式

		// 转发
		activity.getButtomMoreMenu().findViewById(R.id.btn_more_share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Audio messages are filtered out of the selection. For example, 3 selected with 1
				// audio gives newList size 2, which differs from 3 and leads to the confirm dialog
				// with a "转发" button.
				List<String> list = activity.getAdapter().getSelectList();
				final ArrayList<String> newList = new ArrayList<String>();
				for (String id : list) {
					EMMessage msg = EMMessageManager.getInstance().getMessage(id);
					EMMessage.Type type = msg.getType();
					if (type != EMMessage.Type.audio) {
						newList.add(id);
					}
				}

				if (newList.size() != list.size()) {// 说明有语音消息
					final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
					// Some messages remain after filtering, so confirming forwards the rest and
					// leaves multi-select mode.
					if (newList.size() > 0) {
						dialog.setContentText("你选择的消息中，语音消息不能转发给同事，是否继续？").setConfirmText("转发").setConfirmListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								Intent intent = new Intent(activity, ForwardActivity.class);
								intent.putStringArrayListExtra("forward_msg_id", newList);
								activity.startActivity(intent);
								activity.getAdapter().setIsMoreOperate(false);// 设置对话框退出多选聊天操作模式
							}
						});
					} else if (newList.size() == 0) {
						dialog.setContentText("你选择的消息中，语音消息不能转发给同事。").setConfirmText("确定").setConfirmListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					}
				} else {// 未找语音消息
					// No audio was found, so the whole selection is forwarded directly under the
					// same "forward_msg_id" extra that doTrans uses.
					final Intent intent = new Intent(activity, ForwardActivity.class);
					intent.putStringArrayListExtra("forward_msg_id", newList);
					activity.startActivity(intent);
					activity.getAdapter().setIsMoreOperate(false);// 设置对话框退出多选聊天操作模式
				}
			}
		});

		// 收藏
		activity.getButtomMoreMenu().findViewById(R.id.btn_more_fav).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> list = activity.getAdapter().getSelectList();
				final ArrayList<String> newList = new ArrayList<String>();
				for (String id : list) {
					EMMessage msg = EMMessageManager.getInstance().getMessage(id);
					EMMessage.Type type = msg.getType();
					// Only text, img and richtext pass this filter, even though doCollect can also
					// handle file and news types.
					switch (type) {
					case text:
					case img:
					case richtext:
						newList.add(id);
						break;
					}
				}

				// When any message was dropped, a confirm dialog appears first. If none qualified,
				// confirming collects nothing and only leaves multi-select mode.
				if (newList.size() != list.size()) {// 说明有不能收藏的消息类型
					final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
					dialog.setContentText("你选择的消息中，只有文本消息、图片消息、链接消息可以收藏，是否继续？").setConfirmText("收藏").setConfirmListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							for (String id : newList) {
								EMMessage msg = EMMessageManager.getInstance().getMessage(id);
								doCollect(msg);
							}
							activity.getAdapter().setIsMoreOperate(false);// 设置对话框退出多选聊天操作模式
						}
					});
				} else {// 未找到不能收藏的消息类型
					for (String id : newList) {
						EMMessage msg = EMMessageManager.getInstance().getMessage(id);
						doCollect(msg);
					}
					activity.getAdapter().setIsMoreOperate(false);// 设置对话框退出多选聊天操作模式
				}
			}
		});

		// 删除
		activity.getButtomMoreMenu().findViewById(R.id.btn_more_del).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
				dialog.setContentText("确定要删除这些消息么？").setConfirmListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The selection is read when the user confirms, not when the button was
						// tapped. Every id is removed from the conversation of the message that
						// opened this dialog.
						List<String> list = activity.getAdapter().getSelectList();
						EMConversation conversation = message.getBody().getConversation();
						for (String id : list) {
							conversation.removeMessage(id);
						}
						activity.getAdapter().setIsMoreOperate(false);// 设置对话框退出多选聊天操作模式
						activity.refresh(position);
						activity.showShortMsg("删除成功");
					}
				});
			}
		});
	}

	private void doDelete() {
		final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(activity);
		dialog.setContentText(activity.getString(com.melmeza.base.R.string.comfirm) + "?");
		dialog.setConfirmListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message is removed from its conversation before the list is refreshed at
				// this dialog's position.
				message.getBody().getConversation().removeMessage(message.getMsgId());
				activity.refresh(position);
				dialog.dismiss();
				activity.showShortMsg("删除成功");
			}
		});
		dialog.setCancelListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Instance fields overwritten by every doCollect call. After a multi-select favourite they
	 * hold the last message processed.
	 */
	Bean favBean;
	RichTextMsgBody richTextMsgBody;

	/**
	 * 执行收藏操作
	 * 
	 * @param msg
	 *            要收藏的消息
	 */
	private void doCollect(EMMessage msg) {
		// Builds a bean with TYPE and CONTENT, where CONTENT is the serialized content bean.
		// Author fields from verdictChatType come first in every branch, then type-specific keys.
		// The richtext and both news types are all stored as TYPE "link".
		favBean = new Bean();
		if (msg.getType() == EMMessage.Type.text) {
			favBean.set("TYPE", "text");
			TextMessageBody textMessageBody = (TextMessageBody) msg.getBody();
			Bean content = new Bean();
			verdictChatType(content, msg);
			content.set("text", textMessageBody.getMessage());
			favBean.set("CONTENT", content.toString());
		} else if (msg.getType() == EMMessage.Type.file) {
			favBean.set("TYPE", "file");
			NormalFileMessageBody fileMessageBody = (NormalFileMessageBody) msg.getBody();
			Bean content = new Bean();
			verdictChatType(content, msg);
			content.set("fileName", fileMessageBody.getTitle());
			content.set("fileSize", fileMessageBody.getFileSize());
			content.set("fileId", fileMessageBody.getRemoteUrl());
			content.set("localPath", fileMessageBody.getLocalPath());
			favBean.set("CONTENT", content.toString());
		} else if (msg.getType() == EMMessage.Type.img) {
			favBean.set("TYPE", "img");
			ImageMessageBody imageMessageBody = (ImageMessageBody) msg.getBody();
			Bean content = new Bean();
			verdictChatType(content, msg);
			// When the remote URL is empty or the literal string "null", the image is stored as a
			// file Uri for the local path.
			if (StringUtils.isEmpty(imageMessageBody.getRemoteUrl()) || imageMessageBody.getRemoteUrl().equals("null")) {
				content.set("img", Uri.fromFile(new File(imageMessageBody.getLocalUrl())));
			} else {
				content.set("img", imageMessageBody.getRemoteUrl());
			}
			favBean.set("CONTENT", content.toString());
		} else if (msg.getType() == EMMessage.Type.richtext) {
			richTextMsgBody = (RichTextMsgBody) msg.getBody();
			favBean.set("TYPE", "link");
			Bean content = new Bean();
			verdictChatType(content, msg);
			content.set("link", richTextMsgBody.getLink());
			content.set("media", richTextMsgBody.getMedia());
			content.set("text", richTextMsgBody.getText());
			content.set("title", richTextMsgBody.getTitle());
			favBean.set("CONTENT", content.toString());
		} else if (msg.getType() == EMMessage.Type.news_richtext) {
			favBean.set("TYPE", "link");
			NewsRichtextMsgBody newsRichtextMsgBody = (NewsRichtextMsgBody) msg.getBody();
			Bean content = new Bean();
			verdictChatType(content, msg);
			content.set("link", newsRichtextMsgBody.getLink());
			content.set("title", newsRichtextMsgBody.getTitle());
			String media = newsRichtextMsgBody.getMedia();
			// The media reference is turned into an image URL sized by dip2px(40), passed to the
			// utility as a decimal string.
			String url = ImagebaseUtils.getImageUrl(media, ImagebaseUtils.dip2px(40.0F) + "");
			content.set("media", url);
			content.set("text", newsRichtextMsgBody.getText());
			favBean.set("CONTENT", content.toString());
		} else if (msg.getType() == EMMessage.Type.news_richtextlist) {
			favBean.set("TYPE", "link");
			NewsRichtextListMsgBody newsRichtextListMsgBody = (NewsRichtextListMsgBody) msg.getBody();
			Bean content = new Bean();
			verdictChatType(content, msg);
			List<Bean> newsLists = newsRichtextListMsgBody.newsList;
			// The dialog's position is used as the index into the body's news list, which picks
			// the entry that is favourited.
			Bean bean = newsLists.get(position);
			content.set("link", newsRichtextListMsgBody.getLink(bean));
			content.set("title", newsRichtextListMsgBody.getBeanTitle(bean));
			String media = newsRichtextListMsgBody.getMedia(bean);
			String url = ImagebaseUtils.getImageUrl(media, ImagebaseUtils.dip2px(40.0F) + "");
			content.set("media", url);
			content.set("text", newsRichtextListMsgBody.getText(bean));
			favBean.set("CONTENT", content.toString());
		}
		// The bean is handed to FavDataService with a null callback, so no result is reported
		// here.
		FavDataService.sava(favBean, null);
	}

	/**
	 * 判断会话类型
	 */
	private void verdictChatType(Bean content, EMMessage msg) {
		// Author fields are chosen by the prefix of the chat object id. With "u__" the sender is
		// the author. With "a__" the sender is used only if its own id starts with "u__";
		// otherwise the chat object is the author and its name comes from AppDefMgr. Any other
		// prefix is looked up as a group through EMGroupManager.
		String chatObjId = activity.getToChatObjId();
		if (chatObjId.startsWith("u__")) {
			String fromId = msg.getFrom();
			content.set("author", fromId);
			String userName = FavoritesManager.getConUserName(fromId);
			content.set("authorName", userName);
		} else if (chatObjId.startsWith("a__")) {
			String fromId = msg.getFrom();
			if (fromId.startsWith("u__")) {
				content.set("author", fromId);
				String userName = FavoritesManager.getConUserName(fromId);
				content.set("authorName", userName);
			} else {
				content.set("author", chatObjId);
				content.set("authorName", AppDefMgr.instance().getApp(IDUtils.getId(chatObjId)).getName());
			}
		} else {
			content.set("author", chatObjId);
			content.set("authorName", EMGroupManager.getGroup(IDUtils.getId(chatObjId)).getName());
		}
	}

	/**
	 * Public and static, so other classes can read the position of the last message forwarded from
	 * this menu; each doTrans call overwrites it.
	 */
	public static int transPostion;

	/**
	 * 转发消息
	 */
	private void doTrans() {
		transPostion = position;
		// Forwarding a single message uses the same one-element "forward_msg_id" list format as
		// multi-select forwarding.
		Intent intent = new Intent(activity, ForwardActivity.class);
		ArrayList<String> list = new ArrayList<String>();
		list.add(message.getMsgId());
		intent.putStringArrayListExtra("forward_msg_id", list);
		activity.startActivity(intent);
	}

	/** 复制消息 */
	@SuppressWarnings("deprecation")
	private void doCopy() {
		// Uses the legacy android.text.ClipboardManager API; the copied text is the body's
		// toSerialized(false) output.
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		clipboard.setText(message.getBody().toSerialized(false));
		activity.showShortMsg(activity.getString(com.melmeza.base.R.string.has_copy));
	}

	/** 渲染菜单方法 */
	public void render() {
		// Each call appends items to the container, so calling render() more than once duplicates
		// the menu.
		for (int i = 0; i < menuList.size(); i++) {
			EMMenu menu = menuList.get(i);
			View view = View.inflate(activity, R.layout.chat_view_longclick_menu_item, null);
			TextView text = (TextView) view.findViewById(com.melmeza.R.id.text);
			text.setText(menu.getName());
			text.setOnClickListener(listener);
			// The menu type is stored as the view tag, and the shared listener reads it back to
			// dispatch the action.
			text.setTag(menu.getType());
			ll_menu_container.addView(view);

			// The divider line is hidden only on the last item, so no trailing separator appears.
			if (i == menuList.size() - 1) {
				view.findViewById(R.id.line).setVisibility(View.GONE);
			}
		}
	}

	public void close() {
		// Guarded because the dialog may never have been shown when the activity was finishing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every branch runs its action first and then closes this menu. Any dialogs the action
			// opens stay up on their own.
			EMMenu.Type type = (EMMenu.Type) v.getTag();
			if (type != null) {
				switch (type) {
				case COPY:
					doCopy();
					close();
					break;
				case TRANS:
					doTrans();
					close();
					break;
				case COLLECT:
					doCollect(message);
					close();
					break;
				case DELETE:
					doDelete();
					close();
					break;
				case BACK:
					backMessage(message, activity);
					close();
					break;
				case MORE:
					doMore();
					close();
					break;
				case ADDEMOJI:
					addToEmoji();
					close();
					break;
				case DOWNLOAD:
					downFile(message);
					close();
					break;
				}
			} else {
				// An item without a type tag is only logged, and the menu stays open.
				EMLog.d(TAG, "EMMenu.Type is null.");
			}
		}
	};

}
