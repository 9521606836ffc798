/*
 * Shows the app's published Android packages and lets the user download and install the newest
 * one. Each resume asks the server for the package list and stores the raw reply. It then sorts
 * the list newest first and fills the current-version header plus up to two history rows, and the
 * top entry becomes versionBean, the source of the download URL. A download reports progress
 * through a throttled broadcast that this activity's own receiver turns into progress-bar updates.
 * The static isLoading and Loading_Percent values outlive any one instance, so a screen reopened
 * during a download redraws the bar instead of the button.
 */
package com.melmeza.cochat.user.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.R;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.helper.StorageHelper;
import com.melmeza.base.http.HttpPostProgressHandler;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.friends.fragment.MYcollections;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.cochat.widget.RoundProgressBar;
import com.melmeza.function.dis.RedFlagEventMgr;

import java.io.File;
import java.util.Comparator;
import java.util.List;

public class AppVersionActivity extends BaseActivity {
	private RoundProgressBar roundProgressBar;
	Button Upgrade;
	private Bean versionBean = null;
	/**
	 * Set by first() when the newest listed version string exactly equals the installed one; the
	 * upgrade click handler then only shows a toast and returns.
	 */
	private boolean isnew = false;
	/**
	 * Static so they survive the activity being closed and reopened while a download keeps
	 * running; isLoading is set true on every progress callback and false on success or error.
	 */
	private static boolean isLoading  = false;
	private static long Loading_Percent = 0l;
	/**
	 * Action string shared by the broadcasts sent from onProgress and the receiver registered in
	 * onCreate; both sides must use the same value or progress never arrives.
	 */
	private String progressChange = "progressChange";
	private RelativeLayout versionHistoryContainer;
	private LinearLayout llVersionAnimation;
	private ImageView ivPutin;
	
