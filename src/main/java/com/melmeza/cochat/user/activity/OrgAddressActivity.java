/*
 * Hosts NewOrgFragment in R.id.org_layout and configures it before it is added. It reads an
 * optional show type from the "type" extra and two boolean flags from the ISSHOWADD and ISSHOWRIGH
 * extras, each false when absent. Back presses are handed to the fragment's back method instead of
 * finishing the activity, and finishing hides the soft keyboard first.
 */
package com.melmeza.cochat.user.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.user.fragment.NewOrgFragment;
import com.melmeza.cochat.user.fragment.OrgAddressFragment;
import com.melmeza.echat.R;

public class OrgAddressActivity extends BaseActivity {
    private OrgAddressFragment Fragment;
    private NewOrgFragment orgFragment;

    public static final String type = "type";
    public static final String ISSHOWADD = "ISSHOWADD";
    public static final String ISSHOWRIGH = "ISSHOWRIGH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.org);
        orgFragment = new NewOrgFragment();
        String type = getIntent().getStringExtra(OrgAddressActivity.type);
        // The show type is set only when the extra is non-empty, so a missing type leaves the
        // fragment's own default.
        if (StringUtils.isNotEmpty(type)) {
            orgFragment.setShowType(type);
        }
        orgFragment.setIsShowAdd(getIntent().getBooleanExtra(OrgAddressActivity.ISSHOWADD, false));
        orgFragment.setIsShowRight(getIntent().getBooleanExtra(OrgAddressActivity.ISSHOWRIGH, false));
        getSupportFragmentManager().beginTransaction().add(R.id.org_layout, orgFragment).show(orgFragment).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed (true) and handled by the fragment. Any other key returns false
        // without reaching the base class handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            return true;
        }
        return false;
    }

    @Override
    public void back(View view) {
        if (Fragment != null)
            Fragment.goBack();
        if (orgFragment != null)
            orgFragment.back();
    }

    @Override
    public void finish() {
        // The keyboard is forced hidden before the window closes, so it does not stay up over the
        // screen the user returns to.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.finish();
    }
}
