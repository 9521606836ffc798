/*
 * Builds chat messages that carry a note or a calendar entry, then saves and sends them. sendNote
 * wraps getJson's output in a NoteMessageBody. sendCalNotifi and sendCalData copy differently
 * named source fields into one shared set of calendar keys and pass them to sendCal. Both send
 * paths address the first id in the list, stamp a fresh local message id and an empty server id,
 * set the sender from the login code, and hand off to EMChatManager. getJson1 and getImgStr pull
 * image URLs from a paragraph list or from HTML.
 */
package com.melmeza.cochat.note;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.body.CalendarRichtextMsgBody;
import com.melmeza.function.body.NoteMessageBody;
import com.melmeza.function.calendar.RHCalendar;
import com.melmeza.function.editor.TypeEnum;
import com.melmeza.function.editor.dao.RichEditorFile;
import com.melmeza.function.editor.manager.RichEditorFileMgr;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageUtils;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransMessManager {
	/**
	 * 发送笔记消息
	 * 
	 * @param Idlist
	 * @param noteBean
	 */
	public static void sendNote(List<String> Idlist, Bean noteBean) {
		EMMessage message = EMMessage.createSendMessage();
		NoteMessageBody noteMsgBody = new NoteMessageBody(getJson(noteBean));
		message.addBody(noteMsgBody);
		// Only the first id picks the target, so the list must be non-empty or get(0) throws.
		if (Idlist.get(0).toString().startsWith("u__")) {
			// 批量单聊
			String userId = Idlist.get(0).toString();
			message.setConversationChatter(userId);
			message.setTo(userId);
		} else {
			// 群聊
			String userId = Idlist.get(0).toString();
			message.setConversationChatter(userId);
			message.setTo(userId);
		}
		message.setMsgId(EMMessageUtils.getUniqueMessageId());
		message.setServerMessageId("");
		// The sender's full id is built from the current login code typed as a user id, so
		// EMSessionManager must already hold login info.
		String userFullId = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);
		message.setFrom(userFullId);
		EMChatManager.getInstance().saveAndSendMessage(message,false);
	}

	public static void sendCalNotifi(List<String> userIdlist, Bean bean) {
		// A null bean sends nothing, and no message is created.
		if (bean == null)
			return;
		Bean calMessBean = new Bean();
		calMessBean.set("calId", bean.getStr("CALNOTICE_ID"));
		calMessBean.set("title", bean.getStr("CAL_TITLE"));
		calMessBean.set("summary", bean.getStr("CAL_SUMMARY"));
		calMessBean.set("position", bean.getStr("CAL_POSITION"));
		calMessBean.set("createTime", bean.getStr("C_TIME"));
		calMessBean.set("startTime", bean.getStr("S_TIME"));
		calMessBean.set("endTime", bean.getStr("E_TIME"));
		sendCal(userIdlist, calMessBean);

	}

	public static void sendCalData(List<String> userIdlist, Bean bean) {
		RHCalendar rhCalendar = new RHCalendar(bean);
		Bean calMessBean = new Bean();
		calMessBean.set("calId", rhCalendar.id);
		calMessBean.set("title", rhCalendar.title);
		calMessBean.set("summary", rhCalendar.summary);
		// The calendar position is itself JSON, and only its "address" value goes into the
		// message. This path also adds doneUsersName and fullDay, which the notification path does
		// not send.
		calMessBean.set("position", JsonUtils.toBean(rhCalendar.position).getStr("address"));
		calMessBean.set("createTime", rhCalendar.SMTIME);
		calMessBean.set("startTime", rhCalendar.startTime);
		calMessBean.set("endTime", rhCalendar.endTime);
		calMessBean.set("doneUsersName", rhCalendar.userName);
		calMessBean.set("fullDay", rhCalendar.fullDay);
		sendCal(userIdlist, calMessBean);

	}

	private static void sendCal(List<String> userIdlist, Bean calMessBean) {
		EMMessage message = EMMessage.createSendMessage();
		CalendarRichtextMsgBody calendarRichtextMsgBody = new CalendarRichtextMsgBody(calMessBean.toString());
		message.addBody(calendarRichtextMsgBody);
		if (userIdlist.get(0).toString().startsWith("u_")) {
			// 批量单聊
			String userId = userIdlist.get(0).toString();
			message.setConversationChatter(userId);
			message.setTo(userId);
		} else {
			// 群聊
			String userId = userIdlist.get(0).toString();
			message.setConversationChatter(userId);
			message.setTo(userId);
		}
		message.setMsgId(EMMessageUtils.getUniqueMessageId());
		message.setServerMessageId("");
		String userFullId = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);
		message.setFrom(userFullId);
		EMChatManager.getInstance().saveAndSendMessage(message,false);
	}

	/**
	 * Builds the note message payload. The thumbnail becomes media, and a link is built from
	 * NOTE_ID. Image entries in the NOTE_DATA list are resolved to remote URLs through this note's
	 * RichEditorFileMgr, and those URLs are collected into imageList. Null input returns null.
	 */
	public static String getJson(Bean outBean) {
		if (outBean != null) {
			String media = null;
			ArrayList<String> imgList = new ArrayList<String>();
			String tuadd = outBean.getStr("NOTE_THUM_IMAGE");
			if (!tuadd.equals("")) {
				media = FileUtils.transHttpUrl(tuadd);
			}
			String noteUrl = "openserv://open/news/viewNote.jsp?ID="+outBean.get("NOTE_ID");
			String note_data = outBean.getStr("NOTE_DATA");
			List<Bean> list;
			// Empty NOTE_DATA gives an empty list, so imageList stays empty rather than failing to
			// parse.
			if (StringUtils.isEmpty(note_data)) {
				list = new ArrayList<Bean>();
			} else {
				list = JsonUtils.toBeanList(note_data);
			}
			RichEditorFileMgr fileMgr = RichEditorFileMgr.getInstance(outBean.getStr("NOTE_ID"));
			for (Bean bean : list) {
				int type = bean.getInt("type");
				TypeEnum dataType = TypeEnum.valueOf(type);
				switch (dataType) {
				case image:
					String localPath = bean.getStr("src");
					RichEditorFile remoteUrl = fileMgr.getAllInfoByLocalPath(localPath);
					// FILE_PATH is recorded before the lookup check. Images with no remote record
					// are still skipped, so they never reach imageList.
					bean.set("FILE_PATH", localPath);
					if (remoteUrl == null) {
						continue;
					}
					bean.set("SERV_FILE_ID", remoteUrl.remoteUrl);
					imgList.add(FileUtils.getRemoteFileUrl(remoteUrl.remoteUrl));
					break;
				default:
					break;
				}
			}
		
			Bean bean = new Bean().set("media", media)
					.set("noteId", outBean.get("NOTE_ID"))
					.set("title", outBean.get("NOTE_TITLE")).set("summary", outBean.getStr("NOTE_SUMMARY"))
					.set("imageList", imgList).set("link", noteUrl);

			// The payload is the Bean's string form, and it becomes the message body text.
			return String.valueOf(bean);
		} else
			return null;
	}

	/**
	 * Does the same as getJson, but reads NOTE_CONTENT as JSON with a "parags" list. Each
	 * paragraph of type "pic" with a non-empty index adds that index, converted by transHttpUrl,
	 * to imageList. The parags value must be an ArrayList because of the cast.
	 */
	public static String getJson1(Bean outBean) {
		if (outBean != null) {
			String media = null;
			ArrayList<String> imgList = new ArrayList<String>();
			String tuadd = outBean.getStr("NOTE_THUM_IMAGE");
			if (!tuadd.equals("")) {
				media = FileUtils.transHttpUrl(tuadd);
			}
			String noteUrl = "openserv://open/news/viewNote.jsp?ID="+outBean.get("NOTE_ID");
			Bean contentBean = JsonUtils.toBean(outBean.getStr("NOTE_CONTENT"));
			ArrayList<Bean> List = (ArrayList<Bean>) contentBean.get("parags");
			for (int i = 0; i < List.size(); i++) {
				if (!List.get(i).getStr("index").equals(""))
					if (List.get(i).getStr("type").equals("pic")) {
						imgList.add(FileUtils.transHttpUrl(List.get(i).getStr("index")));
					}
			}
			Bean bean = new Bean().set("media", media)
					.set("noteId", outBean.get("NOTE_ID"))
					.set("title", outBean.get("NOTE_TITLE")).set("summary", outBean.getStr("NOTE_SUMMARY"))
					.set("imageList", imgList).set("link", noteUrl);

			return String.valueOf(bean);
		} else
			return null;
	}

	/**
	 * Collects the distinct src values of img tags in HTML; the Set drops duplicates. The outer
	 * pattern finds each tag, ignoring case. The inner pattern takes the value after src=,
	 * skipping one optional quote, up to the next quote, '>' or whitespace. For example, <img
	 * src="a.png" /> yields a.png, and <img src=b.png> yields b.png.
	 */
	public static Set<String> getImgStr(String htmlStr) {
		Set<String> pics = new HashSet<String>();
		String img = "";
		Pattern p_image;
		Matcher m_image;
		String regEx_img = "<img.*src\\s*=\\s*(.*?)[^>]*?>";
		p_image = Pattern.compile(regEx_img, Pattern.CASE_INSENSITIVE);
		m_image = p_image.matcher(htmlStr);
		while (m_image.find()) {
			// 得到<img />数据
			img = m_image.group();
			// 匹配<img>中的src数据
			Matcher m = Pattern.compile("src\\s*=\\s*\"?(.*?)(\"|>|\\s+)").matcher(img);
			while (m.find()) {
				pics.add(m.group(1));
			}
		}
		return pics;
	}

}
