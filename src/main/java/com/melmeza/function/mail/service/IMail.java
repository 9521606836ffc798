/*
 * Defines the mail operations that MailFactory hands out, splitting them into local work done here
 * and remote work left to subclasses. The concrete methods go straight to a new MailDao instance,
 * so they read and write the local mail store. Marking, deleting, syncing, fetching and sending
 * are abstract and report back through ShortConnHandler or CmdCallback. saveMail stamps each mail
 * it saves with the logged-in user's address, and setOPERATION_FLAG writes through it as well.
 */
package com.melmeza.function.mail.service;

import android.content.Context;
import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.mail.dao.MailDao;

import java.util.Collection;
import java.util.List;

public abstract class IMail {

	public Bean getMail(String mailId) {
		return MailDao.newInstance().find(mailId);
	}

	public void saveMail(Bean mail) {
		// RECEIVER is overwritten with the current login email in upper case, so a mail is tied to
		// whichever account is logged in at save time. getLoginInfo must already hold a current
		// email.
		mail.set("RECEIVER", EMSessionManager.getLoginInfo().getUserCurrentEmail().toUpperCase());
		MailDao.newInstance().save(mail);
	}

	public void batchSaveMail(List<Bean> mailList) {
		MailDao.newInstance().batchSave(mailList);
	}

	public abstract void getNeedDeleteMail(String folder, ShortConnHandler shortConnHandler);

	/**
	 * A mail is counted when its OPEN_FLAG is 2; the count covers every receiver in the folder.
	 */
	public int getUnReadNumByFolder(String folder) {
		SqlBean sqlBean = new SqlBean()
				.and("FOLDER", folder)
				.and("OPEN_FLAG", 2);
		return MailDao.newInstance().count(sqlBean);
	}

	/**
	 * Same count, narrowed to one RECEIVER; rows written through saveMail hold that address in
	 * upper case.
	 */
	public int getUnReadNumByFolder(String folder, String bindMail) {
		SqlBean sqlBean = new SqlBean()
				.and("FOLDER", folder)
				.and("RECEIVER", bindMail)
				.and("OPEN_FLAG", 2);
		return MailDao.newInstance().count(sqlBean);
	}

	public abstract void markOpen(Collection<String> mailIds, boolean read);

	public abstract void markOpen(String mailId, boolean read);

	public abstract void markOpenAll(List<Bean> mailList);

	public abstract void markOpenAll(String folder);

	/**
	 * Does nothing when the mail is not stored locally. Otherwise it saves a bean holding only
	 * MAIL_ID and the flags: flag "1" also sets R_FLAG to "1", flag "2" sets F_FLAG to "1", and
	 * any other value sets OPERATION_FLAG alone. Going through saveMail also rewrites RECEIVER.
	 */
	public void setOPERATION_FLAG(String mailId, String flag) {
		Bean mail = MailDao.newInstance().find(mailId);
		if (mail != null) {
			Bean bean = new Bean().set("MAIL_ID", mailId).set("OPERATION_FLAG", flag);
			if ("1".equals(flag)) {
				bean.set("R_FLAG", "1");
			} else if ("2".equals(flag)) {
				bean.set("F_FLAG", "1");
			}
			saveMail(bean);
		}
	}

	public abstract void delete(CmdCallback cb, Collection<String> mailIds);

	public abstract void delete(CmdCallback cb, String... mailIds);

	public abstract void cleanDraft(CmdCallback cb, Collection<String> mailIds);

	public abstract void cleanDraft(CmdCallback cb, String... mailIds);

	public abstract void destroy(CmdCallback cb, Collection<String> mailIds);

	public abstract void destroy(CmdCallback cb, String... mailIds);

	public abstract void revert(CmdCallback cb, String mailId, String folder);

	public List<Bean> getMailList(SqlBean sqlBean) {
		return MailDao.newInstance().finds(sqlBean);
	}

	/**
	 * With no receiveTime it returns up to 30 mails of the folder. With one, it returns every mail
	 * at or after that time with no limit, so all newer mail comes back at once.
	 */
	public List<Bean> getMailList(String receiveTime, String folder) {
		EMLog.d("AbstractMailActivity-getMailList", receiveTime + "," + folder);
		List<Bean> mailList;
		if (TextUtils.isEmpty(receiveTime)) {
			SqlBean sqlBean = new SqlBean()
					.limit(30)
					.and("FOLDER", folder);
			mailList = MailDao.newInstance().finds(sqlBean);
		} else {
			SqlBean sqlBean = new SqlBean()
					.and("FOLDER", folder)
					.andGTE("RECEIVE_TIME", receiveTime);
			mailList = MailDao.newInstance().finds(sqlBean);
		}
		return mailList;
	}

	/**
	 * Pages backwards: the first call, with an empty receiveTime, gives up to 30 mails. Each later
	 * call passes the oldest time shown so far, say T, and gets up to 30 mails with RECEIVE_TIME
	 * strictly below T, so the mail at T is not returned twice.
	 */
	public List<Bean> getPageList(String receiveTime, String folder) {
		EMLog.d("AbstractMailActivity-getPageList", receiveTime + "," + folder);
		List<Bean> mailList;
		if (TextUtils.isEmpty(receiveTime)) {
			SqlBean sqlBean = new SqlBean()
					.limit(30)
					.and("FOLDER", folder);
			mailList = MailDao.newInstance().finds(sqlBean);
		} else {
			SqlBean sqlBean = new SqlBean()
					.limit(30)
					.and("FOLDER", folder)
					.andLT("RECEIVE_TIME", receiveTime);
			mailList = MailDao.newInstance().finds(sqlBean);
		}
		return mailList;
	}

	/**
	 * Loads the whole folder only to check its size, so the cost grows with the folder.
	 */
	public boolean isEmptyMail(String folder) {
		SqlBean sqlBean = new SqlBean()
				.and("FOLDER", folder);
		return getMailList(sqlBean).size() == 0;
	}

	public abstract void getMailFromRemote(String MailId, ShortConnHandler sch);

	//从远程加载邮件内容
	public abstract void fetchMail(String MailId, ShortConnHandler sch);

	//同步邮件
	public abstract void syncMail(String folder, ShortConnHandler sch);

	//新同步邮件
	public abstract void newSyncMail(String folder, ShortConnHandler sch);
	//同步旧邮件
	public abstract void syncOldMail(String folder, ShortConnHandler sch);

	//发送邮件
	public abstract void sendMail(Bean param, Context context, String updateField, float totalSize, int saveOrSend, CmdCallback cb);

	public abstract void sendMail(Bean param, final ShortConnHandler sch);

}
