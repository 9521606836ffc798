/*
 * Hosts a CompanyFavoritesFragment in a title-less window and routes both the hardware back key
 * and the toolbar back button to that fragment's back(). A "ConcernList" string-list extra, when
 * present, is assigned to the fragment's ids before the fragment is added. Navigation out of the
 * screen is therefore left to the fragment.
 */
package com.melmeza.cochat.user.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.user.fragment.CompanyFavoritesFragment;
import com.melmeza.echat.R;

public class CompanyFavoritesActivity extends BaseActivity {
    private CompanyFavoritesFragment favoritesFragment;

    /**
     * Intent extra key for the list of ids handed to the fragment.
     */
    public static final String ConcernList = "ConcernList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_company_favorites);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        favoritesFragment = new CompanyFavoritesFragment();
        if(getIntent().getStringArrayListExtra(ConcernList) != null)
        {
            // Assigned before the add transaction, so the value is in place before the fragment's
            // own lifecycle starts.
            favoritesFragment.ids = getIntent().getStringArrayListExtra(ConcernList);
        }

        ft.add(R.id.company_layout, favoritesFragment).show(favoritesFragment).commit();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (favoritesFragment != null) {
                favoritesFragment.back();
            }

            // The back key is always consumed here, so the activity never closes by default and
            // relies on the fragment's back().
            return true;
        }
        // Every other key returns false without calling super, so the base class never sees these
        // key events.
        return false;
    }

    @Override
    public void back(View v) {
        if (favoritesFragment != null) {
            favoritesFragment.back();
        }
    }
}
