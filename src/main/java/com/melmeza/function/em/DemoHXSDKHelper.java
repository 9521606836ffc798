/*
 * Customises HXSDKHelper in two ways: it supplies the model the base class keeps settings in, and
 * it resets the cached session state on logout.
 */
package com.melmeza.function.em;

import com.melmeza.base.db.DemoHXSDKModel;
import com.melmeza.base.db.HXSDKModel;

/**
 * The app's HXSDKHelper: keeps its settings in DemoHXSDKModel. EChatApp creates the one instance.
 */
public class DemoHXSDKHelper extends HXSDKHelper {

    public static DemoHXSDKHelper getInstance() {
        // The cast fails with a ClassCastException if the shared instance is another HXSDKHelper
        // subclass.
        return (DemoHXSDKHelper) HXSDKHelper.getInstance();
    }

    @Override
    protected HXSDKModel createModel() {
        return new DemoHXSDKModel(appContext);
    }

    /**
     * Drops what is held in memory for the last user (cached user code and token, conversations,
     * groups, contacts), so the next login reads everything afresh.
     */
    public void cleanCache() {
        userCode = null;
        token = null;
        // The conversation manager's clear keeps the stored conversations, so only the memory
        // copies are dropped.
        EMConversationManager.getInstance().clear();
        EMGroupManager.getInstance().cleanCache();
        EMContactManager.getInstance().reset();
    }
}
