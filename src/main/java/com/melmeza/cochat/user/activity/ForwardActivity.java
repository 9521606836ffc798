/*
 * Shows a "send to" screen for forwarding chat messages, a single message body or a note. A header
 * of entry rows (friends, groups, moments, email, fellow) sits above a list of recent
 * conversations. A target is picked from the list or from a picker activity whose result arrives
 * in onActivityResult, and then a SendToDialog opens, prefilled by initShowDialogView. Confirming
 * the dialog broadcasts ACTION_FORWARD_USER_OR_GROUP_OR_TASK, forwards the message ids, or the
 * body when there are no ids, to the target, passes the typed text to liuyan and finishes. Picking
 * two or more users first creates a group and then forwards to that group. The email and fellow
 * rows hand note or file data to the mail and moments share activities.
 */
package com.melmeza.cochat.user.activity;

import static com.melmeza.base.utils.IDUtils.IDType.TYPE_GROUP;
import static com.melmeza.base.utils.IDUtils.IDType.TYPE_USER;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.adapter.ConversationAdapter;
import com.melmeza.cochat.dialog.SendToDialog;
import com.melmeza.cochat.editor.OpenNoteEditHelper;
import com.melmeza.cochat.jobtask.activity.TaskPickActivity;
import com.melmeza.cochat.mail.activity.AbstractSendActivity;
import com.melmeza.cochat.mail.activity.SendReplyForwardActivity;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsShareActivity;
import com.melmeza.cochat.moments.activity.MomentsShareLinkActivity;
import com.melmeza.cochat.note.TransMessManager;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.MultiSelectorActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.user.fragment.SendToGroupFragment;
import com.melmeza.echat.R;
import com.melmeza.function.body.FileMessageBody;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.body.MessageBody;
import com.melmeza.function.body.NormalFileMessageBody;
import com.melmeza.function.dao.FileDao;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.note.manager.NoteMgr;
import com.melmeza.function.utils.FunctionModuleIsShowUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Reacts to clicks on its header rows through onClick and to clicks on list rows through
 * clickListener.
 */
public class ForwardActivity extends BaseActivity implements OnClickListener {

	/**
	 * Extra key for the target ids in the forward broadcast; sendtogroup also puts full group ids
	 * under this key.
	 */
	public static String userIds = "userIds";
	public static String groupIds = "groupIds";
	/**
	 * Sentinel conversation codes that clickListener compares against, so that a row opens a task,
	 * group or friend picker instead of forwarding.
	 */
	public static final String work_str = "work";
	public static final String group_str = "group";
	public static final String user_or_group_str = "user_or_group";
	/**
	 * Codes of the two WeChat rows inserted in onCreate; clicks on these rows are ignored.
	 */
	public static final String weixin_fridend_str = "weixin_fridend";
	public static final String weixin_fridend_line_str = "weixin_fridend_line";
	public static final String ACTION_FORWARD_USER_OR_GROUP_OR_TASK = "ACTION_FORWARD_USER_OR_GROUP_OR_TASK";
	public static final String leave_a_message="leave_a_message";
	public static final String dialogInitText="dialogInitText";
	public static final String dialogInitImage="dialogInitImage";

	/** 控制显示哪些转发入口的配置字符串 */
	public static String configStr = "configStr";

	/**
	 * Returns all five show strings joined, so passing the result as the configStr extra makes
	 * onCreate show every entry row, because each row is shown when its string occurs anywhere in
	 * the config.
	 */
	public static String getConfigStr(Context context) {
		return context.getString(R.string.show0) + context.getString(R.string.show1) + context.getString(R.string.show2) + context.getString(R.string.show3) + context.getString(R.string.show4);
	}

	/**
	 * 要转发的消息id
	 */
	private ArrayList<String> forward_msg_id;
	private View headView, head, go_back;
	private ConversationAdapter adapter;
	private List<EMConversation> conversationList = new ArrayList<EMConversation>();
	private ListView listView;
	private View search_layout;
	private EditText query;
	private View friends_layout;

	private View group_layout;
	private View email_layout;
	private View fellow_layout;
	private View moments_layout;

