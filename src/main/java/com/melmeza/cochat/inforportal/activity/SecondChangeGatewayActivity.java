/*
 * Lists every portal organization from NewsMgr.getAllPortalOrg and lets the user pick one. render
 * splits the entries by PORTAL_FLAG, sorts each group by the capital pinyin initials of the
 * department name, and rebuilds orgList, which SecondChangeAdapter shares and filters with the
 * search box. Picking an entry stores NEWS_CHANGE_ID and NEWS_CHANGE_NAME in KeyValueMgr and sets
 * the result; an entry not flagged 1 is first followed through saveAttentionPortalUser. A long
 * press on a flag-1 entry offers a delete, which calls the same service with the entry's pk.
 */
package com.melmeza.cochat.inforportal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.inforportal.adapter.SecondChangeAdapter;
import com.melmeza.cochat.inforportal.fragment.NewsInfoFragment;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.echat.R;
import com.melmeza.function.news.bean.GatewayBean;
import com.melmeza.function.news.service.NewsMgr;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Portal picker. A marker row "TOP" precedes the entries with PORTAL_FLAG 1 and a marker row
 * "MIDDLE" precedes the rest. The chosen portal goes back to NewsInfoFragment with result code
 * CHANGE_PORTAL_RESULT.
 */
public class SecondChangeGatewayActivity extends BaseActivity2{

    private ListView orgListView;
    private SecondChangeAdapter orgAdapter;
    private List<GatewayBean> orgList = new ArrayList<>();
    private EditText et_query;

