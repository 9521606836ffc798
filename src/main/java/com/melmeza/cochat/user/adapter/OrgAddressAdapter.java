/*
 * Browses an organization directory one department level at a time, showing department rows and
 * user rows with disabled, selected or normal check icons, and supports search by name.
 * loadOrgDatas and the query methods fetch data through OrgAddressMgr. showOrgAddressList then
 * swaps the list contents on the UI thread and slides the list in. Each successful department
 * fetch and each search result pushes a DeptAccessHistory entry holding the fetched OutBean. The
 * caller goes back with getLastHistory followed by back, which redraws from the stored data
 * without fetching again. Each shown list is split at childCount into the current department's own
 * rows and the SUBCHILD rows listed under a second header.
 */
package com.melmeza.cochat.user.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.CmdCallbackUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.user.DeptAccessHistory;
import com.melmeza.function.user.manager.OrgAddressMgr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class OrgAddressAdapter extends BaseAdapter {

    private BaseActivity activity;
    private List<Bean> dataList = new ArrayList<Bean>();
    private LayoutInflater layoutInflater;
    private ListView dataListView;
    /**
     * Index where SUBCHILD rows start in dataList. getView shows a section header at row 0 and at
     * this index, and labels department rows from this index on as "其他".
     */
    private int childCount = 0;
    private String rootDeptName = "";
    /**
     * Navigation stack, oldest first. It is guarded by synchronizing on the list itself because
     * network callbacks and the UI both push and pop entries.
     */
    private List<DeptAccessHistory> history = new ArrayList<>();

    private Drawable selectedIcon;
    private Drawable normalIcon;
    private Drawable disabledIcon;

    /**
     * Both sets are the caller's own instances, stored by reference, so addSelectId and
     * removeSelectId change the caller's set directly.
     */
    private HashSet<String> selectIds;
    private HashSet<String> disaleIds;
    private int deptItemResId;
    private boolean hideCheckbox = false;

    private static final String TAG ="OrgAddressAdapter";
    /**
     * CODE value given to the synthetic "search the server" row that query appends after local
     * results.
     */
    public static final String QUERY_REMOTE = "_QUERY_REMOTE_"   ;


    public OrgAddressAdapter(BaseActivity context, ListView listView, HashSet<String> selectids, HashSet<String> disableids) {
        activity = context;
        dataListView = listView;
        layoutInflater = LayoutInflater.from(activity);
        selectIds = selectids;
        disaleIds = disableids;

        deptItemResId = R.layout.company_item;

        selectedIcon = activity.getResources().getDrawable(R.drawable.selected);
        normalIcon = activity.getResources().getDrawable(R.drawable.normal);
        disabledIcon = activity.getResources().getDrawable(R.drawable.disabled);
    }


    /**
     * If the top entry and the new entry are both searches, the new entry is dropped, so repeated
     * searches leave a single search level on the stack. Otherwise the new entry's position, the
     * first visible row captured when its data arrived, is copied onto the previous top. That way,
     * going back restores where the user was scrolled in that level.
     */
    private void addHistory(DeptAccessHistory emHistory) {
        synchronized (history){
            if (history.size() > 0){
                DeptAccessHistory lastData = history.get(history.size() - 1);
                if (lastData.isQuery && emHistory.isQuery) {
                    return;
                }else {
                    lastData.position = emHistory.position;
                }
            }
            history.add(emHistory);
        }
    }

    /**
     * More than one entry is required because the bottom entry is the level the user started from,
     * and there is nothing before it to return to.
     */
    public boolean hasHistory(){
        synchronized (history){
            return history.size() > 1;
        }
    }

    /**
     * Pops the current level and returns the new top without removing it. The returned entry stays
     * on the stack as the level now shown. Returns null when only one entry or none exists.
     */
    public DeptAccessHistory getLastHistory() {
        synchronized (history){
            if(history.size() > 1){
                history.remove(history.size()-1);
                return history.get(history.size() - 1);
            }
            return null;
        }
    }

    /**
     * childCount is taken before addAll, so it marks the start of the sub-rows. The caller's
     * childs list is extended in place and becomes dataList.
     */
    private void setDataList(List<Bean> childs,String name,List<Bean> subChild) {
        childCount = childs.size();
        dataList = childs;
        dataList.addAll(subChild);
        rootDeptName = name;
    }

    /**
     * Used when redrawing from history, where the caller computes the boundary itself instead of
     * appending subChild here.
     */
    private void setDataList(List<Bean> childs,String name, int childsCount) {
        childCount = childsCount;
        dataList = childs;
        rootDeptName = name;
    }

    public void addSelectId(String id) {
        selectIds.add(id);
    }

    public void removeSelectId(String id) {
        selectIds.remove(id);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Bean getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bean data = getItem(position);
        int otype = data.getInt("OTYPE");
        if(otype == OrgAddressMgr.OTYPE_DEPT) {
            CompanyHolder companyHolder = null;
            if (convertView != null) {
                companyHolder = (CompanyHolder) convertView.getTag(R.id.company_item_text);
            }
            if (companyHolder == null) {
                convertView = layoutInflater.inflate(deptItemResId, null);
                companyHolder = new CompanyHolder();
                convertView.setTag(R.id.company_item_text,companyHolder);
                companyHolder.header =  (TextView) convertView.findViewById(R.id.company_name12);
                companyHolder.company = (TextView) convertView.findViewById(R.id.company_position_item);
                companyHolder.linearLayout = (LinearLayout)convertView.findViewById(R.id.com_header);
            }
            companyHolder.linearLayout.setVisibility(View.GONE);
            // Example with childCount 3: rows 0 and 3 show the section strip. Rows 0 to 2 are
            // titled with rootDeptName, and rows 3 onward with "其他".
            if (position == 0||position==childCount){
                companyHolder.linearLayout.setVisibility(View.VISIBLE);
            }
            companyHolder.header.setText(rootDeptName);
            if(position>=childCount){
                companyHolder.header.setText("其他");
            }
            companyHolder.company.setText(data.getStr("NAME"));

        }else{
            UserViewHolder holder = null;
            if (convertView != null) {
                holder = (UserViewHolder) convertView.getTag();
            }
            if (holder == null) {
                convertView = layoutInflater.inflate(R.layout.company_people_item, null);
                holder = new UserViewHolder();
                convertView.setTag(holder);
                holder.header = (TextView) convertView.findViewById(R.id.header_peo);
                holder.userName = (TextView) convertView.findViewById(R.id.people_name);
                holder.post = (TextView) convertView.findViewById(R.id.people_department);
                holder.userIcon = (ImageView) convertView.findViewById(R.id.people_icon);
                holder.checkboxIcon = (ImageView) convertView.findViewById(R.id.avatar_xuan_peo);
            }
            if (holder != null) {
                // In the user layout only row 0 carries a header, titled with the department name.
                if (position != 0){
                    holder.header.setVisibility(View.GONE);
                }else {
                    holder.header.setVisibility(View.VISIBLE);
                    holder.header.setText(rootDeptName);
                }
                holder.userName.setText(data.getStr("NAME"));
                holder.post.setText(data.getStr("POST"));
                String uri = ImagebaseUtils.getUserIconUrl(data.getStr("ID"));
                ImageLoaderParam param = ImageLoaderParam.getIconImageParam();
                ImageLoaderService.getInstance().displayImage(uri,holder.userIcon,ImagebaseUtils.getUserImageOptions(data.getStr("NAME"),holder.userIcon,
                        BuildConfig.userImageOptionsShowtextNum),param);
                if(hideCheckbox){
                    holder.checkboxIcon.setVisibility(View.GONE);
                }else{
                    // Disabled wins over selected, so an ID in both sets shows the disabled icon.
                    if(disaleIds.contains(data.getStr("ID"))) {
                        holder.checkboxIcon.setImageDrawable(disabledIcon);
                    }else if(selectIds.contains(data.getStr("ID"))){
                        holder.checkboxIcon.setImageDrawable(selectedIcon);
                    }else{
                        holder.checkboxIcon.setImageDrawable(normalIcon);
                    }
                }
            }
        }
        return convertView;
    }

    public boolean isHideCheckbox() {
        return hideCheckbox;
    }

    public void setHideCheckbox(boolean hideCheckbox) {
        this.hideCheckbox = hideCheckbox;
    }

    private static class UserViewHolder {
        TextView header;
        TextView userName;
        TextView post;
        ImageView userIcon;
        ImageView checkboxIcon;
    }

    private class CompanyHolder{
        LinearLayout linearLayout;
        TextView header;
        TextView company;
    }

    /**
     * A null bean means the top level. If neither the sync strategy nor the last-modified key has
     * a stored value, the directory is appended first and the top level is read only after that
     * succeeds. Otherwise the top level is read right away, and a background append refreshes the
     * data without reporting to any callback.
     */
    private void loadData(Bean bean, int position, CmdCallback callback){
        if(bean == null){
            String strat = KeyValueMgr.getValue(KeyValueMgr.ORG_ADDR_STRATEGY);
            String lastModify = KeyValueMgr.getValue(KeyValueMgr.ORG_ADDR_LASTMODIFIED);
            if (StringUtils.isEmpty(strat) && StringUtils.isEmpty(lastModify)){
                append(true, callback);
                return;
            }
        }
        findDatas(bean, callback);
        if(bean == null) {
            new Thread() {
                @Override
                public void run() {
                    append(false, null);
                }
            }.start();
        }
    }

    /**
     * When showAddress is true, a successful append is followed by findDatas(null, callback), so
     * the callback receives the directory data rather than the append result. When it is false,
     * the append result goes to the callback. Errors are forwarded in both cases.
     */
    private void append(boolean showAddress, final CmdCallback callback) {
        OrgAddressMgr.append(new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                if (showAddress){
                    findDatas(null,callback);
                }else {
                    CmdCallbackUtils.success(callback, outBean);
                }
            }

            @Override
            public void onError(OutBean outBean) {
                CmdCallbackUtils.error(callback,outBean);
            }
        });
    }

    /**
     * On success a history entry is pushed recording the requested department, the result and the
     * list's current first visible row. The callback is notified only after that push.
     */
    private void findDatas(Bean bean, final CmdCallback callback) {
        OrgAddressMgr.find(bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                DeptAccessHistory emHistory = new DeptAccessHistory();
                emHistory.dept = bean;
                emHistory.data  = outBean;
                emHistory.position = dataListView.getFirstVisiblePosition();
                addHistory(emHistory);
                CmdCallbackUtils.success(callback, outBean);
            }

            @Override
            public void onError(OutBean outBean) {
                CmdCallbackUtils.error(callback,outBean);
            }
        });
    }

    /**
     * A null entry means no earlier level exists, so the top level is reloaded from scratch.
     * Otherwise the stored OutBean is redrawn with no request.
     */
    public void back(final DeptAccessHistory deptHistory){
        if (deptHistory != null) {
            OutBean outBean = deptHistory.data;
            List<Bean> subChild = outBean.getList("SUBCHILD");
            List<Bean> child = outBean.getList("CHILD");
            final String odeptFullName = outBean.getStr("ODEPT_FULL_NAME");
            showOrgAddressList(odeptFullName, child, subChild, deptHistory);
        }else{
            loadOrgDatas(null, 0);
        }
    }

    /**
     * Shows the loading dialog, and both callback paths dismiss it. On error only a log line is
     * written and the list is left unchanged.
     */
    public void loadOrgDatas(Bean bean, final int position){
        activity.showLoadingDlg(null);
        loadData(bean, position, new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> subChild = outBean.getList("SUBCHILD");
                List<Bean> child = outBean.getList("CHILD");
                // SORT values are compared as strings, so the order is lexicographic: "10" comes
                // before "9".
                MYcollections.sort(child, new Comparator<Bean>() {
                    @Override
                    public int compare(Bean lhs, Bean rhs) {
                        return lhs.getStr("SORT").compareTo(rhs.getStr("SORT"));
                    }
                });

                final String odeptFullName = outBean.getStr("ODEPT_FULL_NAME");
                showOrgAddressList(odeptFullName, child, subChild, null);
                activity.cancelLoadingDlg();
            }

            @Override
            public void onError(OutBean outBean) {
                activity.cancelLoadingDlg();
                EMLog.e("ERROR,",outBean.getRealErrorMsg());
            }
        });
    }

    /**
     * Runs on the UI thread because it changes adapter data and views. The list is made invisible
     * before its data changes, and is shown again inside a posted runnable after the selection is
     * set, together with a slide-in.
     */
    private void showOrgAddressList(final String odeptFullName,final List<Bean> child,final List<Bean> subChild, final DeptAccessHistory deptHistory) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dataListView.setVisibility(View.INVISIBLE);
                    if (deptHistory != null) {
                        // A history entry's child list is taken to already end with its sub-rows.
                        // Example: 5 child rows with 2 sub-rows gives childCount 3.
                        setDataList(child,odeptFullName, child.size() - subChild.size());
                    } else {
                        setDataList(child,odeptFullName, subChild);
                    }
                    notifyDataSetChanged();
                    if (deptHistory != null) {
                        // Going back restores the saved scroll row and slides in from the left
                        // over 180 ms.
                        dataListView.post(new Runnable() {
                            @Override
                            public void run() {
                                dataListView.setSelection(deptHistory.position);
                                TranslateAnimation animation = new TranslateAnimation(-1000, 0.0f, 0, 0);
                                animation.setDuration(180);
                                animation.setFillAfter(false);
                                dataListView.setAnimation(animation);
                                dataListView.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        // A new level starts at the top and slides in from the right over 250 ms.
                        dataListView.setSelection(0);
                        dataListView.post(new Runnable() {
                            @Override
                            public void run() {
                                TranslateAnimation animation = new TranslateAnimation(1000, 0.0f, 0, 0);
                                animation.setDuration(250);
                                animation.setFillAfter(false);
                                dataListView.setAnimation(animation);
                                dataListView.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    TextView no_data = (TextView) activity.findViewById(R.id.no_data);
                    if(no_data != null){
                        // For a new level, child has already had subChild appended by setDataList,
                        // so the message shows only when both lists are empty. It displays the
                        // department name.
                        if (child.size() == 0) {
                            no_data.setVisibility(View.VISIBLE);
                            no_data.setText(odeptFullName);
                        }else{
                            no_data.setVisibility(View.GONE);
                        }
                    }
                } catch(Exception e){
                    EMLog.e(TAG,e.getMessage(),e);
                }finally{
                    activity.cancelLoadingDlg();
                }
            }
        });
    }

    /**
     * The search text is uppercased before the local lookup. When there are no local hits, the
     * search goes straight to the server.
     */
    public void query(String findStr) {
        String s = findStr.toUpperCase();
        List<Bean> localList = OrgAddressMgr.findLocalByName(s);
        if(localList.size() == 0){
            queryRemote(s);
        }else{
            List<Bean> subChild = new ArrayList<>();
            DeptAccessHistory daHistory = new DeptAccessHistory();
            OutBean historyOutBean = new OutBean().set("CHILD",localList).set("SUBCHILD",subChild).set("ODEPT_FULL_NAME","查询结果");
            daHistory.data = historyOutBean;
            daHistory.dept = null;
            // Marking the entry as a query lets addHistory drop a following search instead of
            // stacking it.
            daHistory.isQuery = true;
            addHistory(daHistory);

            // A synthetic department row appended after the local hits. Its CODE is QUERY_REMOTE,
            // which sets it apart from real departments. subChild is empty, so childCount covers
            // every row and no "其他" section appears.
            Bean remoteBean = new Bean();
            remoteBean.set("CODE",QUERY_REMOTE);
            remoteBean.set("NAME","查询服务器端数据 >>");
            remoteBean.set("OTYPE",OrgAddressMgr.OTYPE_DEPT);
            localList.add(remoteBean);

            showOrgAddressList("查询结果", localList, subChild, null);
        }
    }

    public void queryRemote(String findStr) {
        activity.showLoadingDlg(null);
        OrgAddressMgr.findRemoteByName(findStr.toUpperCase(),new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // Server hits go into subChild with an empty child list, so childCount is 0. Row 0
                // gets both header strips, and department hits are labeled "其他".
                List<Bean> subChild = outBean.getDataList();
                List<Bean> child = new ArrayList<>();

                DeptAccessHistory daHistory = new DeptAccessHistory();
                OutBean historyOutBean = new OutBean().set("CHILD",child).set("SUBCHILD",subChild).set("ODEPT_FULL_NAME","远程查询结果");
                daHistory.data = historyOutBean;
                daHistory.dept = null;
                daHistory.isQuery = true;
                addHistory(daHistory);

                activity.cancelLoadingDlg();
                showOrgAddressList("远程查询结果", child, subChild, null);
            }
            @Override
            public void onError(OutBean outBean) {
                // On failure the dialog is closed, and neither a history entry nor a list change
                // is made.
                activity.cancelLoadingDlg();
            }
        });
    }
}
