/*
 * Shows a web page in a WebView with JavaScript on; the page address comes from the
 * ZIZHU_ACCESS_URL extra. With a ZIZHU_TITLE extra, the top bar appears with that title and the
 * close icon is hidden; without it, only the close icon is offered. After each page finishes
 * loading, the page's setBaseData function is called with the current user code prefixed by
 * "U_EL_". The back key walks the web history before closing the screen.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;

import java.io.IOException;

public class ZiZhuActivity extends BaseActivity{
    public static final String ZIZHU_TITLE = "ZIZHU_TITLE";
    public static final String ZIZHU_ACCESS_URL = "ZIZHU_ACCESS_URL";
    private WebView webView;
    private ImageView ivClose;
    private long lastClickTime=0;
    private String loadUrl;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 列表顶起
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_zi_zhu);
        // activity传值
        Intent intent = getIntent();
        webView = (WebView) findViewById(R.id.webView);
        ivClose=(ImageView)findViewById(R.id.aty_zi_zhu_ivClose);

        String titleName =intent.getStringExtra(ZIZHU_TITLE);
        loadUrl=intent.getStringExtra(ZIZHU_ACCESS_URL);

        // With a title, the close icon is replaced by the top bar, and the WebView's top margin is
        // changed to leave room for the bar.
        if(!TextUtils.isEmpty(titleName)){
            ivClose.setVisibility(View.GONE);
            findViewById(R.id.aty_zi_zhu_top).setVisibility(View.VISIBLE);
            setBarTitle(titleName);
            ViewGroup.MarginLayoutParams layoutParams =(ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            layoutParams.topMargin=160;
        }

        WebSettings webSettings = webView.getSettings();
        //设置默认编码
        webSettings.setDefaultTextEncodingName("utf-8");
        //设置对JS支持
        webView.getSettings().setJavaScriptEnabled(true);

        // 设置背景色
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(loadUrl);

        // onPageFinished fires for every finished page, including pages reached by links or by
        // goBack. setBaseData is therefore called on each of them.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.loadUrl("javascript:setBaseData('U_EL_"+ EMSessionManager.getUserCode()+"')");
            }
        });
        initListener();
    }

    private void initListener(){
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public static final int MIN_CLICK_DELAY_TIME = 800;
    /**
     * 退出
     */
    @Override
    public void back(View v) {
        long currentTime = System.currentTimeMillis();
        // Taps less than 800 ms after the previous one are ignored, and every tap resets the
        // timer. For example, with taps at 1000 and 1500 ms only the first acts. An accepted tap
        // runs the "input keyevent" shell command to inject a back key, and any IOException is
        // ignored.
        if ((currentTime - lastClickTime) > MIN_CLICK_DELAY_TIME) {
            Process process;
            Runtime rt = Runtime.getRuntime();
            try {
                process = rt.exec("input keyevent " + KeyEvent.KEYCODE_BACK);
            } catch (IOException e) {
            }

        }
        lastClickTime = currentTime;
    }

    /**
     * 網頁回退
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps through the WebView history and closes the screen only when no earlier
            // page remains.
            if (webView.canGoBack()) {
                webView.goBack(); // goBack()表示返回上一層網頁
                return true;
            }
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
