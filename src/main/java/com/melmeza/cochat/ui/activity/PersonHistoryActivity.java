/*
 * Shows a person's card page in a WebView loaded from the HTTP server's employeeinfo/index.html.
 * initViews() reads the user code, the image flag and the icon background colour from intent
 * extras. Once the page finishes loading, these values are passed to the page's setBaseData
 * function as escaped JavaScript literals. The page can call back through the "android" interface
 * to offer a call or a text message, and each action checks its own permission and then the
 * storage permission before running.
 */
package com.melmeza.cochat.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.SystemUtils;
import com.melmeza.cochat.dialog.CommonBottomMenuDialog;
import com.melmeza.echat.R;
import com.melmeza.function.widget.CommonMenuItem;

import hei.permission.PermissionActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 名片
 */
public class PersonHistoryActivity extends BaseActivity {
	private WebView mWebView;
	private String userCode;
	private String iconBackground;
	private String color;
	private String employeecode;
	private String userIconUrl;
	private String oourl;
	private boolean isImage = false;
	public static final String IS_SHOW_IMAGE = "isShowImage";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_history);
		setBarTitle(R.string.person_history);
		initViews();
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A fully transparent background lets the activity layout show behind the page.
		mWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new JavaScriptinterface(this), "android");
		// Built after initViews() has read userCode; a missing extra yields "U_EL_null".
		employeecode = "U_EL_" + userCode;

		mWebView.loadUrl(ServiceContext.getHttpServer() + "employeeinfo/index.html");
		mWebView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				// isImage is concatenated as the bare word true or false; for example, userCode
				// "a1" with no colour extra gives setBaseData('U_EL_a1',false,'null').
				mWebView.loadUrl("javascript: setBaseData(" + toJsString(employeecode) + "," + isImage + "," + toJsString(iconBackground) + ")");
			}
		} );
	}

	private static String toJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				// %04x pads to four lowercase hex digits; a supplementary character's two
				// surrogates are escaped separately, and JavaScript rejoins them.
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}


	private void initViews() {
		mWebView = (WebView) findViewById(R.id.webView);
		Intent intent = getIntent();
		iconBackground = intent.getStringExtra("ICON_BACKGROUND_COLOR");
		userCode = intent.getStringExtra("CURRENT_USER_CODE");
		// isImage defaults to false when the extra is absent.
		isImage = intent.getBooleanExtra("ISIMAGE",false);
	}

	public class JavaScriptinterface {

		Context	context;

		public JavaScriptinterface(Context c){
			context = c;
		}

		@JavascriptInterface
		public void jsActionToCallPhone(String phone){
			//此方法用于拨打电话
			if(!phone.equals("")){
				showBottomDialog(phone);
			}

		}


	}

	/**
	 * 功能   对话框的显示
	 * @param phoneNumber 电话号码
	 */
	private void showBottomDialog(final CharSequence phoneNumber){
		// Each entry's code is the value the click handler switches on; the labels are shown as
		// given.
		List<CommonMenuItem> menuList = new ArrayList<>();
		menuList.add(CommonMenuItem.create("phone", "拨打电话"));
		menuList.add(CommonMenuItem.create("message", "发送短信"));
		final CommonBottomMenuDialog popup = new CommonBottomMenuDialog(this, menuList, null);
		popup.itemClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonMenuItem menuItem = (CommonMenuItem) v.getTag();
				String code = menuItem.getCode();
				switch (code) {
					case "phone":
						// Each action first needs its own permission and then the storage
						// read/write permission; the phone or SMS call runs only from the
						// innermost callback.
						checkPermission(new PermissionActivity.CheckPermListener() {
							@Override
							public void superPermission() {
								checkReadandWriteSDPermiss(new PermissionActivity.CheckPermListener() {
									@Override
									public void superPermission() {
										SystemUtils.callPhone(phoneNumber+ "");
									}
								});
							}
						}, R.string.call_phone, Manifest.permission.CALL_PHONE);
						break;
					case "message":
						checkPermission(new PermissionActivity.CheckPermListener() {
							@Override
							public void superPermission() {
								checkReadandWriteSDPermiss(new PermissionActivity.CheckPermListener() {
									@Override
									public void superPermission() {
										SystemUtils.sendMsg(phoneNumber + "");
									}
								});
							}
						}, R.string.send_sms, Manifest.permission.SEND_SMS);
						break;
				}
				// The dialog is dismissed after any item click, including one whose code matches
				// neither case.
				popup.dismiss();
			}
		});



	}
}
