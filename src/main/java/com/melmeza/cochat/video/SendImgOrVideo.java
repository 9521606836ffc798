/*
 * Builds chat messages that carry an image or a video and sends one copy to each destination user
 * through EMChatManager. For each destination, the destination id and the logged-in user's code
 * are expanded to full user ids. Each message gets a fresh unique id and an empty server id before
 * saveAndSendMessage. An image is either a local file, copied to a uniquely named sibling, or a
 * remote image id. A video becomes one serialized Bean string, reused for every destination. An
 * exception for one destination is printed, and the loop moves on to the next.
 */
package com.melmeza.cochat.video;

import android.net.Uri;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.body.ImageMessageBody;
import com.melmeza.function.body.VideoMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.utils.FileUtils;

import java.io.File;
import java.util.List;

/**
 * Description:发送图片或视频
 */

public class SendImgOrVideo {
	
	/**
	 * These are the keys sendCreate reads from the caller's Bean. The outgoing payload renames
	 * them to lowercase camel-case keys.
	 */
	public final static String VIDEO_ID = "VIDEO_ID";
	public final static String LENGTH = "LENGTH";
	public final static String DURATION = "DURATION";
	public final static String IMAGE_ID = "IMAGE_ID";
	/**
	 * 发送图片
	 * @param msgBean
	 * @param imgDestIds
	 */
	public static void sendImage(Bean msgBean, List<String> imgDestIds) {
		// A value starting with "file:" is treated as a local URI. Any other value is sent as a
		// remote image id.
		String imgId = msgBean.getStr("img");
		String fileUrl = "";
		if(imgId.startsWith("file:")){
			fileUrl =	imgId;
		}
		// An empty destination list sends nothing. The sender id is recomputed on every pass.
		for (String orgId : imgDestIds) {
			String e_orgId = IDUtils.getFullId(orgId, IDUtils.IDType.TYPE_USER);
			String e_from = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);
			try {
				EMMessage msg = EMMessage.createSendMessage();
				ImageMessageBody body = new ImageMessageBody();
				if (StringUtils.isNotEmpty(fileUrl)) {
					// 是否为本地路径
					Uri uri = Uri.parse(fileUrl);
					String path = uri.getPath();
					File soureFile = new File(path);
					// A missing or empty file has length 0, so no message goes to this
					// destination. The file is copied once per destination, so three destinations
					// leave three copies in the same folder, each named with a new UUID in front
					// of the original name.
					if (soureFile.length() > 0) {
						File targtFile = new File(soureFile.getParentFile().getPath() + "/" + Lang.getUUID()
						                                                                  + soureFile.getName());
						FileUtils.copyFile(soureFile, targtFile);
						ImageMessageBody bodyLocal = new ImageMessageBody(targtFile);
						msg.addBody(bodyLocal);
						msg.setMsgId(EMMessageUtils.getUniqueMessageId());
						msg.setServerMessageId("");
						msg.setFrom(e_from);
						msg.setTo(e_orgId);
						EMChatManager.getInstance().saveAndSendMessage(msg, false);
					}
					// This continue keeps the local-file case from falling through to the remote
					// branch below.
					continue;
				}
				body.setRemoteUrl(ImagebaseUtils.getImageId(imgId));
				msg.addBody(body);
				msg.setMsgId(EMMessageUtils.getUniqueMessageId());
				msg.setServerMessageId("");
				msg.setFrom(e_from);
				msg.setTo(e_orgId);
				EMChatManager.getInstance().saveAndSendMessage(msg, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 发送视频
	 * @param msgBean
	 * @param videoDestIds
	 */
	public static void sendVideo(Bean msgBean, List<String> videoDestIds) {
		if(msgBean==null){
			return;
		}
		// The payload is built and serialized once, outside the loop, so every destination
		// receives identical text.
		Bean sendCreate = sendCreate(msgBean);
		String toString = sendCreate.toString();
		for (String orgId : videoDestIds) {
			String e_orgId = IDUtils.getFullId(orgId, IDUtils.IDType.TYPE_USER);
			String e_from = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);
			try {
				EMMessage msg = EMMessage.createSendMessage();
				VideoMessageBody body = new VideoMessageBody(toString);
				msg.addBody(body);
				msg.setMsgId(EMMessageUtils.getUniqueMessageId());
				msg.setServerMessageId("");
				msg.setFrom(e_from);
				msg.setTo(e_orgId);
				EMChatManager.getInstance().saveAndSendMessage(msg, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Copies four fields under new keys and tags the payload with type "video".
	 */
	private static Bean sendCreate(Bean msgBean){
		Bean bean = new Bean();
		bean.set("duration", msgBean.getStr(DURATION));
		bean.set("imgId", msgBean.getStr(IMAGE_ID));
		bean.set("length", msgBean.getStr(LENGTH));
		bean.set("videoId", msgBean.getStr(VIDEO_ID));
		bean.set("type", "video");
		return bean;
	}
}
