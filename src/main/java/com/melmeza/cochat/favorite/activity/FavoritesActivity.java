/*
 * Lists the user's saved favourites from local storage and lets them be opened, forwarded, tagged
 * or deleted. When started with an `ID` extra, it acts as a picker: tapping a favourite sends it
 * straight to that chat and closes the screen. Otherwise a tap opens the item by its type, and a
 * long press offers a menu whose "more" entry enters a multi-select mode, which is tracked by an
 * "isshow" value on each Bean. Forwarding opens ForwardActivity, and the chosen recipients come
 * back as a broadcast to `receiver`, which sends either `sendList` or the last touched `favbean`.
 * `Refresh` reloads the shared list in place on resume, after a server sync and after each delete.
 */
package com.melmeza.cochat.favorite.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.bodyui.MailFileHelper;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.favorite.adapter.FavoritesAdapter;
import com.melmeza.cochat.favorite.helper.FavoriteHelper;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.function.favorite.dao.FavoritesDao;
import com.melmeza.function.favorite.dao.FavoritesTagDao;
import com.melmeza.function.favorite.dao.FavoritesTagRelationDao;
import com.melmeza.function.favorite.manager.FavoritesManager;
import com.melmeza.function.widget.CommonMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends BaseActivity {
    private ImageView send_to_others, edit_tags, del_all_favs;
    private RelativeLayout rl_detail_content, fav_find;
    private EditText query;
    private ListView listView;
    private LinearLayout normal, todo;
    private FavoritesAdapter adapter;
    private FavoritesDao favoritesDao;
    /**
     * Shared with the adapter, so `Refresh` must clear and refill this same instance rather than
     * replace it, or the adapter would keep showing the old list.
     */
    protected List<Bean> favlist;
    /**
     * Batch to forward, filled by the send button or the long-press send entry. It is cleared on a
     * normal tap and on search so `receiver` falls back to `favbean` for single items.
     */
    private List<Bean> sendList = new ArrayList<Bean>();
    /**
     * Intent extra keys for the target chat code and its IDType. They are read in `dataFromChat`
     * and passed on unchanged to FavoritesFindActivity.
     */
    public static final String ID = "id";
    public static final String TYPE = "type";
    private IDUtils.IDType chatType;
    private String chatCode;
    /**
     * Last favourite tapped or long-pressed. `receiver` forwards it when `sendList` is empty, and
     * the long-press menu acts on it.
     */
    private Bean favbean;

    /**
     * Key of a favourite's id inside its Bean. The long-press menu reads the id through this
     * constant, while other handlers use the same literal "CLIENT_ID".
     */
    public static final String CLIENT_ID = "CLIENT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before `setContentView`; Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.melmeza.echat.R.layout.activity_favorites);
        setBarTitle(getString(R.string.MyFavorites));
        // Order matters: `initData` sets the adapter on views found here, and `initEvent` depends
        // on `chatCode`, which `initData` reads from the intent.
        initView();
        initData();
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaves selection mode when coming back from the tag editor or the forward screen, hiding
        // the action bar, before the list is reloaded.
        if (adapter.getIsShow()) {
            adapter.setShowCheck(false);
            todo.setVisibility(View.GONE);
        }
        Refresh();
    }

    private void initView() {
        rl_detail_content = (RelativeLayout) findViewById(com.melmeza.echat.R.id.rl_detail_content);
        fav_find = (RelativeLayout) findViewById(com.melmeza.echat.R.id.fav_find);
        query = (EditText) findViewById(com.melmeza.echat.R.id.query);
        listView = (ListView) findViewById(com.melmeza.echat.R.id.show_fav_lsitview);
        normal = (LinearLayout) findViewById(com.melmeza.echat.R.id.fav_normal);
        todo = (LinearLayout) findViewById(com.melmeza.echat.R.id.todo);
        //初始化待办的
        send_to_others = (ImageView) findViewById(com.melmeza.echat.R.id.send_to_others);
        edit_tags = (ImageView) findViewById(com.melmeza.echat.R.id.edit_tags);
        del_all_favs = (ImageView) findViewById(com.melmeza.echat.R.id.del_all_favs);
    }

    /**
     * Reads the chat target, registers for forward results and shows the locally stored favourites
     * at once. It then syncs with the server: incrementally if a "last_fav" value is stored,
     * otherwise in full.
     */
    private void initData() {
        dataFromChat();
        registerReceiver("ACTION_FORWARD_USER_OR_GROUP_OR_TASK", receiver);
        favoritesDao = new FavoritesDao();
        favlist = favoritesDao.finds(new SqlBean());

        adapter = new FavoritesAdapter(this, favlist);
        listView.setAdapter(adapter);
        if (StringUtils.isNotEmpty(KeyValueMgr.getValue("last_fav"))) {
            incrementData();
        } else {
            wholeData();
        }
    }

    private void incrementData() {
        // The callback is marshalled onto the UI thread before refreshing. `onError` is empty, so
        // a failed sync leaves the cached list on screen.
        FavoritesManager.initIncrement(new CmdCallback() {
            @Override
            public void onSuccess(OutBean data) {
                FavoritesActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Refresh();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }

    private void wholeData() {
        // Full load, used when no "last_fav" value is stored; success refreshes on the UI thread
        // and errors are ignored as in the incremental path.
        FavoritesManager.initFavorites(new CmdCallback() {
            @Override
            public void onSuccess(OutBean data) {
                FavoritesActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Refresh();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {

            }
        });
    }


    private void initEvent() {
        listView.setOnItemClickListener(listener);
        // The long-press menu is attached only in normal mode; in picker mode a tap sends
        // immediately and no other action is offered.
        if (TextUtils.isEmpty(chatCode)) {
            listView.setOnItemLongClickListener(longClickListener);
        }
        // The field is not focusable, so it never opens a keyboard here; a tap is redirected to
        // the search screen instead.
        query.setFocusable(false);
        query.setHint("按类型和标签搜索");
        query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fav_find.performClick();
            }
        });
        fav_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FavoritesActivity.this, FavoritesFindActivity.class);
                // A favourite opened from the search is forwarded by the search screen, not from here.
                sendList.clear();
                favbean = null;
                // In picker mode the search screen gets the same target and is started for a
                // result. It returning RESULT_OK under CLOSE_THIS makes `onActivityResult` close
                // this screen too.
                if (!TextUtils.isEmpty(chatCode)) {
                    intent.putExtra(ID, chatCode);
                    intent.putExtra(TYPE, chatType);
                    startActivityForResult(intent, CLOSE_THIS);
                } else {
                    startActivity(intent);
                }
            }
        });

        //初始化待办的
        send_to_others.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects every selected favourite in list order; `send` only opens the recipient
                // picker, and the actual sending happens in `receiver`.
                send_to_others.setSelected(true);
                sendList.clear();
                for (Bean favbean : favlist) {
                    if (StringUtils.isNotEmpty(favbean.getStr("isshow"))) {
                        sendList.add(favbean);
                    }
                }
                send();

            }
        });
        edit_tags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit_tags.setSelected(true);
                Intent intent = new Intent(FavoritesActivity.this, EditFavoritesTagActivity.class);
                ArrayList<String> idList = new ArrayList<>();
                for (Bean favbean : favlist) {
                    if (StringUtils.isNotEmpty(favbean.getStr("isshow"))) {
                        // Passes the ids of all selected items. The tag name list is sent empty
                        // because several items may carry different tags.
                        idList.add(favbean.getStr("CLIENT_ID"));
                    }
                }
                intent.putStringArrayListExtra("ID", idList);
                //list 只是送个空过去
                ArrayList<String> list = new ArrayList<String>();
                intent.putStringArrayListExtra("list", list);
                startActivity(intent);
            }
        });
        del_all_favs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                del_all_favs.setSelected(true);
                final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(FavoritesActivity.this);
                dialog.setContentText(getResources().getString(R.string.comfirm)).
                        setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Each selected favourite is deleted separately; each completion
                                // posts to `handler`, which reloads the list. Because the adapter
                                // is in selection mode, `recover` here only leaves that mode and
                                // does not finish.
                                for (Bean favbean : favlist) {
                                    if (StringUtils.isNotEmpty(favbean.getStr("isshow"))) {
                                        FavoritesManager.delThisFavorite(favbean.getStr("CLIENT_ID"), handler);
                                    }
                                }
                                recover();
                                dialog.dismiss();
                            }
                        });
            }
        });
    }

    private void dataFromChat() {
        // Both are null when the screen is opened normally; an empty `chatCode` is what selects
        // normal mode throughout this class.
        chatCode = getIntent().getStringExtra(ID);
        chatType = (IDUtils.IDType) getIntent().getSerializableExtra(TYPE);
    }

    @Override
    public void back(View view) {
        // Back works in two stages: the first press leaves selection mode, and only a press
        // outside selection mode closes the screen.
        recover();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CLOSE_THIS (101) is the request code used only for the search screen opened in picker
        // mode.
        if (requestCode == CLOSE_THIS && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    private void send() {
        Intent intent = new Intent(this, ForwardActivity.class);
        // Only opens the recipient picker with the favourites label as its dialog text; no item
        // data is passed in the intent.
        intent.putExtra("dialogInitText", getString(R.string.collect));
        startActivity(intent);
    }


    private void editTag(String CLIENT_ID) {
        FavoritesTagRelationDao relationDao = new FavoritesTagRelationDao();
        // Looks up this favourite's tag relations and resolves each tag id to its name, skipping
        // ids with no stored tag, so the editor receives the current tag names.
        List<Bean> guanxiList = relationDao.findRelationByFavoriteId(CLIENT_ID);
        Intent intent = new Intent(this, EditFavoritesTagActivity.class);
        ArrayList<String> idList = new ArrayList<String>();
        idList.add(CLIENT_ID);
        intent.putStringArrayListExtra("ID", idList);
        ArrayList<String> list = new ArrayList<String>();
        FavoritesTagDao tagDao = new FavoritesTagDao();
        for (Bean bean : guanxiList) {
            String favTagId = bean.getStr("FAVORITES_TAG_ID");
            Bean tag = tagDao.find(favTagId);
            if (tag != null)
                list.add(tag.getStr("NAME"));
        }
        intent.putStringArrayListExtra("list", list);
        startActivity(intent);
    }

    private void delFavorite(String CLIENT_ID) {
        // Deletion completes asynchronously; the list is reloaded when `handler` receives the
        // result.
        FavoritesManager.delThisFavorite(CLIENT_ID, handler);
    }

    private void more(int position) {
        // Enters selection mode and toggles the long-pressed item: for example, an item with empty
        // "isshow" becomes "1" and is marked as checked.
        adapter.setShowCheck(true);

        Bean favbean = favlist.get(position);

        if (StringUtils.isNotEmpty(favbean.getStr("isshow"))) {
            favbean.set("isshow", "");
        } else {
            favbean.set("isshow", "1");
        }
        // The action buttons are enabled whatever the resulting selection count; the tap handler
        // is the path that counts selections.
        hideAll(true);
        adapter.notifyDataSetChanged();
        todo.setVisibility(View.VISIBLE);
    }

    /**
     * Despite its name, sets both the selected and the enabled state of all three action buttons
     * to the given flag.
     */
    private void hideAll(boolean isshow) {
        edit_tags.setSelected(isshow);
        edit_tags.setEnabled(isshow);
        del_all_favs.setSelected(isshow);
        del_all_favs.setEnabled(isshow);
        send_to_others.setSelected(isshow);
        send_to_others.setEnabled(isshow);
    }

    private void recover() {
        if (adapter.getIsShow()) {
            adapter.setShowCheck(false);
            // Clears every selection mark, so the next entry into selection mode starts with
            // nothing checked.
            for (Bean bean : favlist) {
                bean.set("isshow", "");
            }
            adapter.notifyDataSetChanged();
            todo.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is routed through `recover`, so it also exits selection mode before
            // closing; all other keys use the default handling.
            case KeyEvent.KEYCODE_BACK:
                recover();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    private static final int CLOSE_THIS = 101;
    /**
     * The message contents are ignored: any message triggers a reload, skipped once the activity
     * is finishing because reloading touches its views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isFinishing())
                Refresh();
        }
    };

    private void Refresh() {
        favlist.clear();
        // Refills the shared list from the DAO, then swaps between the list container and the
        // empty-state layout; for example, zero rows shows `normal` and hides `rl_detail_content`.
        favlist.addAll(favoritesDao.findAll());
        adapter.notifyDataSetChanged();
        if (favlist.size() > 0) {
            rl_detail_content.setVisibility(View.VISIBLE);
            normal.setVisibility(View.GONE);
        } else {
            rl_detail_content.setVisibility(View.GONE);
            normal.setVisibility(View.VISIBLE);
        }

    }

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            favbean = favlist.get(position);
            // Picker mode: the tapped favourite goes straight to the chat given by the intent, and
            // the screen closes.
            if (!TextUtils.isEmpty(chatCode)) {
                FavoriteHelper.sendTo(chatCode, favbean, chatType);
                finish();
                return;
            }

            // In selection mode a tap toggles the item. When unchecking, the remaining marks are
            // counted; for example, two checked and one unchecked leaves 1 and the buttons stay
            // enabled, while unchecking the last gives 0 and disables them.
            if (adapter.getIsShow()) {
                if (StringUtils.isNotEmpty(favbean.getStr("isshow"))) {
                    favbean.set("isshow", "");
                    int number = 0;
                    for (Bean bean : favlist) {
                        if (StringUtils.isNotEmpty(bean.getStr("isshow"))) {
                            number++;
                        }
                    }
                    if (number > 0) {
                        hideAll(true);
                    } else {
                        hideAll(false);
                    }
                } else {
                    favbean.set("isshow", "1");
                    hideAll(true);
                }
                adapter.notifyDataSetChanged();
            } else {
                // The detail opened here forwards this favourite, not an earlier pick.
                sendList.clear();

                Bean content;
                try {
                    // CONTENT holds the favourite's payload as JSON; if it fails to parse, an
                    // empty Bean is used instead of aborting the tap.
                    content = JsonUtils.toBean(favbean.getStr("CONTENT"));
                } catch (Exception e) {
                    content = new Bean();
                }

                String type = favbean.getStr("TYPE");
                // Links open in the in-app web view, tagged with the favourites app id and type.
                if (type.equals("link")) {
                    String link = content.getStr("link");
                    WebviewParam param = new WebviewParam();
                    param.appId = "FAVORITES";
                    param.type = CommTypeUtils.FAVORITES;
                    param.url = link;
                    OpenUrlUtils.open(FavoritesActivity.this, param);
                } else if (type.equals("img")) {
                    Intent intent = new Intent(FavoritesActivity.this, FavoritesDetailActivity.class);
                    intent.putExtra("favbean", favbean);
                    startActivity(intent);
                } else if (type.equals("text")) {
                    Intent intent = new Intent(FavoritesActivity.this, FavoritesDetailActivity.class);
                    intent.putExtra("favbean", favbean);
                    startActivity(intent);
                } else if (type.equals("file")) {

                    String localPath = content.getStr("localPath");


                    // A stored local path opens the file directly. Without one, the "FAVORIT"
                    // source and the favourite's id are passed on instead of a path. Both branches
                    // prefer "remoteUrl" over "fileId" and "title" over "fileName".
                    if (StringUtils.isNotEmpty(localPath)) {
                        File localFile = new File(localPath);
                        String fileId_local = content.contains("remoteUrl") ? content.getStr("remoteUrl") : content.getStr("fileId");
                        String name_local = content.contains("title") ? content.getStr("title") : content.getStr("fileName");
                        MailFileHelper.openFileStandard(FavoritesActivity.this, fileId_local,
                                name_local,
                                localFile.getAbsolutePath(), null, null);
                    } else {
                        String fileId_remote = content.contains("remoteUrl") ? content.getStr("remoteUrl") : content.getStr("fileId");
                        String name_remote = content.contains("title") ? content.getStr("title") : content.getStr("fileName");
                        MailFileHelper.openFileStandard(FavoritesActivity.this, fileId_remote,
                                name_remote,
                                null, "FAVORIT", favbean.getStr("CLIENT_ID"));
                    }
                }
            }
        }

    };
    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            // Ignored while selecting; returning true consumes the long press.
            if (adapter.getIsShow()) {
                return true;
            }
            favbean = favlist.get(position);

            List<CommonMenuItem> list = new ArrayList<>();
            list.add(CommonMenuItem.create("SEND_TOFRIENDS", getResources().getString(R.string.SEND_TOFRIENDS)));
            list.add(CommonMenuItem.create("EDIT_TAG", getResources().getString(R.string.EDIT_TAG)));
            list.add(CommonMenuItem.create("DETELE", getResources().getString(R.string.DETELE)));
            list.add(CommonMenuItem.create("MORE", getResources().getString(R.string.more)));
            final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(FavoritesActivity.this, list);
            commonMenuDialog.itemClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    commonMenuDialog.dismiss();
                    // Each menu row carries its CommonMenuItem as the view tag, and its code
                    // decides the action.
                    CommonMenuItem menuItem = (CommonMenuItem) view.getTag();
                    if (menuItem.getCode().equals("SEND_TOFRIENDS")) {
                        sendList.clear();
                        sendList.add(favbean);
                        send();
                    } else if ("EDIT_TAG".equals(menuItem.getCode())) {
                        editTag(favbean.getStr(CLIENT_ID));
                    } else if ("DETELE".equals(menuItem.getCode())) {
                        delFavorite(favbean.getStr(CLIENT_ID));
                    } else if ("MORE".equals(menuItem.getCode())) {
                        // `position` is declared final so this callback can use it after the
                        // long-press handler has returned.
                        more(position);
                    }
                }
            });
            return true;
        }

    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent forwardDataIntent) {
            // ForwardActivity reports the chosen recipients as id lists. Only the first entry is
            // used, and a user list takes precedence over a group list.
            List<String> userList = forwardDataIntent.getStringArrayListExtra(ForwardActivity.userIds);
            List<String> groupList = forwardDataIntent.getStringArrayListExtra(ForwardActivity.groupIds);
            //拿到接收者的ID然后发送
            if (sendList.size() > 0 && sendList != null) {
                for (Bean bean : sendList) {
                    if (userList != null) {
                        FavoriteHelper.sendTo(IDUtils.getFullId(userList.get(0), IDUtils.IDType.TYPE_USER),
                                bean, IDUtils.IDType.TYPE_USER);
                    } else if (groupList != null) {
                        FavoriteHelper.sendTo(IDUtils.getFullId(groupList.get(0), IDUtils.IDType.TYPE_GROUP),
                                bean, IDUtils.IDType.TYPE_GROUP);
                    }
                }
            } else if (favbean != null) {
                if (userList != null) {
                    FavoriteHelper.sendTo(IDUtils.getFullId(userList.get(0), IDUtils.IDType.TYPE_USER),
                            favbean, IDUtils.IDType.TYPE_USER);
                } else if (groupList != null) {
                    FavoriteHelper.sendTo(IDUtils.getFullId(groupList.get(0), IDUtils.IDType.TYPE_GROUP),
                            favbean, IDUtils.IDType.TYPE_GROUP);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws. That specific case is swallowed
        // here, and any other IllegalArgumentException is rethrown.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            if (e.getMessage().contains("Receiver not registered")) {
                // Ignore this exception. This is exactly what is desired
            } else {
                // unexpected, re-throw
                throw e;
            }
        }
    }

}
