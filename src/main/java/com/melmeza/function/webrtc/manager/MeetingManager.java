/*
 * Each method sends one video-conference or peer-to-peer call operation to the
 * CC_OPEN_VIDEO_CONFERENCE_SERV service. It packs its arguments into a Bean, ShortConnection.doAct
 * sends that Bean under an action name, and the handler passes the OutBean on to the caller's
 * CmdCallback. A shared calling flag in VideoConferenceListener is raised when a call is started
 * or accepted, and lowered when one is quit, refused or ended, or fails to start. Quitting,
 * refusing and ending also mark the conference finished in VideoConferenceDao through endWrite,
 * and ending a P2P call can add a duration message to the local conversation.
 */
package com.melmeza.function.webrtc.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.db.VideoConferenceDao;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.CmdCallbackUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.body.ConferenceCallMsgBody;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.eventlistener.VideoConferenceListener;

public class MeetingManager {

	/**
	 * 建立P2P音视频通信
	 */
	public static void createP2PCall(String userID, int type, CmdCallback callback) {
		// The flag is raised before the request goes out, so it is already set while the call is
		// being opened. Only the error handler lowers it again; a successful reply leaves it set.
		VideoConferenceListener.setIsCalling(true);
		Bean bean = new Bean();
		bean.set("userID", userID);
		bean.set("p2pType", type);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "createP2PCall", bean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean data) {
				CmdCallbackUtils.success(callback, data);
			}

