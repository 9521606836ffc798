/*
 * Base activity for the app's screens, holding shared lifecycle, window, navigation and helper
 * logic. onCreate applies the ThemeManager theme, registers the activity with
 * ActivityManager.getInstance() and builds the screen receiver; onDestroy removes it and
 * unregisters every receiver recorded in receiverMap. onResume cancels the delayed handler
 * messages that onPause and the screen receiver queue, may open the gesture unlock screen, clears
 * notifications, uploads log and db files when flags in the stored UPLOAD_BEAN ask for it, and
 * adjusts manual screen brightness. Subclasses get title-bar helpers, user-selector launchers, a
 * shared loading dialog, thread-agnostic toasts, storage-permission-gated startActivity with slide
 * transitions, and openApp routing by ACCESS_URL.
 */
package com.melmeza.cochat.ui.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.helper.ZipHelper;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.IDUtils;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.NetUtils;
import com.melmeza.base.utils.ScreenLightUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.Helper;
import com.melmeza.cochat.ThemeManager;
import com.melmeza.cochat.discovery.APPCenterActivity;
import com.melmeza.cochat.login.activity.LoginBaseActivity;
import com.melmeza.cochat.notify.EMNotifier;
import com.melmeza.cochat.setting.activity.AndyViewPagerActivity;
import com.melmeza.cochat.setting.activity.SplashActivity;
import com.melmeza.cochat.ui.EChatApp;
import com.melmeza.cochat.ui.EchatAppDemoHandler;
import com.melmeza.cochat.utils.ClickUtils;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.DemoHXSDKHelper;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.groups.EMGroup;
import com.melmeza.function.mail.service.MailUtils;
import com.melmeza.function.news.utils.LogUtil;
import com.melmeza.function.services.GroupMember;
import com.melmeza.function.utils.ScreenUtils;
import com.melmeza.function.utils.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import hei.permission.PermissionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 父类
 */
public class BaseActivity extends PermissionActivity {
	public static final String ACTION_ACTIVITY_FINISH = "ACTION_ACTIVITY_FINISH";

	private SystemBarTintManager tintManager;

	/**
	 * Keys are the receivers registered through the registerReceiver(String, BroadcastReceiver...)
	 * overloads below; the Integer value is always 1 and only the key set is read, by onDestroy,
	 * to unregister them. Receivers registered any other way, such as mScreenReceiver, are not
	 * recorded here.
	 */
	protected Map<BroadcastReceiver, Integer> receiverMap = new ConcurrentHashMap<BroadcastReceiver, Integer>();
	/**
	 * Filled from ScreenLightUtils.getLightness in onResume or initLight, and only when auto
	 * brightness is off; onStop writes it back as the brightness when the app has gone to the
	 * background. Stays 0 until one of those reads happens.
	 */
	private int num = 0;// 获取当前亮度和最大亮度
	/**
	 * Multiplier onResume applies to num for its target brightness; with 1 the target equals num,
	 * e.g. num 180 gives 180.
	 */
	public static final float liangdu = (float) 1;// 次最大亮度的(liangdu*100) %
	/**
	 * The following codes are message what-values for the app handlers; this class posts and
	 * removes connectionCode, exit and updateOffTime.
	 */
	public static final int connectionCode = 1;// 是否继续与服务器保持连接的套接字
	public static final int connectionCode2 = 2;// 是否继续与服务器保持连接的套接字
	public static final int connectionLogin = 3;// 是否要重新登录标示码
	public static final int keepAlive = 4;// 是保持连接标示码
	public static final int exit = 79;// 是否退出
	/**
	 * onPause queues this on the global handler with a 200 ms delay and onResume removes it, so
	 * the handler only sees it when no BaseActivity resumes within that window.
	 */
	public static final int updateOffTime = 210;// 更新最后放下标示码

	/**
	 * Created lazily on the UI thread by showLoadingDlg and reused for every later call, so
	 * repeated calls update one dialog instead of stacking new ones.
	 */
	private ProgressDialog _loadingDlg = null;
	/**
	 * 提示框对象
	 */
	protected NotificationManager notificationManager;
	/**
	 * In this class only showLoadingDlg's runnable synchronizes on it; cancelLoadingDlg does not.
	 */
	protected final Object lock = new Object();

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		// Set before any subclass calls setContentView, so the inflated views use the theme
		// ThemeManager currently reports.
		setTheme(ThemeManager.instance().getTheme());

