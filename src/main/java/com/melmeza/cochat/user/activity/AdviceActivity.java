/*
 * Screen for writing an opinion as text plus optional voice clips, fed by a serializable map in
 * the launching intent ("parambean") holding the existing content, placeholder, server and upload
 * URLs, a common-opinion list and already uploaded files. A press-and-hold button in a popup
 * records through VoiceRecorder, and a clip with positive length is uploaded. Each successful
 * upload is appended to listBeanSounds, and listHander then adds a playable row to the sounds
 * layout. Deleting rows or clearing collects original file IDs in ids. Saving hands content, new
 * files and deleted IDs to DisplayMindInputDialogPlugin and finishes; back asks for confirmation
 * once anything changed.
 */
package com.melmeza.cochat.user.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.Selection;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.adapter.VoicePlayClickListener;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.webview.plugin.DisplayMindInputDialogPlugin;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.utils.CommonUtils;
import com.melmeza.function.utils.VoiceRecorder;
import com.melmeza.function.widget.CommonMenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/*******************************************************************************
 * 用户意见
 ******************************************************************************/
public class AdviceActivity extends BaseActivity {
	/**
	 * Found inside the popup view on the first tap of the sounds button, so this and recordingHint
	 * stay null until then.
	 */
	private View recordingContainer;
	private TextView recordingHint;
	private VoiceRecorder voiceRecorder;
	private PowerManager.WakeLock wakeLock;
	private LinearLayout layout;
	/**
	 * Files uploaded in this session, in upload order; listHander reads the last element to build
	 * the newest row, and saving sends the list as newFiles.
	 */
	private List<Bean> listBeanSounds = new ArrayList<Bean>();
	private MediaPlayer mediaPlayer;
	private ImageView voice;  //音频的图标
	private AnimationDrawable voiceAnimation;
	/**
	 * Files the screen was opened with; a long-press delete adds an ID to ids only for files in
	 * this list.
	 */
	private List<Bean> fileList;
	private PopupWindow pop;
	private View vo;
	/**
	 * Static, so the playback base URL outlives this instance and is seen by later ones; onCreate
	 * overwrites it only when serverUrl is non-empty.
	 */
	private static String fileUrl = "";
	private List<String> ids = new ArrayList<String>();  //删除的文件IDs
	private EditText edit;
	/**
	 * Parsed from the intent extra in onCreate; upload later re-reads its uploadUrl and serverUrl.
	 */
	private Bean bean1 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		setBarTitle(com.melmeza.base.R.string.advice);
		setBarRightText(getResources().getString(com.melmeza.base.R.string.save),listener);
		edit = (EditText)findViewById(R.id.feed_edit);
		// The extra map is turned into JSON and back into a Bean so the getStr and getList
		// accessors can be used on it.
		String json = JsonUtils.toJson((HashMap<String, Object>) getIntent().getSerializableExtra("parambean"));
		try {
			JSONObject object = new JSONObject(json);
			bean1 = JsonUtils.toBean(object);
		} catch (Exception e1) {
			showShortMsg("数据转换错误");
		}
		if(StringUtils.isNotEmpty(bean1.getStr("serverUrl"))){
			fileUrl = bean1.getStr("serverUrl");
		}

		if (StringUtils.isNotEmpty(bean1.getStr("content"))) { // 修改
			edit.setText(bean1.getStr("content"));
		} else {
            edit.setHint(bean1.getStr("placeholder"));
		}
		// Snapshot of the starting text; back compares the current text with it to decide whether
		// the user edited anything.
		editText = edit.getText().toString();

		// Final so both list buttons below can launch the same list; both use request code 21,
		// whose result onActivityResult writes into the edit box.
		final List<Bean> listBean = bean1.getList("customMindList");

