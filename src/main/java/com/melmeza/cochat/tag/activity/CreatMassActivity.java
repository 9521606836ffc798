/*
 * Screen for sending one text message to every member of a tag. The recipients arrive as a
 * comma-separated USER_CODES extra and are shown by name and count. Pressing send in the bottom
 * edit bar sends the text as a separate chat message to each recipient. It then saves the
 * broadcast under the tag on the server and closes the screen once that save succeeds.
 */
package com.melmeza.cochat.tag.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.cochat.adapter.MessageAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.widget.EditFrameView;
import com.melmeza.cochat.widget.PasteEditText;
import com.melmeza.echat.R;
import com.melmeza.function.body.TextMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageManager;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

public class CreatMassActivity extends BaseActivity{


	private TextView tv_firends;
	private TextView tv_firendsCount;
	private EditFrameView bar_bottom;
	private Button btn_more;
	private Button btn_set_mode_voice;
	private PasteEditText et_sendmessage;
	private PasteEditText mEditTextContent;
	private String tag_Id;
	private String user_Codes;
	private String user_Names;
	/**
	 * Recipient codes split from USER_CODES; its length gives the recipient count shown and the
	 * number of messages sent.
	 */
	private String[] count;
	private EMConversation conversation;
	private MessageAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creat_mass);
		tag_Id = getIntent().getStringExtra("TAG_ID");
		user_Codes = getIntent().getStringExtra("USER_CODES");
		user_Names = getIntent().getStringExtra("USER_NAMES");
		// The split must run before initView, which reads count.length for the recipient count
		// label. For example, USER_CODES "a,b,c" gives three recipients.
		count = user_Codes.split(",");
		initView();
		// The text box inside the edit bar is only available after initView has found bar_bottom.
		mEditTextContent = bar_bottom.getEditText();
		bar_bottom.setOnSendListener(new EditFrameView.OnSendListener() {
			@Override
			public void onSend(String data) {
				for (int i=0; i<count.length; i++) {
					// Expands each short code to a full user id before sending.
					String code = IDUtils.getFullId(count[i], IDUtils.IDType.TYPE_USER);
					sendText(code, data);
				}
				UserLoginInfo currUser = EMSessionManager.getLoginInfo();
				Bean tagMsgBean = new Bean();
				tagMsgBean.set("FROM_ID", currUser.getStr("USER_CODE"));
				tagMsgBean.set("FROM_NAME", currUser.getName());
				tagMsgBean.set("MESSAGE_NAME", data);
				tagMsgBean.set("TAG_ID", tag_Id);
				tagMsgBean.set("MESSAGE_TYPE", "text");
				//保存群发信息内容
				ShortConnection.doAct("CC_COMM_TAGS", "saveTagMessage", tagMsgBean, new ShortConnHandler() {
					@Override
					public void onSuccess(OutBean resp) {
						Log.d("1","1");
						// The screen closes only after the server saves the tag message; on error
						// it stays open.
						finish();
					}

					@Override
					public void onError(OutBean resp) {
						Log.d("2","2");
					}
				});
			}
		});
		et_sendmessage.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int start, int arg2,int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Hides the more button whenever the message box becomes empty.
				if (arg0.length() == 0) {
					btn_more.setVisibility(View.GONE);
				}
			}
		});
	}

	private void initView() {
		tv_firends = (TextView) findViewById(R.id.tv_firends);
		tv_firendsCount = (TextView) findViewById(R.id.tv_firendsCount);
		bar_bottom = (EditFrameView) findViewById(R.id.bar_bottom);
		bar_bottom.setMode("ALL_MODE");
		btn_more = (Button) findViewById(R.id.btn_more);
		btn_more.setVisibility(View.GONE);
		btn_set_mode_voice = (Button) findViewById(R.id.btn_set_mode_voice);
		btn_set_mode_voice.setVisibility(View.GONE);
		et_sendmessage = (PasteEditText) findViewById(R.id.et_sendmessage);

		tv_firendsCount.setText("您将发送消息给"+count.length+"位朋友");
		tv_firends.setText(user_Names);
	}

	private void sendText(String toChatObjId, String content) {
		// Fetches the conversation for the recipient and keeps it in a field, so the field always
		// points at the last recipient processed.
		conversation = EMChatManager.getInstance().getConversation(toChatObjId);
		// Empty content sends nothing.
		if (content.length() > 0) {
			final EMMessage messages = EMMessage.createSendMessage();
			TextMessageBody txtBody = new TextMessageBody(content);
			messages.addBody(txtBody);
			messages.setTo(toChatObjId);
			// Computes the at-mention info from the edit box text, then clears the conversation's
			// pending mentions.
			messages.setAtInfo(conversation.getSendAtListStr(mEditTextContent.getText().toString()));
			conversation.clearSendAt();
			// Adds the message to the local conversation before sending, so the callback can
			// update its status in place.
			conversation.addMessage(messages, false);
			ChatActivity activity = ChatActivity.activityInstance;
			adapter = new MessageAdapter(activity, toChatObjId);

			EMChatManager.getInstance().sendMessage(messages, new EMCallBack() {

				@Override
				public void onSuccess() {
					// Both outcomes update the stored message's status, and only success refreshes
					// the adapter.
					messages.status = EMMessage.Status.SUCCESS;
					// 发送成功 update到db
					EMMessageManager.getInstance().updateMessage(messages);

					adapter.refresh();
					Log.d("标签发送消息成功！", "标签发送消息成功！");

				}

				@Override
				public void onError(int code, String error) {
					// 发送失败 update到db
					messages.status = EMMessage.Status.FAIL;
					EMMessageManager.getInstance().updateMessage(messages);
					Log.d("标签发送消息失败！", "标签发送消息失败！");
				}

				@Override
				public void onProgress(int progress, String status) {
					Log.d("标签发送消息中...", "标签发送消息中...");
				}
			});
			mEditTextContent.setText("");
			setResult(RESULT_OK);// 显示消息
		}
	}

}
