/*
 * Shows a drill-down organization address book: a root page of the user's own department, favorite
 * organizations and a whole-group entry, then child organizations and people fetched page by page
 * as rows are tapped. Each fetched level is an OutBean pushed onto listOutBean, which serves as
 * the navigation stack that back() pops. dateList holds the rows of the current level, and
 * notifyDataSetChanged copies them into adapterDate, the list the adapter reads. Taps go through
 * toNext to findDate and OrgAddressMgr.findNext, and resolveDate flattens each result into
 * headered rows; reaching the last row asks for further pages of the same level. Main-thread
 * Handlers carry results back from the adapter, background sync, favorites and contact-adding
 * calls, and a local-then-server search feeds the same rows.
 */
package com.melmeza.cochat.user.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.library.PullToRefreshBase;
import com.library.PullToRefreshListView;
import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.adapter.NewOrgAdadper;
import com.melmeza.cochat.calendar.activity.ShareCalDetailActivity;
import com.melmeza.cochat.dialog.AddContactDialog;
import com.melmeza.cochat.dialog.CommonMenuDialog;
import com.melmeza.cochat.dialog.ConfirmAndCancelDialog;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.UserDetailActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.user.activity.CompanyFavoritesActivity;
import com.melmeza.cochat.user.activity.OrgAddressActivity;
import com.melmeza.cochat.user.activity.SearchActivity;
import com.melmeza.cochat.widget.SelectImageVIew;
import com.melmeza.function.dao.OrgAddressAttentionOrgDao;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.services.CompanyFavoritesManager;
import com.melmeza.function.user.manager.OrgAddressMgr;
import com.melmeza.function.widget.CommonMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The lint check is suppressed because the class has a constructor with arguments. When the system
 * recreates the fragment it uses the no-argument constructor, so ISSHOWHEADER falls back to false
 * and hand to null in that case.
 */
@SuppressLint("ValidFragment")
public class NewOrgFragment extends SelectOrgAddressFrameAbs implements View.OnTouchListener {
    /**
     * Rows whose ID equals addRow are the "add favorite" row. The click listener opens the
     * favorites screen for them, and the long-click listener ignores them.
     */
    public static final String addRow = "add", header = "HEADER";
    /**
     * listView is the pull-to-refresh wrapper; its pull mode is kept DISABLED throughout, and
     * paging is driven by its last-item-visible callback instead.
     */
    private PullToRefreshListView listView;
    /**
     * orgListView is the inner ListView taken from listView in initOrgAddress. Scroll positions,
     * the footer and item listeners all go through it, so it must be assigned before
     * onActivityCreated sets the listeners.
     */
    private ListView orgListView;
    private NewOrgAdadper newOrgAdadper;
    private ArrayList<Bean> addList;
    private ArrayList<Bean> list;
    /**
     * pidBean is set by toNext. It is the request base for the next page in onLastItemVisible and
     * the level reloaded after contacts are added. back() clears it after reading its NOWPAGE.
     */
    private Bean pidBean;   // 选择的组织机构
    /**
     * pidList gets each organization row the user tapped, after NOWPAGE is stored on it. back()
     * pops the last entry, and paging falls back to it when pidBean is null.
     */
    private List<Bean> pidList = new ArrayList<>(); //搜索过来的,且需要显示组织机构树的操作需要对应搜索的机构

    private TextView no_data, title, succ;
    private EditText queryOrgAdress;
    private RelativeLayout head;
    private ImageView add_organizationy;
    /**
     * type selects how render builds the first screen: "mechanism_in_common_use", "ALL",
     * "Single_standard", or anything else for the default layout. CALTAG comes from the launching
     * intent's "cal_tag" extra; the value "cal" makes person taps open a shared calendar.
     */
    private String type = "", CALTAG;
    /**
     * When ISSHOWHEADER is true, the fragment's own title bar and the adapter checkboxes are
     * hidden, and tapping a person toggles that person's selection in the host
     * UserSelectorActivity instead of opening details.
     */
    private boolean ISSHOWHEADER = false;
    /**
     * hand belongs to the host screen. When it is set, a search tap sends SHOWSEARCH to it, and
     * backing out of the root level sends SHOWCONTENT instead of finishing the activity.
     */
    public Handler hand;
    /**
     * isShowRight is static, so setIsShowRight on any instance changes it for every instance. It
     * is passed to the adapter and to SearchActivity, and it gates the "add all" text in
     * updateAddImageVisibility.
     */
    private static boolean isShowRight = false;
    /**
     * dateList is the working row list for the current level. Code may rebuild it at any time; the
     * adapter sees the change only when notifyDataSetChanged copies it into adapterDate.
     */
    private ArrayList<Bean> dateList = new ArrayList<>();
    private ArrayList<Bean> adapterDate = new ArrayList<>();
    /**
     * listOutBean acts as a stack of levels. Index 0 is the root page built by createOutBean or
     * the first fetched level, and each findDate success pushes one more. hasHistory and back
     * treat a size above 1 as "not at the root".
     */
    private List<OutBean> listOutBean = new ArrayList<>();
    /**
     * resolveDate fills tmepList on the calling thread and reads it again inside a runnable posted
     * to handler, so the posted swap uses whichever list is current when it runs.
     */
    private List<Bean> tmepList;
    /**
     * clickAble decides whether tapping the add row opens the favorites screen. It is also passed
     * to the adapter once, at construction.
     */
    private boolean clickAble = false;
    private Drawable selectedIcon, normalIcon;
    //当前添加人员
    private Bean userBean;
    /**
     * toUser is the request code for UserDetailActivity; onActivityResult matches it together with
     * result code 12 to copy UF_FLAG back onto userBean.
     */
    private int toUser = 190;

    private View footview, rootView;

    /**
     * concernList is a HashSet, so duplicates are decided by Bean equality. The delete handler
     * also removes entries by matching ID.
     */
    private HashSet<Bean> concernList = new HashSet<Bean>(); // 存储来自关注机构集合
    private AddContactDialog addContactDialog;
    /**
     * shouldAddFriend is cleared when the user cancels the sync dialog. The down handler checks it
     * before starting the next contact, which stops the chain after the request already in flight.
     */
    private boolean shouldAddFriend = true;
    private Boolean isShowtitle = false;
    /**
     * persionCount comes from the adapter through the count message and is shown in the "add all"
     * confirmation. scanIndex is a field rather than a local so the runnable posted from the down
     * handler can read it.
     */
    private int persionCount = 0, scanIndex = 0;
    // 翻页显示
    private int pageCount = 1, pageIndex = 0;
    /**
     * currentPage and totalPage are parsed from the "_PAGE_" bean of each response. findDate
     * compares them to decide whether the "loading more" footer is shown.
     */
    private int currentPage, totalPage;
    /**
     * lastTime is read by the query text watcher. When it is non-zero, changes that arrive less
     * than 1500 ms after it are skipped.
     */
    long lastTime = 0;
    /**
     * These message codes are shared with the adapter through osUseInAdapter and with
     * OrgAddressMgr.addContact through down. ref refreshes the rows, count carries the selected
     * person count, and start and end show or hide the loading dialog.
     */
    public static final int ref = 118, start = 21, end = 22, count = 19;
    /**
     * postionList is a stack of scroll positions, each a Bean holding "pos" and "fromTop". An item
     * click pushes one before drilling down, back() restores and pops it, and a failed fetch drops
     * it.
     */
    private List<Bean> postionList = new ArrayList<>();
    /**
     * NOWPAGE is the last page requested for the current level, reset to 1 by findDate. SHOWNUM is
     * the page size sent with every request.
     */
    private int NOWPAGE = 1, SHOWNUM = 20;
    private boolean pageRequestIdle = true;

