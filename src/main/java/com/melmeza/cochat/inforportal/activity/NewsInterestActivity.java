/*
 * Lists the channels the user follows, reloading them on every resume. The list is grouped and
 * sorted by pinyin initials, can be filtered by name, opens channel details on tap and unfollows
 * on long press. getData fetches the channels and hands them to dealData, which tags each bean
 * with SIDE_LETTER fields, sorts the shared dataList in place and notifies the adapter. del
 * unfollows on the server, updates the cached flag, posts an event and removes the row.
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
import android.widget.TextView;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.inforportal.adapter.NewsInterestAdapter;
import com.melmeza.cochat.inforportal.bean.NewsEventBean;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.news.service.NewsMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NewsInterestActivity extends BaseActivity {
    private NewsInterestAdapter adapter;
    private ListView list;
    private EditText query;
    /**
     * The adapter wraps this same list object, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<Bean> dataList = new ArrayList<Bean>();
    private View.OnClickListener rightClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NewsInterestActivity.this, ChannelListCreateActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_interest);
        setBarTitle(getResources().getString(R.string.already_paid_attention_info_list));
        setBarRightDrawable(R.drawable.add,rightClick);
        initViews();

    }
    /**
     * Fetching in onResume means channels added on the create screen or changed in details show up
     * on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getData();
    }
    private void getData() {
        showLoadingDlg("");
        NewsMgr.getInstance().getAttentionChannels(new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                cancelLoadingDlg();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<Bean> beanList = outBean.getDataList();
                        dealData(beanList);

                    }
                });

            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    /**
     * Replaces the list contents, then gives each bean a SIDE_LETTER and SIDE_LETTER_CODE used for
     * grouping and sorting.
     */
    private void dealData(List<Bean> beanList) {
        dataList.clear();
        dataList.addAll(beanList);
        for (Bean bean : dataList) {
            // A bean whose PORTAL_NAME initials start with A–Z keeps its name as SIDE_LETTER and
            // its initials as the code. Empty initials or a non-letter first character both map to
            // "#".
            String side = Trans2PinYin.toShouzimuCapital(bean.getStr("PORTAL_NAME"));
            if (StringUtils.isNotEmpty(side)) {

                if (side.charAt(0) <= 'Z' && side.charAt(0) >= 'A') {
                    bean.set("SIDE_LETTER", bean.getStr("PORTAL_NAME"));
                    bean.set("SIDE_LETTER_CODE", Trans2PinYin.toShouzimuCapital(bean.getStr("PORTAL_NAME")));
                } else {
                    bean.set("SIDE_LETTER", "#");
                    bean.set("SIDE_LETTER_CODE", "#");
                }
            } else {
                bean.set("SIDE_LETTER", "#");
                bean.set("SIDE_LETTER_CODE", "#");
            }
        }

        // Sorts by SIDE_LETTER_CODE and breaks ties by the capital initials of CHANNEL_NAME. "#"
        // is 0x23, below 'A' (0x41), so "#" groups sort first.
        MYcollections.sort(dataList, new Comparator<Bean>() {

            @Override
            public int compare(Bean lhs, Bean rhs) {
                if (lhs.getStr("SIDE_LETTER_CODE").equals(rhs.getStr("SIDE_LETTER_CODE"))) {
                    String lhsCName = Trans2PinYin.toShouzimuCapital(lhs.getStr("CHANNEL_NAME"));
                    String rhsCName = Trans2PinYin.toShouzimuCapital(rhs.getStr("CHANNEL_NAME"));

                    return lhsCName.compareTo(rhsCName);
                } else {
                    return lhs.getStr("SIDE_LETTER_CODE").compareTo(rhs.getStr("SIDE_LETTER_CODE"));
                }
            }
        });

        // Notified after sorting, so the adapter redraws in the final order.
        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        list = (ListView) findViewById(R.id.list);

        TextView no_data = (TextView) findViewById(R.id.no_data);
        list.setEmptyView(no_data);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item from the adapter, so the tap maps to the filtered row. The
                // channel is passed to details as JSON under "channel_details".
                Bean item = adapter.getItem(position);
                String s = JsonUtils.toJson(item);
                Intent i = new Intent(NewsInterestActivity.this, ChannelDetailsActivity.class);
                i.putExtra("channel_details", s);
                startActivity(i);
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
                List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
                menuList.add(CommonMenuItem.create("CANCEL", getResources().getString(R.string.un_care)));
                final CommonMenuDialog dialog = new CommonMenuDialog(NewsInterestActivity.this, menuList);
                dialog.itemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The bean is read from the adapter at the long-pressed position when the
                        // menu item is clicked, then unfollowed.
                        Bean bean = (Bean) parent.getAdapter().getItem(position);
                        del(bean);
                    }
                });
                return true;
            }
        });

        adapter = new NewsInterestAdapter(this, dataList);
        list.setAdapter(adapter);
        // Filter rule: a channel stays visible when CHANNEL_NAME contains the query as a
        // case-sensitive substring.
        adapter.setService(new BaseArrayAdapter.IService<Bean>() {
            @Override
            public boolean add(Bean appDef, String query) {

                return appDef.getStr("CHANNEL_NAME").contains(query);
            }
        });

        query = (EditText)findViewById(R.id.query);
        query.setHint(getString(com.melmeza.base.R.string.search));

        final ImageButton clearSearch = (ImageButton)findViewById(R.id.search_clear);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit refilters the list. The clear button shows only while there is text;
                // INVISIBLE keeps its layout space.
                adapter.getFilter().filter(s);
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which resets the filter and hides the
                // button.
                query.getText().clear();
            }
        });

    }

    /**
     * Unfollows by CHANNEL_ID and PORTAL_ID. On error it only logs, and the row stays in the list.
     */
    private void del(final Bean bean) {
        final String channelThisId = bean.getStr("CHANNEL_ID");
        NewsMgr.getInstance().delAttention(channelThisId, bean.getStr("PORTAL_ID"), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If NewsMgr has this channel cached, its ATTENTION_FLAG is set to 2 and
                        // saved so other screens see the unfollow. The posted NewsEventBean
                        // notifies EventBus subscribers.
                        Bean dataBean = NewsMgr.getInstance().byChannelID(channelThisId);
                        if(dataBean!=null) {
                            dataBean.set("ATTENTION_FLAG", 2);
                            NewsMgr.getInstance().updateFlag(dataBean);
                        }

                        NewsEventBean eventbean = new NewsEventBean();
                        EventBus.getDefault().post(eventbean);
                        // Removes the same bean object that was long-pressed, then refreshes the
                        // list.
                        dataList.remove(bean);
                        adapter.notifyDataSetChanged();
                    }
                });

            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });


    }

}
