package com.melmeza.function.newflow;

import android.content.Intent;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.StringUtils;

import java.util.List;

public class TodoNoticeMgr {

	public static final String TIME_STAMP = "TIME_STAMP";

	public static final String REMIND_ID = "REMIND_ID";
	public static final String REMIND_HEADER = "REMIND_HEADER";
	public static final String REMIND_TITLE = "REMIND_TITLE";
	public static final String CLIENT_ID = "CLIENT_ID";
	public static final String REMIND_CONTENT = "REMIND_CONTENT";
	public static final String REMIND_TYPE = "REMIND_TYPE";
	public static final String DATA_URL = "DATA_URL";
	public static final String REMIND_TIME = "REMIND_TIME";

	//发送人
	public static final String F_USERCODE = "F_USERCODE";
	public static final String F_USERNAME = "F_USERNAME";
	//接收者
	public static final String D_USERCODE = "D_USERCODE";
	public static final String D_USERNAME = "D_USERNAME";
	public static final String D_DEPTCODE = "D_DEPTCODE";
	public static final String D_DEPTNAME = "D_DEPTNAME";
	public static final String D_USERPOST = "D_USERPOST";


	//备注
	public static final String MIND_CONTENT = "MIND_CONTENT";

	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static TodoNoticeMgr instance;


	public static TodoNoticeMgr getInstance() {
		if(null == instance)
			instance = new TodoNoticeMgr();
		return instance;
	}

	private TodoNoticeDao todoNoticeDao = new TodoNoticeDao();

	public List<Bean> getData(){
		SqlBean sqlBean = new SqlBean() ;
		sqlBean.asc("TIME_STAMP");
		List<Bean> data =  new TodoNoticeDao().finds(sqlBean);

		// An empty result leaves the saved stamp as it was, so the unread baseline does not move.
		if(data.size() > 0){
			// The last row holds the newest stamp because of the ascending sort above.
			Bean bean = data.get(data.size() - 1);
			String timeStamp = bean.getStr("TIME_STAMP");
			SharedKeyValueMgr.saveValue("todo_notice_last",timeStamp);
		}
		return data ;

	}

	public int getUnReadNoticeCount(){
		String stamp = SharedKeyValueMgr.getValue("todo_notice_last","");
		SqlBean sqlBean = new SqlBean() ;
		// With no saved stamp, no filter is added and every stored row counts as unread.
		if(StringUtils.isNotEmpty(stamp))
			sqlBean.andGT("TIME_STAMP", stamp);

		int count = todoNoticeDao.count(sqlBean);
		return count ;
	}

	public void delete(String id){
		SqlBean sqlBean = new SqlBean() ;
		// Removes every row whose REMIND_ID equals id; nothing is removed when none match.
		sqlBean.and(TodoNoticeMgr.REMIND_ID, id);
		todoNoticeDao.delete(sqlBean);
	}


	//发送待办，日程广播 重新加载数据
	public void reFreshAgendaData() {
		Intent intent = new Intent();
		intent.setAction("BROADCAST_TODO_RELOAD");
		EchatAppUtil.getAppContext().sendBroadcast(intent);
	}
	//发送待阅数据广播
	public void reFreshWaitRead() {
		Intent intent = new Intent();
		intent.setAction("BROADCAST_TODO_DAIYUE");
		EchatAppUtil.getAppContext().sendBroadcast(intent);


	}

}