		// 创建一个ScreenBroadcastReceiver，用于在程序中动态的注册广播接收者，这样就不用在AndroidMainfest文件中配置了
		mScreenReceiver = new ScreenBroadcastReceiver();
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Paired with removeActivity in onDestroy.
		ActivityManager.getInstance().addActivity(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Chains two checkPermission calls: write storage is checked first, and only its callback
	 * starts the read storage check, whose callback finally calls listener. The listener therefore
	 * runs only after both inner callbacks have fired.
	 */
	public void checkReadandWriteSDPermiss(final CheckPermListener listener) {
		checkPermission(new CheckPermListener() {
			@Override
			public void superPermission() {
				checkPermission(new CheckPermListener() {
					@Override
					public void superPermission() {

						listener.superPermission();
					}
				}, R.string.READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
			}
		}, R.string.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 进入应用后，取消之前发送的断开连接消息，否则可能会断开连接
		EChatApp.getHandler().removeMessages(connectionCode);
		EChatApp.getHandler().removeMessages(exit);
		MobclickAgent.onResume(this);
		// 友盟使用
		EChatApp.getInstance().getGlobalHandler().removeMessages(updateOffTime);
		// When ScreenUtils.isLock is set the recorded off time is only cleared; otherwise
		// toGesTure decides from the stored OFF_TIME and switch whether to show the unlock screen.
		if (ScreenUtils.isLock) {
			ScreenUtils.clearOffTime();

		} else {
			toGesTure();

		}
		EMNotifier notify = EMNotifier.getInstance(this.getApplicationContext());
		// Every resume of any screen cancels all notifications held by the EMNotifier manager.
		notify.notificationManager.cancelAll();
		// 判断下上传日志标志位，如有则上传
		Bean bean = JsonUtils.toBean(KeyValueMgr.getValue("UPLOAD_BEAN"));
		// The whole upload block needs a network and a non-empty decoded bean. For
		// UPLOAD_LOGS_FLAG 2, each file in the zip log directory whose name contains "log"
		// (case-sensitive) goes to uploadLogs; if none match, or listFiles gives null or an empty
		// array, doUpload(bean) runs once instead. Example: app_log.zip and data.db in the
		// directory gives one uploadLogs call, for app_log.zip.
		if (NetUtils.hasNetwork(this) && !bean.isEmpty()) {
			int uploadFlag = bean.getInt("UPLOAD_LOGS_FLAG");
			if (uploadFlag == 2) {
				File dir = StorageHelper.getInstance().getZipLogPathDir();
				File[] files = dir.listFiles();
				if (files != null && files.length > 0) {
					boolean flag = false;
					for (File file : files) {
						if (file.getName().contains("log")) {
							flag = true;
							ZipHelper.getInstance().uploadLogs(file, bean);
						}
					}
					if (!flag) {
						ZipHelper.getInstance().doUpload(bean);
					}
				} else {
					ZipHelper.getInstance().doUpload(bean);
				}
			}
			// An UPLOAD_DB_FLAG of 2 in the stored bean triggers the upload; otherwise nothing is
			// sent. Files with "db" in their name go through uploadDb, otherwise
			// upLoadFiles(bean) runs.
			if (bean.getInt("UPLOAD_DB_FLAG") == 2) {
				File dir = StorageHelper.getInstance().getZipLogPathDir();
				File[] files = dir.listFiles();
				if (files != null && files.length > 0) {
					boolean flag = false;
					for (File file : files) {
						// The same directory is scanned as for logs, so a file named like
						// dblog.zip matches both loops and is sent by uploadLogs and by uploadDb.
						if (file.getName().contains("db")) {
							flag = true;
							ZipHelper.getInstance().uploadDb(file, bean);
						}
					}
					if (!flag) {
						ZipHelper.getInstance().upLoadFiles(bean);
					}
				} else {
					ZipHelper.getInstance().upLoadFiles(bean);
				}
			}
		}

		// Brightness is only touched in manual mode; with auto brightness on, onResume ends here.
		if (ScreenLightUtils.isAutoBrightness(this)) {
			return;
		}
		// 获取最大亮度
		num = ScreenLightUtils.getLightness(this);
		// Readings below 30 leave brightness alone, e.g. num 25 returns here.
		if (num < 30) {
			return;
		}
		// 获取当前系统亮度
		if (ScreenLightUtils.getScreenBrightness(this) == liangdu) {
			return;
		}
		// 设置当前亮度
		ScreenLightUtils.setScreenBrightness(this, (int) (num * liangdu));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MiPushClient.enablePush(this);
		// Delayed 200 ms so that a following onResume, in this or the next screen, can remove it
		// first.
		EChatApp.getInstance().getGlobalHandler().sendEmptyMessageDelayed(updateOffTime, 200);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (ScreenLightUtils.isAutoBrightness(this)) {
			return;
		}
		// Restores the reading saved in num only when isBackground reports the process as not
		// foreground, so switching between the app's own screens does not change brightness.
		if (isBackground(this)) {
			ScreenLightUtils.setScreenBrightness(this, num);
		}
	}

	@Override
	protected void onDestroy() {
		// cancelLoadingDlg returns at once when isFinishing() is true, so this call only cancels
		// the dialog when the activity is destroyed without finish, for example by a configuration
		// change.
		cancelLoadingDlg();
		super.onDestroy();
		ActivityManager.getInstance().removeActivity(this);
		// 取消注册
		for (BroadcastReceiver br : receiverMap.keySet()) {
			// Any exception, such as for a receiver already unregistered elsewhere, is dropped so
			// the remaining receivers are still unregistered.
			try {
				super.unregisterReceiver(br);
			} catch (Exception e) {
			}
		}
		receiverMap.clear();
	}

	public void setBarTitle(String title) {
		// Looks the view up through com.melmeza.R rather than this module's R; layouts without
		// that id are left unchanged.
		TextView tv = (TextView) findViewById(com.melmeza.R.id.title);
		if (tv != null) {
			tv.setText(title);
		}
	}

	public void setBarTitle(int id) {
		TextView tv = (TextView) findViewById(com.melmeza.R.id.title);

		if (tv != null) {
			tv.setText(id);
		}
	}

	/**
	 * Expects right_image to be in the same layout as right_text, since only the text view is
	 * checked for null; shows the text and hides the image. A null listener keeps whatever
	 * listener was set before.
	 */
	public void setBarRightText(String text, View.OnClickListener listener) {
		TextView tvRightText = (TextView) findViewById(R.id.right_text);
		ImageView imgRight = (ImageView) findViewById(R.id.right_image);
		if (tvRightText != null) {
			tvRightText.setText(text);
			imgRight.setVisibility(View.GONE);
			tvRightText.setVisibility(View.VISIBLE);
			if (listener != null) {
				tvRightText.setOnClickListener(listener);
			}
		}
	}

	public void setBarRightText(int id, View.OnClickListener listener) {
		TextView tvRightText = (TextView) findViewById(R.id.right_text);
		ImageView imgRight = (ImageView) findViewById(R.id.right_image);
		if (tvRightText != null) {
			tvRightText.setText(id);
			imgRight.setVisibility(View.GONE);
			tvRightText.setVisibility(View.VISIBLE);
			if (listener != null) {
				tvRightText.setOnClickListener(listener);
			}
		}
	}

	/**
	 * Mirror of setBarRightText: shows the image and hides the text, expecting both views in the
	 * layout.
	 */
	public void setBarRightDrawable(Drawable drawable, View.OnClickListener listener) {
		ImageView imgRight = (ImageView) findViewById(R.id.right_image);
		TextView tvRightText = (TextView) findViewById(R.id.right_text);
		if (imgRight != null) {
			imgRight.setImageDrawable(drawable);
			tvRightText.setVisibility(View.GONE);
			imgRight.setVisibility(View.VISIBLE);
			if (listener != null) {
				imgRight.setOnClickListener(listener);
			}
		}
	}

	public void setBarRightDrawable(int id, View.OnClickListener listener) {
		ImageView imgRight = (ImageView) findViewById(R.id.right_image);
		TextView tvRightText = (TextView) findViewById(R.id.right_text);
		if (imgRight != null) {
			imgRight.setImageResource(id);
			tvRightText.setVisibility(View.GONE);
			imgRight.setVisibility(View.VISIBLE);
			if (listener != null) {
				imgRight.setOnClickListener(listener);
			}
		}
	}

	/**
	 * Hides both right-side views; needs right_text whenever right_image exists.
	 */
	public void hideBarRight() {
		ImageView imgRight = (ImageView) findViewById(R.id.right_image);
		TextView tvRightText = (TextView) findViewById(R.id.right_text);
		if (imgRight != null) {
			tvRightText.setVisibility(View.GONE);
			imgRight.setVisibility(View.GONE);
		}
	}

	/**
	 * 创建讨论组跳转
	 */
	public void toUserSelectActivity(List<String> userBeans, int RESULT_CODE_GROUP_ADDUSER) {
		// userBeans are joined with commas into disabledIds, e.g. ["a","b","c"] gives "a,b,c" and
		// an empty list gives "". The int parameter is used as the request code for
		// onActivityResult.
		Intent intent = new Intent(this, UserSelectorActivity.class);
		String disableIds = "";
		for (String userBean : userBeans) {
			if (!TextUtils.isEmpty(disableIds)) {
				disableIds += ",";
			}
			disableIds += userBean;
		}
		intent.putExtra("DISPLAY_TYPE", 1);
		intent.putExtra("disabledIds", disableIds);
		intent.putExtra("showme", "1");
		intent.putExtra("title", getString(com.melmeza.base.R.string.choose_please));
		intent.putExtra("isShowNewOrg", true);
		intent.putExtra("invite", 2);
		intent.putExtra("email", true);
		intent.putExtra("isShowTag", false);
		startActivityForResult(intent, RESULT_CODE_GROUP_ADDUSER);
	}

	/**
	 * 讨论组添加用户
	 */
	public void toAddUserActivity2(List<Bean> beans, int resultcode) {
		Intent intent = new Intent(this, UserSelectorActivity.class);
		intent.putExtra("DISPLAY_TYPE", 1);
		// dataIds and dataNames stay index-aligned: position i in both comes from the same bean's
		// FROM_PERSON and FROM_PERSON__NAME.
		ArrayList<String> dataIds = new ArrayList<String>();
		ArrayList<String> dataNames = new ArrayList<String>();
		for (Bean bean : beans) {
			dataIds.add(bean.getStr("FROM_PERSON"));
			dataNames.add(bean.getStr("FROM_PERSON__NAME"));
		}
		intent.putStringArrayListExtra("dataIds", dataIds);
		intent.putStringArrayListExtra("dataNames", dataNames);
		intent.putExtra("showme", "1");
		intent.putExtra("title", getString(com.melmeza.base.R.string.choose_please));
		intent.putExtra("isShowNewOrg", true);
		intent.putExtra("invite", 2);
		intent.putExtra("email", true);
		intent.putExtra("isShowTag", false);
		startActivityForResult(intent, resultcode);
	}

	/**
	 * 讨论组选择成员
	 */
	public void toChooseGroupPersion(EMGroup group, int result, List<String> selectedIds, List<String> disabledIds,
									 int maxChoose) {
		Intent intent = new Intent(this, UserSelectorActivity.class);
		intent.putExtra("DISPLAY_TYPE", 1);
		// The selectable list is limited to the group's members, index-aligned by code and name,
		// while selectedIds and disabledIds are joined by Lang.arrayJoin and maxChoose caps the
		// selection.
		ArrayList<String> dataIds = new ArrayList<String>();
		ArrayList<String> dataNames = new ArrayList<String>();
		List<GroupMember> members = group.getMembers();
		for (GroupMember member : members) {
			dataIds.add(member.getCode());
			dataNames.add(member.getName());
		}
		intent.putStringArrayListExtra("dataIds", dataIds);
		intent.putStringArrayListExtra("dataNames", dataNames);
		intent.putExtra("selectIds", Lang.arrayJoin(selectedIds));
		intent.putExtra("disabledIds", Lang.arrayJoin(disabledIds));
		intent.putExtra("maxChoosePersion", maxChoose);
		startActivityForResult(intent, result);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates the layout itself so the root view is available for setFitsSystemWindows after
		// it is attached.
		View view = View.inflate(this, layoutResID, null);
		super.setContentView(view);
		view.setFitsSystemWindows(true);
		// Splash and chartlet screens get a transparent status bar; every other screen gets a
		// coloured one, and from Android 6.0 a white bar with the light-mode flag from Helper.
		if (this instanceof SplashActivity || this instanceof SelectChartletActivity) {
			view.setFitsSystemWindows(true);

			StatusBarUtil.setTransparent(this);
		} else {
			//修改状态栏颜色
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				StatusBarUtil.setColor(this, R.color.gray_dividing);
			} else {
				int flag = Helper.statusBarLightMode(this);
				Helper.statusBarLightMode(this, flag);
				//android6.0以后可以更改状态栏颜色
				Window window = getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				//设置状态栏颜色，跟着导航栏一起变化
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.parseColor("#FFFFFF"));
			}
		}
	}

	/**
	 * Acts only for a logged-in user with a non-empty stored OFF_TIME and gesture switch value
	 * "1"; it clears the off time before opening UnlockGestureActivity with back disabled. Any
	 * exception in these steps is caught and ignored, leaving the current screen as it is.
	 */
	public void toGesTure() {
		if (!DemoHXSDKHelper.getInstance().isLogined()) {
		} else {
			try {
				String os = KeyValueMgr.getValue("OFF_TIME");
				long curTimeLong = System.currentTimeMillis();
				if (StringUtils.isNotEmpty(os)) {
					String switchs = KeyValueMgr.getValue(KeyValueMgr.switch_shoushi_mima);
					if (StringUtils.isNotEmpty(switchs) & switchs.equals("1")) {
						Bundle isres = new Bundle();
						isres.putString(UnlockGestureActivity.ACTION_go, UnlockGestureActivity.close);
						Intent intent2 = new Intent(this, UnlockGestureActivity.class);
						intent2.putExtras(isres);
						intent2.putExtra("DISABLE_BACK", true);
						intent2.putExtra("HINTSTR", getString(com.melmeza.base.R.string.qingshuruyanzhengmima));
						intent2.putExtra("HAVENODATA", false);
						ScreenUtils.clearOffTime();

						this.startActivity(intent2);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Built in onCreate but registered only when startScreenBroadcastReceiver is called; it is not
	 * in receiverMap, so stopScreenStateUpdate is the only place that unregisters it.
	 */
	private ScreenBroadcastReceiver mScreenReceiver;

	/**
	 * 自定义BroadcastReceiver广播接收者，用户监听手机屏幕状态改变，监听窗体跳转发出的广播
	 *
	 */
	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Overwritten on each onReceive with the current intent's action.
		 */
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {

			action = intent.getAction();
			// Handles an event only when isApplicationBroughtToBackground returns true, meaning
			// the top task's activity belongs to this package, or when the action is
			// CLOSE_SYSTEM_DIALOGS.
			if (isApplicationBroughtToBackground(BaseActivity.this)
					|| Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				if (Intent.ACTION_SCREEN_ON.equals(action)) {
					// 亮屏时不处理
				} else if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
					// 屏幕锁屏时触发的动作,home键以及一些取消动作，都触发的是CLOSE_SYSTEM_DIALOGS
					ScreenUtils.updateOffTime();
					EchatAppDemoHandler handler = EChatApp.getHandler();
					// Screen off or leaving via system dialogs schedules connectionCode and exit
					// on the app handler EChatApp.howlongtofinish (2 minutes) later. onResume removes both, so
					// coming back within two minutes keeps the connection.
					handler.sendEmptyMessageDelayed(connectionCode, EChatApp.howlongtofinish);
					handler.sendEmptyMessageDelayed(exit, EChatApp.howlongtofinish);
				} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
					// 屏幕解锁完成
					Log.d("ok", "---->屏幕解锁完成");
					// After unlock, the gesture check runs only if the process is foreground;
					// otherwise nothing happens.
					if (isBackground(BaseActivity.this)) {
						// 停止室内监听和当前位置采集 不在这里执行
					} else {
						// 屏幕解锁完成后，判断是否开启了手势密码，有则开启
						toGesTure();
						ScreenUtils.clearOffTime();
					}
				}
			}
		}
	}

	/**
	 * 启动屏幕广播
	 */
	public void startScreenBroadcastReceiver() {
		// 创建IntentFilter，注册接收屏幕状态更新的广播
		IntentFilter filter = new IntentFilter();
		// Only screen-off and user-present actions are in this filter.
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mScreenReceiver, filter);
	}

	/**
	 * 停止屏幕广播
	 */
	public void stopScreenStateUpdate() {
		// Must follow startScreenBroadcastReceiver; Android throws IllegalArgumentException for a
		// receiver that is not registered.
		unregisterReceiver(mScreenReceiver);
	}

	@Override
	public Resources getResources() {
		// Once the activity is finishing, the application context's Resources are used instead.
		// Every call resets the configuration to Configuration defaults, font scale 1 among them,
		// so the system font-size setting does not scale text.
		Resources res = null;
		// 如果Activity已经finish，则使用全局的Resources避免复杂的异常
		if (!isFinishing()) {
			res = super.getResources();
		}
		if (res == null) {
			res = EChatApp.applicationContext.getResources();
		}
		Configuration configuration = new Configuration();
		configuration.setToDefaults();
		res.updateConfiguration(configuration, res.getDisplayMetrics());
		return res;
	}

	/**
	 * 初始化屏幕亮度
	 */
	protected void initLight() {
		// Same steps as in onResume, but targets 90% of the reading: num 200 gives 180 and nothing
		// changes if the brightness is already 180. onResume runs afterwards and applies its own
		// num*liangdu target when its checks pass.
		if (ScreenLightUtils.isAutoBrightness(this)) {
			return;
		}
		num = ScreenLightUtils.getLightness(this);
		if (num < 30) {
			return;
		}
		if (ScreenLightUtils.getScreenBrightness(this) == (int) (num * 0.9)) {
			return;
		}
		ScreenLightUtils.setScreenBrightness(this, (int) (num * 0.9));
	}

	/**
	 * 判断程序是否在后台
	 */
	public static boolean isBackground(Context context) {
		// Finds the process named after the package; true when its importance is anything but
		// IMPORTANCE_FOREGROUND, so a visible but not foreground process counts as background. A
		// null list or no matching process gives false.
		android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<android.app.ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
		if (runningAppProcesses != null) {
			for (android.app.ActivityManager.RunningAppProcessInfo appProcessInfo : runningAppProcesses) {
				if (appProcessInfo.processName.equals(context.getPackageName())) {
					EMLog.i(context.getPackageName(),
							"此appimportace =" + appProcessInfo.importance + ",context.getClass().getName()=" + context
									.getClass().getName());
					if (appProcessInfo.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						EMLog.i(context.getPackageName(), "处于后台" + appProcessInfo.processName);
						return true;
					} else {
						EMLog.i(context.getPackageName(), "处于前台" + appProcessInfo.processName);
						return false;
					}
				}
			}
		}
		return false;
	}

	public static boolean isApplicationBroughtToBackground(Context applicationContext) {
		android.app.ActivityManager am = (android.app.ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Returns true when the top activity of the first task from getRunningTasks(1) belongs to
		// this package, and false otherwise or for an empty list.
		List<android.app.ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (topActivity.getPackageName().equals(applicationContext.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On a finger down outside the focused EditText the soft keyboard is hidden, then the
		// normal dispatch runs. For all other actions the window gets the event first and
		// onTouchEvent only if the window did not consume it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			//获得当前得到焦点的View
			View view = getCurrentFocus();
			if (isShouldHideInput(view, event)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(event);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// onTouchEvent swallows IllegalArgumentException and always returns false.
		try {// 避免特殊情况下出现异字异常
			super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
		}
		return false;
	}

	/**
	 * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		// True only for an EditText when the touch lies outside its window rectangle, with edges
		// counted as outside. Example: left 20, top 100, width 300, height 50 spans
		// (20,100)-(320,150); a tap at (200,300) gives true, a tap at (200,120) gives false.
		if (v != null && v instanceof EditText) {
			int[] leftTop = { 0, 0 };
			//获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
		}
		return false;
	}

	/**
	 * Goes through the overridden finish, so the slide-right animation plays.
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * The id is expanded by IDUtils.getFullId with the type, and the type is also converted to the
	 * int chat type ChatActivity reads.
	 */
	public void startChat(String id, String name, IDUtils.IDType type) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("id", IDUtils.getFullId(id, type));
		intent.putExtra("name", name);
		int chatType = IDUtils.toCommonType(type);
		intent.putExtra("type", chatType);
		startActivity(intent);
	}

	/**
	 * Same as the three-argument version, plus a contentId extra.
	 */
	public void startChat(String contentId, String id, String name, IDUtils.IDType type) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("contentId", contentId);
		intent.putExtra("id", IDUtils.getFullId(id, type));
		intent.putExtra("name", name);
		int chatType = IDUtils.toCommonType(type);
		intent.putExtra("type", chatType);
		startActivity(intent);
	}

	/**
	 * Same as the three-argument version, plus the backTag as the ChatCome extra.
	 */
	public void startChat(String id, String name, IDUtils.IDType type, int backTag) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("id", IDUtils.getFullId(id, type));
		intent.putExtra("name", name);
		intent.putExtra("ChatCome", backTag);
		int chatType = IDUtils.toCommonType(type);
		intent.putExtra("type", chatType);
		startActivity(intent);
	}

	public void showLoadingDlg() {
		showLoadingDlg("");
	}

	/**
	 * Skipped once finishing. A null or empty msg shows the please_wait string; the dialog can be
	 * dismissed with back, and show() is called only when it is not already showing.
	 */
	public void showLoadingDlg(final String msg) {
		if (isFinishing()) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (_loadingDlg == null) {
						_loadingDlg = new ProgressDialog(BaseActivity.this);
						_loadingDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						_loadingDlg.setIcon(R.drawable.ajax_loader);
						_loadingDlg.setCancelable(true);
					}
					if (StringUtils.isNotEmpty(msg)) {
						_loadingDlg.setMessage(msg);
					} else {
						_loadingDlg.setMessage(getResources().getString(com.melmeza.base.R.string.please_wait));
					}
					if (!_loadingDlg.isShowing()) {
						_loadingDlg.show();
					}
				}
			}
		});
	}

	/**
	 * Posted to the UI thread; cancel() keeps the dialog object so showLoadingDlg reuses it.
	 */
	public void cancelLoadingDlg() {
		try {
			if (isFinishing()) {
				return;
			}
			runOnUiThread(new Runnable() {
				public void run() {
					if (_loadingDlg != null && _loadingDlg.isShowing()) {
						_loadingDlg.cancel();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted through runOnUiThread so worker-thread callbacks can call it; any exception is
	 * dropped.
	 */
	public void showLongMsg(final String msg) {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					ToastUtils.longMsg(msg);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Same as showLongMsg, with a short toast.
	 */
	public void showShortMsg(final String msg) {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					ToastUtils.shortMsg(msg);
				}
			});
		} catch (Exception e) {
		}
	}



	@Override
	public void startActivity(final Intent intent) {

		// Splash, login and view-pager screens start directly; any other screen launches only
		// inside the storage permission callback, so nothing starts until both permission
		// callbacks fire. BaseActivity.super is called so the launch does not re-enter this
		// override.
		if (this instanceof SplashActivity || this instanceof LoginBaseActivity || this instanceof AndyViewPagerActivity) {
			super.startActivity(intent);
			overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
		} else {
			checkReadandWriteSDPermiss(new CheckPermListener() {
				@Override
				public void superPermission() {
					BaseActivity.super.startActivity(intent);
					overridePendingTransition(R.anim.translate_to_left, R.anim.translate_to_left_hide);
				}
			});
		}

	}

	/**
	 * Same permission gate for every screen, with animations turned off.
	 */
	public void startActivityNoTransition(final Intent intent) {
		checkReadandWriteSDPermiss(new CheckPermListener() {
			@Override
			public void superPermission() {
				BaseActivity.super.startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish slides right; finishNoTransition skips the animation.
		overridePendingTransition(R.anim.translate_to_right, R.anim.translate_to_right_hide);
	}

	public void finishNoTransition() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * 打开application
	 */
	public void openApp(Bean appBean) {
		if (appBean.getStr("ACCESS_URL").contains("Employee")) {
			if (TextUtils.isEmpty(EMSessionManager.getLoginInfo().getStr("EMP_CODE")) && StringUtils
					.isEmpty(MainActivity.EMP_CODE)) {
				Toast.makeText(this, "您没有此权限!", Toast.LENGTH_SHORT).show();
			} else {
				WebviewParam param = new WebviewParam();
				param.hideHeader = true;
				param.url = ServiceContext.getHttpServer() + "mobileEmployee/index.html" + "#/?EMP_CODE=" + MainActivity.EMP_CODE;
				OpenUrlUtils.open(this, param);
			}
		} else if (appBean.getStr("APP_CODE").equals("NC_REPORT")) {
			openUrl(appBean);
		} else if (appBean.getStr("ACCESS_URL").contains("/app/mail")) {
			// A true result from ClickUtils.doubleClickCheck(1000) drops the tap, here and in the
			// next two branches.
			if (ClickUtils.doubleClickCheck(1000)) {
				return;
			}
			//腾讯企业邮箱
			getMailUrlAndGo();
		} else if (appBean.getStr("ACCESS_URL").contains("/app/oa_videocalls")) {
			if (ClickUtils.doubleClickCheck(1000)) {
				return;
			}
			startVideoCalls();
		} else if (appBean.getStr("ACCESS_URL").contains("/app/appcenter")) {
			if (ClickUtils.doubleClickCheck(1000)) {
				return;
			}
			startActivity(new Intent(this, APPCenterActivity.class).putExtra("title", "添加应用"));
		} else {
			openUrl(appBean);
		}
	}

	/**
	 * An empty ACCESS_URL does nothing, and "#" shows a toast saying the page is not ready; any
	 * other value opens through the SSO web view.
	 */
	protected void openUrl(Bean appBean) {
		if (appBean.isNotEmpty("ACCESS_URL")) {
			if (appBean.equals("ACCESS_URL", "#")) {
				ToastUtils.shortMsg("建设中");
			} else {
				WebviewParam param = WebviewParam.toParam2(appBean);
				OpenUrlUtils.openInSso(this, param);
			}
		}
	}

	private void getMailUrlAndGo() {
		// Both callbacks cancel the dialog and switch to the UI thread for toasts and navigation.
		// Success opens EMAIL_LOGIN_URL as a LINK page; a null bean or empty URL shows the failure
		// toast.
		showLoadingDlg("");
		MailUtils.getTencentEmailH5Url(EMSessionManager.getUserMail(), new CmdCallback() {
			@Override
			public void onSuccess(final OutBean outBean) {
				cancelLoadingDlg();
				LogUtil.i("MailUrl", "getTencentEmailH5Url() onSuccess outBean.json:" + JsonUtils.toJson(outBean));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (outBean != null) {
							String loginUrl = outBean.getStr("EMAIL_LOGIN_URL");
							if (StringUtils.isNotEmpty(loginUrl)) {
								OpenUrlUtils.open(BaseActivity.this,
										WebviewParam.toParam("", loginUrl, "LINK"));
							} else {
								ToastUtils.shortMsg("获取企业邮地址失败");
							}
						} else {
							ToastUtils.shortMsg("获取企业邮地址失败");
						}

					}
				});
			}

			@Override
			public void onError(OutBean outBean) {
				LogUtil.i("MailUrl", "getTencentEmailH5Url() onError outBean.json:" + JsonUtils.toJson(outBean));
				cancelLoadingDlg();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.shortMsg("获取企业邮地址失败");
					}
				});
			}
		});
	}

	private void startVideoCalls() {
		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("xylink://joinMeeting"));
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		boolean isValid = !list.isEmpty();
		if (isValid) {
			startActivity(intent);
		} else {
			com.melmeza.base.utils.Toast.makeText(this, "请安装小鱼易连APP~", 2000).show();
		}
	}

	protected void registerReceiver(String action, BroadcastReceiver receiver) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(action);
		// From Android 13 the receiver is registered as not exported, so only broadcasts from this
		// app reach it; it is then recorded in receiverMap for onDestroy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			super.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			super.registerReceiver(receiver, intentFilter);
		}
		receiverMap.put(receiver, 1);
	}

	protected void registerReceiver(String action, BroadcastReceiver receiver, int priority) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(action);
		// Priority only affects delivery order for ordered broadcasts; registration and recording
		// are the same as the overload above.
		intentFilter.setPriority(priority);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			super.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			super.registerReceiver(receiver, intentFilter);
		}
		receiverMap.put(receiver, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Clears the recorded off time on every result, as onResume does when ScreenUtils.isLock
		// is set.
		ScreenUtils.clearOffTime();
	}

	public String getPhotoFileName() {
		// A new UUID each call keeps names distinct, e.g. onebuild_<uuid>.jpg.
		return "onebuild_" + Lang.getUUID() + ".jpg";
	}

	/**
	 *  挖孔屏全屏， 刘海屏全屏， 解决级别 28
 	 */
	public void setFullScreenWindowLayout(Window window) {
		// Android 9 and later only: content is laid out under a transparent status bar and into
		// short-edge display cutouts; on earlier versions the window is left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			View decorView = window.getDecorView();
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			decorView.setSystemUiVisibility(option);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.setAttributes(lp);
		}
	}
}