	/**
	 * Read from the "forward_data" extra and used only when forward_msg_id is null; the email
	 * branch casts it to FileMessageBody and the fellow branch casts it to NormalFileMessageBody.
	 */
	private MessageBody messagebody;
	private String noteId;// 笔记转发时的笔记id

	/**
	 * Cleared and refilled with exactly one file bean on each email click, then sent as FILE_LIST.
	 */
	private List<Bean> fileBean = new ArrayList<Bean>();
	private String file_id;
	
	
	/**
	 * Read once in onCreate when the list is built; setIsSendToWeiXin sets it.
	 */
	private boolean isSendToWeiXin=false;
	
	public static final String FORWARD_MESSAGE_JSON = "FORWARD_MESSAGE_JSON";

	public static final String ISMESSAGE = "ISMESSAGE";
	
	private void setIsSendToWeiXin(boolean isSendToWeiXin){
		this.isSendToWeiXin=isSendToWeiXin;
		
	}

	@Override
	protected void onResume() {
		// The search tap hides head before launching MultiSelectorActivity, so head is made
		// visible again on return.
		super.onResume();
		head.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forward);
		setBarTitle(com.melmeza.base.R.string.send_to);
		forward_msg_id = getIntent().getStringArrayListExtra("forward_msg_id");
		messagebody = getIntent().getParcelableExtra("forward_data");
		noteId = getIntent().getStringExtra("editorId");
		// The list is filled before the adapter is created, so the adapter starts with the sorted
		// recent conversations.
		conversationList.addAll(loadConversationsWithRecentChat());
		
		//发送到微信，在list前面添加 微信朋友  微信朋友圈 2行
		if(isSendToWeiXin){
			// Each WeChat row is inserted at index 0, so the line row ends up first and the friend
			// row second.
			EMConversation friend = new EMConversation(weixin_fridend_str);
			conversationList.add(0,friend);
			EMConversation friend_line = new EMConversation(weixin_fridend_line_str);
			conversationList.add(0,friend_line);
		}
		
