/*
 * Hosts a Cordova web page inside an app screen. onCreate reads intent extras into fields, builds
 * the header, the side and top-right menus and an optional watermark, then loads the URL.
 * createViews attaches the SystemWebView, copies cookies from RhCookieJar into it, and installs
 * clients that drive the progress bar, loading spinner, title and external-scheme links. Engine
 * events arrive through onMessage, which tracks errors, the exit button, the current url and
 * image-click hooks. Menu actions forward the current url to chat, tasks, moments, mail, SMS,
 * browser, clipboard or favorites, and onActivityResult routes picker results to plugins or sends
 * messages.
 */
package com.melmeza.cochat.webview.activity;

import com.melmeza.cochat.flowcentre.FlowTransCreateMsgPlugin;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.RhCookieJar;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.ScreenUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.ThemeManager;
import com.melmeza.cochat.dialog.CommonTopRightMenuDialog;
import com.melmeza.cochat.editor.htmleditor.RHConfigXmlParser;
import com.melmeza.cochat.jobtask.activity.TaskPickActivity;
import com.melmeza.cochat.moments.MomentsUtils;
import com.melmeza.cochat.moments.activity.MomentsShareActivity;
import com.melmeza.cochat.news.widget.EmptyLayout;
import com.melmeza.cochat.ui.activity.ActivityManager;
import com.melmeza.cochat.ui.activity.ImageViewActivity;
import com.melmeza.cochat.ui.activity.UserSelectorActivity;
import com.melmeza.cochat.utils.CameraHelper;
import com.melmeza.cochat.utils.DownLoadApkUtils;
import com.melmeza.cochat.webview.Config2;
import com.melmeza.cochat.webview.JSConstants;
import com.melmeza.cochat.webview.PictureAndUpload;
import com.melmeza.cochat.webview.adapter.WebViewLeftMenuAdapter;
import com.melmeza.cochat.webview.dialog.WebviewTextChangeDialog;
import com.melmeza.cochat.webview.plugin.ContentModifyPlugin;
import com.melmeza.cochat.webview.plugin.GetLocationPlugin;
import com.melmeza.cochat.webview.plugin.MenuPlugin;
import com.melmeza.cochat.webview.plugin.ShowOrgAddressSectionPlugin;
import com.melmeza.cochat.webview.plugin.ZxingPlugin;
import com.melmeza.cochat.wxapi.WeiXinManger;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.app.service.EMAppDef;
import com.melmeza.function.body.RichTextMsgBody;
import com.melmeza.function.body.VideosMessageBody;
import com.melmeza.function.em.EMChatManager;
import com.melmeza.function.em.EMContactManager;
import com.melmeza.function.em.EMGroupManager;
import com.melmeza.function.em.EMMenu;
import com.melmeza.function.em.EMMessage;
import com.melmeza.function.em.EMMessageUtils;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.favorite.service.FavDataService;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.jobTask.FriendC.MomentsServices;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.user.manager.WorkManager;
import com.melmeza.function.utils.FileUtils;
import com.melmeza.function.widget.CommonMenuItem;

import hei.permission.PermissionActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.grantland.widget.AutofitTextView;

import okhttp3.Cookie;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;

public class MelmezaWebViewActivity extends CordovaActivity implements OnClickListener{
	/**
	 * Key under which KeyValueMgr stores the chosen text scale as a string; resizeHandler writes
	 * it, while resize() and the 100% progress branch of onMessage read it back.
	 */
	public static final String resize        = "resize";
	public String appId;
	/**
	 * Filled from PARAM_APP_ID; when that extra is empty, getDataFromLastActivity defaults it to
	 * "u__" plus the session user code, and appId is derived from it with IDUtils.getId.
	 */
	public String fullId;//发送消息的id
	public DrawerLayout drawerLayout;
	/**
	 * Static handle to the live instance, set in onCreate, returned by getInstence and cleared in
	 * onDestroy.
	 */
	public static MelmezaWebViewActivity melmezaWebViewActivity;
	public static String[] strArr;
	private SystemBarTintManager tintManager;
	public static String PARAM_DISPLAY_HEADER = "display_header";
	public static String PARAM_HEADER_TITLE = "header_title";
	public static String PARAM_URL = "url";
	public static String PROGRESS_BAR_TAG = "progress_bar_tag";
	public static String TITLE_VISI_TAG = "TITLE_VISI_TAG";
	public static String NEWS_TITLE="news_title";
	public static String NEWS_CONTENT="news_content";
	public static String BACK_TO_CLOSE="backToClose";
	public static String PARAM_APP_ID = "app_id";
	public static String PARAM_APP_NAME = "app_name";
	public static String PARAM_APP_MEDIA = "app_media";
	public static String PARAM_APP_TEXT = "app_text";
	public static String PARAM_TYPE = "type";
	public static String PARAM_MARKER_TEXT = "waterMarker";
	public static String PARAM_MARKER_NUM = "markerNum";
	public static String PARAM_DISPLAY_LOADING = "showCircleLoading";
	public static String PARAM_DISPLAY_SHARE_MENU = "display_share_menu";
	public static String PARAM_FOR_VIDEOSET_FORWARD= "param_for_videoset_forward";
	private String url;
	private String media;
	private String text;
	private String name;
	/**
	 * Copied from the PROGRESS_BAR_TAG extra; the value "LINK" makes isLinkType true, which hides
	 * the progress bar and the menu icon and skips building the popup menu.
	 */
	private String accessType = "";
	public static final int NEEDREFRESH = 10001;
	public static final int REQUEST_CODE_CONTENT_MODIFY = 90;
	public static final int TAG_V_SET_CHAT_TO = 1;
	public static final int TAG_V_SET_NEWS_TO = 2;

	/**
	 * Both lists are static and rebuilt by every setPopMenu call; newList is the copy handed to
	 * the popup, and onDestroy clears and nulls both.
	 */
	public static List<CommonMenuItem> menuList;
	public static List<CommonMenuItem> newList;
	private ListView web_veiw_left_menu_list;
	private TextView right_text, exit_btn;
	private ProgressBar pb;
	private CommonTopRightMenuDialog pop;
	private boolean titleVisiTag = true;
	private LinearLayout loading_layout;
	private ImageView circle;
	private LinearLayout ll_water_mark;
	private int markerNum = 0;
	private boolean isShowWaterMaker=false;
	private String waterMarker;
	private boolean showCircleLoading = true;
	private boolean showHeader = false;
	private boolean loading = false;
	/**
	 * Parsed from the PARAM_FOR_VIDEOSET_FORWARD JSON extra; when non-null, the share paths send
	 * this video set instead of a link bean.
	 */
	private Bean videoSetBean = null;

	private static final int TAKE_PICTURES = 3;
	private static final int ALBUM = 2;
	private static final int SEND = 6;
	private static File cameraFile;