    private PullToRefreshListView pulltoRefreshListView;
    private RelativeLayout img_qiehuan;
    private TextView tvHint;
    private View footview;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_change_gateway_second);

        // Titles the screen with the name saved by the last successful pick, so reopening shows
        // the portal chosen before.
        String title=KeyValueMgr.getValue("NEWS_CHANGE_NAME");
        if(StringUtils.isNotEmpty(title)){
            setBarTitle(title);
        }else {
            setBarTitle(getString(R.string.please_select_the_unit));
        }

        img_qiehuan=(RelativeLayout)findViewById(R.id.down_list_icon);
        img_qiehuan.setVisibility(View.VISIBLE);
        // This icon only closes the screen, without setting any result.
        img_qiehuan.setOnClickListener(listener);

        pulltoRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
        // Pull-to-refresh is turned off; the widget serves only as the list holder.
        pulltoRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        tvHint = (TextView) findViewById(R.id.tv_hint);
        tvHint.setText(getString(com.melmeza.base.R.string.no_data));

        et_query = (EditText) findViewById(R.id.query);
        // 清空搜索框内容
        final ImageButton clearSearch = (ImageButton) findViewById(R.id.search_clear);
        // Starts hidden; later it toggles between VISIBLE and INVISIBLE as the query gains or
        // loses text.
        clearSearch.setVisibility(View.GONE);

        clearSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                et_query.setText("");
            }
        });

        // 搜索监听器
        et_query.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // Filtering runs through the adapter's filter, which decides each row with the
                // IService.add rule set below.
                orgAdapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        orgListView = pulltoRefreshListView.getRefreshableView();
        // tvHint, already holding the no-data text, appears while the adapter is empty, for
        // example after a failed load.
        orgListView.setEmptyView(tvHint);

        footview = View.inflate(this, R.layout.jiazhai, null);
        // The footer is added before setAdapter. After that, orgListView.getAdapter() returns a
        // wrapper, and the wrapper reports this footer's item as null.
        orgListView.addFooterView(footview);
        footview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Shares orgList with the adapter, so render can change the list in place and then notify.
        orgAdapter = new SecondChangeAdapter(this, 1, orgList);
        orgListView.setAdapter(orgAdapter);
        orgAdapter.setService(new BaseArrayAdapter.IService<GatewayBean>() {
            @Override
            public boolean add(GatewayBean item, String query) {
                // Case-sensitive substring match on the department name; for example, query "科"
                // keeps any name containing that character.
                return item.getDeptName().indexOf(query) > -1;
            }
        });
        // The loading dialog is dismissed by cancelLoadingDlg in both getData callbacks.
        showLoadingDlg(getString(com.melmeza.base.R.string.loading1));
        getData();

        // The footer is hidden at once, so only the portal rows and the marker rows show.
        hideFootView();
        orgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> mAdapter, View view, int location, long id) {

                // Reads through the list's own adapter, so positions include the wrapper's extra
                // rows.
                final GatewayBean bean = (GatewayBean) orgListView.getAdapter().getItem(location);
                // A null item is a header or footer row; TOP and MIDDLE are the marker rows built
                // in render; none of these can be selected.
                if (bean==null ||bean.getId().equals("TOP")||bean.getId().equals("MIDDLE")) {
                    return;
                }

                int flag = bean.getPortalFlag();
                String portalId = bean.getPortalId();
                // portalId and portalOrg both hold the same getPortalId value: one is used for the
                // check below, the other is captured by the runnable.
                final String portalOrg = bean.getPortalId();
                final String name = bean.getName();

                LogUtil.longi("NewsPortal", "saveValue() portalOrg:" + portalOrg + ",name:"+name+",flag=="+flag);

                // Saves the choice and sets the result but does not finish; each caller finishes
                // afterwards.
                final Runnable select = new Runnable() {
                    @Override
                    public void run() {
                        KeyValueMgr.saveValue("NEWS_CHANGE_ID", portalOrg);
                        KeyValueMgr.saveValue("NEWS_CHANGE_NAME", name);
                        enterMain(portalOrg, name);
                    }
                };

                // The selection is saved and the result set only when switching goes ahead.
                // Flag-1 entries finish at once. Others finish only when saveAttention succeeds,
                // and with an empty portal id a toast is shown and the screen stays open.
                if (flag != 1) {
                    LogUtil.longi("NewsPortal", "保存到常用门户...");
                    if (!StringUtils.isEmpty(portalId)) {
                        // Follows the portal with an empty ctrlId; the select runnable runs only
                        // from the success callback.
                        saveAttention(portalId, "", select);
                    } else {
                        ToastUtils.shortMsg("此机构下没有门户,不可以切换!");
                    }
                } else {
                    select.run();
                    finish();
                }
            }
        });

        orgListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int location, long id) {
                final GatewayBean bean = (GatewayBean) orgListView.getAdapter().getItem(location);

                if (bean==null ||bean.getId().equals("TOP")|| bean.getId().equals("MIDDLE")) {
                    // Returns true on every path so the long press is consumed and no item click
                    // follows.
                    return true;
                }

                // Only flag-1 entries get the menu; a long press on any other entry does nothing.
                if (bean.getPortalFlag() == 1) {
                    List<CommonMenuItem> menuList = new ArrayList<>();
                    menuList.add(CommonMenuItem.create("del", getString(com.melmeza.base.R.string.delete)));
                    final CommonMenuDialog dialog = new CommonMenuDialog(SecondChangeGatewayActivity.this, menuList);
                    dialog.itemClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            CommonMenuItem item = (CommonMenuItem) v.getTag();
                            String code = item.getCode();
                            switch (code) {
                                case "del":
                                    String portalId = bean.getPortalId();
                                    String pk = bean.getPk();
                                    // Passes the entry's pk with no follow-up, so on success the
                                    // screen finishes without setting a new result.
                                    saveAttention(portalId, pk);
                                    break;
                            }
                        }
                    });
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * 设置返回结果（所选门户）
     *
     * @param portorgCode
     * @param name
     */
    private void enterMain(String portorgCode, String name) {
        // Only sets the result intent; finishing is left to the caller.
        Intent intent = new Intent();
        intent.putExtra("portorgCode", portorgCode);
        intent.putExtra("name", name);
        // "portorgCode" and "name" are the extras NewsInfoFragment reads.
        setResult(NewsInfoFragment.CHANGE_PORTAL_RESULT, intent);
    }

    /**
     * 关注或取消关注门户
     *
     * @param portorgCode
     * @param ctrlId
     */
    private void saveAttention(String portorgCode, String ctrlId) {
        // Overload with no follow-up action; used by the delete menu.
        saveAttention(portorgCode, ctrlId, null);
    }

    /**
     * On success, runs onSaved (when given) and then finishes, on the main thread. On error it
     * only logs, so the screen stays open and no result is set.
     */
    private void saveAttention(String portorgCode, String ctrlId, final Runnable onSaved) {
        LogUtil.longi("NewsPortal", "saveAttention() portalId:" + portorgCode + ",pk:" + ctrlId);
        NewsMgr.getInstance().saveAttentionPortalUser(portorgCode, ctrlId, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onSaved != null) {
                            onSaved.run();
                        }
                        finish();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    /**
     * 获取所有门户数据
     */
    private void getData() {
        // Fetches every portal org; on success the rows are rendered on the main thread.
        NewsMgr.getInstance().getAllPortalOrg(new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                LogUtil.longi("NewsPortal", "getAllPortalOrg outBean.json:" + JsonUtils.toJson(outBean));
                cancelLoadingDlg();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<Bean> dataList = outBean.getDataList();
                        render(dataList);
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                // On failure the list stays empty and the empty view shows.
                cancelLoadingDlg();
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    /**
     * 渲染数据
     *
     * @param dataList
     */
    private void render(List<Bean> dataList) {
        // An empty dataList leaves orgList untouched, with no marker rows at all.
        LogUtil.longi("NewsPortal", "render() dataList.json:" + JsonUtils.toJson(dataList));
        List<GatewayBean> comList = new ArrayList<>();
        List<GatewayBean> otherList = new ArrayList<>();
        if (dataList.size() > 0) {
            orgList.clear();
            for (Bean bean : dataList) {
                // Each group is re-sorted after every add, so its final order is sorted even
                // though entries arrive in server order.
                if (bean.getInt("PORTAL_FLAG") == 1) {
                    GatewayBean g = new GatewayBean(bean);
                    comList.add(g);
                    sortList(comList);
                } else {
                    GatewayBean g = new GatewayBean(bean);
                    otherList.add(g);
                    sortList(otherList);
                }
            }

            // Marker rows are added even when their group is empty. Entries flagged 1, 0, 1, for
            // example, give TOP, both flag-1 entries, MIDDLE, then the flag-0 entry.
            GatewayBean gw = new GatewayBean();
            gw.setId("TOP");
            orgList.add(gw);
            orgList.addAll(comList);

            GatewayBean gMiddle = new GatewayBean();
            gMiddle.setId("MIDDLE");
            orgList.add(gMiddle);
            orgList.addAll(otherList);

            // One notify after orgList is fully rebuilt, so the adapter never shows a half-built
            // list.
            orgAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 对集合排序(中文)
     *
     * @param list
     */
    private void sortList(List<GatewayBean> list) {
        //从小到大排序
        MYcollections.sort(list, new Comparator<GatewayBean>() {
            @Override
            public int compare(GatewayBean lhs, GatewayBean rhs) {
                try {
                    // Compares department names by their capital pinyin initials, so names sort by
                    // the letters of their first characters' readings.
                    if (!StringUtils.isEmpty(lhs.getDeptName()) && !StringUtils.isEmpty(rhs.getDeptName())) {
                        String lhsSname = Trans2PinYin.getInstance().toShouzimuCapital(lhs.getDeptName());
                        String rhsSname = Trans2PinYin.getInstance().toShouzimuCapital(rhs.getDeptName());
                        return lhsSname.compareTo(rhsSname);
                    } else {
                        // If either name is empty, the result is 1, whichever side the empty name
                        // is on.
                        return 1;
                    }

                } catch (Exception e) {
                    // If the pinyin conversion throws, the stack trace is printed and the pair
                    // compares as equal.
                    e.printStackTrace();
                }
                return 0;
            }
        });
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();

        }
    };

    /**
     * 隐藏listview的footView
     */
    private void hideFootView() {
        // Hides the footer together with its progress bar, text and up icon.
        footview.setVisibility(View.GONE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
        footview.findViewById(R.id.iv_up).setVisibility(View.GONE);
    }

    /**
     * 显示listview的footView
     */
    private void showFootView() {
        // Makes the footer and its three child views visible again.
        footview.setVisibility(View.VISIBLE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.VISIBLE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.VISIBLE);
        footview.findViewById(R.id.iv_up).setVisibility(View.VISIBLE);
    }

}