		listView = (ListView) findViewById(R.id.fordword_list_selector);
		headView = LayoutInflater.from(this).inflate(R.layout.headview_forward_layout, null);
		adapter = new ConversationAdapter(ForwardActivity.this, 1, conversationList);
		// The header becomes list position 0, so clickListener reads rows through
		// listView.getAdapter(), which includes the header, and gets null back for the header
		// itself.
		listView.addHeaderView(headView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(clickListener);

		friends_layout = headView.findViewById(R.id.friends_layout);
		group_layout = headView.findViewById(R.id.group_layout);
		moments_layout= headView.findViewById(R.id.moments_layout);
		email_layout = headView.findViewById(R.id.email_layout);
		fellow_layout = headView.findViewById(R.id.fellow_layout);

		// Editing a note shows email and fellow, plus moments only when the work-circle module is
		// enabled, whatever the config says.
		if (noteId != null) {
			showAssociates();
		}

		String config = getIntent().getStringExtra(configStr);
		// With no configStr extra, only the friends and groups strings are matched.
		if (config == null) {// 默认：好友、群组
			config = getString(R.string.show0) + getString(R.string.show1);
		}

		// These checks only ever set VISIBLE, so a config containing the moments string re-shows a
		// moments row that showAssociates had hidden.
		if (config.indexOf(getString(R.string.show0)) > -1) {
			friends_layout.setVisibility(View.VISIBLE);
		}

		if (config.indexOf(getString(R.string.show1)) > -1) {
			group_layout.setVisibility(View.VISIBLE);
		}

		if (config.indexOf(getString(R.string.show2)) > -1) {
			moments_layout.setVisibility(View.VISIBLE);
		}

		if (config.indexOf(getString(R.string.show3)) > -1) {
			email_layout.setVisibility(View.VISIBLE);
		}

		if (config.indexOf(getString(R.string.show4)) > -1) {
			fellow_layout.setVisibility(View.VISIBLE);
		}

		head = findViewById(R.id.title_xiangxi_forword);
		search_layout = findViewById(R.id.search_bar_view);
		query = (EditText) headView.findViewById(R.id.query);
		String strSearch = getResources().getString(com.melmeza.base.R.string.search);
		query.setHint(strSearch);
		// Not focusable, so a tap acts as a button; the result for request 122 is handled by
		// onActivityResult, which looks only at resultCode.
		query.setFocusable(false);
		query.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Slides head from an offset of its own height back to 0 over 180 ms as it is
				// hidden.
				Animation amin = new TranslateAnimation(0, 0, head.getHeight(), 0);
				amin.setDuration(180);
				amin.setFillAfter(false);
				head.setAnimation(amin);
				head.setVisibility(View.GONE);
				startActivityForResult(new Intent(ForwardActivity.this, MultiSelectorActivity.class), 122);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		search_layout.setOnClickListener(this);

		friends_layout.setOnClickListener(this);
		group_layout.setOnClickListener(this);
		email_layout.setOnClickListener(this);
		fellow_layout.setOnClickListener(this);
		moments_layout.setOnClickListener(this);

		go_back = findViewById(R.id.back);
		go_back.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				go_back();
			}
		});
	}

	/** 工作圈、邮件、同事可转发 **/
	private void showAssociates() {
		// The moments row follows the work-circle module switch; email and fellow are always shown
		// for notes.
		if (FunctionModuleIsShowUtils.isShowWorkCircle()) {
			moments_layout.setVisibility(View.VISIBLE);
		}else{
			moments_layout.setVisibility(View.GONE);
		}
		email_layout.setVisibility(View.VISIBLE);
		fellow_layout.setVisibility(View.VISIBLE);
	}

	public void go_back() {
		finish();
	}

	private void forwordto(EMConversation conversation){
		// Group conversations go to the else branch; of the rest, only non-app conversations open
		// a dialog.
		if(!conversation.isGroup() || conversation.isApp()){
			if(!conversation.isApp()){
				String usercode = conversation.getCode();
				ArrayList<String> ids = new ArrayList<String>();
				ids.add(usercode);
				// The code is turned into a full user id and back to a plain id before the contact
				// lookup.
				String code = IDUtils.getFullId(usercode, TYPE_USER);

				String codehou = IDUtils.getId(code);
				EMOrgAddress user = EMContactManager.getUser(codehou);
				if (user != null) {
					user.getName();
				}
				// The dialog gets a one-element list with the plain user code; the actual send
				// happens only in the ok callback.
				SendToDialog sendtodialog=new SendToDialog(ForwardActivity.this,ids,null);
				initShowDialogView(sendtodialog);
				sendtodialog.setListener(new SendToDialog.CallBackListener(){
					@Override
					public void ok(String et_content) {
						Intent intent = new Intent();
						// The broadcast carries plain user codes, while the forwarding calls below
						// use full ids.
						intent.putExtra(userIds, ids);
						intent.putExtra(leave_a_message, et_content);
						intent.setAction(ACTION_FORWARD_USER_OR_GROUP_OR_TASK);
						sendBroadcast(intent);

						// Message ids take priority; the body is forwarded only when there are no
						// ids and its toString is non-empty.
						if (forward_msg_id != null) {
							for (String id : ids) {
								id = IDUtils.getFullId(id, TYPE_USER);
								List<String> conversation = new ArrayList<String>();
								conversation.add(id);
								for (String msgid : forward_msg_id) {
									EMChatManager.getInstance().forwadMessage(msgid, conversation);
								}
							}

						} else {
							if(messagebody!=null && StringUtils.isNotEmpty(messagebody.toString())){
								for (String id : ids) {
									id = IDUtils.getFullId(id, TYPE_USER);
									List<String> conversation = new ArrayList<String>();
									conversation.add(id);
									EMChatManager.getInstance().forwadMessage(messagebody, conversation);

								}}
						}
						// The dialog text goes to each target after the forwards, whichever
						// forwarding path ran.
						for (String id : ids) {
							id = IDUtils.getFullId(id, TYPE_USER);
							EMChatManager.getInstance().liuyan(et_content, id);

						}
						finish();

					}

				});

			}

		}else{

			if (conversation.isGroup()){
				String groupcode = conversation.getCode();
				// Drops the first three characters of the full group id; sendtogroup then rebuilds
				// a full group id from the rest.
				String codehou = IDUtils.getFullId(groupcode, TYPE_GROUP).substring(3);
				sendtogroup(codehou);

			}

		}


	}


