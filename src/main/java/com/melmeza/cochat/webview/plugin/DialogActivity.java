/*
 * Registers with the default EventBus before asking the DateTimeDialogPlugin singleton to show its
 * picker over this activity. It finishes on the first Dialogevent and unregisters in onDestroy.
 */
package com.melmeza.cochat.webview.plugin;

import android.os.Bundle;

import com.melmeza.cochat.ui.activity.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * See-through host of the date/time picker that DateTimeDialogPlugin.showTimeDialog prepared;
 * it closes when a picker button posts Dialogevent.
 */
public class DialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before show means this activity is already subscribed before any Dialogevent
        // can be posted.
        EventBus.getDefault().register(this);
        DateTimeDialogPlugin.instance().show(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDialogClosed(Dialogevent event) {
        finish();
        // With zero enter and exit animations, the see-through host closes without visible motion.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
