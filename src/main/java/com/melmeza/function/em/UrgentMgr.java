/*
 * Runs one-time data migration steps in the background, each step at most once per install. The
 * index of a step in the list is its version, and the last version completed is kept in
 * KeyValueMgr. Each run resumes from the step after the stored version.
 */
package com.melmeza.function.em;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.function.app.dao.AppDefDao;
import com.melmeza.function.dao.ConversationDao;
import com.melmeza.function.dao.MessageDao;

import java.util.ArrayList;
import java.util.List;

public class UrgentMgr {
	private static final String TAG = UrgentMgr.class.getSimpleName();
	public static final String URGENT_METHOD_VERSION = UrgentMgr.class
			.getSimpleName() + "_URGENT_METHOD_VERSION";
	private final Object mLock = new Object();

	/**
	 * -1 means no step has run yet; read once when the object is built and not refreshed after
	 * executeUrgent.
	 */
	private long urgentVersion = -1;

	private UrgentMgr() {
		synchronized (mLock) {
			urgentVersion = KeyValueMgr.getValue(URGENT_METHOD_VERSION, -1L);
			EMLog.d(TAG, "构造UrgentMgr，取得版本号：" + urgentVersion);
		}
	}

	public static UrgentMgr newInstance() {
		return new UrgentMgr();
	}

	/**
	 * The list is rebuilt on every call, and the stored version is a position in it, so existing
	 * steps must keep their order and new ones must go at the end.
	 */
	private List<IUrgent> getUrgentList() {
		List<IUrgent> urgentList = new ArrayList<>();

		urgentList.add(new IUrgent() {
			@Override
			public void execute() {
				// 清理已删除应用遗留的会话
				EMConversationManager.getInstance().loadAllConversations();
				List<EMConversation> list = EMConversationUtils.loadConversationsWithRecentChat();

				for (EMConversation c : list) {
					String code = c.getCode();
					// Only app-type conversations are checked; one is deleted when AppDefDao has
					// no record for its app id.
					if (IDUtils.getType(code).equals(IDUtils.IDType.TYPE_APP)) {
						String app_id = IDUtils.getId(code);
						AppDefDao dao = new AppDefDao();
						if (dao.find(app_id) == null) {
							EMConversationManager.getInstance().deleteConversation(code);
						}
					}
				}

			}
		});

		// 将旧的定制化应用会话转换为标准应用会话
		urgentList.add(new IUrgent() {
			@Override
			public void execute() {
				EMConversationManager.getInstance().loadAllConversations();
				List<EMConversation> list = EMConversationUtils.loadConversationsWithRecentChat();

				// 并更新数据库记录
				ConversationDao conversationDao = new ConversationDao();
				MessageDao m = new MessageDao(EchatAppUtil.getAppContext());
				for (EMConversation c : list) {
					String Chatter = c.getCode();
					if (Chatter.startsWith("a__APP^")) {
						// For example "a__APP^42" becomes "a__42".
						String newChatter = Chatter.replace("a__APP^", "a__");
						c.setFullID(newChatter);
						// 更新会话表
						Bean b = conversationDao.find(Chatter);
						conversationDao.delete(Chatter);
						conversationDao.save(b.set("CHATTER", newChatter));

						// 更新消息表
						m.updateA_app_px(Chatter);
					}
				}
			}
		});

		return urgentList;
	}

	private void saveVersion(long version) {
		synchronized (mLock) {
			EMLog.d(TAG, "重置版本号：" + version);
			KeyValueMgr.saveValue(URGENT_METHOD_VERSION, version);
		}
	}

	public void executeUrgent() {
		// Runs on a new thread, so callers return at once and a failed step is only logged.
		new Thread() {
			@Override
			public void run() {
				try {
					List<IUrgent> urgentList = getUrgentList();

					long newUrgentVersion = urgentList.size() - 1;
					// The version is saved after each step, so a step that throws is
					// retried on a later launch.

					// 按版本号逐个执行策略
					for (long i = urgentVersion + 1; i < urgentList.size(); i++) {
						IUrgent urgent = urgentList.get((int) i);
						urgent.execute();
						saveVersion(i);
					}
					// 保存最新版本号
					saveVersion(newUrgentVersion);
				} catch (Exception e) {
					EMLog.d(TAG, "执行迁移步骤失败：" + e);
				}
			}

		}.start();
	}

	public interface IUrgent {
		void execute();
	}
}
