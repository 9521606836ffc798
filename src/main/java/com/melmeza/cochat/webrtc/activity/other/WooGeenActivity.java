/*
 * A call runs in this order: onCreate reads roomId and any initial members, then initLogin posts
 * MSG_CONNECT to peerHandler, which calls onP2PServerConnected. For a meeting that accepts the
 * conference on the server; success posts MSG_JOINED and reloads the members, failure hangs up.
 * refreshConference sends the member list back as a NotifiEvent, whose handler replaces the
 * members and posts MSG_JOINED for each other member who has joined. MSG_JOINED calls invited only
 * while localStream is null, so the start time is set once; localStream then drives the clock,
 * getCallTime and the hang-up report.
 */
package com.melmeza.cochat.webrtc.activity.other;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.DataSynEvent;
import com.melmeza.base.bean.NotifiEvent;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.CallActivity;
import com.melmeza.cochat.webrtc.adapter.PersionAdapter;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.webrtc.manager.MeetingManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The call screen of a voice/video meeting (group call) and the base of the one-to-one call:
 * joins the room once the call server is reached, rings while waiting, lists the members with
 * their state, counts the call time and hangs up.
 */
public class WooGeenActivity extends CallActivity {
	private static final String TAG = "WooGeenActivity";
	/** peerHandler: reach the call server, then onP2PServerConnected. */
	protected static final int MSG_CONNECT = 1;
	/** peerHandler: the other side is in the call. */
	protected static final int MSG_JOINED = 3;

	/** This side of the call (user, room, start time) once joined; null while still calling. */
	protected Bean localStream;
	/**
	 * Created in onCreate on the main thread, so its messages are handled there; protected, so
	 * subclasses can post the MSG_ codes too.
	 */
	protected Handler peerHandler;

	private String roomId;
	/**
	 * The same list object is handed to the adapter and only changed in place (clear and addAll),
	 * so the adapter always shows its current contents.
	 */
	private List<Bean> members = new ArrayList<Bean>();
	private PersionAdapter adapter;
	private TextView statusView;
	private TextView timeView;
	private final Handler clock = new Handler();
	/**
	 * Posts itself again every second while localStream is set; onDestroy removes it.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (localStream != null) {
				timeView.setText(getCallTime());
				clock.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_woogeen);
		statusView = (TextView) findViewById(R.id.woogeen_status);
		timeView = (TextView) findViewById(R.id.woogeen_time);
		ListView memberList = (ListView) findViewById(R.id.woogeen_members);
		roomId = getIntent().getStringExtra("roomId");
		String users = getIntent().getStringExtra("users");
		if (StringUtils.isNotEmpty(users)) {
			// The "users" extra is a JSON list of beans, shown until the server's member list
			// replaces it.
			members.addAll(JsonUtils.toBeanList(users));
		}
		adapter = new PersionAdapter(this, R.layout.user, members);
		memberList.setAdapter(adapter);
		findViewById(R.id.woogeen_hangup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		statusView.setText(R.string.woogeen_calling);
		peerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_CONNECT) {
					onP2PServerConnected(new CmdCallback() {
						@Override
						public void onSuccess(OutBean outBean) {
							// Both callbacks are moved to the UI thread before they touch the list
							// or finish the screen.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshConference();
								}
							});
						}

						@Override
						public void onError(OutBean outBean) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Failing to join the meeting ends the call through the normal
									// hang-up path.
									exit();
								}
							});
						}
					});
				} else if (msg.what == MSG_JOINED) {
					// MSG_JOINED can arrive many times (after joining and after every member
					// refresh with a joined member); only the first one starts the call.
					if (localStream == null) {
						invited();
					}
				}
			}
		};
		EventBus.getDefault().register(this);
		initLogin();
	}

	/** Starts the call: reaches the call server given as "roomUrl". */
	public void initLogin() {
		peerHandler.sendEmptyMessage(MSG_CONNECT);
	}

