/*
 * Searches the user's saved favourites and lets the user open one or send it to a conversation.
 * Typed text is debounced through searchHandler, matched on a worker thread against favourite data
 * and tag data, and posted back to the UI thread to refill favlist, the list that backs the
 * adapter. The link, image and text buttons list favourites by type, and each tag button lists the
 * favourites related to that tag. Each of these choices writes its label into the query field in
 * green without starting a search. When the intent carries an "id", tapping a result sends it
 * there and closes the screen; otherwise the favourite opens in a web view or in the detail
 * screen, and detailBean links that screen to the forward broadcast and to the removal on return.
 */
package com.melmeza.cochat.favorite.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.favorite.adapter.FavoritesAdapter;
import com.melmeza.cochat.favorite.helper.FavoriteHelper;
import com.melmeza.cochat.mail.activity.InputTools;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.cochat.widget.FlowLayout;
import com.melmeza.echat.R;
import com.melmeza.function.favorite.dao.FavoritesDao;
import com.melmeza.function.favorite.dao.FavoritesTagDao;
import com.melmeza.function.favorite.dao.FavoritesTagRelationDao;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FavoritesFindActivity extends BaseActivity {
    private ImageView linkbtn,  photobtn,  textbtn;
    /**
     * Type keys passed to FavoritesDao.getListByType by the three type buttons.
     */
    private String link = "link",
            photo = "img",
            text = "text";

    private EditText query;
    private List<Bean> favlist;
    private FavoritesAdapter adapter;
    private FavoritesDao favoritesDao;
    private ListView listView;
    private TextView llEmpty;
    private ImageButton searchClear;
    private LinearLayout llContent;
    private String conCode;
    private IDUtils.IDType conType;
    /**
     * Time of the previous keystroke in milliseconds; starting at 0 makes the first keystroke's
     * interval so large that its search runs at once.
     */
    long lastTime = 0;
    /**
     * Debounce window in milliseconds for typed searches.
     */
    public static final long SERCH_TIME = 1000;

    /**
     * Message codes for searchHandler: start a query, deliver its results, or report rejected
     * input.
     */
    public static final int SEARCH_BEGIN = 10001;
    public static final int SEARCH_FINISH = 10002;
    public static final int ILLEGAL_STRING = 10003;
    private final int REQUEST_DETAIL_CODE = 10004;
    private FavoritesTagDao tagDao;
    private List<Bean> tagList;
    private FavoritesTagRelationDao relationDao;
    private FlowLayout flow;
    /**
     * Tag names in the same order as the buttons added to flow, so a name's index here is also its
     * child index in flow.
     */
    private List<String> strTagList = new ArrayList<>();
    /**
     * Text that makes the watcher skip searching; the shown code only ever sets it to "".
     */
    private String specialStr = "";
    /**
     * Favourite most recently opened in the detail screen, used by the forward receiver and by
     * onActivityResult.
     */
    private Bean detailBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_favorites_find);
        setBarTitle(getString(com.melmeza.base.R.string.search));
        initView();
        // initData needs the views found by initView, and initEvent needs the adapter and DAOs set
        // up by initData.
        initData();
        initEvent();
    }

    private void initView() {
        linkbtn = (ImageView) findViewById(R.id.link_btn);
        photobtn = (ImageView) findViewById(R.id.photo_btn);
        textbtn = (ImageView) findViewById(R.id.text_btn);
        query = (EditText) findViewById(R.id.query);
        searchClear = (ImageButton) findViewById(R.id.search_clear);
        llContent = (LinearLayout) findViewById(R.id.ll_content);
        llEmpty = (TextView) findViewById(R.id.ll_empty);
        listView = (ListView) findViewById(R.id.tag_find_lsitview);
        flow = (FlowLayout) findViewById(R.id.flow_find);
    }

    private void initData() {
        // A favourite opened from here is sent by this screen when its detail forwards it.
        registerReceiver("ACTION_FORWARD_USER_OR_GROUP_OR_TASK", receiver);
        favoritesDao = new FavoritesDao();
        tagDao = new FavoritesTagDao();
        relationDao = new FavoritesTagRelationDao();
        // A non-empty "id" makes a tapped result go straight to that conversation instead of
        // opening it.
        conCode = getIntent().getStringExtra("id");
        conType = (IDUtils.IDType) getIntent().getSerializableExtra("type");
        favlist = new ArrayList<>();
        adapter = new FavoritesAdapter(this, favlist);
        listView.setAdapter(adapter);
        tagList = tagDao.findAll();
        for (int i = 0; i < tagList.size(); i++) {
            strTagList.add(tagList.get(i).getStr("NAME"));
            // One button per stored tag, added to flow in the same order as strTagList.
            View item = View.inflate(this, R.layout.tagbtn, null);
            final Button button = (Button) item.findViewById(R.id.button_tag);
            button.setText(tagList.get(i).getStr("NAME"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag name is appended in green, the search panel is hidden, the tag's
                    // favourites are listed and every other tag button is reset.
                    greenFont(button.getText().toString());
                    hideContent();
                    showByTag(button.getText().toString());
                    hideTag(button.getText().toString());
                }
            });
            flow.addView(item);
        }

    }


    private void initEvent() {
        searchClear.setOnClickListener(Listener);
        linkbtn.setOnClickListener(Listener);
        photobtn.setOnClickListener(Listener);
        textbtn.setOnClickListener(Listener);
        listView.setOnItemClickListener(listener);

        query.addTextChangedListener(watcher);
    }

    /**
     * Created on the main thread, so results posted from the worker thread in query are handled on
     * the UI thread.
     */
    private Handler searchHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEARCH_BEGIN:
                    query((String) msg.obj);
                    break;
                case SEARCH_FINISH:
                    // The empty-query path sends no list; query has already cleared favlist in
                    // that case.
                    if (msg.obj != null) {
                        favlist.clear();
                        favlist.addAll((List<Bean>) msg.obj);
                    }
                    hideContent();
                    adapter.notifyDataSetChanged();
                    break;
                case ILLEGAL_STRING:
                    ToastUtils.shortMsg("不能输入非法字符！");
                    break;
            }
            // The empty-state text shows only when a search for non-empty text found nothing.
            if (favlist.isEmpty() && !TextUtils.isEmpty(query.getText().toString())) {
                llEmpty.setVisibility(View.VISIBLE);
            } else {
                llEmpty.setVisibility(View.GONE);
            }
        }
    };

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 输入内容为分类标签时不查询
            if (needJumpOut(query.getText().toString())) {
                return;
            }
            llEmpty.setVisibility(View.GONE);
            // Because lastTime becomes now, a keystroke within 1000 ms of the last one is delayed
            // by a full 1000 ms. Example: keys at 0, 300 and 600 ms leave one search, due at 1600
            // ms, since each call removes the pending message first.
            long intervalTime = System.currentTimeMillis() - lastTime;
            lastTime += intervalTime;
            searchHandler.removeMessages(SEARCH_BEGIN);
            Message msg = searchHandler.obtainMessage(SEARCH_BEGIN);
            msg.obj = s.toString();
            msg.what = SEARCH_BEGIN;
            if (intervalTime < SERCH_TIME) {
                searchHandler.sendMessageDelayed(msg, SERCH_TIME);
            } else {
                searchHandler.sendMessage(msg);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private boolean needJumpOut(String input) {
        // Because specialStr holds "", an emptied field also returns early here, so clearing the
        // text schedules no search.
        return input.equals(specialStr) || input.equals(getString(com.melmeza.base.R.string.search)) || input.equals(getString(com.melmeza.base.R.string.link))
                || input.equals(getString(com.melmeza.base.R.string.photo)) || input.equals(getString(com.melmeza.base.R.string.text));
    }


    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bean favbean = favlist.get(position);
            Bean bean = null;
            try {
                // Content that is not valid JSON becomes an empty Bean, so the link and image
                // lookups below still run.
                bean = JsonUtils.toBean(favbean.getStr("CONTENT"));
            } catch (Exception e) {
                bean = new Bean();
            }

            if (!TextUtils.isEmpty(conCode)) {
                // Picker mode: the favourite goes to the given conversation and the caller gets
                // RESULT_OK.
                FavoriteHelper.sendTo(conCode, favbean, conType);
                setResult(RESULT_OK);
                finish();
            } else {
                String link = bean.getStr("link");
                String img = bean.getStr("img");
                if (StringUtils.isNotEmpty(link)) {
                    WebviewParam param = new WebviewParam();
                    param.appId = "FAVORITES";
                    param.type = CommTypeUtils.FAVORITES;
                    param.url = link;
                    OpenUrlUtils.open(FavoritesFindActivity.this, param);
                }
                else if (StringUtils.isNotEmpty(img)) {
                    Intent intent = new Intent(FavoritesFindActivity.this, FavoritesDetailActivity.class);
                    intent.putExtra("favbean", favbean);
                    detailBean = favbean;
                    startActivityForResult(intent, REQUEST_DETAIL_CODE);
                } else {
                    Intent intent = new Intent(FavoritesFindActivity.this, FavoritesDetailActivity.class);
                    intent.putExtra("favbean", favbean);
                    detailBean = favbean;
                    startActivityForResult(intent, REQUEST_DETAIL_CODE);
                }
            }

        }
    };

    View.OnClickListener Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every choice first clears the type selection and restores all tag buttons to their
            // normal style.
            linkbtn.setSelected(false);
            photobtn.setSelected(false);
            textbtn.setSelected(false);
            hideTag();
            switch (v.getId()) {
                case R.id.link_btn:
                    showfav(link);
                    linkbtn.setSelected(true);
                    greenFont(getString(com.melmeza.base.R.string.link));
                    hideContent();
                    break;
                case R.id.photo_btn:
                    showfav(photo);
                    photobtn.setSelected(true);
                    greenFont(getString(com.melmeza.base.R.string.photo));
                    hideContent();
                    break;
                case R.id.text_btn:
                    showfav(text);
                    textbtn.setSelected(true);
                    greenFont(getString(com.melmeza.base.R.string.text));
                    hideContent();
                    break;
                case R.id.search_clear:
                    // Clearing restores the type and tag panel and empties the list. Because the
                    // text becomes empty, needJumpOut stops the watcher from scheduling a search.
                    showContent();
                    query.getText().clear();
                    query.setHint(getString(com.melmeza.base.R.string.search));
                    specialStr = "";
                    InputTools.showInput(FavoritesFindActivity.this);
                    break;

            }
        }

    };

    private void greenFont(String font) {
        SpannableString spanStr = new SpannableString(font);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.green));
        // The inclusive span covers the whole label, so the label is drawn in green.
        spanStr.setSpan(span, 0, font.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // The watcher is detached while the label is appended, so adding it does not start a text
        // search.
        query.removeTextChangedListener(watcher);
        query.append(spanStr);
        query.addTextChangedListener(watcher);
    }

    public void hideContent() {
        llContent.setVisibility(View.GONE);
        searchClear.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        llContent.setVisibility(View.VISIBLE);
        searchClear.setVisibility(View.GONE);
        llEmpty.setVisibility(View.GONE);
        favlist.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Looks up the tag by name and follows its relations by CLIENT_ID to the favourites, adding
     * every favourite found for each relation without removing duplicates.
     */
    private void showByTag(String tag) {
        favlist.clear();
        Bean bean = tagDao.findByName(tag);
        String tagId = bean.getStr("CLIENT_ID");
        List<Bean> reList = relationDao.findByFavoriteTagId(tagId);
        for (Bean bean1 : reList) {
            String favoritesId = bean1.getStr("FAVORITES_ID");
            // Relations whose TAG_ACTION is "2" are skipped and add no favourites.
            if (bean1.getStr("TAG_ACTION").equals("2")) {
                continue;
            }
            List<Bean> beanList = favoritesDao.findFavs(favoritesId);
            favlist.addAll(beanList);
        }
        adapter.notifyDataSetChanged();
        // The empty-state text is only shown here and is not hidden when results exist.
        if (favlist.size() == 0) {
            llEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void showfav(String type) {
        favlist.clear();
        favlist.addAll(favoritesDao.getListByType(type));
        adapter.notifyDataSetChanged();
        if (favlist.size() == 0) {
            llEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void hideTag() {
        for (String s : strTagList) {
            // Relies on flow's children being in the same order as strTagList, as built in
            // initData.
            LinearLayout ll = (LinearLayout) flow.getChildAt(strTagList.indexOf(s));
            Button button1 = (Button) ll.findViewById(R.id.button_tag);
            button1.setTextColor(getResources().getColor(R.color.normal_color));
            button1.setBackgroundResource(R.drawable.tag_normal);
        }
    }

    /**
     * Resets every tag button except the one named selectedTag, and deselects the type buttons.
     */
    private void hideTag(String selectedTag) {
        linkbtn.setSelected(false);
        photobtn.setSelected(false);
        textbtn.setSelected(false);

        for (String s : strTagList) {
            if (selectedTag.equals(s)) {
                continue;
            }
            LinearLayout ll = (LinearLayout) flow.getChildAt(strTagList.indexOf(s));
            Button button1 = (Button) ll.findViewById(R.id.button_tag);
            button1.setTextColor(getResources().getColor(R.color.normal_color));
            button1.setBackgroundResource(R.drawable.tag_normal);
        }
    }

    /**
     * A non-empty query runs on a new thread with its own DAO instances. It merges favourites
     * whose data matches with favourites related, through _PK_, to tags whose data matches.
     */
    private void query(final String s) {
        if (StringUtils.isNotEmpty(s)) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    if (checkString(s)) {
                        List<Bean> dataList = new FavoritesDao().findData(s);
                        List<Bean> dataTagList = new FavoritesTagDao().findData(s);
                        for (Bean bean : dataTagList) {
                            String tagPK = bean.getStr("_PK_");
                            List<Bean> favIdList = new FavoritesTagRelationDao().findByFavoriteTagId(tagPK);
                            for (Bean bean1 : favIdList) {
                                String favId = bean1.getStr("FAVORITES_ID");
                                Bean bean2 = new FavoritesDao().find(favId);
                                // Skips favourites already found by the text match, so a favourite
                                // matched both ways appears once; this depends on Bean equality.
                                if (!dataList.contains(bean2)) {
                                    dataList.add(bean2);
                                }
                            }
                        }
                        searchHandler.obtainMessage(SEARCH_FINISH, dataList).sendToTarget();
                    } else {
                        searchHandler.sendEmptyMessage(ILLEGAL_STRING);
                    }


                }
            }.start();
        } else {
            // An empty query clears the list on the calling thread and sends SEARCH_FINISH without
            // a list, so the handler keeps the cleared list.
            favlist.clear();
            searchHandler.sendEmptyMessage(SEARCH_FINISH);
        }
    }

    private boolean checkString(String s) {
        // A character class of ASCII punctuation; one match anywhere in the text is enough.
        String regChar = "[-`=\\\\\\[\\];',./~!@#$%^&*()_+|{}:\"<>?]";
        Pattern pat4 = Pattern.compile(regChar);
        Matcher mat4 = pat4.matcher(s.toString().toLowerCase());
        int num = 0;
        if (mat4.find()) {
            num++;
        }

        // A match does not reject the text by itself. It is accepted unless the activity is
        // finishing, in which case query posts ILLEGAL_STRING.
        if (num != 0) {
            return !isFinishing();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in front, no detail opened from here is forwarding its favourite any more.
        detailBean = null;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent forwardDataIntent) {
            // Only the first user or the first group id is used, and users take priority if both
            // are present.
            List<String> userList = forwardDataIntent.getStringArrayListExtra(ForwardActivity.userIds);
            List<String> groupList = forwardDataIntent.getStringArrayListExtra(ForwardActivity.groupIds);
            // No favourite is opened from this screen, so the broadcast is ignored.
            if (detailBean == null) {
                return;
            }
            if (userList != null) {
                FavoriteHelper.sendTo(IDUtils.getFullId(userList.get(0), IDUtils.IDType.TYPE_USER),
                        detailBean, IDUtils.IDType.TYPE_USER);
            } else if (groupList != null) {
                FavoriteHelper.sendTo(IDUtils.getFullId(groupList.get(0), IDUtils.IDType.TYPE_GROUP),
                        detailBean, IDUtils.IDType.TYPE_GROUP);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers the result before onResume, so detailBean still points at the favourite
        // the detail screen returned for. A RESULT_OK answer removes it from the visible list.
        if (requestCode == REQUEST_DETAIL_CODE && resultCode == RESULT_OK && favlist.contains(detailBean)) {
            favlist.remove(detailBean);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Delete is always consumed here, and pressing it with an empty field acts like the clear
        // button and restores the panel.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            if (query.getText().toString().equals("")){
                searchClear.performClick();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
