/*
 * Reads the Android contacts provider in three ways. A phone lookup filter reports whether any
 * contact matches. An exact display-name match on phone rows returns a cursor already on its first
 * row. A third query lists every phone number stored for one contact id. Each method uses the
 * Context only to reach its ContentResolver, and failures in the first two become return codes or
 * null instead of exceptions.
 */
package com.melmeza.cochat.webview.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;

public class AddressUtil {

    /**
     * 调用系统联系人，1：无；2：有；3：出现错误
     *
     * @param name
     * @param context
     * @return
     */
    public static int getAddressState(String name, Context context) {
        // An empty or null name returns 0 before any query is made.
        if (TextUtils.isEmpty(name)) return 0;
        try {
            // PhoneLookup matches contacts by the phone value appended to the filter URI. Zero
            // rows gives 1, any exception (including a null cursor) gives 3, and otherwise the
            // result is 2.
            Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, name),
                    new String[]{ContactsContract.PhoneLookup._ID,
                            ContactsContract.PhoneLookup.NUMBER,
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.TYPE,
                            ContactsContract.PhoneLookup.LABEL},
                    null,
                    null,
                    null);
            int count = cursor.getCount();
            if (count == 0) return 1;
        } catch (Exception e) {
            return 3;
        }

        return 2;

    }

    /**
     * 调用系统联系人，是否存在
     *
     * @param name 人名
     * @param context
     * @return
     */
    public static Cursor queryAddressByName(String name, Context context) {
        //使用ContentResolver查询联系人数据
        if (TextUtils.isEmpty(name)) return null;
        // On success the cursor is returned positioned on its first row, and the caller must close
        // it. A null return covers an empty name, no matching rows and a failed query alike.
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID},
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?", new String[]{name}, null);
            if (cursor.getCount() == 0) return null;

            if (cursor.moveToFirst()) return cursor;
        } catch (Exception e) {
            //出现异常
            return null;
        }

        return null;
    }

    /**
     * 通过联系人id，查找电话号码
     *
     * @param context
     * @param contactId
     * @return
     */
    public static ArrayList<String> getPhoneNumber(Context context, String contactId) {

        ArrayList<String> phoneList = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        // A null projection returns all columns. The loop collects the NUMBER column of each row,
        // so a contact with two numbers yields a two-element list and one with none yields an
        // empty list.
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
        while (phones.moveToNext()) {
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneList.add(phoneNumber);
        }
        phones.close();
        return phoneList;
    }

}
