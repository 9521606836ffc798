/*
 * Shows the user's moments messages as a list with a footer row, loading them in pages of COUNT
 * through FeedMessageServices and letting the user open, delete or clear them. onCreate reads the
 * moments unread count once. If there are unread messages it shows exactly that many and waits for
 * a footer tap. Otherwise it loads the first page and enables scroll paging. Each later page uses
 * the ID of the last shown message as its cursor, and refresh appends the page on the UI thread
 * and reopens paging through isLoading.
 */
package com.melmeza.cochat.moments.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.adapter.MomentsMessageAdapter;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.moments.FeedMessageServices;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.List;

public class MomentsMessageActivity extends MomentsBaseActivity implements OnScrollListener, OnClickListener {
    private TextView alert;
    private View footerView;
    private ListView listView;
    private List<Bean> msgList;
    private MomentsMessageAdapter msgAdapter;
    /**
     * Page size for each fetch, also used as the threshold for paging: a page shorter than this is
     * treated as the last one.
     */
    private final int COUNT = 10;
    /**
     * Starts true so scroll paging stays blocked until refresh has appended a non-empty page.
     */
    private boolean isLoading = true;
    private int unReadCount;
    /**
     * One past the last visible row, footer included, as last reported by onScroll.
     */
    private int lastVisibleIndex;
    private int position = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.melmeza.echat.R.layout.activity_moments_message_list);

        listView = (ListView) findViewById(com.melmeza.echat.R.id.feedMessage);
        msgList = new ArrayList<Bean>();

        // The unread count is read before clearUnread below resets it, so it decides which of the
        // two start modes is used.
        EMRedFlagEvent event = RedFlagEventMgr.instance().find(RedFlagEventMgr.MOMENTS_CODE);
        if (event == null) {
            unReadCount = 0;
        } else {
            unReadCount = event.getUnread();
        }

        footerView = LayoutInflater.from(MomentsMessageActivity.this).inflate(com.melmeza.echat.R.layout.row_moments_footer, null);
        alert = (TextView) footerView.findViewById(com.melmeza.echat.R.id.loadingView_msg);

        msgAdapter = new MomentsMessageAdapter(this, com.melmeza.echat.R.layout.row_moments_message_list, msgList);

        listView.setAdapter(msgAdapter);
        listView.addFooterView(footerView);

        // In unread mode the messages go straight into msgList without refresh, so isLoading stays
        // true and no scroll listener is set until the footer is tapped.
        if (unReadCount != 0) {
            alert.setText("查看更多消息...");
            footerView.setOnClickListener(this);
            msgList.addAll(new FeedMessageServices(getBaseContext()).getMessageList("", unReadCount));
            msgAdapter.notifyDataSetChanged();
        } else {
            loadFooterView();
            loadMessages("", COUNT);
            // The footer is hidden right after the loading state is shown, so it only reappears if
            // later code sets it visible again.
            footerView.setVisibility(View.GONE);
            listView.setOnScrollListener(this);
        }

        setBarTitle(R.string.feed_message);
        setBarRightText(R.string.feed_message_clear, new OnClickListener() {

            @Override
            public void onClick(View v) {
                clear();
            }
        });
        RedFlagEventMgr.instance().clearUnread(RedFlagEventMgr.MOMENTS_CODE);

        listView.setOnItemClickListener(itemClick);
        listView.setOnItemLongClickListener(itemLongClick);

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleIndex = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Adds one for the footer row so the count matches the indexes reported by onScroll.
        int totalItemCount = msgList.size() + 1;
        // Loads when the footer is the last visible row. For example, with 10 messages the total
        // is 11, and first visible row 5 with 6 rows shown gives 11, so the next page is
        // requested.
        if (!isLoading && totalItemCount >= COUNT && lastVisibleIndex == totalItemCount) {
            loadNextPage();
        }
    }

    private void loadFooterView() {
        // Removes the footer's "more" click handler so a footer tap during loading does not start
        // a second load.
        footerView.setOnClickListener(null);
        footerView.findViewById(com.melmeza.echat.R.id.loadingView_loading).setVisibility(View.VISIBLE);
        alert.setText(R.string.loading1);
    }

    private void loadNextPage() {
        isLoading = true;
        // Uses the ID of the last message in the adapter as the paging cursor, so at least one
        // message must already be loaded.
        loadMessages(msgAdapter.getItem(msgAdapter.getCount() - 1).getStr("ID"), COUNT);
    }

    private OnItemClickListener itemClick = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The footer sits one past the adapter's last item, so a tap on it opens nothing.
            if (position == msgAdapter.getCount()) {
                return;
            }
            String feedId = msgAdapter.getItem(position).getStr("FEED_ID");
            toMomentsDetailActivity(feedId);
        }
    };

    private OnItemLongClickListener itemLongClick = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            if (position == msgAdapter.getCount()) {
                // Returns true on the footer so the long press is consumed without showing the
                // menu.
                return true;
            }

            List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
            menuList.add(CommonMenuItem.create("DELETE", getString(R.string.delete_message)));
            final CommonMenuDialog dialog = new CommonMenuDialog(MomentsMessageActivity.this, menuList);
            dialog.itemClick(new OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    // The position is captured when the long press happens and used later as the
                    // index into msgList.
                    deleteById(position);
                }
            });

            return true;
        }

    };

    private void deleteById(final int position) {
        String msgId = msgList.get(position).getStr("ID");
        // The message is deleted from storage first; the row is then removed on the UI thread at
        // the same index.
        new FeedMessageServices(getBaseContext()).delete(msgId);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                msgList.remove(position);
                msgAdapter.notifyDataSetChanged();
            }

        });
    }

    private void clear() {
        new FeedMessageServices(getBaseContext()).clear();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                msgAdapter.clear();
                // Hides only the footer's text view; the footer row itself is still attached to
                // the list.
                alert.setVisibility(View.GONE);
            }
        });
    }

    private void refresh(final List<Bean> newMsgList) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!newMsgList.isEmpty()) {
                    // A short page means no more data, so the footer is hidden while the rows are
                    // still appended.
                    if (newMsgList.size() < COUNT) {
                        footerView.setVisibility(View.GONE);
                    }
                    msgList.addAll(newMsgList);
                    msgAdapter.notifyDataSetChanged();
                    // Only a non-empty page clears the loading flag; an empty page leaves it true,
                    // so scrolling requests no more pages afterwards.
                    isLoading = false;
                } else {
                    footerView.setVisibility(View.GONE);
                }

            }
        });
    }

    private void loadMessages(final String previous, final int count) {
        // The fetch runs on the calling thread; an empty previous ID is passed for the first page.
        refresh(new FeedMessageServices(getBaseContext()).getMessageList(previous, count));
    }

    public void toMomentsDetailActivity(String feedId) {
        Intent intent = new Intent(MomentsMessageActivity.this, MomentsDetailActivity.class);
        intent.putExtra("FEED_ID", feedId);

        startActivityForResult(intent, MomentsUtils.RESULT_CODE_FROM_DETAIL);
    }

    @Override
    public void onClick(View v) {
        // Only the footer has this activity as its click listener. Tapping it switches from unread
        // mode to normal paging by loading the page after the last unread message and then
        // enabling scroll loads.
        if (v.getId() == footerView.getId()) {
            loadFooterView();
            footerView.setVisibility(View.GONE);
            loadNextPage();
            listView.setOnScrollListener(this);
        }
    }

}
