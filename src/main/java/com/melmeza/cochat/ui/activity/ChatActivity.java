/*
 * One conversation's chat screen. onCreate resolves the conversation from the id extra, derives
 * the chat type from that id, then builds the message list, input bar and "more" panel and
 * registers two receivers. Every send goes through sendBody: the message is saved as INPROGRESS
 * and shown at once, and the send callback later sets SUCCESS or FAIL, stores it and redraws on
 * the UI thread. onResume and onPause toggle resumed, which decides whether incoming messages are
 * taken in here; the draft is saved on pause. Picker results return through onActivityResult, and
 * each becomes one message body.
 */
package com.melmeza.cochat.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.callback.EMCallBackTwo;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.UriUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.adapter.MessageAdapter;
import com.melmeza.cochat.ui.helper.BackgroundHelper;
import com.melmeza.cochat.album.activity.MultiImageSelectorFragment;
import com.melmeza.cochat.gaodemap.activity.ChoosePositionActivity;
import com.melmeza.cochat.gaodemap.activity.GaoDeMapActivity;
import com.melmeza.cochat.user.activity.ReplyChatActivity;
import com.melmeza.cochat.user.activity.UserChatDetilActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.cochat.widget.ChatRecentPhoto;
import com.melmeza.cochat.webrtc.helper.MeetingHelper;
import com.melmeza.cochat.widget.EditFrameView;
import com.melmeza.echat.R;
import com.melmeza.function.body.CardMsgBody;
import com.melmeza.function.body.HybirdTextMsgBody;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.body.LocationMessageBody;
import com.melmeza.function.body.MessageBody;
import com.melmeza.function.body.NormalFileMessageBody;
import com.melmeza.function.body.TextMessageBody;
import com.melmeza.function.body.VoiceMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversation;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageManager;
import com.melmeza.function.em.EMMessageUtils;
import com.melmeza.function.eventlistener.LongConnection;
import com.melmeza.function.eventlistener.listener.UpdateMsgStatusLIstener;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.services.GroupMember;
import com.melmeza.function.utils.VoiceRecorder;
import com.melmeza.function.webrtc.manager.MeetingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen of one conversation (user, group or app; extras "id" full id, "name", "type"):
 * shows its messages, sends text, marks it read, and jumps to a message found by the history
 * search ("contentId"/"msgId" with CHAT_QUERY set).
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
	/** The chat screen on show, null when none; other screens close it or ask whom it is with. */
	public static ChatActivity activityInstance;
	/** Set to 1 by the history search before it opens a chat at a found message. */
	public static int CHAT_QUERY = 0;
	/**
	 * Passed to MeetingHelper.startGroupCall as its request code.
	 */
	private static final int REQUEST_CODE_VIDEO = 11;
	/** conferenceType: 3 a one-to-one video call, 1 a video meeting (WaitingCallActivity). */
	private static final int CALL_TYPE_VIDEO = 3;
	private static final int CALL_TYPE_VIDEO_MEETING = 1;
	private static final int REQUEST_CODE_FILE = 12;
	private static final int REQUEST_CODE_CARD = 13;
	private static final int REQUEST_CODE_LOCATION = 14;
	private static final int REQUEST_CODE_HYBIRD = 15;
	private static final int REQUEST_CODE_REPLY = 16;
	/**
	 * All request codes share onActivityResult, so they must stay distinct from one another and
	 * from CameraHelper's codes.
	 */
	private static final int REQUEST_CODE_FIRST_PIC = 17;
	/** MessageAdapter's "resend?" confirmation of a failed message. */
	private static final int REQUEST_CODE_RESEND = 32;
	/** SendFirstPicActivity's result code for "send it". */
	private static final int RESULT_CODE_FIRST_PIC = 30;

	/** CommTypeUtils.USER / GROUP / APP. */
	public int chatType;
	/** Id of the voice message being played. */
	public String playMsgId;
	public View container_to_user;
	public View container_to_group;
	/** Shown instead of the input bar while messages are being picked. */
	public View enter_record;
	public SensorManager sensorManager;
	/**
	 * Proximity wake lock created in onCreate and released in onDestroy if it is still held.
	 */
	public PowerManager.WakeLock localWakeLock;

	private String toChatObjId;
	private String toChatObjName;
	private EMConversation conversation;
	private MessageAdapter adapter;
	private ListView listView;
	private EditFrameView barBottom;
	private View buttomMoreMenu;
	private View modeTipView;
	private ImageView recentPhotoView;
	/** The newest picture of the album, offered once in the "more" panel. */
	private String recentPhoto;
	/**
	 * The picture last shown in the panel; the same newest picture is never offered twice in this
	 * screen's lifetime.
	 */
	private String offeredPhoto;
	/**
	 * A single recorder is reused for every press of the voice button.
	 */
	private final VoiceRecorder voiceRecorder = new VoiceRecorder(null);
	/** True between onResume and onPause, while the user sees the conversation. */
	private boolean resumed;

	/**
	 * Registered with priority 5 in onCreate; abortBroadcast stops lower-priority receivers only
	 * when the broadcast is ordered.
	 */
	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A message of this conversation is shown here, so no notification is posted for it.
			if (resumed && toChatObjId.equals(intent.getStringExtra("from"))) {
				abortBroadcast();
				markRead();
				refreshToBottom();
			}
		}
	};

	/** Read counts of this conversation's messages changed (UpdateMsgStatusLIstener). */
	private BroadcastReceiver msgStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only status updates for this conversation cause a redraw.
			if (toChatObjId.equals(intent.getStringExtra("chatter"))) {
				adapter.refresh();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		activityInstance = this;
		toChatObjId = getIntent().getStringExtra("id");
		// The type is derived from the id, so the id extra must be a full id rather than a bare
		// code.
		chatType = IDUtils.toCommonType(IDUtils.getType(toChatObjId));
		conversation = EMChatManager.getInstance().getConversation(toChatObjId);
		toChatObjName = getIntent().getStringExtra("name");
		if (StringUtils.isEmpty(toChatObjName)) {
			// An empty name extra falls back to the conversation's stored nickname.
			toChatObjName = conversation.getNickname();
		}
		setBarTitle(toChatObjName);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		localWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "echat:chat");

		listView = (ListView) findViewById(R.id.list);
		String background = conversation.getBackground();
		// An empty stored background is passed as null.
		BackgroundHelper.SetBack(this, StringUtils.isEmpty(background) ? null : background);
		modeTipView = findViewById(R.id.tv_mode_tip);
		buttomMoreMenu = findViewById(R.id.ll_more_menu);
		enter_record = findViewById(R.id.enter_record);
		enter_record.setOnClickListener(this);
		barBottom = (EditFrameView) findViewById(R.id.bar_bottom);
		barBottom.setMode(EditFrameView.ALL_MODE);
		// Both fields point to the same input bar, so code using either one acts on barBottom.
		container_to_user = barBottom;
		container_to_group = barBottom;
		barBottom.setOnSendListener(new EditFrameView.OnSendListener() {
			@Override
			public void onSend(String messageText) {
				sendText(messageText);
			}
		});
		initMorePanel();

		View btnVideo = findViewById(R.id.btn_video);
		btnVideo.setOnClickListener(this);
		View btnDetail = findViewById(R.id.right_image);
		btnDetail.setOnClickListener(this);
		// App conversations have no video call and no details screen.
		if (chatType == CommTypeUtils.APP) {
			btnVideo.setVisibility(View.GONE);
			btnDetail.setVisibility(View.GONE);
		}

		adapter = new MessageAdapter(this, toChatObjId);
		listView.setAdapter(adapter);
		// Restores the unsent text that onPause stored.
		String draft = conversation.getDraft();
		if (StringUtils.isNotEmpty(draft)) {
			barBottom.getEditText().setText(draft);
		}
		showFoundOrLast();

		// The receivers are registered last because both use the adapter created above.
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		filter.setPriority(5);
		registerReceiver(newMessageReceiver, filter);
		registerReceiver(msgStatusReceiver, new IntentFilter(UpdateMsgStatusLIstener.ACTION_UPDATE_MSG_STATUS));
	}

	/** Scrolls to the message the history search asked for, else to the newest one. */
	private void showFoundOrLast() {
		// contentId takes precedence over msgId when both are present.
		String msgId = getIntent().getStringExtra("contentId");
		if (StringUtils.isEmpty(msgId)) {
			msgId = getIntent().getStringExtra("msgId");
		}
		int position = -1;
		if (StringUtils.isNotEmpty(msgId)) {
			List<EMMessage> messages = conversation.getAllMessages();
			for (int i = 0; i < messages.size(); i++) {
				if (msgId.equals(messages.get(i).getMsgId())) {
					position = i;
					break;
				}
			}
		}
		// Reset on every open so a later normal open is not treated as a search hit.
		CHAT_QUERY = 0;
		// With no match, the newest row is chosen: 20 rows give 19. An empty list gives -1, and
		// nothing is scrolled.
		final int target = position >= 0 ? position : adapter.getCount() - 1;
		if (target >= 0) {
			// after the list's first layout, which would otherwise keep it at the top
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelection(target);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reclaimed on each resume because another chat screen may have set it meanwhile.
		activityInstance = this;
		resumed = true;
		markRead();
		adapter.refresh();
	}

	/** Marks the conversation read and tells the senders of the received messages not read before (read receipts). */
	private void markRead() {
		List<String> ids = new ArrayList<String>();
		// Holds the conversation's monitor while walking its messages so code that also locks it
		// cannot change the list mid-loop.
		synchronized (conversation) {
			for (EMMessage message : conversation.getAllMessages()) {
				if (!message.isRead() && message.getDirect() == EMMessage.Direct.RECEIVE
						&& StringUtils.isNotEmpty(message.getServerMessageId())) {
					ids.add(message.getServerMessageId());
				}
			}
		}
		// The local unread count is reset for every type; receipts are sent only for user and
		// group chats.
		conversation.resetUnreadMsgCount();
		if (chatType != CommTypeUtils.APP) {
			LongConnection.getInstance().updateMsgStatus(ids, new EMCallBackTwo());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		// Saved on every pause; an empty box stores an empty draft, replacing an older one.
		conversation.setDraft(barBottom.getEditText().getText().toString());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the two registrations made in onCreate.
		unregisterReceiver(newMessageReceiver);
		unregisterReceiver(msgStatusReceiver);
		if (localWakeLock.isHeld()) {
			localWakeLock.release();
		}
		// Cleared only if no newer chat screen has taken the slot.
		if (activityInstance == this) {
			activityInstance = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves message picking, then closes the "more" panel, and only then leaves
		// the screen.
		if (adapter.isMoreOperate) {
			adapter.setIsMoreOperate(false);
		} else if (barBottom.isMoreShow()) {
			barBottom.hideMoreView();
		} else {
			super.onBackPressed();
		}
	}

	/** Saves the text message (with the group members picked by @) and sends it. */
	private void sendText(String content) {
		if (TextUtils.isEmpty(content)) {
			return;
		}
		// The @ list applies only to groups; it is cleared after every send so it is not reused
		// for the next message.
		String atInfo = chatType == CommTypeUtils.GROUP ? conversation.getSendAtListStr(content) : null;
		conversation.clearSendAt();
		barBottom.getEditText().setText("");
		sendBody(new TextMessageBody(content), atInfo);
	}

	/** Saves a message of this body in the conversation and sends it (files are uploaded first). */
	private void sendBody(MessageBody body, String atInfo) {
		final EMMessage message = EMMessage.createSendMessage();
		message.addBody(body);
		message.setTo(toChatObjId);
		if (atInfo != null) {
			message.setAtInfo(atInfo);
		}
		// Set before adding so the new row is drawn as in progress until the callback arrives.
		message.status = EMMessage.Status.INPROGRESS;
		conversation.addMessage(message, false);
		refreshToBottom();
		// The callbacks can run off the UI thread, which is why they redraw through refreshOnUi.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				message.status = EMMessage.Status.SUCCESS;
				EMMessageManager.getInstance().updateMessage(message);
				refreshOnUi();
			}

			@Override
			public void onError(int code, String error) {
				message.status = EMMessage.Status.FAIL;
				EMMessageManager.getInstance().updateMessage(message);
				showShortMsg(error);
				refreshOnUi();
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onTimeout(String mac) {
				// A timeout is handled as an error with code 0 and the timeout text.
				onError(0, getString(R.string.chat_send_timeout));
			}
		});
	}

	private void refreshOnUi() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.refresh();
			}
		});
	}

	private void refreshToBottom() {
		adapter.refresh();
		// Scrolls to the last row: with 5 rows, row 4 is selected.
		listView.setSelection(adapter.getCount() - 1);
	}

	public void refresh() {
		adapter.refresh();
	}

	/** Redraws the list keeping the row at position (or the last one) in view. */
	public void refresh(int position) {
		adapter.refresh();
		if (adapter.getCount() > 0) {
			// The position is clamped to the list: position 10 with 4 rows selects row 3.
			listView.setSelection(Math.min(position, adapter.getCount() - 1));
		}
	}

	public MessageAdapter getAdapter() {
		return adapter;
	}

	public String getToChatObjId() {
		return toChatObjId;
	}

	public String getToChatObjName() {
		return toChatObjName;
	}

	/** The bottom menu (share, collect, delete) of the picked messages. */
	public View getButtomMoreMenu() {
		return buttomMoreMenu;
	}

	public void setButtomEnable(boolean enable) {
		buttomMoreMenu.findViewById(R.id.btn_more_share).setEnabled(enable);
		buttomMoreMenu.findViewById(R.id.btn_more_fav).setEnabled(enable);
		buttomMoreMenu.findViewById(R.id.btn_more_del).setEnabled(enable);
	}

	/** The "playing through the earpiece" tip. */
	public View getModeTipView() {
		return modeTipView;
	}

	public void hideKeyboardAndOther() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
		barBottom.hideMoreView();
	}

	/** Shows a gif just added to the often-used pictures. */
	public void refreshGifPager() {
		barBottom.refreshGifPager();
	}

	/** Long press on a member's avatar: "@name " goes into the text and the member is remembered. */
	public void replyLongClick(String code) {
		if (chatType != CommTypeUtils.GROUP) {
			return;
		}
		// The bare user code is turned into a full user id to look up the nickname shown after
		// "@".
		String name = EMMessageUtils.getNickname(IDUtils.getFullId(code, IDUtils.IDType.TYPE_USER));
		conversation.addSendAt(code, name);
		TextView editText = barBottom.getEditText();
		editText.append("@" + name + " ");
	}

	/** The "more" panel (album, camera, file, card, location, hybrid text), the voice button and "@" in groups. */
	private void initMorePanel() {
		View panel = View.inflate(this, R.layout.chat_more_panel, null);
		int[] items = {R.id.chat_more_album, R.id.chat_more_camera, R.id.chat_more_file, R.id.chat_more_card,
				R.id.chat_more_location, R.id.chat_more_hybird, R.id.chat_recent_photo};
		// Every panel item shares this activity's onClick.
		for (int id : items) {
			panel.findViewById(id).setOnClickListener(this);
		}
		recentPhotoView = (ImageView) panel.findViewById(R.id.chat_recent_photo);
		barBottom.addMoreView(panel);
		barBottom.setOnFirstPhotoListner(new EditFrameView.OnFirstPhotoListener() {
			@Override
			public void onPhoto() {
				showRecentPhoto();
			}
		});
		barBottom.setOnPhotoDismissListner(new EditFrameView.OnPhotoDismissListener() {
			@Override
			public void onPhotoDismiss() {
				recentPhotoView.setVisibility(View.GONE);
			}
		});
		barBottom.setOnVoiceListener(new EditFrameView.OnVoiceListener() {
			@Override
			public boolean onVoice(View view, MotionEvent event) {
				return onVoiceTouch(event);
			}
		});
		barBottom.setOnTextChangeListener(new EditFrameView.OnTextChangeListener() {
			@Override
			public void onTextChange(CharSequence cs, int start, int before, int count) {
				// Fires only when exactly one character, an '@', was typed into a group chat;
				// pasting "@a" (count 2) does not open the member picker.
				if (chatType == CommTypeUtils.GROUP && count == 1 && cs.charAt(start) == '@') {
					startActivityForResult(new Intent(ChatActivity.this, ReplyChatActivity.class)
							.putExtra("groupId", IDUtils.getId(toChatObjId)), REQUEST_CODE_REPLY);
				}
			}
		});
	}

	/** Offers the album's newest picture once, to be sent through SendFirstPicActivity. */
	private void showRecentPhoto() {
		recentPhoto = ChatRecentPhoto.getThumbnail(getContentResolver());
		// Nothing is shown when there is no picture, it was already offered, or its file is gone.
		if (recentPhoto == null || recentPhoto.equals(offeredPhoto) || !new File(recentPhoto).exists()) {
			return;
		}
		offeredPhoto = recentPhoto;
		Uri uri = Uri.fromFile(new File(recentPhoto));
		ChatRecentPhoto.getBitmapSize(uri, getContentResolver());
		recentPhotoView.setImageBitmap(ChatRecentPhoto.getBitmap(uri, getContentResolver()));
		recentPhotoView.setVisibility(View.VISIBLE);
	}

	/** Press to record, release to send the voice message. */
	private boolean onVoiceTouch(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			try {
				voiceRecorder.startRecording(null, null, this);
			} catch (IllegalStateException e) {
				showShortMsg(getString(R.string.chat_voice_failed));
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// A positive length sends the clip; 0 means the recording was too short, and a
			// negative value means recording failed.
			int length = voiceRecorder.stopRecoding();
			if (length > 0) {
				sendBody(new VoiceMessageBody(new File(voiceRecorder.getVoiceFilePath()), length), null);
			} else {
				showShortMsg(getString(length == 0 ? R.string.chat_voice_too_short : R.string.chat_voice_failed));
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// A cancelled touch drops the recording without sending it.
			voiceRecorder.discardRecording();
		}
		return true;
	}

	private void sendImage(String path) {
		ImageMessageBody body = new ImageMessageBody(new File(path));
		// Whether to send the original comes from the picker's static isOrg flag.
		body.setOriginal(MultiImageSelectorFragment.isOrg);
		sendBody(body, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// These two cases use their own result codes, so they are handled before the RESULT_OK
		// check below.
		if (requestCode == REQUEST_CODE_FIRST_PIC && resultCode == RESULT_CODE_FIRST_PIC) {
			sendImage(recentPhoto);
		} else if (requestCode == REQUEST_CODE_REPLY && resultCode == ReplyChatActivity.res_code) {
			Bean user = JsonUtils.toBean(data.getStringExtra(ReplyChatActivity.USER));
			conversation.addSendAt(user.getStr("USER_CODE"), user.getStr("USER_NAME"));
			// Only the name goes into the text; the code is remembered through addSendAt.
			barBottom.getEditText().append(user.getStr("USER_NAME") + " ");
		}
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case REQUEST_CODE_RESEND:
				// a message in CREATE state is sent again when its row is drawn (BaseMsgUI)
				EMMessage failed = adapter.getItem(data.getIntExtra("position", -1));
				failed.status = EMMessage.Status.CREATE;
				adapter.refresh();
				break;
			case CameraHelper.RESULT_CODE_FROM_ALBUM:
				// Each selected picture is sent as a separate message.
				for (String path : CameraHelper.getMultiAlbumFilePath(this, data)) {
					sendImage(path);
				}
				break;
			case CameraHelper.RESULT_CODE_FROM_CAMERA:
				sendImage(CameraHelper.getCameraFilePath());
				break;
			case REQUEST_CODE_FILE:
				// The picked uri is resolved to a path; if that fails, nothing is sent.
				String path = UriUtils.getInstance().getImageAbsolutePath(this, data.getData());
				if (path != null) {
					sendBody(new NormalFileMessageBody(new File(path)), null);
				}
				break;
			case REQUEST_CODE_CARD:
				sendBody(new CardMsgBody(data.getStringExtra("message")), null);
				break;
			case REQUEST_CODE_HYBIRD:
				sendBody(new HybirdTextMsgBody(data.getStringExtra("message")), null);
				break;
			case REQUEST_CODE_LOCATION:
				// A missing latitude or longitude reads as 0.
				sendBody(new LocationMessageBody(data.getStringExtra(ChoosePositionActivity.KEY_ADDRESS),
						data.getDoubleExtra(ChoosePositionActivity.KEY_LATITUDE, 0),
						data.getDoubleExtra(ChoosePositionActivity.KEY_LONGITUDE, 0),
						data.getStringExtra(GaoDeMapActivity.name)), null);
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.chat_more_album:
				// Allows up to 9 pictures in one pick.
				CameraHelper.openAlbumMulti(this, 9);
				break;
			case R.id.chat_more_camera:
				CameraHelper.openCamera(this);
				break;
			case R.id.chat_more_file:
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(pick, REQUEST_CODE_FILE);
				break;
			case R.id.chat_more_card:
				startActivityForResult(new Intent(this, ContactCardActivity.class), REQUEST_CODE_CARD);
				break;
			case R.id.chat_more_location:
				startActivityForResult(new Intent(this, ChoosePositionActivity.class), REQUEST_CODE_LOCATION);
				break;
			case R.id.chat_more_hybird:
				startActivityForResult(new Intent(this, HybirdtextSendActivity.class), REQUEST_CODE_HYBIRD);
				break;
			case R.id.chat_recent_photo:
				recentPhotoView.setVisibility(View.GONE);
				// The thumbnail is hidden, and SendFirstPicActivity confirms before the picture is
				// sent.
				startActivityForResult(new Intent(this, SendFirstPicActivity.class).putExtra("first_pic", recentPhoto),
						REQUEST_CODE_FIRST_PIC);
				break;
			case R.id.btn_video:
				startVideoCall();
				break;
			case R.id.right_image:
				openChatDetail();
				break;
			case R.id.enter_record:
				// Leaves message-picking mode.
				adapter.setIsMoreOperate(false);
				break;
			default:
				break;
		}
	}

	/** User chat: the user's details of this chat; group chat: the group's details. */
	private void openChatDetail() {
		String code = IDUtils.getId(toChatObjId);
		// App chats open nothing.
		if (chatType == CommTypeUtils.USER) {
			startActivity(new Intent(this, UserChatDetilActivity.class).putExtra("userId", code)
					.putExtra("toChatObjId", toChatObjId));
		} else if (chatType == CommTypeUtils.GROUP) {
			startActivity(new Intent(this, GroupDetailsActivity.class).putExtra("groupId", code)
					.putExtra("toChatObjId", toChatObjId));
		}
	}

	/** A video call with the user, or a video meeting with the members of the group. */
	private void startVideoCall() {
		// The loading dialog is closed in each success and error callback.
		showLoadingDlg("");
		if (chatType == CommTypeUtils.USER) {
			MeetingManager.getP2PServer(new CmdCallback() {
				@Override
				public void onSuccess(final OutBean outBean) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cancelLoadingDlg();
							// The one-to-one call uses the server_url returned in the reply's
							// data.
							String serverUrl = ((Bean) outBean.getData()).getStr("server_url");
							MeetingHelper.startUserCall(ChatActivity.this, serverUrl, IDUtils.getId(toChatObjId), true,
									CALL_TYPE_VIDEO, null);
						}
					});
				}

				@Override
				public void onError(OutBean outBean) {
					cancelLoadingDlg();
					showShortMsg(outBean.getRealErrorMsg());
				}
			});
		} else if (chatType == CommTypeUtils.GROUP) {
			EMGroup group = EMGroupManager.getGroup(IDUtils.getId(toChatObjId));
			StringBuilder userIds = new StringBuilder();
			if (group != null) {
				// Joins member codes with commas: members a, b and c give "a,b,c". An unknown
				// group gives an empty string.
				for (GroupMember member : group.getMembers()) {
					if (userIds.length() > 0) {
						userIds.append(",");
					}
					userIds.append(member.getCode());
				}
			}
			MeetingManager.getRoomId(userIds.toString(), CALL_TYPE_VIDEO_MEETING, new CmdCallback() {
				@Override
				public void onSuccess(final OutBean outBean) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cancelLoadingDlg();
							// The room's server, id and password and the user list all come from
							// the reply's _DATA_ bean.
							Bean data = outBean.getBean("_DATA_");
							Bean room = data.getBean("conference");
							MeetingHelper.startGroupCall(ChatActivity.this, room.getStr("serverUrl"), room.getStr("roomId"),
									room.getStr("passWord"), IDUtils.getId(toChatObjId), REQUEST_CODE_VIDEO,
									data.getList("users"), room.getInt("conferenceType"));
						}
					});
				}

				@Override
				public void onError(OutBean outBean) {
					cancelLoadingDlg();
					showShortMsg(outBean.getRealErrorMsg());
				}
			});
		}
	}
}
