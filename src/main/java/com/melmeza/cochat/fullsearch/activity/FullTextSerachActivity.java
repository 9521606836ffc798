/*
 * Runs a debounced full-text search across contacts, groups, apps and messages as the user types,
 * and sends taps on results to detail, chat or show-more screens. Each text change posts a
 * SEARCH_NOW message to SearchHandler, which calls query on the main thread. query hands the work
 * to a single-thread executor that calls four DAO fullSearch methods, rebuilds the shared
 * searchList and posts SEARCH_FINISH or ILLEGAL_STRING back. The handler then refreshes
 * FullSearchAdapter from searchList and shows or hides the empty layout. onDestroy clears pending
 * messages and nulls the handler, so results that arrive late are not posted.
 */
package com.melmeza.cochat.fullsearch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.fullsearch.adapter.FullSearchAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.user.activity.SearchActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.dao.AppDefDao;
import com.melmeza.function.dao.GroupDao;
import com.melmeza.function.dao.MessageDao;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.fullsearch.interfaces.AppSearchResult;
import com.melmeza.function.fullsearch.interfaces.FriendsSearchResult;
import com.melmeza.function.fullsearch.interfaces.FullTextSerachInterface;
import com.melmeza.function.fullsearch.interfaces.GroupSearchResult;
import com.melmeza.function.fullsearch.interfaces.MsgSearchResult;
import com.melmeza.function.fullsearch.interfaces.ReadMoreFullText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own text watcher, result-row listener and click listener, so all input and
 * navigation passes through the methods below.
 */
public class FullTextSerachActivity extends BaseActivity implements TextWatcher, FullSearchAdapter.OnResultListener , View.OnClickListener{
    /**
     * Request code for both ways of opening SearchActivity for a result: the keyboard search
     * action and a SEARCH-type result row.
     */
    public static final int req = 122;
    /**
     * Runs searches one at a time in submission order, so a later query's results are always
     * written after an earlier one's.
     */
    private ExecutorService singleThreadPool ;
    /**
     * Shared between the background search task, which clears and refills it, and the main thread,
     * where the adapter and the empty-layout check read it.
     */
    private List<FullTextSerachInterface> searchList;
    private SearchHandler searchHandler;
    private ListView listView;
    private FullSearchAdapter adapter;
    private View ll_empty;//空布局
    private EditText query;//输入框
    private ImageButton btn_clear;//清除
    public String key_words;//关键字
    private View empty_view;//空布局

    /**
     * Row limit passed to each of the four DAO searches, so a query yields at most 4 rows per
     * category and 16 in total; the contact group can come out one shorter when the logged-in user
     * is excluded.
     */
    public static final int SERACH_COUNT = 4;//每次全文搜索返回个数
    /**
     * Debounce window in milliseconds, which onTextChanged uses both as the threshold between
     * keystrokes and as the delay before searching.
     */
    public static final long SERCH_TIME = 1500;//搜索间隔时间
    /**
     * Starts at 0, so the first keystroke's interval is huge and its search is sent at once.
     */
    long lastTime = 0;//每次查询时间
    private TextView cancel;
    private View ll_groups;
    private View ll_friends;
    private View ll_apps;
    private View search_msg;
    /**
     * Intent extra keys passed to FullTextSearchShowMoreActivity.
     */
    public static final String SEARCH_TYPE = "searchType";
    public static final String SEARCH_KEYWORDS = "searchKeywords";

    /**
     * Handler message codes: SEARCH_NOW starts a query, SEARCH_FINISH publishes results,
     * ILLEGAL_STRING reports a rejected keyword.
     */
    public static final int SEARCH_NOW = 10001;
    public static final int SEARCH_FINISH = 10002;

