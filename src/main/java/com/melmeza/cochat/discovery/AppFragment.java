/*
 * Runs a workbench screen: a header with the user's avatar, name and three KPI text fields, a grid
 * of app tiles, and one list that shows either to-do or to-read items depending on the selected
 * tab. Lifecycle hooks (onResume, onHiddenChanged), broadcast receivers and an EventBus subscriber
 * start the fetch methods. Their manager callbacks move to the UI thread and refill shared list
 * fields, which adapters created earlier in displayRecyclerView then render. The fields isTODO,
 * isOpen and isLock decide which to-do data reaches the adapter, which app list is on screen, and
 * whether an app fetch may start. onActivityCreated must run first, because it registers
 * receivers, binds views, registers with EventBus and builds both adapters before any data
 * arrives.
 */
package com.melmeza.cochat.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.melmeza.base.BuildConfig;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImageLoaderUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.TimeIntervalValidator;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.newflow.activity.TodoMainActivity;
import com.melmeza.cochat.readknow.ReadKnowActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.MyInformationActivity;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.function.utils.DelayHandleUtil;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.mail.service.MailUtils;
import com.melmeza.function.newflow.bean.TodoBean;
import com.melmeza.function.newflow.service.TodoManager;
import com.melmeza.function.news.service.AppConfigMgr;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.services.UserLoginInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses only have to supply getTitle. The fragment handles its own avatar, expand, more and
 * edit clicks through onClick.
 */
public abstract class AppFragment extends BaseFragment implements View.OnClickListener {

    public static final String APP_TODO = "OA_TODO";                //代办事物

    /**
     * App code under which the unread to-read count is saved with RedFlagEventMgr.
     */
    public static final String APP_TOREAD = "OA_TOREAD";            //待阅

    public static final String APP_ADD = "add";
    public static final String APP_CAL =  "CALENDAR"; // 已内置的app（日历）

    public static final String APP_MAIL =  "MAIL";

    protected TextView title = null; // fragment标题
    protected ImageView right_image = null; // 右侧图片

    //顶部全部容器
    protected LinearLayout topContainer;
    /**
     * App grid, bound to showAppsData through appsAdapter2.
     */
    protected RecyclerView recyclerViewAll;

    protected LinearLayout todoEmpty, threeScreenMore;
    private TextView todoTvEdit;
    private TextView todoTvMore;
    private TextView tvRanking;    //    排名
    private TextView tvContent;    //    内容
    private TextView tvAchievement;//  绩效
    private TextView tvTodoCount, tvKnowCount;

    private CircleImageView civPhoto;//人员头像
    private TextView tvName;         //人员姓名
    protected ImageView appsIv;       //头部  更多按钮   下上
    private NestedScrollView scrollView;


    /**
     * Holds a reference to showAppsData, which is always refilled in place, so
     * notifyDataSetChanged is enough to redraw it.
     */
    private WorkAppsAdapter appsAdapter2;

    private GridLayoutManager gridManager;
    /**
     * Overwritten in displayRecyclerView: 4 columns when isHDS is true, otherwise 3.
     */
    private int spanCount = 4;//  每行显示4个
    /**
     * True while showAppsData holds allAppsList instead of the truncated list; every new app list
     * resets it to false.
     */
    private boolean isOpen = false; //是否展开全部应用

    //当前用户
    private UserLoginInfo currUser;
    private boolean isTODO = true;


    private WorkTodoAdapter todoAdapter;
    protected RecyclerView recyclerViewTodo;
    private List<TodoBean> todoList = new ArrayList<>();
    private List<TodoBean> readKnowList = new ArrayList<>();
    /**
     * Always true here, so the grid is built with 4 columns.
     */
    private boolean isHDS = true;
    /* 该应用的所有应用与显示的所有应用数据源 */
    private List<Bean> shearAppsList = new ArrayList<>();
    /**
     * allAppsList holds every app plus the trailing "add app" tile, shearAppsList holds at most
     * the first 11 apps plus that tile, and showAppsData is the list the grid actually shows,
     * copied from one of the two.
     */
    private List<Bean> allAppsList = new ArrayList<>();
    private List<Bean> showAppsData = new ArrayList<>();

