package com.melmeza.cochat.docview.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.CommTypeUtils;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.DensityUtil;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.webview.WebviewParam;
import com.melmeza.cochat.webview.utils.OpenUrlUtils;
import com.melmeza.cochat.widget.IWebView;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

import me.grantland.widget.AutofitTextView;

import android.content.res.Configuration;

public class DocWebViewActivity extends BaseActivity {

    /**
     * Intent extra keys: CODING picks the text encoding for local files, URL the address to load,
     * TITLE the bar title.
     */
    public static final String CODING = "CODING";
    public static final String DEFAULT_ENCODE = "GBK";
    public static final int DEFAULT_TXT_FONT_SIZE = 16; //文档预览默认字体大小
    public static final String URL = "URL";
    public static final String TITLE = "TITLE";

    private IWebView webView;
    private ProgressBar web_view_progress;
    private LinearLayout ll_loading;
    private LinearLayout ll_water_mark;
    private ImageView circle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_web_view);

        String intentTitle = getIntent().getStringExtra(TITLE);
        // A missing or empty TITLE extra falls back to a fixed title.
        if(TextUtils.isEmpty(intentTitle)){
            intentTitle = "文档预览测试";
        }
        setBarTitle(intentTitle);

        initView();

        showContent();
    }

    private void showContent() {

        String url = getIntent().getStringExtra(URL);
        String coding = getIntent().getStringExtra(CODING);
        WebSettings webSettings = webView.getSettings();
        //支持缩放
        webSettings.setSupportZoom(true);
        //内置缩放控件
        webSettings.setBuiltInZoomControls(true);
        //隐藏缩放控件
        webSettings.setDisplayZoomControls(false);
        // A null URL fails this check and takes the remote-page branch.
        if (url != null && url.startsWith("file://")) {
            //设置文本编码
            if (StringUtils.isNotEmpty(coding)) {
                webSettings.setDefaultTextEncodingName(coding);
            } else {
                webSettings.setDefaultTextEncodingName(DEFAULT_ENCODE);
            }
            webSettings.setDefaultFontSize(DEFAULT_TXT_FONT_SIZE);//默认16
            webSettings.setDefaultFixedFontSize(DEFAULT_TXT_FONT_SIZE);//默认16
        } else {
            //显示水印
            renderWaterMarker();
            //使用宽视口
            webSettings.setUseWideViewPort(true);
            //使用概述浏览模式
            webSettings.setLoadWithOverviewMode(true);
        }
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());
        // The bar is shown and reset to 0 before loading; MyWebChromeClient moves it forward and
        // hides it.
        web_view_progress.setVisibility(View.VISIBLE);
        web_view_progress.setProgress(0);
        EMLog.d("DocWebViewActivity", url);
        //加载
        webView.loadUrl(url);
    }

    private void initView() {

        web_view_progress = (ProgressBar)findViewById(R.id.web_view_progress);
        ll_water_mark = (LinearLayout)findViewById(R.id.ll_water_mark);
        ll_loading = (LinearLayout)findViewById(R.id.ll_loading);

        circle = (ImageView)findViewById(R.id.circle);
        webView = (IWebView)findViewById(R.id.webView);
    }


    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            web_view_progress.setProgress(newProgress);
            // The bar is hidden once progress reaches 80 rather than waiting for 100.
            if (newProgress >= 80) {
                web_view_progress.setVisibility(View.GONE);
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link the page tries to follow is opened through OpenUrlUtils; returning true
            // keeps this WebView on its current page.
            OpenUrlUtils.open(DocWebViewActivity.this,
                    WebviewParam.toParam(url, "", url, CommTypeUtils.NULL));
            return true;
        }

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling means a page with a certificate error is not loaded.
            handler.cancel();
        }

    }

    private void renderWaterMarker() {
        // If there is no login info, the builder stays empty and the watermark rows get empty
        // text.
        final StringBuilder stringBuilder = new StringBuilder();
        UserLoginInfo loginInfo = EMSessionManager.getLoginInfo();
        if (loginInfo != null) {
            //登录名
            stringBuilder.append(loginInfo.getLoginName());
            // Fields are separated by tabs: login name, name, DEPT_NAME, then the time.
            stringBuilder.append("\t");
            //姓名
            stringBuilder.append(loginInfo.getName());
            stringBuilder.append("\t");
            //部门
            stringBuilder.append(loginInfo.getStr("DEPT_NAME"));
            stringBuilder.append("\t");
            //时间
            stringBuilder.append(DateUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
        }
        // Three copies of the row layout are inflated into ll_water_mark, one after another.
        for (int i = 0; i< 3; i ++) {
            View.inflate(this, R.layout.row_warter_mark, ll_water_mark);
        }
        // Only children that are AutofitTextView receive the text; other child types are left as
        // they are.
        for (int i = 0; i< ll_water_mark.getChildCount(); i ++) {
            View childAt = ll_water_mark.getChildAt(i);
            if (childAt instanceof AutofitTextView) {
                AutofitTextView childItem = (AutofitTextView)childAt;
                childItem.setText(stringBuilder.toString());
            }
        }

        float dip2px = ImagebaseUtils.dip2px(140.0F);
        float v = DensityUtil.getWindowHeight(this);
        //矩形的高
        float height = v - dip2px;
        //矩形的宽
        float width = DensityUtil.getWindowWidth(this);
        //这是矩形旋转的角度
        int rotateAngle = Math.round((float)((Math.atan(height / width) / Math.PI) * 180));

        ViewGroup.LayoutParams layoutParams = ll_water_mark.getLayoutParams();
        // Sets the layout width to the longer side so the rotated strip can still span the area;
        // in the example it becomes 1500.
        layoutParams.width = (int)Math.max(width, height);
        ll_water_mark.setLayoutParams(layoutParams);

        //需要向左移动的距离
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the widened layout is shifted left by half the extra width: (1500 -
            // 1080) / 2 = 210.
            float tranX = (height - width) / 2;
            ll_water_mark.setTranslationX(-tranX);
        }

        // The negative angle rotates the layout counter-clockwise, so the text runs up along the
        // diagonal.
        ll_water_mark.setRotation(-rotateAngle);
    }

    private void showLoading() {
        // Rotates around the view's own center; each turn takes 700 ms, it repeats forever, and
        // the linear interpolator keeps the speed steady.
        RotateAnimation rotateAnimation =
                new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(700);
        circle.startAnimation(rotateAnimation);
        ll_loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        // The animation repeats forever, so it has to be cleared here or it keeps running after
        // the overlay is hidden.
        circle.clearAnimation();
        ll_loading.setVisibility(View.GONE);
    }
}
