/*
 * Searches a chat's message history as the user types and lists the matching messages; tapping one
 * opens the chat at that message. Each keystroke resets a debounced message on SearchHandler. That
 * message runs query(), which reads the database on a single worker thread and fills the shared
 * searchList. The worker then posts back to SearchHandler, which refreshes FindChartAdapter and
 * toggles the "no results" view on the UI thread. Subclasses supply the list's empty view and can
 * override queryDb to change how matches are fetched.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.adapter.FindChartAdapter;
import com.melmeza.cochat.fullsearch.MessageSearchResult;
import com.melmeza.echat.R;
import com.melmeza.function.dao.MessageDao;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.fullsearch.interfaces.FullTextSerachInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FindChatRecordActivity extends BaseActivity2 implements FindChartAdapter.OnResultListener {

    private List<Bean> message;
    private TextView ll_empty;
    /**
     * Conversation id from the "toChatObjId" extra; it scopes the database search and is passed to
     * ChatActivity when a result is tapped.
     */
    protected String Objid;
    /**
     * Set only when the intent carries "groupId"; a non-null value makes onclick add a receiver
     * type to the chat intent.
     */
    protected String GroupId;
    private ImageView clearSearch;
    private FindChartAdapter adapter;
    protected SearchHandler searchHandler;
    private ListView listview;
    protected EditText query;
    /**
     * Shared result list: the adapter is built on it, the worker thread clears and refills it, and
     * the handler then tells the adapter to reload from it.
     */
    private List<FullTextSerachInterface> searchList;
    /**
     * A single thread runs searches one at a time in arrival order, so a later query's results
     * replace an earlier one's.
     */
    private ExecutorService singleThreadPool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_chat_record);
        // The handler is created before the text listener, so every callback below can post to it.
        searchHandler = new SearchHandler(this);
        searchList = new ArrayList<>();
        adapter = new FindChartAdapter(this, searchList);
        singleThreadPool = Executors.newSingleThreadExecutor();
        initView();
        Objid = getIntent().getStringExtra("toChatObjId");
        GroupId = getIntent().getStringExtra("groupId");
        clearSearch = (ImageButton) findViewById(R.id.search_clear);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The keyword is pushed to the adapter at once, ahead of the debounced search.
                adapter.setKeyWord(s.toString());
                if (s.length() > 0)
                    clearSearch.setVisibility(View.VISIBLE);
                else
                    clearSearch.setVisibility(View.INVISIBLE);
                // Debounce: lastTime becomes the current time, and a keystroke within 1500 ms of
                // the previous one delays the search by 1500 ms. For example, keys at t=0, 400 and
                // 900 ms each cancel the pending search, so only one search runs, at about 2400
                // ms. The first keystroke sees lastTime 0, so it searches immediately.
                long intervalTiem = System.currentTimeMillis() - lastTime;
                lastTime += intervalTiem;

                // Drops any search still waiting, so only the latest text is searched.
                searchHandler.removeMessages(10001);
                Message msg = searchHandler.obtainMessage(10001);
                msg.obj = s.toString();
                msg.what = 10001;
                if (intervalTiem < 1500) {
                    searchHandler.sendMessageDelayed(msg, 1500);
                } else {
                    searchHandler.sendMessage(msg);
                }
            }
        });
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                query.getText().clear();
            }
        });
    }

    private void initView() {
        ll_empty = (TextView) findViewById(R.id.ll_empty);
        listview = (ListView) findViewById(R.id.list_view);
        View v = getEmpytView();
        if (v != null) {
            listview.setEmptyView(v);
        }
        query = (EditText) findViewById(R.id.query);
        listview.setAdapter(adapter);
    }

    @Override
    public void back(View view) {
        finish();
    }

    /**
     * Holds the activity weakly so pending messages do not keep a destroyed activity alive. Every
     * case is skipped once the reference is cleared.
     */
    private static class SearchHandler extends Handler {

        WeakReference<FindChatRecordActivity> mActivity;

        public SearchHandler(FindChatRecordActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
                return;
            }

            switch (msg.what) {
                // Debounced search request posted by the text listener; obj carries the query
                // text.
                case 10001:
                    String key = (String) msg.obj;
                    mActivity.get().query(key);
                    break;
                // Search finished: the adapter reloads searchList. The empty label shows only when
                // there are no results and the box is not blank, so clearing the text hides it.
                case 10002:
                    mActivity.get().adapter.refreshSourceMap(mActivity.get().searchList);
                    if (mActivity.get().searchList.isEmpty()
                            && !TextUtils.isEmpty(mActivity.get().query.getText().toString()))
                        mActivity.get().ll_empty.setVisibility(View.VISIBLE);
                    else
                        mActivity.get().ll_empty.setVisibility(View.GONE);
                    break;
                // A key that fails checkString shows a toast and reloads the unchanged list.
                case 10003:
                    ToastUtils.shortMsg("不能输入非法字符！");
                    mActivity.get().adapter.refreshSourceMap(mActivity.get().searchList);
                    break;
            }
        }
    }

    protected abstract View getEmpytView();

    long lastTime = 0;

    /**
     * Returns the raw rows for a key; the key is lowercased before the DAO lookup with this
     * conversation's id.
     */
    protected List<Bean> queryDb(String key) {
        MessageDao md = new MessageDao(this);
        return md.findAllLikeMsgFromDb(Objid, key.toLowerCase(), 4);
    }

    /**
     * Non-empty keys are searched on the worker thread. An empty key clears the list synchronously
     * and posts a refresh, so the list and the empty label both reset.
     */
    private void query(final String s) {
        if (StringUtils.isNotEmpty(s)) {
            singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (checkString(s)) {
                        List<MessageSearchResult> friendsResult = new ArrayList<>();
                        List<Bean> friendsList = queryDb(s);

                        for (Bean b : friendsList) {
                            String body = b.getStr("BODY");
                            // Rows with an empty BODY, or whose BODY begins with the system
                            // message type name, are left out of the results.
                            if (TextUtils.isEmpty(body) || body.startsWith(EMMessage.Type.system.toString())) {
                                //跳过空消息和系统消息
                            } else {
                                friendsResult.add(new MessageSearchResult(b));
                            }

                        }
                        searchList.clear();
                        searchList.addAll(friendsResult);
                        // Reads the field into a local once: onDestroy nulls searchHandler, and a
                        // finished search that outlives the activity then posts nothing.
                        SearchHandler handler = searchHandler;
                        if (handler != null) {
                            handler.sendEmptyMessage(10002);
                        }
                    } else {
                        SearchHandler handler = searchHandler;
                        if (handler != null) {
                            handler.sendEmptyMessage(10003);
                        }
                    }
                }
            });
        } else {
            searchList.clear();
            searchHandler.sendEmptyMessage(10002);
        }
    }

    /**
     * 判断输入的是否是特殊字符
     */
    private boolean checkString(String key) {
        String regChar = "[-`=\\\\\\[\\];',./~!@#$%^&*()_+|{}:\"<>?]";
        Pattern pat4 = Pattern.compile(regChar);
        Matcher mat4 = pat4.matcher(key.toString().toLowerCase());
        // find() runs once, so Num is only ever 0 or 1.
        int Num = 0;
        if (mat4.find()) { // 判断是包含匹配字符
            Num++;
        }
        if (Num != 0) {
            return isFinishing() ? false : true;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the fade animation used for the transition away from this screen.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        if (searchHandler != null) {
            // Clears queued debounce and result messages before the handler is dropped.
            searchHandler.removeCallbacksAndMessages(null);
            searchHandler = null;
        }
        if (singleThreadPool != null) {
            // shutdown() stops new searches from being accepted but lets a running one finish; its
            // result post is skipped because searchHandler is already null.
            singleThreadPool.shutdown();
        }
    }

    @Override
    public void onclick(FullTextSerachInterface item) {

        // Sets ChatActivity's static CHAT_QUERY flag before launching, so the chat opens in query
        // mode and jumps to the message given by "contentId".
        ChatActivity.CHAT_QUERY = 1;
        Intent it = new Intent(this, ChatActivity.class);
        it.putExtra("contentId", item.getID());
        it.putExtra("id", Objid);
        if (GroupId != null) {//群聊会话转接收者类型
            it.putExtra("type", IDUtils.getType(Objid));
        }
        startActivity(it);
    }
}