    // 请求添加到通讯录的结果
    Handler addResultHandler = new Handler() {
        // Reports the result of a contact-add request: what 0 means success. On success the top
        // level is popped and pidBean is fetched again through toNext, which pushes a fresh copy
        // of it, so the stack keeps its depth while showing updated data.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            cancelLoadingDlg();
            if (msg.what == 0) {
                ToastUtils.shortMsg(R.string.add_succeed);

                listOutBean.remove(listOutBean.size() - 1);
                // 刷新常用机构列表
                toNext(pidBean);
            } else {
                ToastUtils.shortMsg(R.string.add_error);
            }
        }
    };

    // adapter中使用
    Handler osUseInAdapter = new Handler() {
        // Receives messages from NewOrgAdadper. After any message the "add all" text visibility is
        // recomputed, because a count message can change persionCount.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == ref) {
                notifyDataSetChanged();
            } else if (msg.what == count) {
                persionCount = (Integer) msg.obj;
            } else if (msg.what == start) {
                showLoadingDlg("");
            } else if (msg.what == end) {
                cancelLoadingDlg();
            }
            updateAddImageVisibility();
        }
    };

    /**
     * Receives the removed bean from CompanyFavoritesManager.removeFavorites. This Handler is also
     * used throughout as a poster for main-thread runnables. It is built with the no-argument
     * constructor, so it runs on the looper of the thread that constructs the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bean bean = (Bean) msg.obj;
            String id = bean.getStr("ID");
            List<Bean> del = new ArrayList<Bean>();
            // Entries are matched by ID rather than by Bean equality, so a favorite loaded from
            // the database and the same organization from a server response are both removed.
            for (Bean bb : concernList) {
                if (bb.getStr("ID").equals(id)) {
                    del.add(bb);
                }
            }
            // The removals are collected first and applied after the loop because removing from a
            // HashSet while iterating over it would throw ConcurrentModificationException.
            concernList.removeAll(del);

            dateList.remove(bean);

            // The root level at index 0 gets a fresh copy of the remaining favorites under
            // ATTENTION_ORG, so returning to it later shows the updated list. This step requires
            // listOutBean to be non-empty.
            OutBean outBean = listOutBean.get(0);
            List<Bean> list = new ArrayList<Bean>();
            list.addAll(concernList);
            outBean.set("ATTENTION_ORG", list);
            listOutBean.remove(0);
            listOutBean.add(0, outBean);


            notifyDataSetChanged();

        }

    };
    /**
     * Posts only a success toast after CompanyFavoritesManager.addFavorites; the local favorites
     * list was already updated by addConcern.
     */
    Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ((BaseActivity) getActivity()).showShortMsg(getActivity().getResources().getString(R.string.add_succeed));
        }

    };


    /**
     * Callback for OrgAddressMgr.addContact. The ref message refreshes the rows; the end message
     * means one contact was handled, with msg.obj holding the bean sent.
     */
    Handler down = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == ref) {
                notifyDataSetChanged();
            } else if (msg.what == end) {
                Bean bean = (Bean) msg.obj;
                bean.getStr("").equals("1");

                scanIndex = 0;
                // Every row whose ID matches the handled contact posts a scroll request to the
                // list.
                while (scanIndex < dateList.size()) {
                    if (dateList.get(scanIndex).getStr("ID")
                            .equals(bean.getStr("ID"))) {
                        orgListView.post(new Runnable() {
                            @Override
                            public void run() {
                                int a = orgListView.getLastVisiblePosition()
                                        - orgListView.getFirstVisiblePosition();
                                // The scroll target is the row index minus the number of rows on
                                // screen. For example, first visible 10 and last visible 17 give a
                                // = 7, and a scanIndex of 12 selects row 5. A result of zero or
                                // less leaves the scroll where it is.
                                int index = scanIndex - a;
                                if (index > 0) {
                                    orgListView.setSelection(index);
                                }
                            }
                        });
                    }

                    scanIndex++;
                }

                // This handler drives the chain of contact-adds: each end message starts the next
                // one, so requests go out one at a time. Once addList is empty, the sync dialog is
                // closed.
                if (shouldAddFriend) {
                    addFriend();
                }
                if (addList.size() == 0) {
                    addContactDialog.dismiss();
                }
            }

        }

    };

    /**
     * The system uses this constructor when it recreates the fragment.
     */
    public NewOrgFragment() {
    }

    /**
     * isshow becomes ISSHOWHEADER (selection mode) and han becomes hand, the host Handler used for
     * search and back navigation.
     */
    public NewOrgFragment(boolean isshow, Handler han) {
        ISSHOWHEADER = isshow;
        hand = han;
    }

    /**
     * Receives progress from OrgAddressMgr.dataIncrementNoFile, started by bulking.
     */
    Handler myHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // Re-rendering only when exactly the root level is on the stack keeps a deeper
                    // level the user has opened from being replaced once the sync completes.
                    if (listOutBean != null && listOutBean.size() == 1) {
                        render();
                    }
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).cancelLoadingDlg();
                    }
                    break;
                case 2:
                    // The loading dialog is shown when no IS_FIRST_UPDATE value is stored, or when
                    // msg.obj is true.
                    String is_first = KeyValueMgr.getValue("IS_FIRST_UPDATE");
                    if (StringUtils.isEmpty(is_first)) {
                        ((BaseActivity) getActivity()).showLoadingDlg("正在加载");
                    }
                    if ((boolean) msg.obj) {
                        ((BaseActivity) getActivity()).showLoadingDlg("正在加载");
                    }
                    break;
                case 3:
                    if (getActivity() != null) {
                        ((BaseActivity) getActivity()).cancelLoadingDlg();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

        ;
    };

    /**
     * Inflates the fragment layout. The root view's touch listener is this fragment, whose onTouch
     * returns true, so the root consumes every touch that reaches it.
     */
    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        rootView = inflater.inflate(com.melmeza.echat.R.layout.fragement_user_select_orgaddress, container, false);
        rootView.setOnTouchListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // footview must exist before initOrgAddress, which hides its children and adds it as the
        // list footer.
        footview = View.inflate(getActivity(), com.melmeza.echat.R.layout.jiazhai, null);

        // The "add all" button asks for confirmation, showing persionCount. Confirming copies the
        // adapter's selected set into addList and starts the one-by-one addFriend chain, with a
        // cancellable progress dialog.
        setBarRightText(getActivity().getString(R.string.all_add),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        final String text = String.format(getString(R.string.reminder));
                        final View center = View.inflate(getActivity(), com.melmeza.echat.R.layout.dialog_center, null);
                        TextView textView = (TextView) center.findViewById(com.melmeza.echat.R.id.person_count);
                        textView.setText("" + persionCount);

                        final ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog((BaseActivity) getActivity());
                        dialog.addContentView(center);
                        dialog.setContentText(text).setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                // Reset here because cancelling an earlier run leaves it false,
                                // which would stop the new chain after its first contact.
                                shouldAddFriend = true;
                                // The selection is copied into a new set, and then a new list, so
                                // later changes to the adapter's set do not alter the queue being
                                // processed.
                                HashSet<Bean> beans = new HashSet<Bean>();
                                beans.addAll(newOrgAdadper.getSet());
                                if (beans.size() > 0) {
                                    addContactDialog = new AddContactDialog((BaseActivity) getActivity());
                                    addContactDialog.setContentText("正在同步数据...");
                                    addContactDialog.setCancelListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View arg0) {
                                            addContactDialog.dismiss();
                                            shouldAddFriend = false;
                                        }
                                    });

                                    if (addList != null)
                                        addList.clear();
                                    addList = new ArrayList<Bean>(beans);

                                    addFriend();
                                }
                            }

                        });
                    }
                });

        head = (RelativeLayout) getView().findViewById(com.melmeza.echat.R.id.title_company_book2);

        succ = (TextView) getView().findViewById(com.melmeza.echat.R.id.right_text);
        succ.setVisibility(View.INVISIBLE);
        setBarRightDrawable(com.melmeza.echat.R.drawable.add, null);
        // CALTAG decides whether the bottom "woc" view is hidden and whether tapping a person
        // opens a shared calendar instead of user details.
        CALTAG = getActivity().getIntent().getStringExtra("cal_tag");
        View title_layout = getView().findViewById(com.melmeza.echat.R.id.title_company_book2);
        selectedIcon = getResources().getDrawable(com.melmeza.echat.R.drawable.selected);
        normalIcon = getResources().getDrawable(com.melmeza.echat.R.drawable.normal);
        title = (TextView) getView().findViewById(com.melmeza.echat.R.id.message_title22);


        // 选择通讯录人员
        String titleStr = getActivity().getIntent().getStringExtra("title");
        // A "title" intent extra always wins. Otherwise the title follows type, and an empty type
        // falls to the company-book title. isShowtitle, set in every branch but the first, lets
        // back() rewrite the title from each level.
        if (StringUtils.isNotEmpty(titleStr)) {
            title.setText(titleStr);
        } else if (type
                .equals("mechanism_in_common_use")) {
            title.setText(getResources().getString(
                    R.string.mechanism_in_common_use));
            isShowtitle = true;
        } else if (type
                .equals("ALL")) {
            title.setText(getResources().getString(
                    R.string.ALL));
            isShowtitle = true;
        } else if (type
                .equals("Single_standard")) {
            title.setText(getResources().getString(
                    R.string.Single_standard));
            isShowtitle = true;
        } else {
            title.setText(getResources().getString(
                    R.string.company_book));
            isShowtitle = true;
        }

        queryOrgAdress = (EditText) getView()
                .findViewById(com.melmeza.echat.R.id.queryOrgAdress);

        if (StringUtils.isNotEmpty(CALTAG)) {
            getView().findViewById(com.melmeza.echat.R.id.woc).setVisibility(View.GONE);
        } else {
            getView().findViewById(com.melmeza.echat.R.id.woc).setVisibility(View.VISIBLE);
        }

        // Each non-empty change runs query on a new thread. query reads the local database there
        // and posts the row update back through handler.
        queryOrgAdress.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                                      int arg3) {
                // With lastTime non-zero, a change within 1500 ms of it is dropped and lastTime
                // moves to now. For example, changes at 0.5 s intervals after the first keep being
                // dropped until 1.5 s passes.
                if (lastTime != 0) {
                    long thisTime = System.currentTimeMillis();
                    if (thisTime - lastTime < 1500) {
                        lastTime = thisTime;
                        return;
                    }

                }


                if (StringUtils.isNotEmpty(s.toString())) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            query(s.toString());
                        }
                    }).start();

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        // The field is not focusable, so it acts as a button: a tap opens the search screen
        // through the click listener rather than the keyboard.
        queryOrgAdress.setFocusable(false);
        queryOrgAdress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In the selector host, the host shows its own search. Otherwise SearchActivity
                // starts with request code 122, and onActivityResult shows the header again for
                // that code.
                if (hand != null) {
                    hand.sendEmptyMessage(UserSelectorActivity.SHOWSEARCH);
                } else {
                    head.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(getActivity(),
                            SearchActivity.class);
                    intent.putExtra("ISSHOWRIGHT", isShowRight);
                    intent.putExtra("cal_tag", CALTAG);
                    intent.putExtra("add", true);
                    startActivityForResult(intent, 122);
                    getActivity().overridePendingTransition(com.melmeza.echat.R.anim.fade_in, com.melmeza.echat.R.anim.fade_out);
                }
            }
        });
        LinearLayout backLayout = (LinearLayout) getView().findViewById(com.melmeza.echat.R.id.lay_back);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                back();
            }
        });

        // initOrgAddress must run before the listeners below, since it assigns orgListView and
        // runs the first render.
        initOrgAddress();


        orgListView.setOnItemClickListener(itemClickListener);
        orgListView.setOnItemLongClickListener(longClickListener);
        add_organizationy = (ImageView) getView().findViewById(com.melmeza.echat.R.id.right_image);
        // In selection mode the fragment's own title bar is hidden, because the host screen
        // supplies its own.
        if (ISSHOWHEADER) {
            title_layout.setVisibility(View.GONE);
        }
        add_organizationy.setOnClickListener(companyFavClickListener);
        // The add-favorite image starts hidden; its click listener is attached anyway.
        add_organizationy.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Request 1 comes from startToCompanyFav. Its "ids" extra lists the IDs still marked as
     * favorites, so any favorite missing from it is dropped before the root is redrawn and a sync
     * is started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && requestCode == 1) {
            ArrayList<String> guanzhu = data.getStringArrayListExtra("ids");
            ArrayList<Bean> saveList2 = new ArrayList<Bean>();
            EMLog.i("ids", guanzhu.toString());
            for (Bean bean : concernList) {
                if (!guanzhu.contains(bean.getStr("ID"))) {
                    saveList2.add(bean);
                }
            }
            // Only removals happen here; added favorites come back through render, which adds
            // every favorite stored in the database to concernList.
            concernList.removeAll(saveList2);

            render();
            bulking(true);

        }
        // After the search screen returns, the header is shown again, but only inside
        // OrgAddressActivity.
        if (requestCode == 122
                && getActivity() instanceof OrgAddressActivity) {
            head.setVisibility(View.VISIBLE);
        }
        // UserDetailActivity returns code 12 with a "map" extra. Its UF_FLAG is copied onto the
        // person last opened, and the rows are refreshed so the change shows. data is assumed
        // non-null here.
        if (requestCode == toUser && resultCode == 12) {
            if (userBean != null) {
                userBean.put("UF_FLAG", ((HashMap) data.getSerializableExtra("map")).get("UF_FLAG"));
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Takes the first queued contact and hands it to OrgAddressMgr.addContact. The down handler
     * calls this again after each result, so only one request is outstanding at a time.
     */
    private void addFriend() {
        if (addList.size() > 0) {
            Bean bean = addList.get(0);
            addList.remove(bean);

            OrgAddressMgr.addContact(bean, down);

        }

    }


    /**
     * Runs on the text watcher's worker thread. Local matches plus one extra "query server" row,
     * identified by searchId, replace the current rows. The update is posted to handler so the row
     * lists change on its thread.
     */
    private void query(String strQuery) {

        final List<Bean> localList = OrgAddressMgr.findNewLocalByName(strQuery);

        handler.post(new Runnable() {
            @Override
            public void run() {
                newOrgAdadper.setHeader();
                dateList.clear();
                for (Bean bean : localList) {
                    bean.set("HEADER", "查询结果");
                }
                dateList.addAll(localList);


                // Tapping this extra row sends the same text to the server through search().
                Bean bean = new Bean();
                bean.set("ID", searchId);
                bean.set("NAME", "查询服务器端数据");
                bean.set("HEADER", "查询结果");

                dateList.add(bean);

                // The search rows are kept in list so back() can restore them when it returns to a
                // level that has no CURR_ORG data.
                list = new ArrayList<>(dateList);
                toFirst();
                notifyDataSetChanged();

            }
        });
        // A marker level with "search" set is pushed only when the top of the stack is not already
        // one. Typing again therefore replaces the results without adding levels. For example,
        // [root] becomes [root, search], and a second query leaves it at two.
        if (listOutBean.size() > 1) {
            if (StringUtils.isNotEmpty(listOutBean.get(
                    listOutBean.size() - 1).getStr("search"))) {
                return;
            }
        }

        listOutBean.add(new OutBean().set("search", "yes"));
    }

    /**
     * searchId is the ID of the synthetic "query server" row. The item click listener matches on
     * it to start the remote search.
     */
    private static String searchId = "dearchid";

    /**
     * Server search: the text is sent as _FINDSTR_ with the login user code through the searchUser
     * action. On success the results replace the current rows with a remote-results header, and no
     * new level is pushed.
     */
    public void search(String findStr) {
        Bean param = new Bean();
        param.set("_FINDSTR_", findStr);
        param.put("USER_CODE", EMSessionManager.getLoginInfo().getCode());
        showLoadingDlg(null);
        ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND_MOBILE", "searchUser", param, new ShortConnHandler() {
            @Override
            public void onSuccess(final OutBean outBean) {
                // When the activity has gone, the response is dropped.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                cancelLoadingDlg();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dateList.clear();
                        dateList.addAll(outBean.getDataList());
                        for (Bean bean : dateList) {
                            bean.set("HEADER", "远程查询结果");
                        }
                        toFirst();
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.shortMsg("获取网络数据失败");
                    }
                });
            }

        });

    }


    /**
     * Rebuilds the first screen from the local favorites database and resets the stack. It is
     * synchronized because it runs from setShowType, onActivityResult, myHandler and back(). Any
     * exception is logged and the screen is left as far as it got.
     */
    private synchronized void render() {
        listOutBean.clear();
        try {
            OrgAddressAttentionOrgDao attention_org_dao = new OrgAddressAttentionOrgDao();

            // The user's own organization is looked up by the login's ODEPT_CODE, and all stored
            // favorites are loaded. Each row gets a HEADER string the adapter uses as its section
            // title.
            Bean me = attention_org_dao.find(EMSessionManager.getLoginInfo().getStr("ODEPT_CODE"));
            List<Bean> li = attention_org_dao.finds(null);

            List<Bean> melist = new ArrayList<>();
            if (me != null) {
                me.set("HEADER", getActivity().getString(R.string.my_dept));
                melist.add(me);
            }
            List<Bean> list = new ArrayList<Bean>();
            // render only ever adds to concernList. Entries leave it only through the delete
            // handler or onActivityResult.
            for (Bean bean : li) {
                bean.set("HEADER", getActivity().getString(R.string.commonuser));
                list.add(bean);
                concernList.add(bean);
            }

            // This synthetic row, with ID ALL_ORG_CODE, stands for the whole group. Tapping it
            // drills into the top of the organization tree like any other row.
            Bean bean = new Bean();
            bean.set("HEADER", getActivity().getString(R.string.allOrg));
            bean.set("ID", "ALL_ORG_CODE");
            bean.set("NAME", getActivity().getString(R.string.groupOrg)); // 我们集团

            List<Bean> morelist = new ArrayList<Bean>();

            morelist.add(bean);

            // 选择常用机构显示规则
            dateList.clear();
            // Favorites mode lists only the favorite organizations, and its bar button opens the
            // favorites picker.
            if (type
                    .equals("mechanism_in_common_use")) {
                dateList.addAll(list);
                setBarTitle(R.string.mechanism_in_common_use);
                setBarRightText("添加", new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        startToCompanyFav();
                    }
                });
            } else if (type.equals("ALL")) {
                // "ALL" mode skips the root page and fetches the group's children at once. It
                // returns before createOutBean, so the fetched level becomes the bottom of the
                // stack.
                setBarTitle(R.string.ALL);
                ((BaseActivity) getActivity()).showLoadingDlg(getActivity().getString(R.string.loading));
                toNext(bean);
                return;
            } else if (type.equals("Single_standard")) {
                // "Single_standard" mode opens the user's own organization directly. When the
                // database has no record for it, a bean is built from the login's department code
                // and name.
                setBarTitle(R.string.Single_standard);

                if (melist.size() > 0) {
                    Bean bb = melist.get(0);
                    listOutBean.clear();
                    ((BaseActivity) getActivity()).showLoadingDlg(getActivity().getString(R.string.loading));
                    toNext(bb);
                } else {
                    Bean bb = new Bean();
                    bb.set("ID", EMSessionManager.getLoginInfo().getDeptCode());
                    bb.set("NAME", EMSessionManager.getLoginInfo().getDeptName());
                    bb.set("N", "1");
                    toNext(bb);
                }
                // 选择单位身份 显示本机构下的人
                return;
            } else {
                // 默认显示
                dateList.addAll(melist);
                // The default layout lists the own department, then the whole-group row, then the
                // favorites.
                dateList.add(bean);
                dateList.addAll(list);
            }

            listOutBean.clear();

            // The root page is pushed as the only level, which is what hasHistory and back() treat
            // as "at the root".
            createOutBean(melist, list, morelist);
            toFirst();
            notifyDataSetChanged();


            if (getActivity() != null) {
                ((BaseActivity) getActivity()).cancelLoadingDlg();
            }
        } catch (Exception e1) {
            Log.d("chenguozhi", e1.getStackTrace().toString());
        }
    }

    /**
     * title is null until onActivityCreated finds it, so calls made before that are ignored.
     */
    @Override
    public void setBarTitle(int resId) {
        if (title != null) {
            title.setText(resId);
        }
    }

    /**
     * Records the chosen organization and fetches its first page.
     */
    private void toNext(Bean bean) {
        pidBean = bean;// 记录下来用于二次渲染
        bean.getStr("ID");
        findDate(bean);
    }

    /**
     * The current favorite IDs are passed in "ConcernList" so the picker can mark them. The result
     * comes back to onActivityResult with request code 1.
     */
    private void startToCompanyFav() {
        ArrayList<String> ids = new ArrayList<String>();
        for (Bean bb : concernList) {
            ids.add(bb.getStr("ID"));
        }
        EMLog.i("ids", ids.toString() + "");
        Intent intent = new Intent(getActivity(), CompanyFavoritesActivity.class);
        intent.putStringArrayListExtra("ConcernList", ids);
        intent.putExtra("title", "添加常用机构");
        startActivityForResult(intent, 1);
    }

    /**
     * Adds the organization locally and rewrites the root level's ATTENTION_ORG copy at once, then
     * saves it through CompanyFavoritesManager, whose success is toasted by handler2. listOutBean
     * must be non-empty.
     */
    private void addConcern(Bean bean) {
        if (!concernList.contains(bean)) {
            concernList.add(bean);

        }

        OutBean outBean = listOutBean.get(0);

        List<Bean> list = new ArrayList<Bean>();
        list.addAll(concernList);
        outBean.set("ATTENTION_ORG", list);
        listOutBean.remove(0);
        listOutBean.add(0, outBean);
        CompanyFavoritesManager.addFavorites(bean.getStr("ID"),
                bean.getStr("NAME"), handler2);
    }

    /**
     * The removal result is delivered to handler, which updates concernList, the rows and the root
     * level.
     */
    private void deleteConcern(Bean bean) {
        CompanyFavoritesManager.removeFavorites(getActivity(),
                newOrgAdadper, bean.getStr("ID"), bean, handler);
    }

    /**
     * Long press shows a menu that depends on the row. Favorites and the user's own organization
     * offer removal. CATEGORY_TYPE "2" rows offer opening and adding to favorites. Other
     * non-person rows offer opening only. Person rows (OTYPE "3") get no menu.
     */
    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(final AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            // The position is shifted down by one to index the adapter, and a getItem failure ends
            // the handler. Returning true consumes the press, so no normal click follows it.
            arg2 = arg2 - 1;
            ArrayList<String> ids = new ArrayList<String>();
            for (Bean bean : concernList) {

                ids.add(bean.getStr("ID"));
            }

            final Bean bean;
            try {
                bean = newOrgAdadper.getItem(arg2);
            } catch (Exception e) {
                return true;
            }

            if (bean.getStr("ID").equals(addRow)) {
                return true;
            }

            String code = EMSessionManager.getLoginInfo().getStr("ODEPT_CODE");

            // The user's own organization gets the remove-favorite menu even when it is not in
            // concernList.
            if (ids.contains(bean.getStr("ID")) || code.equals(bean.getStr("ID"))) {
                List<CommonMenuItem> list = new ArrayList<>();
                list.add(CommonMenuItem.create("DETELE", getResources().getString(R.string.delete_fav)));

                final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(getActivity(), list);
                commonMenuDialog.itemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        commonMenuDialog.dismiss();
                        CommonMenuItem item = (CommonMenuItem) arg0.getTag();
                        if ("DETELE".equals(item.getCode())) {
                            deleteConcern(bean);
                        }
                    }
                });


            } else if (bean.getStr("CATEGORY_TYPE").equals("2")) {
                List<CommonMenuItem> list = new ArrayList<>();
                list.add(CommonMenuItem.create("NEXT", getActivity().getResources().getString(R.string.next)));
                list.add(CommonMenuItem.create("ADD", getActivity().getResources().getString(R.string.add_fav)));

                final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(getActivity(), list);
                commonMenuDialog.itemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        commonMenuDialog.dismiss();
                        CommonMenuItem item = (CommonMenuItem) arg0.getTag();
                        if ("NEXT".equals(item.getCode())) {
                            toNext(bean);
                        } else if ("ADD".equals(item.getCode())) {
                            addConcern(bean);
                        }
                    }
                });

            } else if (!bean.getStr("OTYPE").equals("3")) {

                List<CommonMenuItem> list = new ArrayList<>();
                list.add(CommonMenuItem.create("NEXT", getActivity().getResources().getString(R.string.next)));

                final CommonMenuDialog commonMenuDialog = new CommonMenuDialog(getActivity(), list);
                commonMenuDialog.itemClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        commonMenuDialog.dismiss();
                        CommonMenuItem item = (CommonMenuItem) arg0.getTag();
                        if ("NEXT".equals(item.getCode())) {
                            toNext(bean);
                        }
                    }
                });
            }
            return true;
        }
    };

    /**
     * A tap on the add row opens the favorites picker when clickAble is set. A person row either
     * toggles selection or opens details or a calendar. Any other row either starts the server
     * search or drills into that organization.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
            // The same one-row shift as the long-click handler; a failing lookup is ignored.
            arg2 = arg2 - 1;
            final Bean bean;
            try {
                bean = newOrgAdadper.getItem(arg2);
            } catch (Exception e) {
                return;
            }
            if (bean.getStr("ID").equals(addRow)) {
                if (clickAble) {
                    startToCompanyFav();
                }
                return;
            }

            if (bean.getStr("OTYPE").equals("3")) {

                SelectImageVIew avatar = (SelectImageVIew) v
                        .findViewById(com.melmeza.echat.R.id.avatar_xuan_peo);
                // In selection mode a person is blocked when chooseItem rejects it, unless the
                // "addFriend" argument contains the invite text. A person whose ID is in
                // disabledIds is blocked as well.
                if (ISSHOWHEADER) {
                    String addFriend = (String) getArguments()
                            .get("addFriend");
                    // 邀请时不做选择校验
                    if (!(StringUtils.isNotEmpty(addFriend)
                            && !addFriend.equals(" ")
                            && addFriend.contains("邀请"))
                            && !chooseItem(bean)) {
                        return;
                    }
                    if (disabledIds.contains(bean.getStr("ID"))) {
                        return;
                    }
                    // An ID already in ids is deselected: the avatar icon is reset and the host
                    // drops it. Otherwise the avatar shows the selected icon, the ID goes into
                    // selectedIds, and the host adds the user and swipes to its selection page.
                    if (ids.contains(bean.getStr("ID"))) {
                        avatar.setImageDrawable(normalIcon);
                        ((UserSelectorActivity) getActivity())
                                .removeSelectedUser(bean.getStr("ID"));
                    } else {
                        avatar.setMyImageDrawable(selectedIcon);
                        selectedIds.add(bean.getStr("ID"));
                        ((UserSelectorActivity) getActivity()).addSelectedUser(
                                bean.getStr("ID"), bean.getStr("NAME"),
                                bean.getStr("EMAIL"));
                        ((UserSelectorActivity) getActivity()).swipeToRight();
                    }
                } else {
                    // Remembered so the UF_FLAG returned from UserDetailActivity can be written
                    // back to this row.
                    userBean = bean;
                    // For the calendar flow, a data connection is required before the person's
                    // shared calendar opens. Without one, only a network-error toast is shown.
                    if (StringUtils.isNotEmpty(CALTAG)
                            && CALTAG.equals("cal")) {
                        if (NetUtils
                                .hasDataConnection(getActivity())) {
                            String userCode = bean.getStr("ID");
                            Intent intent = new Intent(getActivity(),
                                    ShareCalDetailActivity.class);
                            intent.putExtra("USER_CODE", userCode);
                            getActivity().startActivity(intent);
                        } else {
                            ToastUtils
                                    .shortMsg(EChatApp
                                            .getInstance()
                                            .getString(com.melmeza.echat.R.string.network_exception));
                        }
                    } else {
                        startActivityForResult(new Intent(getActivity(),
                                UserDetailActivity.class).putExtra("user", bean), toUser);
                    }
                }
            } else {
                //搜索到的服务器数据
                if (bean.getStr("ID").equals(searchId)) {
                    // The server search is sent the field's text in upper case.
                    search(queryOrgAdress.getText().toString().toUpperCase());
                    return;
                }
                // The scroll state is saved as the first visible position plus the pixel offset of
                // its top edge, for example pos 14 and fromTop -23. back() passes these to
                // setSelectionFromTop to land on the same spot.
                View view = orgListView.getChildAt(0);
                int top = (view == null ? 0 : view.getTop());
                postionList.add(new Bean().put("pos", orgListView.getFirstVisiblePosition()).put("fromTop", top));

                // The parent level's page counter is stored on the tapped row so back() can
                // restore NOWPAGE for the level it returns to.
                bean.set("NOWPAGE", NOWPAGE);
                pidList.add(bean);
                toNext(bean);
            }
        }
    };

    /**
     * Sets up the list, the paging footer and the adapter, then draws the first screen and starts
     * a background sync. The adapter is given adapterDate itself, which notifyDataSetChanged
     * refills.
     */
    private void initOrgAddress() {
        listView = (PullToRefreshListView) getView().findViewById(com.melmeza.echat.R.id.orglistview);
        no_data = (TextView) getView().findViewById(com.melmeza.echat.R.id.no_data);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        footview.setVisibility(View.GONE);
        footview.findViewById(com.melmeza.echat.R.id.pb_load_more).setVisibility(View.GONE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);


        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // pageRequestIdle is true while no page request is in flight. It is cleared before the
                // request and set again in both callbacks, so repeated last-item events do not
                // fetch the same page twice.
                if (!pageRequestIdle) {
                    return;
                }
                // Pages hold SHOWNUM (20) rows, so a row count that is not a multiple of SHOWNUM
                // means the last page came back short and there is nothing more to load. For
                // example, 45 rows leaves 5 and stops, while 40 rows asks for page 3.
                if (adapterDate.size() == 0 || adapterDate.size() % SHOWNUM != 0
                        || listOutBean.isEmpty() || listOutBean.get(listOutBean.size() - 1).get("_PAGE_") == null) {
                    return;
                }
                // The footer is shown for 1500 ms, whatever the request's outcome.
                setLoadViewVisible(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setLoadViewVisible(false);
                    }
                }, 1500);
                pageRequestIdle = false;

                // The next page is requested on pidBean, or on the last tapped row when pidBean is
                // null. The bean carries _PAGE_ with the new page number and SHOWNUM. With pidBean
                // null, pidList must not be empty.
                NOWPAGE++;
                Bean bean = new Bean();
                if (pidBean != null) {
                    bean = pidBean.set("_PAGE_", new Bean().set("NOWPAGE", NOWPAGE).set("SHOWNUM", SHOWNUM));
                } else {
                    bean = pidList.get(pidList.size() - 1).set("_PAGE_", new Bean().set("NOWPAGE", NOWPAGE).set("SHOWNUM", SHOWNUM));
                }
                final Bean pageBean = bean;

                OrgAddressMgr.findNext(bean, getActivity(), new CmdCallback() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        LogUtil.longi("dzw", "outBean:" + JsonUtils.toJson(outBean));
                        pageRequestIdle = true;
                        Bean page = (Bean) outBean.get("_PAGE_");
                        currentPage = Integer.parseInt(page.getStr("NOWPAGE"));
                        totalPage = Integer.parseInt(page.getStr("PAGES"));
                        List<Bean> originBeans = outBean.getList("CURR_ORG");
                        // New rows are appended to the current ones, and a copy of the whole list
                        // becomes the top level's CURR_ORG. Returning to this level later
                        // therefore shows every page loaded so far.
                        dateList.addAll(originBeans);
                        List<Bean> temp = new ArrayList<>();
                        temp.addAll(dateList);

                        listOutBean.get(listOutBean.size() - 1).set("CURR_ORG", temp);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                                notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onError(OutBean outBean) {
                        pageRequestIdle = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.onRefreshComplete();
                                notifyDataSetChanged();
                            }
                        });

                        // On failure the page counter and the request bean's _PAGE_ are rolled
                        // back, so the next attempt asks for the same page again.
                        NOWPAGE--;
                        pageBean.set("_PAGE_", new Bean().set("NOWPAGE", NOWPAGE).set("SHOWNUM", SHOWNUM));
                    }
                }, false);
            }
        });


        orgListView = listView.getRefreshableView();
        // The footer has to be added before setAdapter, because it is attached to the inner
        // ListView while the adapter is set on the wrapper.
        orgListView.addFooterView(footview);
        newOrgAdadper = new NewOrgAdadper(getActivity(), 1, adapterDate,
                selectedIds, disabledIds, isShowRight, clickAble, false, isShowtitle);
        newOrgAdadper.setHandler(osUseInAdapter);
        listView.setAdapter(newOrgAdadper);


        // In selection mode the adapter hides its checkboxes, since selection goes through the
        // host screen.
        if (ISSHOWHEADER) {
            newOrgAdadper.setHideCheckbox(true);
        }

        render();


        // Sync starts with a false flag when an ISFIRSTLOAD value is stored and a true flag
        // otherwise; myHandler's start message shows a loading dialog when msg.obj is true.
        String value = KeyValueMgr.getValue("ISFIRSTLOAD");
        try {
            if (StringUtils.isNotEmpty(value)) {
                bulking(false);
            } else {
                bulking(true);
            }
        } catch (Exception e) {
            EMLog.i("error2", e.toString());
        }

    }

    /**
     * Starts the incremental organization sync; its progress messages go to myHandler.
     */
    private void bulking(boolean is) {
        OrgAddressMgr.dataIncrementNoFile(myHandler, is);
    }

    /**
     * Builds the root level with three titled sections — own department, favorites and the
     * whole-group entry — under the same keys that server responses use. resolveDate and back()
     * can therefore treat it like any other level.
     */
    private void createOutBean(List<Bean> me, List<Bean> guanzhu, List<Bean> more) {
        OutBean outBean = new OutBean();
        outBean.set("CURR_ORG_TITLE", getActivity().getString(R.string.my_dept));
        outBean.set("CURR_ORG", me);
        outBean.set("ATTENTION_ORG_TITLE", getActivity().getString(R.string.commonuser));
        outBean.set("ATTENTION_ORG", guanzhu);
        outBean.set("ALL_ORG_TITLE", getActivity().getString(R.string.evenmore));
        outBean.set("ALL_ORG", more);
        listOutBean.add(outBean);

    }

    /**
     * Fetches the first page of the given organization's children. The response is pushed as a new
     * level and flattened into rows, and then the list scrolls to the top. The footer and title
     * follow the response's paging data and COUNT.
     */
    private void findDate(Bean bean) {
        // Every drill-down starts again at page 1, and the page request is written onto the bean
        // itself, so later paging from pidBean continues from it.
        NOWPAGE = 1;
        bean = bean.set("_PAGE_", new Bean().set("NOWPAGE", NOWPAGE).set("SHOWNUM", SHOWNUM));

        showLoadingDlg("正在奋力加载...");
        OrgAddressMgr.findNext(bean, getActivity(), new CmdCallback() {
            @Override
            public void onSuccess(final OutBean outBean) {

                try {

                    cancelLoadingDlg();

                    LogUtil.longi("dzw", "outBean:" + JsonUtils.toJson(outBean));

                    // Each successful drill-down adds exactly one level, which is what back()
                    // pops.
                    listOutBean.add(outBean);

                    resolveDate(outBean);

                    orgListView.post(new Runnable() {
                        @Override
                        public void run() {
                            orgListView.setSelection(0);
                            pageIndex = outBean.getInt("P");
                            pageCount = outBean.getInt("N");

                            Bean page = (Bean) outBean.get("_PAGE_");
                            currentPage = Integer.parseInt(page.getStr("NOWPAGE"));
                            totalPage = Integer.parseInt(page.getStr("PAGES"));
                            // At the last page the footer is hidden. Otherwise it shows the
                            // loading text, inviting a scroll to the end, which triggers
                            // onLastItemVisible.
                            if (currentPage == totalPage) {
                                listView.setMode(PullToRefreshBase.Mode.DISABLED);
                                footview.setVisibility(View.GONE);
                                footview.findViewById(com.melmeza.echat.R.id.pb_load_more).setVisibility(View.GONE);
                                footview.findViewById(com.melmeza.echat.R.id.iv_up).setVisibility(View.GONE);
                                footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);

                                listView.cancelLongPress();
                                listView.setRefreshing(false);
                                listView.onRefreshComplete();
                            } else {
                                listView.setMode(PullToRefreshBase.Mode.DISABLED);
                                footview.setVisibility(View.VISIBLE);
                                footview.findViewById(com.melmeza.echat.R.id.iv_up).setVisibility(View.GONE);
                                footview.findViewById(com.melmeza.echat.R.id.pb_load_more).setVisibility(View.VISIBLE);
                                footview.findViewById(com.melmeza.R.id.text).setVisibility(View.VISIBLE);
                                ((TextView) footview.findViewById(com.melmeza.R.id.text)).setText(R.string.loading1);
                            }
                            ((BaseActivity) getActivity()).cancelLoadingDlg();

                            // The title becomes the level's CURR_ORG_TITLE plus the COUNT in
                            // brackets when present, for example "Sales" with COUNT 12 shows
                            // "Sales(12)".
                            if (StringUtils.isNotEmpty(outBean.getStr("CURR_ORG_TITLE")))
                                title.setText(outBean.getStr("CURR_ORG_TITLE"));
                            if (StringUtils.isNotEmpty(outBean.getStr("COUNT")))
                                title.setText(title.getText().toString() + "("
                                        + outBean.getStr("COUNT") + ")");
                        }
                    });

                } catch (Exception e) {

                }
            }

            @Override
            public void onError(OutBean outBean) {
                try {
                    cancelLoadingDlg();
                    EMLog.e("ERROR,", outBean.getRealErrorMsg());
                    ((BaseActivity) getActivity()).cancelLoadingDlg();
                    // The saved scroll position is discarded, since no new level was pushed that
                    // back() could pop.
                    if (postionList.size() > 0) {
                        postionList.remove(postionList.size() - 1);
                    }
                } catch (Exception e) {

                }
            }
        }, true);
    }

    private void toFirst() {
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Flattens a level into rows in a fixed order: CURR_ORG, ATTENTION_ORG, then ALL_ORG. Each row
     * is tagged with its section title as HEADER for the adapter. Any ATTENTION_ORG entries are
     * merged into concernList.
     */
    private void resolveDate(OutBean outBean) {
        tmepList = new ArrayList<>();
        List<Bean> list1 = outBean.getList("CURR_ORG");
        tmepList.addAll(list1);
        for (Bean bean : list1) {
            bean.set("HEADER", outBean.getStr("CURR_ORG_TITLE"));
        }
        List<Bean> list2 = outBean.getList("ATTENTION_ORG");
        tmepList.addAll(list2);
        for (Bean bean : list2) {
            if (!concernList.contains(bean)) {
                concernList.add(bean);
            }
            bean.set("HEADER", outBean.getStr("ATTENTION_ORG_TITLE"));
        }
        List<Bean> list = outBean.getList("ALL_ORG");
        tmepList.addAll(list);
        for (Bean bean : list) {
            bean.set("HEADER", outBean.getStr("ALL_ORG_TITLE"));
        }


        // The swap into dateList is posted to handler, so it happens after anything already queued
        // there, such as a scroll-restore runnable posted earlier.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dateList.clear();
                dateList.addAll(tmepList);
                listView.onRefreshComplete();
                notifyDataSetChanged();
                newOrgAdadper.setHeader();
            }
        });
    }

    /**
     * In favorites mode the bar's right text shows only at the root. In other modes the "add all"
     * text shows only below the root, with isShowRight set and at least one person selected.
     */
    private void updateAddImageVisibility() {
        if (type
                .equals("mechanism_in_common_use")) {
            if (listOutBean.size() > 1) {
                rootView.findViewById(com.melmeza.echat.R.id.right_text)
                        .setVisibility(View.GONE);
            } else {
                rootView.findViewById(com.melmeza.echat.R.id.right_text)
                        .setVisibility(View.VISIBLE);
            }
            return;
        }
        if (listOutBean.size() > 1) {
            succ.setVisibility(isShowRight && persionCount != 0 ? View.VISIBLE
                    : View.INVISIBLE);
        } else {
            succ.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True when at least one level sits above the root, meaning back() will navigate inside the
     * fragment instead of leaving it.
     */
    @Override
    public boolean hasHistory() {
        if (listOutBean.size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Steps one level up. From depth two the root is rebuilt by render. From deeper levels the top
     * is popped, and the previous level's rows, title, page counter and scroll position are
     * restored. At the root the activity finishes, or the host is told to show its content.
     */
    @Override
    public void back() {
        // A synthetic ACTION_CANCEL ends any touch in progress on the list before its rows change
        // underneath it.
        orgListView.dispatchTouchEvent(MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL, 0, 0, 0));
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        footview.setVisibility(View.GONE);
        footview.findViewById(com.melmeza.echat.R.id.pb_load_more).setVisibility(View.GONE);
        footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
        footview.findViewById(com.melmeza.echat.R.id.iv_up).setVisibility(View.GONE);
        if (listOutBean.size() > 1) {
            // Rebuilding instead of popping refreshes the root page from the database, for example
            // so favorites added or removed below it are shown.
            if (listOutBean.size() == 2) {
                render();
                return;
            }
            listOutBean.remove(listOutBean.size() - 1);
            OutBean outBean = listOutBean.get(listOutBean.size() - 1);


            if (isShowtitle) {
                title.setText(outBean.getStr("CURR_ORG_TITLE"));
                if (outBean.isNotEmpty("COUNT"))
                    title.setText(title.getText().toString() + "("
                            + outBean.getStr("COUNT") + ")");
            }

            dateList.clear();

            if (outBean.isEmpty("CURR_ORG")) { // 缓存无结果
                // A level without CURR_ORG, such as the search marker, brings back the saved
                // search rows. Nothing is restored when no search has run.
                if (list == null) {
                    return;
                }
                dateList.addAll(list);
                notifyDataSetChanged();
                if (postionList.size() > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bean pos = postionList.get(postionList.size() - 1);
                            orgListView.setSelectionFromTop(pos.getInt("pos"), pos.getInt("fromTop"));
                            postionList.remove(pos);
                        }
                    });
                }
                return;
            }
            resolveDate(outBean);
            // Restores the page counter that was current when this level's row was tapped. For
            // example, a parent with 3 pages loaded resumes at NOWPAGE 3, so scrolling to the end
            // asks for page 4.
            NOWPAGE = (pidBean != null ? pidBean : pidList.get(pidList.size() - 1)).getInt("NOWPAGE");
            pidBean = null;
            pidList.remove(pidList.size() - 1);
            // The scroll restore is posted twice — through handler, then the list — so it runs
            // after the row swap that resolveDate queued on handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    orgListView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (postionList != null && !postionList.isEmpty()) {
                                Bean pos = postionList.get(postionList.size() - 1);
                                orgListView.setSelectionFromTop(pos.getInt("pos"), pos.getInt("fromTop"));
                                postionList.remove(pos);
                            }
                        }
                    });
                }
            });

        } else {
            // At the root, a standalone screen closes, while inside the selector host the host
            // switches back to its content page.
            if (hand == null) {
                getActivity().finish();
            } else {
                Message message = new Message();
                message.what = UserSelectorActivity.SHOWCONTENT;
                hand.sendMessage(message);
            }
        }
    }

    /**
     * The adapter holds adapterDate, not dateList. Copying here means edits to dateList reach the
     * screen only at this call.
     */
    @Override
    public void notifyDataSetChanged() {
        adapterDate.clear();
        adapterDate.addAll(dateList);
        newOrgAdadper.notifyDataSetChanged();
    }

    /**
     * Writes the static field, so the value applies to every instance, including ones created
     * later.
     */
    public void setIsShowRight(boolean isShowRight) {
        NewOrgFragment.isShowRight = isShowRight;
    }

    /**
     * 选择 showType
     */
    public void setShowType(String type) {
        // Changing the mode rebuilds the first screen at once.
        this.type = type;
        render();
    }

    /**
     * Only the click listener reads the new value; the adapter received its own copy of clickAble
     * when it was constructed.
     */
    public void setIsShowAdd(boolean is) {
        this.clickAble = is;
    }


    /**
     * Consuming every touch keeps touches on the fragment's empty areas from going any further.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        return true;
    }

    /**
     * 显示或隐藏底部加载更多视图
     */
    private void setLoadViewVisible(boolean isShow) {
        // Hiding also stops any refresh state on the wrapper; both branches keep the pull mode
        // disabled, so the footer is the only loading indicator.
        if (!isShow) {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            footview.setVisibility(View.GONE);
            footview.findViewById(com.melmeza.echat.R.id.pb_load_more).setVisibility(
                    View.GONE);
            footview.findViewById(com.melmeza.R.id.text).setVisibility(View.GONE);
            footview.findViewById(com.melmeza.echat.R.id.iv_up).setVisibility(View.GONE);
            listView.cancelLongPress();
            listView.setRefreshing(false);
            listView.onRefreshComplete();
        } else {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
            footview.setVisibility(View.VISIBLE);
            footview.findViewById(com.melmeza.echat.R.id.pb_load_more).setVisibility(
                    View.VISIBLE);
            footview.findViewById(com.melmeza.echat.R.id.iv_up).setVisibility(View.GONE);
            ((TextView) footview.findViewById(com.melmeza.R.id.text))
                    .setText(R.string.loading1);
            footview.findViewById(com.melmeza.R.id.text).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Opens the favorites picker from the title bar's image button.
     */
    View.OnClickListener companyFavClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            startToCompanyFav();
        }
    };
}
