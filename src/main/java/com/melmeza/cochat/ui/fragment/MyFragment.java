/*
 * Builds the "me" profile screen: avatar, name, post and department from the logged-in user, plus
 * rows that open settings, help, personal info, notes, moments and other screens. initXmlView runs
 * init, which looks up the views, wires the click handlers and registers a broadcast receiver. The
 * version row's red flag is redrawn by displayVersionInfo from three places: init, onHiddenChanged
 * and that receiver. displayVersionInfo uses view fields that init assigns, so init must have run
 * before the fragment is shown or a broadcast arrives. Avatars are loaded through the shared image
 * loader, and a tap on the QR row opens a dialog with a code built from the user's code and name.
 */
package com.melmeza.cochat.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.calendar.activity.CalendarIndexActivity;
import com.melmeza.cochat.docview.activity.DocListActivity;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.setting.activity.SettingActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.HelpActivity;
import com.melmeza.cochat.ui.activity.InvoiceActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.ui.activity.MyInformationActivity;
import com.melmeza.cochat.ui.activity.ZiZhuActivity;
import com.melmeza.cochat.user.activity.AppVersionActivity;
import com.melmeza.cochat.utils.ScanManager;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.dis.EMRedFlagEvent;
import com.melmeza.function.dis.RedFlagEventMgr;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;
import com.melmeza.function.utils.FunctionModuleIsShowUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class MyFragment extends BaseFragment {

    private LinearLayout my_calendar;
    private LinearLayout My_Setting;
    private CircleImageView icon;
    private RelativeLayout isroot;
    private LinearLayout my_help;
    private TextView versionTextView;
    private ImageView versionRedFlag;
    private LinearLayout linearLayout;
    private RelativeLayout showBigErweima;
    private TextView name;
    private TextView zhiwei_me;
    private TextView bumen_me;
    private RelativeLayout my_info;
    private LinearLayout my_share;
    private LinearLayout my_zizhu;
    private RelativeLayout disc_to_moments;
    private LinearLayout favorites_layout;
    private LinearLayout ll_note;
    private LinearLayout test_layout;

    /**
     * Used by displayVersionInfo when the version event has no red flag; opens the version screen
     * with "isnew" set to true.
     */
    View.OnClickListener newVersionClickListener = (view) -> MyFragment.this.startActivity(new Intent(getActivity(), AppVersionActivity.class).putExtra("isnew", true));

    /**
     * Used by displayVersionInfo when a version red flag is present; opens the version screen with
     * "isnew" set to false.
     */
    View.OnClickListener oldVersionClickListener = (view) -> MyFragment.this.startActivity(new Intent(getActivity(), AppVersionActivity.class).putExtra("isnew", false));

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the avatar on every resume so a changed picture shows up. With no login info the
        // header is left as it was.
        UserLoginInfo currUser = EMSessionManager.getLoginInfo();
        if (currUser != null) {
            loadHeadImg(currUser);
        }
    }

    /**
     * hide/show Fragment
     */
    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        // The timing brackets only the visible branch. For example, a start of 1000 ms and an end
        // of 1012 ms logs 12.
        long msStartTime = System.currentTimeMillis();

        if (!hidden) {
            // Runs only when the fragment becomes visible. setStatusBarColor takes effect only
            // with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared, so
            // both flags change before the colour is set.
            Window win = getActivity().getWindow();
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(Color.parseColor("#4375fc"));
            displayMomentsInfo();
            displayVersionInfo();
        }

        long msEndTime = System.currentTimeMillis();
        Log.w("MainActivity", "SettingFragment的onHiddenChanged()=======" + (msEndTime - msStartTime));
    }

    /**
     * Defers the avatar load until the next global layout pass, so the image options built from
     * the icon view are made after the view has been laid out.
     */
    private void loadHeadImg(final UserLoginInfo currUser) {
        icon = (CircleImageView) getView().findViewById(R.id.avatar_setting_me);
        ViewTreeObserver viewTreeObserver = icon.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the load run once per call rather than on
                // every later layout. Below API 16 only the older removeGlobalOnLayoutListener
                // name exists.
                if (Build.VERSION.SDK_INT < 16) {
                    icon.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    icon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                String uri = ImagebaseUtils.getUserIconUrl(currUser.getCode());
                ImageLoaderService.getInstance().displayImage(uri,
                        icon,
                        ImagebaseUtils.getUserImageOptions(currUser.getName(), icon, BuildConfig.userImageOptionsShowtextNum),
                        ImageLoaderParam.getIconImageParam());
            }
        });
    }

    @Override
    public void initXmlView() {
        super.initXmlView();
        // Same elapsed-milliseconds logging as onHiddenChanged, this time around the whole of
        // init.
        long msStartTime = System.currentTimeMillis();
        init();
        long msEndTime = System.currentTimeMillis();
        Log.w("MainActivity", "SettingFragment的initXmlView()=======" + (msEndTime - msStartTime));
    }

    /**
     * Needs getView() to be non-null, so it can only run after onCreateView2 has inflated the
     * layout. The version views are assigned before the login check, so displayVersionInfo can use
     * them even when the rest is skipped.
     */
    public void init() {
        icon = (CircleImageView) getView().findViewById(R.id.avatar_setting_me);
        isroot = (RelativeLayout) getView().findViewById(R.id.isroot);
        // The root indicator row is shown only when DeviceUtils reports the device as rooted.
        if (DeviceUtils.isRoot(getActivity())) {
            isroot.setVisibility(View.VISIBLE);
        } else {
            isroot.setVisibility(View.GONE);
        }

        versionTextView = (TextView) getView().findViewById(R.id.version);
        versionTextView.setText(DeviceUtils.getVersion());
        versionRedFlag = (ImageView) getView().findViewById(R.id.unread_msg_number_ver);
        linearLayout = (LinearLayout) getView().findViewById(R.id.Version_Upgrade);

        // Without login info the method stops here, so the header, click handlers and broadcast
        // receiver below are not set up.
        UserLoginInfo currUser = EMSessionManager.getLoginInfo();
        if (currUser == null) {
            return;
        }
        String uri = ImagebaseUtils.getUserIconUrl(currUser.getCode());
        ImageLoaderService.getInstance().displayImage(uri,
                icon,
                ImagebaseUtils.getUserImageOptions(currUser.getName(), icon, BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());


        showBigErweima = (RelativeLayout) getView().findViewById(R.id.showBigErweima);
        showBigErweima.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a fresh dialog on each tap and reads the login info again at that moment,
                // so it shows the current user rather than the one captured when init ran.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                final View av = View.inflate(getActivity(), R.layout.erweiima_layout, null);
                builder.setView(av);
                final UserLoginInfo currUser = EMSessionManager.getLoginInfo();
                String uri = ImagebaseUtils.getUserIconUrl(currUser.getCode());
                ImageView myIcon = (ImageView) av.findViewById(R.id.My_icon);
                ImageLoaderService.getInstance().displayImage(uri,
                        myIcon,
                        ImagebaseUtils.getUserImageOptions(currUser.getName(), myIcon, BuildConfig.userImageOptionsShowtextNum),
                        ImageLoaderParam.getIconImageParam());
                ((TextView) av.findViewById(R.id.my_name_erweima)).setText(currUser.getName());
                ((TextView) av.findViewById(R.id.my_department)).setText(currUser.getDeptName());

                final ImageView iv_small_avater = (ImageView) av.findViewById(R.id.iv_small_avater);
                final ImageView da_erweima = (ImageView) av.findViewById(R.id.da_erweima);

                // The QR payload joins ScanManager.app_location, the user code,
                // ScanManager.app_location_name and the user name, in that order, and is drawn
                // into da_erweima.
                ScanManager.createQRImage(ScanManager.app_location + currUser.getCode() + ScanManager.app_location_name + currUser.getName(), da_erweima);
                ImageLoaderService.getInstance().displayImage(uri, iv_small_avater,
                        ImagebaseUtils.getUserImageOptions(currUser.getName(), iv_small_avater, BuildConfig.userImageOptionsShowtextNum),
                        ImageLoaderParam.getIconImageParam());
                // The dialog is created before the layout's click listener, so the listener can
                // capture it. A tap anywhere on erweima_layout dismisses it.
                final Dialog dialog = builder.create();
                av.findViewById(R.id.erweima_layout).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        name = (TextView) getView().findViewById(R.id.my_name);
        // An empty name leaves the TextView's layout text unchanged instead of blanking it.
        if (currUser != null && !TextUtils.isEmpty(currUser.getName())) {
            name.setText(currUser.getName());
        }

        zhiwei_me = (TextView) getView().findViewById(R.id.zhiwei_me);
        zhiwei_me.setText(currUser.getPost());

        bumen_me = (TextView) getView().findViewById(R.id.bumen_me);
        bumen_me.setText(currUser.getDeptName());

        My_Setting = (LinearLayout) getView().findViewById(R.id.My_Setting);


        getView().findViewById(R.id.fgt_my_ll_help).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                MyFragment.this.startActivity(new Intent(getActivity(), HelpActivity.class));
            }
        });

        My_Setting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                MyFragment.this.startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });
        my_info = (RelativeLayout) getView().findViewById(R.id.New_message);
        my_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MyFragment.this.startActivity(new Intent(getActivity(), MyInformationActivity.class));
            }
        });


        my_calendar = (LinearLayout) getView().findViewById(R.id.MyCalendar);

        if (FunctionModuleIsShowUtils.isShowCALContent()) {
            my_calendar.setVisibility(View.GONE);
            my_calendar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), CalendarIndexActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            my_calendar.setVisibility(View.GONE);
        }

        // At startup the version row is redrawn only if a red flag is already pending. Otherwise
        // its click listener is set later, by onHiddenChanged or by a broadcast.
        EMRedFlagEvent event = RedFlagEventMgr.instance().find(RedFlagEventMgr.VERSION_CODE);
        if (event != null && event.hasRedFlag()) {
            displayVersionInfo();
        } else {
            try {
                PackageManager manager = getActivity().getPackageManager();
                PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                String versionName = info.versionName;
            } catch (Exception e) {
            }
        }

        // The favourites row opens the same calendar screen as the calendar row.
        favorites_layout = (LinearLayout) getView().findViewById(R.id.favorites_layout);
        favorites_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CalendarIndexActivity.class);
                startActivity(intent);
            }
        });

        ll_note = (LinearLayout) getView().findViewById(R.id.ll_note);
        // The notes row is shown and clickable only when FunctionModuleIsShowUtils enables notes
        // content, and hidden otherwise.
        if (FunctionModuleIsShowUtils.isShowNoteContent()) {
            ll_note.setVisibility(View.VISIBLE);
            ll_note.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String emp_code = EMSessionManager.getLoginInfo().getStr("EMP_CODE");
                    // Access is refused only when both the login info's EMP_CODE and
                    // MainActivity.EMP_CODE are empty. Either one being present lets the user
                    // through.
                    if (TextUtils.isEmpty(emp_code) && com.melmeza.base.utils.StringUtils.isEmpty(MainActivity.EMP_CODE)) {
                        Toast.makeText(MyFragment.this.getContext(), "您没有此权限!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    WebviewParam webviewParam = new WebviewParam();
                    webviewParam.hideHeader = true;
                    // The page URL is the HTTP server base plus a fixed path, with
                    // MainActivity.EMP_CODE appended as a query value. The webview header is
                    // hidden.
                    webviewParam.url = ServiceContext.getHttpServer() + "mobileEmployee/index.html#/?EMP_CODE=" + MainActivity.EMP_CODE;
                    OpenUrlUtils.open(getActivity(), webviewParam);
                }
            });
        } else {
            ll_note.setVisibility(View.GONE);
        }

        my_share = (LinearLayout) getView().findViewById(R.id.My_Share);
        my_zizhu = (LinearLayout) getView().findViewById(R.id.My_zizhu);
        disc_to_moments = (RelativeLayout) getView().findViewById(R.id.settings_moments_layout);


        test_layout = (LinearLayout) getView().findViewById(R.id.test_layout);
        // Opens a fixed URL in the in-app webview through WebviewParam.toParam.
        test_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String testUrl = "http://uat-portal.example/zjapp/index.html?client_id=appTest";
                OpenUrlUtils.open(getActivity(), WebviewParam.toParam("", "", testUrl, CommTypeUtils.NULL, "HIK"));
            }
        });

        // With team circle enabled, the moments row is shown and its listeners are attached, and
        // the share row stays hidden. When disabled, both rows and two divider views are hidden
        // and no listeners are set.
        if (FunctionModuleIsShowUtils.isShowTeamCircle()) {
            disc_to_moments.setVisibility(View.VISIBLE);
            my_share.setVisibility(View.GONE);
            initMoments();
            initMyShare();
        } else {
            disc_to_moments.setVisibility(View.GONE);
            my_share.setVisibility(View.GONE);
            getView().findViewById(R.id.rl_line2).setVisibility(View.GONE);
            getView().findViewById(R.id.line12).setVisibility(View.GONE);
        }

        // Registered through the base class helper under the action name "red_falg_event". The
        // receiver below depends on the same extras contract.
        registerReceiver("red_falg_event", redFlagEventReceiver);

        getView().findViewById(R.id.doc_test).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DocListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Ignores any broadcast whose CATEGORY extra is not "settings" or that has no APP_CODE.
     * Otherwise it redraws only the part matching the code: moments or version.
     */
    private BroadcastReceiver redFlagEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String category = intent.getStringExtra("CATEGORY");
            if (category == null || !category.equals("settings")) {
                return;
            }
            String appCode = intent.getStringExtra("APP_CODE");
            if (appCode == null) {
                return;
            }

            if (appCode.equals(RedFlagEventMgr.MOMENTS_CODE)) {
                displayMomentsInfo();
            }
            else if (appCode.equals(RedFlagEventMgr.VERSION_CODE)) {
                displayVersionInfo();
            }
        }
    };

    /**
     * Reads the version red-flag state from RedFlagEventMgr on each call, so it can be called
     * repeatedly and always reflects the current event.
     */
    private void displayVersionInfo() {
        EMRedFlagEvent event = RedFlagEventMgr.instance().find(RedFlagEventMgr.VERSION_CODE);
        if (event != null && event.hasRedFlag()) {
            versionTextView.setVisibility(View.VISIBLE);
            versionRedFlag.setVisibility(View.VISIBLE);
            linearLayout.setOnClickListener(oldVersionClickListener);
        } else {
            // INVISIBLE keeps the flag's space in the layout, so the row does not shift when the
            // flag toggles.
            versionRedFlag.setVisibility(View.INVISIBLE);
            linearLayout.setOnClickListener(newVersionClickListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Matches the "isConflict" flag stored by onSaveInstanceState. Restores after a login
        // conflict return straight after super.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
            return;
        }

    }

    /**
     * The moments row opens InvoiceActivity. displayMomentsInfo is then called once to draw its
     * initial state.
     */
    private void initMoments() {
        disc_to_moments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFragment.this.startActivity(new Intent(getActivity(), InvoiceActivity.class));
            }
        });
        displayMomentsInfo();
    }

    /**
     * Both listeners are attached only from the team-circle branch of init. Without it, neither
     * the share row nor the self-service row responds to taps.
     */
    private void initMyShare() {
        my_share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MomentsUtils.toMomentsMeActivity(getActivity(), MomentsUtils.getUserCode(), MomentsUtils.getUserName());
            }
        });
        my_zizhu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //自助预约
                startActivity(new Intent(getActivity(), ZiZhuActivity.class));
            }
        });
    }

    private void displayMomentsInfo() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Assumes the host is MainActivity. The conflict flag takes precedence, so at most one of
        // the two keys is written.
        if (((MainActivity) getActivity()).isConflict) {
            outState.putBoolean("isConflict", true);
        } else if (((MainActivity) getActivity()).getCurrentAccountRemoved()) {
            outState.putBoolean("account_removed", true);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 78 with a non-null result intent is handled. Its "result" extra is
        // shown through the host BaseActivity before the call passes on to super.
        if (data != null && requestCode == 78) {
            ((BaseActivity) getActivity()).showShortMsg(data.getStringExtra("result"));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
