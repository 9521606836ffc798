/*
 * Adapter that lists mail recipients by NAME and EMAIL, with a text filter and a delete button on
 * rows whose UF_FLAG is "3". The list given to the constructor is the one shown, while
 * copyUserList keeps a full copy that filtering narrows from and restores to. A delete goes to the
 * server through OrgAddressMgr, and on success the row is dropped from the local dao, the shown
 * list and the copy. Each data change also sends a message to the caller's Handler.
 */
package com.melmeza.cochat.mail.adpter;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.mail.activity.AbstractSendActivity;
import com.melmeza.echat.R;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.user.manager.OrgAddressMgr;

import java.util.ArrayList;
import java.util.List;

public class SendMailAdapter extends ArrayAdapter<Bean> {

    /**
     * Full unfiltered copy taken at construction; filter results come from it and deletes remove
     * from it, so it must change together with the shown list.
     */
    List<Bean> copyUserList;
    List<Bean> userList;
    /**
     * Message codes sent to handler by notifyDataSetChanged: uphold only when the list is empty,
     * toFirst on every change.
     */
    public static final int uphold = 0;
    public static final int toFirst = 13;
    AbstractSendActivity activity;
    public Handler handler;

    public SendMailAdapter(AbstractSendActivity activity, int resource, List<Bean> users, Handler os) {
        super(activity, resource, users);
        userList = users;
        this.activity = activity;
        copyUserList = new ArrayList<Bean>();
        // Copied rather than shared, because publishResults clears userList and then refills it
        // from this list.
        copyUserList.addAll(users);
        handler = os;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = View.inflate(getContext(), R.layout.receiver_item, null);
        TextView name = (TextView) view.findViewById(R.id.receiver_name);
        name.setText(getItem(position).getStr("NAME"));
        TextView email = (TextView) view.findViewById(R.id.receiver_Address);
        email.setText(getItem(position).getStr("EMAIL"));
        final ImageView delete_mail = (ImageView) view.findViewById(R.id.delete_mail);
        Bean bean = getItem(position);
        // The delete call sends this same object, so it is given COUNTER_ID from its ID and the
        // login USER_CODE.
        bean.set("COUNTER_ID", bean.getStr("ID")).set("USER_CODE", EMSessionManager.getLoginInfo().getCode());
        String flag = bean.getStr("UF_FLAG");
        // Only UF_FLAG exactly "3" shows the delete button; other rows keep the layout's default
        // visibility.
        if (StringUtils.isNotEmpty(flag) && "3".equals(flag)) {
            delete_mail.setVisibility(View.VISIBLE);
            delete_mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final OrgAddrDao dao = new OrgAddrDao();
                    activity.showLoadingDlg(activity.getString(com.melmeza.base.R.string.is_handling));
                    List<Bean> listbean = new ArrayList<Bean>();
                    listbean.add(bean);
                    OrgAddressMgr.batchDelCommonMail(new CmdCallback() {
                        @Override
                        public void onSuccess(OutBean outBean) {
                            // The list and dialog are changed inside handler.post so the update
                            // runs on the handler's thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.cancelLoadingDlg();
                                    activity.showLongMsg(activity.getString(com.melmeza.base.R.string.succeed));
                                    // Skipping copyUserList here would bring the row back on the
                                    // next empty-filter reset.
                                    dao.delete(bean.getStr("ID"));
                                    remove(bean);
                                    copyUserList.remove(bean);
                                    notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onError(OutBean outBean) {
                            activity.cancelLoadingDlg();
                            EMLog.e("ERROR,", outBean.getRealErrorMsg());
                        }
                    }, listbean);
                }
            });
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // super runs first so getCount sees the new data; an empty list sends uphold, then
        // toFirst.
        if (getCount() == 0) {
            handler.sendEmptyMessage(uphold);
        }
        handler.sendEmptyMessage(toFirst);
    }

    @Override
    public Filter getFilter() {
        // Built once; its mList is copyUserList itself, so later deletes are seen by later
        // filtering.
        if (myFilter == null) {
            myFilter = new MyFilter(copyUserList);
        }
        return myFilter;
    }

    // 自定义的Filter
    private class MyFilter extends Filter {

        List<Bean> mList = null;

        public MyFilter(List<Bean> myList) {
            this.mList = myList;
        }

        // 核心部分：过滤过程的实现
        @Override
        protected synchronized FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            if (mList == null) {
                mList = new ArrayList<Bean>();
            }
            //如果前缀不为空,进行过滤
            if (prefix != null && prefix.length() != 0) {
                //转换为小写
                String findStr = prefix.toString().toLowerCase();
                int count = mList.size();
                //用来保存符合条件的数据
                ArrayList<Bean> newValues = new ArrayList<Bean>();
                for (int i = 0; i < count; i++) {
                    Bean user = mList.get(i);
                    // The typed text is lowercased once; ENAME and EMAIL are lowercased before
                    // comparing, while NAME is compared as stored.
                    if (user.getStr("NAME").contains(findStr) || user.getStr("ENAME").toLowerCase().contains(findStr) || user.getStr("EMAIL").toLowerCase().contains(findStr)) {
                        newValues.add(user);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            } else {
                //使用保存的数据进行还原,如果不还原,会出现过滤之后,不过滤数据为空
                results.values = copyUserList;
                results.count = copyUserList.size();
            }
            return results;
        }

        //核心部分：过滤后将结果转换出来
        @Override
        protected synchronized void publishResults(CharSequence constraint, FilterResults results) {

            // Both branches only refresh; an empty result reaches the handler as uphold through
            // notifyDataSetChanged.
            userList.clear();
            userList.addAll((List<Bean>) results.values);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                //count=0则过滤出来个寂寞，通知UI过滤出来为空

                notifyDataSetChanged();
            }
        }
    }

    public MyFilter myFilter;
}
