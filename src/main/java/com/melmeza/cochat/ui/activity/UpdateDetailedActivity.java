/*
 * One screen edits a password, an email, a mobile number or an office phone, picked by the "title"
 * intent extra. Both onCreate and the confirm view's click handler compare that title with four
 * fixed strings: onCreate shows the matching fields, and the click handler checks and returns the
 * entered value. Email, mobile and phone edits go back to the caller through setResult with codes
 * 3, 4 and 5. A password edit is sent to the server through ShortConnection and returns code 6
 * only after the server reports success. The optional CC_PASSWORD_STRENGTH extra sets both the
 * hint text and a minimum strength that submit enforces, and a boolean extra decides whether the
 * user may leave before finishing.
 */
package com.melmeza.cochat.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.services.SharedKeyValueMgr;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.login.activity.ResetPsdActivity;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateDetailedActivity extends BaseActivity {
    private TextView ok;
    private EditText oldpassword;
    private EditText newpassword;
    private EditText affirmpassword;
    /**
     * One input shared by the email, mobile and office phone modes; onCreate sets its input type,
     * hint and prefilled text for each mode.
     */
    private EditText emile;
    /**
     * Holds the password fields; hintall hides it and only the password mode shows it again.
     */
    private RelativeLayout password;
    private RelativeLayout is;
    /**
     * Mode selector read from the "title" extra. onCreate and the submit handler both branch on
     * exact equality with the four title strings, so a title matching none of them leaves every
     * input hidden and submit simply finishes.
     */
    private String title_text = "";
    private Drawable password_right_passed;
    private Drawable password_right_normal;
    /**
     * Shows the required-strength message; submit reuses its text as the toast when a new password
     * is weaker than required.
     */
    private TextView tv_connect_errormsg;
    private LinearLayout back_parent;

    /**
     * When false, the back area is hidden and onBackPressed does nothing, so the user has to
     * complete the edit.
     */
    private boolean canInterruptModifi = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_update_detailed);
        password_right_passed = getResources().getDrawable(R.drawable.selected);
        password_right_normal = getResources().getDrawable(R.drawable.mailapp_delet);
        tv_connect_errormsg = (TextView) findViewById(R.id.tv_connect_errormsg);

        back_parent = (LinearLayout) findViewById(R.id.back_parent);

