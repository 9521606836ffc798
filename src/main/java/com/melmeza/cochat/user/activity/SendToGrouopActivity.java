/*
 * Full-screen holder with no title bar that adds SendToGroupFragment into R.id.send_to_group.
 */
package com.melmeza.cochat.user.activity;

import android.os.Bundle;
import android.view.Window;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.user.fragment.SendToGroupFragment;
import com.melmeza.echat.R;

public class SendToGrouopActivity extends BaseActivity {
    private SendToGroupFragment sendToGroupFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_send_to_grouop);
        sendToGroupFragment = new SendToGroupFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.send_to_group, sendToGroupFragment).show(sendToGroupFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