	/**
	 * Wall-clock time in ms of the last ACTION_DOWN seen by dispatchTouchEvent, used to measure
	 * the 2-second long-press threshold.
	 */
	private long down;
	private float moveX;
	private float moveY;
	private boolean isLongClick = false;
	private SystemWebView sswebView;
    int longPressCount = 0;
    /**
     * True only while setSimulateClick dispatches its synthetic events, so the recursive
     * dispatchTouchEvent calls skip the long-press logic and go straight to super.
     */
    private boolean isSimulate = false;
	protected String title;
	protected View web_view_header;
	private MelmezaWebViewActivity activity = this;
	/**
	 * -1 means no reference point yet; the first event of a gesture sets it and ACTION_UP resets
	 * it, so drift is measured from where the gesture began.
	 */
	private float preEvY = -1;
	private float preEvX = -1;
	private boolean clickDot = false;
	/**
	 * Set through setCanBack; when true, onKeyDown and afterBack hand back presses to the page
	 * callback named by eventName instead of a real back.
	 */
	private boolean backCheck = false;
	private String eventName = "";
	private int backLevel = -1;
	private int type = -1;
	private EmptyLayout mErrorLayout;
	private boolean isError = false;
	WebviewTextChangeDialog dialog ;
	/**
	 * Receives the font dialog's seek bar value (0 to 100, under key "key"), snaps it to the
	 * nearest of 0/25/50/75/100, moves the bar there, applies the scale and saves it.
	 */
	Handler resizeHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg){
			Bundle data  = msg.getData();
			float offset = data.getFloat("key");
			// Example: offset 60 matches nothing at i=0 and i=1; at i=2, 60 < 75 and 60-50=10 <
			// 12.5, so the bar snaps to 50 and ofChange is 0.5. An exact midpoint such as 62.5 is
			// not below 12.5 and rounds up to 75. Above 100 no branch fires and ofChange stays 0.
			int[]standArr= new int[]{0,25,50,75,100};
			double ofChange = 0;
			for(int i = 0;i<standArr.length -1;i++){
				if(offset == standArr[i]){
					ofChange = standArr[i]/100.0;
					break;
				}else if(offset == standArr[i+1]){
					ofChange = standArr[i+1]/100.0;
					break;
				}else if(offset < standArr[i+1]){
					if((offset -standArr[i]) < (standArr[i+1] - standArr[i])/2.0){
						dialog.getSeekBar().setProgress(standArr[i]);
						ofChange = standArr[i]/100.0;
					}else{
						dialog.getSeekBar().setProgress(standArr[i+1]);
						ofChange = standArr[i+1]/100.0;
					}
					break;
				}
			}

			// The scale is ofChange + 0.75, so the five steps map to 0.75, 1.0, 1.25, 1.5 and
			// 1.75; resize() inverts this with (0.25 + b - 1) * 100.
			setWebviewTextsize(ofChange+1-0.25);
			KeyValueMgr.saveValue(resize,1+ofChange-0.25+"");

		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Published before anything else so getInstence works as soon as the layout exists.
		this.melmezaWebViewActivity = this;
		setTheme(ThemeManager.instance().getTheme());
		setContentView(R.layout.activity_xwalk_cordova_web_view);
		ActivityManager.getInstance().addActivity(this);

		web_view_header = findViewById(R.id.web_view_header);
		web_veiw_left_menu_list = (ListView) findViewById(R.id.web_veiw_left_menu_list);
		ll_water_mark = (LinearLayout) findViewById(R.id.ll_water_mark);
		right_text = (TextView) findViewById(R.id.right_text);
		mErrorLayout = (EmptyLayout) findViewById(R.id.error_layout);
		// Must run before the header, link-mode and URL decisions below, since it fills
		// showHeader, accessType, url, title and the watermark fields.
		getDataFromLastActivity();
		// Besides wiring the close action, this assigns exit_btn, which onMessage and afterBack
		// later show or hide.
		setBarCloseBtn("关闭", new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// With the header shown the side menu list is hidden; otherwise the header itself is
		// hidden.
		if (showHeader) {
			showHeaderTitle(null);
			web_veiw_left_menu_list.setVisibility(View.GONE);
		}else {
			web_view_header.setVisibility(View.GONE);
		}
		pb = (ProgressBar) findViewById(R.id.web_view_progress);
		// Must be found before setPopMenu and renderWaterMarker, which both toggle its visibility.
		right_image = (ImageView)findViewById(R.id.right_image);

		if(isLinkType()){
			pb.setVisibility(View.GONE);
			right_image.setVisibility(View.INVISIBLE);
		}else{
			pb.setVisibility(View.VISIBLE);
			right_image.setVisibility(View.VISIBLE);
		}

		// Without a URL extra the page falls back to the relative page "index.html".
		if (url == null || url.length() == 0) {
			url = "index.html";
		}
		// Stays true until progress reaches 80, when the progress callbacks clear it and hide the
		// spinner.
		loading = true;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			url=url;
			loadUrl(url);
		} else {
			loadUrl(url);
		}
		drawerLayout = (DrawerLayout) findViewById(R.id.web_view_drawer_layout);
		// 禁止滑动
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		ListView listView=(ListView)findViewById(R.id.web_veiw_left_menu_list);
		// The side list is backed by the static menus list, whose codes are refresh, clearCache
		// and close.
		final WebViewLeftMenuAdapter adapter = new WebViewLeftMenuAdapter(this, R.layout.layout_web_veiw_left_menu_item,menus);
		listView.setAdapter(adapter);
		right_text.setOnClickListener(this);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				final CommonMenuItem item=adapter.getItem(position);
				final String code=item.getCode();
				if (code.equals("close")) {
					finish();
				}else if (code.equals("refresh")) {
					// Reloads the url field, which onPageFinished keeps updated to the page last
					// finished, not necessarily the first one loaded.
					appView.loadUrl(url);
					View container = findViewById(R.id.web_veiw_left_menu_container);
					drawerLayout.closeDrawer(container);
				}else if (code.equals("clearCache")) {
					appView.clearCache();
					View container = findViewById(R.id.web_veiw_left_menu_container);
					drawerLayout.closeDrawer(container);
					ToastUtils.shortMsg(item.getName());
				}
			}

		});
		// Built without the open-in-browser entry; the chrome client rebuilds it with that entry
		// once progress reaches 100.
		setPopMenu(false);
		
		// Results of the forward picker arrive as this broadcast; Ssreceiver sends the current url
		// to a task or forwards a pending flow item.
		Ssreceiver ssreceiver = new Ssreceiver();
		registerReceiver("ACTION_FORWARD_USER_OR_GROUP_OR_TASK", ssreceiver, 10);

		// Starts the spinner now; hideFrame stops it once progress reaches 80.
		showFrame();
		renderWaterMarker();

		if(url.contains("/poc/")){
		}

		// Tapping the error layout shows the loading state, clears isError and reloads the url
		// field.
		mErrorLayout.setOnLayoutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					mErrorLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
					if (appView != null) {
						isError = false;
						appView.loadUrl(url);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * In link mode returns without touching the lists or creating the popup, so pop stays null
	 * unless an earlier call built it. Otherwise it creates fresh lists each time, adding
	 * open-in-browser only when loaded is true, and attaches a new popup anchored on right_image.
	 */
	private void setPopMenu(boolean loaded){
		if(isLinkType()){
			return;
		}
		menuList = new ArrayList<CommonMenuItem>();
		newList = new ArrayList<CommonMenuItem>();
		if(loaded){
		menuList.add(CommonMenuItem.create("openWithQQBrowser", getResources().getString(com.melmeza.base.R.string.open_in_browsers), R.drawable.web_menu_browser, EMMenu.Type2.PROTECT));
		}
		menuList.add(CommonMenuItem.create("copyUrl", getResources().getString(com.melmeza.base.R.string.copy_link), R.drawable.web_menu_copy, EMMenu.Type2.PROTECT));
		menuList.add(CommonMenuItem.create("refresh", getResources().getString(com.melmeza.base.R.string.refresh), R.drawable.web_menu_refresh, EMMenu.Type2.BASE));
		menuList.add(CommonMenuItem.create("setFont", getResources().getString(com.melmeza.base.R.string.change_fornt_size), R.drawable.web_menu_resize, EMMenu.Type2.BASE));
		EMAppDef app = getEmAppDef();
		if(app != null){
			if (app.isSub() || app.isMsg()) {
				// Subscription or message apps whose extended config sets OAINFO get the text
				// button instead of the menu icon; that button reloads the page in onClick.
				boolean isNeedMore = app.getExtConfig().getBoolean("OAINFO");
				if (isNeedMore) {
					right_image.setVisibility(View.GONE);
					right_text.setVisibility(View.VISIBLE);
				}
			}
		}
		newList.addAll(menuList);
		pop= new CommonTopRightMenuDialog(this,right_image,right_image, MelmezaWebViewActivity.newList);

		pop.itemClick(new OnClickListener() {
			@Override
			public void onClick(View view) {
				pop.dismiss();
				CommonMenuItem item=(CommonMenuItem)view.getTag();
				// Dispatches on the item code; any code not listed falls to default and does
				// nothing.
				switch (item.getCode()){
				case "sub_app":
					openAppDetail(MelmezaWebViewActivity.this, getEmAppDef());
					break;
				case "share:appMessage":
					send_to_colleague();
					break;
				case "send_to_work":
					send_to_work();
					break;
				case "send_to_moments":
					send_to_moments();
					break;
				case "favorite":
					save_to_local();
					break;
				case "send_by_mail":
					send_by_mail();
					break;
				case "send_by_message":
					send_by_message();
					break;
				case "openWithQQBrowser":
					open_by_browser();
					break;
				case "copyUrl":
					copy(MelmezaWebViewActivity.this.url, MelmezaWebViewActivity.this);
					break;
				case "send_to_weixin":
					send_to_weixin(0);
					break;
				case "send_to_weixin_Moments":
					send_to_weixin(1);
					break;
				// Clears the web cache, closes the side drawer, shows the item name as a toast,
				// then reloads through refreshCurrentPage.
				case "refresh":
					appView.clearCache();
					View container = findViewById(R.id.web_veiw_left_menu_container);
					drawerLayout.closeDrawer(container);
					ToastUtils.shortMsg(item.getName());
					refreshCurrentPage();
					break;
				case "setFont":
					resize();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Reloads whatever the web view is showing; does nothing until createViews has set sswebView
	 * or when url is null.
	 */
	private void refreshCurrentPage() {
		if (url == null || sswebView == null) {
			return;
		}
		sswebView.reload();
	}

	@Override
	protected void loadConfig() {
		RHConfigXmlParser parser = new RHConfigXmlParser();
		parser.parse(this);
		preferences = parser.getPreferences();
		preferences.setPreferencesBundle(getIntent().getExtras());
		preferences.copyIntoIntentExtras(this);
		launchUrl = parser.getLaunchUrl();
		pluginEntries = parser.getPluginEntries();
		Config2.parser=parser;
	}
	
	public static MelmezaWebViewActivity getInstence(){
		return melmezaWebViewActivity;
	}
	
	/**
	 * Fixed entries of the side drawer list, shared by every instance.
	 */
	private static final ArrayList<CommonMenuItem> menus = new ArrayList<CommonMenuItem>();
	
	static {
		menus.add(CommonMenuItem.create("refresh", "刷新",android.R.drawable.ic_menu_rotate));
		menus.add(CommonMenuItem.create("clearCache", "清除缓存",android.R.drawable.ic_menu_delete));
		menus.add(CommonMenuItem.create("close", "关闭",android.R.drawable.ic_menu_close_clear_cancel));
	}
	
	@Override
	public void onDestroy() {
	    // The web view is cleared and destroyed before super.onDestroy; any exception there is
	    // logged so the remaining teardown still runs.
	    try {
			 if(sswebView!=null){
				sswebView.clearCache(true);
				sswebView.clearFormData();
				sswebView.clearHistory();
				sswebView.destroy();
				sswebView = null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	    if(melmezaWebViewActivity != null){
	    	melmezaWebViewActivity = null;
	    }
		super.onDestroy();
		ActivityManager.getInstance().removeActivity(this);
		// The static menu lists are cleared and nulled here, so a later instance starts from
		// setPopMenu again.
		if(menuList!=null){
			menuList.clear();
		}
		menuList=null;
		if(newList!=null){
			newList.clear();
		}
		newList=null;
	}
	
	/**
	 * Only validates the definition: a null or empty app shows an error toast and returns; a valid
	 * one returns without further action.
	 */
	public static void openAppDetail(Context context,EMAppDef appDef){
		if(appDef==null || appDef.isEmpty()){
			ToastUtils.shortMsg("无效的APP对象");
			return;
		}
	}

	/**
	 * Delegates to the popup, so it needs setPopMenu to have built pop first, which does not
	 * happen in link mode.
	 */
	public void refresh(){
		pop.refresh();
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}
	
	private void getDataFromLastActivity(){
		// The title-visibility extra is applied only on API 23 and above, the same level at which
		// createViews installs the scroll listener that toggles the title.
		boolean titleVisi = getIntent().getBooleanExtra(TITLE_VISI_TAG, true);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			titleVisiTag = titleVisi;
		}
		title = getIntent().getStringExtra(PARAM_HEADER_TITLE);
		url = getIntent().getStringExtra(PARAM_URL);
		fullId = getIntent().getStringExtra(PARAM_APP_ID);
		
		String aType = getIntent().getStringExtra(PROGRESS_BAR_TAG);
		
		if(StringUtils.isNotEmpty(aType)){
			accessType = aType;
		}
		
		if(StringUtils.isEmpty(fullId)){
			fullId = "u__" + EMSessionManager.getUserCode();
		}
		
		name = getIntent().getStringExtra(PARAM_APP_NAME);
		media = getIntent().getStringExtra(PARAM_APP_MEDIA);
		text = getIntent().getStringExtra(PARAM_APP_TEXT);
		// appId is the id part of fullId as returned by IDUtils.getId.
		if(StringUtils.isNotEmpty(fullId)){
			appId = IDUtils.getId(fullId);
		}
		type = getIntent().getIntExtra(PARAM_TYPE, -1);
		waterMarker = getIntent().getStringExtra(PARAM_MARKER_TEXT);
		markerNum = getIntent().getIntExtra(PARAM_MARKER_NUM, 0);
		showCircleLoading = getIntent().getBooleanExtra(PARAM_DISPLAY_LOADING, true);
		showHeader = getIntent().getBooleanExtra(PARAM_DISPLAY_HEADER, false);
		String videosJson=getIntent().getStringExtra(PARAM_FOR_VIDEOSET_FORWARD);
		if(videosJson!=null){
			videoSetBean=JsonUtils.toBean(videosJson);
		}
	}
	
	/**
	 * 保存链接的时候需要的数据
	 */
	private void save_to_local(){
		// Builds a favorite of TYPE link whose CONTENT is the string form of a bean holding link,
		// author, authorName, media, text and title, then saves it through FavDataService.
		Bean ben=new Bean();
		ben.set("TYPE", "link");
		Bean content=new Bean();
		content.set("link",url);
		if(TextUtils.isEmpty(fullId)){
			return;
		}
		// The author is chosen from the id prefix first ("g__" group, "a__" app), then from type
		// for moments or tasks using the name extra, and otherwise fullId is looked up as a
		// contact.
		if(fullId.startsWith("g__")){
			content.set("author", IDUtils.getFullId(fullId, IDUtils.IDType.TYPE_GROUP));
			EMGroup emGroup = EMGroupManager.getGroup(IDUtils.getId(fullId));
			if(emGroup != null){
				content.set("authorName", emGroup.getName());
			}
		}else if(fullId.startsWith("a__")){
			content.set("author", IDUtils.getFullId(fullId, IDUtils.IDType.TYPE_APP));
			EMAppDef app = AppDefMgr.instance().getAppInCache(appId);
			if(app != null){
				content.set("authorName", app.getName());
			}
		}else if(type == CommTypeUtils.MOMENTS){
			content.set("author", IDUtils.getFullId(fullId, IDUtils.IDType.TYPE_USER));
			content.set("authorName", name);
		}else if(type == CommTypeUtils.TASKS){
			content.set("author", IDUtils.getFullId(fullId, IDUtils.IDType.TYPE_USER));
			content.set("authorName", name);
		}else{
			content.set("author", fullId);
			EMOrgAddress user = EMContactManager.getUser(IDUtils.getId(fullId));
			if(user != null){
				content.set("authorName",user.getName());
			}
		}
		content.set("media",media);
		content.set("text",text);
		content.set("title",title);
		ben.set("CONTENT", content.toString());
		FavDataService.sava(ben,null);
	}
	
	public boolean isShowingWaterMaker(){
		return this.isShowWaterMaker;
	}

	@Override
	public void onClick(View v) {
		// The text button reloads the page the web view currently shows, if it has a URL.
		if(v.getId()==right_text.getId()){
			if(appView != null && !TextUtils.isEmpty(appView.getUrl())) {
				appView.loadUrl(appView.getUrl());
			}
		}
	}
	
	/**
	 * Runs script in the current page and only logs the result; does nothing before createViews
	 * has set sswebView or after onDestroy.
	 */
	public void evluateJs(String js){
		if(sswebView!=null){
			sswebView.evaluateJavascript(js,new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String arg0) {
					EMLog.i(TAG, arg0);
				}
			});
		}
	}
	/**
	 * Runs after each page finish. The first script defines getImages in the page; for every img
	 * with a data-src attribute it records src and sets onclick to navigate to the current address
	 * with cochatImgBrowser=src appended. The second call runs it and stores the '@'-joined list.
	 */
	private void addImageClickListner() {
		// 收集带 data-src 的图片地址，并为其添加点击跳转（地址后追加 cochatImgBrowser 参数）
		sswebView.evaluateJavascript("function getImages() {var objs = document.getElementsByTagName('img'),images = []; for(var i=0;i<objs.length;i++){   if(!objs[i].getAttribute('data-src')){       continue;  }images.push(objs[i].src);    objs[i].onclick=function(event)      {         var locaold=document.location.href;   if(locaold.indexOf(\"?\")<0){   document.location=locaold+'?'+'cochatImgBrowser='+this.src }else{     document.location=locaold+'&'+'cochatImgBrowser='+this.src  };     }  }return images.join('@');}",
				new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String arg0) {
				EMLog.i(TAG, arg0);
			}
		});
		sswebView.evaluateJavascript("getImages()", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String arg0) {
				if(arg0.startsWith("\"")){
					arg0=arg0.substring(1);
				}
				if(arg0.endsWith("\"")){
					arg0=arg0.substring(0,arg0.length()-1);
				}
				imgs=arg0.split("@");
			}
		});
	}
	public String getUrl(){
		return appView.getUrl();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 判断是否长按
		if(!isSimulate){
			float evY = ev.getY();
	        float evX = ev.getX();
	        if(preEvX == -1|| preEvY == -1){
	        	preEvY=evY;
	            preEvX = evX;
	        }
	        float diffY=ev.getY()-preEvY;
	        float diffX=ev.getX()-preEvX;
	        Log.d("dd", "Math.abs(diffX) = "+Math.abs(diffX)+"Math.abs(diffY) = "+Math.abs(diffY));
	        // Example: first point (100,100), current point (115,130): diffY is 30, over 20, so
	        // clickDot is false and neither tap nor long press fires for this event.
	        if(Math.abs(diffX)>20||Math.abs(diffY)>20){
	        	clickDot = false;
	        }else{
	        	clickDot = true;
	        }
	        long up, move;
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isLongClick = false;
				down = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_MOVE:
				move = System.currentTimeMillis();
				// Example: down at t=0, a still MOVE at t=2500 sets isLongClick and
				// longPressCount=1; later MOVEs see a non-zero count and clear isLongClick.
				// longPressCount is reset to 0 only in the ACTION_CANCEL branch.
				if (move - down > 2 * 1000 && clickDot && longPressCount == 0) {
					isLongClick = true;
					longPressCount++;
				} else {
					isLongClick = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				preEvY = -1;
	            preEvX = -1;
				up = System.currentTimeMillis();
				if (up - down < 2 * 1000 && clickDot) {
				  /* webView 单击事件可在这儿执行  */
					clickActivity();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				 up = System.currentTimeMillis();
				if (up - down > 2 * 1000 && clickDot && longPressCount == 0) {
					isLongClick = true;
					longPressCount++;
				} else {
					isLongClick = false;
				}
				longPressCount = 0;
				break;
			default:
				break;
			}

			// A detected long press is answered with a synthetic down/up pair at the same point,
			// so the web view receives a tap in place of its long-press handling.
			if (isLongClick) {
				// 禁用长按事件
				setSimulateClick(ev.getX(), ev.getY());
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	/*单击事件*/
	public  void clickActivity(){

	}
	/**
	 * 模拟点击屏幕
	 */
	private void setSimulateClick(float x, float y) {
		// isSimulate makes the nested dispatchTouchEvent calls skip the detection above; both
		// synthetic events are recycled after dispatch and the flag is cleared.
		isSimulate = true;
        long downTime = SystemClock.uptimeMillis();
        final MotionEvent downEvent = MotionEvent.obtain(downTime, downTime,MotionEvent.ACTION_DOWN, x, y, 0);
        downTime = SystemClock.uptimeMillis();
        final MotionEvent upEvent = MotionEvent.obtain(downTime, downTime,MotionEvent.ACTION_UP, x, y, 0);
        dispatchTouchEvent(downEvent);
        dispatchTouchEvent(upEvent);
        downEvent.recycle();
        upEvent.recycle();
        isSimulate = false;
    }

	/**
	 * Opens the font dialog wired to resizeHandler and, when a scale was saved, presets the bar: a
	 * stored 1.25 gives (0.25 + 1.25 - 1) * 100 = 50.
	 */
	private void resize(){
		 dialog = new WebviewTextChangeDialog(this, R.layout.resize_dialog, resizeHandler);
		if(StringUtils.isNotEmpty(KeyValueMgr.getValue(resize))){
			double b = Double.parseDouble(KeyValueMgr.getValue(resize));
			int progress = (int)((0.25+b-1)*100);
			dialog.getSeekBar().setProgress(progress);

		}
	}

	/**
	 * 设置webview的字体大小，通过js实现
	 * @param size
	 */
	public synchronized void setWebviewTextsize(double size){
		if(sswebView!=null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				sswebView.evaluateJavascript(JSConstants.getZoomCode(size), new ValueCallback<String>(){
					@Override
					public void onReceiveValue(String s) {}
				});
			} else {
				sswebView.loadUrl("javascript:"+JSConstants.getZoomCode(size));
			}
		}
	}
	/**
	 * Runs only with non-empty text and markerNum > 0. It inflates markerNum rows, fills every
	 * AutofitTextView child, widens the strip to max(width, height) and rotates it by -atan(h/w)
	 * degrees. Example: w=1080, h=1780 gives about 58.75, rounded to 59, so rotation -59, and in
	 * portrait the strip shifts left by (1780-1080)/2 = 350.
	 */
	private void renderWaterMarker(){
		if(StringUtils.isNotEmpty(waterMarker) && markerNum>0){
			isShowWaterMaker = true;
			right_image.setVisibility(View.GONE);
			right_text.setVisibility(View.VISIBLE);
			for(int i=0;i<markerNum;i++){
				 View.inflate(this, R.layout.row_warter_mark, ll_water_mark);
			}
			for(int i=0;i<ll_water_mark.getChildCount();i++){
				View v =  ll_water_mark.getChildAt(i);
				if(v instanceof AutofitTextView){
					AutofitTextView markTv = (AutofitTextView)v;
					markTv.setText(waterMarker);
				}
			}

			// h is the window height less 140 dp, which sets the tilt angle together with the full
			// width.
			float h = DensityUtil.getWindowHeight(EchatAppUtil.getAppContext())-ImagebaseUtils.dip2px(140);
			float w = DensityUtil.getWindowWidth(EchatAppUtil.getAppContext());

			ViewGroup.LayoutParams lp= ll_water_mark.getLayoutParams();
			lp.width = (int)Math.max(w,h);
			ll_water_mark.setLayoutParams(lp);

			int ang = Math.round((float)(( Math.atan((h/w))/Math.PI)*180));
			if(EchatAppUtil.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				ll_water_mark.setTranslationX(-(h - w)/2);
			}
			ll_water_mark.setRotation(-ang);
		}
	}

	/**
	 * Unlike the private version, this always removes existing rows first, so passing
	 * showWaterMark false or an empty text clears the watermark; it leaves isShowWaterMaker and
	 * the header buttons unchanged.
	 */
	public void renderWaterMarker(String waterMarker,int markerNum,boolean showWaterMark) {
		ll_water_mark.removeAllViews();
		if(StringUtils.isNotEmpty(waterMarker) && markerNum>0 && showWaterMark){
			for(int i=0;i<markerNum;i++){
				View.inflate(this, R.layout.row_warter_mark, ll_water_mark);
			}
			for(int i=0;i<ll_water_mark.getChildCount();i++){
				View v =  ll_water_mark.getChildAt(i);
				if(v instanceof AutofitTextView){
					AutofitTextView markTv = (AutofitTextView)v;
					markTv.setText(waterMarker);
				}
			}
			float h = DensityUtil.getWindowHeight(this)-DensityUtil.dip2px(this,140);
			float w = DensityUtil.getWindowWidth(this);

			ViewGroup.LayoutParams lp= ll_water_mark.getLayoutParams();
			lp.width = (int)Math.max(w,h);
			ll_water_mark.setLayoutParams(lp);

			int ang = Math.round((float)(( Math.atan((h/w))/Math.PI)*180));
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				ll_water_mark.setTranslationX(-(h - w)/2);
			}
			ll_water_mark.setRotation(-ang);
		}
	}
	/**
	 * 发送到微信
	 * @param Moments
	 * 0 发送给微信朋友
	 * 1 朋友圈
	 */
	private void send_to_weixin(int Moments){
		Bean param=new Bean();
		param.put("url",url);
		TextView title=(TextView)findViewById(com.melmeza.R.id.title);
		if(StringUtils.isNotEmpty(title.getText().toString())){
			param.put("title", title.getText().toString());
		}else{
			param.put("title", url);

		}
		WeiXinManger.instance().wechatShare(Moments,param,this);
	}
	
	/**
	 * The chosen ids come back to onActivityResult under request code SEND, where send() delivers
	 * the link or video set.
	 */
	private void send_to_colleague(){
		Intent intent = new Intent(this,UserSelectorActivity.class);
		intent.putExtra("DISPLAY_TYPE",0x01);
		startActivityForResult(intent, SEND);
	}
	
	private void send_to_work(){
		Intent intent = new Intent(this, TaskPickActivity.class);
		intent.putExtra("isSend", "1");
		// With a video set the picker is started without waiting for a result; otherwise it is
		// started for result with TAG_V_SET_CHAT_TO.
		if(videoSetBean != null){
			intent.putExtra("set_bean", JsonUtils.toJson(videoSetBean));
			intent.putExtra("TYPE", MomentsUtils.ShareType.videos);
			startActivity(intent);
		}else{
			startActivityForResult(intent, TAG_V_SET_CHAT_TO);
		}
		
	}
	
	private void send_to_moments(){
		// A video set opens the moments share screen; a plain page is shared by url through
		// MomentsServices.
		if(videoSetBean != null){
			Intent intent = new Intent(this, MomentsShareActivity.class);
			intent.putExtra("set_bean", JsonUtils.toJson(videoSetBean));
			intent.putExtra("TYPE", MomentsUtils.ShareType.videos);
			startActivity(intent);
		}else{
			MomentsServices server=new MomentsServices();
			server.share(url, this);
		}
	}
	
	@Override
	public void loadUrl(String url) {
		LogUtil.i("dev" ,"---loadUrl url="+url);
		super.loadUrl(url);
	}
	
	public void clearCache(){
		if(appView!=null){
			appView.clearCache();
		}
	}
	
	private void send_by_mail(){
		// An empty mailto address with the url as body text lets the user choose the recipient in
		// the mail app.
		Uri uri = Uri.parse("mailto: ");
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		startActivity(intent);
	}
	
	private void send_by_message(){
		Intent it = new Intent(Intent.ACTION_VIEW); 
		it.putExtra("sms_body", url); 
		it.setType("vnd.android-dir/mms-sms"); 
		startActivity(it);
	}
	private void open_by_browser(){
		String url = this.url;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

	/**
	 * Copies the web view's current URL to the clipboard; content only decides whether the failure
	 * toast is shown instead.
	 */
	private void copy(String content, Context context) {
		if (TextUtils.isEmpty(content)) {
			ToastUtils.shortMsg(getString(com.melmeza.base.R.string.copy_fail));
			return;
		}
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(sswebView.getUrl());
		ToastUtils.shortMsg(getString(com.melmeza.base.R.string.copy_success));
	}

	@Override
	public void back(final View v){
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
			afterBack();
		}
		reSetRightText();
		lastClickTime = currentTime;
	}
	public static final int MIN_CLICK_DELAY_TIME = 800;
	private long lastClickTime = 0;

	/**
	 * The title from the intent always wins; the page title is used only when no intent title was
	 * given.
	 */
	private void showHeaderTitle(String newTitle) {
		if (StringUtils.isNotEmpty(title)) {
			setBarTitle(title);
			return;
		}
		if (StringUtils.isNotEmpty(newTitle)) {
			setBarTitle(newTitle);
		}
	}

	private void setTitleVisibility(int visiState){
		findViewById(com.melmeza.R.id.title).setVisibility(visiState);
	}

	/**
	 * 创建webview
	 */
	@Override
	protected void createViews() {
		appView.getView().setId(100);
		appView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout view =(LinearLayout)findViewById(R.id.web_view_container);
		View webView = appView.getView();

		view.addView(webView);
		String cookieString;
		List<Cookie> cookies = RhCookieJar.getInstance().getCookies();
		if (cookies != null && !cookies.isEmpty()) {
			for (Cookie cookie : cookies) {
				Log.i(TAG, "loadUrl: " + cookie.name());
				cookieString = cookie.name() + "=" + cookie.value() + "; domain=" + cookie.domain();
				Log.i(TAG, "loadUrl cookie: " + cookie.name() + "; domain=" + cookie.domain());
				CookiesTools.setCookies(MelmezaWebViewActivity.this, url, cookieString);//同步cookie到webview
				CookiesTools.setCookies(MelmezaWebViewActivity.this, "https://portal.example", cookieString);//同步cookie到webview
			}
		}
		// Only a SystemWebView gets the settings, scroll listener and chrome client; the code
		// below uses sswebView on the assumption that this branch ran.
		if (webView instanceof SystemWebView) {
			sswebView = (SystemWebView)webView;
			setConfigs();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				sswebView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
					@Override
					public void onScrollChange(View v, int scrollX, int scrollY,
											   int oldScrollX, int oldScrollY) {
						// Unless the page is in link mode with the title flag set, the header
						// title appears after scrolling more than 100 px and hides again above
						// that.
						if(isLinkType() && titleVisiTag){
						}else{
							if(scrollY > 100){
								setTitleVisibility(View.VISIBLE);
							}else{
								setTitleVisibility(View.GONE);
							}
						}

					}
				});
			}
			sswebView.setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine) appView.getEngine()) {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					// In link mode the bar stays hidden and 80% ends loading; otherwise 80% hides
					// the bar and the spinner, and 100% also rebuilds the popup with the
					// open-in-browser entry.
					if (isLinkType()) {
						pb.setVisibility(View.GONE);
						if (newProgress >= 80) {
							loading = false;
							hideFrame();
						} else {
							loading = true;
						}
					} else {
						if (newProgress >= 80) {
							if (newProgress == 100) {
								setPopMenu(true);
							}
							pb.setProgress(newProgress);
							pb.setVisibility(View.GONE);
							loading = false;
							hideFrame();
						} else {
							loading = true;
							pb.setProgress(newProgress);
							pb.setVisibility(View.VISIBLE);
						}
					}
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					// The page title replaces the header only when the intent supplied none.
					if (StringUtils.isEmpty(MelmezaWebViewActivity.this.title)) {
						setBarTitle(title);
					}
				}

				@Override
				public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
					WebView newWebView = new WebView(view.getContext());
					newWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							MelmezaWebViewActivity.this.loadUrl(url);
							return true;
						}
					});
					WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
					transport.setWebView(newWebView);
					resultMsg.sendToTarget();
					return true;
				}
			});
		}
		sswebView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {
			@Override
			public void onLoadResource(WebView webView, String url) {
				super.onLoadResource(webView,url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				try {
					// The two listed app schemes are handed to an external app with ACTION_VIEW
					// and not loaded in the page; any exception, such as no app able to handle
					// them, falls through to the default handling.
					if (url.startsWith("weixin://wap/pay?")||url.startsWith("xylink://joinMeeting")) {//判断是否需要交给外部应用处理
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
						return true;
					}else if(url.startsWith("tel:")){
						// tel: links request CALL_PHONE first and open the dialer only from the
						// granted callback; the load is consumed either way.
						checkPermission(new PermissionActivity.CheckPermListener() {
							@Override
							public void superPermission() {
								Uri phoneNumber = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_VIEW, phoneNumber);
								startActivity(intent);
							}
						}, R.string.call_phone, "android.permission.CALL_PHONE");
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return super.shouldOverrideUrlLoading(view,url);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				try {
					// The pay scheme is also caught here, for navigations that reach onPageStarted
					// without going through shouldOverrideUrlLoading.
					if (url.startsWith("weixin://wap/pay?")) {//判断是否需要交给微信处理
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onPageStarted(view, url, favicon);
			}
		});
		
		// Honors a BackgroundColor preference from config.xml, with black as fallback if the
		// stored value is missing.
		if (preferences.contains("BackgroundColor")) {
			int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
			// Background of activity:
			appView.getView().setBackgroundColor(backgroundColor);
		}
		
		appView.getView().requestFocusFromTouch();
	}
	
	/**
     * 摄像头/相册等页面返回数据处理
     * @param requestCode
     * @param resultCode
     * @param intent 
     */
 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent intent) {
     // A NEEDREFRESH result reloads the current page with the spinner showing, even when no intent
     // came back.
     if(requestCode==NEEDREFRESH){
    	 String refreshUrl = appView.getUrl();
    	 if(!TextUtils.isEmpty(refreshUrl)){
    		 loading = true;
    		 showFrame();
    		 super.loadUrl(refreshUrl);
    	 }
     }
     if(intent != null){
         // Picker and location results go to their plugins and return early, which skips
         // super.onActivityResult; content-modify results continue through the checks below.
         if(requestCode == ShowOrgAddressSectionPlugin.selectionPlugin){//拉人
        	 ShowOrgAddressSectionPlugin.instance().setResult(intent);
             return;
         }else if(requestCode == GetLocationPlugin.location){//拉地址
            GetLocationPlugin.instance().setLocation(intent);
            return;
         }else if(requestCode == MelmezaWebViewActivity.REQUEST_CODE_CONTENT_MODIFY){
        	ContentModifyPlugin.instance().setContent(intent);
        }
         // A non-cancelled SEND result carries the chosen ids; the payload is the video set or a
         // link bean built from url, title, text and media.
         if(requestCode == SEND && resultCode !=0 ){
        	 ArrayList<String> ids = intent.getStringArrayListExtra("ids");
        	 if(videoSetBean!=null){
        		 send(ids, videoSetBean.toString());
        	 }else {
				 Bean bean=new Bean();
				 bean.set("link",url);
				 bean.set("title",title);
				 bean.set("text",text);
				 bean.set("media",media);

        		 send(ids, bean.toString());
			 }
        	return;
         }
         if(requestCode == ALBUM){
        	ArrayList<String> paths = CameraHelper.getMultiAlbumFilePath(activity,intent);
        	if (!paths.isEmpty()) {
        		PictureAndUpload.getInstance().onSucced(paths.get(0));
        	}
         }
         // Any RESULT_OK with data, whatever the request code, also passes its "result" extra to
         // ZxingPlugin.
         if (resultCode == RESULT_OK) {
        	 ZxingPlugin.instance().setCallBackStr(intent.getStringExtra("result"));
        }
     }
     // Camera results arrive without data, so they are checked outside the intent block and use
     // the path kept by CameraHelper.
     if(requestCode == CameraHelper.RESULT_CODE_FROM_CAMERA){ //相机
    	 if(resultCode == RESULT_OK) {
        	PictureAndUpload.getInstance().onSucced(CameraHelper.getCameraFilePath());
		 }
     }
     super.onActivityResult(requestCode, resultCode, intent);
 }
 
 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) {
	 // While backCheck is set, every key press, not only back, is consumed and handled by
	 // afterBack.
	 if (backCheck) {
		 afterBack();
		 return true;
	 }
	 return super.onKeyDown(keyCode, event);
 }

 @Override
 public boolean dispatchKeyEvent(KeyEvent event) {
	 // On a back key with one specific header title the screen finishes at once; the event is
	 // still passed on afterwards.
	 if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && ((TextView) findViewById(com.melmeza.R.id.title)).getText().equals("客户信息管理")){
		 finish();
	 }
	 return super.dispatchKeyEvent(event);
 }

	public void modifyWebViewTitle(String title) {
		setBarTitle(title);
	}
	
	@Override
	public Object onMessage(String id, Object data) {
		if ("onReceivedError".equals(id)) {
			isError = true;
			Bean bean = JsonUtils.toBean((JSONObject)data);
			try {
				int errorCode=bean.getInt("errorCode");
				// -6 is WebViewClient.ERROR_CONNECT; its description is replaced by a friendlier
				// retry message before the error is shown.
				if(errorCode==-6){//连接到服务器失败
					bean.set("description", "网络请求失败，请重试！");
				}
				onReceivedError(bean.getInt("errorCode"), bean.getStr("description"),bean.getStr("url"));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if("exit".equals(id)){
			finish();
		}else if("onPageFinished".equals(id)){
			// The close button appears only when the page has history to go back through.
			if (appView.canGoBack()) {
		      	exit_btn.setVisibility(View.VISIBLE);
		      }else{
		      	exit_btn.setVisibility(View.GONE);
		      }
			// Pages whose URL contains /openfile get JSConstants.changeTab(1) run 2 s after they
			// finish.
			if(data.toString().contains("/openfile")){
				sswebView.postDelayed(new Runnable() {
					@Override
					public void run() {
						sswebView.loadUrl("javascript:" + JSConstants.changeTab(1));
					}
				},2000);
			}
			String tag="cochatimgbrowser";
			boolean isImgBrowser= data.toString().toLowerCase().contains(tag);
			// The header title is refreshed from the page only when the finished URL equals the
			// requested one and the header is shown.
			if (url != null && url.equals(data) && showHeader) {
				if (sswebView != null) {
					showHeaderTitle(sswebView.getTitle());
				}
			}
			// The url field follows the current page, so later refresh, copy, share and favorite
			// actions use the address shown now.
			url = sswebView.getUrl();
			addImageClickListner();
			return null;
		}else if("onPageStarted".equals(id)) {
			// For pages on the app's own server, every cookie in the jar is also set through
			// document.cookie with a 30-day expiry; the setCookie helper is redefined before each
			// call.
			String setcookies ="function setCookie(name,value) \n" +
					"{ \n" +
					"    var Days = 30; \n" +
					"    var exp = new Date(); \n" +
					"    exp.setTime(exp.getTime() + Days*24*60*60*1000); \n" +
					"    document.cookie = name + \"=\"+ escape (value) + \";expires=\" + exp.toGMTString(); \n" +
					"} ";
			List<Cookie> cookies = RhCookieJar.getInstance().getCookies();
			if (cookies != null && !cookies.isEmpty() && String.valueOf(data).startsWith(ServiceContext.getHttpServer())) {
				for (Cookie cookie : cookies) {
					Log.i(TAG, "loadUrl: " + cookie.name());
					Log.i(TAG, "loadUrl cookie: " + cookie.name() + "; domain=" + cookie.domain());
					evluateJs(setcookies);
					evluateJs("setCookie('"+cookie.name()+"','"+ cookie.value()+"')");
				}
			}
			// UI changes are posted with runOnUiThread before touching the progress bar.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loading = true;
					if(isLinkType()){
						pb.setVisibility(View.GONE);
					}else{
						pb.setProgress(0);
						pb.setVisibility(View.VISIBLE);
					}
				}
			});
		}else if("onProgressChanged".equals(id)){
			// Ignored unless a load is in progress; 80% ends loading and hides the spinner, and
			// 100% reapplies the saved text scale to the new page.
			if(loading && data instanceof Integer){
				final int value=(Integer)data;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pb.setProgress(value);
					    if(value>=80){
					    	pb.setVisibility(View.GONE);
				    		loading = false;
				    		hideFrame();
				    	 }
					    if(value == 100){
					    	if(StringUtils.isNotEmpty(KeyValueMgr.getValue(resize))){
					    		double b = Double.parseDouble(KeyValueMgr.getValue(resize));
					    		setWebviewTextsize(b);
					    	}
					    }
					 }
				});
			}
		}else if("".equals(id)){
		}
		return null;
	}

	/**
	 * True only when the access type extra was exactly "LINK".
	 */
	private boolean isLinkType(){
		return StringUtils.isNotEmpty(accessType) && "LINK".equals(accessType);
	}

	private void chanleBitmap(String imgUrl) {
	}
	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect on the bytes.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Creates the parent folder if needed, then writes the bitmap as JPEG at quality 100; IO
	 * errors are only printed.
	 */
	private void saveImageToGallery(Bitmap mBitmap, File f) {

		File file = f.getParentFile();
		if(!file.exists()){
			file.mkdirs();
		}
		try {
			FileOutputStream fOut = new FileOutputStream(f);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Crops the decor view's drawing cache below the status bar, whose height is taken as the top
	 * of the visible frame, to the display size minus that height.
	 */
	public Bitmap shotScreen1(Activity activity) {
		View view = activity.getWindow().getDecorView();
		view.buildDrawingCache();
		Rect rect = new Rect();
		view.getWindowVisibleDisplayFrame(rect);
		int statusBarHeights = rect.top;
		Display display = activity.getWindowManager().getDefaultDisplay();
		int widths = display.getWidth();
		int heights = display.getHeight();
		view.setDrawingCacheEnabled(true);
		Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache(), 0, statusBarHeights,
				widths, heights - statusBarHeights);
		view.destroyDrawingCache();
		return bmp;
	}
	//判断是否是图片
	private boolean isPicUrl(String url) {
		// Only the .png test lowercases the URL; the other suffixes must already be lowercase to
		// match.
		return url.toLowerCase().endsWith(".png")|| url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".gif");
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		final String errorUrl = preferences.getString("errorUrl", null);
		if (errorUrl != null && !failingUrl.equals(errorUrl) && appView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					appView.showWebPage(errorUrl, false, true, null);
				}
			});
		} else {
			mErrorLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the cached app for appId when there is one; otherwise it looks for an appId query
	 * parameter in url, stores it in appId and looks that up. Example: "page.html?x=1&appId=42"
	 * sets appId to "42". Returns null when neither yields an app.
	 */
	public EMAppDef getEmAppDef(){
		if(StringUtils.isNotEmpty(appId) && AppDefMgr.instance().getAppInCache(appId) != null){
			return AppDefMgr.instance().getAppInCache(appId);
		}
		if(url != null){
			// 从url的查询参数中取appId
			String[] params = url.split("[?]");
			if(params != null && params.length > 1){
				String[] pairs = params[1].split("&");
				for(String pair : pairs){
					String[] keyValue = pair.split("=");
					if(keyValue.length > 1 && keyValue[0].equals("appId")){
						appId = keyValue[1];
						if(StringUtils.isNotEmpty(appId)){
							return AppDefMgr.instance().getAppInCache(appId);
						}
					}
				}
			}
		}
		return null;
	}


	/**
	 * JavaScript, multiple windows (needed by onCreateWindow), file access, no caching and
	 * third-party cookies are enabled; mixed HTTP and HTTPS content is allowed from Lollipop on.
	 */
	private void setConfigs(){
		WebSettings settings = sswebView.getSettings();
		settings.setUserAgentString(createUserAgentString());
		settings.setSupportZoom(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setLoadsImagesAutomatically(true);
		sswebView.requestFocusFromTouch();
		settings.setAllowFileAccess(true);//设置允许访问文件数据
		settings.setJavaScriptEnabled(true);//启用js
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);//设置优先级
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//禁用缓存
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//启用https与http混合模式
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptThirdPartyCookies(sswebView,true);
		cookieManager.setAcceptCookie(true);
		sswebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url,
					  					String userAgent, String contentDisposition,
					  					String mimetype, long contentLength) {
				Log.i(CordovaActivity.TAG, "dev webView下载文件...contentDisposition:"+contentDisposition);
				Log.i(CordovaActivity.TAG, "dev webView下载文件...check here url="+url);
				// Only http and https downloads are handled. The local name is the
				// Content-Disposition name plus the suffix of the URL's last path segment when one
				// is given, otherwise that segment; renameFileName is only logged.
				if(url!=null && url.length()>0 && url.startsWith("http")){
					String webFileName=FileUtils.getWebviewDownloadFileNameByCD(contentDisposition);
					int index = url.lastIndexOf("/");
					String name = url.substring(index + 1);
					String suffix= FileUtils.getSuffixByName(name);
					Log.i(CordovaActivity.TAG, "dev webView下载文件...check here suffix="+suffix);
					String localFileName=name;
					if(StringUtils.isNotEmpty(webFileName)){
						localFileName=webFileName+suffix;
					}
					DownLoadApkUtils downloadUtils = new DownLoadApkUtils(MelmezaWebViewActivity.this);
					Log.i(CordovaActivity.TAG, "dev webView下载文件...check here localFileName="+localFileName);
					String renameFileName=FileUtils.getLocalFileName(url,localFileName);
					Log.i(CordovaActivity.TAG, "dev 测试测试测试 localFileName1="+renameFileName);
					downloadUtils.downloadAPK(url, localFileName);
        		}
            }
        });
	}
	
	/**
	 * With backCheck set it notifies the page through window.rhCallback with the menu event, if
	 * one is named. Otherwise, unless backLevel is 0, it runs the shell command for key code 4
	 * (KEYCODE_BACK), sending an extra one first when the soft keyboard is showing. Errors are
	 * only logged.
	 */
	public void afterBack(){
		try {
			if (backCheck) {
				if (StringUtils.isNotEmpty(eventName)) {
					activity.evluateJs("window.rhCallback('menu:" + eventName + "');");
				}
			} else {
				Runtime runtime = Runtime.getRuntime();
				if (backLevel != 0) {
					if (ScreenUtils.isSoftShowing(activity)) {
						String backCmd2 = "input keyevent 4";
						runtime.exec(backCmd2);
					}
					String backCmd = "input keyevent 4";
					runtime.exec(backCmd);
				}
			}
			if (appView.canGoBack()) {
				exit_btn.setVisibility(View.VISIBLE);
			}else{
				exit_btn.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			EMLog.d(TAG, e.toString());
		}
	}
	
	/**
	 * Asks MenuPlugin to render an empty top menu, resetting whatever the page placed in the
	 * header.
	 */
	private void reSetRightText(){
		Bean bean = new Bean();
		MenuPlugin.instance().renderMenu(activity, bean,  MenuPlugin.Type.TOP, null);
	}

	public void showSaveAlert(){
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
	}
	
	/**
	 * A fixed mobile Chrome-style string ending in the "cochat:android" token, with the device's
	 * release version and name filled in.
	 */
	private String createUserAgentString() {
		return "Mozilla/5.0"
				+ " (Linux; " + DeviceUtils.getReleaseVersion()
				+ "; " + DeviceUtils.getDeviceName() + ")"
				+ " AppleWebKit/537.36" + " (KHTML, like Gecko) Chrome/42.0.2311.135" + " Mobile Safari/537.36" + " cochat:android";

	}
	
	/**
	 * Get the cookies for the current URL.
	 * @return the cookies as a string, using the format "key=value; key=value;"
	 */
	@SuppressWarnings("unused")
	public String getCookies() {
		// Returns null when the web view or its cookie manager is not available; otherwise the
		// cookies for the url field.
		if(appView == null) return null;
		final ICordovaCookieManager cookieMan = appView.getCookieManager();
		if (cookieMan == null) return null;
		return cookieMan.getCookie(this.url);
	}



	@Override
	public void setBarTitle(String title) {
		TextView t = (TextView)findViewById(com.melmeza.R.id.title);
		if(t != null) t.setText(title);
		// Visibility follows titleVisiTag; the null check guards only setText, so the lookup must
		// succeed before the visibility calls.
		if(titleVisiTag){
				t.setVisibility(View.VISIBLE);
			}else{
				t.setVisibility(View.GONE);
			}
	}
	
	@Override
    public void setBarTitle(int resId) {
		TextView t = (TextView)findViewById(com.melmeza.R.id.title);
		if(t != null) t.setText(resId);
    }
	
    /**
	 * 关闭按钮的设置
	 *
	 * @param text
	 * @param listener
	 */
	public void setBarCloseBtn(String text, OnClickListener listener) {
		// Also stores exit_btn for later visibility changes; the text and listener are applied
		// only when present.
		exit_btn = (TextView) findViewById(R.id.exit_btn);
		if (exit_btn != null)
			exit_btn.setText(text);
		if (listener != null)
			exit_btn.setOnClickListener(listener);
	}
	private ImageView right_image;
    private void showFrame() {
    	// Both views are looked up only when showCircleLoading is true, and hideFrame checks the
    	// same flag, so it never touches them unset; the rotation repeats every 700 ms until
    	// cleared.
    	if(showCircleLoading){
    		loading_layout = (LinearLayout) findViewById(R.id.loading_layout);
            circle = (ImageView) findViewById(R.id.circle);
            loading_layout.setVisibility(View.VISIBLE);
            RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator lin=new LinearInterpolator();
            anim.setInterpolator(lin);
            anim.setRepeatCount(-1);
            anim.setDuration(700);
            circle.startAnimation(anim);
    	}
    }

    private void hideFrame() {
    	if(showCircleLoading){
    		loading_layout.setVisibility(View.INVISIBLE);//当进度条消失时,消除加载圈的旋转动画
    		circle.clearAnimation();
    	}
    }
	
	private void send(final List<String> ids,String str){
		// One message per chosen id, sent from the logged-in user; the body is rich text for a
		// link or a videos body when a video set is being forwarded.
		for (String id : ids) {
			final String id1 = IDUtils.getFullId(id, IDUtils.IDType.TYPE_USER);
			final String userFullId = IDUtils.getFullId(EMSessionManager.getLoginInfo().getCode(), IDUtils.IDType.TYPE_USER);
			final EMMessage msg = EMMessage.createSendMessage();
			if(videoSetBean==null) {
				msg.addBody(new RichTextMsgBody(str));
			}else {
				msg.addBody(new VideosMessageBody(str));
			}
			msg.setMsgId(EMMessageUtils.getUniqueMessageId());
			msg.setServerMessageId("");
			msg.setFrom(userFullId);
			msg.setTo(id1);
			EMChatManager.getInstance().saveAndSendMessage(msg,false);
		}
	}
	
	public void setCanBack(boolean issave, int level){
		backCheck = issave;
		backLevel = level;
	}
	
	public void setEventName(String eventName){
		this.eventName = eventName;
	}
	
	public void clearEventName(){
		this.eventName = "";
	}

	/**
	 * A TASK_ID extra sends the current url to that task; otherwise a pending flow-transfer item
	 * is forwarded to the chat picked.
	 */
	class Ssreceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (StringUtils.isNotEmpty(intent.getStringExtra("TASK_ID"))) {
				WorkManager.back_send_to_work(intent.getStringExtra("TASK_ID"), url, MelmezaWebViewActivity.this);
			} else if (FlowTransCreateMsgPlugin.getInstance().getIsTrans()) {
				// the flow item this page handed to the forward picker goes to the chat picked there
				FlowTransCreateMsgPlugin.getInstance().sendFlowMsg(context, intent);
			}
		}
	}
	/**
	 * Pairs ids with names into contact beans only when both lists exist and have equal sizes; the
	 * list stays local to this method.
	 */
	private void getStartUrgeParams(Intent data){
		ArrayList<String> ids = data.getStringArrayListExtra("ids");
		ArrayList<String> names = data.getStringArrayListExtra("names");
		if(ids ==null || names==null){
			return;
		}
		List<Bean> params = new ArrayList<Bean>();
		if(ids.size() == names.size()){
			for(int i = 0; i<ids.size(); i++){
				Bean contact = new Bean();
				contact.set("doneUserCode",ids.get(i));
				contact.set("doneUserName",names.get(i));
				params.add(contact);
			}
		}

	}
	public class JavascriptInterface{
		private Context context = null;
		public JavascriptInterface(Context context) {
			this.context = context;
		}
	}
	/**
	 * Image URLs collected from the current page by addImageClickListner, in document order.
	 */
	private String[] imgs;
	Handler imageClickHandler=new Handler();

	public void imageClick(final String url) {
		String tag="cochatimgbrowser";
		int tagIndex=url.toLowerCase().indexOf(tag);
		final String imgUrl=url.substring(tagIndex+tag.length()+1);
		imageClickHandler.post(new Runnable() {
			@Override
			public void run() {
				if(isLongClick){
					chanleBitmap(imgUrl);
				}else{
					// Opens the viewer at the last matching image, or at index 0 when none
					// matches; both URL extras receive the full list.
					if(imgs==null || imgs.length==0 ){
						return ;
					}
					int index=0;
					for(int j=0;j<imgs.length;j++){
						if(imgUrl.equals(imgs[j])){
							index=j;
						}
					}
					Intent imgViewIntent = new Intent(activity, ImageViewActivity.class);
					imgViewIntent.putExtra("FILE_URL", imgs);
					imgViewIntent.putExtra("SMALL_FILE_URL", imgs);
					imgViewIntent.putExtra("INDEX", index);
					startActivity(imgViewIntent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
		});
	}

	/**
	 * Downloads a web app archive into app storage, switches the current web app path on success
	 * and unpacks the archive into that path; download errors and progress are ignored.
	 */
	public void upgradeWebapp(){
		final String remoteUrl = "https://app-host.example/app/webapp/www.zip";
		final String localFile = StorageHelper.getInstance().getFilePath().getAbsolutePath()+ "/www.zip";
		ShortConnection.download(remoteUrl, new File(localFile), new HttpPostProgressHandler() {
			@Override
			public void onProgress(long arg0) {
			}
			@Override
			public void onSuccess(OutBean arg0) {
				StorageHelper.getInstance().changeWebappPath(false);
				final String outputPath = StorageHelper.getInstance().getCurrentWebappPath().getAbsolutePath();
				ZipEntry entry;
				ZipInputStream zipIs=null;
				BufferedInputStream bIs=null;
				try {
					zipIs = new ZipInputStream(new FileInputStream(localFile));
					bIs=new BufferedInputStream(zipIs);
					// Entries whose canonical path falls outside the output folder are skipped, so
					// every file written lands inside that folder.
					String outputRoot = new File(outputPath).getCanonicalPath() + File.separator;
					while(  (entry = zipIs.getNextEntry()) != null ){
						if(!entry.isDirectory()){
							File Fout = new File(outputPath , entry.getName());
							// 跳过解压目录之外的条目
							if(!Fout.getCanonicalPath().startsWith(outputRoot)){
								continue;
							}
							if(!Fout.exists()){
								(new File(Fout.getParent())).mkdirs();
							}
							// Copies the current entry byte by byte; the buffered stream reads
							// through zipIs, which reports end of stream at the end of each entry.
							FileOutputStream out = new FileOutputStream(Fout);
							BufferedOutputStream bout = new BufferedOutputStream(out);
							int b;
							while((b=bIs.read())!=-1 ) bout.write(b);
							bout.close();
							out.close();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					IOUtils.closeQuietly(bIs);
					IOUtils.closeQuietly(zipIs);
				}
			}

			@Override
			public void onError(OutBean arg0) {
			}
		});
	}

}