//        判断是否有密码强度判断
        if (StringUtils.isNotEmpty(getIntent().getStringExtra("CC_PASSWORD_STRENGTH"))) {
            // The extra must be an integer string, or parseInt throws. A value of 2 picks the
            // medium message and 3 the high one; any other number leaves the message empty but
            // still shows the strength row.
            int passwordStrength = Integer.parseInt(getIntent().getStringExtra("CC_PASSWORD_STRENGTH"));
            if (passwordStrength == 2) {
                tv_connect_errormsg.setText(getString(com.melmeza.base.R.string.mediumdifficulty));
            } else if (passwordStrength == 3) {
                tv_connect_errormsg.setText(getString(com.melmeza.base.R.string.highdifficulty));
            }
            findViewById(R.id.isroot_update).setVisibility(View.VISIBLE);
        }
        is = (RelativeLayout) findViewById(R.id.isroot);
        if (StringUtils.isNotEmpty(getIntent().getStringExtra("CC_PASSWORD_STRENGTH"))) {
            is.setVisibility(View.VISIBLE);
        }
        // Both icons get the passed icon's minimum size, so they draw at the same size.
        password_right_normal.setBounds(0, 0, password_right_passed.getMinimumWidth(), password_right_passed.getMinimumHeight());
        password_right_passed.setBounds(0, 0, password_right_passed.getMinimumWidth(), password_right_passed.getMinimumHeight());

        // Defaults to true when the caller does not pass the flag.
        canInterruptModifi = getIntent().getBooleanExtra(ResetPsdActivity.canInterruptModifyTag, true);

        if (canInterruptModifi) {
            back_parent.setVisibility(View.VISIBLE);
        } else {
            back_parent.setVisibility(View.GONE);
        }

        title_text = getIntent().getStringExtra("title");
        setBarTitle(title_text);

        password = (RelativeLayout) findViewById(R.id.update_password);
        emile = (EditText) findViewById(R.id.new_emile);
        // Hides the password group and the shared input before the mode branch below reveals one
        // of them, so it must run after both views are looked up.
        hintall();
        oldpassword = (EditText) findViewById(R.id.Old_Password);
        newpassword = (EditText) findViewById(R.id.new_Password);
        newpassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke. Levels 0 to 3 paint that many bars in the
                // pressed-button colour and level 4 paints all four green; for example, level 2
                // colours the two rightmost bars.
                int Strength = StringUtils.getPswdStrength(s.toString());
                if (Strength == 0) {
                    updateBgColor(getResources().getDrawable(R.color.btn_logout_pressed), Strength);
                } else if (Strength == 1) {
                    updateBgColor(getResources().getDrawable(R.color.btn_logout_pressed), Strength);
                } else if (Strength == 2) {
                    updateBgColor(getResources().getDrawable(R.color.btn_logout_pressed), Strength);
                } else if (Strength == 3) {
                    updateBgColor(getResources().getDrawable(R.color.btn_logout_pressed), Strength);
                } else if (Strength == 4) {
                    updateBgColor(getResources().getDrawable(R.color.green), Strength);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        affirmpassword = (EditText) findViewById(R.id.Confirm_Password);
        affirmpassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checked only when the confirm field changes. The tick shows when confirm equals
                // a non-empty new password and hides otherwise, including when both fields are
                // empty.
                if (newpassword.getText().toString().equals(s.toString())) {
                    if (StringUtils.isNotEmpty(newpassword.getText().toString())) {
                        findViewById(R.id.comfrim_icon).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.comfrim_icon).setVisibility(View.INVISIBLE);

                    }
                } else {
                    findViewById(R.id.comfrim_icon).setVisibility(View.INVISIBLE);

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Password mode hides the old-password field and fills it from the "old" extra, so the
        // submit check that it is non-empty depends on the caller passing that extra.
        if (title_text.equals("更改密码")) {
            password.setVisibility(View.VISIBLE);
            oldpassword.setVisibility(View.GONE);
            oldpassword.setText(getIntent().getStringExtra("old"));
            newpassword.requestFocus();
            // The keyboard is forced open 300 ms after focus moves to the new-password field.
            pop_up(newpassword);
        } else if (title_text.equals("修改邮箱")) {
            emile.setText(getIntent().getStringExtra("emile"));
            emile.setHint(getResources().getString(com.melmeza.base.R.string.write_into_mail));
            emile.setVisibility(View.VISIBLE);
            emile.requestFocus();
            pop_up(emile);

        } else if (title_text.equals("修改手机")) {
            emile.setVisibility(View.VISIBLE);
            // The mobile and phone modes switch the shared field to a numeric keyboard.
            emile.setInputType(InputType.TYPE_CLASS_NUMBER);
            emile.setHint(getResources().getString(com.melmeza.base.R.string.write_into_phoneNum));
            emile.setText(getIntent().getStringExtra("Mobile"));
            emile.requestFocus();
            pop_up(emile);

        } else if (title_text.equals("修改电话")) {
            emile.setVisibility(View.VISIBLE);
            emile.setInputType(InputType.TYPE_CLASS_NUMBER);
            emile.setHint(getResources().getString(com.melmeza.base.R.string.write_into_tellNum));
            emile.setText(getIntent().getStringExtra("officephone"));
            emile.requestFocus();
            pop_up(emile);


        }
        ok = (TextView) findViewById(R.id.update_back);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password checks run in this order and stop at the first failure: empty old, new
                // or confirm value, then the regularVerifiPSWD format rule (shown in a dialog),
                // then the required strength, then whether new and confirm match.
                if (title_text.equals("更改密码")) {
                    String oldstr = oldpassword.getText().toString().trim();
                    String newstr1 = newpassword.getText().toString().trim();
                    String newstr = affirmpassword.getText().toString().trim();
                    if (oldstr.equals("")) {
                        ToastUtils.shortMsg(getResources().getString(com.melmeza.base.R.string.oldPassword_not_null));
                        return;
                    } else if (newstr1.equals("")) {
                        ToastUtils.shortMsg(getResources().getString(com.melmeza.base.R.string.newPassword_not_null));
                        return;
                    } else if (newstr.equals("")) {
                        ToastUtils.shortMsg(getResources().getString(com.melmeza.base.R.string.surePassword_not_null));
                        return;
                    } else if (!StringUtils.regularVerifiPSWD(newstr1)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(UpdateDetailedActivity.this);
                        dialog.setMessage(com.melmeza.base.R.string.Password_nofify_tips);
                        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        return;

                    } else {
                        //判断密码是否有密码强度判断
                        int Strength = StringUtils.getPswdStrength(newstr1);
                        // For example, with CC_PASSWORD_STRENGTH "3", a password whose computed
                        // strength is 2 is rejected with the high-difficulty message.
                        if (StringUtils.isNotEmpty(getIntent().getStringExtra("CC_PASSWORD_STRENGTH"))) {
                            int customPassword_strength = Integer.parseInt(getIntent().getStringExtra("CC_PASSWORD_STRENGTH"));
                            if (Strength < customPassword_strength) {
                                showShortMsg(tv_connect_errormsg.getText().toString());
                                return;
                            }
                        }
                        if (newstr.equals(newstr1)) {
                            // The loading dialog stays up until one of the callbacks below cancels
                            // it.
                            showLoadingDlg("请稍候...");
                            String s = newstr;
                            Bean param = new Bean();
                            // The record key comes from the "name" extra when present, otherwise
                            // from the logged-in user's code.
                            String pk = "";
                            if (StringUtils.isNotEmpty(getIntent().getStringExtra("name"))) {
                                pk = getIntent().getStringExtra("name");
                            }
                            if (StringUtils.isEmpty(pk)) {
                                pk = EMSessionManager.getLoginInfo().getCode();
                            }
                            param.set("_PK_", pk);
                            param.set("OLD_PASSWORD", oldstr);
                            param.set("USER_PASSWORD", s);
                            final String finalS = s;
                            // Sends _PK_, OLD_PASSWORD and USER_PASSWORD, where the last is the
                            // trimmed confirmed value.
                            ShortConnection.doAct("CC_ORG_USER_INFO_SELF", "saveInfo", param, new ShortConnHandler() {
                                @Override
                                public void onSuccess(OutBean outBean) {
                                    // On success, two stored flags are set to "1" before the
                                    // result is delivered.
                                    SharedKeyValueMgr.saveValue("is_require_m_tag", "1");
                                    SharedKeyValueMgr.saveValue("force_change_password", "1");
                                    // Dialog and finish calls are posted to the UI thread through
                                    // runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent().putExtra("passward", finalS);
                                            // Returns code 6 with the new password under the
                                            // "passward" key.
                                            setResult(6, intent);
                                            cancelLoadingDlg();
                                            finish();
                                        }
                                    });
                                }

                                @Override
                                public void onError(final OutBean outBean) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On failure the screen stays open with the typed
                                            // values, so the user can submit again.
                                            ToastUtils.shortMsg("修改失败" + outBean.toString());
                                            cancelLoadingDlg();
                                        }
                                    });
                                }
                            });
                            // Returns before the shared finish() at the end, so the screen stays
                            // open while the request is pending.
                            return;
                        } else {
                            ToastUtils.shortMsg(" 两次输入的密码不一致");
                            return;
                        }
                    }

                } else if (title_text.equals("修改邮箱")) {
                    // The email is returned with code 3 without any format check, and the shared
                    // finish() below then closes the screen.
                    setResult(3, new Intent().putExtra("emile", emile.getText().toString().trim()));

                } else if (title_text.equals("修改手机")) {
                    // The check uses the untrimmed text, while the returned value is trimmed.
                    if (!StringUtils.regularVerifiPhoneNum(emile.getText().toString())) {
                        ToastUtils.shortMsg("请输入合法的手机号");
                        return;
                    } else {
                        setResult(4, new Intent().putExtra("Mobile", emile.getText().toString().trim()));

                    }

                } else if (title_text.equals("修改电话")) {
                    // Only the untrimmed length is checked: for example, "12345" is rejected and
                    // "123456" returns code 5.
                    if (emile.length() < 6) {
                        ToastUtils.shortMsg("请输入合法的电话号");
                        return;
                    } else {
                        setResult(5, new Intent().putExtra("officephone", emile.getText().toString().trim()));

                    }
                }

                // Reached after the email, mobile and phone branches and for any title that
                // matches no branch.
                finish();

            }

        });
    }

    /**
     *  关闭页面时隐藏软键盘
     */
    @Override
    public void finish() {
        super.finish();
        // Hides the keyboard after finishing, using the new-password field's window token to
        // identify the window.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(newpassword.getWindowToken(), 0);
    }



    // 更新强度条
    private void updateBgColor(Drawable drawable, int strength) {
        // Expects the xinhao layout to hold four ImageView children. Every bar is reset to the
        // normal colour, then bars are painted from index 3 downward; strength 3 paints indices 3,
        // 2 and 1, and any value above 4 still paints only four.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.xinhao);
        for (int i = 3; i >= 0; i--) {
            ImageView view = (ImageView) linearLayout.getChildAt(i);
            view.setImageDrawable(getResources().getDrawable(R.color.normal_color));
        }

        for (int i = 3; i >= 0; i--) {
            strength--;
            if (strength < 0) {
                break;
            }
            ImageView view = (ImageView) linearLayout.getChildAt(i);
            view.setImageDrawable(drawable);
        }
    }

    /**
     * <p>Description:editText弹出一个软盘编辑框</p>
     */
    private void pop_up(final EditText emiles) {
        // Waits 300 ms on a Timer thread, then calls showSoftInput and toggleSoftInput from that
        // thread to force the keyboard open for the given field.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(emiles, InputMethodManager.SHOW_FORCED);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }, 300);
    }

    /**
     * <p>Description:获取字符串的强度</p>
     */
    private int getStrength(String s) {
        // Counts which of four classes appear (digit, lowercase, uppercase, listed symbol), then
        // rates the string. Six or more characters with three classes gives 4, twelve or more with
        // two gives 3, six or more with two gives 2, empty gives 0, and anything else gives 1. For
        // example, "abcdef12" gives 2, "Abcdef12" gives 4 and "abcdefghij12" gives 3.
        int complexRate = 0;
        int num = 0;
        String regNum = "\\d";
        String regLWord = "[a-z]";
        String regHWord = "[A-Z]";
        String regChar = "[-`=\\\\\\[\\];',./~!@#$%^&*()_+|{}:\"<>?]";
        Pattern pat = Pattern.compile(regNum);
        Matcher mat = pat.matcher(s);
        if (mat.find()) {
            num++;
        }
        Pattern pat2 = Pattern.compile(regLWord);
        Matcher mat2 = pat2.matcher(s);
        if (mat2.find()) {
            num++;
        }
        Pattern pat3 = Pattern.compile(regHWord);
        Matcher mat3 = pat3.matcher(s);
        if (mat3.find()) {
            num++;
        }
        Pattern pat4 = Pattern.compile(regChar);
        Matcher mat4 = pat4.matcher(s);
        if (mat4.find()) {
            num++;
        }

        if (s.length() >= 6 && num >= 3) {
            complexRate = 4;
        } else if (s.length() >= 12 && num >= 2) {
            complexRate = 3;
        } else if (s.length() >= 6 && num >= 2) {
            complexRate = 2;
        } else if (s.length() == 0) {
            complexRate = 0;
        } else {
            complexRate = 1;

        }
        return complexRate;
    }

    /**
     * <p>Description:初始化所有的editText框架，全部都是隐藏的</p>
     */
    private void hintall() {
        password.setVisibility(View.GONE);
        emile.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Consumes the settings menu item without any further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When interruption is disabled, the system back key is swallowed and the screen stays
        // open.
        if (canInterruptModifi) {
            super.onBackPressed();
        }
    }

    @Override
    public void back(View view) {
        // Closes through finish(), which also hides the keyboard; this path does not consult
        // canInterruptModifi.
        finish();
    }
}