		findViewById(R.id.changyong).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listBean.isEmpty()){
					ToastUtils.shortMsg("没有常用意见");
					return;
				}
		    		Bean param = new Bean();
			        param.put("list",listBean);
					Intent intent = new Intent(AdviceActivity.this, CommonActivity.class);
					intent.putExtra("list",param);
					AdviceActivity.this.startActivityForResult(intent, 21);
				}

		});

		findViewById(R.id.sounds).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup and its views are built once and reused; a tap while it is showing
				// dismisses it instead.
				if(pop == null){
					vo = View.inflate(AdviceActivity.this, R.layout.voice, null);
					ImageView voice = (ImageView)vo.findViewById(R.id.lu_voice);
					voice.setOnTouchListener(new PressToSpeakListen());
					recordingContainer = vo.findViewById(R.id.recording_container1);
					recordingHint = (TextView) vo.findViewById(R.id.recording_hint);
					pop = new PopupWindow(vo, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,false);
					pop.setBackgroundDrawable(new ColorDrawable(0x0));
					pop.setOutsideTouchable(true);
					pop.setFocusable(true);
					pop.setAnimationStyle(R.style.datetimeDialog);
				}
				if (!pop.isShowing()) {
					pop.showAtLocation((View) findViewById(R.id.pp), Gravity.BOTTOM, 0, 0);
					// Hides the keyboard after showing the popup so it does not cover the record
					// button.
					closeInputMethod();
				} else {
					pop.dismiss();
				}
			}
		});
		// micImageHandler ignores every message it gets, so no recording level is shown.
		voiceRecorder = new VoiceRecorder(micImageHandler);
		// Acquired when a recording starts and released on release, timeout or failure, keeping
		// the screen on while recording.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"demo");

		layout = (LinearLayout)findViewById(R.id.sounds_layout);
		fileList = bean1.getList("files");
		// One row per file the screen was opened with; rows are appended after the child already
		// at index 0.
		for(Bean soundFileBean : fileList){
			createView(soundFileBean);
		}

		findViewById(R.id.btn_save_message).setOnClickListener(listener);

		findViewById(R.id.btn_clear_messages).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText)findViewById(R.id.feed_edit)).setText("");
				// Index 0 is kept, so only the rows added by createView, from index 1 on, are
				// removed.
				layout.removeViews(1, layout.getChildCount()-1);  //移除所有录音视图
				// ids is rebuilt from scratch so each original file is listed once, including ones
				// already deleted by long press; session uploads are simply dropped. The bean
				// built below is only logged, and the result is produced later by createBean.
				ids.clear();
				for(Bean fileBean : fileList){
					ids.add(fileBean.getId());
				}
				listBeanSounds.clear();
				Bean bean = new Bean();
				bean.set("content",((EditText)findViewById(R.id.feed_edit)).getText().toString());
				bean.set("newFiles",listBeanSounds);
				bean.set("delFileIds",ids);
				EMLog.i("data", bean.toString());
			}
		});

		/*
		 * 意见列表
		 */
		findViewById(R.id.yijianlieb).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Bean param = new Bean();
		        param.put("list",listBean);
				Intent intent = new Intent(AdviceActivity.this, CommonActivity.class);
				intent.putExtra("list",param);
				AdviceActivity.this.startActivityForResult(intent, 21);
			}
		});
	}


	/**
	 * 关闭键盘事件
	 */
	public void closeInputMethod(){
		InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isOpen = imm.isActive();
		// Hides the keyboard only when the input method reports active and some view has focus
		// with a window token.
		if(isOpen && getCurrentFocus() != null){
			//isOpen若返回true，则表示输入法打开
			IBinder binder = getCurrentFocus().getWindowToken();
			if(binder != null){
				imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	@Override
	public void back(View view) {
		// Leaves at once only with no deletions, no uploads and text equal to the snapshot;
		// otherwise confirming the dialog finishes without saving.
		if(ids.size()<=0 && listBeanSounds.size()<=0 && editText.equals(edit.getText().toString())){
			finish();
		}else{
			final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
			dialog.setConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
		}).setContentText("确定要取消操作吗?");
		}
	}

	/**
	 * Shared by the title bar's save text and the save button.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			createBean();
		}
	};

	/**
	 * 将输入的内容传送到前段接口，并退出页面返回修改页面
	 */
	private void createBean(){
		Bean bean = new Bean();
		bean.set("content",edit.getText().toString());
		bean.set("newFiles",listBeanSounds);
		bean.set("delFileIds",ids);
		EMLog.i("data", bean.toString());
		// The result goes to the plugin's shared instance rather than through an activity result,
		// under the keys content, newFiles and delFileIds.
		DisplayMindInputDialogPlugin.instance().setResult(bean);
		finish();
	}

	private String editText = "";


	/**
	 * 创建一个音频图标视图
	 * @param fileBean 上传服务器返回的对象
	 */
	private void createView(final Bean fileBean){
		final View soundsView = View.inflate(this, R.layout.row_sent_voice, null);
		LinearLayout parent = (LinearLayout)soundsView.findViewById(R.id.iv_voice_parent);
		ViewGroup.LayoutParams lp = parent.getLayoutParams();
		// Integer.parseInt throws when FILE_SIZE is missing or not a number; width/500 is the step
		// count for getRenderWidth, e.g. 7500 gives 15.
		int width = Integer.parseInt(fileBean.getStr("FILE_SIZE"));
		lp.width = getRenderWidth(AdviceActivity.this,width/500);
		parent.setLayoutParams(lp);

		ImageView icon = (ImageView)soundsView.findViewById(R.id.iv_userhead) ;
		// The head icon always shows the logged-in user, and tapping it opens that user's detail
		// page.
		final String code = EMSessionManager.getLoginInfo().getCode();
		String uri=ImagebaseUtils.getUserIconUrl(code);
		ImageLoaderService.getInstance().displayImage(uri,icon,ImagebaseUtils.getUserImageOptions(EMSessionManager.getUserName(), icon,BuildConfig.userImageOptionsShowtextNum.intValue()), ImageLoaderParam.getIconImageParam());
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AdviceActivity.this, UserDetailActivity.class).putExtra("userId",code);
				startActivity(intent);
			}
		});
		
		final ImageView imageView = (ImageView) soundsView.findViewById(R.id.iv_voice);
		// The tag holds the file ID, which playAndAnimation appends to the server URL to build the
		// address it streams from.
		imageView.setTag(fileBean.getId());
		soundsView.findViewById(R.id.iv_voice_parent).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playAndAnimation(imageView);
				}
		});

		/**
		 * 长按删除
		 */
		soundsView.findViewById(R.id.iv_voice_parent).setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				List<CommonMenuItem> list = new ArrayList<CommonMenuItem>();
				list.add(CommonMenuItem.create("DETELE", getResources().getString(com.melmeza.base.R.string.DETELE)));
				final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(AdviceActivity.this, list);
				commonMenuDialog.itemClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						commonMenuDialog.dismiss();
						CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
						if ("DETELE".equals(menuItem.getCode())) {
							int i = layout.indexOfChild(soundsView);  //即将移除图标的顺序
							layout.removeView(soundsView);
							// Dropping the bean from listBeanSounds removes a session upload from
							// newFiles, while only originally loaded files are recorded in ids for
							// deletion.
							listBeanSounds.remove(fileBean);
							if(fileList != null && fileList.contains(fileBean)){
								ids.add(fileBean.getId());
							}
						}
					}
				});
				return true;
			}
		});

		soundsView.findViewById(R.id.more_select_box).setVisibility(View.INVISIBLE);
		layout.addView(soundsView);
	}


	/**
	 * Piecewise linear width in dp: 28 up to s=2, then 3 per step to 10, 2.5 per step to 20, 2 to
	 * 30, 1.5 to 40 and 1 beyond, converted to pixels at the end. Example: s=15 gives 28 + 8*3 +
	 * 5*2.5 = 64.5, truncated to 64 dp; s=50 gives 122 dp.
	 */
	public static int getRenderWidth(Context context,int s){
		int value = 0;
		int min_width = 28;
		float[] ls = { 3f, 2.5f, 2f, 1.5f };
		if (s <= 2){
			value = min_width;
		} else if (s < 10){
			value = (int) (min_width + ((s - 2) * ls[0]));
		} else if (s < 20){
			value = (int) (min_width + (8 * ls[0]) + ((s - 10) * ls[1]));
		} else if (s < 30){
			value = (int) (min_width + (8 * ls[0]) + (10 * ls[1]) + ((s - 20) * ls[2]));
		} else if (s < 40){
			value = (int) (min_width + (8 * ls[0]) + (10 * ls[1]) + (10 * ls[2]) + ((s - 30) * ls[3]));
		} else {
			value = (int) (min_width + (8 * ls[0]) + (10 * ls[1]) + (10 * ls[2]) + (10 * ls[3]) + (s - 40));
		}

		return MomentsUtils.dip2px(context, value);
	}

	/**
	 * 播放录音语音并带有动画  通过修改图片资源来改变动画
	 * @param voiceIconView
	 */
	private void playAndAnimation(ImageView voiceIconView) {
		// The null path is taken by the completion listener to stop the animation and reset the
		// icon, and needs a play that has already set voice and voiceAnimation.
		if (voiceIconView == null) {
			voiceAnimation.stop();
			voice.setImageResource(R.drawable.chatto_voice_playing);
			return;
		}
		// Resets the previous icon and stops any running clip, so only one clip plays at a time.
		if (voice != null) {
			voice.setImageResource(R.drawable.chatto_voice_playing);
		}
		if (voiceAnimation != null && voiceAnimation.isRunning()){
			voiceAnimation.stop();
			mediaPlayer.stop();
		}
		voice = voiceIconView;
		voiceIconView.setImageResource(R.drawable.voice_to_icon);
		// The cast requires voice_to_icon to be an animation-list drawable.
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		// A stored headphone-mode value of "2" plays through the speaker on the ring stream; any
		// other value uses the earpiece in call mode.
		if (KeyValueMgr.getValue(KeyValueMgr.HEAD_PHONE_MODEL).equals("2")) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			try {
				String[] commandLines = {"input keyevent 25"};
				Runtime runtime = Runtime.getRuntime();
				Process proc = runtime.exec(commandLines[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			audioManager.setSpeakerphoneOn(false);// 关闭扬声器
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}

		try {
			// With no server URL a message is shown and nothing plays; the fallback base stored
			// here only applies from the next tap on.
			if(StringUtils.isEmpty(fileUrl)){
				showShortMsg("servUrl为空");
				fileUrl = "http://172.16.0.1:81/";
				return;
			}
			// Joins base and "file/" with exactly one slash between them, then appends the file ID
			// from the view's tag.
			if(fileUrl.endsWith("/")){
				mediaPlayer.setDataSource(fileUrl + "file/" + voiceIconView.getTag().toString());
			}else{
				mediaPlayer.setDataSource(fileUrl + "/file/" + voiceIconView.getTag().toString());
			}


			mediaPlayer.prepare();
			// On completion the player is released and nulled, the audio mode goes back to normal,
			// and the null call resets the icon.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mediaPlayer.release();
					mediaPlayer = null;
					audioManager.setMode(AudioManager.MODE_NORMAL);
					playAndAnimation(null);
				}
			});
			mediaPlayer.start();
			try {
				String[] commandLines = {"input keyevent 24"};
				Runtime runtime = Runtime.getRuntime();
				Process proc = runtime.exec(commandLines[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {

		}
	}


	/**
	 * 上传录音文件
	 * @param path  本地文件的位置
	 * @param length 文件的时长
	 */
	private void upload(String path,int length){
		Bean bean = new Bean();
		// The query of uploadUrl becomes form fields: the text after the first "?" is split on
		// "&", and each pair splits at its first "=", so "?a=1&b=x=y" yields a=1 and b=x=y. With
		// no "?", indexOf gives -1 and the whole string is parsed; a pair without "=" throws here,
		// outside the try, up to doVoiceSuccess.
		String[] ss = bean1.getStr("uploadUrl").substring(bean1.getStr("uploadUrl").indexOf("?") + 1).split("&");
		for (String s : ss) {
			String key = s.substring(0, s.indexOf("="));
			String value = s.substring(s.indexOf("=") + 1);
			bean.put(key, value);
		}
		// The recorder's reported length, sent as a string.
		bean.put("voiceLength",""+length);

		try {
			EMLog.d("FeedbackActivity", "====start upload---->");
			String cookies = getIntent().getStringExtra("Cookies");
			String url = "";
			// Same single-slash join of the server base and "file/" as in playback.
			if(bean1.getStr("serverUrl").endsWith("/")){
				url = bean1.getStr("serverUrl") + "file/";
			}else{
				url = bean1.getStr("serverUrl") + "/file/";
			}
			ShortConnection.uploadToOtherSys(url, path, bean, cookies,
					new HttpPostProgressHandler() {
						@Override
						public void onProgress(long percent) {
					}
						@Override
						public void onSuccess(OutBean outBean) {
					// Only the first returned file is used; it is tagged with FILE_CAT MIND_SOUNDS
					// before being appended.
					List<Bean> list = outBean.getDataList();
					if(list == null || list.size() == 0){
						return;
					}
					Bean fileBean = list.get(0);
					EMLog.i("feedbackActivity", "成功"+fileBean.getId());
					fileBean.set("FILE_CAT","MIND_SOUNDS");
					listBeanSounds.add(fileBean);
					// Row creation is posted through listHander, built with the activity on the
					// main thread, so the view is added there whatever thread this callback runs
					// on.
					Message message = new Message();
					listHander.sendMessage(message);

				}
						@Override
						public void onError(OutBean outBean) {
					EMLog.i("feedbackActivity", outBean.toString());
				}
			});
		} catch (Exception e) {
			EMLog.e("feedbackActivity",e.getMessage(),e);
		}
	}

	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {}
	};

	/**
	 * One entry per accepted clip, each being the same shared VoiceRecorder instance.
	 */
	List<VoiceRecorder> listVoice = new ArrayList<VoiceRecorder>();
	/**
	 * Set when the 60-second recording limit fires; onTouch then ignores further touches.
	 */
	private boolean isTimeout = false;
	private Timer timer;
	/**
	 * Down starts recording and a 60-second timer, moving above the button switches the hint to
	 * release-to-cancel, up either discards or finishes and uploads, and any other action discards
	 * the recording.
	 */
	class PressToSpeakListen implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touches are ignored while the popup exists but is hidden.
			if(pop != null && !pop.isShowing()){
				return false;
			}
			if(isTimeout){
				return false;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				TextView tv = (TextView)vo.findViewById(R.id.hint_text);
				tv.setText("松手发送");
				if (!CommonUtils.isExitsSdcard()) {// 判断是否有SD卡
					String st4 = getResources().getString(com.melmeza.base.R.string.Send_voice_need_sdcard_support);
					ToastUtils.shortMsg(st4);
					return false;
				}
				try {
					v.setPressed(true);
					wakeLock.acquire();
					// Stops any chat voice playback elsewhere in the app before recording starts.
					if (VoicePlayClickListener.isPlaying)
						VoicePlayClickListener.currentPlayListener.stopPlayVoice();
					recordingContainer.setVisibility(View.VISIBLE);
					recordingHint.setText(getString(com.melmeza.base.R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					voiceRecorder.startRecording(null, "",getApplicationContext());

					// Daemon timer whose task runs off the UI thread, so it posts to the UI thread
					// to hide the recording view, release the lock and finish the clip, capping a
					// recording at 60 seconds.
					timer = new Timer(true);
					TimerTask tt = new TimerTask(){
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									isTimeout = true;
									recordingContainer.setVisibility(View.INVISIBLE);
									if (wakeLock.isHeld())
										wakeLock.release();
									doVoiceSuccess();
								}
							});
				        }
			        };
					timer.schedule(tt,60*1000);//60s后执行
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (wakeLock.isHeld())
						wakeLock.release();
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();
					recordingContainer.setVisibility(View.INVISIBLE);
					ToastUtils.shortMsg(com.melmeza.base.R.string.recoding_fail);
					return false;
				}

				return true;
			case MotionEvent.ACTION_UP: {
				// Cancelling before the timer fires keeps doVoiceSuccess from running twice for
				// the same clip.
				if (timer != null)
					timer.cancel();
				TextView tv1 = (TextView)vo.findViewById(R.id.hint_text);
				tv1.setText("长按说话");
				v.setPressed(false);
				recordingContainer.setVisibility(View.INVISIBLE);
				if (wakeLock.isHeld())
					wakeLock.release();
				// The y coordinate is relative to the button, so a negative value means the finger
				// slid above it.
				if (event.getY() < 0) {
					// discard the recorded audio.
					voiceRecorder.discardRecording();
					pop.dismiss();
				}else{
					doVoiceSuccess();
				}
				return true;
			}
			case MotionEvent.ACTION_MOVE:
				if (event.getY() < 0) {
					recordingHint.setText(getString(com.melmeza.base.R.string.release_to_cancel));
					recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
				} else {
					recordingHint.setText(getString(com.melmeza.base.R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			default:
				if (timer != null)
					timer.cancel();
				recordingContainer.setVisibility(View.INVISIBLE);
				if (voiceRecorder != null)
					voiceRecorder.discardRecording();
				return false;
			}
		}

	}


	/**
	 * 停止录音，录音有效时上传到服务端
	 */
	private void doVoiceSuccess(){
		// Returns at once when the popup is absent or hidden, with no upload.
		if(pop == null || !pop.isShowing()){
			return;
		}
		String st1 = getResources().getString(com.melmeza.base.R.string.Recording_without_permission);
		String st2 = getResources().getString(com.melmeza.base.R.string.The_recording_time_is_too_short);
		String st3 = getResources().getString(com.melmeza.base.R.string.send_failure_please);
		try {
			int length = voiceRecorder.stopRecoding();  //声音长度
			// A positive length uploads the file; -1011 shows the no-permission message, and zero
			// or other values the too-short message. Exceptions from stopping or upload show the
			// send-failure message.
			if (length > 0) {
				ToastUtils.shortMsg("成功");
				listVoice.add(voiceRecorder);
				upload(voiceRecorder.getVoiceFilePath(),length);
			} else if (length == -1011) {
				ToastUtils.shortMsg(st1);
			} else {
				ToastUtils.shortMsg(st2);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.shortMsg(st3);
		}
	}
	private Handler listHander = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Each message stands for one successful upload, so the newest file is the last
			// element; the popup closes after its row is added.
			Bean fileBean = listBeanSounds.get(listBeanSounds.size()-1);
			createView(fileBean);
			if(pop != null && pop.isShowing()){
				pop.dismiss();
			}
		}
	};
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; the text under MIND_CONTENT replaces the whole edit box and
		// the cursor moves to its end.
		if(resultCode == Activity.RESULT_OK ){
			@SuppressWarnings("unchecked")
			String value = (String) ((HashMap<String, Object>) data.getSerializableExtra("ok")).get("MIND_CONTENT");
			edit.setText(value);
			Editable etext = edit.getText();
			int position = value.length();
			Selection.setSelection(etext, position);
		}

	}
}
