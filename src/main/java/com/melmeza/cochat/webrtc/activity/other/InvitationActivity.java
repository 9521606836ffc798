/*
 * Screen for a one-to-one call. The boolean ISAUTH intent extra decides which side this device
 * plays. When it is true, this side is calling: onCreate plays a ringing sound and starts a
 * 30-second timer that hangs up; initLogin shows a dialog with the callee's name, avatar and a
 * refuse button; onP2PServerConnected creates the call and stores the returned room id. When it is
 * false, onP2PServerConnected posts MSG_JOINED and accepts the conference for getRoomId(). Each
 * path stops early once localStream exists. The timer is cancelled by invited(), clickDismiss and
 * onDestroy.
 */
package com.melmeza.cochat.webrtc.activity.other;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.AnyViewDialog;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.user.manager.EMorgManager;
import com.melmeza.function.webrtc.manager.MeetingManager;

import java.util.Timer;
import java.util.TimerTask;

//邀请人的Activity
public class InvitationActivity extends WooGeenActivity {
	
	/**
	 * Holds the id returned by playMakeCallSounds. A value of 0 or less means the other ringing
	 * method is in use, and cancleSound makes the same test.
	 */
	private int streamID;  
	/**
	 * The field is set to null after every cancel, so any later cancel path sees null and skips.
	 */
	private Timer timer;
	private AnyViewDialog dialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 已有本地流时不再处理
		if (localStream != null) {
			return;
		}
		
		
		 // 呼叫我话音 
		if (getIntent().getBooleanExtra("ISAUTH", false)) {
			soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
			// Playback waits for the load-complete callback, because a SoundPool sample cannot
			// play until it has finished loading.
			outgoing = soundPool.load(this, R.raw.calling2, 1);  
			
			soundPool.setOnLoadCompleteListener(
			new SoundPool.OnLoadCompleteListener(){
				@Override
				public void onLoadComplete(SoundPool loadedPool, int sampleId, int status) {
					streamID = playMakeCallSounds();
					// If the SoundPool gives no positive stream id, ringing falls back to
					// ringAnotherWay(2).
					if(streamID<=0){
						ringAnotherWay(2);
					}
				}
			}
			
			);
			/**
			 * 呼叫30秒内无接听则挂断
			 */
			timer = new Timer();
			// Fires once after 1000*30 = 30000 ms and hangs up unless invited() or clickDismiss
			// has cancelled it first.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					clickDismiss();
				}
			}, 1000*30);
		}
	}
	
	@Override
	public void initLogin() {
		if (localStream != null) {
			return;
		}
		
		// P2P 来电逻辑
		Message msg = new Message();
		// MSG_CONNECT is posted on both the calling and the called side.
		msg.what = MSG_CONNECT;
		peerHandler.sendMessage(msg);
		
		if(getIntent().getBooleanExtra("ISAUTH", false) ){
			if(localStream != null)
				return;
			
	        // The dialog is kept in a field so that invited() can dismiss it once the callee
	        // joins.
	        dialog = new AnyViewDialog(this,R.layout.activity_invitation);
	       	View view = dialog.getview();
	       	// 拒绝 
	       	ImageView view1 = (ImageView) view.findViewById(R.id.refuse); 
	       	view1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickDismiss();
				}
			});
	       	
	       	TextView authorView = (TextView)view.findViewById(R.id.author_tv) ;
	       	ImageView duifangimg = (ImageView)view.findViewById(R.id.duifangimg) ;
	       	
	       	EMOrgAddress faAdress = EMorgManager.instance().getEmOrgAddress(getP2PdestId());
	       	
	       	// With no address record, the name and avatar keep their layout defaults.
	       	if(faAdress!=null){
	       		authorView.setText(faAdress.getName());
	       		
	       		String iconurl=ImagebaseUtils.getUserIconUrl(getP2PdestId());
	    		ImageLoaderService.getInstance().displayImage(iconurl, duifangimg,
	    				ImagebaseUtils.getUserImageOptions(faAdress.getName(), duifangimg, BuildConfig.userImageOptionsShowtextNum ), ImageLoaderParam.getDefaultImageParam());
	       	}
	       	
	       	
	       	TextView tint_tv = (TextView)view.findViewById(R.id.tint_tv) ;
	       	// On a non-WiFi connection, the hint keeps its text from the layout.
	       	if(NetUtils.isWifiConnection(this)){
	       		tint_tv.setText("正在使用WIFI网络，通话完全免费");
	       	}
	    }
	}
	 // 点击挂断
	private void clickDismiss(){
			
		// Used by both the refuse button and the 30-second timeout. It stops the ringing, exits,
		// then cancels the timer.
		cancleSound();
		exit();
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	
	private void cancleSound(){
		
		try{
			// The stop method must match the start method: a stream id of 0 or less means the
			// fallback ringing was started. Exceptions are printed, so the hang-up still goes
			// ahead.
			if(streamID<=0){
				closeRingAnotherWay();
			}else{
				if(soundPool != null){
				 	soundPool.stop(streamID);
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public String getP2PdestId(){
		// Returns null when the intent has no P2PdestId extra.
		return getIntent().getStringExtra("P2PdestId");
	}
	
	@Override
	public void invited() {
		// Once the other party joins, the dialog closes, the ringing stops, and the timer is
		// cancelled so the timeout no longer hangs up.
		super.invited();
		if(dialog != null){
			dialog.dismiss();
		}
		cancleSound();
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onP2PServerConnected(final CmdCallback cmdCallback) {
		super.onP2PServerConnected(cmdCallback);
		// 呼叫我这边的逻辑
		if (getIntent().getBooleanExtra("ISAUTH", false)) {
			if (localStream != null) {
				return;
			}
			MeetingManager.createP2PCall(getP2PdestId(), getCallType(), new CmdCallback() {
				@Override
				public void onSuccess(final OutBean outBean) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Expects data.conference.roomId in the response. The room id is saved
							// both in the intent and through setRoomId before success is passed
							// on.
							String roomId = ((Bean) outBean.getData()).getBean("conference").getStr("roomId");
							getIntent().putExtra("roomId", roomId);
							setRoomId(roomId);
							if (cmdCallback != null)
								cmdCallback.onSuccess(outBean);
						}
					});
				}
				@Override
				public void onError(OutBean outBean) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.shortMsg("创建通话失败");
						}
					});
					// Only the toast moves to the UI thread; the caller's onError runs on whatever
					// thread MeetingManager uses.
					if (cmdCallback != null)
						cmdCallback.onError(outBean);
				}
			});
		} else {
			// 新的通话

			// 此处如果被叫，则直接进入。
			Message msg = new Message();
			// The called side reports success at once. The result of acceptConference is ignored
			// in both outcomes.
			msg.what = MSG_JOINED;
			peerHandler.sendMessage(msg);

			if (cmdCallback != null)
				cmdCallback.onSuccess(null);

			MeetingManager.acceptConference(getRoomId(), new CmdCallback() {
				@Override
				public void onSuccess(OutBean outBean) {}
				@Override
				public void onError(OutBean outBean) {}
			});
		}
	}
}