			@Override
			public void onError(OutBean data) {
				VideoConferenceListener.setIsCalling(false);
				if (callback != null) {
					callback.onError(data);
				}
			}
		});
	}

	/**
	 * 退出P2P通信
	 */
	public static void quitP2PCall(boolean isCancel, String callTime, boolean isAuth, String conferenceID, String p2pId,
			CmdCallback callback) {
		// A call that is not a cancellation gets a record written into the local conversation
		// before the server is told about the quit. A cancelled call leaves no message.
		if (!isCancel) {
			EMMessage msg = EMMessage.createSendMessage();
			//如果是作为主叫方
			if (isAuth) {
				// As caller, only the recipient is set here, to the peer's full user ID; the
				// sender is not set in this branch.
				msg.setTo(IDUtils.getFullId(p2pId, IDUtils.IDType.TYPE_USER));
			} else {
				//作为被叫方
				msg.setFrom(IDUtils.getFullId(p2pId, IDUtils.IDType.TYPE_USER));
				// As callee the direction is reversed: the peer is the sender, and the signed-in
				// user's full ID from EMSessionManager is the recipient.
				msg.setTo(IDUtils.getFullId(EMSessionManager.getUserCode(), IDUtils.IDType.TYPE_USER));
			}
			// The message is marked SUCCESS because it is only stored through addMessage below,
			// not sent.
			msg.status = EMMessage.Status.SUCCESS;
			Bean bean = new Bean();
			Bean childBean = new Bean();
			// The content is a fixed prefix followed by callTime, nested under the key conference
			// beside type conference_call. The Bean's string form becomes the
			// ConferenceCallMsgBody payload, so callTime "05:12" yields the prefix plus "05:12".
			childBean.set("content", "通话时长" + callTime);
			bean.set("conference", childBean);
			bean.set("type", "conference_call");
			ConferenceCallMsgBody body = new ConferenceCallMsgBody(bean.toString());
			msg.addBody(body);
			EMConversationManager.getInstance().addMessage(msg, false, true);
		}
		// The flag is lowered before the request is sent, so the client treats the call as over
		// even if the server call fails.
		VideoConferenceListener.setIsCalling(false);
		Bean bean = new Bean();
		bean.set("conferenceID", conferenceID);
		// isCancel is sent only when true, so for a normal hang-up the key is absent rather than
		// false.
		if (isCancel)
			bean.set("isCancel", isCancel);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "quitP2PCall", bean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean data) {
				CmdCallbackUtils.success(callback, data);
			}

			@Override
			public void onError(OutBean data) {
				if (callback != null) {
					callback.onError(data);
				}
			}
		});
		// endWrite runs right after the request is issued, not inside its handlers, so the
		// conference is marked finished locally whatever the server replies.
		endWrite(conferenceID);
	}

	/**
	 * Sends the same quitP2PCall request as above, but with no isCancel key and no local
	 * conversation message.
	 */
	public static void quitP2PCall2(String conferenceID, String p2pId, CmdCallback callback) {
		VideoConferenceListener.setIsCalling(false);
		Bean bean = new Bean();
		bean.set("conferenceID", conferenceID);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "quitP2PCall", bean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean data) {
				CmdCallbackUtils.success(callback, data);
			}

			@Override
			public void onError(OutBean data) {
				if (callback != null) {
					callback.onError(data);
				}
			}
		});
		endWrite(conferenceID);
	}

	/**
	 * 创建会议
	 */
	public static void getRoomId(String userIDs, int callType, CmdCallback callback) {
		// As in createP2PCall, the flag is raised up front and is lowered only if the request
		// fails.
		VideoConferenceListener.setIsCalling(true);
		Bean cmdBean = new Bean();
		cmdBean.set("userIDs", userIDs);
		cmdBean.set("conferenceType", callType);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "createConference", cmdBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				CmdCallbackUtils.success(callback, outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				VideoConferenceListener.setIsCalling(false);
				// Here a failure reaches the caller as the message text from getRealErrorMsg
				// through CmdCallbackUtils.error, not as the raw OutBean that the P2P methods pass
				// on.
				CmdCallbackUtils.error(callback, outBean.getRealErrorMsg());
			}
		});
	}

	/**
	 * Fetches the P2P server details with an empty parameter Bean and leaves the calling flag
	 * untouched.
	 */
	public static void getP2PServer(CmdCallback callback) {
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "getP2PServer", new Bean(), new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean data) {
				CmdCallbackUtils.success(callback, data);
			}

			@Override
			public void onError(OutBean data) {
				CmdCallbackUtils.error(callback, data.getRealErrorMsg());
			}
		});
	}

	/**
	 * 同意加入会议
	 */
	public static void acceptConference(String conferenceID, CmdCallback callback) {
		VideoConferenceListener.setIsCalling(true);
		Bean bean = new Bean();
		bean.set("conferenceID", conferenceID);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "acceptConference", bean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean data) {
				CmdCallbackUtils.success(callback, data);
			}

			@Override
			public void onError(OutBean data) {
				VideoConferenceListener.setIsCalling(false);
				// This handler calls the callback without a null check, so callers must pass a
				// non-null callback. The same holds for quitConference, offConference,
				// refuseConference and setBusy.
				callback.onError(data);
			}
		});
	}

	/**
	 * 退出会议
	 */
	public static void quitConference(String conferenceID, CmdCallback callback) {
		VideoConferenceListener.setIsCalling(false);
		Bean bean = new Bean();
		bean.set("conferenceID", conferenceID);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "quitConference", bean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean data) {
				CmdCallbackUtils.success(callback, data);
			}

			@Override
			public void onError(OutBean data) {
				VideoConferenceListener.setIsCalling(false);
				callback.onError(data);
			}
		});
		// As in quitP2PCall, the local finished record is written whether or not the request
		// succeeds.
		endWrite(conferenceID);
	}

	/**
	 * 结束会议
	 */
	public static void offConference(String conferenceID, CmdCallback callback) {
		VideoConferenceListener.setIsCalling(false);
		Bean cmdBean = new Bean();
		cmdBean.set("conferenceID", conferenceID);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "offConference", cmdBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				CmdCallbackUtils.success(callback, outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				callback.onError(outBean);
			}
		});
		// The conference is marked finished locally as soon as the request is issued, independent
		// of the reply.
		endWrite(conferenceID);
	}

	/**
	 * Records in VideoConferenceDao that the conference ended on this device. It stores the ID,
	 * the current epoch milliseconds as LOCAL_END_TIME, and LOCAL_FINISHED as true, using a new
	 * DAO on each call.
	 */
	private static void endWrite(String conferenceID) {
		Bean bean = new Bean();
		bean.set("CONFERENCE_ID", conferenceID);
		bean.set("LOCAL_END_TIME", System.currentTimeMillis());
		bean.set("LOCAL_FINISHED", true);
		new VideoConferenceDao().save(bean);
	}

	/**
	 * 拒绝加入会议
	 */
	public static void refuseConference(String conferenceID, CmdCallback callback) {
		VideoConferenceListener.setIsCalling(false);
		Bean cmdBean = new Bean();
		cmdBean.set("conferenceID", conferenceID);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "refuseConference", cmdBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				CmdCallbackUtils.success(callback, outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				callback.onError(outBean);
			}
		});
		// Refusing also writes the local finished record at once, so a refused conference is
		// treated as ended on this device.
		endWrite(conferenceID);
	}

	/**
	 * 获得会议的详细信息
	 */
	public static void getConference(final String conferenceID, final CmdCallback callback) {
		// An empty ID returns at once, sending no request and never invoking the callback, so a
		// caller waiting on it gets no reply.
		if (StringUtils.isEmpty(conferenceID)) {
			return;
		}
		final Bean cmdBean = new Bean();
		cmdBean.set("conferenceID", conferenceID);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "getConference", cmdBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				CmdCallbackUtils.success(callback, outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				//服务端返回错误代码为2或4时，在本地记录会议已结束
				try {
					// The cast or getInt can throw if the error data is not a Bean holding
					// ERROR_CODE. The catch only logs the exception, so the callback below still
					// receives the error.
					Bean b = (Bean) outBean.getData();
					int errorCode = b.getInt("ERROR_CODE");
					if (errorCode == 2 || errorCode == 4) {
						endWrite(conferenceID);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (callback != null)
					callback.onError(outBean);
			}
		});
	}

	/**
	 * 设置为繁忙
	 */
	public static void setBusy(String conferenceID, final CmdCallback callback) {
		// setBusy neither changes the calling flag nor writes a local end record, unlike the
		// call-control methods.
		Bean cmdBean = new Bean();
		cmdBean.set("conferenceID", conferenceID);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "setBusy", cmdBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				CmdCallbackUtils.success(callback, outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				callback.onError(outBean);
			}
		});
	}

	/**
	 * 邀请用户加入会议
	 */
	public static void addUser(final String userIDs, String conferenceID, final CmdCallback callback) {
		// userIDs is passed through as one string without parsing, so its list format is left to
		// the service.
		Bean cmdBean = new Bean();
		cmdBean.set("userIDs", userIDs);
		cmdBean.set("conferenceID", conferenceID);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "addUser", cmdBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				CmdCallbackUtils.success(callback, outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				if (callback != null)
					callback.onError(outBean);
			}
		});
	}

	/**
	 * 从会议中移除用户
	 */
	public static void removeUser(String userID, String conferenceID, CmdCallback callback) {
		// removeUser sends a single ID under the key userID, while addUser and the user speaker
		// methods send userIDs.
		Bean cmdBean = new Bean();
		cmdBean.set("userID", userID);
		cmdBean.set("conferenceID", conferenceID);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "removeUser", cmdBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				CmdCallbackUtils.success(callback, outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				if (callback != null)
					callback.onError(outBean);
			}
		});
	}

	/**
	 * 禁用我的麦克风
	 */
	public static void disableMySpeaker(String conferenceID, CmdCallback callback) {
		// Only the conference ID is sent, with no user ID, unlike disableUserSpeaker, which names
		// the target users.
		Bean cmdBean = new Bean();
		cmdBean.set("conferenceID", conferenceID);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "disableMySpeaker", cmdBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				CmdCallbackUtils.success(callback, outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				if (callback != null)
					callback.onError(outBean);
			}
		});
	}

	/**
	 * 启用我的麦克风
	 */
	public static void enableMySpeaker(String conferenceID, CmdCallback callback) {
		Bean cmdBean = new Bean();
		cmdBean.set("conferenceID", conferenceID);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "enableMySpeaker", cmdBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				CmdCallbackUtils.success(callback, outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				if (callback != null)
					callback.onError(outBean);
			}
		});
	}

	/**
	 * 禁用用户麦克风
	 */
	public static void disableUserSpeaker(String userIDs, String conferenceID, CmdCallback callback) {
		// Acts on the users named in userIDs. enableUserSpeaker sends the same two keys under its
		// own action name.
		Bean cmdBean = new Bean();
		cmdBean.set("userIDs", userIDs);
		cmdBean.set("conferenceID", conferenceID);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "disableUserSpeaker", cmdBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				CmdCallbackUtils.success(callback, outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				if (callback != null)
					callback.onError(outBean);
			}
		});
	}

	/**
	 * 启用用户麦克风
	 */
	public static void enableUserSpeaker(String userIDs, String conferenceID, CmdCallback callback) {
		Bean cmdBean = new Bean();
		cmdBean.set("userIDs", userIDs);
		cmdBean.set("conferenceID", conferenceID);
		ShortConnection.doAct("CC_OPEN_VIDEO_CONFERENCE_SERV", "enableUserSpeaker", cmdBean, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				CmdCallbackUtils.success(callback, outBean);
			}

			@Override
			public void onError(OutBean outBean) {
				if (callback != null)
					callback.onError(outBean);
			}
		});
	}

}