private void	initShowDialogView(SendToDialog sendtodialog){
	// More than one id gives a tint text made by joining each message's getDirect value. Exactly
	// one id gives an image tint for an image body and the digest otherwise. An empty list adds
	// nothing. Without ids, the dialogInitText extra is used first and dialogInitImage second.
	if(forward_msg_id!=null){
		if (forward_msg_id.size() > 1) {
			StringBuffer sb = new StringBuffer();
			for (String id : forward_msg_id) {
				EMMessage message = EMChatManager.getInstance().getMessage(id);
				sb = sb.append(message.getDirect());
			}
			sendtodialog.setTintText(sb.toString());
		} else {

			for (String id : forward_msg_id) {
				EMMessage message = EMChatManager.getInstance().getMessage(id);
				if(message.getBody() instanceof ImageMessageBody){
					ImageMessageBody ib=(ImageMessageBody)message.getBody();
					sendtodialog.setTintImage(ib.getRemoteUrl());

				}else{
					sendtodialog.setTintText(message.getBody().getDigest());
				}
			}
		}}
	else{
		if(StringUtils.isNotEmpty(getIntent().getStringExtra(dialogInitText))){
			sendtodialog.setTintText(getIntent().getStringExtra(dialogInitText));
		}else if(StringUtils.isNotEmpty(getIntent().getStringExtra(dialogInitImage))){
			sendtodialog.setTintImage(getIntent().getStringExtra(dialogInitImage));
		}
	}

}
	final OnItemClickListener clickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Returns null for the header row, which the check below skips.
			EMConversation conversation = (EMConversation) listView.getAdapter().getItem(position);
			if (conversation == null) {
				return;
			}
			String usercode = conversation.getCode();
			if(usercode.equals(weixin_fridend_str)||usercode.equals(weixin_fridend_line_str)){// 微信条目点击不做处理

			}else	if (usercode.equals(work_str)) {// 工作按钮
				Intent intent = new Intent(ForwardActivity.this, TaskPickActivity.class);
				intent.putStringArrayListExtra("ids", forward_msg_id);
				intent.putExtra("isSend", "1");
				// Request code 1; picker results are handled in onActivityResult.
				startActivityForResult(intent, 1);

			} else if (usercode.equals(group_str)) {// 群按钮
				Intent intent = new Intent(ForwardActivity.this, SendToGrouopActivity.class);

				startActivityForResult(intent, 1);

			} else if (usercode.equals(user_or_group_str)) {// 我的好友按钮
				Intent intent = new Intent(ForwardActivity.this, UserSelectorActivity.class);
				intent.putExtra("DISPLAY_TYPE", 1);
				intent.putExtra("title", "我的好友");
				startActivityForResult(intent, 1);

			} else {

				forwordto(conversation);


			}

		}
	};

	/**
	 * 选人或选群返回后的处理
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are dispatched by resultCode alone: SendToGroupFragment.groupcode carries a
		// "group" code, and RESULT_OK carries parallel "ids" and "names" lists.
		if (data != null) {
			if (resultCode == SendToGroupFragment.groupcode) {
				String groupcode = data.getStringExtra("group");
				sendtogroup(groupcode);
			}
			if (resultCode == RESULT_OK) {

				final ArrayList<String> ids = data.getStringArrayListExtra("ids");
				ArrayList<String> names = data.getStringArrayListExtra("names");

				// Picking three users, for example, creates one group of them and forwards once to
				// the new group; picking one user forwards directly to that user.
				if (ids.size() >= 2) {
					EMGroupManager.createGroup(ids, names, new CmdCallback() {
						@Override
						public void onSuccess(OutBean data) {
							final Bean bean = (Bean) data.getData();
							// sendtogroup builds and shows a dialog, so the group callback posts
							// it back to the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									sendtogroup(bean.getId());
								}
							});
						}

						@Override
						public void onError(OutBean data) {
							showShortMsg("转发失败");
						}
					});
				} else {

					// A single pick is resolved to its conversation by full user id and reuses the
					// same path as a list click.
					EMConversation conversation = EMConversationManager.getInstance()
							.getConversation(IDUtils.getFullId(ids.get(0), TYPE_USER));
					forwordto(conversation);

				}
			}

		}

	}

	private void sendtogroup(String group_or_user_code){
		// Holds one full group id; the ok callback runs getFullId on it again before forwarding
		// and calling liuyan.
		final ArrayList<String> ids = new ArrayList<String>();
		String id = IDUtils.getFullId(group_or_user_code, TYPE_GROUP);
		ids.add(id);
		SendToDialog sendtodialog=new SendToDialog(ForwardActivity.this,ids,null);
		initShowDialogView(sendtodialog);
		sendtodialog.setListener(new SendToDialog.CallBackListener() {
			@Override
			public void ok(String et_content) {
				Intent intent = new Intent();
				intent.putExtra(userIds, ids);
				intent.putExtra(leave_a_message, et_content);
				intent.setAction(ACTION_FORWARD_USER_OR_GROUP_OR_TASK);
				sendBroadcast(intent);
				if (forward_msg_id != null) {
					for (String id : ids) {
						id = IDUtils.getFullId(id, TYPE_GROUP);
						List<String> conversation = new ArrayList<String>();
						conversation.add(id);
						for (String messageid : forward_msg_id) {

							EMChatManager.getInstance().forwadMessage(messageid, conversation);
						}
					}
				} else {
					if(messagebody!=null && StringUtils.isNotEmpty(messagebody.toString())){
						for (String id : ids) {
							id = IDUtils.getFullId(id, TYPE_GROUP);
							List<String> conversation = new ArrayList<String>();
							conversation.add(id);
							EMChatManager.getInstance().forwadMessage(messagebody, conversation);

						}}
				}
				for (String id : ids) {
					id = IDUtils.getFullId(id, TYPE_GROUP);

					EMChatManager.getInstance().liuyan(et_content, id);

				}
				finish();

			}

		});



	}

	/**
	 * Keeps group conversations, user conversations and the one with code TASK_CONVERSATION, then
	 * sorts them by their sort value, newest first.
	 */
	private List<EMConversation> loadConversationsWithRecentChat() {
		Hashtable<String, EMConversation> conversations = EMConversationManager.getInstance().getConversationsForChat();
		List<EMConversation> list = new ArrayList<EMConversation>();
		for (EMConversation conversation : conversations.values()) {
			if (conversation.isGroup() || conversation.isUser() || conversation.getCode().equals("TASK_CONVERSATION")) {
				list.add(conversation);
			}
		}
		sortConversationByLastChatTime(list);
		return list;
	}

	private void sortConversationByLastChatTime(List<EMConversation> conversationList) {
		// Sorts in descending order, so sort values 5, 9 and 7 become 9, 7, 5. Explicit
		// comparisons avoid the overflow a subtraction of the two longs cast to int could cause.
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1, final EMConversation con2) {
				long con1Time = con1.getSort();
				long con2Time = con2.getSort();
				if (con1Time > con2Time) {
					return -1;
				} else if (con1Time == con2Time) {
					return 0;
				} else {
					return 1;
				}
			}
		});
	}

	/**
	 * Header rows are matched by view id; friends, group and moments start pickers with request 1,
	 * and fellow starts with request 91.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == friends_layout.getId()) {// 选人,发给好友
			Intent intent = new Intent(this, UserSelectorActivity.class);
			intent.putExtra("DISPLAY_TYPE", 1);
			intent.putExtra("isShowNewOrg", true);
			intent.putExtra("title", "我的好友");
			startActivityForResult(intent, 1);

		} else if (v.getId() == group_layout.getId()) {// 选取群组，发给群组
			Intent intent = new Intent(this, SendToGrouopActivity.class);
			startActivityForResult(intent, 1);

		} else if (v.getId() == email_layout.getId()) {// 邮件
			// The message path expects messagebody to be a FileMessageBody whose remote URL is a
			// key in FileDao. It builds a mail bean with the file name as subject,
			// NOTE_CONTENT_HTML as content, the user's mail as sender and the file as attachment,
			// and passes it as JSON.
			if (noteId == null) {// 判断是否是笔记转发到邮件

				fileBean.clear();

				file_id = ((FileMessageBody) messagebody).getRemoteUrl();
				Bean messageBean = FileDao.newInstance().find(file_id);
				fileBean.add(messageBean);
				String title = messageBean.getStr("FILE_NAME");
				String content = messageBean.getStr("NOTE_CONTENT_HTML");
				String MAIL_FROM = EMSessionManager.getUserMail();

				Bean replyBean = new Bean();
				replyBean.set("SUBJECT", title).set("MAIL_FROM", MAIL_FROM).set("CONTENT", content).set("FILE_LIST", fileBean);

				Intent intent = new Intent(this, SendReplyForwardActivity.class);
				intent.putExtra("mailId", file_id);
				// Marks the mail as one with an attachment but no prefilled body content.
				intent.putExtra("action", AbstractSendActivity.SEND_TYPE.MESSAGE);
				intent.putExtra("HAS_CONTENT", false);
				intent.putExtra("HAS_ATTACH", true);
				intent.putExtra(FORWARD_MESSAGE_JSON, replyBean.toString());
				startActivity(intent);
			} else {
				OpenNoteEditHelper.startShareToMailActivity(this, noteId);
			}
		} else if (v.getId() == fellow_layout.getId()) {// 同事圈

			// For a note, a view link is built from NOTE_ID when the note bean exists; otherwise
			// the URL stays null and is stored as such by getMomentJson.
			if (StringUtils.isNotEmpty(noteId)) {//是否是笔记同事圈转发
				
				Bean noteBean = NoteMgr.getInstance().getNoteBean(noteId);
				
				String oldUrl = null;
				if (noteBean != null) {
					oldUrl = "openserv://open/news/viewNote.jsp?ID=" + noteBean.get("NOTE_ID");
				}
				
				String jsonStr = TransMessManager.getJson(noteBean);
				jsonStr = getMomentJson(jsonStr, oldUrl);
				Intent intent = new Intent(this, MomentsShareLinkActivity.class);
				intent.putExtra("TYPE", MomentsUtils.ShareType.link);
				intent.putExtra("NOTE_JSON", jsonStr);
				startActivityForResult(intent, 91);

			} else {
			Intent intent = new Intent(this, MomentsShareActivity.class);

			// Message ids take priority; otherwise the body's remote URL is sent as a one-element
			// msgId list.
			if (forward_msg_id != null) {
				intent.putExtra(ISMESSAGE, true);
				intent.putStringArrayListExtra("msgId",forward_msg_id);
			} else if (messagebody!=null) {
				ArrayList<String> msgidlist=new ArrayList<String>();
				String id = ((NormalFileMessageBody)messagebody).getRemoteUrl();
				msgidlist.add(id);
				intent.putStringArrayListExtra("msgId",msgidlist);
			}
			intent.putExtra("TYPE", MomentsUtils.ShareType.file);
			startActivityForResult(intent, 91);
			}

		} else if (v.getId() == moments_layout.getId()) {// 工作圈
			// Behaves like the work_str list row: the message ids are passed to TaskPickActivity
			// with isSend "1".
			Intent intent = new Intent(this, TaskPickActivity.class);
			intent.putStringArrayListExtra("ids", forward_msg_id);
			intent.putExtra("isSend", "1");
			startActivityForResult(intent, 1);
		} else if (v.getId() == search_layout.getId()) {
			// Unlike a tap on the query field, this opens the selector without waiting for a
			// result.
			Intent intent = new Intent(this, MultiSelectorActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Parses the note JSON, marks it as a MOMENTS share with the given URL and an empty TASK_ID,
	 * and serializes it again.
	 */
	private String getMomentJson(String jsonStr, String oldUrl) {
		Bean notBean = JsonUtils.toBean(jsonStr);
		notBean.set("SHARE_TYPE", "MOMENTS");
		notBean.set("NOTE_URL", oldUrl);
		notBean.set("TASK_ID", "");
		return notBean.toString();
	}

}
