package com.melmeza.function.eventlistener.listener;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.newflow.TodoNoticeDao;
import com.melmeza.function.newflow.TodoNoticeMgr;

public class ToDoEventListener implements RhEventListener {

    public static final String EVENT_NAME = "CC_COMM_TODO";
    private TodoNoticeDao todoNoticeDao = new TodoNoticeDao();

    @Override
    public void onEvent(String type, Bean datas) {
        if (!EVENT_NAME.equals(type)) return;
        Bean data = datas.getBean("datas");
        int remindType = data.getInt("remindType");

        EMRedFlagEvent redFlagEvent;
        // Stays 0 for any remindType other than 8 or 1, so such events set the OA_TODO count to
        // zero.
        int txtTodo = 0;

        if (remindType == 8) {//待办
            int todoNum = Integer.parseInt(data.getStr("todoCount"));
            int noticeNum = TodoNoticeMgr.getInstance().getUnReadNoticeCount();
            txtTodo = todoNum + noticeNum;
            TodoNoticeMgr.getInstance().reFreshAgendaData();//刷新待办

        } else if (remindType == 9) {//待阅
            int noticeCount = Integer.parseInt(data.getStr("todoCount"));
            redFlagEvent = new EMRedFlagEvent();
            redFlagEvent.setAppCode("OA_TOREAD");//待阅应用标志
            redFlagEvent.setUnread(noticeCount);
            RedFlagEventMgr.instance().save(redFlagEvent, "discovery");
            TodoNoticeMgr.getInstance().reFreshWaitRead();

            // Returning skips the OA_TODO save at the end for to-read events.
            return;
        } else if (remindType == 1) {//提醒事件
            EMLog.i("melmeza", "提醒事件" + datas.toString());
            Bean tnBean = new Bean();
            // CLIENT_ID and TIME_STAMP come from the outer event bean; the other fields come from
            // the inner datas bean.
            tnBean.set("CLIENT_ID", datas.getStr("id"));
            tnBean.set("REMIND_ID", data.getStr("remindId"));
            tnBean.set("REMIND_HEADER", data.getStr("remindHeader"));
            tnBean.set("REMIND_TITLE", data.getStr("remindTitle"));
            tnBean.set("REMIND_TIME", data.getStr("remindTime"));
            tnBean.set("F_USERCODE", data.getStr("fromUserCode"));
            tnBean.set("F_USERNAME", data.getStr("fromUserName"));
            tnBean.set("D_USERCODE", data.getStr("doneUserCode"));
            tnBean.set("D_USERNAME", data.getStr("doneUserName"));
            tnBean.set("D_USERPOST", data.getStr("doneUserPost"));
            tnBean.set("D_DEPTCODE", data.getStr("doneDeptCode"));
            tnBean.set("D_DEPTNAME", data.getStr("doneDeptName"));
            tnBean.set("DATA_URL", data.getStr("dataUrl"));
            tnBean.set("MIND_CONTENT", data.getStr("mindContent"));
            tnBean.set("REMIND_CONTENT", data.getStr("remindContent"));
            tnBean.set("REMIND_TYPE", data.getStr("remindType"));
            String timeStamp = datas.getStr("timeMillis");
            // An empty timeMillis falls back to the current time, so an empty value never reaches
            // parseLong.
            if (StringUtils.isEmpty(timeStamp)) timeStamp = String.valueOf(System.currentTimeMillis());
            tnBean.set("TIME_STAMP", Long.parseLong(timeStamp));
            todoNoticeDao.save(tnBean);
            // The new reminder adds one to the current OA_TODO record's unread, e.g. 4 becomes 5;
            // with no record the count is 1.
            txtTodo = 1;
            EMRedFlagEvent eredFlagEvent = RedFlagEventMgr.instance().find("OA_TODO");
            if (eredFlagEvent != null) {
                txtTodo = txtTodo + eredFlagEvent.getUnread();
            }
        }
        redFlagEvent = new EMRedFlagEvent();
        redFlagEvent.setAppCode("OA_TODO");
        redFlagEvent.setUnread(txtTodo);
        RedFlagEventMgr.instance().save(redFlagEvent, "discovery");

    }
}
