/*
 * Runs the first step of SMS-code login, forgotten password and device binding. The user enters a
 * phone number and may pick a country; the number is checked locally and against the server,
 * confirmed in a dialog, and then a code is requested. onCreate runs initView, initData and
 * initEvent in that order, because initData fills views that initView looks up. A text watcher
 * keeps etPhoneNumber in step with the input, and the picker result keeps countryNumber. With a
 * binding tag the number comes from the binding data and the next screen is VerifyAccountActivity;
 * otherwise it is SafeCodeActivity.
 */
package com.melmeza.cochat.login.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.ToastUtils;
import com.melmeza.cochat.dialog.LoginDialog;
import com.melmeza.cochat.setting.activity.CountryActivity;
import com.melmeza.cochat.ui.activity.BaseActivity2;
import com.melmeza.cochat.utils.PhoneFormatCheckUtils;
import com.melmeza.echat.R;
import com.melmeza.function.services.LoginValidateMgr;

import hei.permission.PermissionActivity;

/**
 * 短信登录界面
 *
 */
public class ShortMsgLoginActivity extends BaseActivity2 implements View.OnClickListener {
    public static final String TAG = "ShortMsgLoginActivity";
    private Button btn_next_step;
    private RelativeLayout rl_choose_country;
    private String etPhoneNumber;
    /**
     * editText holds the server address that checkPhone applies. Its row is visible only when
     * ServiceContext.isDebug is set, but it is read in every case.
     */
    private EditText et_phone_number, editText;
    private TextView tv_cancel;
    /**
     * Null until a country is picked; the next-step click then defaults it to +86.
     */
    private String countryNumber;
    private TextView tv_area;
    private TextView tv_zone_number;
    /**
     * A non-empty value switches to device binding: the number comes from bindData and is locked,
     * and the sent code goes to VerifyAccountActivity.
     */
    private String bindDeviceTag;
    /**
     * Parsed from BINDING_DEVICE_DATA_JSON, or an empty Bean when that extra is empty.
     */
    private Bean bindData;
    private final int LOGIN_COUNTRY_AND_AREA_SHORT_MSG = 101;
    private TextView tv_content;
    private String actionTag;
    /**
     * Sent to CountryActivity under the SHORT_MSG_LOGIN extra.
     */
    private String SHORT_MSG_LOGIN = "short_msg_login";
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_shortmsg);
        initView();
        initData();
        initEvent();
        // Only asks for the storage permission; the granted callback does nothing.
        checkReadandWriteSDPermiss(new PermissionActivity.CheckPermListener() {
            @Override
            public void superPermission() {
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initView() {
        btn_next_step = (Button) findViewById(R.id.btn_next_step);
        rl_choose_country = (RelativeLayout) findViewById(R.id.rl_choose_country);
        tv_area = (TextView) findViewById(R.id.tv_area);
        tv_zone_number = (TextView) findViewById(R.id.tv_zone_number);
        tv_content = (TextView) findViewById(R.id.tv_content);
        et_phone_number = (EditText) findViewById(R.id.et_phone_number);
        editText = (EditText) findViewById(R.id.ip_address);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        et_phone_number.setInputType(InputType.TYPE_CLASS_NUMBER);
        LinearLayout ll_ip_address = (LinearLayout) findViewById(R.id.ll_ip_address);
        View line_horizontal1 = findViewById(R.id.line_horizontal1);
        if(ServiceContext.isDebug){
             ll_ip_address.setVisibility(View.VISIBLE);
             line_horizontal1.setVisibility(View.VISIBLE);
        }else {
             ll_ip_address.setVisibility(View.GONE);
             line_horizontal1.setVisibility(View.INVISIBLE);
        }
        // The field is prefilled with the current server address when an HTTP server is set, so
        // leaving it unchanged keeps the same server. The local editText finds the same view as
        // the field.
        if(ServiceContext.getHttpServer()!=null){
            EditText editText = (EditText) findViewById(R.id.ip_address);
            String httpAddr=ServiceContext.getServerAddress();

            editText.setText(httpAddr);
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        String bindDataJson = getIntent().getStringExtra("BINDING_DEVICE_DATA_JSON");
        bindDeviceTag = getIntent().getStringExtra("BINDING_DEVICE_TAG");
        actionTag = getIntent().getStringExtra("action_tag");
        // Only msg_login and forget_pswd replace the header text; any other tag keeps the layout's
        // text.
        if ("msg_login".equals(actionTag)) {
            tv_content.setText(getString(com.melmeza.base.R.string.short_msg_login));
        } else if ("forget_pswd".equals(actionTag)) {
            tv_content.setText(getString(R.string.text_forget_pswd));
        }

        if (TextUtils.isEmpty(bindDataJson)) {
            bindData = new Bean();
        }else {
            bindData = JsonUtils.toBean(bindDataJson);
        }
        if (!StringUtils.isEmpty(bindDeviceTag)) {
            // In binding mode etPhoneNumber is set directly, because the text watcher is attached
            // only later in initEvent.
            et_phone_number.setText(bindData.getStr("USER_MOBILE"));
            etPhoneNumber = et_phone_number.getText().toString().trim();
            et_phone_number.setFocusable(false);
            et_phone_number.setEnabled(false);
        }
    }

    /**
     * 初始化事件
     */
    private void initEvent() {
        tv_cancel.setOnClickListener(this);
        btn_next_step.setOnClickListener(this);
        rl_choose_country.setOnClickListener(this);
        et_phone_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps etPhoneNumber trimmed and current, since the next-step click reads this
                // field rather than the view.
                etPhoneNumber = et_phone_number.getText().toString().trim();

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.rl_choose_country:
                Intent intent = new Intent(this, CountryActivity.class);
                intent.putExtra("SHORT_MSG_LOGIN", SHORT_MSG_LOGIN);
                startActivityForResult(intent, LOGIN_COUNTRY_AND_AREA_SHORT_MSG);
                break;
            case R.id.btn_next_step:
                hideKeyboard(v);
                // The checks run in order: empty, shorter than 6, then PhoneFormatCheckUtils, and
                // each failure stops with a toast. countryNumber is defaulted before the length
                // checks, so it is set even if they fail.
                if (TextUtils.isEmpty(etPhoneNumber)) {
                    //手机号不能为空
                    ToastUtils.shortMsg("手机号不能为空");
                    return;
                }
                if (StringUtils.isEmpty(countryNumber)) {
                    countryNumber = "+86";
                }
                if (etPhoneNumber.length() < 6) {
                    ToastUtils.shortMsg("请输入合法的手机号");
                    return;
                }
                if (!PhoneFormatCheckUtils.isPhoneLegal(etPhoneNumber)) {
                    ToastUtils.shortMsg("请输入合法的手机号");
                    return;
                }
                checkPhone(etPhoneNumber);
                break;
            default:
                break;

        }
    }

    /**
     * ServiceContext.setServer changes the server for every later request too, not only this
     * check. A reply code of 2 means the number differs from the one stored in the system, and any
     * other code leads to the confirmation dialog. Errors are only logged.
     */
    private void checkPhone(String phoneNumber) {
        // The check already goes to the server entered here.
        String servVal =editText.getText().toString().trim();
        if (TextUtils.isEmpty(servVal)) {
            ToastUtils.shortMsg(com.melmeza.base.R.string.Server_cannot_be_empty);
            return;
        }
        // An address containing this host is replaced by a fixed full URL with scheme and port;
        // any other value is used as typed.
        if (servVal.contains("172.16.8.237")) {
            servVal = "http://172.16.8.237:8080";
        }
        ServiceContext.setServer(servVal);
        Bean bean = new Bean();
        bean.set("mobile", phoneNumber);
        ShortConnection.doAct("SY_ORG_MOBILE_CHECK", "check", bean, new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                    if(outBean.getStr("code").equals("2")){
                        ToastUtils.shortMsg("该手机号与系统预留的手机号不一致!");
                    }else {
                     showConfirmNumber(countryNumber, etPhoneNumber);
                     }
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                Log.i(TAG, "error");
            }
        });
    }

    /**
     * 短信验证码登录第一步手机号检测
     *
     * @param countryNumber  国家区号
     * @param etPhoneNumber  手机号
     */
    private void showConfirmNumber(String countryNumber, String etPhoneNumber) {
        // The parameters shadow the fields of the same names. The dialog shows the code and number
        // joined by a space, and only the confirm button requests a code.
        final LoginDialog dialog = new LoginDialog(this);
        dialog.setTitleText(getString(com.melmeza.base.R.string.confirm_phone_number)).setDescText(getString(com.melmeza.base.R.string.send_msg_to_the_number))
                .setTextViewContent(countryNumber + " " + etPhoneNumber).setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }).setConfirmText(getString(com.melmeza.base.R.string.good)).setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //发送验证码
                getMsgIDFromServer();
            }
        });
    }

    /**
     * 确认手机号后发送验证码
     */
    private void getMsgIDFromServer() {
        showLoadingDlg("");
        // Passes a null tag, unlike the phone-change resend in SafeCodeActivity, which passes
        // SETTING_SHORT_TAG.
        LoginValidateMgr.resendCheckCode(etPhoneNumber, null,new ShortConnHandler() {
            @Override
            public void onSuccess(OutBean outBean) {
                // cancelLoadingDlg runs on the callback thread, while the move to the next screen
                // goes through runOnUiThread.
                cancelLoadingDlg();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String msgId = outBean.getStr("MSG_ID");
                        // userRoom joins the area name and zone number with '*', so "Name" and
                        // "+86" give "Name*+86". If no country was picked, both TextViews keep
                        // their layout text.
                        String userRoom = tv_area.getText().toString().trim()+"*"+tv_zone_number.getText().toString().trim();
                        enterNextActivity(msgId,userRoom);
                    }
                });
            }

            @Override
            public void onError(OutBean outBean) {
                cancelLoadingDlg();
                EMLog.e("ERROR,",outBean.getRealErrorMsg());
            }
        });
    }

    /**
     * 跳转到下一个Activity
     */
    private void enterNextActivity(String msgId,String userRoom) {
        // In binding mode MSG_ID is written into bindData itself before it is serialized, and no
        // toast is shown.
        if (!StringUtils.isEmpty(bindDeviceTag)) {
            // device binding: the login's binding data and the code just texted go to the verification screen
            startActivity(new Intent(this, VerifyAccountActivity.class).putExtra(LoginBaseActivity.BINDING_DEVICE_DATA_JSON,
                    JsonUtils.toJson(bindData.set("MSG_ID", msgId))));
            finish();
            return;
        }
        Intent intent = new Intent(this, SafeCodeActivity.class);
        intent.putExtra("action_tag", actionTag);
        intent.putExtra("MSG_ID",msgId);
        // A MSG_ID of OK is reported as a sent code, and any other value is shown as is. The flow
        // moves to SafeCodeActivity in both cases.
        if (msgId.equals("OK")){
            ToastUtils.shortMsg("验证码发送成功！");
        }else {
            ToastUtils.shortMsg(msgId);
        }
        // SafeCodeActivity displays countryNumber and etPhoneNumber, and logs in with
        // etPhoneNumber and user_room.
        intent.putExtra("user_room", userRoom);
        intent.putExtra("countryNumber", countryNumber);
        intent.putExtra("etPhoneNumber", etPhoneNumber);
        startActivity(intent);
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LOGIN_COUNTRY_AND_AREA_SHORT_MSG:
                // Only a RESULT_OK reply updates the country. The returned code goes both to the
                // zone label and to countryNumber, which the next step sends on.
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String countryName = bundle.getString("countryName");
                    countryNumber = bundle.getString("countryNumber");
                    tv_zone_number.setText(countryNumber);
                    tv_area.setText(countryName);
                }
                break;
            default:
                break;
        }
    }


    /**
     * 隐藏键盘
     * @param v
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
