/*
 * Saves a caller-built bean to the CC_APP_USER_ACCOUNT service and reports the reply through the
 * given handler.
 */
package com.melmeza.function.manager;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;

public class SafetyManager {

    public static void save(Bean bean, ShortConnHandler handler){
        ShortConnection.doAct("CC_APP_USER_ACCOUNT", "save", bean, handler);

    }


}
