/*
 * Builds implicit intents to dial, call or text a phone number and starts them from the
 * application context returned by EchatAppUtil.getAppContext(), so callers need no Activity.
 */
package com.melmeza.base.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;

public class SystemUtils {

    public static void callPhone(String number) {

        Intent intentPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        // FLAG_ACTIVITY_NEW_TASK is required because startActivity runs on an application context
        // rather than an Activity, and Android refuses such a start without it.
        intentPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        EchatAppUtil.getAppContext().startActivity(intentPhone);
    }

    @SuppressLint("MissingPermission")
    public static void callPhone1(String number) {
        // ACTION_CALL places the call directly instead of opening the dialer, and the argument is
        // parsed as the whole URI, so the caller must pass a complete tel: URI.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        EchatAppUtil.getAppContext().startActivity(intent);
    }

    public static void sendMsg(String number) {

        Intent intentMsg = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intentMsg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An empty sms_body extra opens the composer with no prefilled text.
        intentMsg.putExtra("sms_body", "");
        EchatAppUtil.getAppContext().startActivity(intentMsg);
    }

    public static void sendMsg2(String number) {

        Intent intentMsg = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intentMsg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentMsg.putExtra("sms_body", "");
        EchatAppUtil.getAppContext().startActivity(intentMsg);
    }

    public static void sendMsg(String number, String body) {

        Intent intentMsg = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intentMsg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentMsg.putExtra("sms_body", body);
        EchatAppUtil.getAppContext().startActivity(intentMsg);
    }
}
