/*
 * Shows one mail folder as a pull-to-refresh list. A subclass picks the folder through getFolder
 * and supplies the batch-action menu. Mail always reaches the list through the local store: for
 * INBOX and the sent and deleted folders, the server sync methods first fill that store, then
 * loadLocalData reads it on a background task and hands the rows to the adapter. Every sync,
 * search or batch action ends by calling loadLocalData again. The main-thread handler, the list
 * field and the isloading, isLoadLocalData and isloadNextPage flags are shared by these steps and
 * keep them from overlapping. The search dialog keeps its state in public fields so onResume can
 * rebuild it.
 */
package com.melmeza.cochat.mail.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.TimeIntervalValidator;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuComplex;
import com.melmeza.cochat.dialog.CommonDialogActivity;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.dialog.CommonTitlePopup;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.mail.adpter.InBoxMailAdapter;
import com.melmeza.cochat.mail.adpter.MailAdapter;
import com.melmeza.cochat.mail.adpter.SearchMailAdapter;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.activity.MelmezaWebViewActivity;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.mail.dao.MailBindDao;
import com.melmeza.function.mail.service.MailFactory;
import com.melmeza.function.mail.service.MailSettingMgr;
import com.melmeza.function.mail.service.MailUtils;
import com.melmeza.function.mail.service.MelmezaMailMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Base for the per-folder mail screens. Subclasses return the folder code from getFolder and the
 * bottom batch items from getBatchMenuList; everything else (list, sync, search, title popup) is
 * driven from here.
 */
public abstract class AbstractMailActivity extends BaseActivity {

    /**
     * Action codes that forItemClick switches on, compared with the code of the tapped bottom-menu
     * item. This one and ALL_REMOVE are also skipped by enable(), so enableMenu never changes
     * their state.
     */
    public static final String FLAG_READ_ALL = "FLAG_READ_ALL";

    /**
     * Mark only the mails selected in the adapter as read or unread.
     */
    public static final String FLAG_READ = "FLAG_READ";
    public static final String FLAG_UNREAD = "FLAG_UNREAD";

    /**
     * Deletes the selected mails through the mail manager and shows where they can be found
     * afterwards.
     */
    public static final String DELETE = "DELETE";

    /**
     * Opens a folder picker and moves each selected mail by saving it with the new FOLDER value.
     */
    public static final String MORE_MOVE = "MORE_MOVE";

    /**
     * Removes the selected mails for good, after a red-confirm dialog.
     */
    public static final String MORE_DESTROY = "MORE_DESTROY";

    /**
     * Works on every id in the adapter, not just the selection, through cleanDraft.
     */
    public static final String ALL_REMOVE = "ALL_REMOVE";

    /**
     * Static, so one value is shared by every instance of every subclass. When it is true and the
     * folder syncs remotely, onResume starts a sync without the one-second spinner hold.
     */
    public static boolean needRefreshRemoteData = false;

    private static final String TAG = AbstractMailActivity.class.getSimpleName();
    /**
     * Footer row with a progress bar and a text. It stays hidden until doLoadNextPage shows it,
     * and hideNextPageLoading hides it again.
     */
    private View footview;
    /** 底部按钮 容器 */
    protected LinearLayout container;

    private PullToRefreshListView refreshListView;
    /**
     * Public and reassigned by startSearch to the search dialog's list. After a search has opened,
     * this field no longer points at the folder list inside refreshListView.
     */
    public ListView listView;

    /**
     * Null until the first loadLocalData finishes. That first load creates it; later loads only
     * push new data into it.
     */
    private MailAdapter adapter;

    /**
     * Created with the activity on the main thread, so every runnable posted here touches views
     * safely. onDestroy clears it, which drops pending delayed work.
     */
    private Handler handler = new Handler();

    /**
     * Written by the AsyncTask background thread in loadLocalData, then read on the main thread in
     * onPostExecute and by the handleReceiveTime thread.
     */
    private List<Bean> list;

    /** 下一页，正在加载中 标记 */
    private boolean isloadNextPage = false;

    /** 本地数据是否在加载中 */
    private boolean isLoadLocalData = false;

    /**
     * Set by the scroll listener during a fling. loadLocalData refuses to run while it is true,
     * and the skipped load is dropped, not queued.
     */
    private boolean isFling = false;

    public boolean isFling(){
        return isFling;
    }

    /**
     * Search-dialog state kept across pauses. dialog1 is the open dialog or null, search_text1 its
     * input, and saveStr the last searched text. selectId1[0] is the id of the chosen filter
     * button, with 0 meaning none chosen.
     */
    public CommonDialogActivity dialog1;
    public EditText search_text1;
    public String saveStr;
    public int []selectId1 = new int[1];


