/*
 * Shows the details of one app, selected by the APP_ID extra. It renders the cached EMAppDef from
 * AppDefMgr first and then re-renders after a remote reload. The notify and top-chat switches flip
 * a flag locally, redraw their icon at once and then persist the value through AppDefMgr. AU_FLAG
 * decides between two sets of actions. When it is "1", the screen shows a chat button and an
 * overflow menu with clear, cancel and recommend. Otherwise it shows an enable button.
 * Recommending starts ForwardActivity. The forward-result broadcast then sends an app-card message
 * built from appbean to the first selected id. Server callbacks reach the views through
 * handler.post.
 */
package com.melmeza.cochat.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.ZiZhuActivity;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.body.AppMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class AppForSubDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created along with the activity instance, so runnables posted to it run on that thread's
	 * looper. Callbacks use it to touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by render(). If AppDefMgr has no cached def, it becomes a minimal def holding only
	 * APP_ID.
	 */
	private EMAppDef	data;
	private String appId;
	/**
	 * String form of a Bean with APP_ID, NAME and IMG, built by render() from a cached def. It
	 * stays null otherwise, and the forward receiver then sends nothing.
	 */
	private String appbean;
	public static final String APPDef = "AppDef";

	private ImageView iv_photo;
	private TextView  tv_name;
	private TextView  tv_desc;
	private TextView  author;
	private TextView  scope_text;
	private TextView  scope_desc;
	private ImageView iv_au_flag;
	private TextView  tv_au_flag;
	private ImageView iv_notice;
	private ImageView iv_chat_top;
	private TextView  goto_sub;

	private TextView to_use;

	private View layout_history_msg;
	
	private View ll_show_hide;

	public static void startActivity(Context context, String appId) {
		Intent intent = new Intent(context, AppForSubDetailActivity.class);
		intent.putExtra("APP_ID", appId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_sub_detail);
		setBarTitle(com.melmeza.base.R.string.title_function_text);
		
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		author = (TextView) findViewById(R.id.author);
		scope_text = (TextView) findViewById(R.id.scope_text);
		scope_desc = (TextView) findViewById(R.id.scope_desc);
		iv_au_flag = (ImageView) findViewById(R.id.iv_au_flag);
		tv_au_flag = (TextView) findViewById(R.id.tv_au_flag);
		iv_notice = (ImageView) findViewById(R.id.iv_notice);
		iv_chat_top = (ImageView) findViewById(R.id.iv_chat_top);
		goto_sub = (TextView) findViewById(R.id.goto_sub);
		to_use = (TextView) findViewById(R.id.to_use);
		layout_history_msg = findViewById(R.id.layout_history_msg);
		layout_history_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = "openserv://history/index.html?appId=" + appId;
				// strip the scheme and resolve the rest against the HTTP server
				String str = url.substring("openserv://".length());
				if (str.startsWith("/")) {
					str = str.substring(1);
				}
				str = ServiceContext.getHttpServer() + str;
				Intent intent = new Intent(AppForSubDetailActivity.this, ZiZhuActivity.class);
				intent.putExtra("ZIZHU_TITLE", "历史消息");
				intent.putExtra("ZIZHU_ACCESS_URL", str);
				AppForSubDetailActivity.this.startActivity(intent);
			}
		});
		iv_notice.setOnClickListener(this);
		iv_chat_top.setOnClickListener(this);
		goto_sub.setOnClickListener(this);
		to_use.setOnClickListener(this);

		ll_show_hide = findViewById(R.id.ll_show_hide);

		appId = getIntent().getStringExtra("APP_ID");

		// Without an APP_ID, nothing is rendered or fetched.
		if (!TextUtils.isEmpty(appId)) {
			render();
			updateDataFromRemote();
		}
		
		// Receives the ids chosen in ForwardActivity after doTrans().
		registerReceiver("ACTION_FORWARD_USER_OR_GROUP_OR_TASK", receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<String> selectedUsers = intent.getStringArrayListExtra(ForwardActivity.userIds);
			ArrayList<String> selectedChats = intent.getStringArrayListExtra(ForwardActivity.groupIds);
			if (appbean != null) {
				// A user list takes precedence. The group list is used only when no user list came
				// back.
				if (selectedUsers != null) {
					Recommend(selectedUsers, appbean);
				} else if (selectedChats != null) {
					Recommend(selectedChats, appbean);
				}
			}
		}
	};

	private void render() {
		data = AppDefMgr.instance().getApp(appId);

		if (data != null) {
			Bean bean = new Bean().set("APP_ID", data.get("APP_ID")).set("NAME", data.get("NAME")).set("IMG", data.get("IMG"));
			appbean = String.valueOf(bean);
			String url = ImagebaseUtils.getImageUrl(data.getImg());
			ImageLoaderUtils.displayImage(url, iv_photo, ImagebaseUtils.getAppImageOptions(), ImageLoaderParam.getIconImageParam());
			tv_name.setText(data.getName());
			tv_desc.setText(data.getStr("APP_DESC"));
			author.setText(data.getAuthorName());
			renderNotice();
			renderTopChat();

			// Scope type 2 asks the server whether the current user is in the app's scope before
			// the authorisation state is drawn. Any other type hides both scope views and draws it
			// straight away.
			if (data.getInt("APP_SCOPE_TYPE") == 2) {
				scope_text.setVisibility(View.VISIBLE);

				showLoadingDlg(null);
				AppDefMgr.instance().findScopePerson(appId, new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean out) {
						// FLAG true means the user is in scope: the scope notice is hidden and the
						// normal AU_FLAG rendering follows.
						if (out.getBoolean("FLAG")) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									scope_desc.setVisibility(View.GONE);
									renderAU();
									cancelLoadingDlg();
								}
							});
						} else {
							handler.post(new Runnable() {

								@Override
								public void run() {
									scope_desc.setVisibility(View.VISIBLE);
									layout_history_msg.setVisibility(View.GONE);
									// A user who was authorised but is now out of scope gets
									// AU_FLAG set to 2 locally. The app's chat is then cleared and
									// deleted, and a notice is shown.
									if (data.equals("AU_FLAG", 1)) {
										data.set("AU_FLAG", 2);
										String chatFullId = IDUtils.getFullId(appId, IDUtils.IDType.TYPE_APP);
										EMConversationManager.getInstance().clearConversation(chatFullId);
										EMConversationManager.getInstance().deleteConversation(chatFullId);
										cancelLoadingDlg();
										showLongMsg("您已被取消该帐号授权，如有疑问可向相关单位/人咨询。");
									}
									renderAU();
									// Hidden after renderAU() so that an out-of-scope user is
									// offered neither the chat nor the enable action, whatever
									// AU_FLAG is.
									goto_sub.setVisibility(View.GONE);
									to_use.setVisibility(View.GONE);
									cancelLoadingDlg();
								}
							});
						}
					}

					@Override
					public void onError(OutBean out) {
						EMLog.e("ERROR,", out.getRealErrorMsg());
						handler.post(new Runnable() {

							@Override
							public void run() {
								cancelLoadingDlg();
							}
						});
					}
				});
			} else {
				scope_text.setVisibility(View.GONE);
				scope_desc.setVisibility(View.GONE);
				renderAU();
			}
		}
		else {
			// Keeps the click handlers working on a def even when nothing is cached yet.
			data = new EMAppDef(new Bean().put("APP_ID", appId));
		}
	}

	private void updateDataFromRemote() {
		AppDefMgr.instance().loadFromRemote(appId, new CmdCallback() {
			@Override
			public void onSuccess(OutBean out) {
				// Re-renders only when the reply carries data. render() reads the def from
				// AppDefMgr again rather than using newDef.
				Bean newDef = (Bean) out.getData();

				if (newDef != null) {
					renderOnUiThread();
				}
			}

			@Override
			public void onError(OutBean out) {
				EMLog.e("ERROR,", out.getRealErrorMsg());
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_notice :
			// Toggles the flag between two values: 1 becomes 2, and anything else becomes 1. With
			// NEW_MSG_NOTIFY at 2, a tap sets it to 1 and shows open_icon.
			if (data.equals("NEW_MSG_NOTIFY", 1)) {
				data.set("NEW_MSG_NOTIFY", 2);
			} else {
				data.set("NEW_MSG_NOTIFY", 1);
			}

			// The icon is redrawn before the server call. On error, only a log entry is written
			// and the local value stays flipped.
			renderNotice();
			AppDefMgr.instance().setAppNotify(appId, data.getInt("NEW_MSG_NOTIFY"), new CmdCallback() {
				@Override
				public void onSuccess(OutBean out) {
					renderOnUiThread();
				}

				@Override
				public void onError(OutBean out) {
					EMLog.e("ERROR,", out.getRealErrorMsg());
				}
			});
			break;
		case R.id.iv_chat_top :
			// Same toggle-then-persist flow as the notify switch, applied to TOP_CHAT.
			if (data.equals("TOP_CHAT", 1)) {
				data.set("TOP_CHAT", 2);
			} else {
				data.set("TOP_CHAT", 1);
			}

			renderTopChat();
			AppDefMgr.instance().setTopChat(appId, data.getInt("TOP_CHAT"), new CmdCallback() {
				@Override
				public void onSuccess(OutBean out) {
					renderOnUiThread();
				}

				@Override
				public void onError(OutBean out) {
					EMLog.e("ERROR,", out.getRealErrorMsg());
				}
			});
			break;
		case R.id.goto_sub :
			startChat(appId, data.getName(), IDUtils.IDType.TYPE_APP);
			break;
		case R.id.to_use: {
			setAppEnabled();
			break;
		}
		default :
			break;
		}

	}

	/**
	 * AU_FLAG "1" means the app is currently enabled, so the call disables it. Any other value
	 * enables it. On success, a disabling call sets result 299. Either direction then broadcasts
	 * "BACK_TO_APP" and closes this screen. On error, only the loading dialog is closed.
	 */
	private void setAppEnabled() {
		String progress;
		final boolean enabled;
		if (data.equals("AU_FLAG", "1")) {
			progress = getResources().getString(com.melmeza.base.R.string.function_progress1);
			enabled = false;
		} else {
			progress = getResources().getString(com.melmeza.base.R.string.function_progress2);
			enabled = true;
		}

		showLoadingDlg(progress);
		AppDefMgr.instance().setAppEnabled(appId, enabled, new CmdCallback() {
			
			@Override
			public void onSuccess(OutBean out) {
				cancelLoadingDlg();
				
				if (!enabled) {
					setResult(299);
				}
				
				AppForSubDetailActivity.this.sendBroadcast(new Intent("BACK_TO_APP"));
				
				finish();
			}

			@Override
			public void onError(OutBean out) {
				EMLog.e("ERROR,", out.getRealErrorMsg());
				cancelLoadingDlg();
			}
		});
	}

	/**
	 * Same toggle for callers holding only a conversation. The app id is taken from the
	 * conversation code and looked up with getAppByCode. Only the loading dialog is handled, with
	 * no result, broadcast or finish.
	 */
	public static void setAppEnabled(final BaseActivity activity, EMConversation emc) {
		String chatId = emc.getCode();
		String appId = IDUtils.getId(chatId);
		String progress;
		boolean enabled;
		if (AppDefMgr.instance().getAppByCode(appId).equals("AU_FLAG", "1")) {
			progress = activity.getResources().getString(com.melmeza.base.R.string.function_progress1);
			enabled = false;
		} else {
			progress = activity.getResources().getString(com.melmeza.base.R.string.function_progress2);
			enabled = true;
		}

		activity.showLoadingDlg(progress);
		AppDefMgr.instance().setAppEnabled(appId, enabled, new CmdCallback() {

			@Override
			public void onSuccess(OutBean out) {
				activity.cancelLoadingDlg();
			}

			@Override
			public void onError(OutBean out) {
				EMLog.e("ERROR,", out.getRealErrorMsg());
				activity.cancelLoadingDlg();
			}
		});
	}

	/**
	 * Draws the AU_FLAG state. "1" gives a green label, the chat button, the overflow menu and the
	 * ll_show_hide section. Any other value gives a gray label and the enable button, hides the
	 * bar's right_image if the layout has one, and hides ll_show_hide.
	 */
	private void renderAU() {
		if (data.equals("AU_FLAG", "1")) {
			iv_au_flag.setImageResource(R.drawable.au_flag_1);
			tv_au_flag.setTextColor(getResources().getColor(R.color.green));
			tv_au_flag.setText(com.melmeza.base.R.string.function_tv_au_flag1_SUB);
			goto_sub.setVisibility(View.VISIBLE);
			to_use.setVisibility(View.GONE);
			
			setBarRightDrawable(R.drawable.op_more_normal, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The menu list and dialog are rebuilt on every tap of the bar icon.
					List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
					menuList.add(CommonMenuItem.create("CLEAR", "清空消息记录", 0, "red"));
					menuList.add(CommonMenuItem.create("CANCEL", "取消关注"));
					menuList.add(CommonMenuItem.create("RECOMMEND", "推荐给同事"));
					
					final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(AppForSubDetailActivity.this, menuList);
					dialog.itemClick(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							
							// The tapped item is read from the view tag. A null tag or an
							// unmatched code does nothing.
							CommonMenuItem item = (CommonMenuItem) v.getTag();
							if (item != null) {
								switch (item.getCode()) {
								case "CLEAR":
									// Builds the app's full chat id with TYPE_APP so that the same
									// conversation key as the chat screen is addressed.
									String chatId = IDUtils.getFullId(appId, IDUtils.IDType.TYPE_APP);
									EMConversationManager.getInstance().clearConversation(chatId);
									showShortMsg(getString(com.melmeza.base.R.string.function_dialog_clear_success));
									break;
								case "CANCEL":
									setAppEnabled();
									break;
								case "RECOMMEND":
									doTrans();
									break;
								}
							}
						}
					});
				}
				
			});
			
			ll_show_hide.setVisibility(View.VISIBLE);
		} else {
			iv_au_flag.setImageResource(R.drawable.au_flag_2);
			tv_au_flag.setTextColor(Color.GRAY);
			tv_au_flag.setText(com.melmeza.base.R.string.function_tv_au_flag2_SUB);
			goto_sub.setVisibility(View.GONE);
			to_use.setVisibility(View.VISIBLE);
			ImageView view = (ImageView) findViewById(R.id.right_image);
			if (view!=null)
				view.setVisibility(View.GONE);
			
			ll_show_hide.setVisibility(View.GONE);
		}
	}

	private void renderNotice() {
		if (data.equals("NEW_MSG_NOTIFY", 1)) {
			iv_notice.setImageResource(R.drawable.open_icon);
		} else {
			iv_notice.setImageResource(R.drawable.close_icon);
		}
	}

	private void renderTopChat() {
		if (data.equals("TOP_CHAT", 1)) {
			iv_chat_top.setImageResource(R.drawable.open_icon);
		} else {
			iv_chat_top.setImageResource(R.drawable.close_icon);
		}
	}

	private void renderOnUiThread() {
		// Lets callbacks that may arrive off the UI thread re-run render() through handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				render();
			}
		});
	}

	/**
	 * The message built here only yields the digest text for ForwardActivity's dialog. The message
	 * itself is not passed on. The actual send happens in Recommend() once the forward result
	 * arrives.
	 */
	private void doTrans() {
		Intent intent = new Intent(this, ForwardActivity.class);
		EMMessage emMessage = EMMessage.createSendMessage();
		AppMessageBody body = new AppMessageBody(appbean);
		emMessage.addBody(body);
		body.setEMMessage(emMessage);
		emMessage.setMsgId(EMMessageUtils.getUniqueMessageId());
		emMessage.setServerMessageId("");
		String from = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);
		emMessage.setFrom(from);
		intent.putExtra("dialogInitText", body.getDigest());
		startActivity(intent);
	}

	/**
	 * Sends one app-card message to the first selected id only, using it as both chatter and
	 * recipient, with the logged-in user's full id as sender. An empty list throws
	 * IndexOutOfBoundsException from get(0).
	 */
	private void Recommend(List<String> selectedList, String appbean) {
		EMMessage emMessage = EMMessage.createSendMessage();
		AppMessageBody body = new AppMessageBody(appbean);
		emMessage.addBody(body);
		if (selectedList.get(0).toString().startsWith("u_")) {
			String to = selectedList.get(0).toString();
			emMessage.setConversationChatter(to);
			emMessage.setTo(to);
		} else {
			String to = selectedList.get(0).toString();
			emMessage.setConversationChatter(to);
			emMessage.setTo(to);
		}
		emMessage.setMsgId(EMMessageUtils.getUniqueMessageId());
		emMessage.setServerMessageId("");
		String from = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);
		emMessage.setFrom(from);
		EMChatManager.getInstance().saveAndSendMessage(emMessage, false);
	}
}
