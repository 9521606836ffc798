/*
 * Finds the ViewStub with the given id in the activity and inflates it in place.
 */
package com.melmeza.base.utils;

import android.app.Activity;
import android.view.ViewStub;

public class ViewStubUtil {

    public static void inflateID(Activity mActivity,int id){
        ViewStub stub = (ViewStub) mActivity.findViewById(id);
        stub.inflate();
    }
}