	/**
	 * The call server is reached. A meeting (no "P2PdestId") is joined here; the one-to-one call
	 * creates or accepts its room in the subclass and reports through cmdCallback itself.
	 */
	public void onP2PServerConnected(final CmdCallback cmdCallback) {
		// In a one-to-one call this returns without calling cmdCallback, so nothing from
		// MSG_CONNECT's callbacks happens through here.
		if (StringUtils.isNotEmpty(getIntent().getStringExtra("P2PdestId"))) {
			return;
		}
		MeetingManager.acceptConference(roomId, new CmdCallback() {
			@Override
			public void onSuccess(OutBean outBean) {
				// For a meeting, joining the room counts as this side being in the call.
				peerHandler.sendEmptyMessage(MSG_JOINED);
				if (cmdCallback != null) {
					cmdCallback.onSuccess(outBean);
				}
			}

			@Override
			public void onError(OutBean outBean) {
				EMLog.e(TAG, outBean.getRealErrorMsg());
				if (cmdCallback != null) {
					cmdCallback.onError(outBean);
				}
			}
		});
	}

	/** The other side has answered (or this side joined the meeting): the call time starts. */
	public void invited() {
		// START uses elapsedRealtime, which does not move when the wall clock is changed.
		localStream = new Bean().set("USER_ID", EMSessionManager.getUserCode()).set("roomId", roomId)
				.set("START", SystemClock.elapsedRealtime());
		statusView.setText(R.string.woogeen_in_call);
		// Posted right away, so the time shows at once and then updates each second.
		clock.post(tick);
	}

	/** Loads the room's members; the answer comes back as a NotifiEvent. */
	private void refreshConference() {
		// Without a room there is nothing to load; setRoomId triggers the load once the room is
		// known.
		if (StringUtils.isEmpty(roomId)) {
			return;
		}
		MeetingManager.getConference(roomId, new CmdCallback() {
			@Override
			public void onSuccess(OutBean outBean) {
				NotifiEvent event = new NotifiEvent();
				event.setBean(outBean);
				// Sent through EventBus, so the answer is handled on the main thread and filtered
				// by room there, since every subscriber to NotifiEvent receives it.
				EventBus.getDefault().post(event);
			}

			@Override
			public void onError(OutBean outBean) {
				EMLog.e(TAG, outBean.getRealErrorMsg());
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(NotifiEvent event) {
		Bean data = event.getBean().getBean("_DATA_");
		// Events for any other room, or arriving before a room is known, are ignored.
		if (roomId == null || !roomId.equals(data.getBean("conference").getStr("roomId"))) {
			return;
		}
		members.clear();
		members.addAll(data.getList("users"));
		adapter.notifyDataSetChanged();
		for (Bean user : members) {
			// state 2: joined
			if (!EMSessionManager.getUserCode().equals(user.getStr("USER_ID")) && user.equals("USER_STATE", 2)) {
				peerHandler.sendEmptyMessage(MSG_JOINED);
			}
		}
	}

	/** The room has ended or this user is no longer in it. */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(DataSynEvent event) {
		if (roomId != null && roomId.equals(event.getRoomId())) {
			// The ringing is stopped before the screen closes.
			closeRingAnotherWay();
			finish();
		}
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
		// Setting the room reloads its members at once.
		refreshConference();
	}

	/** The "conferenceType" the call was started with (voice or video). */
	public int getCallType() {
		// 0 when the intent carries no "conferenceType".
		return getIntent().getIntExtra("conferenceType", 0);
	}

	/** Hangs up: leaves the room on the server and closes the screen. */
	public void exit() {
		closeRingAnotherWay();
		if (soundPool != null) {
			soundPool.autoPause();
		}
		String p2pId = getIntent().getStringExtra("P2PdestId");
		// Without a room nothing is sent to the server, but the screen still closes.
		if (StringUtils.isNotEmpty(roomId)) {
			if (StringUtils.isNotEmpty(p2pId)) {
				// The first argument is true when the call never got connected (localStream still
				// null); the call time is then "00:00".
				MeetingManager.quitP2PCall(localStream == null, getCallTime(),
						getIntent().getBooleanExtra("ISAUTH", false), roomId, p2pId, null);
			} else {
				MeetingManager.quitConference(roomId, null);
			}
		}
		// The caller gets the roomId back, possibly null.
		setResult(RESULT_OK, new Intent().putExtra("roomId", roomId));
		finish();
	}

	/** mm:ss since the call was joined. */
	private String getCallTime() {
		if (localStream == null) {
			return "00:00";
		}
		// 125 s gives "02:05"; minutes are not wrapped, so 3725 s gives "62:05".
		long seconds = (SystemClock.elapsedRealtime() - localStream.getLong("START")) / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered so events no longer reach a destroyed activity; removing tick stops the
		// clock posting.
		EventBus.getDefault().unregister(this);
		clock.removeCallbacks(tick);
	}
}
