package com.melmeza.cochat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.hms.ml.scan.HmsScan;

import com.melmeza.base.utils.DeviceUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.login.activity.DeviceRegisterActivity;
import com.melmeza.cochat.login.activity.MultiLoginActivity;
import com.melmeza.cochat.login.activity.QRCodeAuthActivity;
import com.melmeza.cochat.login.activity.ResetPsdActivity;
import com.melmeza.cochat.login.activity.SafeCodeActivity;
import com.melmeza.cochat.login.activity.ShortMsgLoginActivity;
import com.melmeza.cochat.ui.activity.ZiZhuActivity;
import com.melmeza.cochat.login.activity.VerifyAccountActivity;
import com.melmeza.cochat.login.activity.LoginSuccessTipActivity;
import com.melmeza.cochat.setting.activity.CountryActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.echat.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The login screens beside the password login: SMS code login and the forgotten password. */
@RunWith(AppHost.class)
public class LoginJobsTest extends AppJobs {

    private static final String MOBILE = "13800000002";
    private static String code;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        code = server.addUser(MOBILE, "abc12345", "李四", "总部");
    }

    @Test
    public void countryCodeChosenBySearchIsShownOnTheSmsLogin() {
        Activity login = AppHost.firstStart();
        login.findViewById(R.id.tv_msg_login).performClick();
        Activity sms = AppHost.next(login, 8000);
        sms.findViewById(R.id.rl_choose_country).performClick();
        Activity country = AppHost.next(sms, 5000);
        assertTrue(String.valueOf(country), country instanceof CountryActivity);
        ((EditText) country.findViewById(R.id.query)).setText("香港");
        ListView list = country.findViewById(R.id.list);
        for (int t = 0; t < 50 && list.getAdapter().getCount() != 1; t++) {
            AppHost.run(100); // the list is filtered on a thread of its own
        }
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(country.isFinishing());
        AppHost.returnResult(country, sms);
        assertEquals("+852", ((TextView) sms.findViewById(R.id.tv_zone_number)).getText().toString());
        assertEquals("中国香港", ((TextView) sms.findViewById(R.id.tv_area)).getText().toString());
    }

    /** From the login screen's link: the number entered and confirmed, the code "texted"; the code entry screen. */
    private static SafeCodeActivity requestCode(Activity login, int link) {
        login.findViewById(link).performClick();
        Activity sms = AppHost.next(login, 8000);
        assertTrue(String.valueOf(sms), sms instanceof ShortMsgLoginActivity);
        ((EditText) sms.findViewById(R.id.ip_address)).setText(server.httpBase());
        ((EditText) sms.findViewById(R.id.et_phone_number)).setText(MOBILE);
        sms.findViewById(R.id.btn_next_step).performClick();
        AppHost.run(1500);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull("no confirm dialog", confirm);
        confirm.findViewById(R.id.confirm).performClick();
        Activity code = AppHost.next(sms, 8000);
        assertTrue(String.valueOf(code), code instanceof SafeCodeActivity);
        assertNotNull("nothing texted", server.smsCode(MOBILE));
        // the code is read from the text message, not from the screen
        assertFalse(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(server.smsCode(MOBILE)));
        return (SafeCodeActivity) code;
    }

    private static void enterCode(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.et_password)).setText(code);
        screen.findViewById(R.id.btn_next_step).performClick();
    }

    @Test
    public void smsCodeLoginReachesTheMainScreenAndAWrongCodeGetsItsMessage() {
        SafeCodeActivity screen = requestCode(AppHost.firstStart(), R.id.tv_msg_login);
        enterCode(screen, "000000".equals(server.smsCode(MOBILE)) ? "111111" : "000000");
        AppHost.run(2000);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        enterCode(screen, server.smsCode(MOBILE));
        Activity main = AppHost.next(screen, 15000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
    }

    @Test
    public void forgottenPasswordIsResetByCodeAndTheNewOneLogsIn() {
        Activity login = AppHost.firstStart();
        SafeCodeActivity screen = requestCode(login, R.id.tv_forget_pswd);
        enterCode(screen, server.smsCode(MOBILE));
        Activity reset = AppHost.next(screen, 15000);
        assertTrue(String.valueOf(reset), reset instanceof ResetPsdActivity);
        ((EditText) reset.findViewById(R.id.et_set_psd)).setText("new2p");
        ((EditText) reset.findViewById(R.id.et_confirm_psd)).setText("new2p");
        reset.findViewById(R.id.tv_next).performClick();
        String tip = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.show_content)).getText().toString();
        assertTrue(tip, tip.contains("6到20位")); // too short, and the tip says how long: six is enough
        ((EditText) reset.findViewById(R.id.et_set_psd)).setText("new2pa");
        ((EditText) reset.findViewById(R.id.et_confirm_psd)).setText("new2pa");
        reset.findViewById(R.id.tv_next).performClick();
        AppHost.run(3000);
        assertTrue(reset.isFinishing());
        assertTrue(String.valueOf(login), login instanceof MultiLoginActivity);
        assertTrue(AppHost.logIn(login, server, MOBILE, "new2pa") instanceof MainActivity);
    }

    @Test
    public void scannedQrCodeConfirmsTheWaitingPcLogin() {
        server.addRecord("CC_USER_AUTH", "ID", Collections.<String, Object>singletonMap("r", "pc-4711"));
        Activity main = AppHost.logIn(AppHost.firstStart(), server, MOBILE, "abc12345");
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        main.findViewById(R.id.btn_conversation).performClick();
        AppHost.run(300);
        main.findViewById(R.id.right_image).performClick();
        View menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View item = find(menu, main.getString(com.melmeza.base.R.string.sao_yi_sao));
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        Intent scan = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        // the scanner's start is handled here: the next screen followed is the one the scan result opens
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            AppHost.run(20);
        }
        Parcel parcel = Parcel.obtain();
        parcel.writeString("QRCodeAuth?r=pc-4711&client_id=");
        parcel.setDataPosition(0);
        Shadows.shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("scanResult", HmsScan.CREATOR.createFromParcel(parcel)));
        Activity confirm = AppHost.next(main, 8000);
        assertTrue(String.valueOf(confirm), confirm instanceof QRCodeAuthActivity);
        assertEquals("SCANNED", server.records("CC_USER_AUTH").get(0).get("STATE"));
        confirm.findViewById(R.id.qrcode_auth_ok_btn).performClick();
        AppHost.run(1500);
        assertTrue(confirm.isFinishing());
        Map<String, Object> pc = server.records("CC_USER_AUTH").get(0);
        assertEquals("CONFIRMED", pc.get("STATE"));
        assertNotNull(pc.get("USER_TOKEN"));
    }

    @Test
    public void deviceBindingRequestReachesTheServersAudit() {
        Activity main = AppHost.logIn(AppHost.firstStart(), server, MOBILE, "abc12345");
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        Activity register = AppHost.launch(DeviceRegisterActivity.class, new Intent()
                .putExtra("USER_CODE", code).putExtra("LOGIN_NAME", MOBILE));
        register.findViewById(R.id.btn_device_register).performClick();
        AppHost.run(1500);
        assertTrue(register.isFinishing());
        Map<String, Object> audit = server.records("CC_DEVICE_BINDING_AUDIT").get(0);
        assertEquals(code, audit.get("USER_CODE"));
        assertEquals(DeviceUtils.getUUID(register), audit.get("DEVICE_ID"));
    }

    @Test
    public void protectedAccountOnANewDeviceIsVerifiedBySmsAndTheDeviceBound() {
        String guarded = server.addUser("13800000012", "abc12345", "周九", "总部");
        Map<String, Object> protection = new java.util.HashMap<>();
        protection.put("S_USER", guarded);
        protection.put("ACCOUNT_STATE", "1");
        server.addRecord("CC_APP_USER_ACCOUNT", "S_USER", protection);
        Activity sms = AppHost.logIn(AppHost.firstStart(), server, "13800000012", "abc12345");
        assertTrue(String.valueOf(sms), sms instanceof ShortMsgLoginActivity);
        EditText phone = sms.findViewById(R.id.et_phone_number);
        assertEquals("13800000012", phone.getText().toString());
        assertFalse(phone.isEnabled());
        ((EditText) sms.findViewById(R.id.ip_address)).setText(server.httpBase());
        sms.findViewById(R.id.btn_next_step).performClick();
        AppHost.run(1500);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Activity verify = AppHost.next(sms, 8000);
        assertTrue(String.valueOf(verify), verify instanceof VerifyAccountActivity);
        String shown = ((TextView) verify.findViewById(R.id.tip_content)).getText().toString();
        assertFalse(shown, shown.contains(server.smsCode("13800000012")));
        ((EditText) verify.findViewById(R.id.verify_code)).setText(server.smsCode("13800000012"));
        verify.findViewById(R.id.verify_ok).performClick();
        Activity tip = AppHost.next(verify, 8000);
        assertTrue(String.valueOf(tip), tip instanceof LoginSuccessTipActivity);
        String text = ((TextView) tip.findViewById(R.id.success_tip2)).getText().toString();
        assertTrue(text, text.startsWith("您当前已绑定1台设备"));
        assertEquals(1, server.records("CC_DEVICE_USER_BIND").stream().filter(r -> guarded.equals(r.get("USER_CODE"))).count());
        assertTrue(AppHost.tapText(tip.getWindow().getDecorView(), tip.getString(R.string.login_text_to_main)));
        assertTrue(AppHost.next(tip, 8000) instanceof MainActivity);
    }

    @Test
    public void privacyAgreementLinkOpensTheAgreementPage() {
        Activity login = AppHost.firstStart();
        login.findViewById(R.id.aty_login_user_private).performClick();
        Activity page = AppHost.next(login, 5000);
        assertTrue(String.valueOf(page), page instanceof ZiZhuActivity);
        assertEquals("用户隐私协议", ((TextView) page.findViewById(com.melmeza.R.id.title)).getText().toString());
        assertEquals("https://portal.sampleworks.example/legal/legal.html",
                Shadows.shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The rule both new-password screens check: 6 to 20 characters, no space, a letter and a digit. */
    @Test
    public void passwordRule() {
        assertTrue(StringUtils.regularVerifiPSWD("abc123"));
        assertTrue(StringUtils.regularVerifiPSWD("A1b2C3d4e5f6g7h8i9j0"));
        assertFalse(StringUtils.regularVerifiPSWD("ab123"));
        assertFalse(StringUtils.regularVerifiPSWD("A1b2C3d4e5f6g7h8i9j0k"));
        assertFalse(StringUtils.regularVerifiPSWD("abcdefgh"));
        assertFalse(StringUtils.regularVerifiPSWD("12345678"));
        assertFalse(StringUtils.regularVerifiPSWD("abc 1234"));
    }
}
