/*
 * Renders a chat row for a file message, showing its name, size, type icon and whether a local
 * copy exists. For sent messages it also shows the send state. Tapping the row opens a document
 * preview page on the HTTP server. For sent rows, getView switches on the message status. SUCCESS
 * and FAIL set the indicators directly. INPROGRESS starts a 500 ms polling Timer, at most one per
 * message id, kept in the body's timers map. Any other status calls sendFileMessage, which moves
 * the message from CREATE to INPROGRESS under a lock and updates the views from the send
 * callbacks.
 */
package com.melmeza.cochat.bodyui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmeza.base.callback.EMCallBack;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.TextFormater;
import com.melmeza.cochat.ui.activity.ChatActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.body.NormalFileMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageManager;
import com.melmeza.function.jobTask.TaskUtils;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class NormalFileMsgUI extends BaseMsgUI {

	private static final String TAG = "NormalFileMsgUIUtil";

	public static View getView(final ChatActivity activity, View convertView, final int position, final NormalFileMessageBody messageBody) {

		// Because holder starts as null, the branch below always runs. The convertView passed in
		// is replaced by a fresh received or sent layout, and no row is reused.
		Holder holder = null;

		if(holder == null) {
			if (messageBody.isReceived())
				convertView = View.inflate(activity, R.layout.row_received_file, null);
			else
				convertView = View.inflate(activity, R.layout.row_sent_file, null);
			holder = new Holder();
			holder.isReceived = messageBody.isReceived();
			holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.head_iv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			holder.newmessage = (TextView) convertView.findViewById(R.id.old_message);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
			holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
			holder.tv = (TextView) convertView.findViewById(R.id.percentage);
			holder.tv_ack = (TextView) convertView.findViewById(R.id.tv_ack);
			holder.tv_file_name = (TextView) convertView.findViewById(R.id.tv_file_name);
			holder.tv_file_size = (TextView) convertView.findViewById(R.id.tv_file_size);
			holder.tv_file_download_state =(TextView) convertView.findViewById(R.id.tv_file_state);
			holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_file_container);
			holder.fileImg = (ImageView) convertView.findViewById(R.id.fileImg);
			holder.more_select_box = (ImageView) convertView.findViewById(R.id.more_select_box);
			convertView.setTag(holder);
		}

		holder._PK_ = messageBody.getEMMessage().getMsgId();
		showBaseInfo(activity,holder, position, holder.nicknameView, holder.head_iv, holder.timestamp, messageBody);

		holder.tv_file_name.setText(messageBody.getFileName());
		holder.tv_file_size.setText(TextFormater.getDataSize(messageBody.getFileSize()));
		// The icon is looked up by file suffix in TaskUtils.fileType; a suffix with no entry gets
		// the generic unknown-file icon.
		String suffix = FileUtils.getFileSuffix(messageBody.getFileName());
		if(TaskUtils.fileType.isNotEmpty(suffix)){
			holder.fileImg.setImageResource(TaskUtils.fileType.getInt(suffix));
		}else{
			holder.fileImg.setImageResource(R.drawable.app_attach_file_icon_unknow);
		}


		// localPath starts as the body's stored local URL. When a remote file id exists, it is
		// replaced by a path derived from that id and the chat target, and the new path is written
		// back to the body.
		messageBody.localPath = messageBody.getLocalUrl();

		if(!TextUtils.isEmpty(messageBody.getRemoteUrl())){
			messageBody.localPath = FileUtils.getLocalFilePathFromFileId(messageBody.getRemoteUrl(),activity.getToChatObjId());
			messageBody.setLocalUrl(messageBody.localPath);
		}

		EMLog.d("NormalFileMessageBody-filePath", messageBody.localPath);
		// Whether this file exists on disk decides between the downloaded and not-downloaded
		// labels below.
		File localFile = new File(messageBody.localPath);
		holder.ll_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fileId = messageBody.remoteUrl;
				String fileName = messageBody.getFileName();
				// The preview address is the server root followed by docview/, the file id and
				// /index.html. For example, file id abc gives <server>docview/abc/index.html.
				String url = ServiceContext.getHttpServer() + "docview/"+fileId+"/index.html";//地址
				OpenUrlUtils.open(activity, WebviewParam.toParam(fileName, url, null, 3,true));
			}
		});

		setOnLongClickListener(activity, holder.ll_container, position, messageBody);

		String downloadStr = activity.getResources().getString(com.melmeza.base.R.string.Have_downloaded);
		String notDownloadStr = activity.getResources().getString(com.melmeza.base.R.string.Did_not_download);

		if(localFile.exists()){//实体文件有
			holder.tv_file_download_state.setText(downloadStr);
		}else{//实体文件无
			holder.tv_file_download_state.setText(notDownloadStr);
		}

		EMMessage message = messageBody.getEMMessage();
		// Received rows end here; the status indicators and the ack view are handled only for sent
		// messages.
		if (messageBody.isReceived()) {
			return convertView;
		}

		switch (message.status) {
			case SUCCESS:// 发送成功
				holder.pb.setVisibility(View.INVISIBLE);
				holder.tv.setVisibility(View.INVISIBLE);
				holder.staus_iv.setVisibility(View.INVISIBLE);
				break;
			case FAIL:// 发送失败
				holder.pb.setVisibility(View.INVISIBLE);
				holder.tv.setVisibility(View.INVISIBLE);
				holder.staus_iv.setVisibility(View.VISIBLE);
				break;

			case INPROGRESS:// 发送中
				// Only one polling timer is kept per message id. A later bind of the same message
				// returns here, before showTvAck, and leaves the views to the existing timer.
				if(messageBody.getTimers().containsKey(message.getMsgId())) {
					return convertView;
				}
				// The Timer runs on its own thread starting at once and then every 500 ms, so each
				// tick posts its view changes through runOnUiThread.
				final Timer timer = new Timer();
				messageBody.getTimers().put(message.getMsgId(), timer);
				// holder is reassigned above, so a final copy is needed for the anonymous classes
				// to capture it.
				final Holder finalHolder = holder;
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 更新界面
								finalHolder.pb.setVisibility(View.VISIBLE);
								finalHolder.tv.setVisibility(View.VISIBLE);
								// Re-reads the message's progress and status on every tick. The
								// timer stops itself once the status becomes SUCCESS or FAIL; on
								// FAIL it also shows the error icon and a toast.
								finalHolder.tv.setText(message.progress + "%");
								if (message.status == EMMessage.Status.SUCCESS) {
									finalHolder.pb.setVisibility(View.INVISIBLE);
									finalHolder.tv.setVisibility(View.INVISIBLE);
									timer.cancel();
								} else if (message.status == EMMessage.Status.FAIL) {
									finalHolder.pb.setVisibility(View.INVISIBLE);
									finalHolder.tv.setVisibility(View.INVISIBLE);
									finalHolder.staus_iv.setVisibility(View.VISIBLE);
									activity.showShortMsg(activity.getString(com.melmeza.base.R.string.send_fail)
											+ activity.getString(R.string.connect_failuer_toast));
									timer.cancel();
								}
							}
						});
					}
				}, 0, 500);
				break;
			default:
				// Covers every remaining status, including CREATE; sendFileMessage starts a send
				// only when the status is still CREATE.
				sendFileMessage(activity, holder.tv, holder.pb, holder.staus_iv, messageBody);
				break;
		}

		if (holder.tv_ack != null) {
			showTvAck(activity, holder.tv_ack, messageBody);
		}

		return convertView;
	}



	/**
	 * Starts sending the file and updates the progress text, spinner and status icon from the send
	 * callbacks, posting each change to the UI thread.
	 */
	private static void sendFileMessage(final ChatActivity activity, final TextView tv, final ProgressBar pb, final ImageView staus_iv,
										final NormalFileMessageBody messageBody) {

		try {
			// Shows the sending state at 0% before the status check, so these views change even
			// when the method returns early.
			staus_iv.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
			tv.setText("0%");

			final EMMessage msg = messageBody.getEMMessage();

			// The check and the switch to INPROGRESS happen under the message's lock, so two binds
			// of the same message cannot both start a send; any status other than CREATE returns
			// here.
			synchronized (msg) {
				if(msg.status != EMMessage.Status.CREATE) {
					return;
				}
				msg.status = EMMessage.Status.INPROGRESS;
			}

			EMChatManager.getInstance().sendMessage(msg, new EMCallBack() {

				@Override
				public void onSuccess() {
					// Marks the message sent and saves it. The conversation is re-sorted before
					// the activity refreshes its list.
					msg.status = EMMessage.Status.SUCCESS;
					// update message
					EMMessageManager.getInstance().updateMessage(msg);
					EMConversationManager.getInstance().getConversation(msg.getConversationChatter()).sort();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pb.setVisibility(View.INVISIBLE);
							tv.setVisibility(View.INVISIBLE);
							activity.refresh();
						}
					});
				}

				@Override
				public void onTimeout(String detail) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pb.setVisibility(View.INVISIBLE);
							tv.setVisibility(View.INVISIBLE);
							staus_iv.setVisibility(View.VISIBLE);
						}
					});
					// The status is not changed here; after hiding progress and showing the error
					// icon, the base onTimeout is called.
					super.onTimeout(detail);
				}

				@Override
				public void onError(int code, String error) {
					// The status is set to FAIL before the UI update, so a polling timer sees it
					// on its next tick.
					msg.status = EMMessage.Status.FAIL;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pb.setVisibility(View.INVISIBLE);
							tv.setVisibility(View.INVISIBLE);
							staus_iv.setVisibility(View.VISIBLE);
							activity.showLongMsg(activity.getString(com.melmeza.base.R.string.send_fail)
									+ activity.getString(R.string.connect_failuer_toast));
						}
					});
				}

				@Override
				public void onProgress(final int progress, String status) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// progress is declared final so the posted Runnable can show the value
							// from this callback.
							tv.setText(progress + "%");
						}
					});
				}
			});

		} catch (Exception e) {
			// Any exception thrown while setting up or starting the send is logged and not
			// rethrown.
			EMLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Adds the file-specific views to the shared message holder: tv shows the percentage and
	 * ll_container receives taps and long presses.
	 */
	public static class Holder extends BaseMsgUI.MessageHolder {
		public TextView tv;
		public TextView tv_file_name;
		public TextView tv_file_size;
		public TextView tv_file_download_state;
		public LinearLayout ll_container;
		public ImageView fileImg;

	}
}