	/**
	 * Starts true, matching the putin_down arrow set in onCreate; each tap on the history
	 * container flips it and plays the matching close or open animation.
	 */
	private boolean isOpen = true;
	/*下载进度广播接收者 刷新进度显示*/
	private BroadcastReceiver broadcastRedfalgEvent = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "ssss" extra key must match the one written in onProgress; a broadcast without
			// it reads as 0.
			final long percent = intent.getLongExtra("ssss", 0l);
			if( roundProgressBar.getVisibility() == View.VISIBLE ){
				roundProgressBar.setProgress((int) percent);
			}
			// When the bar is hidden, the update is posted to the UI thread through
			// setProgressChange, which decides whether to show the bar or bring back the button.
			if( roundProgressBar.getVisibility() == View.GONE ){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setProgressChange((int)percent);
					}
				});
			}
			// Kept so first() and onResume can redraw the last known percent after the screen is
			// rebuilt.
			Loading_Percent = percent;
		}
	};

	/**
	 * Shows the bar at the given percent only while the activity is alive and no download is
	 * flagged as running; otherwise it hides the bar and shows the upgrade button.
	 */
	private void setProgressChange( int prencent ){
		if( !isFinishing() && !isLoading ){
			roundProgressBar.setVisibility(View.VISIBLE);
			roundProgressBar.setProgress(prencent);
		}else{
			roundProgressBar.setVisibility(View.GONE);
			Upgrade.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.melmeza.echat.R.layout.activity_app_version);
		setBarTitle(getString(R.string.update_version));
		roundProgressBar = (RoundProgressBar) findViewById(com.melmeza.echat.R.id.roundProgressBar);
		Upgrade = (Button) findViewById(com.melmeza.echat.R.id.Upgrade);
		versionHistoryContainer = (RelativeLayout) findViewById(com.melmeza.echat.R.id.version_history_container);
		llVersionAnimation = (LinearLayout) findViewById(com.melmeza.echat.R.id.ll_version_animation);
		ivPutin = (ImageView) findViewById(com.melmeza.echat.R.id.iv_putin);
		ivPutin.setImageResource(com.melmeza.echat.R.drawable.putin_down);
		versionHistoryContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if( isOpen ){
					isOpen = false;
					Animation animation = AnimationUtils.loadAnimation(AppVersionActivity.this, com.melmeza.echat.R.anim.app_version_scale_close);
					llVersionAnimation.startAnimation(animation);
					ivPutin.setImageResource(com.melmeza.echat.R.drawable.putin_up);
				}else{
					isOpen = true;
					Animation animation = AnimationUtils.loadAnimation(AppVersionActivity.this, com.melmeza.echat.R.anim.app_version_scale_open);
					llVersionAnimation.startAnimation(animation);
					ivPutin.setImageResource(com.melmeza.echat.R.drawable.putin_down);
				}
			}
		});
		// Registered here and removed in onDestroy, so progress broadcasts reach this instance
		// only while it exists.
		registerReceiver(progressChange, broadcastRedfalgEvent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering, for example when the receiver was never registered, is
		// swallowed so teardown always completes.
		try {
			unregisterReceiver(broadcastRedfalgEvent);
		} catch ( Exception e ) {
		}
	}

	/**
	 * Minimum gap in milliseconds between progress broadcasts; lastClickTime holds the time the
	 * last one was sent.
	 */
	public static final int MIN_CLICK_DELAY_TIME = 1000;
	private long lastClickTime = 0;
	View.OnClickListener upgradeClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			if(isnew){
				ToastUtils.shortMsg("已是最新版本");
				return;
			}
			// The button is swapped for a progress bar starting at 0 before the URL is even
			// chosen.
			Upgrade.setVisibility(View.GONE);
			roundProgressBar.setVisibility(View.VISIBLE);
			roundProgressBar.setProgress(0);
			String sUrl = "";
			if(versionBean != null){
				sUrl = versionBean.getStr("PKG_URL");
			}
			//如果服务器移除了版本安装包下载地址，则自动用默认升级路径下载
			if(sUrl==null||sUrl.length()==0){
				sUrl  = ServiceContext.getHttpServer();
				if(!sUrl.endsWith("/")){
					sUrl += "/";
				}
				sUrl += "app/install/cochat.apk";
			}
			
			/*
			 * 根据URL地址进行判断，如果地址是以apk 结尾的，走下载逻辑
			 * 如果不是以apk结尾的，用H5页面来打开这个地址
			 */
			if(!sUrl.endsWith(".apk"))
			{
				//不是以.apk 结尾的按链接方式调用
				WebviewParam param = new WebviewParam();
				param.appId = "";
				param.type = CommTypeUtils.NULL;
				param.url = sUrl;
				param.appName = AppVersionActivity.this.getString(R.string.verify_page_name);
				OpenUrlUtils.open(AppVersionActivity.this, param);
				return;
			}

			// Every download writes to the same cochat.apk in the app storage directory, replacing
			// any earlier copy.
			final String localFile = StorageHelper.getInstance().getFilePath().getAbsolutePath() + "/cochat.apk";
			
			ShortConnection.download(sUrl, new File(localFile), new HttpPostProgressHandler() { 
				
				@Override 
				public void onProgress(long percent) {
					isLoading  = true;
					// The first callback always broadcasts because lastClickTime starts at 0.
					// After that, at most one broadcast per second goes out: callbacks 0.4 s and
					// 0.9 s after a broadcast are dropped, and one at 1.1 s is sent.
					long currentTime = System.currentTimeMillis();
					if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
						EMLog.i("progress", percent+"");
						Intent intent = new Intent();
						intent.putExtra("ssss", percent);
						intent.setAction(progressChange);
						sendBroadcast(intent);
						
						lastClickTime = currentTime;
					}
					if( lastClickTime == 0 ){
						lastClickTime = currentTime;
					}
					
				}
				
				@Override
				public void onSuccess(OutBean outBean) {
					// View changes are posted with runOnUiThread, while the isLoading reset and
					// the install launch run directly inside the callback.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							roundProgressBar.setVisibility(View.GONE);
							Upgrade.setVisibility(View.VISIBLE);
							//隐藏更新按钮红点
							RedFlagEventMgr.instance().delete("settings",RedFlagEventMgr.VERSION_CODE);
						}
					});
					isLoading = false;
					// Standard APK MIME type, so the view intent is resolved by the system package
					// installer.
					String type = "application/vnd.android.package-archive";// 文件格式
					File app = new File(localFile);
					Intent intent = CreateIntent.getViewIntent(type, app);
					startActivity(intent);

				}
				
				@Override
				public void onError(OutBean outBean) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							isLoading = false;
							roundProgressBar.setVisibility(View.GONE);
							Upgrade.setVisibility(View.VISIBLE);
							ToastUtils.shortMsg("网络中断,请检查您的网络后重新下载");
						}
					});
					
				}
			});
			
		}
		
				
	};	
	/**
	 * Fills the current-version header from the newest entry, joining PKG_VERSION and PKG_SIZE
	 * with tabs and a comma, and sets up the action button. isnew uses exact string equality with
	 * DeviceUtils.getVersion() rather than compareVersion, so "2.3" and "2.3.0" count as
	 * different. While a download runs, the button is left as is and the bar is redrawn from
	 * Loading_Percent instead.
	 */
	private void first(Bean bean) {
		// 版本
		TextView version = (TextView) findViewById(com.melmeza.echat.R.id.bumen_me_first);
		
		version.setText(String.format("版本\t%s\t,\t%s", bean.getStr("PKG_VERSION"), bean.getStr("PKG_SIZE")));
		// 时间
		TextView time = (TextView) findViewById(com.melmeza.echat.R.id.bumen_me2_first);
		time.setText(bean.getStr("PUB_TIME"));
		// 详细
		TextView app_version_detil = (TextView) findViewById(com.melmeza.echat.R.id.app_version_detil);
		app_version_detil.setText(bean.getStr("PKG_DESC"));

		// 下载
		isnew = bean.getStr("PKG_VERSION").equals(DeviceUtils.getVersion());
		if( !isLoading ){
			Upgrade.setVisibility(View.VISIBLE);
			if( isnew ){
				Upgrade.setTextColor(getResources().getColor(com.melmeza.echat.R.color.common_botton_bar_gray));
				Upgrade.setText(getString(R.string.uninstall));
				Upgrade.setBackgroundResource(com.melmeza.echat.R.drawable.installed_border);
			}else{
				Upgrade.setTextColor(getResources().getColor(com.melmeza.echat.R.color.common_botton_bar_blue));
				Upgrade.setText(getString(R.string.install));
				Upgrade.setBackgroundResource(com.melmeza.echat.R.drawable.version_press);
			}
			Upgrade.setOnClickListener(upgradeClickListener);
		}else{
			roundProgressBar.setVisibility(View.VISIBLE);
			roundProgressBar.setProgress((int) Loading_Percent);
		}
		
		
	}

	/**
	 * Fills the first history row; resolve makes its container his_one visible before calling
	 * this.
	 */
	private void two(Bean bean) {
		// 版本
		TextView version = (TextView) findViewById(com.melmeza.echat.R.id.history_one);
		version.setText(bean.getStr("PKG_VERSION"));
		// 时间
		TextView time = (TextView) findViewById(com.melmeza.echat.R.id.history_one_time);
		time.setText(bean.getStr("PUB_TIME"));
		// 详细
		TextView detil = (TextView) findViewById(com.melmeza.echat.R.id.history_one_detil);
		detil.setText(bean.getStr("PKG_DESC"));
	}

	/**
	 * Fills the second history row, whose container his_two resolve makes visible first.
	 */
	private void three(Bean bean) {
		// 版本
		TextView version = (TextView) findViewById(com.melmeza.echat.R.id.history_two);
		version.setText(bean.getStr("PKG_VERSION"));
		// 时间
		TextView time = (TextView) findViewById(com.melmeza.echat.R.id.history_two_time);
		time.setText(bean.getStr("PUB_TIME"));
		// 详细
		TextView detil = (TextView) findViewById(com.melmeza.echat.R.id.history_two_detil);
		detil.setText(bean.getStr("PKG_DESC"));
	}

	/**
	 * Orders version strings by their numeric parts. Both strings are split on runs of non-digits
	 * and leading zeros are stripped. A longer digit run is larger, equal lengths compare as text,
	 * and a missing part counts as empty. For "1.10.2" vs "1.9.5", the parts "10" and "9" differ
	 * in length, so the result is positive; "1.0" vs "1" gives 0 because "0" strips to empty.
	 */
	private static int compareVersion(String a, String b) {
		String[] x = a.split("[^0-9]+");
		String[] y = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i].replaceFirst("^0+", "") : "";
			String q = i < y.length ? y[i].replaceFirst("^0+", "") : "";
			if (p.length() != q.length()) {
				return p.length() - q.length();
			}
			int c = p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * Stores the raw reply under VERSION_DETIL, then works on the UI thread. Only the first three
	 * sorted entries are used, and any extra entries are ignored. An empty list leaves every view
	 * and versionBean unchanged, so the upgrade button never appears.
	 */
	private void resolve(OutBean outBean) {
		EMLog.i("onSuccess", outBean.toString());
		// 存储数据
		KeyValueMgr.saveValue(KeyValueMgr.VERSION_DETIL, outBean.toString());
		final List<Bean> list = outBean.getDataList();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				MYcollections.sort(list, new Comparator<Bean>() {
					@Override
					public int compare(Bean lhs, Bean rhs) {
						// Arguments are passed as (rhs, lhs) so the sort is descending and the
						// newest version lands at index 0.
						return compareVersion(rhs.getStr("PKG_VERSION"), lhs.getStr("PKG_VERSION"));
					}
				});
				
				for ( int a = 0; a < list.size(); a++) {
					if(a == 0){
						first(list.get(0));  // 处理第一个
						versionBean = list.get(0);
					}else if(a == 1){
						findViewById(com.melmeza.echat.R.id.his_one).setVisibility(View.VISIBLE);
						two(list.get(1));
						
					}else if(a == 2){
						findViewById(com.melmeza.echat.R.id.his_two).setVisibility(View.VISIBLE);
						three(list.get(2));
					}
				}
			}
		});

	}

	/**
	 * Runs on every onResume, so the list is fetched again each time the screen returns to the
	 * front; a failed request is only logged and leaves the earlier content in place.
	 */
	private void init() {
		showLoadingDlg("");
		Bean param = new Bean();
		param.put("PKG_TYPE","Android");

		ShortConnection.doAct("CC_APP_PACKAGE", "appUpdate", param, new ShortConnHandler() {
			@Override
			public void onSuccess(OutBean outBean) {
				cancelLoadingDlg();
				
				resolve(outBean);

			}

			@Override
			public void onError(OutBean err) {
				cancelLoadingDlg();
				EMLog.e("ERROR,", err.getRealErrorMsg());
			}
		});

	}
	@Override
	protected void onResume() {
		super.onResume();
		init();
		// When idle, both views stay hidden until the reply arrives and first() shows the
		// correctly styled button.
		if( isLoading ){
			Upgrade.setVisibility(View.GONE);
			roundProgressBar.setVisibility(View.VISIBLE);
			roundProgressBar.setProgress((int) Loading_Percent);
		}else{
			roundProgressBar.setVisibility(View.GONE);
			Upgrade.setVisibility(View.GONE);
		}
	}
}
