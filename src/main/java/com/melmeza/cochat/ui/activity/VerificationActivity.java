/*
 * Sends a friend request with a verification message to every user id passed in, then returns to
 * the caller. The message box starts out as the current user's name and department. The two icons
 * toggle the HIDE_MY_MSG flag, and the bar's send button starts sendApply. Every exit sets result
 * code 1 with an "is_success" extra of "yes" or "no", so callers must read that extra rather than
 * the result code.
 */
package com.melmeza.cochat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

import java.util.ArrayList;

public class VerificationActivity extends BaseActivity {
    private static final String TAG = "VerificationActivity";
    private EditText editText_message;
    private ImageView verification_open;
    private ImageView verification_close;
    /**
     * Sent as HIDE_MY_MSG with each request. It is "2" by default and after tapping the close
     * icon, and "1" after tapping the open icon.
     */
    private String HIDE_MY_MSG = "2";

    /**
     * Number of requests still waiting for a reply. Each callback decrements it, and the callback
     * that brings it to zero ends the screen.
     */
    private int _send_count = 0;
    private ArrayList<String> ids = null;
    private ArrayList<String> names = null;

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendApply();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.verificationactivity);
        setBarTitle(getString(com.melmeza.base.R.string.Colleagues_to_verify));
        setBarRightText(getString(com.melmeza.base.R.string.button_send), listener);

        editText_message = (EditText) findViewById(R.id.editText_message);
        // 自己的信息
        UserLoginInfo currUser = EMSessionManager.getLoginInfo();
        editText_message.setText(currUser.getName() + ":" + currUser.getDeptName());

        // 打开朋友圈权限
        verification_open = (ImageView) findViewById(R.id.verification_open);
        verification_open.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                verification_open.setVisibility(View.GONE);
                verification_close.setVisibility(View.VISIBLE);
                HIDE_MY_MSG = "1";
            }
        });

        // 关闭朋友圈权限
        verification_close = (ImageView) findViewById(R.id.verification_close);
        verification_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                verification_close.setVisibility(View.GONE);
                verification_open.setVisibility(View.VISIBLE);
                HIDE_MY_MSG = "2";
            }
        });

        // 获取上一页传输过来的参数
        ids = getIntent().getStringArrayListExtra("ids");
        names = getIntent().getStringArrayListExtra("names");

    }

    public void back_toselector(View view) {
        setResult(1, new Intent().putExtra("is_success", "no"));
        finish();
    }

    @Override
    public void back(View v) {
        super.back(v);
        back_toselector(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 处理操作栏项单击。
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 返回键：返回未成功的结果并关闭
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns "no" to the caller and closes. Other keys return false without reaching the
        // superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(1, new Intent().putExtra("is_success", "no"));
            finish();
            return true;
        } else {
            return false;
        }

    }

    /**
     * 发送申请
     */
    private void sendApply() {
        showLoadingDlg("请稍候...");

        // One request per id is sent, each with the same message and flag. The counter starts at
        // the total, so the screen closes only after every reply. Example with three ids: the
        // replies drop the count to 2, 1 and 0, and the third reply finishes the screen.
        _send_count = ids.size();
        for (String id : ids) {
            Bean subBean = new Bean();
            subBean.set("FRIEND_USER_CODE", id);    // 朋友代码
            subBean.set("APPLY_MSG", editText_message.getText().toString().trim()); // 验证信息
            subBean.set("HIDE_MY_MSG", HIDE_MY_MSG); // 我关闭朋友权限
            ShortConnection.doAct("CC_USER_FRIENDS", "apply", subBean, new ShortConnHandler() {
                @Override
                public void onSuccess(OutBean result) {
                    // Only the reply that brings the count to zero decides the toast and the
                    // result, so the outcome reflects whichever reply arrives last. onError below
                    // follows the same pattern.
                    _send_count--;
                    if (_send_count <= 0) {
                        // The dialog, toast and finish are posted to the main thread rather than
                        // run on the callback's thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelLoadingDlg();
                                ToastUtils.shortMsg("申请成功");
                                // 发送回去参数
                                setResult(1, new Intent().putExtra("is_success", "yes"));
                                finish();
                            }
                        });
                    }
                }

                @Override
                public void onError(OutBean result) {
                    _send_count--;
                    if (_send_count <= 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelLoadingDlg();
                                ToastUtils.shortMsg("申请失败");
                                // 发送回去参数
                                setResult(1, new Intent().putExtra("is_success", "no"));
                                finish();
                            }
                        });
                    }
                }
            });
        }
    }

}