    public static final int ILLEGAL_STRING = 10003;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_text_search);
        // The handler is created first so text callbacks always have one. initData must run before
        // initView because the adapter is attached there, and initListener needs the views that
        // initView finds.
        searchHandler=new SearchHandler(this);
        initData();
        initView();
        initListener();
    }

    private void initData() {
        searchList=new ArrayList<>();
        adapter = new FullSearchAdapter(this,searchList);

        singleThreadPool = Executors.newSingleThreadExecutor();
    }

    private void initView() {
        listView= findViewById(R.id.search_listview);
        ll_empty = findViewById(R.id.ll_empty);
        ll_friends= findViewById(R.id.search_friend);
        ll_groups= findViewById(R.id.search_group);
        ll_apps= findViewById(R.id.search_app);
        search_msg= findViewById(R.id.search_msg);
        query = (EditText)findViewById(R.id.query);
        btn_clear = (ImageButton)findViewById(R.id.search_clear);
        empty_view = findViewById(R.id.empty_view);
        cancel = (TextView)findViewById(R.id.cancel);
        listView.setAdapter(adapter);

    }
    private void initListener() {
        query.addTextChangedListener(this);
        btn_clear.setOnClickListener(this);
        cancel.setOnClickListener(this);
        ll_friends.setOnClickListener(this);
        ll_groups.setOnClickListener(this);
        ll_apps.setOnClickListener(this);
        search_msg.setOnClickListener(this);
        // The keyboard's search key skips the local results and opens SearchActivity with the
        // typed text, the same way a SEARCH row does in onclick. Other actions return false so
        // default handling continues.
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Intent intent1 = new Intent(FullTextSerachActivity.this, SearchActivity.class);
                    intent1.putExtra("ISSHOWRIGHT",false);
                    intent1.putExtra("add",true);
                    intent1.putExtra("searchText",query.getText().toString());
                    startActivityForResult(intent1,req);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        key_words = s.toString();
        // Any edit hides the no-result layout until SEARCH_FINISH decides again. Empty text shows
        // the placeholder instead of the list.
        ll_empty.setVisibility(View.GONE);
        if (TextUtils.isEmpty(s)) {
            btn_clear.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            empty_view.setVisibility(View.VISIBLE);
        } else {
            empty_view.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            btn_clear.setVisibility(View.VISIBLE);
        }
        // intervalTiem is the gap since the previous keystroke, and adding it makes lastTime equal
        // to the current time.
        long intervalTiem = System.currentTimeMillis() - lastTime;
        lastTime += intervalTiem;
        // Dropping the pending search makes quick typing postpone queries rather than stack them.
        // Example: with keys at 0, 500 and 1000 ms, the first searches at once, the second is
        // scheduled for 2000 ms and is then replaced by the third, scheduled for 2500 ms with the
        // latest text.
        searchHandler.removeMessages(SEARCH_NOW);
        Message msg = searchHandler.obtainMessage(SEARCH_NOW);
        msg.obj = s.toString();
        msg.what = SEARCH_NOW;

        if (intervalTiem < SERCH_TIME) {
            searchHandler.sendMessageDelayed(msg, SERCH_TIME);
        } else {
            searchHandler.sendMessage(msg);
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
        (FullTextSerachActivity.this).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looks up the view by id and updates it only if it exists in the current view
                // hierarchy.
                final TextView view = (TextView) findViewById(R.id.dept_item_person);

                if (view != null) {
                    view.setText(s.toString());
                }
            }
        });
    }

    /**
     * Dispatches a tapped result row by its search type; a type other than the six checked here
     * does nothing.
     */
    @Override
    public void onclick(FullTextSerachInterface item) {
        if(item.getSearchType() == FullTextSerachInterface.SearchType.READ_MORE){
            Intent intent = new Intent(this, FullTextSearchShowMoreActivity.class);
            // Unlike the category headers in onClick, this passes the current keywords along with
            // the content type.
            intent.putExtra(SEARCH_TYPE,((ReadMoreFullText) item).getContentType());
            intent.putExtra(SEARCH_KEYWORDS,query.getText().toString());
            startActivity(intent);
        }else if(item.getSearchType() == FullTextSerachInterface.SearchType.FRIENDS){
            Intent intent = new Intent(this, UserDetailActivity.class);
            intent.putExtra("userId", item.getID());
            startActivity(intent);
        }else if(item.getSearchType() == FullTextSerachInterface.SearchType.GROUP){
            startChat(item.getID(),item.getName(), IDUtils.IDType.TYPE_GROUP);
        }else if(item.getSearchType() == FullTextSerachInterface.SearchType.APP){
            startChat(item.getID(),item.getName(), IDUtils.IDType.TYPE_APP);
        }else if(item.getSearchType() == FullTextSerachInterface.SearchType.MSG){
            MsgSearchResult result= (MsgSearchResult)item;
            // A message row with more hits opens the per-conversation message list and passes the
            // chatter id as both the chat object and the group id. Otherwise it opens the chat at
            // that message, with the type taken from the chatter id through IDUtils.
            if(result.hasMore()) {
                Intent intent = new Intent(this, FullTextSearchAllMsgfromConActivity.class);
                intent.putExtra("toChatObjId", result.getChatter());
                intent.putExtra("groupId", result.getChatter());
                intent.putExtra("searchText",query.getText().toString());
                intent.putExtra("contentId", result.getMsgId());
                startActivity(intent);
            }else{
                String chatter=((MsgSearchResult) item).getChatter();
                startChat(result.getMsgId(),chatter, item.getName(),IDUtils.getType(chatter));
            }
        }else if(item.getSearchType() == FullTextSerachInterface.SearchType.SEARCH){

            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("ISSHOWRIGHT",false);
            intent.putExtra("add",true);
            intent.putExtra("searchText",query.getText().toString());
            startActivityForResult(intent,req);
        }
    }

    /**
     * Called on the main thread by SearchHandler. Non-empty text is searched on the executor,
     * while empty text clears the list and publishes it immediately on the calling thread.
     */
    private void query(final String s){
        if(StringUtils.isNotEmpty(s)){
            singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (checkString(s)) {
                        Log.i("fulltextserach", "run: start1 " + System.currentTimeMillis());
                        List<FriendsSearchResult> friendsResult = new ArrayList<>();
                        List<GroupSearchResult> groupResult = new ArrayList<>() ;
                        List<AppSearchResult> appResult = new ArrayList<>() ;
                        List<MsgSearchResult> msgResult = new ArrayList<>();
                        Log.i("fulltextserach", "run: start2 fullSearch" + System.currentTimeMillis());
                        // Each DAO receives the lowercased keyword and the per-category limit, and
                        // the calls run one after another on the executor thread.
                        List<Bean> friendsList = new OrgAddrDao().fullSearch(s.toLowerCase(),Integer.valueOf(SERACH_COUNT));
                        Log.i("fulltextserach", "run: start3 " + System.currentTimeMillis());
                        List<Bean> groupsList = new GroupDao().fullSearch(s.toLowerCase(),Integer.valueOf(SERACH_COUNT));
                        Log.i("fulltextserach", "run: start4 " + System.currentTimeMillis());
                        List<Bean> appsList = new AppDefDao().fullSearch(s.toLowerCase(),Integer.valueOf(SERACH_COUNT));
                        Log.i("fulltextserach", "run: start5 " + System.currentTimeMillis());
                        List<Bean> msgsList = new MessageDao(FullTextSerachActivity.this).fullSearch(s.toLowerCase(),Integer.valueOf(SERACH_COUNT));
                        Log.i("fulltextserach", "run: start6 " + System.currentTimeMillis());
                        //把结果封装成bean，便于区分展示
                        for (Bean bean : friendsList){
                            // Skips the logged-in user's own entry so the user is not listed among
                            // the contacts.
                            if(bean.get("ID").equals(EMSessionManager.getLoginInfo().getCode())){
                                continue;
                            }
                            friendsResult.add(new FriendsSearchResult(bean));
                        }
                        for(Bean bean:groupsList){
                            groupResult.add(new GroupSearchResult(bean));
                        }
                        for(Bean bean:appsList){
                            appResult.add(new AppSearchResult(bean));
                        }
                        for(Bean bean:msgsList){
                            msgResult.add(new MsgSearchResult(bean));
                        }
                        //整理数据结束
                        searchList.clear();
                        searchList.addAll(appResult);
                        searchList.addAll(groupResult);
                        searchList.addAll(friendsResult);
                        searchList.addAll(msgResult);
                        // The field is read once into a local because onDestroy may null it; a
                        // null handler means the activity is gone, so no result is posted.
                        SearchHandler handler = searchHandler;
                        if (handler != null) {
                            handler.sendEmptyMessage(SEARCH_FINISH);
                        }
                    }else {
                        SearchHandler handler = searchHandler;
                        if (handler != null) {
                            handler.sendEmptyMessage(ILLEGAL_STRING);
                        }
                    }
                }
            });
        }else {
            searchList.clear();
            searchHandler.sendEmptyMessage(SEARCH_FINISH);
        }
    }
    //校验字符串
    private boolean checkString(String s){
        // Character class of ASCII punctuation symbols; one match anywhere in the text is enough.
        String        regChar = "[-`=\\\\\\[\\];',./~!@#$%^&*()_+|{}:\"<>?]";
        int count=0;
        Pattern pat4=Pattern.compile(regChar);
        Matcher mat4=pat4.matcher(s.toString().toLowerCase());
        if(mat4.find()){
            count++;
        }
        // When punctuation is present, the result is false only if the activity is finishing; text
        // without punctuation always passes.
        if(count!=0){
            return !isFinishing();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Removing queued messages stops a delayed SEARCH_NOW from firing after destroy. Nulling
        // the field is what the background task checks before it posts.
        if(searchHandler!=null){
            searchHandler.removeCallbacksAndMessages(null);
            searchHandler=null;
        }
        if(singleThreadPool!=null) {
            // shutdown refuses new tasks but lets a search that is already queued or running
            // finish.
            singleThreadPool.shutdown();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btn_clear.getId()) {
            // Setting empty text goes through onTextChanged, which hides the list and posts an
            // empty query that clears the results.
            query.setText("");
        } else if (v.getId() == cancel.getId()) {
            finish();
        }else if(v.getId() == ll_friends.getId()){
            // Category headers open the show-more screen with only the search type and no
            // keywords.
            Intent intent = new Intent(this,FullTextSearchShowMoreActivity.class);
            intent.putExtra(SEARCH_TYPE, FullTextSerachInterface.SearchType.FRIENDS);
            startActivity(intent);
        }else if(v.getId() ==ll_groups.getId()){
            Intent intent = new Intent(this,FullTextSearchShowMoreActivity.class);
            intent.putExtra(SEARCH_TYPE, FullTextSerachInterface.SearchType.GROUP);
            startActivity(intent);
        }else if(v.getId() ==ll_apps.getId()){
            Intent intent = new Intent(this,FullTextSearchShowMoreActivity.class);
            intent.putExtra(SEARCH_TYPE, FullTextSerachInterface.SearchType.APP);
            startActivity(intent);
        }else if(v.getId() ==search_msg.getId()){
            Intent intent = new Intent(this,FullTextSearchShowMoreActivity.class);
            intent.putExtra(SEARCH_TYPE, FullTextSerachInterface.SearchType.MSG);
            startActivity(intent);

        }
    }

    /**
     * Static, with a weak reference, so pending messages do not keep a destroyed activity alive;
     * every message is ignored once the activity has been collected.
     */
    private static class SearchHandler extends Handler{
        WeakReference<FullTextSerachActivity> mActivity;

        public SearchHandler (FullTextSerachActivity activity){
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if(mActivity.get() == null){
                return;
            }
            switch (msg.what){
                case SEARCH_NOW:
                    mActivity.get().query((String) msg.obj);
                    break;
                case SEARCH_FINISH:
                    mActivity.get().adapter.refreshSourceMap(mActivity.get().searchList);
                    // The no-result layout appears only when there are no rows and the box still
                    // has text, so clearing the box never shows it.
                    if(mActivity.get().searchList.isEmpty() && !TextUtils.isEmpty(mActivity.get().query.getText().toString())){
                        mActivity.get().ll_empty.setVisibility(View.VISIBLE);
                    }else{
                        mActivity.get().ll_empty.setVisibility(View.GONE);
                    }
                    break;
                case ILLEGAL_STRING://含有非法字符的String
                    // A rejected keyword leaves searchList unchanged, so the adapter is refreshed
                    // with the previous results.
                    ToastUtils.shortMsg("不能输入非法字符！");
                    mActivity.get().adapter.refreshSourceMap(mActivity.get().searchList);
                    break;
            }

        }
    }
}
