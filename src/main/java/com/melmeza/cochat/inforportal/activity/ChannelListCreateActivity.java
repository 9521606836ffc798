/*
 * Lets the user browse a tree of information channels loaded from NewsMgr, filter the current
 * level by name, and subscribe to or unsubscribe from many channels at once. Each non-empty server
 * response is pushed onto listOutBean, which acts as a navigation stack: tapping an OTYPE "2"
 * entry loads a deeper level, and goBack pops levels or reloads the root. The adapter and the
 * bulk-action callbacks report changes to oshandler as message codes 11, 12 and 13. The handler
 * rewrites beanList in place and then recomputes whether the right-hand bar action is shown. Bulk
 * actions call NewsMgr, update its cached channel flags, post a NewsEventBean, and then send the
 * batch through the handler so the visible list toggles too.
 */
package com.melmeza.cochat.inforportal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.inforportal.adapter.ChannelListAdadper;
import com.melmeza.cochat.inforportal.bean.NewsEventBean;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.news.service.NewsMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ChannelListCreateActivity extends BaseActivity {
    private ChannelListAdadper adapter;
    private TextView tvHint;
    private EditText et_query;
    private ListView orgListView;
    private PullToRefreshListView pulltoRefreshListView;
    /**
     * Backing list shared with the adapter; every refresh does clear plus addAll on this same
     * instance, so the adapter keeps seeing the current data.
     */
    private List<Bean> beanList = new ArrayList<Bean>();
    /**
     * Size 1 means the root level is shown, and each successful drill-in adds one entry. An empty
     * response is never pushed.
     */
    private List<OutBean> listOutBean = new ArrayList<OutBean>(); // 保存每一层级的数据
    /**
     * Rebuilt by resolveDate as a fresh copy of the data list of whichever level was last loaded
     * or restored.
     */
    private List<Bean> tmepList; // 临时数据，用于数据的保存
    /**
     * Only a result carrying this code makes onActivityResult reload from the root.
     */
    private int REQUEST_CODE = 1001;
    private TextView rightText;
    /**
     * Set from handler message 11; the value -1 keeps the right-hand action hidden even below the
     * root level.
     */
    private int persionCount = 0; // 人员增加的判断；

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_channel);
        setBarTitle(getString(R.string.care_channel));
        // The bar action opens the bulk subscribe menu; it starts invisible and only isShowAddImg
        // makes it visible.
        setBarRightText(this.getString(com.melmeza.base.R.string.all_add), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottom();
            }
        });
        rightText = (TextView) findViewById(R.id.right_text);
        rightText.setVisibility(View.INVISIBLE);
        pulltoRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
        // Pull-to-refresh is switched off, so the widget works only as a container for the inner
        // ListView.
        pulltoRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        tvHint = (TextView) findViewById(R.id.tv_hint);
        et_query = (EditText) findViewById(R.id.query);
        ImageButton clearSearch = (ImageButton) findViewById(R.id.search_clear);
        clearSearch.setVisibility(View.GONE);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_query.setText("");
            }
        });
        // 设置搜索框
        et_query.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-filters on every keystroke, using the IService match defined below.
                adapter.getFilter().filter(s);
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
            public void afterTextChanged(Editable editable) {
            }
        });
        // 适配数据
        orgListView = pulltoRefreshListView.getRefreshableView();
        adapter = new ChannelListAdadper(this, 1, beanList);
        orgListView.setAdapter(adapter);
        orgListView.setEmptyView(tvHint);
        // The adapter posts its item changes to oshandler (codes 11–13), so list state is only
        // rewritten in handleMessage.
        adapter.setHandler(oshandler);
        adapter.setService(new BaseArrayAdapter.IService<Bean>() {
            @Override
            public boolean add(Bean bean, String query) {
                // Plain substring test on NAME, case-sensitive. An empty query matches every bean,
                // because indexOf("") returns 0.
                return bean.getStr("NAME").indexOf(query) > -1;
            }
        });
        // An empty id requests the root level; its non-empty result becomes the first stack entry.
        getServerData(""); // 获得根群组数据
        // 监听点击事件
        orgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Subtracts one from the row position before indexing the adapter, so row 1 maps
                // to item 0. A null item is ignored.
                Bean bean = (Bean) adapter.getItem(position - 1);
                if (bean == null)
                    return;
                // Only entries of type "2" open a deeper level, fetched by their PORTAL_ID. Taps
                // on other types do nothing here.
                if (bean.getStr("OTYPE").equals("2")) { //机构
                    getServerData(bean.getStr("PORTAL_ID"));
                }
            }
        });
    }

    /**
     * 列表事件回调
     */
    Handler oshandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 增加的人数回调接口 11
            if (msg.what == 11) {
                // Code 11 carries an Integer; storing -1 hides the bar action on the next
                // isShowAddImg call.
                persionCount = (Integer) msg.obj;
            } else if (msg.what == 12) {
                Bean bean = (Bean) msg.obj;
                // 接收到更组状态
                dealWith12(bean);
            } else if (msg.what == 13) {
                List<Bean> backList = (List<Bean>) msg.obj;
                // 接收到批量操作状态
                dealWith13(backList);
            }
            // Runs after every message, including unknown codes, so the bar action tracks both the
            // stack depth and persionCount.
            isShowAddImg();
        }
    };

    /**
     * 接收到更组状态
     *
     * @param bean
     */
    private void dealWith12(Bean bean) {
        // Toggles ATTENTION_FLAG on every bean whose ID matches: 1 becomes 2, and any other value
        // (2, 0 or missing) becomes 1. Order is kept. The list is rebuilt and handed back into the
        // same beanList instance.
        List<Bean> outList = new ArrayList<Bean>();
        for (Bean dataBean : beanList) {
            if (bean.getStr("ID").equals(dataBean.getStr("ID"))) {

                int flag = dataBean.getInt("ATTENTION_FLAG");
                int f = 1;
                if (flag == 1) {
                    f = 2;
                }
                dataBean.set("ATTENTION_FLAG", f);
            }
            outList.add(dataBean);
        }
        beanList.clear();
        beanList.addAll(outList);
        adapter.notifyDataSetChanged();
    }

    /**
     * 接收到批量操作后的集合
     *
     * @param backList
     */
    private void dealWith13(List<Bean> backList) {
        // For each visible bean, the first backList bean with the same ID takes its place. That
        // bean's flag is toggled the same way as in dealWith12 (1→2, otherwise 1); unmatched
        // visible beans are kept as they are. Example: visible [A,B,C] and back [B(flag 2)] gives
        // [A,B(flag 1),C]. Back entries whose ID is not visible are dropped.
        List<Bean> out2 = new ArrayList<Bean>();
        for (int i = 0; i < beanList.size(); ++i) {
            boolean flag = false;
            for (int j = 0; j < backList.size(); ++j) {
                Bean backBean = backList.get(j);
                Bean dataBean = beanList.get(i);
                if (backBean.getStr("ID").equals(dataBean.getStr("ID"))) {
                    flag = true;
                    int backFlag = backBean.getInt("ATTENTION_FLAG");
                    int f = 1;
                    if (backFlag == 1) {
                        f = 2;
                    }
                    backBean.set("ATTENTION_FLAG", f);
                    out2.add(backBean);
                    // Stops at the first match, so a duplicate ID in backList has no effect on
                    // that row.
                    break;
                }
            }
            if (!flag) {
                out2.add(beanList.get(i));
            }
        }
        beanList.clear();
        beanList.addAll(out2);
        adapter.notifyDataSetChanged();
    }

    /**
     * 底部的弹出更多窗体
     */
    private void showBottom() {
        // The menu codes created here are the strings matched by the switch in the click listener.
        List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
        menuList.add(CommonMenuItem.create("ATTENTION_ALL", getString(R.string.attention_all)));
        menuList.add(CommonMenuItem.create("UN_ATTENTION_ALL", getString(R.string.un_attention_all)));
        final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(ChannelListCreateActivity.this, menuList);
        //实现条目的点击事件
        dialog.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the action runs, even when the tapped view carries no
                // CommonMenuItem tag.
                dialog.dismiss();
                CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
                if (menuItem != null) {
                    switch (menuItem.getCode()) {
                        case "ATTENTION_ALL":
                            // 订阅 全部
                            List<Bean> noList = adapter.getNoList();
                            okAttention(noList);
                            break;
                        case "UN_ATTENTION_ALL":
                            // 取消订阅 全部
                            List<Bean> okList = adapter.getOkList();
                            unAttention(okList);
                            break;
                    }
                }
            }
        });

    }

    /**
     * 取消订阅批量选择的
     *
     * @param noList
     */
    private void unAttention(final List<Bean> noList) {
        // 判断list列表是否为空
        if (noList.size() > 0) {
            // An empty batch sends no request, so nothing changes and no handler message is sent.
            // The IDs are joined with commas, e.g. IDs "a" and "b" give "a,b".
            List<String> noStrs = new ArrayList<String>();
            for (Bean bean : noList) {
                noStrs.add(bean.getStr("ID"));
            }
            String codes = Lang.listJoin(new ArrayList<String>(noStrs), ",");
            // The whole batch is sent under the PORTAL_ID of its first bean.
            String protalId = noList.get(0).getStr("PORTAL_ID");
            NewsMgr.getInstance().delAttention(codes, protalId, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    // 修改成未关注的
                    for (Bean bean : noList) {
                        // Updates NewsMgr's cached copy looked up by ID; IDs missing from the
                        // cache are skipped without error.
                        Bean dataBean = NewsMgr.getInstance().byChannelID(bean.getStr("ID"));
                        if (dataBean != null) {
                            dataBean.set("ATTENTION_FLAG", 2);
                            NewsMgr.getInstance().updateFlag(dataBean);
                        }
                    }
                    // 刷新
                    NewsEventBean eventbean = new NewsEventBean();
                    // The posted event lets other EventBus subscribers refresh their channel
                    // lists.
                    EventBus.getDefault().post(eventbean);
                    // Feeds the same beans to dealWith13, which toggles their flags so the visible
                    // list matches the new state.
                    sendHandler(noList);
                }

                @Override
                public void onError(OutBean outBean) {
                    // Failure is only logged; the visible list and cached flags stay unchanged.
                    EMLog.e("ERROR,", outBean.getRealErrorMsg());
                }
            });
        }
    }

    private void sendHandler(List<Bean> list) {
        // oshandler was built without a Looper while the activity was being constructed, so
        // dealWith13 runs on that thread's looper, not on the network callback's thread.
        Message message = new Message();
        message.what = 13;
        message.obj = list;
        if (oshandler != null) {
            oshandler.sendMessage(message);
        }
    }

    /**
     * 关注list列表
     *
     * @param okList
     */
    private void okAttention(final List<Bean> okList) {
        // 判断list列表是否为空
        if (okList.size() > 0) {
            List<String> noStrs = new ArrayList<String>();
            for (Bean bean : okList) {
                noStrs.add(bean.getStr("ID"));
            }
            String codes = Lang.listJoin(new ArrayList<String>(noStrs), ",");
            // Mirrors unAttention: comma-joined IDs under the first bean's portal, then cached
            // flags are set to 1 and code 13 is sent.
            String protalId = okList.get(0).getStr("PORTAL_ID");
            NewsMgr.getInstance().attention(codes, protalId, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean outBean) {
                    // 修改成已关注的
                    for (Bean bean : okList) {
                        Bean dataBean = NewsMgr.getInstance().byChannelID(bean.getStr("ID"));
                        if (dataBean != null) {
                            dataBean.set("ATTENTION_FLAG", 1);
                            NewsMgr.getInstance().updateFlag(dataBean);
                        }
                    }
                    // 刷新
                    NewsEventBean eventbean = new NewsEventBean();
                    EventBus.getDefault().post(eventbean);
                    sendHandler(okList);
                }

                @Override
                public void onError(OutBean outBean) {
                    // Only logged; no flags change on failure.
                    EMLog.e("ERROR,", outBean.getRealErrorMsg());
                }
            });
        }
    }

    /**
     * 获取数据
     *
     * @param organId 数据id
     */
    private void getServerData(String organId) {
        // The dialog is cancelled on both the success and error paths.
        showLoadingDlg("");
        NewsMgr.getInstance().attentionLists(organId, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // tmepList is refreshed even when the response turns out empty, while the
                        // list and the stack keep the previous level.
                        resolveDate(outBean);
                        List<Bean> dataList = outBean.getDataList();
                        // An empty level is only reported by a toast. It is not pushed, so back
                        // navigation and the displayed list stay on the current level.
                        if (dataList.size() > 0) {
                            // The response is pushed before the list is replaced, so goBack can
                            // later restore this level from the stack without a new request.
                            listOutBean.add(outBean);
                            beanList.clear();
                            beanList.addAll(dataList);
                            // 按拼音对字符排序
                            sortList(beanList);
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.shortMsg("此机构下暂无未订阅信息频道");
                            return;
                        }
                    }
                });
                // Runs as soon as the runnable is posted, which may be before the list has been
                // updated.
                cancelLoadingDlg();
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    // 按拼音首字母排序
    private void sortList(List<Bean> list) {
        // Orders by the uppercase initials of each name's pinyin, e.g. names with initials "BJ"
        // sort before "SH". If either name is empty the result is 1, and any exception gives 0.
        MYcollections.sort(list, new Comparator<Bean>() {
            @Override
            public int compare(Bean lhs, Bean rhs) {
                try {
                    if (!StringUtils.isEmpty(lhs.getStr("NAME")) && !StringUtils.isEmpty(rhs.getStr("NAME"))) {
                        String lhsSname = Trans2PinYin.getInstance().toShouzimuCapital(lhs.getStr("NAME"));
                        String rhsSname = Trans2PinYin.getInstance().toShouzimuCapital(rhs.getStr("NAME"));
                        return lhsSname.compareTo(rhsSname);
                    } else {
                        return 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
    }

    private void isShowAddImg() {
        // The bar action can appear only below the root (stack size above 1), and then only while
        // persionCount is not -1.
        int size = listOutBean.size();
        if (size > 1) {
            rightText.setVisibility(persionCount != -1 ? View.VISIBLE : View.INVISIBLE);
        } else {
            rightText.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The stack is cleared first so the root reload becomes the only entry, and the user
        // starts again from the top.
        if (requestCode == REQUEST_CODE) {
            // 清空列表，从最外层重新加载
            listOutBean.clear();
            getServerData("");
        }
    }


    @Override
    public void back(View view) {
        goBack();
    }


    /**
     * Copies the level's beans into a new list, so later changes to beanList do not change
     * tmepList.
     */
    private void resolveDate(OutBean outBean) {
        tmepList = new ArrayList<Bean>();
        List<Bean> list1 = outBean.getDataList();
        tmepList.addAll(list1);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and routed through goBack, which walks up one level
        // before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void goBack() { // 返回
        // With size 2, going up reloads the root from the server instead of using its cached
        // response. With size 3 or more, the last level is dropped and the cached level beneath it
        // is shown again without a request. Example: size 3 drops to 2 and displays entry 1's
        // data. A stack of 0 or 1 ends the activity.
        if (listOutBean.size() > 1) {
            // 如果是二级，返回一级把数据清空，重新获取一级的数据
            if (listOutBean.size() == 2) {
                listOutBean.clear();
                getServerData("");
                return;
            }
            // 否则移除最后一层，显示上一层的数据
            listOutBean.remove(listOutBean.size() - 1);
            OutBean outBean = listOutBean.get(listOutBean.size() - 1);
            beanList.clear();
            List<Bean> list = outBean.getDataList();
            // If the restored level has no beans, beanList stays cleared and tmepList is not
            // rebuilt.
            if (list.size() > 0) {
                beanList.addAll(list);
                adapter.notifyDataSetChanged();
                resolveDate(outBean);
            }
        } else {
            finish();
        }
    }
}