    /**
     * Setup order matters. Views and listeners are wired first. Local data is loaded before the
     * remote sync, so cached mail appears while the sync runs. Then the broadcast receivers are
     * registered and the mailbox binding is checked.
     */
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_email);

        this.refreshListView = (PullToRefreshListView) this.findViewById(R.id.email_list);

        // The footer is added to the list once here and only shown while an older page is loading.
        this.footview = View.inflate(this, R.layout.jiazhai, null);
        this.footview.setVisibility(View.GONE);
        footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
        footview.findViewById(R.id.text).setVisibility(View.GONE);
        this.listView = this.refreshListView.getRefreshableView();
        this.listView.addFooterView(this.footview);

        ((ImageView) this.findViewById(R.id.down_list_icon)).setVisibility(View.VISIBLE);
        // Asks the server for the unread count of the current address, upper-cased. The title is
        // drawn from the callback, not here.
        getUnreadMailCount(EMSessionManager.getLoginInfo().getUserCurrentEmail().toUpperCase());
        renderRightImage();


        container = (LinearLayout) findViewById(R.id.action_container);
        container.setVisibility(View.GONE);

        // Tracks only the fling state. Idle and touch-scroll both clear it, so local loads are
        // held back only while the list coasts.
        refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        isFling = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        isFling = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Only folders that sync with the server get pull-to-refresh. Drafts and OUTBOX have the
        // gesture disabled.
        if (needLoadRemoteData()) {

            refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // A manual pull also re-checks the mailbox binding. It then hides any
                    // next-page footer, stamps the current time as the last-updated label, and
                    // starts a sync that keeps the spinner up for at least one second.
                    checkBindMail();
                    footview.setVisibility(View.GONE);
                    String label = DateUtils.getTimestampString(new Date(System.currentTimeMillis()));
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    loadRemoteData(true);
                }
            });


            refreshListView
                    .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                        @Override
                        public void onLastItemVisible() {
                        }
                    });

        } else {
            refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        }


        // Shown by the refresh list whenever the adapter has no rows.
        TextView emptyView = (TextView) View.inflate(this, R.layout.pull_to_refresh_empty, null);
        emptyView.setText(R.string.no_mail);
        refreshListView.setEmptyView(emptyView);

        final View searchView = View.inflate(this, R.layout.search_bar_mail_disable, null);
        ListView myListView = refreshListView.getRefreshableView();

        // Doubling the scroll friction shortens flings, so the list settles sooner and isFling
        // clears sooner.
        myListView.setFriction(ViewConfiguration.getScrollFriction() * 2);

        // Every folder except OUTBOX gets a search-bar header. Tapping it opens the search dialog
        // instead of taking text in place.
        if (!"OUTBOX".equals(getFolder())) {
            myListView.addHeaderView(searchView);
            searchView.findViewById(R.id.search_bar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSearch();
                }
            });
        }
        // When a row goes to the scrap heap, its avatar is reset to the default. A recycled row
        // then never shows the previous sender's picture before its own loads.
        myListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                MailAdapter.ViewHolder viewHolder = (MailAdapter.ViewHolder) view.getTag();
                if (viewHolder != null) {
                    viewHolder.user_icon.setImageResource(R.drawable.default_avatar);
                }
            }
        });

        // Cached mail is shown right away, before any server round trip.
        loadLocalData();

        if (needLoadRemoteData()) {
            // An empty max receive time means the local store has nothing yet for this folder.
            // Only then does the blocking loading dialog cover the first sync. Both branches sync
            // with the one-second spinner hold.
            if (TextUtils.isEmpty(MelmezaMailMgr.getInstance().getMaxReceiveTimeLocal(getFolder()))) {
                showLoadingDlg(null);
                loadRemoteData(true);
            } else {
                loadRemoteData(true);
            }
        }


        // When the mail data changes elsewhere, the list is reloaded from the store and the MAIL
        // red-flag event is cleared.
        registerReceiver("BROADCAST_MAIL_DATA_REFRESH", new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                loadLocalData();

                RedFlagEventMgr.instance().delete("","MAIL");
            }
        });

        // A sync failure arrives as JSON in the "data" extra. It is turned into a Bean whose
        // _TITLE_ and _MSG fields drive the error dialog.
        registerReceiver("BROADCAST_SYNC_MAIL_ERROR", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String data = intent.getStringExtra("data");
                Bean bean = JsonUtils.toBean(data);
                showSyncError(bean);
            }
        });

        //检查是否绑定邮箱
        checkBindMail();
    }

    /**
     * Builds the dialog for a failed sync, with _TITLE_ as its text. On confirm, a _MSG of
     * "password_error" removes the stored account for the current email and opens the add-account
     * screen, if there is a network. Any other _MSG is treated as a server path and opened as a
     * help page.
     */
    private void showSyncError(final Bean bean) {
        final ConfirmAndCancelDialog confirmAndCancelDialog = new ConfirmAndCancelDialog(AbstractMailActivity.this);
        confirmAndCancelDialog.setContentText(bean.getStr("_TITLE_"))
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String msg = bean.getStr("_MSG");
                        if (msg.equals("password_error")) {
                            boolean b = NetUtils.hasNetwork(AbstractMailActivity.this);
                            if (b) {
                                String email = EMSessionManager.getLoginInfo().getUserCurrentEmail();
                                Bean bean = new SqlBean().and("LOGIN_NAME", email);
                                // Takes the first binding row stored under the current email, so
                                // at least one row must exist for get(0).
                                Bean remove = MailBindDao.newInstance().finds(new SqlBean().and("LOGIN_NAME", email)).get(0);
                                MailSettingMgr.deleteAccount(remove, new CmdCallback() {
                                    @Override
                                    public void onSuccess(OutBean outBean) {

                                    }

                                    @Override
                                    public void onError(OutBean outBean) {

                                    }
                                });
                                // Starts right away, without waiting for the deleteAccount
                                // callback; both callbacks are empty.
                                startActivity(new Intent(AbstractMailActivity.this, AddMailCountActivity.class));

                            } else {
                                ToastUtils.shortMsg(getString(R.string.network_exception));
                            }
                        } else {
                            // _MSG is appended as-is to the HTTP server base. A message like
                            // "/help/mail" becomes that base followed by "/help/mail".
                            String url = ServiceContext.getHttpServer() + msg;
                            Intent intent = new Intent(AbstractMailActivity.this, MelmezaWebViewActivity.class);
                            intent.putExtra(MelmezaWebViewActivity.PARAM_URL, url);
                            intent.putExtra(MelmezaWebViewActivity.PARAM_DISPLAY_HEADER, true);
                            intent.putExtra(MelmezaWebViewActivity.PARAM_HEADER_TITLE, "邮箱帮助");
                            startActivity(intent);
                        }

                        confirmAndCancelDialog.dismiss();
                    }
                });
    }

    /**
     * Extra key under which checkMail passes the chosen server mail setting to
     * MailsDetailActivity.
     */
    private String MAIL_TAG = "MAIL_TAG";

    /**
     * Unread count for the whole address as last reported by the server. It stays 0 until the
     * first reply and keeps its old value when a request fails.
     */
    private int numOfUnread = 0;

    /**
     * Only INBOX shows the count. The name is formatted with "%s(%d)", so a folder name "X" with 3
     * unread becomes "X(3)". The other four known folders show the plain name. With a non-zero
     * count, a folder code outside the switch gets no title set here. The unread broadcast is sent
     * in every case.
     */
    public void refreshTitle() {
        String title = MailUtils.getFolderName(getFolder());
        if (numOfUnread == 0) {
            setBarTitle(title);
        } else {
            String ss = "%s(%d)";
            title = String.format(ss, title, numOfUnread);
            switch (getFolder()) {
                case "INBOX":
                    setBarTitle(title);
                    break;
                case "草稿":
                    setBarTitle(MailUtils.getFolderName(getFolder()));
                    break;
                case "已发送邮件":
                    setBarTitle(MailUtils.getFolderName(getFolder()));
                    break;
                case "OUTBOX":
                    setBarTitle(MailUtils.getFolderName(getFolder()));
                    break;
                case "已删除邮件":
                    setBarTitle(MailUtils.getFolderName(getFolder()));
                    break;

            }
        }

        MailUtils.sendUnreadBroadcast();
    }

    /**
     * Sends the address to the unread-mail service. Both callbacks switch to the UI thread before
     * redrawing the title. On success the count is parsed with Integer.valueOf, so a non-numeric
     * reply throws there instead of updating the title. On error the title is redrawn with the
     * previous count.
     */
    public void getUnreadMailCount(String mailAdd) {
        Bean param = new Bean();
        param.set("mailAddress", mailAdd);

        ShortConnection.doAct("ZJ_EXCHANGE_UNREADEMALSERV", "getUnreadMessageCount",
                param, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        numOfUnread = Integer.valueOf(outBean.getStr("unreadMessageCount"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshTitle();
                            }
                        });

                    }

                    @Override
                    public void onError(OutBean outBean) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshTitle();
                            }
                        });
                    }
                });
    }


    /** 绘制右上角的image */
    private void renderRightImage() {

        setBarRightDrawable(R.drawable.popup_write, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(AbstractMailActivity.this, SendReplyActivity.class));
            }
        });

    }

    /** 是否需要加载远程邮件数据 */
    private boolean needLoadRemoteData() {
        return "INBOX".equals(getFolder())
                || "已发送邮件".equals(getFolder()) || "已删除邮件".equals(getFolder());
    }

    /**
     * True while a newSyncMail request is in flight. Both callbacks clear it after handing off the
     * result, so a new sync is refused until the current one answers.
     */
    private boolean isloading = false;//同步数据的状态

    /** 加载远程邮箱数据:服务器邮箱 和 移动端邮箱 同步数据 */
    public void loadRemoteData(final boolean ifDelay) {

        EMLog.d(TAG, "loadRemoteData ,正在刷新");
        final long startTime = System.currentTimeMillis();

        if (isloading) {
            return;
        }

        isloading = true;

        MailFactory.getMaiMgr().newSyncMail(getFolder(), new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                syncSuccess(ifDelay, startTime);
                isloading = false;
            }

            @Override
            public void onError(OutBean outBean) {
                syncError(outBean);
                isloading = false;
            }
        });


    }

    /** 加载下一页 */
    private void doLoadNextPage() {


        if (isloadNextPage) {
            return;
        }
        EMLog.d(TAG, "doLoadNextPage");

        // An empty list has no oldest mail to page back from, so nothing is requested and the
        // footer stays hidden.
        if (list != null && !list.isEmpty()) {
            footview.setVisibility(View.VISIBLE);
            footview.findViewById(R.id.pb_load_more).setVisibility(View.VISIBLE);
            footview.findViewById(R.id.text).setVisibility(View.VISIBLE);

            isloadNextPage = true;

            final long startTime = System.currentTimeMillis();

            MailFactory.getMaiMgr().syncOldMail(getFolder(), new ShortConnHandler() {

                @Override
                public void onSuccess(OutBean outBean) {
                    long endTime = System.currentTimeMillis();
                    long startDelay = 0;
                    if (endTime - startTime < 2500) {
                        startDelay = 2500 - (endTime - startTime);
                    }


                    isloadNextPage = false;
                    hideNextPageLoading(startDelay);


                    List<Bean> listResp = outBean.getDataList();
                    if (!listResp.isEmpty()) {
                        // 刷新本地数据
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                loadLocalData();
                            }
                        });
                    }

                }

                @Override
                public void onError(OutBean outBean) {
                    long endTime = System.currentTimeMillis();
                    long startDelay = 0;
                    if (endTime - startTime < 2500) {
                        startDelay = 2500 - (endTime - startTime);
                    }

                    isloadNextPage = false;
                    hideNextPageLoading(startDelay);

                    EMLog.e("ERROR,", outBean.getRealErrorMsg());
                }
            });
        }
    }

    /**
     * Opens the search dialog over a snapshot of every local mail in the folder, taken once here.
     * Unlike getDataList, it does not filter by RECEIVER. Each keystroke or filter-button tap
     * filters that snapshot again through renderSearch. The dialog, its input and this.listView
     * are stored in fields so onResume can rebuild the dialog.
     */
    private void startSearch() {

        final List<Bean> allList = MailFactory.getMaiMgr().getMailList(new SqlBean().and("FOLDER", getFolder()));

        final CommonDialogActivity dialog = new CommonDialogActivity(this, R.layout.search_bar_mail_enable);
        dialog1 = dialog;
        final EditText editText = (EditText) dialog.findViewById(R.id.search_text);
        search_text1 = editText;
        listView = (ListView) dialog.findViewById(R.id.list);
        listView.setFriction(ViewConfiguration.getScrollFriction() * 2);
        final View empty_text = dialog.findViewById(R.id.empty_text);
        final View search_clear = dialog.findViewById(R.id.search_clear);
        View search_cancel = dialog.findViewById(R.id.search_cancel);
        // Clearing the text fires onTextChanged with an empty string, which hides the result list
        // and shrinks the dialog.
        search_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
        // Cancel is the only path here that sets dialog1 to null and selectId1[0] to 0. After it,
        // onResume no longer rebuilds the search.
        search_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                //需要关闭键盘
                dialog1 = null;
                dialog.dismiss();
                selectId1[0] = 0;
                InputTools.KeyBoard(search_text1, false);

            }
        });
        InputTools.KeyBoard(editText, true);

        // The four filter buttons. Their ids select which fields isChecked searches: sender,
        // recipient, subject or all.
        final View[] btns = new View[]{
                dialog.findViewById(R.id.btn_send),
                dialog.findViewById(R.id.btn_receive),
                dialog.findViewById(R.id.btn_title),
                dialog.findViewById(R.id.btn_all),
        };

        // A one-element array so the anonymous listeners can change it. 0 matches no button id, so
        // isChecked searches all fields until a button is tapped. selectId1 mirrors it for
        // onResume.
        final int[] selectId = new int[]{0};

        // Resets every button to the normal color, highlights the tapped one, and searches again
        // with the text already typed.
        View.OnClickListener btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectId[0] = v.getId();
                selectId1[0] = v.getId();
                for (View view : btns) {
                    view.setBackgroundColor(getResources().getColor(R.color.mail_shape_normal));
                }
                v.setBackgroundColor(getResources().getColor(R.color.mail_shape_select));
                renderSearch(editText.getText().toString(), allList, selectId[0], listView, empty_text);
            }
        };

        for (View view : btns) {
            if (view != null) {
                view.setOnClickListener(btnListener);
            }
        }
        editText.setHint(getString(R.string.search) + MailUtils.getFolderName(getFolder()));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // With text, the results list shows and the dialog goes full height. Without text,
                // it collapses to an 84 dp bar. The search below still runs on an empty string,
                // and contains("") matches every mail, but the list is hidden.
                if (s.length() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    search_clear.setVisibility(View.VISIBLE);
                    dialog.setFullHeight();
                } else {
                    listView.setVisibility(View.GONE);
                    search_clear.setVisibility(View.GONE);

                    dialog.setHeight(ImagebaseUtils.dip2px(84));
                }
                renderSearch(s.toString(), allList, selectId[0], listView, empty_text);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


    }

    /**
     * Asks whether the user has a bound mailbox. Only the exact string "false" for isBindMail
     * opens the prompt, on the UI thread. A missing value or an error leaves the screen as it is.
     */
    private void checkBindMail() {
        MailSettingMgr.checkMail(new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                if (StringUtils.isNotEmpty(outBean.getStr("isBindMail")) && outBean.getStr("isBindMail").equals("false")) {

                    //弹出框提示去邮箱
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            toastDialog();
                        }
                    });
                }
            }

            @Override
            public void onError(OutBean outBean) {


            }
        });
    }

    /**
     * Prompt for an unbound mailbox. Confirming goes on to checkMail to pick a server setting.
     * Cancelling closes this folder screen.
     */
    private void toastDialog() {
        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
        dialog.setContentText(getString(R.string.no_bind_mail))
                .setConfirmText(getString(R.string.go_to_bind))
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                       checkMail();
                    }
                }).setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //检查邮件
    private void checkMail() {
        final List<Bean> mailList = new ArrayList<Bean>();
        final Bean nextBean = new Bean();
        MailSettingMgr.checkServerMail(new CmdCallback() {
            @Override
            public void onSuccess(OutBean outBean) {
                List<Bean> dataBean = (List<Bean>) outBean.getData();
                mailList.addAll(dataBean);
                Bean picked = mailList.isEmpty() ? null : mailList.get(0);
                for (Bean bean : mailList) {
                    if (bean.getStr("SMTP_HOST").equals("smtp.exmail.qq.com")) {
                        nextBean.copyFrom(bean);
                        picked = nextBean;
                    }
                }
                final Bean selected = picked;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The detail screen gets the entry the loop above picked, or the first
                        // returned entry, under the key MAIL_TAG. An empty list opens nothing.
                        if (selected == null) {
                            return;
                        }
                        Intent intent = new Intent(AbstractMailActivity.this, MailsDetailActivity.class);
                        intent.putExtra(MAIL_TAG, selected);
                        startActivity(intent);

                    }
                });

                cancelLoadingDlg();

            }

            @Override
            public void onError(OutBean outBean) {
                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    /**
     * Closes the loading dialog and the pull spinner once the minimum hold has passed. With
     * ifDelay false, or after 1000 ms or more, startDelay stays 0 and this happens on the next
     * handler turn. The local reload follows 200 ms after the spinner closes.
     */
    private void syncSuccess(final boolean ifDelay, final long startTime) {
        long endTime = System.currentTimeMillis();
        long startDelay = 0;
        if (ifDelay && endTime - startTime < 1000) {
            startDelay = 1000 - (endTime - startTime);
        }

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                cancelLoadingDlg();
                refreshListView.onRefreshComplete();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadLocalData();
                    }
                }, 200);

            }
        }, startDelay);
    }


    /**
     * Sets the enabled state on a view and, for a ViewGroup, on all its children recursively. A
     * view tagged with an ALL_REMOVE or FLAG_READ_ALL menu item is left untouched together with
     * its whole subtree.
     */
    private void enable(View view, boolean enable) {
        if (view.getTag() != null && view.getTag() instanceof CommonMenuItem) {
            CommonMenuItem item = (CommonMenuItem) view.getTag();
            if (item.getCode().equals("ALL_REMOVE") || item.getCode().equals("FLAG_READ_ALL")) {
                return;
            }
        }
        if (view instanceof ViewGroup) {
            view.setEnabled(enable);
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                enable(viewGroup.getChildAt(i), enable);
            }
        } else {
            view.setEnabled(enable);
        }
    }

    /**
     * Hides the footer and its progress bar and text after startDelay ms, on the main handler.
     */
    private void hideNextPageLoading(long startDelay) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                footview.setVisibility(View.GONE);
                footview.findViewById(R.id.pb_load_more).setVisibility(View.GONE);
                footview.findViewById(R.id.text).setVisibility(View.GONE);

            }
        }, startDelay);
    }


    /**
     * Runs on the main handler after the current event, so it sees the latest text. It filters
     * allList with isChecked and sets a new SearchMailAdapter each time. It also records the
     * dialog's text in saveStr for onResume.
     */
    private void renderSearch(final String s, final List<Bean> allList, final int selectId,
                              final ListView listView, final View empty_text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final List<Bean> iList = new ArrayList<>();
                for (final Bean bean : allList) {
                    if (isChecked(bean, s, selectId)) {
                        iList.add(bean);
                    }
                }
                SearchMailAdapter mailAdapter = new SearchMailAdapter(AbstractMailActivity.this, 1, iList);
                if (null != search_text1) {
                    saveStr = search_text1.getText().toString();
                }
                listView.setAdapter(mailAdapter);

                // Lifting a finger on the results hides the keyboard. Returning false lets the
                // list still scroll and take clicks.
                listView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                //需要关闭键盘
                                InputTools.KeyBoard(search_text1, false);
                                break;
                        }
                        return false;
                    }
                });

                // The empty hint follows the filtered result, even while the list itself is hidden
                // for empty text.
                if (iList.isEmpty()) {
                    empty_text.setVisibility(View.VISIBLE);
                } else {
                    empty_text.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * True when any chosen field contains the text, case-sensitively. btn_receive checks MAIL_TO,
     * btn_send checks USER_NAME and MAIL_FROM, btn_title checks SUBJECT, and any other id, 0
     * included, checks all four. For example, with btn_title the text "report" matches a SUBJECT
     * of "Weekly report" but not a MAIL_FROM holding that word.
     */
    private boolean isChecked(Bean bean, String contain, int selectId) {
        boolean isCheck = false;
        String[] keys;
        if (selectId == R.id.btn_receive) {
            keys = new String[]{"MAIL_TO",};
        } else if (selectId == R.id.btn_send) {
            keys = new String[]{"USER_NAME",
                    "MAIL_FROM",};
        } else if (selectId == R.id.btn_title) {
            keys = new String[]{"SUBJECT",};
        } else {
            keys = new String[]{"USER_NAME",
                    "MAIL_FROM",
                    "MAIL_TO",
                    "SUBJECT",};
        }
        for (String key : keys) {
            if (bean.getStr(key).contains(contain)) {
                isCheck = true;
                break;
            }
        }

        return isCheck;
    }

    /** 操作列表右下角的项（标记为已读、标记为未读） */
    private void forItemClick(final String code) {

        final Collection<String> selector;
        final ArrayList<String> allselector;

        if (adapter != null) {
            allselector = adapter.getIdList();
            selector = adapter.getSelectCollect();
        } else {
            selector = new HashSet<String>();
            allselector = new ArrayList<>();
        }

        switch (code) {
            // The result comes back through a callback. The success steps are posted to the
            // handler so the view work runs on the main thread.
            case DELETE: {
                showLoadingDlg(getString(R.string.is_handling));
                MailFactory.getMaiMgr().delete(new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cancelLoadingDlg();
                                showLongMsg(getString(R.string.view_in_folder));
                                loadLocalData();
                                adapter.setEditing(false);
                            }
                        });

                    }

                    @Override
                    public void onError(OutBean outBean) {
                        cancelLoadingDlg();
                        EMLog.e("ERROR,", outBean.getRealErrorMsg());
                    }
                }, selector);
                break;
            }
            // markOpen is called directly, with no callback. The loading dialog is closed and the
            // list reloaded right after the call returns.
            case FLAG_UNREAD:
                showLoadingDlg(getString(R.string.is_handling));
                MailFactory.getMaiMgr().markOpen(selector, false);
                cancelLoadingDlg();
                loadLocalData();
                adapter.setEditing(false);

                break;
            case FLAG_READ:
                showLoadingDlg(getString(R.string.is_handling));
                MailFactory.getMaiMgr().markOpen(selector, true);
                cancelLoadingDlg();
                loadLocalData();
                adapter.setEditing(false);
                break;
            // Marks the whole folder read through markOpenAll(getFolder()), not just the
            // selection, once the red confirm button is pressed.
            case FLAG_READ_ALL: {

                final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
                dialog.setContentText(getString(R.string.mail_mark_read_all))
                        .setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                showLoadingDlg(getString(R.string.is_handling));
                                MailFactory.getMaiMgr().markOpenAll(getFolder());
                                cancelLoadingDlg();
                                loadLocalData();
                                adapter.setEditing(false);
                            }
                        }).setConfirmTextColor("red");

                break;
            }
            // Ticked mails go to destroy only after the "cannot be restored" confirmation. A
            // failure only logs and closes the loading dialog.
            case MORE_DESTROY: {

                final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
                dialog.setConfirmText(getString(R.string.comfirm))
                        .setContentText(getString(R.string.complete_delete_not_restore))
                        .setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                showLoadingDlg(getString(R.string.is_handling));
                                MailFactory.getMaiMgr().destroy(new CmdCallback() {
                                    @Override
                                    public void onSuccess(OutBean outBean) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                cancelLoadingDlg();
                                                loadLocalData();
                                                adapter.setEditing(false);
                                            }
                                        });

                                    }

                                    @Override
                                    public void onError(OutBean outBean) {
                                        cancelLoadingDlg();
                                        EMLog.e("ERROR,", outBean.getRealErrorMsg());
                                    }
                                }, selector);
                            }
                        }).setConfirmTextColor("red");

                break;
            }


            // Passes allselector, every id in the adapter, to cleanDraft after confirmation.
            case ALL_REMOVE:{
                final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog(this);
                dialog.setConfirmText(getString(R.string.confirm_remove))
                        .setContentText(getString(R.string.confirm_remove_tip))
                        .setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                showLoadingDlg(getString(R.string.is_handling));

                                MailFactory.getMaiMgr().cleanDraft(new CmdCallback() {
                                    @Override
                                    public void onSuccess(OutBean outBean) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                cancelLoadingDlg();
                                                loadLocalData();
                                                adapter.setEditing(false);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(OutBean outBean) {
                                        cancelLoadingDlg();
                                        EMLog.e("ERROR,", outBean.getRealErrorMsg());
                                    }
                                }, allselector);
                            }
                        }).setConfirmTextColor("red");


            break;
            }

            // Offers only INBOX and 已发送邮件 as targets. Each ticked mail is saved as a Bean holding
            // just MAIL_ID and the new FOLDER code, and the list is reloaded once after the loop.
            case MORE_MOVE: {
                List<CommonMenuItem> menuList = new ArrayList<CommonMenuItem>();
                menuList.add(CommonMenuItem.create("INBOX",
                        MailUtils.getFolderName("INBOX")));
                menuList.add(CommonMenuItem.create("已发送邮件",
                        MailUtils.getFolderName("已发送邮件")));

                final CommonMenuDialog dialog = new CommonMenuDialog(this, menuList);
                dialog.itemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        CommonMenuItem item = (CommonMenuItem) v.getTag();
                        for (String mailId : selector) {
                            Bean bean = new Bean().set("MAIL_ID", mailId)
                                    .set("FOLDER", item.getCode());
                            MailFactory.getMaiMgr().saveMail(bean);
                        }


                        loadLocalData();
                        adapter.setEditing(false);

                    }
                });

                break;
            }
        }


    }

    protected List<Bean> getDataList() {
        String receiver = EMSessionManager.getLoginInfo().getUserCurrentEmail().toUpperCase();

        SqlBean sqlBean = new SqlBean().and("FOLDER", getFolder());
        if (StringUtils.isNotEmpty(receiver)) {
            sqlBean.and("RECEIVER", receiver);

        } else {
            sqlBean.and("RECEIVER", "@null");
        }

        return MailFactory.getMaiMgr().getMailList(sqlBean);
    }

    /**
     * Leaves edit mode and restores the adapter. It forces a sync when needRefreshRemoteData is
     * set, and otherwise at most one every five minutes through FiveMinloadRemoteData. An open
     * search dialog is rebuilt so its snapshot of the folder is fresh.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (adapter != null) {
            adapter.setEditing(false);
            adapter.restore();
        }

        if (needLoadRemoteData() && needRefreshRemoteData) {
            loadRemoteData(false);
        }
        if (needLoadRemoteData()) {
            FiveMinloadRemoteData();
        }

        // startSearch sets dialog1 to the new dialog, so the button lookups below run on the
        // rebuilt one. The text is restored first, which already re-filters. The button click then
        // filters again with that text and highlights the saved button.
        if (null != dialog1 && dialog1.getAlertDialog().isShowing()) {

            dialog1.dismiss();
            startSearch();
            if (search_text1 != null) {
                if (StringUtils.isNotEmpty(saveStr)) {
                    search_text1.setText(saveStr);
                    search_text1.setSelection(saveStr.length());
                }
            }

            if (selectId1[0] != 0) {
                Button button1 = (Button) dialog1.findViewById(R.id.btn_send);
                Button button2 = (Button) dialog1.findViewById(R.id.btn_receive);
                Button button3 = (Button) dialog1.findViewById(R.id.btn_title);
                Button button4 = (Button) dialog1.findViewById(R.id.btn_all);
                int selected = selectId1[0];
                if (selected == R.id.btn_all) {
                    button4.performClick();
                } else if (selected == R.id.btn_receive) {
                    button2.performClick();
                } else if (selected == R.id.btn_send) {
                    button1.performClick();
                } else if (selected == R.id.btn_title) {
                    button3.performClick();
                }
            }
        }

    }

    /**
     * Runs on the main handler. It closes the loading dialog and the pull spinner so a failed sync
     * never leaves them showing, then logs the error.
     */
    private void syncError(final OutBean outBean) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                cancelLoadingDlg();
                refreshListView.onRefreshComplete();

                EMLog.e("ERROR,", outBean.getRealErrorMsg());
            }
        });
    }

    /** 加载本地数据 */
    public void loadLocalData() {

        if (isLoadLocalData) {
            EMLog.d(TAG, "isLoadLocalData...can't loadLocalData...");
            return;
        } else if (isFling()) {
            EMLog.d(TAG, "isFling...can't loadLocalData...");
            return;
        }
        EMLog.d(TAG, "load本地数据...");
        isLoadLocalData = true;
        final long startTime = System.currentTimeMillis();

        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {


            @Override
            protected Object doInBackground(Object[] params) {
                list = getDataList();

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                long endTime = System.currentTimeMillis();
                EMLog.d(TAG, "load本地数据成功..." + "耗时(" + (endTime - startTime) + "ms)");


                if (adapter == null) {

                    if (getFolder().equals("INBOX")) {
                        adapter = new InBoxMailAdapter(AbstractMailActivity.this, list);

                    } else {
                        adapter = new MailAdapter(AbstractMailActivity.this, list);
                    }

                    refreshListView.setAdapter(adapter);
                } else {
                    adapter.notifyData(list);
                    getUnreadMailCount(EMSessionManager.getLoginInfo().getUserCurrentEmail().toUpperCase());
                }

                // Fills RECEIVE_TIME_DESC on a separate thread, after the list has been handed to
                // the adapter. The fields change on the same Bean objects the adapter was given.
                new Thread() {
                    @Override
                    public void run() {
                        handleReceiveTime();
                    }

                }.start();


                super.onPostExecute(result);
                // Cleared last, after the adapter update, so a new load cannot start while this
                // result is still being applied.
                isLoadLocalData = false;
            }
        };

        task.execute();

        renderTitlePopupMenu();
    }

    /** 处理邮件接收时间的显示，放在子线程中来进行 */
    private void handleReceiveTime() {
        EMLog.d(TAG, "handleReceiveTime");
        try {

            if (list != null) {
                for (Bean data : list) {
                    if (data.isEmpty("RECEIVE_TIME_DESC")) {
                        String receiveTimeStr = data.getStr("RECEIVE_TIME");
                        Date date = DateUtils.stringToDate(receiveTimeStr);
                        if (date != null) {
                            data.set("RECEIVE_TIME_DESC",
                                    DateUtils.getMailTime(date));

                        }
                    }
                }
            }

        } catch (Exception e) {
        }
        EMLog.d(TAG, "handleReceiveTime complete");
    }

    /**
     * Back is always consumed here and handled by back(null), so the system never finishes this
     * activity on the back key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back first leaves edit mode. Only when not editing does it open MainActivity with the
     * slide-right animation; this activity is not finished here.
     */
    @Override
    public void back(View view) {
        if (adapter != null && adapter.getIsEditing()) {
            adapter.setEditing(false);
        } else {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
        }
    }


    /**
     * 改变右上角选项，是否处于编辑状态
     */
    public void change(boolean isEditing) {

        if (isEditing) {

            container.setVisibility(View.VISIBLE);

            setBarRightText(R.string.Command, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.selectAll();
                }
            });


        } else {
            container.setVisibility(View.GONE);
            renderRightImage();
        }

    }

    /** 渲染标题对应的弹窗菜单 */
    private void renderTitlePopupMenu() {
        List<CommonMenuItem> menuItemList = new ArrayList<CommonMenuItem>();
        menuItemList.add(CommonMenuItem.create("INBOX",
                MailUtils.getFolderName("INBOX")));
        menuItemList.add(CommonMenuItem.create("草稿",
                MailUtils.getFolderName("草稿")));
        menuItemList.add(CommonMenuItem.create("已发送邮件",
                MailUtils.getFolderName("已发送邮件")));

        menuItemList.add(CommonMenuItem.create("OUTBOX",MailUtils.getFolderName("OUTBOX")));

        //add deleted box
        menuItemList.add(CommonMenuItem.create("已删除邮件",
                MailUtils.getFolderName("已删除邮件")));
        menuItemList.add(CommonMenuItem.create("/mail/detail",
                MailUtils.getFolderName("/mail/detail")));

        final LinearLayout box_place = (LinearLayout) findViewById(R.id.box_place);
        final View ss = findViewById(R.id.ss);


        final CommonTitlePopup popup =
                new CommonTitlePopup(this, box_place, ss, menuItemList, getFolder());
        popup.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                CommonMenuItem menu = (CommonMenuItem) v.getTag();

                if (menu != null && !getFolder().equals(menu.getCode())) {

                    OpenUrlUtils.open(AbstractMailActivity.this, WebviewParam.toParam("", "", menu.getCode(), CommTypeUtils.NULL));

                    if ("/mail/detail".equals(menu.getCode())) {
                        return;
                    }


                    finish();

                }
            }
        });
    }

    /**
     * Every startActivity call in this class comes through here, so new screens open without a
     * transition unless overridePendingTransition is called after, as back() does.
     */
    @Override
    public void startActivity(Intent intent) {
        startActivityNoTransition(intent);
    }

    /**
     * Routes every finish through the no-transition variant, including finish calls from the title
     * popup and the unbound-mailbox prompt.
     */
    @Override
    public void finish() {
        finishNoTransition();
    }

    /**
     * Folder code used as the key for local queries, syncs and title text. The codes compared in
     * this class are INBOX, 草稿, 已发送邮件, OUTBOX and 已删除邮件.
     */
    public abstract String getFolder();

    /**
     * Removing all handler callbacks drops pending delayed work, such as the spinner hold, the 200
     * ms reload and the footer hide, so none of it runs after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

//======================================底部批处理================================================

    protected abstract List<CommonMenuItem> getBatchMenuList(MailAdapter adapter);

    /**
     * Syncs without the spinner hold when TimeIntervalValidator reports that 5 * 60 * 1000 =
     * 300000 ms have passed since the time stored under FINISH_CLEAR. The new time is stored as
     * soon as the sync starts, whatever its outcome, so a failed sync still waits the full
     * interval.
     */
    private void FiveMinloadRemoteData() {
        if (TimeIntervalValidator.exceed("FINISH_CLEAR", 5 * 60 * 1000)) {
            loadRemoteData(false);
            TimeIntervalValidator.putCurrentTime("FINISH_CLEAR");
        }

    }

    /**
     * 创建新的底部按钮组
     */
    public void createBottomMenuComplex() {
        container.removeAllViews();
        CommonBottomMenuComplex complex = new CommonBottomMenuComplex(this,
                getBatchMenuList(adapter), container);
        complex.itemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonMenuItem item = (CommonMenuItem) v.getTag();
                forItemClick(item.getCode());

            }
        });
    }

    /**
     * 是否启用底部按钮组
     */
    public void enableMenu(boolean enable) {
        enable(container, enable);
    }

}