    /**
     * Written only by onHiddenChanged; onResume refreshes the lists only while this is true.
     */
    private boolean fragmentVisi = false;   //fragment可见布尔值
    /**
     * While true, onResume does the full first load; only onHiddenChanged clears it, the first
     * time the fragment is shown.
     */
    private boolean isInit = true;

    /**
     * Counts kept as server strings and parsed with Integer.valueOf wherever they are compared;
     * the "0" default lets a tab click before the first fetch work out to zero.
     */
    private String todoCount = "0";
    private String knowCount = "0";

    //红点事件广播
    private BroadcastReceiver redFlagEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any red-flag broadcast reloads the whole app grid; isLock in getAppsData drops it
            // while a fetch is already running.
            getAppsData();//重新拉取Apps数据
        }

    };
    private BroadcastReceiver todoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver serves both to-do actions; initReceiver registers it twice, and the
            // action picks which list to reload.
            switch (intent.getAction()) {
                case "BROADCAST_TODO_RELOAD":    // 工作台待办数据刷新
                    // Waits 500 ms before fetching the to-do list again, on a Handler bound to the
                    // thread that receives the broadcast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getTodoData();//重新拉取待办数据
                        }
                    }, 500);
                    break;
                case "BROADCAST_TODO_DAIYUE":    // 工作台待阅数据刷新
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getReadKnowData();//重新拉取待阅数据
                        }
                    }, 500);
                    break;
            }

        }
    };
    /**
     * Set while an app fetch is running so getAppsData cannot start a second one; released in both
     * success and error paths.
     */
    private boolean isLock = false;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView calls getView(), which exists here because onCreateView2 has already inflated
        // the layout.
        hideBarBackBtn();
        initReceiver();
        initView();
        initListener();
    }


    private void initListener() {

    }

    private void initView() {

        topContainer = (LinearLayout) getView().findViewById(R.id.topContainer);

        // Unlike the other ids, the scroll view id comes from a different resource class than the
        // imported R.
        scrollView = (NestedScrollView) getView().findViewById(com.melmeza.R.id.scrollView);
        recyclerViewAll = (RecyclerView) getView().findViewById(R.id.recyclerViewAll);

        civPhoto = (CircleImageView) getView().findViewById(R.id.fgt_apps_new_civ);
        tvName = (TextView) getView().findViewById(R.id.fgt_apps_new_tv_name);

        appsIv = (ImageView) getView().findViewById(R.id.fgt_apps_new_iv_open);
        todoEmpty = (LinearLayout) getView().findViewById(R.id.fgt_apps_todo_empty);
        threeScreenMore = (LinearLayout) getView().findViewById(R.id.three_screen_more);
        todoTvMore = (TextView) getView().findViewById(R.id.fgt_apps_new_tvMore);
        tvContent = (TextView) getView().findViewById(R.id.fgt_apps_tvContent);
        tvAchievement = (TextView) getView().findViewById(R.id.fgt_apps_tvAchievement);
        tvRanking = (TextView) getView().findViewById(R.id.fgt_apps_new_tvRanking);
        ImageView iv_logo = (ImageView) getView().findViewById(R.id.tv_left_im);//标题logo
        // The edit button in the main layout goes through onClick; the header inflated in
        // displayRecyclerView reuses the id tv_edit_apps but gets its own listener.
        getView().findViewById(R.id.tv_edit_apps).setOnClickListener(this);

        String appConfigUrl = AppConfigMgr.getAppLogo();//获取配置的logo

        // setUserData reads this field, so it has to be set before setUserData runs below.
        currUser = EMSessionManager.getLoginInfo();
        // Lets getAppsNewData receive posted app lists; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        setUserData();
        // Builds both adapters before any data arrives, so the fetch callbacks usually find them
        // non-null.
        displayRecyclerView();
        // Uses the configured logo URL when there is one, otherwise the bundled drawable.
        if (StringUtils.isNotEmpty(appConfigUrl)) {
            ImageLoaderUtils.displayImage(appConfigUrl, iv_logo, ImagebaseUtils.getAppConfigImageOptions(), ImageLoaderParam.getIconImageParam());
        } else {
            iv_logo.setImageResource(R.drawable.melmeza);
        }
        civPhoto.setOnClickListener(this);
        appsIv.setOnClickListener(this);
        todoTvMore.setOnClickListener(this);
    }

    private void initReceiver() {
        // The action string is spelled "red_falg_event"; a sender must use exactly this spelling
        // for the receiver to fire.
        registerReceiver("red_falg_event", redFlagEventReceiver);

        registerReceiver("BROADCAST_TODO_RELOAD", todoReceiver);
        registerReceiver("BROADCAST_TODO_DAIYUE", todoReceiver);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtil.longi("dzw-tag", "AppFragment onHiddenChanged hidden:" + hidden);
        fragmentVisi = !hidden;
        if (!hidden) {
            // Each time the fragment is shown it scrolls back to the top, then restyles the status
            // bar and reloads user, lists and header data.
            scrollView.scrollTo(0, 0);

            Window window = getActivity().getWindow();
            // setStatusBarColor only takes effect when FLAG_TRANSLUCENT_STATUS is cleared and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the order here matters.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#4b7afd"));

            setUserData();
            renderApps();
            getHeaderData();


            // Because of the ||, exceed is evaluated only once isInit is already false; either way
            // the branch only clears isInit.
            if (isInit || TimeIntervalValidator.exceed("APPS")) {
                isInit = false;
            }
        }
    }

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout hook the base fragment calls in place of onCreateView.
        return inflater.inflate(R.layout.fragment_apps_new2, container, false);
    }

    private void setUserData() {
//初始化页面数据
        ViewTreeObserver vto = civPhoto.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                civPhoto.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                String url = ImagebaseUtils.getUserIconUrl(currUser.getCode());
                // The user's name and a build constant go into the image options for the
                // placeholder drawn in place of the avatar.
                ImageLoaderService.getInstance().displayImage(url, civPhoto, ImagebaseUtils.getUserImageOptions(currUser.getName(), civPhoto, BuildConfig.userImageOptionsShowtextNum), ImageLoaderParam.getIconImageParam());
            }
        });
        //设置用户姓名
        tvName.setText("Hello, " + currUser.getName());
    }


    private void renderApps() {
        // Re-fetches both the to-do and the to-read lists; only the one matching isTODO is pushed
        // into the adapter when it arrives.
        getTodoData();
        getReadKnowData();
        setBarRightDrawableShow(View.GONE);
    }


    public void refresh() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            return;
        }
    }

    private void displayRecyclerView() {
        if (null != topContainer) {
            topContainer.setVisibility(View.VISIBLE);
        }

        if (getActivity() == null) {
            return;
        }
        if (appsAdapter2 == null) {
            appsAdapter2 = new WorkAppsAdapter((BaseActivity) getActivity(), showAppsData);
            if (isHDS) {
                spanCount = 4;
                // Vertical scrolling is switched off, so the grid lays out every row and the
                // enclosing NestedScrollView does the scrolling.
                gridManager = new GridLayoutManager(getActivity(), spanCount) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                };
            } else {
                spanCount = 3;
                gridManager = new GridLayoutManager(getActivity(), spanCount) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                };
            }
            recyclerViewAll.setLayoutManager(gridManager);
            recyclerViewAll.setAdapter(appsAdapter2);
        } else {
            // Reached only on a later call, when the adapter already exists and just its data
            // needs redrawing.
            appsAdapter2.notifyDataSetChanged();
        }

        if (todoAdapter == null) {
            // The list view is looked up here, on first use, instead of in initView.
            recyclerViewTodo = (RecyclerView) getView().findViewById(R.id.fgt_apps_new_rv_daiban);

            todoAdapter = new WorkTodoAdapter(R.layout.item_work_todo_layout);

            //添加头部
            View todoHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.apps_title_text, null);
            todoTvEdit = (TextView) todoHeaderView.findViewById(R.id.tv_edit_apps);
            TextView tvTitle = (TextView) todoHeaderView.findViewById(R.id.title_content);

            // 待办 待阅
            todoTvEdit.setText("更多  ");
            tvTitle.setText("待办中心");

            // Second header holding the two tabs and their count labels, which the fetch callbacks
            // later fill in.
            View todoHeaderView2 = LayoutInflater.from(getContext()).inflate(R.layout.select_todo_layout, null);
            TextView tvTodo = (TextView) todoHeaderView2.findViewById(R.id.select_tv_todo);
            tvTodoCount = (TextView) todoHeaderView2.findViewById(R.id.select_todo_count);
            tvKnowCount = (TextView) todoHeaderView2.findViewById(R.id.select_daiyue_count);
            TextView tvDaiyue = (TextView) todoHeaderView2.findViewById(R.id.select_tv_daiyue);

            tvTodo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isTODO = true;
                    tvDaiyue.setBackground(null);
                    tvDaiyue.setTextColor(getActivity().getResources().getColor(R.color.black));
                    tvTodo.setTextColor(getActivity().getResources().getColor(R.color.blue_normal));

                    tvTitle.setText("待办中心");

                    todoTvMore.setVisibility(Integer.valueOf(todoCount) > 10 ? View.VISIBLE : View.GONE);
                    todoEmpty.setVisibility(todoList.size() == 0 ? View.VISIBLE : View.GONE);
                    todoAdapter.setNewData(todoList);
                    tvTodo.setBackground(getActivity().getResources().getDrawable(R.drawable.todo_title_text_select));
                }
            });
            tvDaiyue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // To-read tab: mirrors the to-do tab, using readKnowList and knowCount.
                    isTODO = false;
                    tvTodo.setBackground(null);
                    tvTitle.setText("待阅中心");
                    todoAdapter.setNewData(readKnowList);
                    todoTvMore.setVisibility(Integer.valueOf(knowCount) > 10 ? View.VISIBLE : View.GONE);
                    todoEmpty.setVisibility(readKnowList.size() == 0 ? View.VISIBLE : View.GONE);
                    tvTodo.setTextColor(getActivity().getResources().getColor(R.color.black));
                    tvDaiyue.setTextColor(getActivity().getResources().getColor(R.color.blue_normal));
                    tvDaiyue.setBackground(getActivity().getResources().getDrawable(R.drawable.todo_title_text_select));
                }
            });


            todoTvEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(todoCentre());

                }
            });

            // The indices 0 and 1 fix the title header above the tab header, whatever order they
            // are added in.
            todoAdapter.addHeaderView(todoHeaderView, 0);
            todoAdapter.addHeaderView(todoHeaderView2, 1);

            todoAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    TodoBean todoBean = (TodoBean) adapter.getData().get(position);
                    String todoAppUrl = todoBean.getTodoAppUrl();

                    // HR items first resolve their real URL through handlerHrUrl and return early;
                    // items with appCode "x5" have their URL rewritten by dealX5Url, and every
                    // other item opens as stored.
                    if (todoBean.getTodoCode().equals("hr")) {
                        handlerHrUrl(todoBean.getTodoTitle(), todoAppUrl);
                        return;
                    } else if (todoBean.getStr("appCode").equals("x5")) {
                        todoAppUrl = dealX5Url(todoAppUrl);
                    }

                    WebviewParam webviewParam = new WebviewParam();
                    webviewParam.text = todoBean.getTodoTitle();
                    // Ordinary items open with the web header hidden, while handlerHrUrl opens HR
                    // items with it shown.
                    webviewParam.hideHeader = true;
                    webviewParam.url = todoAppUrl;
                    OpenUrlUtils.open(getActivity(), webviewParam);

                }
            });

            recyclerViewTodo.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerViewTodo.setAdapter(todoAdapter);

        } else {
            todoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取hr详情地址后打开
     */
    private void handlerHrUrl(String todoTitle, String url) {
//  获取详情url
        TodoManager.getUrlFromHr(url, new CmdCallback() {
            //获取hr详情接口
            @Override
            public void onSuccess(OutBean out) {

                String comUrl = out.getStr("comUrl");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        WebviewParam webviewParam = new WebviewParam();
                        webviewParam.text = todoTitle;
                        webviewParam.title = todoTitle;
                        webviewParam.hideHeader = false;
                        webviewParam.url = comUrl;
                        OpenUrlUtils.open(getActivity(), webviewParam);
                    }
                });
            }

            @Override
            public void onError(OutBean out) {


            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume loads apps, header, user and lists; later resumes refresh only while
        // fragmentVisi is true, scrolling to the top and re-fetching both lists.
        if (isInit) {
            getAppsData();//重新拉取Apps数据
            getHeaderData();
            setUserData();
            renderApps();
        } else if (fragmentVisi) {
            scrollView.scrollTo(0, 0);
            renderApps();
        }
        // Runs on every resume, whatever branch was taken above.
        MailUtils.sendUnreadBroadcast();    //再次统计邮件未读


    }




    /** The to-do (or to-read) centre, under the to-do app as its tile opens it: the screens in it read that app's id. */
    private Intent todoCentre() {
        EMAppDef todoApp = AppDefMgr.instance().getAppByCode("OA_TODO");
        return new Intent(getActivity(), isTODO ? TodoMainActivity.class : ReadKnowActivity.class)
                .putExtra("@APP_ID@", todoApp == null ? null : todoApp.getId());
    }

    /**
     * 获取应用
     */
    void getAppsData() {
        // A call made while a fetch is pending returns at once; the lock is released on the UI
        // thread after success, or directly in onError.
        if (isLock) return;
        isLock = true;
        AppDefMgr.instance().getAppLinksNew2(new CmdCallback() {
            @Override
            public void onSuccess(OutBean out) {
                List<Bean> dataList = out.getDataList();
                // New data always comes back collapsed, matching the open icon set below.
                isOpen = false;
                allAppsList.clear();
                allAppsList.addAll(dataList);
                shearAppsList.clear();
                // Copies at most the first 11 apps; for example, 20 apps give 11 plus the add
                // tile, so 12 tiles, and 5 apps give 6 tiles.
                for (int k = 0; k < 11; k++) {
                    if (k < allAppsList.size()) {
                        shearAppsList.add(allAppsList.get(k));
                    }
                }
                //最后增加添加应用
                Bean b = new Bean();
                b.set("NAME", "添加应用");
                b.set("ACCESS_URL", "/app/appcenter");
                allAppsList.add(b);
                shearAppsList.add(b);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelLoadingDlg();
                        showAppsData.clear();
                        showAppsData.addAll(shearAppsList);

                        // The adapter can still be null if displayRecyclerView returned early
                        // without an activity; in that case it is created here against
                        // showAppsData.
                        if(appsAdapter2 != null){
                            appsAdapter2.notifyDataSetChanged();
                        }else {
                            appsAdapter2 = new WorkAppsAdapter((BaseActivity) getActivity(), showAppsData);
                            recyclerViewAll.setAdapter(appsAdapter2);
                        }

                        appsIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_app_open));
                        // allAppsList includes the add tile, so the expand icon appears only when
                        // at least 12 real apps exist, which is exactly when the truncated list
                        // hides some: 12 apps give 13 entries and the icon shows, 11 apps give 12
                        // and it is hidden.
                        appsIv.setVisibility(allAppsList.size() > 12 ? View.VISIBLE : View.GONE);

                        isLock = false;
                    }
                });

            }

            @Override
            public void onError(OutBean out) {
                isLock = false;
            }
        });
    }

    /* 获取代办数据*/
    public void getTodoData() {
        // Requests page 1 of the to-do list; the result is handled on the UI thread.
        TodoManager.getTodoList(1, "", new CmdCallback() {
            @Override
            public void onSuccess(OutBean out) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        todoList.clear();

                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        Bean data = JsonUtils.toBean(out.getStr("data"));
                        if (data == null) {
                            return;
                        }
                        // An empty or missing count counts as "0".
                        todoCount = StringUtils.isEmpty(data.getStr("count")) ? "0" : data.getStr("count");//获取当前代办数量

                        // Saves the unread count under APP_TODO with the red-flag manager, tagged
                        // "discovery".
                        EMRedFlagEvent redEvent = new EMRedFlagEvent();
                        redEvent.setAppCode(APP_TODO);
                        redEvent.setUnread(Integer.valueOf(todoCount));
                        RedFlagEventMgr.instance().save(redEvent, "discovery");
                        tvTodoCount.setVisibility(Integer.valueOf(todoCount) > 0 ? View.VISIBLE : View.GONE);
                        // The badge is hidden at 0 and capped in its text, for example "7" shows
                        // "(7)" and "150" shows "(99+)".
                        tvTodoCount.setText(Integer.valueOf(todoCount) > 99 ? "(99+)" : "(" + todoCount + ")");
                        List<TodoBean> lists = new ArrayList<>();
                        List<Bean> listBean = data.getList("list");


                        for (Bean bean1 : listBean) {
                            TodoBean todoBean = new TodoBean(bean1);
                            lists.add(todoBean);
                        }
                        todoList.addAll(lists);
                        if (todoAdapter != null && isTODO) {
                            todoEmpty.setVisibility(lists.size() == 0 ? View.VISIBLE : View.GONE);

                            todoAdapter.setNewData(lists);
                            todoTvMore.setVisibility(Integer.valueOf(todoCount) > 10 ? View.VISIBLE : View.GONE);
                            todoAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onError(OutBean out) {
                // On failure the saved unread count is reset to 0, so the badge source clears.
                EMRedFlagEvent redEvent = new EMRedFlagEvent();
                redEvent.setAppCode(APP_TODO);
                redEvent.setUnread(0);
                RedFlagEventMgr.instance().save(redEvent, "discovery");
                cancelLoadingDlg();
            }
        });
    }

    /***获取待阅数据 */
    private void getReadKnowData() {
        // Same flow as getTodoData, but for to-read items, stored in readKnowList and knowCount
        // and saved under APP_TOREAD.
        TodoManager.getUnReadList(1, "", new CmdCallback() {
            @Override
            public void onSuccess(OutBean out) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readKnowList.clear();

                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        Bean data = JsonUtils.toBean(out.getStr("data"));
                        if (data == null) {
                            return;
                        }

                        knowCount = StringUtils.isEmpty(data.getStr("count")) ? "0" : data.getStr("count");//获取当前待阅数量


                        EMRedFlagEvent redEvent = new EMRedFlagEvent();
                        redEvent.setAppCode(APP_TOREAD);
                        redEvent.setUnread(Integer.valueOf(knowCount));
                        RedFlagEventMgr.instance().save(redEvent, "discovery");

                        tvKnowCount.setVisibility(Integer.valueOf(knowCount) > 0 ? View.VISIBLE : View.GONE);
                        tvKnowCount.setText(Integer.valueOf(knowCount) > 99 ? "(99+)" : "(" + knowCount + ")");
                        List<TodoBean> lists = new ArrayList<>();
                        List<Bean> listBean = data.getList("list");
                        for (Bean bean1 : listBean) {
                            TodoBean todoBean = new TodoBean(bean1);
                            lists.add(todoBean);
                        }
                        readKnowList.addAll(lists);
                        // Pushed into the adapter only while the to-read tab is active.
                        if (todoAdapter != null && !isTODO) {
                            todoEmpty.setVisibility(lists.size() == 0 ? View.VISIBLE : View.GONE);
                            todoAdapter.setNewData(lists);
                            todoTvMore.setVisibility(Integer.valueOf(knowCount) > 10 ? View.VISIBLE : View.GONE);
                            todoAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onError(OutBean out) {
                EMRedFlagEvent redEvent = new EMRedFlagEvent();
                redEvent.setAppCode(APP_TOREAD);
                redEvent.setUnread(0);
                RedFlagEventMgr.instance().save(redEvent, "discovery");
            }
        });
    }


    //    代办点击后统计和上传
    private void statisticalOperations(TodoBean data, String appId) {
        // Builds a record of the opened to-do item and the current user's code, sends it to
        // "CC_COMMON_COUNT_SERV" with action "access2Todo", and only logs the result.
        Bean bean = new Bean();
        bean.set("userCode", EMSessionManager.getLoginInfo().getCode());
        bean.set("todoId", data.getTodoId());
        bean.put("todoTitle", data.getTodoTitle());
        bean.set("todoCode", data.getTodoCode());
        bean.set("todoCatalog", data.getTodoCatalog());
        bean.put("appCode", appId);
        bean.set("doneUserName", data.getDoneUserName());
        bean.set("accessDevice", "ANDROID");
        ShortConnection.doAct("CC_COMMON_COUNT_SERV",
                "access2Todo", bean, new ShortConnHandler() {
                    @Override
                    public void onError(OutBean out) {
                        Log.i("statisticalOperations", "统计失败！");
                    }

                    @Override
                    public void onSuccess(OutBean out) {
                        Log.i("statisticalOperations", "统计成功！");
                    }
                });

    }

    private void openUrl(Bean appDef) {
        // Does nothing when ACCESS_URL is empty; "#" shows a toast, and any other value opens
        // through the SSO web view.
        if (appDef.isNotEmpty("ACCESS_URL")) {
            if (appDef.equals("ACCESS_URL", "#")) {
                ToastUtils.shortMsg("建设中");
            } else {
                WebviewParam webviewParam = WebviewParam.toParam2(appDef);
                OpenUrlUtils.openInSso(getActivity(), webviewParam);
            }
        }
    }




    public void getHeaderData() {
        // Fills the content, KPI score and ranking fields on the UI thread; on error the old text
        // stays.
        AppDefMgr.instance().getAppsHeaderData(new CmdCallback() {
            @Override
            public void onSuccess(OutBean out) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvContent.setText(out.getStr("CONTENT"));
                        tvAchievement.setText(out.getStr("KPI_SCORE"));
                        tvRanking.setText(out.getStr("KPI_ORDER_NUM"));
                    }
                });
            }

            @Override
            public void onError(OutBean out) {


            }
        });
    }

    /**
     * Runs on the main thread for posted List events; generics are erased, so EventBus matches the
     * List type, not its element type. It rebuilds the lists like getAppsData, but without isLock
     * or the loading dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getAppsNewData(List<Bean> dataList) {
        if (dataList != null) {
            isOpen = false;
            allAppsList.clear();
            allAppsList.addAll(dataList);
            shearAppsList.clear();
            for (int k = 0; k < 11; k++) {
                if (k < allAppsList.size()) {
                    shearAppsList.add(allAppsList.get(k));
                }
            }
            //最后增加添加应用
            Bean b = new Bean();
            b.set("NAME", "添加应用");
            b.set("ACCESS_URL", "/app/appcenter");
            allAppsList.add(b);
            shearAppsList.add(b);
            showAppsData.clear();
            showAppsData.addAll(shearAppsList);

            // The same null-adapter fallback as in getAppsData.
            if(appsAdapter2 != null){
                appsAdapter2.notifyDataSetChanged();
            }else {
                appsAdapter2 = new WorkAppsAdapter((BaseActivity) getActivity(), showAppsData);
                recyclerViewAll.setAdapter(appsAdapter2);
            }
            appsIv.setImageDrawable(getResources().getDrawable(R.drawable.icon_app_open));
            appsIv.setVisibility(allAppsList.size() > 12 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initView.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fgt_apps_new_civ: //点击用户头像进入我的信息界面
                startActivity(new Intent(getActivity(), MyInformationActivity.class));
                break;
            case R.id.fgt_apps_new_iv_open://更多展开
                // The icon is chosen from the old isOpen before it flips; for example, when
                // collapsed, the close icon is set, all apps are shown, and isOpen becomes true.
                appsIv.setImageDrawable(getResources().getDrawable(isOpen ? R.drawable.icon_app_open : R.drawable.icon_app_close));
                showAppsData.clear();
                showAppsData.addAll(isOpen ? shearAppsList : allAppsList);
                appsAdapter2.notifyDataSetChanged();
                isOpen = !isOpen;
                break;
            case R.id.fgt_apps_new_tvMore://待办更多
                startActivity(todoCentre());
                break;
            case R.id.tv_edit_apps://点击编辑
                // doubleClickCheck returns early to ignore a repeated tap before the app centre
                // opens.
                if (DelayHandleUtil.doubleClickCheck()) return;
                startActivity(new Intent(getActivity(), APPCenterActivity.class).putExtra("title", "应用中心"));
                break;
        }
    }

    protected abstract int getTitle();
}
